/*
 * Lets a player book 1 to 4 slots in one match, with one name-and-UID row per slot and the total
 * fee for the chosen count. The extras set the fee and the cap. Each tap on a count pill sets
 * count and calls rebuild, which redraws the rows from nameFields and uidFields while keeping what
 * was typed. submit reads those same lists, refuses any empty row locally, and only then posts a
 * join request to matches.php. A failure re-enables the button and calls rebuild to restore its
 * label.
 */
package com.prisavex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The join screen: one in-game name and UID per booked slot (1 up to the smaller of max_per_user
 * and slots_left), the total fee, and the join request to matches.php. Uses the join dialog's layout.
 */
public class JoinMatchActivity extends AppCompatActivity {
    /**
     * Parallel lists: index i holds the fields of player i + 1, and after rebuild both hold
     * exactly count entries.
     */
    private final List<EditText> nameFields = new ArrayList<>();
    private final List<EditText> uidFields = new ArrayList<>();
    private TextView[] opts;
    private LinearLayout box;
    private TextView tvTotalFee;
    private Button btnConfirm;
    private double entryFee;
    private int count = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_join_match);
        int matchId = getIntent().getIntExtra("match_id", 0);
        entryFee = getIntent().getDoubleExtra("entry_fee", 0);
        // Caps the choice at the smaller of max_per_user and slots_left, never above 4 (the number
        // of pills) and never below 1. Missing extras default to 1. Example: max_per_user 4 and
        // slots_left 2 give 2. slots_left 0 gives 0, which is raised to 1.
        int maxSelectable = Math.max(1, Math.min(4, Math.min(getIntent().getIntExtra("max_per_user", 1),
                getIntent().getIntExtra("slots_left", 1))));

        String time = getIntent().getStringExtra("match_time");
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.tvJoinDlgSub)).setText((title == null ? "" : title)
                + (time == null || time.isEmpty() ? "" : " • " + time));
        findViewById(R.id.btnJoinDlgClose).setOnClickListener(v -> finish());
        findViewById(R.id.joinModeWrap).setVisibility(maxSelectable > 1 ? View.VISIBLE : View.GONE);
        box = findViewById(R.id.playersInputContainer);
        tvTotalFee = findViewById(R.id.tvJoinTotalFee);
        btnConfirm = findViewById(R.id.btnConfirmJoinNow);
        opts = new TextView[]{findViewById(R.id.optJoin1), findViewById(R.id.optJoin2),
                findViewById(R.id.optJoin3), findViewById(R.id.optJoin4)};
        for (int i = 0; i < opts.length; i++) {
            // A fresh local on each pass so every listener keeps its own count. Pills above
            // maxSelectable are hidden, so count can't pass the cap.
            int n = i + 1;
            opts[i].setVisibility(n <= maxSelectable ? View.VISIBLE : View.GONE);
            opts[i].setOnClickListener(v -> { count = n; rebuild(); });
        }
        rebuild();
        btnConfirm.setOnClickListener(v -> submit(matchId));
    }

    private void rebuild() {
        SessionManager sm = new SessionManager(this);
        for (int i = 0; i < opts.length; i++) {
            opts[i].setBackgroundResource(i + 1 == count ? R.drawable.bg_pill_active : R.drawable.bg_pill_inactive);
            opts[i].setTextColor(getColor(i + 1 == count ? R.color.emerald_dark : R.color.text_soft));
        }
        // Snapshots the typed text before the rows are thrown away. Rows are restored by index, so
        // going from 3 slots to 2 keeps players 1 and 2 but drops player 3's text for good.
        List<String> prevNames = new ArrayList<>(), prevUids = new ArrayList<>();
        for (int i = 0; i < nameFields.size(); i++) {
            prevNames.add(nameFields.get(i).getText().toString());
            prevUids.add(uidFields.get(i).getText().toString());
        }
        box.removeAllViews();
        nameFields.clear();
        uidFields.clear();
        for (int i = 0; i < count; i++) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_join_player_input, box, false);
            ((TextView) row.findViewById(R.id.tvPlayerNumLbl)).setText(i == 0 ? "PLAYER 1 (YOUR DETAILS)" : "PLAYER " + (i + 1) + " (TEAMMATE)");
            EditText etN = row.findViewById(R.id.etPlayerName);
            EditText etU = row.findViewById(R.id.etPlayerUid);
            if (i < prevNames.size()) {
                etN.setText(prevNames.get(i));
                etU.setText(prevUids.get(i));
            } else if (i == 0) {
                etN.setText(sm.getFfName());
                etU.setText(sm.getFfUid());
            }
            nameFields.add(etN);
            uidFields.add(etU);
            box.addView(row);
        }
        // Rounded on the total, not per slot: fee 30 with count 2 gives 60, shown as "Total Entry
        // Fee: ৳60 (2 Slots)". A total that rounds to 0, such as fee 0.4 with one slot, is
        // labelled as a free entry.
        long tot = Math.round(entryFee * count);
        String slotWord = count == 1 ? "1 Slot" : count + " Slots";
        tvTotalFee.setText(tot <= 0 ? "FREE ENTRY (" + slotWord + ")" : "Total Entry Fee: ৳" + tot + " (" + slotWord + ")");
        btnConfirm.setText(tot <= 0 ? "CONFIRM FREE JOIN (" + slotWord + ")" : "CONFIRM JOIN • ৳" + tot);
    }

    private void submit(int matchId) {
        try {
            JSONArray players = new JSONArray();
            for (int i = 0; i < nameFields.size(); i++) {
                String n = nameFields.get(i).getText().toString().trim();
                String u = uidFields.get(i).getText().toString().trim();
                // The first row with a blank trimmed name or UID stops the submit before the
                // button is disabled. Nothing is sent, and the toast names that player.
                if (n.isEmpty() || u.isEmpty()) {
                    Toast.makeText(this, "Enter Free Fire Name and UID for Player " + (i + 1), Toast.LENGTH_SHORT).show();
                    return;
                }
                players.put(new JSONObject().put("ingame_name", n).put("ff_uid", u));
            }
            btnConfirm.setEnabled(false);
            btnConfirm.setText("Booking slot(s)...");
            JSONObject body = new JSONObject();
            body.put("action", "join");
            body.put("match_id", matchId);
            body.put("players", players);
            ApiClient.post(this, "matches.php", body, new ApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject res) {
                    Toast.makeText(JoinMatchActivity.this, res.optString("message", "Joined!"), Toast.LENGTH_LONG).show();
                    finish();
                }
                @Override public void onError(String message) {
                    btnConfirm.setEnabled(true);
                    // rebuild puts back the confirm label that the booking text replaced, and its
                    // snapshot keeps the typed rows.
                    rebuild();
                    Toast.makeText(JoinMatchActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            btnConfirm.setEnabled(true);
            rebuild();
        }
    }
}
