/*
 * Handles in-app APK updates driven by the "app_update" object from the bootstrap reply.
 * isUpdateNeeded compares the offered version code with the installed one. showUpdateDialog builds
 * the dialog, and its update button streams the APK through downloadApk on OkHttp threads, posting
 * progress, completion and failure back to the main thread. The finished file goes to
 * startInstallWithPermissionCheck, which either opens the installer through a FileProvider URI or,
 * on API 26+ without install permission, keeps the file in static pending state and opens the
 * settings screen. resumePendingInstall, called from an activity's onResume, uses that state once
 * permission is granted.
 */
package com.prisavex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Native APK update: reads the update config from the bootstrap response,
 * shows a dialog with current → new version and changelog, downloads the APK
 * with progress and launches the installer ("Install unknown apps" permission
 * is requested on API 26+). Force-update mode hides the "Later" button.
 */
public class UpdateManager {

    /**
     * OkHttp callbacks run on background threads, so every listener call is posted through this
     * handler before it touches views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Dedicated OkHttp client for the streaming APK download
    private static final OkHttpClient DL_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(20,  TimeUnit.SECONDS)
            .readTimeout   (90,  TimeUnit.SECONDS) // generous for slow connections
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    // Pending after-install-permission state
    private static File pendingApkFile  = null;
    /**
     * Only startInstallWithPermissionCheck sets this flag; resumePendingInstall clears it just
     * before launching the installer, while pendingApkFile keeps its value.
     */
    private static boolean waitingInstallPerm = false;

    // ─── Version helpers ────────────────────────────────────────────

