/*
 * Supplies banner images to a RecyclerView from JSON objects, showing two bundled drawables when
 * no banners are set. setBanners replaces the list and rebinds everything; onBindViewHolder loads
 * each image_url with Glide and attaches a tap handler chosen from target_url.
 */
package com.prisavex.app;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.VH> {

    private final List<JSONObject> banners = new ArrayList<>();
    /**
     * Chosen by position modulo 2, e.g. position 3 uses the second drawable.
     */
    private final int[] fallbackRes = { R.drawable.banner_1, R.drawable.banner_2 };

    /**
     * Entries are copied into the adapter's own list; null simply leaves it empty, which switches
     * to the fallback images.
     */
    public void setBanners(List<JSONObject> list) {
        banners.clear();
        if (list != null) banners.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {
        // With no banners getItemCount reports two items, one per fallback; the listener is
        // cleared because a recycled view may still hold one from an earlier bind.
        if (banners.isEmpty()) {
            h.iv.setImageResource(fallbackRes[pos % fallbackRes.length]);
            h.iv.setOnClickListener(null);
            return;
        }
        JSONObject b = banners.get(pos);
        String imgUrl = b.optString("image_url", "");
        String target = b.optString("target_url", "");
        
        // The same fallback drawable serves as placeholder while loading and as the image when
        // loading fails.
        Glide.with(h.iv.getContext()).load(imgUrl).placeholder(fallbackRes[pos % fallbackRes.length]).error(fallbackRes[pos % fallbackRes.length]).centerCrop().into(h.iv);
        
        h.iv.setOnClickListener(v -> {
            // Web links open in any app handling ACTION_VIEW, and a missing handler is swallowed;
            // targets containing "CS_4V4" open the matches screen with fixed extras, and any other
            // target does nothing.
            if (target.startsWith("http://") || target.startsWith("https://")) {
                try {
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                } catch (Exception ignored) {}
            } else if (target.contains("CS_4V4")) {
                Intent i = new Intent(v.getContext(), MatchesActivity.class);
                i.putExtra("category", "CS_4V4");
                i.putExtra("title", "CS 4v4 Matches");
                v.getContext().startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return banners.isEmpty() ? fallbackRes.length : banners.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView iv;
        VH(View v) { super(v); iv = v.findViewById(R.id.ivBannerImg); }
    }
}
