/*
 * Lets the user pick one of two mobile-payment methods, shows the matching recipient number and
 * step-by-step instructions, and submits a transaction ID so the server can credit the wallet.
 * onCreate binds every view and listener, renders the default method, then asks the server for the
 * real numbers, account types and minimum deposit. selectMethod is the single place that draws
 * method-dependent text and styling from the shared fields, so loadNumbers only updates those
 * fields and calls it again with the current selection. submitAutoDeposit normalizes the ID,
 * checks its length and posts it with the selected method through ApiClient.
 */
package com.prisavex.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

public class AddMoneyActivity extends AppCompatActivity {

    /**
     * Holds the method key sent as "method" in the deposit request; the same two keys are read
     * from the server's payment_numbers object in loadNumbers.
     */
    private String selectedMethod = "bKash";
    /**
     * Numbers and account types from the server; no number is shown until loadNumbers fills
     * them. The type chooses which send-action text selectMethod displays.
     */
    private String  bkashNum      = "";
    private String  nagadNum      = "";
    private String  bkashType     = "Personal";
    private String  nagadType     = "Personal";
    /**
     * Minimum deposit in whole units, shown in the note text; the server value is rounded on
     * arrival, e.g. 49.6 becomes 50.
     */
    private long    minDep        = 20;

    /**
     * Assigned in onCreate before the first selectMethod call, which dereferences all of them.
     */
    private View      cardBkash, cardNagad, chkBkash, chkNagad, depMainCard;
    private TextView  tvStepDial, tvStepAction, tvStepPin, tvActiveNum, tvMinNote, tvError;
    private EditText  etTrx;
    private Button    btnSubmit;

    // Official Brand Logos
    public static final String BKASH_LOGO_URL = "https://assets.example/pay/bkash_logo.png";
    public static final String NAGAD_LOGO_URL = "https://assets.example/pay/nagad_logo.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        cardBkash   = findViewById(R.id.cardMethodBkash);
        cardNagad   = findViewById(R.id.cardMethodNagad);
        chkBkash    = findViewById(R.id.chkBkash);
        chkNagad    = findViewById(R.id.chkNagad);
        depMainCard = findViewById(R.id.depMainCard);

        tvStepDial   = findViewById(R.id.tvStepDial);
        tvStepAction = findViewById(R.id.tvStepAction);
        tvStepPin    = findViewById(R.id.tvStepPin);
        tvActiveNum  = findViewById(R.id.tvAmActiveNumber);
        tvMinNote    = findViewById(R.id.tvAmMinNote);
        tvError      = findViewById(R.id.tvAmError);

        etTrx     = findViewById(R.id.etAmTrx);
        btnSubmit = findViewById(R.id.btnAmSubmit);

        ImageView ivBkash = findViewById(R.id.ivBkashLogo);
        ImageView ivNagad = findViewById(R.id.ivNagadLogo);

        Glide.with(this)
                .load(BKASH_LOGO_URL)
                .placeholder(R.drawable.bg_dep_bkash_badge)
                .fitCenter()
                .into(ivBkash);

        Glide.with(this)
                .load(NAGAD_LOGO_URL)
                .placeholder(R.drawable.bg_dep_nagad_badge)
                .fitCenter()
                .into(ivNagad);

        cardBkash.setOnClickListener(v -> selectMethod("bKash"));
        cardNagad.setOnClickListener(v -> selectMethod("Nagad"));

