/*
 * Shows game-mode rules on a screen with tabs. Four pill tabs choose between three fixed rule
 * texts and one general policy text built from server values. onCreate wires up the tabs, the back
 * button and the support button, opens the BR tab, and then requests rules_info through ApiClient.
 * The callback fills in the version label, the support link and two rule strings kept in fields.
 * showTab reads those fields only at the moment it is called, so server rules appear in the
 * general tab only when that tab is opened after the response has arrived.
 */
package com.prisavex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class RulesInfoActivity extends AppCompatActivity {

    /**
     * Tab labels plus the heading and body views. styleTab restyles the tabs, and showTab rewrites
     * the heading and body.
     */
    private TextView tabBr, tabCs, tabLw, tabGen, tvHeading, tvContent;
    private TextView tvVer;
    /**
     * Target of the support button. It is replaced in the rules_info callback only when the server
     * sends a non-empty support_url.
     */
    private String supportUrl = "https://support.example";

    // Server থেকে আসা সাধারণ ও রুম নিয়মাবলী
    private String serverGeneralRules = "";
    /**
     * Both fields stay empty until the request succeeds. On error they remain empty and the
     * general tab shows its built-in fallback list.
     */
    private String serverRoomRules = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules_info);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        tabBr = findViewById(R.id.tabRuleBr);
        tabCs = findViewById(R.id.tabRuleCs);
        tabLw = findViewById(R.id.tabRuleLw);
        tabGen = findViewById(R.id.tabRuleGen);
        tvHeading = findViewById(R.id.tvRuleHeading);
        tvContent = findViewById(R.id.tvRuleContent);
        tvVer = findViewById(R.id.tvAppVersion);
        tvVer.setOnClickListener(v -> checkManualUpdate());

        tabBr.setOnClickListener(v -> showTab("BR"));
        tabCs.setOnClickListener(v -> showTab("CS"));
        tabLw.setOnClickListener(v -> showTab("LW"));
        tabGen.setOnClickListener(v -> showTab("GEN"));

        View btnTg = findViewById(R.id.btnOpenTelegram);
        btnTg.setOnClickListener(v -> {
            // Starts any app that can view the URL. If the activity cannot be started, the
            // exception is caught and the tap has no effect.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(supportUrl))); } catch (Exception ignored) {}
        });

        // Sets the starting state: the BR tab is highlighted and its rules are shown before any
        // server data exists.
        showTab("BR");

        // ─── SERVER-SIDE সংশোধিত ও ডাইনামিক নিয়মাবলী (rules_info) ফেচ করা ───
        ApiClient.get(this, "profile.php?action=rules_info", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject res) {
                // Builds the label from app_name, or a built-in name when it is absent, plus the
                // installed version name. For example, app_name "Arena" and version 2.1 give
                // "Arena v2.1 • Check Update".
                tvVer.setText(res.optString("app_name", "RAMBO TUR") + " v" + UpdateManager.getCurrentVersionName(RulesInfoActivity.this) + " • Check Update");

                String s = res.optString("support_url", "");
                if (!s.isEmpty()) supportUrl = s;

                // ─── ডাইনামিক GENERAL RULES ও ROOM RULES ক্যাপচার ───
                serverGeneralRules = res.optString("general_rules", "");
                serverRoomRules = res.optString("room_rules", "");
            }
            // Errors are ignored, so the label, the support link and both rule fields keep their
            // initial values.
            @Override
            public void onError(String message) {}
        });
    }

    /**
     * Highlights the tab whose code equals mode and fills in the heading and body. Any mode other
     * than BR, CS or LW takes the general branch.
     */
    private void showTab(String mode) {
        // Each tab is compared on its own, so exactly one tab is active for each of the four known
        // codes and none for any other string.
        styleTab(tabBr, "BR".equals(mode));
        styleTab(tabCs, "CS".equals(mode));
        styleTab(tabLw, "LW".equals(mode));
        styleTab(tabGen, "GEN".equals(mode));

        if ("BR".equals(mode)) {
            tvHeading.setText("⚠️ \"RAMBO TUR\" BR Match এর নিয়ম :-");
            tvContent.setText(
                    "🚫 ম্যাচ সময়ের ৪/৫ মিনিট আগে Room Details এ ক্লিক করে ID & Pass না পেলে সেই ম্যাচের উপরে Refresh Button এ কিছুক্ষণ পর পর ক্লিক করবেন, তারপরে Room Details ক্লিক করলেই ID & Pass পেয়ে যাবেন। ম্যাচ শুরু হবার ১/২ মিনিট আগে কাস্টমে জয়েন করতে না পারলে কোনো প্রকার রিফান্ড পাবেন না।\n\n" +
                            "⚠️ কোনো কারণ ছাড়া ভুলক্রমে রুম থেকে কিক মারলে স্ক্রিন রেকর্ড বা [Host Has Banned You From The Room] লেখা অবস্থায় স্ক্রিনশট এডমিনকে দিতে হবে, নাহলে রিফান্ড দেওয়া সম্ভব না।\n\n" +
                            "⚠️ Game ID Name Stylish হলে অবশ্যই সঠিক Free Fire UID ও নাম লিখে রেজিস্ট্রেশন করতে হবে।\n\n" +
                            "🚫 BR Regular ম্যাচে গাড়ি বা মনস্টার ট্রাক চালালে কোনো প্রকার রিফান্ড অথবা রিওয়ার্ড পাবেন না।\n\n" +
                            "🚫 কোনো প্রকার হ্যাক, প্যানেল, টিমিং অথবা Double Vector ব্যবহার করলে সাথে সাথে ব্যান করা হবে এবং কোনো রিফান্ড পাবেন না।\n\n" +
                            "⚠️ রুম ফুল দেখালে অবশ্যই মোবাইলের সময়সহ অবজার্ভ অথবা রুম ফুলের স্ক্রিনশট এডমিন সাপোর্টে জমা দিতে হবে।"
            );
        } else if ("CS".equals(mode)) {
            tvHeading.setText("⚠️ \"RAMBO TUR\" CS 4v4 / 2v2 এর নিয়ম :-");
            tvContent.setText(
                    "🚫 Clash Squad রুমে অবশ্যই আপনার নির্দিষ্ট স্লটে বসতে হবে। অন্যের স্লটে বসলে কিক দেওয়া হবে।\n\n" +
                            "🚫 Grenade, Flashbang, Smoke বা ছাদের উপরে উঠে (Roof Camping) খেলা সম্পূর্ণ নিষিদ্ধ।\n\n" +
                            "⚠️ কোনো প্লেয়ারের নেটওয়ার্ক সমস্যা হলে বা ম্যাচ থেকে বের হয়ে গেলে রিফান্ড দেওয়া হবে না।\n\n" +
                            "🚫 প্যানেল, হ্যাক বা বগ অ্যাবিউজ করলে সম্পূর্ণ স্কোয়াড ডিসকোয়ালিফাইড হবে এবং প্রাইজ বাতিল হবে।\n\n" +
                            "⚠️ ম্যাচ শেষে জয়ের প্রমাণ হিসেবে রেজাল্ট স্ক্রিনশট সংরক্ষণ করে রাখুন।"
            );
        } else if ("LW".equals(mode)) {
            tvHeading.setText("⚠️ \"RAMBO TUR\" Lone Wolf 1v1 এর নিয়ম :-");
            tvContent.setText(
                    "🚫 Lone Wolf 1v1 ম্যাচে নির্দিষ্ট সময়ের মধ্যে রুমে প্রবেশ করতে হবে। ২ মিনিটের বেশি দেরি করলে প্রতিপক্ষকে ওয়াক-ওভার দেওয়া হবে।\n\n" +
                            "🚫 কোনো প্রকার গ্রেনেড, মাইন বা হ্যাক/প্যানেল ব্যবহার করলে সরাসরি ব্যান ও প্রাইজ বাতিল হবে।\n\n" +
                            "⚠️ হেডশট মোড বা ওনলি ডেজার্ট/ওনট্যাপ রুম হলে রুমের নির্দিষ্ট নিয়ম মেনে খেলতে হবে।\n\n" +
                            "⚠️ ম্যাচ শেষ হওয়ার পর ১৫-৩০ মিনিটের মধ্যে উইনিং ক্যাশ ওয়ালেটে অ্যাড হয়ে যাবে।"
            );
        } else {
            // General & Room Policy tab dynamic mapping
            tvHeading.setText("⚠️ \"RAMBO TUR\" General & Room Policy :-");
            // Joins the trimmed server texts in order, each behind its own label. For example,
            // general rules " A " with empty room rules give the General Rules label, a newline,
            // "A", then a blank line.
            String parts = "";
            if (!serverGeneralRules.trim().isEmpty()) {
                parts += "📌 General Rules:\n" + serverGeneralRules.trim() + "\n\n";
            }
            if (!serverRoomRules.trim().isEmpty()) {
                parts += "🔑 Custom Room Rules:\n" + serverRoomRules.trim();
            }
            // The numbered built-in list replaces the text only when both server texts are blank.
            // A response with room rules only shows just the room block.
            if (parts.trim().isEmpty()) {
                parts = "1. Always enter your exact Free Fire UID and in-game name before joining.\n\n" +
                        "2. Room ID & Password unlock 5-10 minutes before match time inside Match Details.\n\n" +
                        "3. Hacks, teaming, or abusive behavior result in an instant ban without refund.";
            }
            tvContent.setText(parts);
        }
    }

    /**
     * Swaps the pill background drawable and the text color. getColor resolves the color resource
     * against the current theme.
     */
    private void styleTab(TextView tv, boolean active) {
        tv.setBackgroundResource(active ? R.drawable.bg_pill_active : R.drawable.bg_pill_inactive);
        tv.setTextColor(getColor(active ? R.color.emerald_dark : R.color.text_soft));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen returns to the foreground, passing this activity to
        // UpdateManager's pending-install step.
        UpdateManager.resumePendingInstall(this);
    }
    private void checkManualUpdate() {
        Toast.makeText(this, "Checking for updates...", Toast.LENGTH_SHORT).show();
        ApiClient.get(this, "auth.php?action=check_update", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject res) {
                JSONObject upd = res.optJSONObject("app_update");
                if (UpdateManager.isUpdateNeeded(RulesInfoActivity.this, upd)) {
                    UpdateManager.showUpdateDialog(RulesInfoActivity.this, upd, null);
                } else { Toast.makeText(RulesInfoActivity.this, "You are on the latest version!", Toast.LENGTH_SHORT).show(); }
            }
            @Override public void onError(String msg) { Toast.makeText(RulesInfoActivity.this, "Update check failed.", Toast.LENGTH_SHORT).show(); }
        });
    }
}
