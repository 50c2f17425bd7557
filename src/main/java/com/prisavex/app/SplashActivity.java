/*
 * Runs the launch screen: it starts a push-token sync, asks the server for bootstrap settings,
 * then opens the main or login screen. The bootstrap reply is handled in order: the support URL is
 * stored, maintenance mode stops the flow with an exit-only dialog, and a needed app update shows
 * the update dialog, whose continue callback resumes routing. If the request fails, routing still
 * happens after a short delay. onResume lets an APK install that was waiting for the
 * install-unknown-apps permission carry on.
 */
package com.prisavex.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView tvStatus = findViewById(R.id.tvSplashStatus);
        SessionManager sm = new SessionManager(this);

        // 1. Sync the FCM token with the server
        FcmHelper.syncNow(this);

        // 2. Fetch bootstrap data; on error continue after a short delay.
        ApiClient.get(this, "auth.php?action=bootstrap", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject res) {
                // Save support URL
                String supUrl = res.optString("telegram_support_url", "");
                // A missing or empty URL leaves any earlier saved value untouched.
                if (!supUrl.isEmpty()) sm.saveSupportUrl(supUrl);

                // Maintenance mode check
                if (res.optBoolean("maintenance_mode", false)) {
                    new AlertDialog.Builder(SplashActivity.this)
                        .setTitle("Maintenance Mode")
                        .setMessage(res.optString("maintenance_message",
                            "Server is under maintenance."))
                        .setCancelable(false)
                        .setPositiveButton("Exit", (d, w) -> finish())
                        .show();
                    // Returning here means proceedNext is never called, and the dialog cannot be
                    // cancelled, so Exit is the only way out.
                    return;
                }

                // Native APK update check
                JSONObject appUpdate = res.optJSONObject("app_update");
                if (UpdateManager.isUpdateNeeded(SplashActivity.this, appUpdate)) {
                    tvStatus.setText("New update found!");
                    // The callback runs when the user picks Later, cancels a non-forced dialog, or
                    // the dialog can't be shown; a successful download does not call it.
                    UpdateManager.showUpdateDialog(SplashActivity.this, appUpdate,
                            () -> proceedNext(sm));
                    return;
                }

                proceedNext(sm);
            }

            @Override
            public void onError(String message) {
                tvStatus.setText("Starting offline cache...");
                // Routing after the delay uses only the locally stored login state, so a logged-in
                // user still reaches the main screen without the server.
                new Handler(Looper.getMainLooper()).postDelayed(() -> proceedNext(sm), 700);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If returning from "Allow install from unknown sources" permission screen,
        // automatically launch the pending APK installer
        UpdateManager.resumePendingInstall(this);
    }

    /**
     * The destination depends only on stored session state; finish() takes the splash off the back
     * stack so Back does not return to it.
     */
    private void proceedNext(SessionManager sm) {
        Intent intent;
        if (sm.isLoggedIn()) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
