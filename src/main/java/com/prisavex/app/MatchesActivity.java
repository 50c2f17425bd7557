/*
 * Shows the open matches of one category, passed by intent, in a MatchAdapter running in browse
 * mode. Data is fetched in onResume, from the refresh button and by swipe-to-refresh. While the
 * screen is resumed, a one-second main-thread tick rebinds the list so the adapter's countdowns
 * advance without refetching.
 */
package com.prisavex.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchesActivity extends AppCompatActivity {

    /**
     * Sent to the server as the category filter. "ALL" is used when the intent gives none.
     */
    private String category = "ALL";
    private SwipeRefreshLayout swipe;
    private TextView tvEmpty;
    private MatchAdapter adapter;
    private ImageView btnRefresh;

    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run reschedules itself, so it runs until removeCallbacks stops it. Rebinding recomputes
     * every countdown from the adapter's load timestamp.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            if (adapter != null && adapter.getItemCount() > 0) {
                adapter.notifyDataSetChanged();
            }
            tickHandler.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_simple_list);

        // A missing or empty extra falls back to "ALL", so the request always carries a category.
        category = getIntent().getStringExtra("category");
        if (category == null || category.isEmpty()) category = "ALL";
        String title = getIntent().getStringExtra("title");
        if (title == null || title.isEmpty()) title = "Tournaments";

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Refresh button, spins on click
        btnRefresh = findViewById(R.id.btnTopRefresh);
        btnRefresh.setOnClickListener(v -> {
            // The spin is purely visual and runs alongside the fetch; it does not wait for the
            // result.
            btnRefresh.animate().rotationBy(360f).setDuration(450).start();
            loadMatches();
        });

        TextView tvTitle = findViewById(R.id.tvScreenTitle);
        tvTitle.setText(title.toUpperCase(Locale.US));
        swipe = findViewById(R.id.swipeRefresh);
        tvEmpty = findViewById(R.id.tvEmptyState);
        RecyclerView rv = findViewById(R.id.rvItems);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // Card taps open the details screen with only the match id; join taps are handled inside
        // the adapter.
        adapter = new MatchAdapter("browse", m -> {
            Intent i = new Intent(this, MatchDetailsActivity.class);
            i.putExtra("match_id", m.optInt("id", 0));
            startActivity(i);
        });
        rv.setAdapter(adapter);
        swipe.setOnRefreshListener(this::loadMatches);
    }

    /**
     * Reloads on every resume, so returning from a join shows updated slots.
     */
    @Override protected void onResume() {
        super.onResume();
        loadMatches();
        // Removing first keeps a single tick chain even if onResume runs without a matching
        // onPause.
        tickHandler.removeCallbacks(tickRunnable);
        tickHandler.postDelayed(tickRunnable, 1000);
    }

    /**
     * Stops rebinding while the screen is not visible.
     */
    @Override protected void onPause() {
        super.onPause();
        tickHandler.removeCallbacks(tickRunnable);
    }

    /**
     * Each call starts a new request, so repeated taps can leave several requests in flight;
     * whichever finishes last sets the list.
     */
    private void loadMatches() {
        swipe.setRefreshing(true);
        ApiClient.get(this, "matches.php?action=list&category=" + category, new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject res) {
                swipe.setRefreshing(false);
                JSONArray arr = res.optJSONArray("matches");
                List<JSONObject> list = new ArrayList<>();
                // Non-object array entries are skipped rather than failing the whole load.
                if (arr != null) for (int i=0;i<arr.length();i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null) list.add(o);
                }
                adapter.setItems(list);
                // The empty text is set on every success because onError may have replaced it with
                // an error message.
                tvEmpty.setText("No open matches in this category right now.");
                tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }
            // The previous list stays in place; only the error text is shown over it.
            @Override public void onError(String message) {
                swipe.setRefreshing(false);
                tvEmpty.setText(message);
                tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }
}
