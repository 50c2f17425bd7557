/*
 * Shows the wallet screen: deposit and winning balances, their total, and a colour-coded
 * transaction list. The data reloads on every resume and on pull-to-refresh. Buttons open the
 * add-money and withdraw screens, or a dialog that posts a convert request and reloads the wallet
 * on success. Each network callback checks isAdded() before touching views or the context, since a
 * reply may arrive after the fragment has been detached.
 */
package com.prisavex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletFragment extends Fragment {
    /**
     * These views are set in onCreateView and read later by the network callbacks.
     */
    private SwipeRefreshLayout swipe;
    private TextView tvTotalBal, tvDepBal, tvWinBal, tvNoTx;
    private SimpleRowAdapter txAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wallet, container, false);
        swipe = v.findViewById(R.id.swipeWallet);
        tvTotalBal = v.findViewById(R.id.tvTotalBal);
        tvDepBal = v.findViewById(R.id.tvDepBal);
        tvWinBal = v.findViewById(R.id.tvWinBal);
        tvNoTx = v.findViewById(R.id.tvNoTx);
        RecyclerView rv = v.findViewById(R.id.rvTransactions);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        txAdapter = new SimpleRowAdapter();
        rv.setAdapter(txAdapter);

        v.findViewById(R.id.btnOpenAddMoney).setOnClickListener(x -> startActivity(new Intent(requireContext(), AddMoneyActivity.class)));
        v.findViewById(R.id.btnGoWithdraw).setOnClickListener(x -> startActivity(new Intent(requireContext(), WithdrawActivity.class)));
        v.findViewById(R.id.btnConvertWin).setOnClickListener(x -> showConvertDialog());

        // Pull-to-refresh uses the same loader as onResume, so both paths show data the same way.
        swipe.setOnRefreshListener(this::loadWallet);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume shows balances changed by the add-money or withdraw screens
        // when the user comes back.
        loadWallet();
    }

    private void loadWallet() {
        // The spinner starts here, and both callbacks stop it.
        swipe.setRefreshing(true);
        ApiClient.get(requireContext(), "wallet.php?action=summary", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject res) {
                if (!isAdded()) return;
                swipe.setRefreshing(false);
                double dep = res.optDouble("wallet_balance", 0);
                double win = res.optDouble("winning_balance", 0);
                // The total rounds the exact sum, not the rounded parts: 10.4 and 10.4 show as ৳10
                // and ৳10 but total ৳21.
                tvTotalBal.setText("৳ " + Math.round(dep + win));
                tvDepBal.setText("৳ " + Math.round(dep));
                tvWinBal.setText("৳ " + Math.round(win));

                JSONArray arr = res.optJSONArray("transactions");
                List<SimpleRowAdapter.RowItem> rows = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        // Entries that are not JSON objects are skipped.
                        JSONObject tx = arr.optJSONObject(i);
                        if (tx != null) {
                            // Upper-casing lets the status checks below match however the server
                            // capitalises the value.
                            String type = tx.optString("type", "").toUpperCase();
                            String st = tx.optString("status", "").toUpperCase();
                            // Missing fields become empty strings, so the separators still appear,
                            // as in " •  • ".
                            String desc = tx.optString("method", "") + " • " + tx.optString("reference", "") + " • " + tx.optString("created_at", "");
                            // REJECTED maps to danger and PENDING to warn; any other status,
                            // including an empty one, maps to lime.
                            int color = "REJECTED".equals(st) ? requireContext().getColor(R.color.danger) :
                                    "PENDING".equals(st) ? requireContext().getColor(R.color.warn) :
                                            requireContext().getColor(R.color.lime);
                            rows.add(new SimpleRowAdapter.RowItem(type + " (" + st + ")", desc,
                                    "৳" + Math.round(tx.optDouble("amount", 0)), color));
                        }
                    }
                }
                txAdapter.setItems(rows);
                // The empty-state label also shows when the reply has no transaction array at all.
                tvNoTx.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String message) {
                if (!isAdded()) return;
                swipe.setRefreshing(false);
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showConvertDialog() {
        EditText et = new EditText(requireContext());
        et.setHint("Amount to convert (min ৳10)");
        // Only digits can be typed, so the amount sent is always a whole number.
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(requireContext())
                .setTitle("Convert Winning Cash to Play Balance")
                .setView(et)
                .setPositiveButton("Convert", (dialog, which) -> {
                    String s = et.getText().toString().trim();
                    // Empty input just closes the dialog without sending a request.
                    if (s.isEmpty()) return;
                    // If building or sending the request throws, the exception is swallowed and
                    // the dialog closes with no message.
                    try {
                        JSONObject body = new JSONObject();
                        body.put("action", "convert");
                        body.put("amount", Double.parseDouble(s));
                        ApiClient.post(requireContext(), "wallet.php", body, new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject res) {
                                if (!isAdded()) return;
                                Toast.makeText(requireContext(), res.optString("message", "Converted!"), Toast.LENGTH_SHORT).show();
                                // Reloading after success shows the new balances and the
                                // conversion entry.
                                loadWallet();
                            }

                            @Override
                            public void onError(String message) {
                                if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
