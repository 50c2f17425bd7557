/*
 * Shows WalletFragment as the whole screen's content.
 */
package com.prisavex.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The wallet on its own screen, hosting WalletFragment. */
public class WalletActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new WalletFragment()).commit();
        }
    }
}
