/*
 * Sends authenticated OkHttp requests to one base URL and turns each reply into exactly one
 * ApiCallback call. get and post differ only in HTTP method and body; both add the app-key and
 * Accept headers and, when SessionManager reports a login, a bearer token, then pass the request
 * to execute. execute enqueues the call and treats a reply as success only when the HTTP status is
 * 2xx and the JSON body's "ok" flag is true; every other outcome becomes onError with the server's
 * message or a generic text.
 */
package com.prisavex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Central HTTP client for all API calls.
 * Uses OkHttp under the hood. All methods run callbacks on the main thread.
 */
public class ApiClient {

    public static final String BASE_API_URL = System.getProperty("api.base.url", "https://api.example/api/");
    public static final String APP_SECRET   = "YOUR_APP_KEY";

    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * One shared client reuses connections across calls; a read stalled past 20 seconds ends in
     * onFailure and the network-error message.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    public interface ApiCallback {
        void onSuccess(JSONObject res);
        void onError(String msg);
    }

    // ─── GET ──────────────────────────────────────────────────────────────
    public static void get(Context ctx, String endpoint, ApiCallback cb) {
        // A fresh SessionManager per call means the token is read at request time, so a login
        // takes effect on the next request.
        SessionManager sm = new SessionManager(ctx);
        Request.Builder rb = new Request.Builder()
                .url(BASE_API_URL + endpoint)
                .addHeader("X-App-Key", APP_SECRET)
                .addHeader("Accept", "application/json");
        if (sm.isLoggedIn()) rb.addHeader("Authorization", "Bearer " + sm.getToken());
        execute(rb.build(), cb);
    }

    // ─── POST JSON ────────────────────────────────────────────────────────
    public static void post(Context ctx, String endpoint, JSONObject body, ApiCallback cb) {
        SessionManager sm = new SessionManager(ctx);
        // A null body is sent as "{}".
        RequestBody reqBody = RequestBody.create(body != null ? body.toString() : "{}", JSON_TYPE);
        Request.Builder rb = new Request.Builder()
                .url(BASE_API_URL + endpoint)
                .post(reqBody)
                .addHeader("X-App-Key", APP_SECRET)
                .addHeader("Accept", "application/json");
        if (sm.isLoggedIn()) rb.addHeader("Authorization", "Bearer " + sm.getToken());
        execute(rb.build(), cb);
    }

    // ─── Core executor ────────────────────────────────────────────────────
    private static void execute(Request req, ApiCallback cb) {
        // enqueue returns at once and invokes the callback on an OkHttp worker thread, which is
        // why every outcome is posted to the main-thread handler.
        CLIENT.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN.post(() -> { if (cb != null) cb.onError("Network error. Please check your internet connection."); });
            }
            @Override
            public void onResponse(Call call, Response response) {
                String raw = "";
                try {
                    // An empty body leaves raw as "", which the JSONObject constructor rejects, so
                    // it reaches the invalid-response branch.
                    if (response.body() != null) raw = response.body().string();
                    JSONObject obj = new JSONObject(raw);
                    // A missing "ok" counts as false, so even a 200 reply without it goes to
                    // onError.
                    boolean ok = obj.optBoolean("ok", false);
                    if (response.isSuccessful() && ok) {
                        MAIN.post(() -> { if (cb != null) cb.onSuccess(obj); });
                    } else {
                        // The fallback text carries the status code, e.g. a 500 reply without
                        // "message" yields "Server returned error (500)".
                        String msg = obj.optString("message", "Server returned error (" + response.code() + ")");
                        MAIN.post(() -> { if (cb != null) cb.onError(msg); });
                    }
                } catch (Exception e) {
                    MAIN.post(() -> { if (cb != null) cb.onError("Invalid server response (" + response.code() + ")"); });
                } finally {
                    // Closing in finally releases the connection even when parsing throws.
                    response.close();
                }
            }
        });
    }
}
