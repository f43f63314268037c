/*
 * Shows a coin count read through SlotStore.loadCoinSlotWithRetry, where -1 means the value is
 * unavailable. In that case the text shows "---" and the claim button is disabled, while a count
 * of 25 is simply shown as "25". A refresh button hides the count, waits two seconds on a Timer
 * thread and reloads the count on the UI thread, re-enabling the claim button if the load
 * succeeds. The share row and the rate button are hidden once the "shared" or "rated" flags are
 * set in preferences. This class only reads those flags and never writes them.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

import app.wallpaper.core.SlotStore;
import app.wallpaper.core.UiTints;

public class EarnCoinsActivity extends BaseMenuActivity {

    /**
     * Holds the last value read from SlotStore. The value -1 means the count could not be read.
     */
    private int coinCount;
    private ImageView refreshButton;
    private TextView coinsText;
    private Button claimButton;
    private ProgressBar claimProgress;
    private boolean claimPending = false;
    private Activity activity;
    private ImageView coinIcon;
    private ProgressBar refreshProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427362);
        coinCount = SlotStore.loadCoinSlotWithRetry(this);

        final SharedPreferences prefs = getSharedPreferences("com.example.animewallpaper", MODE_PRIVATE);

        final LinearLayout linearLayout = findViewById(R.id.links);
        // The flags are checked separately, so the links row and the rate button can be hidden
        // independently.
        if (prefs.getBoolean("shared", false)) {
            linearLayout.setVisibility(View.GONE);
        } else {
            final Button shareButton = findViewById(R.id.shareButton);
            UiTints.tintButton(this, shareButton, 2131034170);

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, getString(2131689500) + "\nhttps://play.google.com/store/apps/details?id=com.example.animewallpaper");
                    startActivity(Intent.createChooser(shareIntent, ""));
                }
            });
        }
        final Button rateButton = findViewById(R.id.rateButton);
        if (prefs.getBoolean("rated", false)) {
            rateButton.setVisibility(View.GONE);
        } else {
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.animewallpaper")));
                }
            });
        }


        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(2131689653);

        activity = this;
        claimProgress = findViewById(R.id.progress);
        claimProgress.setVisibility(View.INVISIBLE);

        refreshProgress = findViewById(R.id.refreshProgress);
        refreshProgress.setVisibility(View.GONE);
        refreshButton = findViewById(R.id.refreshButton);
        // The listener uses coinsText, coinIcon and claimButton, which are assigned later in
        // onCreate. That is safe only because a click cannot arrive before onCreate has returned.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                coinsText.setVisibility(View.GONE);
                coinIcon.setVisibility(View.GONE);
                refreshProgress.setVisibility(View.VISIBLE);
                // Every click makes its own Timer and background thread, so quick repeated taps
                // start independent delayed reloads, and each one updates the views when it fires.
                final Timer timer = new Timer();
                // Reload the coin count after a short delay, then update the UI
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer has done its one job: its thread ends here.
                        timer.cancel();
                        // The reload and all view changes happen on the UI thread. The timer
                        // thread only supplies the delay.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                coinCount = SlotStore.loadCoinSlotWithRetry(EarnCoinsActivity.this);
                                refreshProgress.setVisibility(View.GONE);
                                // On success the button is re-enabled and tinted with the same
                                // color resource used at setup, so a refresh can recover a button
                                // that was disabled at start.
                                if (coinCount == -1) {
                                    coinsText.setText("---");
                                    UiTints.disableTintedButton(getApplicationContext(),claimButton);
                                } else {
                                    coinsText.setText(coinCount + "");
                                    claimButton.setEnabled(true);
                                    claimButton.getBackground().setColorFilter(ContextCompat.getColor(getApplicationContext(), 2131034170), PorterDuff.Mode.SRC_IN);
                                }
                                coinsText.setVisibility(View.VISIBLE);
                                coinIcon.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }, 2000);
            }
        });

        claimButton = findViewById(R.id.claimButton);
        claimButton.setTransformationMethod(null);
        UiTints.tintButton(this, claimButton, 2131034170);
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only makes the claim spinner visible. Tapping again once it is already visible
                // changes nothing.
                if (claimProgress.getVisibility() != View.VISIBLE) {
                    claimProgress.setVisibility(View.VISIBLE);
                }
                if (!claimPending) {
                }
            }
        });

        // These views must be found before the initial display below, which writes to coinsText
        // and may disable claimButton.
        coinIcon = findViewById(R.id.coinImg);
        coinsText = findViewById(R.id.coinsTxt);
        coinCount = SlotStore.loadCoinSlotWithRetry(this);
        if (coinCount == -1) {
            coinsText.setText("---");
            UiTints.disableTintedButton(this, claimButton);
        } else {
            coinsText.setText(coinCount + "");
        }
    }
}
