package com.prisavex.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric hosts the app as a device would. Starts the API stand-in from stubs/,
 * launches SplashActivity (the launcher) pointed at it, lets the app go its own way and prints
 * the screen it reaches with its texts. Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts stubs/api_server.py on a free port and points the app's api.base.url at it. */
    static Process startStandIn() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process server = new ProcessBuilder("python3", "stubs/api_server.py", String.valueOf(port)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("api.base.url", "http://127.0.0.1:" + port + "/api/");
        return server;
    }

    /** Runs the main looper until the condition holds, letting OkHttp's replies arrive. */
    static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    @Test
    public void start() throws Exception {
        Process server = startStandIn();
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(() -> splash.isFinishing() || ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null) {
                System.out.println("Screen: SplashActivity, with a dialog");
                print(dialog.getWindow().getDecorView());
                return;
            }
            Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            print(screen.findViewById(android.R.id.content));
        } finally {
            server.destroy();
        }
    }

    /** Prints each shown text in the tree, an empty field by its hint. */
    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.length() > 0) System.out.println("  " + t.getText());
            else if (v instanceof EditText && t.getHint() != null) System.out.println("  [" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
