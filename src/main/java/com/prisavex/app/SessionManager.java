/*
 * Keeps the signed-in user's session and a few app settings in one private SharedPreferences file.
 * The file is opened through the application context, so the instance does not hold a reference to
 * an activity. Writers use apply(), which updates memory at once and writes to disk in the
 * background. Getters return a fixed default when a key is missing, and login state is judged from
 * the stored token alone.
 */
package com.prisavex.app;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    private static final String PREF = "rambo_tur_native_prefs";
    private final SharedPreferences sp;
    public SessionManager(Context ctx) { sp = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE); }

    public void saveLogin(String token, int userId, String username, String email, String ffName, String ffUid, String phone) {
        sp.edit().putString("token", token).putInt("user_id", userId).putString("username", username)
                .putString("email", email).putString("ff_name", ffName).putString("ff_uid", ffUid).putString("phone", phone).apply();
    }
    public void updateFfInfo(String ffName, String ffUid, String phone) {
        sp.edit().putString("ff_name", ffName).putString("ff_uid", ffUid).putString("phone", phone).apply();
    }
    /**
     * Null or empty emails are ignored, so a previously saved address stays in place.
     */
    public void saveEmail(String email) { if(email!=null && !email.isEmpty()) sp.edit().putString("email", email).apply(); }
    
    public String getToken() { return sp.getString("token", ""); }
    /**
     * Returns true for any non-empty token. The token itself is not validated here.
     */
    public boolean isLoggedIn() { return !getToken().isEmpty(); }
    /**
     * Returns 0 when no login has been saved.
     */
    public int getUserId() { return sp.getInt("user_id", 0); }
    public String getUsername() { return sp.getString("username", "Player"); }
    public String getEmail() { return sp.getString("email", ""); }
    public String getFfName() { return sp.getString("ff_name", ""); }
    public String getFfUid() { return sp.getString("ff_uid", ""); }
    public String getPhone() { return sp.getString("phone", ""); }
    
    public void saveSupportUrl(String url) { sp.edit().putString("support_url", url).apply(); }
    public String getSupportUrl() { return sp.getString("support_url", "https://support.example"); }
    
    public void saveFcmToken(String tok) { sp.edit().putString("fcm_token", tok).apply(); }
    public String getFcmToken() { return sp.getString("fcm_token", ""); }
    
    public void setLastPopupVersion(String v) { sp.edit().putString("last_popup_ver", v).apply(); }
    public String getLastPopupVersion() { return sp.getString("last_popup_ver", ""); }
    
    /**
     * Erases every key except the push token. The token is read first because Editor.clear() is
     * applied before the puts in the same edit, so the token written back survives.
     */
    public void clearSession() {
        String fcm = getFcmToken();
        sp.edit().clear().putString("fcm_token", fcm).apply();
    }
}
