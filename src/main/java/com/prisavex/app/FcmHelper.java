/*
 * Asks Firebase Messaging for the current push token and stores it on the session every time. Only
 * when a user is signed in does it also post the token to auth.php as update_fcm_token, with no
 * callback, so any failure there is silent.
 */
package com.prisavex.app;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/** Keeps the device's push token on the session and, when signed in, on the server. */
public class FcmHelper {
    public static void syncNow(Context ctx) {
        Context app = ctx.getApplicationContext();
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            SessionManager sm = new SessionManager(app);
            sm.saveFcmToken(token);
            if (!sm.isLoggedIn()) return;
            try {
                JSONObject body = new JSONObject();
                body.put("action", "update_fcm_token");
                body.put("fcm_token", token);
                ApiClient.post(app, "auth.php", body, null);
            } catch (Exception ignored) {}
        });
    }
}
