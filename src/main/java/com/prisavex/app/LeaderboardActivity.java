/*
 * Fetches the ranked players from profile.php with action leaderboard and shows each as a
 * SimpleRowAdapter row. A message appears in the empty-state view when the list is empty or the
 * request fails. onCreate, the swipe gesture and the top refresh button all go through loadData,
 * which turns the spinner on; both callbacks turn it off.
 */
package com.prisavex.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ranked players from profile.php, listed like NotificationsActivity lists its rows. */
public class LeaderboardActivity extends AppCompatActivity {
    private SimpleRowAdapter adapter;
    private SwipeRefreshLayout swipe;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnTopRefresh).setOnClickListener(v -> loadData());
        ((TextView) findViewById(R.id.tvScreenTitle)).setText("Leaderboard");
        swipe = findViewById(R.id.swipeRefresh);
        tvEmpty = findViewById(R.id.tvEmptyState);
        RecyclerView rv = findViewById(R.id.rvItems);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SimpleRowAdapter();
        rv.setAdapter(adapter);
        swipe.setOnRefreshListener(this::loadData);
        loadData();
    }

    private void loadData() {
        swipe.setRefreshing(true);
        ApiClient.get(this, "profile.php?action=leaderboard", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                swipe.setRefreshing(false);
                JSONArray arr = response.optJSONArray("leaderboard");
                List<SimpleRowAdapter.RowItem> list = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject p = arr.optJSONObject(i);
                    // Each non-null entry becomes a row. rank falls back to the position plus one,
                    // and username to "Player". Example: index 0 with no rank, username player2,
                    // 12 matches, 30 kills and total_won 159.6 gives "1. player2", "12 Matches •
                    // 30 Kills" and "৳160".
                    if (p != null) list.add(new SimpleRowAdapter.RowItem(
                            p.optInt("rank", i + 1) + ". " + p.optString("username", "Player"),
                            p.optInt("matches_played", 0) + " Matches • " + p.optInt("total_kills", 0) + " Kills",
                            "৳" + Math.round(p.optDouble("total_won", 0)), getColor(R.color.lime)));
                }
                adapter.setItems(list);
                // Set on every success because an earlier error may have left the server's message
                // in this view.
                tvEmpty.setText("No players ranked yet.");
                tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void onError(String message) {
                swipe.setRefreshing(false);
                // The rows from the last successful load stay in the adapter under the error
                // message.
                tvEmpty.setText(message);
                tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }
}
