/*
 * Hosts the "My Matches" tab: it fetches the player's joined matches from the server, feeds them
 * to MyMatchesAdapter and opens MatchDetailsActivity for a tapped match. loadData is the single
 * fetch path, and the resume hook, the pull-to-refresh gesture and the refresh button all trigger
 * it. Each response either replaces the list or, on error, shows the message in the empty-state
 * text.
 */
package com.prisavex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMatchesFragment extends Fragment {
    private MyMatchesAdapter adapter;
    private SwipeRefreshLayout swipe;
    private TextView tvEmpty;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_matches, container, false);
        swipe = v.findViewById(R.id.swipeMyMatches);
        tvEmpty = v.findViewById(R.id.tvMyEmpty);
        ImageView btnRef = v.findViewById(R.id.btnMyRefresh);
        // Spins the icon one full turn as feedback and starts the same fetch as pull-to-refresh.
        btnRef.setOnClickListener(x -> {
            btnRef.animate().rotationBy(360f).setDuration(450).start();
            loadData();
        });

        RecyclerView rv = v.findViewById(R.id.rvMyMatches);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Passes only the match id to the details screen, which receives 0 when the object has no
        // id.
        adapter = new MyMatchesAdapter(match -> {
            Intent i = new Intent(requireContext(), MatchDetailsActivity.class);
            i.putExtra("match_id", match.optInt("id", 0));
            startActivity(i);
        });
        rv.setAdapter(adapter);
        swipe.setOnRefreshListener(this::loadData);
        return v;
    }

    /**
     * Refetches every time the tab resumes, including on return from the details screen, so the
     * list reflects the server's current state.
     */
    @Override
    public void onResume() { super.onResume(); loadData(); }

    private void loadData() {
        // Shows the spinner for button- and resume-triggered loads too, not just swipes; both
        // callbacks turn it off again.
        swipe.setRefreshing(true);
        ApiClient.get(requireContext(), "matches.php?action=my_matches", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                // Skips the update if the fragment was detached while the request was pending.
                if (!isAdded()) return;
                swipe.setRefreshing(false);
                JSONArray arr = response.optJSONArray("matches");
                List<JSONObject> list = new ArrayList<>();
                // A missing matches array is treated as an empty list, and entries that are not
                // JSON objects are dropped.
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null) list.add(o);
                }
                adapter.setItems(list);
                // The text is set again on every success because an earlier error may have
                // replaced it with an error message.
                tvEmpty.setText("You haven't joined any matches yet.");
                tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void onError(String message) {
                if (!isAdded()) return;
                swipe.setRefreshing(false);
                // The previous items stay in the adapter, so the message can appear alongside an
                // older list.
                tvEmpty.setText(message);
                tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }
}
