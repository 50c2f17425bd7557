/*
 * Screen for requesting a payout of winnings to an entered account number. On creation it wires
 * the two method cards, the quick-amount chips and the submit button, then fetches the wallet
 * summary. That summary sets currentWinBal, which the Max chip reads. Submitting checks the
 * inputs, posts a withdraw request with the chosen method, and on success clears the amount and
 * reloads the balance.
 */
package com.prisavex.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

public class WithdrawActivity extends AppCompatActivity {

    private TextView tvBal, tvMin;
    private View cardBkash, cardNagad;
    private EditText etNum, etAmt;
    private Button btnSubmit;
    /**
     * Default equals the string selectMethod tests for, so if no card is tapped the request still
     * carries this method.
     */
    private String selectedMethod = "bKash";
    /**
     * Holds the rounded winning balance from the last summary. It stays 0 until loadBalance
     * succeeds, so Max fills "0" before then.
     */
    private long currentWinBal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        tvBal = findViewById(R.id.tvWdBalance);
        tvMin = findViewById(R.id.tvWdMinNote);
        cardBkash = findViewById(R.id.wdCardBkash);
        cardNagad = findViewById(R.id.wdCardNagad);
        etNum = findViewById(R.id.etWdNumber);
        etAmt = findViewById(R.id.etWdAmount);
        btnSubmit = findViewById(R.id.btnSubmitWithdraw);

        Glide.with(this).load("https://cdn.example/payNameIcon/payNameIcon2_202305271852268s4b.png").fitCenter().into((ImageView) findViewById(R.id.ivWdBkashLogo));
        Glide.with(this).load("https://cdn.example/payNameIcon/payNameIcon2_202305271853108ybn.png").fitCenter().into((ImageView) findViewById(R.id.ivWdNagadLogo));

        cardBkash.setOnClickListener(v -> selectMethod("bKash"));
        cardNagad.setOnClickListener(v -> selectMethod("Nagad"));
        
        findViewById(R.id.wdChip50).setOnClickListener(v -> etAmt.setText("50"));
        findViewById(R.id.wdChip100).setOnClickListener(v -> etAmt.setText("100"));
        findViewById(R.id.wdChip500).setOnClickListener(v -> etAmt.setText("500"));
        // The field is read at click time, so the chip always uses the most recently loaded
        // balance.
        findViewById(R.id.wdChipMax).setOnClickListener(v -> etAmt.setText(String.valueOf(currentWinBal)));

        loadBalance();
        btnSubmit.setOnClickListener(v -> submitWithdraw());
    }

    private void selectMethod(String m) {
        selectedMethod = m;
        // With only two methods, one flag decides which card gets its selected background while
        // the other is reset to unselected.
        boolean isB = "bKash".equals(m);
        cardBkash.setBackgroundResource(isB ? R.drawable.bg_bkash_selected : R.drawable.bg_method_unselected);
        cardNagad.setBackgroundResource(isB ? R.drawable.bg_method_unselected : R.drawable.bg_nagad_selected);
    }

    private void loadBalance() {
        ApiClient.get(this, "wallet.php?action=summary", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject res) {
                // A missing key yields 0 through optDouble's default. Rounding down turns 149.6
                // into 149, shown with no decimals, so Max never asks for more than the balance.
                currentWinBal = (long)Math.floor(res.optDouble("winning_balance", 0));
                tvBal.setText("৳ " + currentWinBal);
                // The 50 default is used only for this note. submitWithdraw never compares the
                // amount against it, so the server enforces the minimum.
                tvMin.setText("ⓘ  MINIMUM WITHDRAW " + Math.round(res.optDouble("min_withdraw", 50)) + " TK");
            }
            // On failure the previous balance, texts and currentWinBal stay unchanged.
            @Override public void onError(String m) {}
        });
    }

    private void submitWithdraw() {
        String num = etNum.getText().toString().trim();
        String amt = etAmt.getText().toString().trim();

        // The number must be exactly 11 digits.
        if (!num.matches("\\d{11}") || amt.isEmpty()) {
            Toast.makeText(this, "Enter 11-digit number and amount.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button is disabled before the request so another tap cannot send a second withdrawal
        // while this one is pending.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("Submitting...");

        try {
            JSONObject body = new JSONObject();
            body.put("action", "withdraw");
            body.put("method", selectedMethod);
            body.put("account_number", num);
            // Non-numeric text such as "abc" makes parseDouble throw, which lands in the catch
            // below.
            body.put("amount", Double.parseDouble(amt));

            ApiClient.post(this, "wallet.php", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject res) {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("REQUEST WITHDRAWAL");
                    etAmt.setText("");
                    Toast.makeText(WithdrawActivity.this, res.optString("message", "Submitted!"), Toast.LENGTH_LONG).show();
                    // The balance is reloaded so the shown amount and the Max chip reflect the new
                    // balance after the request.
                    loadBalance();
                }

                @Override
                public void onError(String message) {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("REQUEST WITHDRAWAL");
                    Toast.makeText(WithdrawActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // The catch only restores the button. No message is shown, so the user sees the form
            // return to its idle state.
            btnSubmit.setEnabled(true);
            btnSubmit.setText("REQUEST WITHDRAWAL");
        }
    }
}
