/*
 * Lists the player's notifications in a generic screen layout, turning each server notification
 * into a row for SimpleRowAdapter. onCreate wires the back, refresh and swipe controls and starts
 * the first load. loadData then replaces the rows on success or shows the error text on failure.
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

public class NotificationsActivity extends AppCompatActivity {
    private SimpleRowAdapter adapter;
    private SwipeRefreshLayout swipe;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnTopRefresh).setOnClickListener(v -> loadData());
        ((TextView) findViewById(R.id.tvScreenTitle)).setText("Notifications");
        swipe = findViewById(R.id.swipeRefresh);
        tvEmpty = findViewById(R.id.tvEmptyState);
        RecyclerView rv = findViewById(R.id.rvItems);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SimpleRowAdapter();
        rv.setAdapter(adapter);
        swipe.setOnRefreshListener(this::loadData);
        // Fetches immediately so the list fills without a manual refresh.
        loadData();
    }

    private void loadData() {
        // Also set for button-triggered loads; both callbacks clear it.
        swipe.setRefreshing(true);
        ApiClient.get(this, "profile.php?action=notifications", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                swipe.setRefreshing(false);
                // A missing array yields an empty list, and non-object entries are skipped.
                JSONArray arr = response.optJSONArray("notifications");
                List<SimpleRowAdapter.RowItem> list = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject n = arr.optJSONObject(i);
                    // The subtitle joins message and created_at with a newline. is_global defaults
                    // to true, so a notification without the flag is tagged ALL, while false gives
                    // YOU. Every row uses the same emerald color.
                    if (n != null) list.add(new SimpleRowAdapter.RowItem(n.optString("title", "Notice"),
                            n.optString("message", "") + "\n" + n.optString("created_at", ""),
                            n.optBoolean("is_global", true) ? "ALL" : "YOU",
                            getColor(R.color.emerald)));
                }
                adapter.setItems(list);
                // Restores the normal empty text in case a previous error replaced it.
                tvEmpty.setText("No notifications yet.");
                tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void onError(String message) {
                swipe.setRefreshing(false);
                // Leaves the previously loaded rows in place while the error text is shown.
                tvEmpty.setText(message);
                tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }
}
