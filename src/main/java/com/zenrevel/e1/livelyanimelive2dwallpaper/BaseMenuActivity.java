/*
 * Base screen for menu-driven activities. It binds the bottom tab buttons and the options menu to
 * screen launches, and shows a full-screen interstitial ad before navigating whenever one is
 * cached. All setup runs from onCreateOptionsMenu: it binds the tabs, inflates the menu, builds
 * the shared ad request, loads a banner on every screen but the characters list, and requests an
 * interstitial. When an interstitial is shown, a loading overlay covers the screen. The ad's
 * dismiss or failure callback clears the cached ad, sets overlayPending and starts the target, and
 * onResume removes the overlay when the user comes back. The interstitialAd field is the shared
 * switch: non-null means an ad is ready, and every launch path branches on it.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zenrevel.e1.livelyanimelive2dwallpaper.BgActivities.CurrBgListActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.CharacterActivities.CharactersListActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.MainActivity.MainActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.SettingsActivity.SettingsActivity;

import app.wallpaper.dialog.RateDialog;

public class BaseMenuActivity extends AppCompatActivity {

    /**
     * Set by the load callback. It is cleared after the ad closes or fails to show, and again in
     * onDestroy. While it is null, navigation skips the ad and starts the target directly.
     */
    @Nullable
    public InterstitialAd interstitialAd;
    /**
     * Kept in a field so that onAdFailedToLoad can pass this same callback when it retries the
     * load.
     */
    public InterstitialAdLoadCallback interstitialCallback;

    /**
     * Replaced with a fresh AdView on each loadBannerAd call, then destroyed and nulled in
     * onDestroy.
     */
    @Nullable
    public AdView bannerAdView;
    /**
     * Built in loadInterstitialAd before loadBannerAd runs. One request is reused for the banner,
     * the first interstitial load and every retry, so it must be set before either load starts.
     */
    public AdRequest adRequest;
    /**
     * Refers only to the overlay added most recently, so onResume can remove just that one.
     */
    RelativeLayout loadingOverlay;
    public FrameLayout mainButtonLayout;
    public FrameLayout charactersButtonLayout;
    public FrameLayout bgButtonLayout;

    public long lastShownTime;
    /**
     * Raised by the interstitial callbacks just before they start the target, so that the next
     * onResume of this screen takes the overlay down.
     */
    boolean overlayPending = false;
    private boolean launchPending = false;
    public boolean resultHandled = false;
    public boolean adShown;

    private boolean navigating = false, finishing = false, resumedOnce = false;

    /**
     * Converts the display width from pixels to dp and truncates. For example, 1080 px at density
     * 2.75 gives 392.7, which casts to 392. Feeds the adaptive banner width.
     */
    public static int screenWidthDp(final Context context) {
        final WindowManager winMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics outMetrics = new DisplayMetrics();
        winMan.getDefaultDisplay().getMetrics(outMetrics);
        final float density = context.getResources().getDisplayMetrics().density;
        return (int) (outMetrics.widthPixels / density);
    }

    /**
     * Stacks a colored RelativeLayout with a centered, indeterminate large spinner over the
     * content root. Each call makes a new overlay and overwrites the field, so a second call would
     * leave the earlier overlay unreferenced.
     */
    private void addLoadingOverlay() {
        loadingOverlay = new RelativeLayout(this);
        loadingOverlay.setBackgroundColor(getResources().getColor(2131034276));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingOverlay.addView(progressBar, params);
        final ViewGroup rootView = findViewById(android.R.id.content);
        // Added last to the content root without layout params, so it draws on top of the existing
        // layout and fills it.
        rootView.addView(loadingOverlay);
    }

    /**
     * Everything here runs asynchronously. A successful load stores the ad in the field. A failed
     * load retries at once with the same request and callback, so it keeps trying until an ad
     * arrives or one of the two excluded error codes ends the chain.
     */
    private void loadInterstitialAd() {

        this.adRequest = createAdRequest();
        // The characters list screen gets no banner. Every other subclass must have a
        // banner_ad_container in its layout.
        if (!(this instanceof CharactersListActivity)){
            loadBannerAd();
        }

        interstitialCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                super.onAdLoaded(ad);
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // Retries only while nothing is cached and the error is neither an invalid request
                // nor no fill. Those two codes stop the loop. The retry uses the application
                // context because it may run after this screen is gone.
                if (interstitialAd == null && adError.getCode() != AdRequest.ERROR_CODE_INVALID_REQUEST && adError.getCode() != AdRequest.ERROR_CODE_NO_FILL) {

                    InterstitialAd.load(getApplicationContext(), getString(2131689572), adRequest, interstitialCallback);

                }
            }
        };
        // Skips the request when an ad is already cached, for example when the options menu is
        // built again.
        if (interstitialAd == null) {
            InterstitialAd.load(this, getString(2131689572), adRequest, interstitialCallback);
        }
    }

    /**
     * Tabs missing from the current layout are skipped. On a click with an ad cached, control
     * passes to showInterstitialThenLaunch, which leaves this activity alive. Without an ad, the
     * target starts and this activity finishes, so tab switches do not pile up on the back stack.
     */
    private void setupMenuButtons() {

        mainButtonLayout = findViewById(R.id.home_tab);
        charactersButtonLayout = findViewById(R.id.characters);
        bgButtonLayout = findViewById(R.id.creatures);

        if (mainButtonLayout != null) {
            mainButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The no-animation flag together with overridePendingTransition(0, 0) makes
                    // the swap instant on both the entering and the leaving side.
                    final Intent intent = new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    if (interstitialAd != null) {

                        showInterstitialThenLaunch(intent);
                    } else {
                        // If the Interstitial Ad is unavailable, launch the next activity immediately
                        startActivity(intent);
                        navigating = true;
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });

        }

        if (charactersButtonLayout != null) {
            charactersButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Intent intent = new Intent(getApplicationContext(), CharactersListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    if (interstitialAd != null) {
                        showInterstitialThenLaunch(intent);
                    } else {
                        // If the Interstitial Ad is unavailable, launch the next activity immediately
                        startActivity(intent);
                        navigating = true;
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });

        }

        if (bgButtonLayout != null) {
            bgButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Intent intent = new Intent(getApplicationContext(), CurrBgListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    if (interstitialAd != null) {
                        showInterstitialThenLaunch(intent);
                    } else {
                        // If the Interstitial Ad is unavailable, launch the next activity immediately
                        startActivity(intent);
                        navigating = true;
                        overridePendingTransition(0, 0);
                        finish();
                    }

                }
            });

        }

    }

    /**
     * A default request with no extras. It is public and non-final, so a subclass can override it
     * and supply its own.
     */
    @NonNull
    public AdRequest createAdRequest() {

        return new AdRequest.Builder().build();

    }

    /**
     * Replaces whatever is in banner_ad_container with one new AdView sized to the full screen
     * width in dp. SlotActivity gets an inline adaptive size, whose height can vary. Every other
     * screen gets an anchored adaptive size for the current orientation.
     */
    public void loadBannerAd() {
        final FrameLayout adContainerView = findViewById(R.id.banner_ad_container);
        bannerAdView = new AdView(getApplicationContext());
        bannerAdView.setAdUnitId(getString(2131689502));

        // Clearing the container first keeps repeated calls from stacking several banners.
        adContainerView.removeAllViews();
        adContainerView.addView(bannerAdView);
        final int adWidthDp = screenWidthDp(getApplicationContext());
        AdSize adSize;
        if (this instanceof SlotActivity) {
            adSize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(this, adWidthDp);
        } else {
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDp);
        }
        Log.i("AdsLog", "Width: " + adWidthDp);
        bannerAdView.setAdSize(adSize);
        // A NullPointerException from the load is caught and printed instead of crashing the
        // screen.
        try {
            bannerAdView.loadAd(adRequest);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no ad is cached. The callback is attached before show() so that both
     * dismissal and failure to show lead to the target. Neither path finishes this activity, so it
     * stays behind the target on the back stack.
     */
    public void showInterstitialThenLaunch(final Intent intent) {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }

                // Override the onAdDismissedFullScreenContent method to launch the
                // next activity
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    Log.i("AdsLog", "onAdClosed");
                    overlayPending = true;
                    // An interstitial is shown once. After this, taps take the direct path until
                    // loadInterstitialAd runs again from onCreateOptionsMenu.
                    interstitialAd = null;
                    startActivity(intent);

                }

                // Override the onAdFailedToShowFullScreenContent method to launch the
                // next activity
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull final AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    overlayPending = true;
                    interstitialAd = null;

                    startActivity(intent);
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                }
            });
            interstitialAd.show(BaseMenuActivity.this);
            // The overlay goes in after show() is called. The ad covers the screen first, and the
            // overlay hides this screen between dismissal and the moment the target appears.
            addLoadingOverlay();
        }
    }

    /**
     * Both choices write to the same preferences file. "Remind later" resets launch_count to 0.
     * "Rate now" opens the store listing and sets dontshowagain only if startActivity succeeds,
     * because the write comes after it inside the try.
     */
    public void showRateDialog() {
        final SharedPreferences prefs = getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        final RateDialog dialog = new RateDialog(this);
        dialog.setListener(new RateDialog.Listener() {
            @Override
            public void onRemindLater() {
                editor.putInt("launch_count", 0);
                editor.apply();
            }

            @Override
            public void onRateNow() {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.animewallpaper")));
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                } catch (final ActivityNotFoundException ignored) {
                }
            }
        });
        dialog.show();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Setup lives here, so it runs whenever the options menu is built and again if the menu is
     * rebuilt. Each run rebinds the tab listeners, reloads the banner and may request an ad. The
     * inflated menu must contain the earncoins and slot ids, because findItem results are
     * dereferenced without a null check.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        setupMenuButtons();
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(2131492865, menu);
        MenuItem item = menu.findItem(R.id.earncoins);
        item.setVisible(false);
        MenuItem mirror = menu.findItem(R.id.slot);
        mirror.setVisible(false);
        loadInterstitialAd();
        return true;
    }

    /**
     * Destroys the banner so it releases its resources, and drops the cached interstitial.
     */
    @Override
    public void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        bannerAdView = null;
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        super.onDestroy();
    }

    /**
     * Screen items use the same choice between ad and direct launch as the tabs, but they never
     * finish this activity. Share, rate and privacy policy open external intents with no ad. An
     * ActivityNotFoundException from any branch is swallowed and the item still counts as handled.
     * Ids not listed here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.home: {
                    final Intent intent = new Intent(this, MainActivity.class);
                    if (interstitialAd != null) {
                        showInterstitialThenLaunch(intent);
                    } else {
                        startActivity(intent);
                    }
                    return true;
                }
                case R.id.earncoins: {
                    final Intent intent = new Intent(this, EarnCoinsActivity.class);
                    if (interstitialAd != null) {
                        showInterstitialThenLaunch(intent);
                    } else {
                        startActivity(intent);
                    }
                    return true;
                }
                case R.id.slot: {
                    final Intent intent = new Intent(this, EarnCoinsActivity.class);
                    if (interstitialAd != null) {
                        showInterstitialThenLaunch(intent);
                    } else {
                        startActivity(intent);
                    }
                    return true;
                }
                case R.id.home3: {
                    final Intent intent = new Intent(this, SlotActivity.class);
                    if (interstitialAd != null) {
                        showInterstitialThenLaunch(intent);
                    } else {
                        startActivity(intent);
                    }
                    return true;
                }
                case R.id.settings3: {
                    final Intent intent = new Intent(this, SettingsActivity.class);
                    if (interstitialAd != null) {
                        showInterstitialThenLaunch(intent);
                    } else {
                        startActivity(intent);
                    }
                    return true;
                }
                case R.id.share: {
                    final Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, getString(2131689500) + "\nhttps://play.google.com/store/apps/details?id=com.example.animewallpaper");
                    // The chooser has an empty title and lists every app that accepts plain text.
                    startActivity(Intent.createChooser(shareIntent, ""));
                    return true;
                }
                case R.id.rate: {
                    // Unlike showRateDialog, this sets dontshowagain before the store intent
                    // starts, so the flag is saved even when no app can open the market link.
                    final SharedPreferences adsprefs = getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", MODE_PRIVATE);
                    final SharedPreferences.Editor adsEditor = adsprefs.edit();
                    adsEditor.putBoolean("dontshowagain", true);
                    adsEditor.apply();
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.animewallpaper")));
                    return true;
                }
                case R.id.contacts: {
                    final Intent intent = new Intent(this, ContactsActivity.class);
                    if (interstitialAd != null) {
                        showInterstitialThenLaunch(intent);
                    } else {
                        startActivity(intent);
                    }
                    return true;
                }
                case R.id.privacyPolicy: {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://wallpaper-app.example/privacy-policy")));
                    return true;
                }
            }
        } catch (final ActivityNotFoundException ignored) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after an interstitial path has launched a target. Clearing the flag stops
        // later resumes from trying the removal again.
        if (overlayPending) {
            final ViewGroup rootView = findViewById(android.R.id.content);
            rootView.removeView(loadingOverlay);
            overlayPending = false;
        }


    }

    @Override
    public void onStart() {
        super.onStart();


    }



    @Override
    public void onStop() {
        super.onStop();

    }
}
