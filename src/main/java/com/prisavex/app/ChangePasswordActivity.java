/*
 * Collects the current and new password, checks them locally, posts a change_password request to
 * profile.php and closes the screen on success.
 */
package com.prisavex.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        EditText etCurr   = findViewById(R.id.etCurrPass);
        EditText etNew    = findViewById(R.id.etNewPass);
        EditText etConf   = findViewById(R.id.etConfPass);
        Button   btnSave  = findViewById(R.id.btnChangePass);

        btnSave.setOnClickListener(v -> {
            String c = etCurr.getText().toString();
            String n = etNew.getText().toString();
            String f = etConf.getText().toString();
            // Current password must be non-empty and the new one at least 6 characters, e.g.
            // "abc12" (5) is rejected before any network call.
            if (c.isEmpty() || n.length() < 6) {
                Toast.makeText(this, "Enter current password & new password (min 6 chars).", Toast.LENGTH_SHORT).show();
                return;
            }
            // The confirmation must match exactly, case included.
            if (!n.equals(f)) {
                Toast.makeText(this, "New passwords do not match.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabled to prevent duplicate posts; each callback and the catch re-enable it.
            btnSave.setEnabled(false);
            try {
                JSONObject body = new JSONObject();
                body.put("action", "change_password");
                body.put("current_password", c);
                body.put("new_password", n);
                ApiClient.post(this, "profile.php", body, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject res) {
                        btnSave.setEnabled(true);
                        Toast.makeText(ChangePasswordActivity.this, res.optString("message", "Updated!"), Toast.LENGTH_SHORT).show();
                        // Only success closes the screen; onError leaves the fields filled so the
                        // user can retry.
                        ChangePasswordActivity.this.finish();
                    }
                    @Override public void onError(String msg) {
                        btnSave.setEnabled(true);
                        Toast.makeText(ChangePasswordActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) { btnSave.setEnabled(true); }
        });
    }
}
