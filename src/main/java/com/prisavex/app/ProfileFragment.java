/*
 * Shows the player's profile, balances and stats, and links to the related screens and to
 * sign-out. On each resume, loadProfile first fills the fields from the cached SessionManager
 * values, then overwrites them from the server's profile response. It writes the server's identity
 * details and support URL back into the session so the next cached fill matches. confirmLogout
 * asks for confirmation, notifies the server, clears the session and restarts at the login screen.
 */
package com.prisavex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class ProfileFragment extends Fragment {
    private SessionManager sm;
    private TextView tvUser, tvChipId, tvFf, tvPhone, tvMatches, tvKills, tvWon, tvWalletSum, tvTier;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        // Created once per view and shared by the menu handlers, loadProfile and confirmLogout.
        sm = new SessionManager(requireContext());
        tvUser = v.findViewById(R.id.tvProfUsername);
        tvChipId = v.findViewById(R.id.tvChipId);
        tvFf = v.findViewById(R.id.tvProfFfInfo);
        tvPhone = v.findViewById(R.id.tvProfPhone);
        tvMatches = v.findViewById(R.id.tvStatMatches);
        tvKills = v.findViewById(R.id.tvStatKills);
        tvWon = v.findViewById(R.id.tvStatWon);
        tvWalletSum = v.findViewById(R.id.tvProfWalletSum);
        tvTier = v.findViewById(R.id.tvTierBadge);

        v.findViewById(R.id.btnTopEditProfile).setOnClickListener(x -> startActivity(new Intent(requireContext(), EditProfileActivity.class)));
        v.findViewById(R.id.menuWalletCard).setOnClickListener(x -> startActivity(new Intent(requireContext(), WalletActivity.class)));
        v.findViewById(R.id.menuEditProfile).setOnClickListener(x -> startActivity(new Intent(requireContext(), EditProfileActivity.class)));
        v.findViewById(R.id.menuLeaderboard).setOnClickListener(x -> startActivity(new Intent(requireContext(), LeaderboardActivity.class)));
        v.findViewById(R.id.menuNotifications).setOnClickListener(x -> startActivity(new Intent(requireContext(), NotificationsActivity.class)));
        v.findViewById(R.id.menuRules).setOnClickListener(x -> startActivity(new Intent(requireContext(), RulesInfoActivity.class)));
        // Opens the support URL stored in the session. Any exception from parsing it or starting
        // the viewer is discarded, so the tap then does nothing.
        v.findViewById(R.id.menuSupport).setOnClickListener(x -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sm.getSupportUrl()))); } catch (Exception ignored) {}
        });
        v.findViewById(R.id.menuLogout).setOnClickListener(x -> confirmLogout());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes every time the fragment resumes, including on return from the screens it
        // opens.
        loadProfile();
    }

    private void loadProfile() {
        // Fills from cached session values first so the screen is not blank while the request
        // runs. The wallet line and stats have no cached source and keep their previous text until
        // the server replies.
        tvUser.setText(sm.getUsername());
        tvChipId.setText("ID #" + sm.getUserId());
        tvFf.setText("FF UID: " + (sm.getFfUid().isEmpty() ? "Not set" : sm.getFfUid()));
        tvPhone.setText(sm.getPhone());

        ApiClient.get(requireContext(), "profile.php?action=me", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                JSONObject user = response.optJSONObject("user");
                if (user != null) {
                    // Server values replace the cached ones, falling back to the cached username
                    // and id when keys are missing.
                    tvUser.setText(user.optString("username", sm.getUsername()));
                    tvChipId.setText("ID #" + user.optInt("id", sm.getUserId()));
                    String uid = user.optString("ff_uid", "");
                    String ffn = user.optString("ff_name", "");
                    // For example, ff_name "Rambo" with an empty ff_uid gives "Rambo • UID: Not
                    // set"; an empty name drops the prefix entirely.
                    tvFf.setText((ffn.isEmpty() ? "" : ffn + " • ") + "UID: " + (uid.isEmpty() ? "Not set" : uid));
                    tvPhone.setText(user.optString("phone", ""));
                    tvWalletSum.setText("Deposit: ৳" + Math.round(user.optDouble("wallet_balance", 0))
                            + " • Winning: ৳" + Math.round(user.optDouble("winning_balance", 0)));
                    // Writes the server's identity details back to the session so the next cached
                    // fill shows them.
                    sm.updateFfInfo(ffn, uid, user.optString("phone", ""));
                    sm.saveEmail(user.optString("email", ""));
                }
                JSONObject stats = response.optJSONObject("stats");
                if (stats != null) {
                    int mp = stats.optInt("matches_played", 0);
                    tvMatches.setText(String.valueOf(mp));
                    tvKills.setText(String.valueOf(stats.optInt("total_kills", 0)));
                    tvWon.setText("৳" + Math.round(stats.optDouble("total_won", 0)));
                    // Ten or more matches played earns the PRO PLAYER badge; fewer shows VERIFIED.
                    tvTier.setText(mp >= 10 ? "● PRO PLAYER" : "● VERIFIED");
                }
                String sup = response.optString("support_url", "");
                // Saved only when non-empty, so a response without a support_url keeps the
                // previously stored one.
                if (!sup.isEmpty()) sm.saveSupportUrl(sup);
            }
            // Failures are ignored, leaving the cached or previously loaded values on screen.
            @Override public void onError(String message) { }
        });
    }

    private void confirmLogout() {
        new AlertDialog.Builder(requireContext())
                .setTitle("Sign Out")
                .setMessage("Are you sure you want to sign out of RAMBO TUR?")
                .setPositiveButton("Sign Out", (d, w) -> {
                    // The server is told about the logout with no callback, so its result is not
                    // awaited. Any exception building or sending the request is discarded so local
                    // sign-out still happens.
                    try {
                        JSONObject body = new JSONObject();
                        body.put("action", "logout");
                        ApiClient.post(requireContext(), "auth.php", body, null);
                    } catch (Exception ignored) {}
                    // Clears the stored session before starting LoginActivity with NEW_TASK and
                    // CLEAR_TASK, which removes the existing activities so Back cannot return to
                    // the signed-in screens.
                    sm.clearSession();
                    Intent i = new Intent(requireContext(), LoginActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
