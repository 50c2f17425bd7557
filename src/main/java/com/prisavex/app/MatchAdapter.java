/*
 * Binds a list of match JSON objects to match cards, in one of three display modes fixed at
 * construction: "result", "my", or any other value, which gets browse rendering. setItems replaces
 * the data and stamps the load time, so each onBindViewHolder can count a server-supplied
 * "seconds_left" down from that moment. A host that calls notifyDataSetChanged periodically makes
 * the footer countdown tick. Card buttons either open popups built from the same JSON object,
 * start JoinMatchActivity, or hand the object to the OnMatchClick listener.
 */
package com.prisavex.app;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.VH> {

    /**
     * Receives the whole match JSON object of the tapped card; the adapter passes it through
     * unchanged.
     */
    public interface OnMatchClick { void onClick(JSONObject match); }

    /**
     * Owned by the adapter and only replaced wholesale in setItems, so positions always match the
     * last batch handed in.
     */
    private final List<JSONObject> list = new ArrayList<>();
    private final OnMatchClick listener;
    /**
     * Compared against "result", "my" and "browse"; any other string renders like browse, but only
     * "browse" enables the direct join shortcut on the action button.
     */
    private final String mode;
    // when this batch of data was loaded
    private long loadedElapsedMs = 0;

    public MatchAdapter(String mode, OnMatchClick listener) {
        this.mode = mode;
        this.listener = listener;
    }

    /**
     * A null argument just empties the list. The load time is reset even when the new batch is
     * empty.
     */
    public void setItems(List<JSONObject> items) {
        list.clear();
        if (items != null) list.addAll(items);
        // Monotonic clock, so the countdown is unaffected by the user changing the device time.
        // Every "seconds_left" in this batch is treated as measured at this instant.
        loadedElapsedMs = SystemClock.elapsedRealtime();
        notifyDataSetChanged();
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_match_card, parent, false);
        return new VH(v);
    }

    // Thumbnail per category
    private int thumbForCategory(String cat) {
        // Checks run in order and use substring matching, so the first hit wins; for example
        // "BR_DUO" gives the duo thumbnail and "CS_2V2" the 2v2 one. Null or unmatched categories
        // fall back to the solo image.
        String c = cat == null ? "" : cat.toUpperCase(Locale.US);
        if (c.contains("DUO"))   return R.drawable.cat_br_duo;
        if (c.contains("4V4"))   return R.drawable.cat_cs_4v4;
        if (c.contains("2V2"))   return R.drawable.cat_cs_2v2;
        if (c.contains("LONE"))  return R.drawable.cat_lone_wolf;
        if (c.contains("FREE"))  return R.drawable.cat_free_match;
        return R.drawable.cat_br_solo;
    }

    /**
     * Prefers hints in the title over the category. For example, title "Duo Clash" gives "Duo".
     * With no title hint, category "LONE_WOLF" and totalSlots 2 give "1v1", while totalSlots 8
     * gives "2v2". Anything else is "Solo".
     */
    private String entryTypeLabel(String cat, String title, int totalSlots) {
        String t = title == null ? "" : title.toLowerCase(Locale.US);
        if (t.contains("4v4") || t.contains("4vs4")) return "4v4";
        if (t.contains("3v3") || t.contains("3vs3")) return "3v3";
        if (t.contains("2v2") || t.contains("2vs2")) return "2v2";
        if (t.contains("1v1") || t.contains("1vs1")) return "1v1";
        if (t.contains("squad")) return "Squad";
        if (t.contains("duo"))   return "Duo";

        String c = cat == null ? "" : cat.toUpperCase(Locale.US);
        if (c.contains("DUO") || c.contains("2V2")) return "2v2";
        if (c.contains("4V4") || c.contains("SQUAD")) return "4v4";
        if (c.contains("LONE")) return totalSlots < 4 ? "1v1" : "2v2";
        return "Solo";
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        JSONObject m = list.get(position);
        Context ctx = h.itemView.getContext();

        // Each field has a display default, so a sparse JSON object still renders a full card
        // instead of throwing.
        int       id         = m.optInt("id", 0);
        String    title      = m.optString("title", "Tournament");
        String    cat        = m.optString("category", "BR_SOLO");
        String    map        = m.optString("map_name", "Bermuda");
        String    time       = m.optString("match_time", "Soon");
        // Upper-cased so the later "LIVE" check matches regardless of how the server cases the
        // status.
        String    st         = m.optString("status", "open").toUpperCase(Locale.US);
        double    prize      = m.optDouble("prize_pool", 0d);
        double    perKill    = m.optDouble("per_kill", 0d);
        double    fee        = m.optDouble("entry_fee", 0d);

        h.ivThumb.setImageResource(thumbForCategory(cat));
        h.tvIdTag.setText("#" + id);
        h.tvTitle.setText(title.toUpperCase(Locale.US));
        h.tvSub.setText(time);
        // Amounts are rounded to whole numbers for display, so 149.5 shows as "150 TK".
        h.tvPrize.setText(Math.round(prize) + " TK");

        // A non-blank "entry_type" from the server wins. Only when it is missing or blank is a
        // label inferred from title, category and total_slots.
        String apiEt = m.optString("entry_type", "").trim();
        h.tvEntryType.setText(apiEt.isEmpty()
                ? entryTypeLabel(cat, title, m.optInt("total_slots", 0))
                : apiEt);
        // Zero or negative fees both show as "0 TK".
        h.tvEntry.setText(fee <= 0 ? "0 TK" : Math.round(fee) + " TK");
        h.tvKill.setText(Math.round(perKill) + " TK");
        h.tvMapName.setText(map);

        // Result cards show a full bar, the total paid and the winner count, and always say the
        // match is completed.
        if ("result".equals(mode)) {
            h.pbSlots.setProgress(100);
            h.tvSpotsLeft.setText("Paid: ৳" + Math.round(m.optDouble("total_paid", 0d)));
            h.tvSlots.setText(m.optInt("winners_cnt", 0) + " Winners");
            h.btnAction.setText("Result");
            h.btnActionWrap.setBackgroundResource(R.drawable.bg_hq_btn_joined);
            h.btnAction.setTextColor(ctx.getColor(R.color.lime));
            h.ivActionIcon.setImageResource(R.drawable.ic_hq_joined_check);
            h.footerTimerWrap.setBackgroundResource(R.drawable.bg_hq_timer_pill);
            h.tvFooter.setTextColor(ctx.getColor(R.color.emerald_dark));
            h.tvFooter.setText("MATCH COMPLETED");

        } else if ("my".equals(mode)) {
            // The footer switches on whether "room_id" is empty; "room_pass" is not consulted
            // here.
            h.pbSlots.setProgress(100);
            h.tvSpotsLeft.setText("Your Slot #" + m.optInt("slot_number", 0));
            h.tvSlots.setText("Won: ৳" + Math.round(m.optDouble("won_amount", 0d)));
            h.btnAction.setText("Room");
            h.btnActionWrap.setBackgroundResource(R.drawable.bg_hq_btn_join);
            h.btnAction.setTextColor(ctx.getColor(R.color.emerald_dark));
            h.ivActionIcon.setImageResource(R.drawable.ic_hq_join_user);
            String rid = m.optString("room_id", "");
            h.footerTimerWrap.setBackgroundResource(R.drawable.bg_hq_timer_pill);
            h.tvFooter.setTextColor(ctx.getColor(R.color.emerald_dark));
            h.tvFooter.setText(rid.isEmpty() ? "WAITING FOR ROOM ID" : "ROOM READY • TAP ROOM DETAILS");

        } else {
            // ───────────── BROWSE MODE (Slots, Join/Full/Joined, LIVE timer) ─────────────
            int joined = m.optInt("joined_slots", 0);
            // Clamped to at least 1 so the percentage division below never divides by zero. A
            // missing value is assumed to be 48.
            int total  = Math.max(1, m.optInt("total_slots", 48));
            int left   = Math.max(0, total - joined);
            // For example, 12 joined of 48 gives 25. The cap at 100 covers joined counts above
            // total.
            int pct    = (int) Math.min(100, Math.round(joined * 100.0 / total));
            // A zero fill is drawn as 4 so an empty match still shows a sliver of bar.
            h.pbSlots.setProgress(pct == 0 ? 4 : pct);

            if (left == 0) {
                h.tvSpotsLeft.setText("Match Is Full!");
            } else {
                String numStr = String.valueOf(left);
                String fullTxt = "Only " + numStr + " Spots Are Left";
                SpannableString sp = new SpannableString(fullTxt);
                // "Only " contains no digits, so the first occurrence of the number is the count
                // itself, and only those digits are coloured lime.
                int si = fullTxt.indexOf(numStr);
                if (si >= 0) sp.setSpan(new ForegroundColorSpan(
                        ctx.getColor(R.color.lime)), si, si + numStr.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                h.tvSpotsLeft.setText(sp);
            }
            h.tvSlots.setText(joined + "/" + total);

            // Being joined takes priority over fullness, so a user in a full match sees "Joined"
            // rather than "Full".
            if (m.optBoolean("is_joined", false)) {
                h.btnAction.setText("Joined");
                h.btnActionWrap.setBackgroundResource(R.drawable.bg_hq_btn_joined);
                h.btnAction.setTextColor(ctx.getColor(R.color.lime));
                h.ivActionIcon.setImageResource(R.drawable.ic_hq_joined_check);
            } else if (left == 0) {
                h.btnAction.setText("Full");
                h.btnActionWrap.setBackgroundResource(R.drawable.bg_hq_btn_full);
                h.btnAction.setTextColor(Color.WHITE);
                h.ivActionIcon.setImageResource(R.drawable.ic_hq_join_user);
            } else {
                h.btnAction.setText("Join");
                h.btnActionWrap.setBackgroundResource(R.drawable.bg_hq_btn_join);
                h.btnAction.setTextColor(ctx.getColor(R.color.emerald_dark));
                h.ivActionIcon.setImageResource(R.drawable.ic_hq_join_user);
            }

            // ── Realtime countdown ──
            long secsElapsed = Math.max(0, (SystemClock.elapsedRealtime() - loadedElapsedMs) / 1000L);
            // Stays 0 when neither source yields a future start, which leads to the "Starting
            // Soon" text.
            long diff = 0;
            // The server value is reduced by the seconds since setItems. For example, 600 loaded
            // 30 seconds ago leaves 570, shown as 00h:09m:30s.
            if (m.has("seconds_left")) {
                diff = Math.max(0, m.optLong("seconds_left", 0) - secsElapsed);
            } else {
                // Without "seconds_left", an epoch-seconds start time is compared to the device
                // wall clock. Past or missing timestamps leave diff at 0.
                long ts = m.optLong("match_timestamp", 0);
                long nowSec = System.currentTimeMillis() / 1000L;
                if (ts > nowSec) diff = ts - nowSec;
            }

            // A LIVE status overrides any countdown value.
            if ("LIVE".equals(st)) {
                // LIVE: live pill + white text + white clock
                h.footerTimerWrap.setBackgroundResource(R.drawable.bg_hq_timer_live);
                h.tvFooter.setTextColor(Color.WHITE);
                // The tint is set here and cleared in the other branches because recycled holders
                // may carry the white tint from an earlier LIVE card.
                h.ivTimerIcon.setColorFilter(Color.WHITE);
                h.tvFooter.setText("STARTS IN - Match Started (LIVE)");
            } else {
                if (diff > 0) {
                    h.footerTimerWrap.setBackgroundResource(R.drawable.bg_hq_timer_pill);
                    h.tvFooter.setTextColor(ctx.getColor(R.color.emerald_dark));
                    h.ivTimerIcon.clearColorFilter();
                    // For example, diff 90061 splits into 1 day, 1 hour, 1 minute, 1 second, shown
                    // as "1d 01h:01m:01s". The days part appears only when it is nonzero.
                    long days = diff / 86400;
                    long hrs  = (diff % 86400) / 3600;
                    long mins = (diff % 3600) / 60;
                    long secs = diff % 60;
                    if (days > 0) {
                        h.tvFooter.setText(String.format(Locale.US,
                                "STARTS IN - %dd %02dh:%02dm:%02ds", days, hrs, mins, secs));
                    } else {
                        h.tvFooter.setText(String.format(Locale.US,
                                "STARTS IN - %02dh:%02dm:%02ds", hrs, mins, secs));
                    }
                } else {
                    h.footerTimerWrap.setBackgroundResource(R.drawable.bg_hq_timer_pill);
                    h.tvFooter.setTextColor(ctx.getColor(R.color.emerald_dark));
                    h.ivTimerIcon.clearColorFilter();
                    h.tvFooter.setText("STARTS IN - Match Starting Soon");
                }
            }
        }

        // ─── BUTTON HANDLERS ───
        h.btnRoomDetails.setOnClickListener(v -> showRoomPopup(ctx, m));
        // Listeners are reattached on every bind so they capture this position's JSON object, not
        // one left from a recycled holder.
        h.btnPrizeDetails.setOnClickListener(v -> showPrizePopup(ctx, m, title, prize, perKill));

        // In browse mode, slot numbers are re-read from the JSON at tap time. A tap only opens the
        // join screen when a slot is free and the user is under their per-user limit; every other
        // case falls through to the listener.
        h.btnActionWrap.setOnClickListener(v -> {
            if ("browse".equals(mode)) {
                int jNow = m.optInt("joined_slots", 0);
                int tNow = Math.max(1, m.optInt("total_slots", 48));
                int lNow = Math.max(0, tNow - jNow);
                int maxU = Math.max(1, m.optInt("max_per_user", 1));
                // Without "my_slots_count", a joined user counts as holding one slot. For example,
                // max_per_user 2 with one slot held still allows another join.
                int myC  = m.optInt("my_slots_count", m.optBoolean("is_joined", false) ? 1 : 0);
                if (lNow > 0 && myC < maxU) {
                    // The extras are re-read from the JSON with their own defaults, plus the
                    // computed limit and remaining slots.
                    Intent ji = new Intent(ctx, JoinMatchActivity.class);
                    ji.putExtra("match_id",      m.optInt("id", 0));
                    ji.putExtra("title",         m.optString("title", "Tournament"));
                    ji.putExtra("match_time",    m.optString("match_time", ""));
                    ji.putExtra("prize_pool",    m.optDouble("prize_pool", 0d));
                    ji.putExtra("entry_fee",     m.optDouble("entry_fee", 0d));
                    ji.putExtra("max_per_user",  maxU);
                    ji.putExtra("slots_left",    lNow);
                    ctx.startActivity(ji);
                    return;
                }
            }
            // Null-checked because a listener is not required by the constructor.
            if (listener != null) listener.onClick(m);
        });

        // Tapping anywhere else on the card always goes to the listener, regardless of mode.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(m);
        });
    }

    // ── ROOM DETAILS popup (gated for non-joined users) ──
    private void showRoomPopup(Context ctx, JSONObject m) {
        // Transparent background and full-width layout let the dialog layout draw its own rounded
        // card.
        Dialog dlg = new Dialog(ctx);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_room_details);
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlg.getWindow().setLayout(
                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }
        String title = m.optString("title", "Match Room");
        String rid   = m.optString("room_id", "").trim();
        String rpass = m.optString("room_pass", "").trim();
        // Cards in "my" mode are treated as joined even without an "is_joined" flag.
        boolean joined = "my".equals(mode) || m.optBoolean("is_joined", false);

        ((TextView) dlg.findViewById(R.id.tvRoomDlgTitle)).setText(title);
        View credsWrap = dlg.findViewById(R.id.roomCredsWrap);
        TextView tvState = dlg.findViewById(R.id.tvRoomDlgStatus);

        // Three states: not joined shows a lock notice, joined with no credentials shows a waiting
        // notice, and otherwise the credentials are shown with copy buttons.
        if (!joined) {
            credsWrap.setVisibility(View.GONE);
            tvState.setVisibility(View.VISIBLE);
            tvState.setText("🔒 Room ID & Password দেখতে আগে ম্যাচটিতে জয়েন করুন।");
        } else if (rid.isEmpty() && rpass.isEmpty()) {
            credsWrap.setVisibility(View.GONE);
            tvState.setVisibility(View.VISIBLE);
            tvState.setText("⏱ Room ID & Password ম্যাচ শুরুর ২–৫ মিনিট আগে এখানে দেওয়া হবে।");
        } else {
            credsWrap.setVisibility(View.VISIBLE);
            tvState.setVisibility(View.GONE);
            TextView tvId   = dlg.findViewById(R.id.tvRoomDlgId);
            TextView tvPass = dlg.findViewById(R.id.tvRoomDlgPass);
            // An em dash stands in when only one of ID or password has arrived. Copying that field
            // does nothing, because copyToClip ignores empty values.
            tvId.setText(rid.isEmpty()   ? "—" : rid);
            tvPass.setText(rpass.isEmpty() ? "—" : rpass);
            dlg.findViewById(R.id.btnRoomDlgCopyId).setOnClickListener(v -> copyToClip(ctx, "Room ID", rid));
            dlg.findViewById(R.id.btnRoomDlgCopyPass).setOnClickListener(v -> copyToClip(ctx, "Room Password", rpass));
        }
        dlg.findViewById(R.id.btnCloseRoomDlg).setOnClickListener(v -> dlg.dismiss());
        dlg.show();
    }

    private void copyToClip(Context ctx, String label, String val) {
        // Empty or null values are skipped so the clipboard is not overwritten with nothing and no
        // toast appears.
        if (val == null || val.isEmpty()) return;
        ClipboardManager cm =
                (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The toast echoes the copied value, including the password, back to the user.
            cm.setPrimaryClip(ClipData.newPlainText(label, val));
            Toast.makeText(ctx, "Copied " + label + ": " + val, Toast.LENGTH_SHORT).show();
        }
    }

    // ── PRIZE DETAILS popup (tiered breakdown from API) ────────────────────
    private void showPrizePopup(Context ctx, JSONObject m, String title, double prizePool, double perKill) {
        Dialog dlg = new Dialog(ctx);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_prize_details);
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlg.getWindow().setLayout(
                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }
        ((TextView) dlg.findViewById(R.id.tvDlgMatchTitle)).setText(title);

        // ── Build tiered prize list ────────────────────────────────────────
        StringBuilder sb = new StringBuilder();
        // A missing or empty "prize_details" array falls back to a single winner line carrying the
        // whole pool.
        JSONArray pdArr = m != null ? m.optJSONArray("prize_details") : null;

        if (pdArr != null && pdArr.length() > 0) {
            for (int i = 0; i < pdArr.length(); i++) {
                JSONObject item = pdArr.optJSONObject(i);
                if (item == null) continue;
                // The label defaults by index; for example, index 1 without a label reads "2nd
                // Position" and index 3 "4th Position". Icons mark the first three rows, and later
                // rows get a medal.
                String lbl = item.optString("label", defaultPrizeLabel(i));
                long   amt = Math.round(item.optDouble("amount", 0d));
                String ico = i == 0 ? "👑 " : i == 1 ? "🥈 " : i == 2 ? "🥉 " : "🏅 ";
                sb.append(ico).append(lbl);
                // A zero or missing amount prints the label alone, so non-cash prizes can still be
                // listed.
                if (amt > 0) sb.append(" - ").append(amt).append(" Taka");
                sb.append("\n");
            }
        } else {
            // Fallback to single winner prize
            sb.append("👑 Winner - ").append(Math.round(prizePool)).append(" Taka\n");
        }
        // Per-kill and total lines are always appended, after any tier list.
        sb.append("🔥 Per Kill : ").append(Math.round(perKill)).append(" Taka\n");
        sb.append("🏆 Total Prize Pool: ").append(Math.round(prizePool)).append(" Taka");

        ((TextView) dlg.findViewById(R.id.tvDlgPrizeList)).setText(sb.toString());
        dlg.findViewById(R.id.btnClosePrizeDlg).setOnClickListener(v -> dlg.dismiss());
        dlg.show();
    }

    /** The label of an unlabelled prize row at index i: Winner, 2nd, 3rd, then Nth Position. */
    static String defaultPrizeLabel(int i) {
        return i == 0 ? "Winner" : (i + 1) + (i == 1 ? "nd" : i == 2 ? "rd" : "th") + " Position";
    }

    @Override public int getItemCount() { return list.size(); }

    /**
     * Caches the card's child views once per inflated layout so binding avoids repeated lookups.
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView ivThumb, ivActionIcon, ivTimerIcon;
        TextView tvIdTag, tvTitle, tvSub, tvPrize, tvEntryType, tvEntry, tvKill, tvMapName;
        ProgressBar pbSlots;
        TextView tvSpotsLeft, tvSlots;
        View btnActionWrap;
        TextView btnAction;
        View btnRoomDetails, btnPrizeDetails;
        View footerTimerWrap;
        TextView tvFooter;

        /**
         * The view ids must exist in item_match_card. A missing id leaves the field null, and
         * binding would fail on it.
         */
        VH(@NonNull View v) { super(v);
            ivThumb      = v.findViewById(R.id.ivMatchThumb);
            ivActionIcon = v.findViewById(R.id.ivActionIcon);
            ivTimerIcon  = v.findViewById(R.id.ivTimerIcon);
            tvIdTag      = v.findViewById(R.id.tvMatchIdTag);
            tvTitle      = v.findViewById(R.id.tvTitle);
            tvSub        = v.findViewById(R.id.tvSub);
            tvPrize      = v.findViewById(R.id.tvPrize);
            tvEntryType  = v.findViewById(R.id.tvEntryType);
            tvEntry      = v.findViewById(R.id.tvEntry);
            tvKill       = v.findViewById(R.id.tvKill);
            tvMapName    = v.findViewById(R.id.tvMapName);
            pbSlots      = v.findViewById(R.id.pbSlots);
            tvSpotsLeft  = v.findViewById(R.id.tvSpotsLeft);
            tvSlots      = v.findViewById(R.id.tvSlots);
            btnActionWrap = v.findViewById(R.id.btnActionWrap);
            btnAction    = v.findViewById(R.id.btnAction);
            btnRoomDetails  = v.findViewById(R.id.btnRoomDetails);
            btnPrizeDetails = v.findViewById(R.id.btnPrizeDetails);
            footerTimerWrap = v.findViewById(R.id.footerTimerWrap);
            tvFooter     = v.findViewById(R.id.tvFooterTimer);
        }
    }
}
