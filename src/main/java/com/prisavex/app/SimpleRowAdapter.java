/*
 * Feeds a RecyclerView with rows of three texts. setItems replaces the whole list and triggers a
 * full rebind. onCreateViewHolder inflates item_simple_row, and onBindViewHolder copies a
 * RowItem's title, subtitle and right-hand text into the holder's views.
 */
package com.prisavex.app;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SimpleRowAdapter extends RecyclerView.Adapter<SimpleRowAdapter.VH> {
    public static class RowItem {
        public final String title, sub, right;
        public final int rightColor;
        public RowItem(String t, String s, String r, int rc) { title = t; sub = s; right = r; rightColor = rc; }
    }
    private final List<RowItem> items = new ArrayList<>();
    /**
     * Copies the elements into the adapter's own list. A null list empties it.
     */
    public void setItems(List<RowItem> list) { items.clear(); if(list!=null) items.addAll(list); notifyDataSetChanged(); }

    @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_row, parent, false);
        return new VH(v);
    }
    @Override public void onBindViewHolder(VH h, int pos) {
        RowItem r = items.get(pos);
        h.tvTitle.setText(r.title);
        h.tvSub.setText(r.sub);
        h.tvRight.setText(r.right);
        // rightColor is a color value, not a resource id. A value of 0 restores the layout's
        // color, which a recycled holder may have lost to an earlier row.
        if (r.rightColor != 0) h.tvRight.setTextColor(r.rightColor); else h.tvRight.setTextColor(h.rightColors);
    }
    @Override public int getItemCount() { return items.size(); }
    static class VH extends RecyclerView.ViewHolder {
        TextView tvTitle, tvSub, tvRight;
        final ColorStateList rightColors;
        /**
         * Looks up the three row views once per holder, so binding does not repeat findViewById
         * calls, and keeps the right text's layout color.
         */
        VH(View v) { super(v); tvTitle = v.findViewById(R.id.tvRowTitle); tvSub = v.findViewById(R.id.tvRowSub); tvRight = v.findViewById(R.id.tvRowRight); rightColors = tvRight.getTextColors(); }
    }
}
