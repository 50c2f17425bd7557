/*
 * Runs one sign-in screen that switches between login and registration, checks the form, and posts
 * either typed credentials or a picked Google account to auth.php through ApiClient. One Google
 * account chooser serves three purposes, and currentPickMode decides which: direct Google sign-in,
 * filling the login field, or filling the registration email. Both request paths end in
 * completeAuthSuccess, which saves the session through sm, calls FcmHelper.syncNow, opens
 * MainActivity and finishes this screen. isRegisterMode is set only by setMode and decides which
 * fields are read, which action is sent and which button label comes back after an error.
 */
package com.prisavex.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private TextView tabLogin, tabRegister;
    private TextView tvHeading, tvSubHeading, tvUserLabel;
    private TextView tvSwitchHint, tvGoogleLabel;
    private View btnPickLoginGmail;
    private View btnGoogleSignIn;
    private LinearLayout regFields;
    private EditText etUsername, etEmail, etPhone, etFfUid, etPassword;
    private TextView tvError;
    private Button btnSubmit;

    /**
     * Created in onCreate. Both submit methods read its FCM token and completeAuthSuccess writes
     * the login into it, so none of them may run before onCreate.
     */
    private SessionManager sm;
    private boolean isRegisterMode = false;
    private boolean isPassVisible  = false;

    /**
     * These tell the chooser result which button opened the chooser, because the result callback
     * receives only the picked account.
     */
    private static final int PICK_MODE_DIRECT_GOOGLE = 0;
    private static final int PICK_MODE_LOGIN_FIELD   = 1;
    private static final int PICK_MODE_REG_FIELD     = 2;

    /**
     * Written by openGmailAccountChooser just before each launch, so a result is always handled
     * with the mode of the latest launch.
     */
    private int currentPickMode = PICK_MODE_DIRECT_GOOGLE;

    private final ActivityResultLauncher<Intent> gmailChooserLauncher;

    {
        // Registered in an instance initializer so registration happens during construction;
        // AndroidX throws IllegalStateException if registerForActivityResult is called after the
        // activity reaches STARTED.
        gmailChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled chooser must reset the Google button, because a direct sign-in set
                // it to loading before launch; in the other modes this only re-enables an idle
                // button.
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                    setGoogleLoading(false);
                    return;
                }
                // For a Google account the account name is its email address.
                String pickedEmail = result.getData().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (pickedEmail == null || pickedEmail.trim().isEmpty()) {
                    setGoogleLoading(false);
                    showError("No Gmail account selected.");
                    return;
                }
                pickedEmail = pickedEmail.trim();

                if (currentPickMode == PICK_MODE_DIRECT_GOOGLE) {
                    String nameGuess = "";
                    int at = pickedEmail.indexOf('@');
                    if (at > 0) {
                        nameGuess = pickedEmail.substring(0, at);
                    }
                    submitGoogleAuth(pickedEmail,
                        "gmail_" + pickedEmail.toLowerCase(),
                        nameGuess, "");
                } else if (currentPickMode == PICK_MODE_LOGIN_FIELD) {
                    // Login mode only fills the identifier and moves focus to the password; no
                    // request is sent.
                    etUsername.setText(pickedEmail);
                    etPassword.requestFocus();
                    Toast.makeText(this, "Selected: " + pickedEmail, Toast.LENGTH_SHORT).show();
                } else {
                    etEmail.setText(pickedEmail);
                    // A username is suggested only when the field is blank, so typed input is
                    // never overwritten.
                    if (etUsername.getText().toString().trim().isEmpty()) {
                        int at = pickedEmail.indexOf('@');
                        // At least three characters must come before '@'. Characters outside
                        // letters, digits and underscore are then stripped, and the result is kept
                        // only if three or more remain, cut to 20. For example, "j.doe-99@…" gives
                        // "jdoe99", and "a.b@…" gives "ab", which is dropped.
                        if (at > 2) {
                            String sug = pickedEmail.substring(0, at).replaceAll("[^A-Za-z0-9_]", "");
                            if (sug.length() >= 3) {
                                etUsername.setText(sug.length() > 20 ? sug.substring(0, 20) : sug);
                            }
                        }
                    }
                    Toast.makeText(this, "Selected: " + pickedEmail, Toast.LENGTH_SHORT).show();
                }
            }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        sm = new SessionManager(this);

        tabLogin          = findViewById(R.id.tabLogin);
        tabRegister       = findViewById(R.id.tabRegister);
        tvHeading         = findViewById(R.id.tvAuthHeading);
        tvSubHeading      = findViewById(R.id.tvAuthSubHeading);
        tvUserLabel       = findViewById(R.id.tvUserLabel);
        tvSwitchHint      = findViewById(R.id.tvSwitchModeHint);
        tvGoogleLabel     = findViewById(R.id.tvGoogleBtnLabel);
        btnPickLoginGmail = findViewById(R.id.btnPickLoginGmail);
        btnGoogleSignIn   = findViewById(R.id.btnGoogleSignIn);
        regFields         = findViewById(R.id.registerFieldsWrap);

        etUsername = findViewById(R.id.etUsername);
        etEmail    = findViewById(R.id.etEmail);
        etPhone    = findViewById(R.id.etPhone);
        etFfUid    = findViewById(R.id.etFfUid);
        etPassword = findViewById(R.id.etPassword);
        tvError    = findViewById(R.id.tvAuthError);
        btnSubmit  = findViewById(R.id.btnAuthSubmit);

        // Called here and again in completeAuthSuccess once a login is saved.
        FcmHelper.syncNow(this);

        tabLogin.setOnClickListener(v -> setMode(false));
        tabRegister.setOnClickListener(v -> setMode(true));
        // The hint always flips to the other mode.
        tvSwitchHint.setOnClickListener(v -> setMode(!isRegisterMode));

        btnPickLoginGmail.setOnClickListener(v -> openGmailAccountChooser(PICK_MODE_LOGIN_FIELD));
        findViewById(R.id.btnPickRegGmail).setOnClickListener(v -> openGmailAccountChooser(PICK_MODE_REG_FIELD));

        // Clears the old error and shows loading before the chooser opens; the result callback or
        // the catch in openGmailAccountChooser turns loading off again.
        btnGoogleSignIn.setOnClickListener(v -> {
            tvError.setVisibility(View.GONE);
            setGoogleLoading(true);
            openGmailAccountChooser(PICK_MODE_DIRECT_GOOGLE);
        });

        ImageView btnEye = findViewById(R.id.btnTogglePass);
        btnEye.setOnClickListener(v -> {
            isPassVisible = !isPassVisible;
            etPassword.setInputType(isPassVisible
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Changing the input type moves the cursor back, so it is put at the end of the text
            // again.
            etPassword.setSelection(etPassword.getText().length());
            btnEye.setAlpha(isPassVisible ? 1f : 0.65f);
        });

        btnSubmit.setOnClickListener(v -> submitAuth());
        // Starts in login mode and sets every mode-dependent label, heading and visibility in one
        // place.
        setMode(false);
    }

    private void openGmailAccountChooser(int mode) {
        currentPickMode = mode;
        try {
            // Only accounts of type "com.google" are offered. If building or launching the intent
            // throws, the catch resets loading and suggests manual registration.
            Intent intent = AccountManager.newChooseAccountIntent(
                null, null, new String[]{ "com.google" },
                null, null, null, null);
            gmailChooserLauncher.launch(intent);
        } catch (Exception e) {
            setGoogleLoading(false);
            showError("No Google account found on this device. Please register manually.");
        }
    }

    /**
     * Typed values survive a mode switch; only visibility, texts and tab styling change. The
     * active tab gets the lime background and the inactive one none (resource 0).
     */
    private void setMode(boolean register) {
        isRegisterMode = register;
        tvError.setVisibility(View.GONE);
        regFields.setVisibility(register ? View.VISIBLE : View.GONE);
        btnPickLoginGmail.setVisibility(register ? View.GONE : View.VISIBLE);

        tabLogin.setBackgroundResource(register ? 0 : R.drawable.bg_btn_lime);
        tabLogin.setTextColor(getColor(register ? R.color.text_soft : R.color.emerald_dark));
        tabRegister.setBackgroundResource(register ? R.drawable.bg_btn_lime : 0);
        tabRegister.setTextColor(getColor(register ? R.color.emerald_dark : R.color.text_soft));

        if (register) {
            tvHeading.setText("Create Player Account");
            tvSubHeading.setText("Pick your Gmail or enter details manually");
            tvUserLabel.setText("USERNAME *");
            etUsername.setHint("e.g. rambo_pro");
            btnSubmit.setText("CREATE ACCOUNT");
            tvSwitchHint.setText("Already have an account? Tap LOGIN to sign in");
        } else {
            tvHeading.setText("Welcome Back, Champion!");
            tvSubHeading.setText("Sign in using your Email, Username, or Phone");
            tvUserLabel.setText("EMAIL / USERNAME / PHONE");
            etUsername.setHint("Enter email, username or phone");
            btnSubmit.setText("SIGN IN TO ARENA");
            tvSwitchHint.setText("New player? Tap REGISTER to create an account");
        }
    }

    /**
     * Disabling the button while loading blocks a second chooser or a second request while one is
     * in flight.
     */
    private void setGoogleLoading(boolean loading) {
        btnGoogleSignIn.setEnabled(!loading);
        btnGoogleSignIn.setAlpha(loading ? 0.65f : 1f);
        tvGoogleLabel.setText(loading ? "Signing in with Gmail..." : "Continue with Google (Gmail)");
    }

    /**
     * Sets loading again even though direct mode already set it, so the button stays locked until
     * the callback or catch clears it. The catch covers a JSONException from put.
     */
    private void submitGoogleAuth(String email, String googleId, String displayName, String idToken) {
        setGoogleLoading(true);
        try {
            JSONObject body = new JSONObject();
            body.put("action",       "google_auth");
            body.put("email",        email);
            body.put("google_id",    googleId);
            body.put("display_name", displayName);
            body.put("id_token",     idToken);
            body.put("fcm_token",    sm.getFcmToken());
            body.put("device_id",    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            body.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);

            ApiClient.post(this, "auth.php", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject res) {
                    setGoogleLoading(false);
                    completeAuthSuccess(res, email);
                }
                @Override
                public void onError(String message) {
                    setGoogleLoading(false);
                    showError(message);
                }
            });
        } catch (Exception e) {
            setGoogleLoading(false);
            showError("Google authentication error.");
        }
    }

    /**
     * Checks run in order: empty identifier or password, password shorter than 6 characters, then
     * in register mode an email matching Patterns.EMAIL_ADDRESS, a trimmed phone of at least 10
     * characters, and a non-empty ff_uid. The first failure shows its error and returns before the
     * button is touched.
     */
    private void submitAuth() {
        String user = etUsername.getText().toString().trim();
        String pass = etPassword.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            showError(isRegisterMode
                ? "Username and password are required."
                : "Email/Username and password are required.");
            return;
        }
        if (pass.length() < 6) {
            showError("Password must be at least 6 characters.");
            return;
        }

        // These stay empty in login mode, so a login passes "" as the fallback email.
        String email = "", phone = "", ffUid = "";
        if (isRegisterMode) {
            email = etEmail.getText().toString().trim();
            phone = etPhone.getText().toString().trim();
            ffUid = etFfUid.getText().toString().trim();
            if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showError("Please select or enter a valid Gmail / Email address.");
                return;
            }
            if (phone.length() < 10) {
                showError("Please enter a valid 11-digit mobile number.");
                return;
            }
            if (ffUid.isEmpty()) {
                showError("Please enter your Free Fire UID.");
                return;
            }
        }

        tvError.setVisibility(View.GONE);
        // The button stays disabled until a callback or the catch re-enables it, which prevents
        // double submits. Its label is restored only on failure, because success leaves the
        // screen.
        btnSubmit.setEnabled(false);
        btnSubmit.setText(isRegisterMode ? "Creating account..." : "Signing in...");

        try {
            JSONObject body = new JSONObject();
            body.put("action",       isRegisterMode ? "register" : "login");
            body.put("username",     user);
            body.put("password",     pass);
            body.put("fcm_token",    sm.getFcmToken());
            body.put("device_id",    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            body.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
            if (isRegisterMode) {
                body.put("email",    email);
                body.put("phone",    phone);
                body.put("ff_uid",   ffUid);
                // ff_name is sent with the same value as username.
                body.put("ff_name",  user);
            }

            // A final copy is needed because email is reassigned above and cannot be captured by
            // the anonymous callback.
            String fallbackEmail = email;
            ApiClient.post(this, "auth.php", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject res) {
                    btnSubmit.setEnabled(true);
                    completeAuthSuccess(res, fallbackEmail);
                }
                @Override
                public void onError(String message) {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText(isRegisterMode ? "CREATE ACCOUNT" : "SIGN IN TO ARENA");
                    showError(message);
                }
            });
        } catch (Exception e) {
            btnSubmit.setEnabled(true);
            btnSubmit.setText(isRegisterMode ? "CREATE ACCOUNT" : "SIGN IN TO ARENA");
            showError("Unexpected error.");
        }
    }

    /**
     * Each missing value falls back to a default. With no "user" object, id is 0, username is
     * "Player", email is the fallback and the other three fields are empty. A missing token
     * becomes "". The fallback is the picked email on the Google path, the typed email on
     * register, and "" on login.
     */
    private void completeAuthSuccess(JSONObject res, String fallbackEmail) {
        JSONObject u = res.optJSONObject("user");
        sm.saveLogin(
            res.optString("token", ""),
            u != null ? u.optInt("id", 0) : 0,
            u != null ? u.optString("username", "Player") : "Player",
            u != null ? u.optString("email", fallbackEmail) : fallbackEmail,
            u != null ? u.optString("ff_name",  "") : "",
            u != null ? u.optString("ff_uid",   "") : "",
            u != null ? u.optString("phone",    "") : ""
        );
        FcmHelper.syncNow(this);
        // Shows the server's message, or "Welcome!" when there is none.
        Toast.makeText(this, res.optString("message", "Welcome!"), Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return to the login form.
        finish();
    }

    /**
     * The error stays visible until setMode, the Google button or a submit that passes validation
     * hides it.
     */
    private void showError(String msg) {
        tvError.setText(msg);
        tvError.setVisibility(View.VISIBLE);
    }
}
