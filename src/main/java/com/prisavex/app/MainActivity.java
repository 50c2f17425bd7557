/*
 * Builds the signed-in home from three parts: banners fetched once from auth.php's bootstrap
 * action, a fixed list of match categories, and four bottom tabs. Tapping a category opens
 * MatchesActivity with the category key and a title. showTab swaps between the home view and a
 * container. Each non-home tap puts a new MyMatchesFragment, WalletFragment or ProfileFragment in
 * that container, so a tab's fragment is rebuilt every time it is chosen.
 */
package com.prisavex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The signed-in home: banners and match categories, with tabs for My Matches, Wallet and Profile. */
public class MainActivity extends AppCompatActivity {
    /**
     * Each row is {key sent as the category extra, label shown}. Row i pairs with
     * CATEGORY_IMAGES[i], so both arrays must keep the same order and length.
     */
    private static final String[][] CATEGORIES = {
            {"BR_SOLO", "BR Solo"}, {"BR_DUO", "BR Duo"}, {"CS_4V4", "CS 4v4"},
            {"CS_2V2", "CS 2v2"}, {"LONE_WOLF", "Lone Wolf"}, {"FREE_MATCH", "Free Match"}};
    private static final int[] CATEGORY_IMAGES = {
            R.drawable.cat_br_solo, R.drawable.cat_br_duo, R.drawable.cat_cs_4v4,
            R.drawable.cat_cs_2v2, R.drawable.cat_lone_wolf, R.drawable.cat_free_match};

    private View homeWrap, tabContainer;
    private TextView[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        homeWrap = findViewById(R.id.homeWrap);
        tabContainer = findViewById(R.id.tabContainer);

        RecyclerView rvBanners = findViewById(R.id.rvBanners);
        rvBanners.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        BannerAdapter banners = new BannerAdapter();
        rvBanners.setAdapter(banners);
        ApiClient.get(this, "auth.php?action=bootstrap", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject res) {
                JSONArray arr = res.optJSONArray("banners");
                List<JSONObject> list = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject b = arr.optJSONObject(i);
                    if (b != null) list.add(b);
                }
                banners.setBanners(list);
            }
            // A failed bootstrap is ignored, and the banner adapter keeps whatever it started
            // with.
            @Override public void onError(String message) { }
        });

        LinearLayout cats = findViewById(R.id.categoriesWrap);
        for (int i = 0; i < CATEGORIES.length; i++) {
            // c is taken per pass so each click listener sends its own category's key. The title
            // becomes the label plus " Matches", e.g. "BR Duo Matches".
            String[] c = CATEGORIES[i];
            TextView tv = new TextView(this, null, 0, R.style.Card);
            tv.setText(c[1]);
            tv.setTextColor(getColor(R.color.text_main));
            tv.setCompoundDrawablesWithIntrinsicBounds(CATEGORY_IMAGES[i], 0, 0, 0);
            // This padding and the bottom margin below are raw pixel values.
            tv.setCompoundDrawablePadding(12);
            tv.setOnClickListener(v -> {
                Intent in = new Intent(this, MatchesActivity.class);
                in.putExtra("category", c[0]);
                in.putExtra("title", c[1] + " Matches");
                startActivity(in);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = 16;
            cats.addView(tv, lp);
        }

        tabs = new TextView[]{findViewById(R.id.tabHome), findViewById(R.id.tabMyMatches),
                findViewById(R.id.tabWallet), findViewById(R.id.tabProfile)};
        for (int i = 0; i < tabs.length; i++) {
            int idx = i;
            tabs[i].setOnClickListener(v -> showTab(idx));
        }
        showTab(0);
    }

    private void showTab(int idx) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(getColor(i == idx ? R.color.lime : R.color.text_soft));
        }
        homeWrap.setVisibility(idx == 0 ? View.VISIBLE : View.GONE);
        tabContainer.setVisibility(idx == 0 ? View.GONE : View.VISIBLE);
        // Choosing home only hides the container; the last tab's fragment stays in it.
        if (idx == 0) return;
        // Any index other than 1 or 2 opens the profile. replace drops the previous tab's
        // fragment, so its views are gone once another tab is chosen.
        Fragment f = idx == 1 ? new MyMatchesFragment() : idx == 2 ? new WalletFragment() : new ProfileFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.tabContainer, f).commit();
    }
}
