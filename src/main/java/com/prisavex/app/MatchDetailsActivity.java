/*
 * Shows one match: each time the screen resumes it fetches the match details from the server and
 * fills in the header, prize breakdown, slot count, rules text, room credentials, join button and
 * participant list. The results are kept in fields that other parts read. These are the title,
 * fee, per-user cap, free slots and the user's own slot count. The join button hands them to a
 * separate join screen. A dialog path uses the same fields to build one name/UID input row per
 * booked slot and posts a join request. Until the first load finishes, those fields keep their
 * defaults (fee 0, cap 1, no free slots).
 */
package com.prisavex.app;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchDetailsActivity extends AppCompatActivity {

    /**
     * Read once from the launching intent; a missing extra gives 0, which is still sent to the
     * server as the match id.
     */
    private int matchId;
    private TextView tvTitle, tvMeta, tvPrize, tvKill, tvEntry, tvSlots, tvRoomInfo;
    private TextView tvChipType, tvChipMap, tvChipMatchType, tvStatusPill, tvRulesHeading, tvRulesBody, tvPartHeading, tvNoPart;
    private TextView tvPrizeBreakdown;
    private Button btnJoin, btnCopyRoom;
    private SimpleRowAdapter playersAdapter;
    /**
     * Holds the room id only after a load finds the user joined; the copy button reads it, so it
     * stays empty until then.
     */
    private String currentRoomId = "";
    /**
     * Profile name and UID returned with the details, used to prefill the first player row in the
     * join dialog.
     */
    private String userFfName = "", userFfUid = "";
    /**
     * Set by each successful load; the defaults only apply before the first response arrives or if
     * the response has no match object.
     */
    private String matchTitle = "", matchCat = "BR_SOLO", matchEntryType = "Solo";
    private double entryFee = 0;
    /**
     * The cap on slots one account may hold, how many it already holds, and how many slots remain
     * in the whole match; together they drive the join button state and the dialog's selectable
     * counts.
     */
    private int maxPerUser = 1, mySlotsCount = 0, slotsLeft = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_details);
        // The layout must be inflated before any findViewById below, or every lookup returns null.
        matchId = getIntent().getIntExtra("match_id", 0);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        tvTitle = findViewById(R.id.tvMdTitle);
        tvMeta = findViewById(R.id.tvMdMeta);
        tvPrize = findViewById(R.id.tvMdPrize);
        tvKill = findViewById(R.id.tvMdKill);
        tvEntry = findViewById(R.id.tvMdEntry);
        tvSlots = findViewById(R.id.tvMdSlots);
        tvRoomInfo = findViewById(R.id.tvRoomInfo);
        tvChipType = findViewById(R.id.tvChipType);
        tvChipMap = findViewById(R.id.tvChipMap);
        tvChipMatchType = findViewById(R.id.tvChipMatchType);
        tvStatusPill = findViewById(R.id.tvMdStatusPill);
        tvRulesHeading = findViewById(R.id.tvMdRulesHeading);
        tvRulesBody = findViewById(R.id.tvMdRulesBody);
        tvPartHeading = findViewById(R.id.tvParticipantsHeading);
        tvNoPart = findViewById(R.id.tvNoParticipants);
        tvPrizeBreakdown = findViewById(R.id.tvMdPrizeBreakdown);
        btnJoin = findViewById(R.id.btnJoinMatch);
        btnCopyRoom = findViewById(R.id.btnCopyRoom);

        findViewById(R.id.btnViewAllRulesGuide).setOnClickListener(v -> {
            startActivity(new Intent(this, RulesInfoActivity.class));
        });

        RecyclerView rv = findViewById(R.id.rvMdPlayers);
        rv.setLayoutManager(new LinearLayoutManager(this));
        playersAdapter = new SimpleRowAdapter();
        rv.setAdapter(playersAdapter);

        // Passes the last loaded values, so pressing before the first response arrives sends the
        // defaults (fee 0, cap 1, no slots left).
        btnJoin.setOnClickListener(v -> {
            Intent ji = new Intent(this, JoinMatchActivity.class);
            ji.putExtra("match_id", matchId);
            ji.putExtra("title", matchTitle);
            ji.putExtra("entry_fee", entryFee);
            ji.putExtra("max_per_user", maxPerUser);
            ji.putExtra("slots_left", slotsLeft);
            startActivity(ji);
        });

        // Copies only when a room id is known; with an empty id the tap does nothing and shows no
        // toast.
        btnCopyRoom.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null && !currentRoomId.isEmpty()) {
                cm.setPrimaryClip(ClipData.newPlainText("Room ID", currentRoomId));
                Toast.makeText(this, "Copied Room ID: " + currentRoomId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than only in onCreate refreshes joined counts and room credentials
        // after returning from the join screen.
        loadDetails();
    }

    private void loadDetails() {
        // The response carries the user's profile fields, a match object and a players array; the
        // match and players parts are handled independently, so a missing match still updates the
        // list.
        ApiClient.get(this, "matches.php?action=details&match_id=" + matchId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject res) {
                userFfName = res.optString("user_ff_name", "");
                userFfUid = res.optString("user_ff_uid", "");
                JSONObject m = res.optJSONObject("match");
                if (m != null) {
                    matchTitle = m.optString("title", "Tournament");
                    matchCat = m.optString("category", "BR_SOLO");
                    matchEntryType = m.optString("entry_type", "").trim();
                    // An empty or blank server entry type falls back to guessing from category and
                    // title, e.g. title "Weekly 2vs2 Cup" gives "2v2".
                    if (matchEntryType.isEmpty()) matchEntryType = inferEntryType(matchCat, matchTitle);
                    entryFee = m.optDouble("entry_fee", 0);
                    // When max_per_user is absent the cap is inferred from the mode, e.g. "Duo"
                    // gives 2; Math.max keeps a server value of 0 or below from dropping the cap
                    // under 1.
                    maxPerUser = Math.max(1, m.optInt("max_per_user", inferMaxFromMode(matchEntryType, matchCat)));
                    // Older responses without my_slots_count are mapped through is_joined to 1 or
                    // 0.
                    mySlotsCount = m.optInt("my_slots_count", m.optBoolean("is_joined", false) ? 1 : 0);

                    String mapName = m.optString("map_name", "Bermuda");
                    String mTime = m.optString("match_time", "");
                    String status = m.optString("status", "open");
                    String customRules = m.optString("match_rules", "").trim();

                    tvTitle.setText("#" + m.optInt("id") + " • " + matchTitle);
                    tvChipType.setText("Type: " + matchEntryType);
                    tvChipMap.setText("Map: " + mapName);
                    tvChipMatchType.setText("Match Type: " + (entryFee <= 0 ? "Free" : "Paid"));
                    // Fees are rounded for display, e.g. 20.6 shows as "21 TK"; zero or negative
                    // fees show as FREE.
                    tvEntry.setText("Entry Fee: " + (entryFee <= 0 ? "FREE" : Math.round(entryFee) + " TK"));
                    tvMeta.setText("Match Schedule: " + mTime);
                    tvStatusPill.setText(status.toUpperCase(Locale.US));

                    long prizePoolVal = Math.round(m.optDouble("prize_pool", 0));
                    long perKillVal = Math.round(m.optDouble("per_kill", 0));
                    tvPrize.setText(prizePoolVal + " TK");
                    tvKill.setText(perKillVal + " TK");

                    JSONArray pdArr = m.optJSONArray("prize_details");
                    // The breakdown is hidden entirely when the server sends no prize entries,
                    // even if prize pool and per-kill values exist.
                    if (pdArr != null && pdArr.length() > 0) {
                        StringBuilder psb = new StringBuilder();
                        for (int i = 0; i < pdArr.length(); i++) {
                            JSONObject pit = pdArr.optJSONObject(i);
                            if (pit != null) {
                                // Unlabelled entries get a position label from their index, as in
                                // the browse card's popup, e.g. index 1 becomes "2nd Position"; the
                                // icon also depends only on index, with a gold, silver and bronze
                                // icon for the first three and a medal for the rest.
                                String pLbl = pit.optString("label", MatchAdapter.defaultPrizeLabel(i));
                                long pAmt = Math.round(pit.optDouble("amount", 0));
                                String icon = (i == 0) ? "👑 " : (i == 1) ? "🥈 " : (i == 2) ? "🥉 " : "🏅 ";
                                psb.append(icon).append(pLbl);
                                // Entries with a zero amount still show their label, just without
                                // the amount suffix.
                                if (pAmt > 0) {
                                    psb.append(" - ").append(pAmt).append(" Taka");
                                }
                                psb.append("\n");
                            }
                        }
                        // Per-kill and total lines are always appended after the entries, so they
                        // appear only together with a non-empty breakdown.
                        psb.append("🔥 Per Kill : ").append(perKillVal).append(" Taka\n");
                        psb.append("🏆 Total Prize Pool: ").append(prizePoolVal).append(" Taka");
                        
                        tvPrizeBreakdown.setText(psb.toString());
                        tvPrizeBreakdown.setVisibility(View.VISIBLE);
                    } else {
                        tvPrizeBreakdown.setVisibility(View.GONE);
                    }

                    int joined = m.optInt("joined_slots", 0);
                    int total = m.optInt("total_slots", 48);
                    // Clamped so overbooking cannot give a negative count, e.g. 48 total with 50
                    // joined yields 0.
                    slotsLeft = Math.max(0, total - joined);
                    tvSlots.setText("Slots Booked: " + joined + " / " + total);

                    // ---- dynamically set match-specific rules ----
                    bindMatchRules(matchCat, matchEntryType, customRules);

                    boolean isJoined = mySlotsCount > 0;
                    // Both open and live count as joinable; any other status closes joining and
                    // hides the credentials.
                    boolean isOpen = "open".equalsIgnoreCase(status) || "live".equalsIgnoreCase(status);

                    if (isJoined) {
                        currentRoomId = m.optString("room_id", "");
                        String pass = m.optString("room_pass", "");
                        // A joined user sees credentials only once the server fills room_id; a
                        // missing password alone shows N/A.
                        if (!currentRoomId.isEmpty()) {
                            tvRoomInfo.setText("Room ID: " + currentRoomId + "\nPassword: " + (pass.isEmpty() ? "N/A" : pass));
                            btnCopyRoom.setVisibility(View.VISIBLE);
                        } else {
                            tvRoomInfo.setText("You are in! Room ID & Password will unlock 2-5 minutes before match time.");
                            btnCopyRoom.setVisibility(View.GONE);
                        }
                    } else {
                        if (!isOpen) {
                            tvRoomInfo.setText("Room credentials are closed for this match.");
                            btnCopyRoom.setVisibility(View.GONE);
                        } else {
                            tvRoomInfo.setText("Join this match to unlock Room ID & Password.");
                            btnCopyRoom.setVisibility(View.GONE);
                        }
                    }

                    // Remaining slots this account could still add, limited by both match capacity
                    // and the per-user cap, e.g. 5 left, cap 4, holding 1 gives 3.
                    int canAddMore = Math.min(slotsLeft, maxPerUser - mySlotsCount);
                    // Branch order matters: a closed status wins over everything, then a reached
                    // per-user cap, then a full match, then a partial join, and only then the
                    // fresh-join label.
                    if (!isOpen) {
                        btnJoin.setEnabled(false);
                        btnJoin.setText("MATCH " + status.toUpperCase(Locale.US));
                    } else if (mySlotsCount >= maxPerUser) {
                        btnJoin.setEnabled(false);
                        btnJoin.setText("JOINED (" + mySlotsCount + "/" + maxPerUser + " SLOTS) ✓");
                    } else if (slotsLeft <= 0) {
                        btnJoin.setEnabled(false);
                        btnJoin.setText("SLOTS FULL");
                    } else if (mySlotsCount > 0 && canAddMore > 0) {
                        btnJoin.setEnabled(true);
                        btnJoin.setText("JOINED " + mySlotsCount + " SLOT • + ADD TEAMMATE");
                    } else {
                        btnJoin.setEnabled(true);
                        String modeHint;
                        // The hint lists every team size up to the cap, so a cap of 3 offers solo,
                        // duo and trio.
                        if (maxPerUser >= 4) modeHint = "SOLO / DUO / SQUAD";
                        else if (maxPerUser == 3) modeHint = "SOLO / DUO / TRIO";
                        else if (maxPerUser == 2) modeHint = "SOLO / DUO";
                        else modeHint = "NOW";
                        btnJoin.setText(entryFee <= 0 ? "JOIN FREE (" + modeHint + ")" : "JOIN " + modeHint + " (৳" + Math.round(entryFee) + "/slot)");
                    }
                }

                // Rebuilt from scratch on every load so the list and heading count always match
                // the latest response.
                JSONArray arr = res.optJSONArray("players");
                List<SimpleRowAdapter.RowItem> rows = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject p = arr.optJSONObject(i);
                        if (p != null) {
                            double won = p.optDouble("won_amount", 0);
                            int kills = p.optInt("kills", 0);
                            // Slot number falls back to the row's position plus one when the
                            // server omits it.
                            String rowTitle = p.optInt("slot_number", i + 1) + "  " + p.optString("player_name", "Player");
                            String rowSubtitle = "FF UID: " + p.optString("ff_uid", "N/A") + (kills > 0 ? " • " + kills + " Kills" : "");
                            // Winnings appear only when positive; otherwise the amount column is
                            // left blank.
                            String rowAmount = won > 0 ? "৳" + Math.round(won) : "";
                            int rowColor = getColor(R.color.lime);
                            rows.add(new SimpleRowAdapter.RowItem(rowTitle, rowSubtitle, rowAmount, rowColor));
                        }
                    }
                }
                tvPartHeading.setText("Registered Participants (" + rows.size() + ")");
                // The empty-state label shows only when no valid player objects were found; null
                // array entries are skipped and not counted.
                tvNoPart.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                playersAdapter.setItems(rows);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(MatchDetailsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Picks a heading and a mode-specific rule block from the category, then builds the body from
     * any server-supplied custom rules, the specific block and a fixed set of general rules.
     * Category tests run in order LONE, CS, FREE, else BR, so a category containing both CS and
     * FREE takes the CS branch. The mode is upper-cased for display, e.g. category "LONE_WOLF"
     * with mode "2v2" gives heading mode "Lone Wolf 2V2 Match" and the 2v2 rule block.
     */
    private void bindMatchRules(String cat, String mode, String customRules) {
        String c = (cat == null) ? "" : cat.toUpperCase(Locale.US);
        String m = (mode == null) ? "" : mode.toUpperCase(Locale.US);

        String displayMode;
        String specificRule;

        if (c.contains("LONE")) {
            displayMode = "Lone Wolf " + (m.isEmpty() ? "1v1" : m) + " Match";
            // Within Lone Wolf, any mode containing 2V2 or DUO gets the two-player rule; every
            // other mode falls to the 1v1 rule.
            if (m.contains("2V2") || m.contains("DUO")) {
                specificRule = "🎯 Lone Wolf 2v2 ম্যাচে [1+3 vs 2+4] স্লট অনুযায়ী বসতে হবে। ম্যাচ শুরু করার পর কোনো প্লেয়ারকে ম্যাচে না ঢুকালে ২০ সেকেন্ড অপেক্ষা করে সবাইকে ব্যাক করতে হবে, যে ব্যাক করবে না তাকে ছাড়াই রিম্যাচ শুরু হবে এবং সে কোনো রিফান্ড পাবে না।\n\n🚫 রুমে গ্রেনেড, মাইন বা কোনো প্রকার হ্যাক/প্যানেল ব্যবহার করলে সাথে সাথে ব্যান ও প্রাইজ বাতিল করা হবে।";
            } else {
                specificRule = "🎯 Lone Wolf 1v1 ম্যাচে নির্দিষ্ট সময়ের মধ্যে রুমে প্রবেশ করতে হবে। ২ মিনিটের বেশি দেরি করলে প্রতিপক্ষকে জয়ী ঘোষণা করা হবে।\n\n🚫 গ্রেনেড, মাইন বা হ্যাক/প্যানেল ব্যবহার করলে সরাসরি ডিসকোয়ালিফাই ও ব্যান করা হবে।";
            }
        } else if (c.contains("CS")) {
            displayMode = "Clash Squad " + (m.isEmpty() ? "4v4" : m) + " Match";
            specificRule = "🎯 Clash Squad রুমে অবশ্যই আপনার বুক করা স্লটে বসতে হবে। অন্যের স্লটে বসলে রুম থেকে কিক দেওয়া হবে।\n\n🚫 Grenade, Flashbang, Smoke, ছাদের উপরে উঠা (Roof Camping) এবং Double Vector সম্পূর্ণ নিষিদ্ধ।\n\n🚫 টিমের কেউ হ্যাক বা প্যানেল ব্যবহার করলে পুরো স্কোয়াড ব্যান হবে এবং কোনো রিফান্ড দেওয়া হবে না।";
        } else if (c.contains("FREE")) {
            displayMode = "Free Match (" + (!m.isEmpty() ? m : "Solo") + ")";
            specificRule = "🎁 এটি একটি Free Entry গিভঅ্যাওয়ে ম্যাচ! সবাই ফেয়ার-প্লে মেনে খেলবেন।\n\n🚫 কোনো প্রকার টিমিং, হ্যাক, প্যানেল বা গাড়ি দিয়ে চাপা দেওয়া সম্পূর্ণ নিষিদ্ধ। ধরা পড়লে সাথে সাথে অ্যাকাউন্ট ব্যান করা হবে।";
        } else {
            displayMode = "BR " + (!m.isEmpty() ? m : "Solo") + " Full Map Match";
            specificRule = "🎯 সঠিক Free Fire UID ও ইন-গেম নাম দিয়ে রেজিস্ট্রেশন করতে হবে। রুমে নিজের স্লট ছাড়া অন্য স্লটে বসা যাবে না।\n\n🚫 BR রেগুলার ম্যাচে গাড়ি বা মনস্টার ট্রাক চালানো, টিমিং করা এবং হ্যাক/প্যানেল ব্যবহার করলে কোনো রিওয়ার্ড বা রিফান্ড পাবেন না।";
        }

        tvRulesHeading.setText("⚠️ " + displayMode + " এর নিয়মাবলী এবং শর্তসমূহ:-");

        StringBuilder sb = new StringBuilder();
        // Custom rules come first so match-specific terms are read before the standard ones.
        if (customRules != null && !customRules.isEmpty()) {
            sb.append("📌 ম্যাচ স্পেশাল রুলস:\n").append(customRules).append("\n\n");
        }

        sb.append(specificRule).append("\n\n");
        sb.append("❌ সময় মত কাস্টমে জয়েন না করলে কর্তৃপক্ষ দায়ী না এবং রিফান্ড পাবে না!\n\n");
        sb.append("🚫 আপনার FREE FIRE আইডি 40 লেভেলের কম হলে খেলতে পারবেন না। যদি ৪০ লেভেলের কম আইডি দিয়ে রুমে জয়েন করেন রুম থেকে কিক দেওয়া হলে কোনো প্রকার REFUND দেওয়া হবে না।\n\n");
        sb.append("📵 ম্যাচের ভিতর নেটওয়ার্ক সমস্যা করলে সেটার জন্য কর্তৃপক্ষ দায়ী নয়!\n\n");
        sb.append("💰 ম্যাচ শেষ হওয়ার ৪০ মিনিটের ভিতরে আপনার একাউন্টে টাকা এড করা হবে।\n\n");
        sb.append("📞 ৪০ মিনিটের ভিতরে একাউন্টে টাকা না পেলে ম্যাচ হিস্ট্রি থেকে সময় দেখা যায় এরকম স্ক্রিনশট নিয়ে আমাদের Telegram সাপোর্টে ১০ ঘন্টার মধ্যে পাঠাতে হবে, মেসেজ দেখার পরেই আপনাকে উইনিং দিয়ে দেওয়া হবে ✅\n\n");
        sb.append("RAMBO TUR এর সিদ্ধান্ত চূড়ান্ত সিদ্ধান্ত 👌");

        tvRulesBody.setText(sb.toString());
    }

    /**
     * Title keywords are tried before the category, and larger team sizes are tested first. For
     * example, the title "Solo Squad Cup" yields "Squad". The category fallback maps SQUAD or 4V4
     * to "4v4", DUO or 2V2 to "2v2", and LONE to "1v1". A title containing "Duo" with a category
     * of "BR_SQUAD" still gives "Duo". Anything unmatched becomes "Solo".
     */
    private String inferEntryType(String cat, String title) {
        String t = (title == null) ? "" : title.toLowerCase(Locale.US);
        if (t.contains("4v4") || t.contains("4vs4")) return "4v4";
        if (t.contains("3v3") || t.contains("3vs3")) return "3v3";
        if (t.contains("2v2") || t.contains("2vs2")) return "2v2";
        if (t.contains("1v1") || t.contains("1vs1")) return "1v1";
        if (t.contains("squad")) return "Squad";
        if (t.contains("duo")) return "Duo";

        String c = (cat == null) ? "" : cat.toUpperCase(Locale.US);
        if (c.contains("4V4") || c.contains("SQUAD")) return "4v4";
        if (c.contains("DUO") || c.contains("2V2")) return "2v2";
        if (c.contains("LONE")) return "1v1";

        return "Solo";
    }

    /**
     * Maps a mode string to a per-user slot cap by keyword, largest first. For example, "Squad"
     * gives 4, "3v3" gives 3 and "Solo" gives 1. Only when the mode has no keyword is the category
     * checked, and that fallback knows no three-player case. So an unknown mode with category
     * "BR_TRIO" yields 1.
     */
    private int inferMaxFromMode(String mode, String cat) {
        String m = (mode == null) ? "" : mode.toLowerCase(Locale.US);
        if (m.contains("4v4") || m.contains("squad")) return 4;
        if (m.contains("3v3") || m.contains("trio")) return 3;
        if (m.contains("2v2") || m.contains("duo")) return 2;
        if (m.contains("1v1") || m.contains("solo")) return 1;

        String c = (cat == null) ? "" : cat.toUpperCase(Locale.US);
        if (c.contains("4V4") || c.contains("SQUAD")) return 4;
        if (c.contains("DUO") || c.contains("2V2")) return 2;
        return 1;
    }

    private void showMultiJoinDialog() {
        // The inner max keeps at least one selectable slot even when the user already holds the
        // cap, so the limit then comes from slotsLeft alone. For example, slotsLeft 3, cap 4 and
        // holding 0 gives 3, which hides the fourth option.
        int maxSelectable = Math.min(slotsLeft, Math.max(1, maxPerUser - mySlotsCount));
        if (maxSelectable <= 0) {
            Toast.makeText(this, "No more slots available for your account.", Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_join_match);
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dlg.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }

        TextView tvSub = dlg.findViewById(R.id.tvJoinDlgSub);
        View modeWrap = dlg.findViewById(R.id.joinModeWrap);
        TextView opt1 = dlg.findViewById(R.id.optJoin1);
        TextView opt2 = dlg.findViewById(R.id.optJoin2);
        TextView opt3 = dlg.findViewById(R.id.optJoin3);
        TextView opt4 = dlg.findViewById(R.id.optJoin4);
        LinearLayout box = dlg.findViewById(R.id.playersInputContainer);
        TextView tvTotalFee = dlg.findViewById(R.id.tvJoinTotalFee);
        Button btnConfirm = dlg.findViewById(R.id.btnConfirmJoinNow);

        tvSub.setText(matchTitle);
        dlg.findViewById(R.id.btnJoinDlgClose).setOnClickListener(v -> dlg.dismiss());

        // The count selector is hidden when only one slot can be chosen, leaving a single input
        // row.
        modeWrap.setVisibility(maxSelectable > 1 ? View.VISIBLE : View.GONE);
        opt1.setVisibility(View.VISIBLE);
        opt2.setVisibility(maxSelectable >= 2 ? View.VISIBLE : View.GONE);
        opt3.setVisibility(maxSelectable >= 3 ? View.VISIBLE : View.GONE);
        opt4.setVisibility(maxSelectable >= 4 ? View.VISIBLE : View.GONE);

        // A one-element array because the lambdas below can only capture effectively final locals
        // but need to change the count.
        final int[] selectedCount = new int[]{1};
        final List<EditText> nameFields = new ArrayList<>();
        final List<EditText> uidFields = new ArrayList<>();
        final LayoutInflater inf = LayoutInflater.from(this);

        // Re-run on every count change: it highlights the chosen option, remembers the typed
        // values, rebuilds exactly cnt rows and recomputes the fee texts.
        Runnable rebuildInputs = () -> {
            int cnt = selectedCount[0];
            styleOpt(opt1, cnt == 1);
            styleOpt(opt2, cnt == 2);
            styleOpt(opt3, cnt == 3);
            styleOpt(opt4, cnt == 4);

            // Typed values are saved by index before the rows are cleared, so switching from 3 to
            // 2 keeps rows 1 and 2 and drops row 3.
            List<String> prevNames = new ArrayList<>();
            List<String> prevUids = new ArrayList<>();
            for (int i = 0; i < nameFields.size(); i++) {
                prevNames.add(nameFields.get(i).getText().toString());
                prevUids.add(uidFields.get(i).getText().toString());
            }

            box.removeAllViews();
            nameFields.clear();
            uidFields.clear();

            for (int i = 0; i < cnt; i++) {
                View row = inf.inflate(R.layout.item_join_player_input, box, false);
                TextView lbl = row.findViewById(R.id.tvPlayerNumLbl);
                EditText etN = row.findViewById(R.id.etPlayerName);
                EditText etU = row.findViewById(R.id.etPlayerUid);

                // Only a user with no existing slot gets row 1 labelled as their own and prefilled
                // from the profile; an already-joined user adds teammates only.
                lbl.setText((i == 0 && mySlotsCount == 0) ? "PLAYER 1 (YOUR DETAILS)" : "PLAYER " + (i + 1) + " (TEAMMATE)");

                if (i < prevNames.size()) {
                    etN.setText(prevNames.get(i));
                    etU.setText(prevUids.get(i));
                } else if (i == 0 && mySlotsCount == 0) {
                    etN.setText(userFfName);
                    etU.setText(userFfUid);
                }
                nameFields.add(etN);
                uidFields.add(etU);
                box.addView(row);
            }

            // Fee is multiplied before rounding, e.g. 25.5 per slot times 3 gives 76.5, shown as
            // 77.
            long tot = Math.round(entryFee * cnt);
            String slotWord = cnt == 1 ? "1 Slot" : cnt + " Slots";
            tvTotalFee.setText(tot <= 0 ? "FREE ENTRY (" + slotWord + ")" : "Total Entry Fee: ৳" + tot + " (" + slotWord + ")");
            // Because the confirm label is set here, calling this runnable after a failed request
            // also restores the label changed during booking.
            btnConfirm.setText(tot <= 0 ? "CONFIRM FREE JOIN (" + slotWord + ")" : "CONFIRM JOIN • ৳" + tot);
        };

        opt1.setOnClickListener(v -> { selectedCount[0] = 1; rebuildInputs.run(); });
        opt2.setOnClickListener(v -> { selectedCount[0] = 2; rebuildInputs.run(); });
        opt3.setOnClickListener(v -> { selectedCount[0] = 3; rebuildInputs.run(); });
        opt4.setOnClickListener(v -> { selectedCount[0] = 4; rebuildInputs.run(); });

        // Builds the initial single row before the dialog is shown.
        selectedCount[0] = 1;
        rebuildInputs.run();

        btnConfirm.setOnClickListener(v -> {
            JSONArray playersArr = new JSONArray();
            try {
                // Validation stops at the first row with an empty name or UID and sends nothing,
                // so a partial player list is never posted.
                for (int i = 0; i < nameFields.size(); i++) {
                    String n = nameFields.get(i).getText().toString().trim();
                    String u = uidFields.get(i).getText().toString().trim();
                    if (n.isEmpty() || u.isEmpty()) {
                        Toast.makeText(this, "Enter Free Fire Name and UID for Player " + (i + 1), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject pObj = new JSONObject();
                    pObj.put("ingame_name", n);
                    pObj.put("ff_uid", u);
                    playersArr.put(pObj);
                }

                // Disabled before the request so repeated taps cannot send a second booking while
                // one is in flight.
                btnConfirm.setEnabled(false);
                btnConfirm.setText("Booking slot(s)...");

                JSONObject body = new JSONObject();
                body.put("action", "join");
                body.put("match_id", matchId);
                body.put("players", playersArr);

                ApiClient.post(this, "matches.php", body, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject res) {
                        // On success the dialog closes and the details are reloaded, which
                        // refreshes slot counts, the join button and the credentials.
                        dlg.dismiss();
                        Toast.makeText(MatchDetailsActivity.this, res.optString("message", "Joined!"), Toast.LENGTH_LONG).show();
                        loadDetails();
                    }

                    @Override
                    public void onError(String message) {
                        // Re-enables the button and re-runs the rebuild, which keeps the typed
                        // values and resets the label.
                        btnConfirm.setEnabled(true);
                        rebuildInputs.run();
                        Toast.makeText(MatchDetailsActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                btnConfirm.setEnabled(true);
                rebuildInputs.run();
            }
        });

        dlg.show();
    }

    /**
     * Swaps background and text colour to mark the selected slot-count option; called for every
     * option so exactly one appears active.
     */
    private void styleOpt(TextView tv, boolean active) {
        tv.setBackgroundResource(active ? R.drawable.bg_pill_active : R.drawable.bg_pill_inactive);
        tv.setTextColor(getColor(active ? R.color.emerald_dark : R.color.text_soft));
    }
}
