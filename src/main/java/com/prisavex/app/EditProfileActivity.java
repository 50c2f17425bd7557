/*
 * Shows the FF name, FF UID and phone held by SessionManager in editable fields, and sends the
 * trimmed values to profile.php as an update_profile request when Save is tapped. The session copy
 * changes only after the server accepts. A refused value, such as a phone already used by another
 * account, leaves the stored profile as it was and keeps the screen open for another try.
 */
package com.prisavex.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** Edits the FF name, FF UID and phone that SessionManager keeps; opens ChangePasswordActivity. */
public class EditProfileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        SessionManager sm = new SessionManager(this);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnOpenChangePass).setOnClickListener(v -> startActivity(new Intent(this, ChangePasswordActivity.class)));
        EditText etName = findViewById(R.id.etEditFfName);
        EditText etUid = findViewById(R.id.etEditFfUid);
        EditText etPhone = findViewById(R.id.etEditPhone);
        Button btnSave = findViewById(R.id.btnSaveProfile);
        etName.setText(sm.getFfName());
        etUid.setText(sm.getFfUid());
        etPhone.setText(sm.getPhone());

        btnSave.setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            String uid = etUid.getText().toString().trim();
            String phone = etPhone.getText().toString().trim();
            // Disabled before the request so a second tap can't send a second update. The error
            // callback and the catch for a JSONException from put both turn it back on.
            btnSave.setEnabled(false);
            try {
                JSONObject body = new JSONObject();
                body.put("action", "update_profile");
                body.put("ff_name", name);
                body.put("ff_uid", uid);
                body.put("phone", phone);
                ApiClient.post(this, "profile.php", body, new ApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject res) {
                        btnSave.setEnabled(true);
                        // Saves the same trimmed strings that were sent, so the session matches
                        // what the server accepted.
                        sm.updateFfInfo(name, uid, phone);
                        Toast.makeText(EditProfileActivity.this, res.optString("message", "Profile updated."), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    @Override public void onError(String message) {
                        btnSave.setEnabled(true);
                        Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                btnSave.setEnabled(true);
            }
        });
    }
}
