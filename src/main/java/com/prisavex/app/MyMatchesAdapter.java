/*
 * Shows the signed-in player's joined matches as a list of cards and hands a tapped card's match
 * object back to a caller-supplied callback. setItems replaces the adapter's own list and redraws
 * it. onBindViewHolder reads each card's fields from the match JSON, using a default wherever a
 * key is missing, and VH looks up the card's text views once per inflated card.
 */
package com.prisavex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Adapter for "My Matches" tab. */
public class MyMatchesAdapter extends RecyclerView.Adapter<MyMatchesAdapter.VH> {

    public interface OnItemClick {
        void onClick(JSONObject match);
    }

    private final List<JSONObject> list = new ArrayList<>();
    private final OnItemClick listener;

    public MyMatchesAdapter(OnItemClick listener) {
        this.listener = listener;
    }

    /**
     * Copies the given objects into the adapter's own list rather than keeping the caller's list.
     * A null argument leaves the list empty, and the full refresh redraws every visible card.
     */
    public void setItems(List<JSONObject> items) {
        list.clear();
        if (items != null) list.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_match_card, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        JSONObject m = list.get(pos);
        h.tvIndex.setText(String.valueOf(pos + 1));
        h.tvTitle.setText(m.optString("title", "Match"));
        h.tvDate.setText(m.optString("match_time", "—"));

        // Rounds to the nearest whole amount, so 149.6 shows as 150 TK; a missing key shows 0.
        long wonAmt = Math.round(m.optDouble("won_amount", 0));
        h.tvWon.setText("Won Amount: " + wonAmt + " TK");

        // Missing, zero or negative counts are clamped to 1. For example, 3 slots with a non-empty
        // room_id gives "3 Slots • Room Ready".
        int slots = Math.max(1, m.optInt("my_slots_count", 1));
        String roomId = m.optString("room_id", "");
        String slotsTag = slots + (slots > 1 ? " Slots" : " Slot")
                + (!roomId.isEmpty() ? " • Room Ready" : "");
        h.tvSlotsTag.setText(slotsTag);

        // Prefers total_entry_paid, then entry_fee, then 0. Any amount of 0 or below shows FREE,
        // otherwise 49.5 shows TK 50.
        double paid = m.optDouble("total_entry_paid", m.optDouble("entry_fee", 0));
        h.tvFeeBadge.setText(paid <= 0 ? "FREE" : "TK " + Math.round(paid));

        h.tvMatchId.setText("#" + m.optInt("id", 0));

        // Reset on every bind so a recycled card reports the match at its current position, not
        // one it showed earlier.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(m);
        });
    }

    @Override
    public int getItemCount() { return list.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvIndex, tvTitle, tvDate, tvWon, tvSlotsTag, tvFeeBadge, tvMatchId;
        VH(View v) {
            super(v);
            tvIndex = v.findViewById(R.id.tvMmIndex);
            tvTitle = v.findViewById(R.id.tvMmTitle);
            tvDate = v.findViewById(R.id.tvMmDate);
            tvWon = v.findViewById(R.id.tvMmWon);
            tvSlotsTag = v.findViewById(R.id.tvMmSlotsTag);
            tvFeeBadge = v.findViewById(R.id.tvMmFeeBadge);
            tvMatchId = v.findViewById(R.id.tvMmMatchId);
        }
    }
}