        // Copies whatever number selectMethod last rendered, so it follows the current selection
        // and any server update.
        findViewById(R.id.btnAmCopyNum).setOnClickListener(v -> {
            String num = tvActiveNum.getText().toString();
            android.content.ClipboardManager cm = (android.content.ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(android.content.ClipData.newPlainText("Payment Number", num));
                Toast.makeText(this, "Copied: " + num, Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btnAmPasteTrx).setOnClickListener(v -> {
            android.content.ClipboardManager cm = (android.content.ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip() != null
                    && cm.getPrimaryClip().getItemCount() > 0) {
                CharSequence cs = cm.getPrimaryClip().getItemAt(0)
                        .coerceToText(AddMoneyActivity.this);
                if (cs != null) {
                    // Same normalization as submitAutoDeposit so the field shows exactly what will
                    // be sent, e.g. " ab-12 cd " becomes "AB12CD"; the caret moves to the end and
                    // any old error is hidden.
                    String clean = cs.toString().trim().replaceAll("[^A-Za-z0-9]", "").toUpperCase();
                    etTrx.setText(clean);
                    etTrx.setSelection(clean.length());
                    tvError.setVisibility(View.GONE);
                }
            }
        });

        btnSubmit.setOnClickListener(v -> submitAutoDeposit());

        // Renders the default method before the network call so the screen is complete
        // immediately; loadNumbers redraws it later.
        selectMethod("bKash");
        loadNumbers();
    }

    private void selectMethod(String m) {
        selectedMethod = m;
        // Any key other than the exact first-method key is treated as the second method.
        boolean isB = "bKash".equals(m);

        cardBkash.setBackgroundResource(isB ? R.drawable.bg_dep_tab_selected : R.drawable.bg_dep_tab_unselected);
        cardNagad.setBackgroundResource(isB ? R.drawable.bg_dep_tab_unselected : R.drawable.bg_dep_tab_selected);

        chkBkash.setVisibility(isB ? View.VISIBLE : View.GONE);
        chkNagad.setVisibility(isB ? View.GONE    : View.VISIBLE);

        depMainCard.setBackgroundResource(isB ? R.drawable.bg_dep_bkash_card : R.drawable.bg_dep_nagad_card);
        btnSubmit.setBackgroundResource(isB ? R.drawable.bg_dep_verify_bkash : R.drawable.bg_dep_verify_nagad);

        String accType   = isB ? bkashType : nagadType;
        String sendAction;
        // Comparison ignores case; any other type, including an empty string, falls back to the
        // send-money instruction.
        if ("Agent".equalsIgnoreCase(accType)) {
            sendAction = "Cash Out - এ ক্লিক করুন ।";
        } else if ("Merchant".equalsIgnoreCase(accType)) {
            sendAction = "Payment - এ ক্লিক করুন ।";
        } else {
            sendAction = "Send Money - এ ক্লিক করুন ।";
        }

        if (isB) {
            tvStepDial.setText("*247# ডায়াল করে আপনার BKASH মোবাইল মেনুতে যান অথবা BKASH অ্যাপ এ যান ।");
            tvStepAction.setText(sendAction);
            tvActiveNum.setText(bkashNum);
            tvStepPin.setText("নিশ্চিত করতে আপনার BKASH মোবাইল মেনু পিন লেখুন ।");
        } else {
            tvStepDial.setText("*167# ডায়াল করে আপনার NAGAD মোবাইল মেনুতে যান অথবা NAGAD অ্যাপ এ যান ।");
            tvStepAction.setText(sendAction);
            tvActiveNum.setText(nagadNum);
            tvStepPin.setText("নিশ্চিত করতে আপনার NAGAD মোবাইল মেনু পিন লেখুন ।");
        }

        // minDep is a long, so the note shows a whole number with no decimal part.
        tvMinNote.setText(
                "এখন উপরের বক্সে আপনার Transaction ID দিন আর নিচের VERIFY বাটন এ ক্লিক করুন ।"
                + " (মিনিমাম ৳" + minDep + " — অ্যামাউন্ট অটো অ্যাড হবে)");
    }

    private void loadNumbers() {
        ApiClient.get(this, "wallet.php?action=summary", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject res) {
                // The optString fallback for the numbers is the current value, so a missing key
                // keeps the earlier number, while a missing type key resets to "Personal".
                JSONObject nums = res.optJSONObject("payment_numbers");
                if (nums != null) {
                    bkashNum  = nums.optString("bKash", bkashNum);
                    nagadNum  = nums.optString("Nagad", nagadNum);
                    bkashType = nums.optString("bKash_type", "Personal");
                    nagadType = nums.optString("Nagad_type", "Personal");
                }
                // An absent min_deposit keeps 20; Math.round on a double yields a long. This
                // callback runs on the main thread via ApiClient, so it can redraw views directly.
                minDep = Math.round(res.optDouble("min_deposit", 20));
                selectMethod(selectedMethod);
            }
            @Override public void onError(String msg) {
                tvError.setText(msg);
                tvError.setVisibility(View.VISIBLE);
            }
        });
    }

    private void submitAutoDeposit() {
        // Non-alphanumerics are stripped and the rest is uppercased, e.g. "8n4-k2x 9q" becomes
        // "8N4K2X9Q" (8 characters, accepted); the length check runs after cleaning, so "ab-12"
        // becomes "AB12" and is rejected.
        String trx = etTrx.getText().toString().trim().replaceAll("[^A-Za-z0-9]", "").toUpperCase();

        if (trx.length() < 6) {
            tvError.setText("সঠিক Transaction ID (TrxID) লিখুন (কমপক্ষে ৬ অক্ষর)।");
            tvError.setVisibility(View.VISIBLE);
            return;
        }
        tvError.setVisibility(View.GONE);

        // Disabled while the request is in flight to block repeat submissions; both callbacks and
        // the catch re-enable it.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("VERIFYING...");

        try {
            JSONObject body = new JSONObject();
            body.put("action", "deposit");
            body.put("method", selectedMethod);
            body.put("trx_id", trx);

            ApiClient.post(this, "wallet.php", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject res) {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("VERIFY");
                    etTrx.setText("");

                    String msg = res.optString("message", "Balance added automatically!");

                    // Non-cancelable, so the screen closes only through the OK button; a screen
                    // already left shows none.
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(AddMoneyActivity.this)
                            .setTitle("✅ Auto Deposit Successful!")
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton("OK", (d, w) -> AddMoneyActivity.this.finish())
                            .show();
                }

                @Override
                public void onError(String msg) {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("VERIFY");
                    tvError.setText(msg);
                    tvError.setVisibility(View.VISIBLE);
                    Toast.makeText(AddMoneyActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // JSONObject.put throws a checked JSONException; the button is restored so the user
            // can retry.
            btnSubmit.setEnabled(true);
            btnSubmit.setText("VERIFY");
        }
    }
}