    public static long getCurrentVersionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // On API 28+ the long code holds versionCodeMajor in its upper 32 bits above
            // versionCode; older releases only have the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pi.getLongVersionCode();
            } else {
                return pi.versionCode;
            }
        } catch (Exception e) {
            // A failed lookup reports version 1, so any offered code above 1 then counts as newer.
            return 1;
        }
    }

    /**
     * The name is used only for the dialog badge; a null name or a failed lookup shows "1.0.0".
     */
    public static String getCurrentVersionName(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "1.0.0";
        } catch (Exception e) {
            return "1.0.0";
        }
    }

    /**
     * True only when all of these hold: the object exists, "active" is true, "apk_url" is not
     * blank, and latest_version_code is strictly greater than the installed code. Example: offered
     * 13 against installed 12 gives true, and 12 against 12 gives false. A missing code defaults
     * to 1, which never beats an installed code of 1 or more.
     */
    public static boolean isUpdateNeeded(Context ctx, JSONObject appUpdate) {
        if (appUpdate == null) return false;
        boolean active = appUpdate.optBoolean("active", false);
        if (!active) return false;
        String apkUrl = appUpdate.optString("apk_url", "").trim();
        if (apkUrl.isEmpty()) return false;
        long latestCode = appUpdate.optLong("latest_version_code", 1);
        return latestCode > getCurrentVersionCode(ctx);
    }

    // ─── Install permission re-check (call from onResume) ───────────
    public static void resumePendingInstall(Activity activity) {
        // Ordinary resumes fall through here; only a waiting install whose file is still on disk
        // goes on.
        if (!waitingInstallPerm || pendingApkFile == null || !pendingApkFile.exists()) return;
        // Below API 26 there is no per-app install permission, so the installer starts at once. On
        // 26+ the flag stays set until permission is granted, so each later resume checks again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls()) {
            waitingInstallPerm = false;
            launchApkInstaller(activity, pendingApkFile);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  MAIN DIALOG
    // ═══════════════════════════════════════════════════════════════

    public static void showUpdateDialog(
            Activity activity,
            JSONObject appUpdate,
            Runnable onContinueWithoutUpdate
    ) {
        // When no dialog can be shown, control passes straight to the continue callback so the
        // caller's flow carries on.
        if (activity == null || activity.isFinishing() || appUpdate == null) {
            if (onContinueWithoutUpdate != null) onContinueWithoutUpdate.run();
            return;
        }

        String currentVer = getCurrentVersionName(activity);
        String newVer     = appUpdate.optString("latest_version_name", "New");
        String apkUrl     = appUpdate.optString("apk_url", "").trim();
        String changelog  = appUpdate.optString("changelog", "").trim();
        boolean forced    = appUpdate.optBoolean("force_update", false);

        if (changelog.isEmpty()) {
            changelog = "• Performance improvements & bug fixes\n• Update now for the best experience";
        }

        // ── Build Dialog ─────────────────────────────────────────────
        Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_app_update);
        // A forced update cannot be closed with Back. For a non-forced one, Back cancels, and the
        // cancel listener below runs the continue callback.
        dlg.setCancelable(!forced);
        dlg.setOnCancelListener(d -> { if (onContinueWithoutUpdate != null) onContinueWithoutUpdate.run(); });
        dlg.setCanceledOnTouchOutside(false);   // outside tap কখনোই dismiss না করে
        if (dlg.getWindow() != null) {
            // With a transparent window background, the layout's own background is what shows, and
            // MATCH_PARENT makes the dialog full width.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dlg.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // ── Bind views ───────────────────────────────────────────────
        TextView    tvBadge    = dlg.findViewById(R.id.tvUpdVersionBadge);
        TextView    tvNotes    = dlg.findViewById(R.id.tvUpdChangelog);
        View        progressWrap = dlg.findViewById(R.id.updProgressWrap);
        TextView    tvStatus   = dlg.findViewById(R.id.tvUpdStatus);
        TextView    tvPercent  = dlg.findViewById(R.id.tvUpdPercent);
        ProgressBar pb         = dlg.findViewById(R.id.pbUpdDownload);
        Button      btnUpdate  = dlg.findViewById(R.id.btnUpdNow);
        Button      btnLater   = dlg.findViewById(R.id.btnUpdLater);

        // Set data
        tvBadge.setText("v" + currentVer + "  →  v" + newVer);
        tvNotes.setText(changelog);

        // Force update: hide "Later"
        btnLater.setVisibility(forced ? View.GONE : View.VISIBLE);
        // dismiss() does not fire the cancel listener, so the continue callback is run here
        // explicitly, once.
        btnLater.setOnClickListener(v -> {
            dlg.dismiss();
            if (onContinueWithoutUpdate != null) onContinueWithoutUpdate.run();
        });

        // ── "Update Now" button → begins download ────────────────────
        final File[] downloadedFile = {null};
        final boolean[] isDownloading = {false};

        btnUpdate.setOnClickListener(v -> {
            // Taps during a download are ignored; the button is also disabled, and this check
            // backs that up.
            if (isDownloading[0]) return;

            // ── 2nd tap / already downloaded → just install ──────────
            if (downloadedFile[0] != null && downloadedFile[0].exists()) {
                startInstallWithPermissionCheck(activity, downloadedFile[0], tvStatus);
                return;
            }

            // ── Start download ────────────────────────────────────────
            isDownloading[0] = true;
            // Later is disabled during the download even when it is optional. onComplete and
            // onFailed turn it back on only for non-forced updates.
            btnUpdate.setEnabled(false);
            btnLater.setEnabled(false);
            btnUpdate.setText("DOWNLOADING...");
            progressWrap.setVisibility(View.VISIBLE);
            pb.setProgress(0); // normal mode: progress 0→100
            tvPercent.setText("0%");
            tvStatus.setText("Connecting to server...");

                // Every listener method here runs on the main thread because downloadApk posts
                // each call through MAIN.
                downloadApk(activity, apkUrl, new DownloadListener() {

                    @Override
                    public void onProgress(int pct, long downloaded, long total) {
                        // If Content-Length is available → show real % and MB
                        // If not (-1) → show downloaded MB only, indeterminate bar
                        if (total > 0) {
                            pb.setIndeterminate(false);
                            pb.setProgress(pct);
                            tvPercent.setText(pct + "%");
                            tvStatus.setText(String.format(Locale.US,
                                    "Downloading... %.1f / %.1f MB",
                                    downloaded / 1_048_576.0,
                                    total      / 1_048_576.0));
                        } else {
                            pb.setIndeterminate(true);
                            tvPercent.setText(String.format(Locale.US,
                                    "%.1f MB", downloaded / 1_048_576.0));
                            tvStatus.setText("Downloading update...");
                        }
                    }

                    @Override
                    public void onComplete(File file) {
                        // Clearing the flag and keeping the file means the next tap goes to the
                        // install branch above rather than downloading again.
                        isDownloading[0] = false;
                        downloadedFile[0] = file;
                        pb.setIndeterminate(false);
                        pb.setProgress(100);
                        tvPercent.setText("100%");
                        tvStatus.setText("Download complete! Opening installer...");
                        btnUpdate.setEnabled(true);
                        btnUpdate.setText("INSTALL NOW");
                        if (!forced) btnLater.setEnabled(true);
                        // The installer is tried right away; the INSTALL NOW button stays
                        // available in case the user backs out of it.
                        startInstallWithPermissionCheck(activity, file, tvStatus);
                    }

                    @Override
                    public void onFailed(String reason) {
                        // downloadedFile stays null, so the next tap starts a full new download.
                        isDownloading[0] = false;
                        btnUpdate.setEnabled(true);
                        btnUpdate.setText("RETRY UPDATE");
                        if (!forced) btnLater.setEnabled(true);
                        tvStatus.setText("Download failed: " + reason);
                        Toast.makeText(activity, "Download failed. Try again.", Toast.LENGTH_LONG).show();
                    }
                });
        });

        dlg.show();
    }

    // ═══════════════════════════════════════════════════════════════
    //  DOWNLOAD ENGINE
    // ═══════════════════════════════════════════════════════════════

    private interface DownloadListener {
        void onProgress(int percent, long downloaded, long total);
        void onComplete(File apkFile);
        void onFailed(String reason);
    }

    /**
     * The APK goes to the app's external "updates" folder, or to an "updates" folder in the cache
     * dir when external storage is unavailable. The file name is fixed, and an old file is deleted
     * first, so each download replaces the last one.
     */
    private static void downloadApk(Context ctx, String apkUrl, DownloadListener listener) {
        File apkDir = ctx.getExternalFilesDir("updates");
        if (apkDir == null) apkDir = new File(ctx.getCacheDir(), "updates");
        if (!apkDir.exists()) apkDir.mkdirs();

        File targetFile = new File(apkDir, "rambo_tur_update.apk");
        if (targetFile.exists()) targetFile.delete();

        Request req = new Request.Builder()
                .url(apkUrl)
                .addHeader("X-App-Key", ApiClient.APP_SECRET)
                .build();

        // enqueue runs the call on OkHttp's dispatcher threads; this method returns at once.
        DL_CLIENT.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                MAIN.post(() -> listener.onFailed("Network error"));
            }

            @Override public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the early return
                // for a failed status.
                try (response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        int code = response.code();
                        MAIN.post(() -> listener.onFailed("HTTP " + code));
                        return;
                    }

                    long total = response.body().contentLength(); // -1 if unknown
                    long downloaded = 0;
                    int  lastPct    = -1;

                    try (InputStream in = response.body().byteStream();
                         FileOutputStream fos = new FileOutputStream(targetFile)) {

                        byte[] buf = new byte[16384]; // 16KB buffer
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            downloaded += len;

                            // ── Report on each percent change, or every chunk when total is unknown ──
                            final long dNow = downloaded;
                            // The integer math keeps pct in 0..100; for example, 3,000,000 of
                            // 12,000,000 bytes gives 25. Reporting only on a change limits
                            // known-size downloads to about 101 posts. With an unknown size, every
                            // chunk posts with pct 0.
                            final int  pct  = total > 0 ? (int)(100 * dNow / total) : 0;
                            if (pct != lastPct || total <= 0) {
                                lastPct = pct;
                                MAIN.post(() -> listener.onProgress(pct, dNow, total));
                            }
                        }
                        // The flush happens before completion is posted, so the installer is
                        // handed fully written data.
                        fos.flush();
                        MAIN.post(() -> listener.onComplete(targetFile));

                    } catch (Exception e) {
                        // Any read or write error, including a timeout mid-stream, is reported as
                        // "Write failed". A partial file may stay on disk until the next download
                        // deletes it.
                        MAIN.post(() -> listener.onFailed("Write failed"));
                    }
                }
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════
    //  INSTALL — with "Install unknown apps" permission check
    // ═══════════════════════════════════════════════════════════════

    private static void startInstallWithPermissionCheck(Activity activity, File apkFile, TextView tvStatus) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // Save for later (onResume re-check)
                pendingApkFile      = apkFile;
                waitingInstallPerm  = true;

                if (tvStatus != null) tvStatus.setText("Allow 'Install unknown apps' permission, then press Back to install!");
                Toast.makeText(activity,
                        "Please allow install permission for RAMBO TUR",
                        Toast.LENGTH_LONG).show();

                try {
                    // Opens the install-unknown-apps setting for this package only.
                    Intent permIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(permIntent);
                } catch (Exception e) {
                    // Settings screen unavailable — try the installer directly
                    launchApkInstaller(activity, apkFile);
                }
                // Returning skips the direct launch below; the install now waits for
                // resumePendingInstall.
                return;
            }
        }
        launchApkInstaller(activity, apkFile);
    }

    private static void launchApkInstaller(Activity activity, File apkFile) {
        try {
            Uri apkUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apkFile);

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(installIntent);
        } catch (Exception e) {
            Toast.makeText(activity, "Could not launch installer: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
