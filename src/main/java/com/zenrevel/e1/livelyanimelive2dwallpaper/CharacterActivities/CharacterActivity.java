/*
 * Shows one model's detail page and lets the user unlock it and place it in a model slot. onCreate
 * reads the model's data from the launching Intent, works out whether the model files are already
 * present, fills a drag-sortable list of six slots from preferences, and styles the buttons to
 * match the model's state. Unlocking goes down one of three paths: a Play Billing purchase for
 * premium models, spending coins through a dialog, or a direct download. Each path reaches
 * requestUnlock, which either downloads the model and restyles the buttons via onUnlockResult, or,
 * once unlocked, saves the chosen slot and returns it to the caller. The shared state is the
 * unlocked flag, the coin balance and the slot list.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.CharacterActivities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.google.android.material.snackbar.Snackbar;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrevel.e1.livelyanimelive2dwallpaper.BaseMenuActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.BillingManager;
import com.zenrevel.e1.livelyanimelive2dwallpaper.EarnCoinsActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.MainActivity.MainActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import java.util.ArrayList;
import java.util.List;

import app.wallpaper.core.ModelDownloader;
import app.wallpaper.core.ModelItem;
import app.wallpaper.core.PurchaseHandler;
import app.wallpaper.core.SlotStore;
import app.wallpaper.core.UiTints;

import dialogs.CoinsDialog;

import h0.PurchasesUpdatedListener;
import models.ModelListAdapter;

public class CharacterActivity extends BaseMenuActivity implements View.OnClickListener {

    private String modelName;
    private String modelId;
    private String youtubeLink;
    private String thumbKey;

    /**
     * Slot index passed by the caller; -1 when the Intent has none. It is handed to the slot list
     * adapter.
     */
    int currentModelNo;
    private int modelPosition;
    private int coinCost;
    private int coinBalance;

    /**
     * True once the model and texture are both present, either from an earlier download or from
     * onUnlockResult; it switches buttons from "get" to "select".
     */
    private boolean unlocked = false;
    private boolean premium;

    SharedPreferences prefs;

    private ModelDownloader unlockManager;

    /**
     * Always six ModelItem entries, one per slot, built in onCreate and updated in place by
     * saveSelectionAndFinish.
     */
    private ArrayList models = new ArrayList();

    private Button actionButton;
    private Button secondaryButton;
    private Button linkButton;
    private Button coinButton;
    private TextView premiumLabel;
    private ImageView coinIcon;
    private TextView costText;
    private TextView balanceText;
    private LinearLayout costLayout;

    private RecyclerView modelList;
    private ModelListAdapter modelAdapter;
    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerView.Adapter wrappedAdapter;

    private ImageView thumbnailView;
    private BillingManager billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_character);

        prefs = getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);

        modelId = getIntent().getStringExtra("model_id");
        modelPosition = getIntent().getIntExtra("model_position", 1);
        currentModelNo = getIntent().getIntExtra("curr_model_no", -1);
        youtubeLink = getIntent().getStringExtra("youtube_link");
        // With no cost in the Intent the model is priced at 99999 coins, which in practice keeps
        // coin unlocking out of reach.
        coinCost = getIntent().getIntExtra("coins_cost", 99999);
        // With no flag in the Intent the model is treated as premium.
        premium = getIntent().getBooleanExtra("premium", true);
        modelName = getIntent().getStringExtra("model_name");
        thumbKey = getIntent().getStringExtra("thumb");

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(modelName);

        unlockManager = new ModelDownloader(this);
        unlockManager.release();

        // Both the model and its texture must exist; a partial download leaves the model locked.
        if (ModelDownloader.modelExists(modelId) && ModelDownloader.textureExists(modelId, this.getApplicationContext())) {
            unlocked = true;
        }

        // Slots below the stored slot count are enabled and show the model name saved under
        // "model"+index (null if none); the rest are disabled. Ids step by 100, for example slot 3
        // gets 300.
        int slotCount = SlotStore.getSlotCount(this);
        for (int i = 0; i < 6; i++) {
            if (i < slotCount) {
                models.add(new ModelItem(prefs.getString("model" + i, null), i * 100, true));
            } else {
                models.add(new ModelItem(null, i * 100, false));
            }
        }

        modelList = findViewById(R.id.model_list);
        dragDropManager = new RecyclerViewDragDropManager();
        // Drags start only after a long press (250 ms, set below), so normal taps on rows still
        // reach their click handlers.
        dragDropManager.setInitiateOnTouch(false);
        dragDropManager.setInitiateOnLongPress(true);
        modelList.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
        modelAdapter = new ModelListAdapter(this, models, ImageLoader.getInstance(), currentModelNo);
        wrappedAdapter = dragDropManager.createWrappedAdapter(modelAdapter);
        modelList.setAdapter(wrappedAdapter);
        modelList.setItemAnimator(new DraggableItemAnimator());
        dragDropManager.setLongPressTimeout(250);
        dragDropManager.setDraggingItemAlpha(0.7f);
        dragDropManager.setDraggingItemScale(1.1f);
        dragDropManager.attachRecyclerView(modelList);
        // In swap mode a drop exchanges two slots rather than shifting the ones in between.
        dragDropManager.setItemMoveMode(RecyclerViewDragDropManager.ITEM_MOVE_MODE_SWAP);

        thumbnailView = findViewById(R.id.thumb);

        actionButton = findViewById(R.id.watch);
        secondaryButton = findViewById(R.id.save);
        actionButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        actionButton.setTransformationMethod(null);
        secondaryButton.setTransformationMethod(null);
        UiTints.tintButton(this, actionButton, R.color.btn_tint_blue);
        UiTints.tintButton(this, secondaryButton, R.color.btn_tint_red);

        linkButton = findViewById(R.id.link);
        // The link button stays in the layout but is hidden when there is no link, so the layout
        // does not shift.
        if (youtubeLink != null && !youtubeLink.equals("")) {
            linkButton.setOnClickListener(this);
            linkButton.setTransformationMethod(null);
            UiTints.tintButton(this, linkButton, R.color.btn_tint_red);
        } else {
            linkButton.setVisibility(View.INVISIBLE);
        }

        // The thumbnail key from the Intent is treated as an image URI without its ".png"
        // extension.
        ImageLoader.getInstance().displayImage(thumbKey + ".png", thumbnailView);

        coinButton = findViewById(R.id.coins);
        coinButton.setOnClickListener(this);
        coinButton.setTransformationMethod(null);
        UiTints.tintButton(this, coinButton, R.color.btn_tint_red);

        premiumLabel = findViewById(R.id.premium);
        coinIcon = findViewById(R.id.coin);
        coinIcon.setOnClickListener(this);
        costText = findViewById(R.id.coins_txt);
        costText.setOnClickListener(this);
        balanceText = findViewById(R.id.balance_txt);
        balanceText.setOnClickListener(this);
        costLayout = findViewById(R.id.layout);

        updateCostLabel();

        // A value of -1 means the balance could not be loaded; it is shown as "---" below.
        coinBalance = SlotStore.loadCoinSlotWithRetry(this);
        if (coinBalance == -1) {
            balanceText.setText("---");
        } else {
            balanceText.setText("" + coinBalance);
        }

        // Styles the main button; the cost views stay as updateCostLabel left them.
        showPremiumUnlocked();

        findViewById(R.id.info).setVisibility(View.GONE);
        findViewById(R.id.premium).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.INVISIBLE);

        // A model already unlocked with coins shows its coin button as unlocked. Otherwise, when
        // the balance is unknown, the coin button is disabled.
        if (coinCost > 0 && SlotStore.hasFreeModel(modelId, this)) {
            showCoinUnlocked();
        } else if (coinBalance == -1) {
            UiTints.disableTintedButton(this, coinButton);
        }
    }

    /**
     * Hides the price, then shows "select" in green if the files are present, or "get" in blue if
     * the model still needs a download.
     */
    private void showCoinUnlocked() {
        costText.setVisibility(View.INVISIBLE);
        coinIcon.setVisibility(View.INVISIBLE);
        if (unlocked) {
            coinButton.setText(R.string.btn_select);
            coinButton.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.btn_light_green), PorterDuff.Mode.SRC_IN);
        } else {
            styleAsPurchasable(coinButton);
        }
    }

    /**
     * Only premium models keep their label; the main button turns green "select" once unlocked,
     * otherwise blue "get".
     */
    private void showPremiumUnlocked() {
        if (premium) {
            premiumLabel.setText(R.string.premium);
            premiumLabel.setTextColor(getResources().getColor(R.color.highlight_monetize_text));
        } else {
            premiumLabel.setVisibility(View.GONE);
        }
        if (unlocked) {
            actionButton.setText(R.string.btn_select);
            actionButton.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.btn_light_green), PorterDuff.Mode.SRC_IN);
        } else {
            styleAsPurchasable(actionButton);
        }
    }

    /**
     * Shared by both unlock buttons for the not-yet-unlocked look.
     */
    private void styleAsPurchasable(Button button) {
        button.setText(R.string.get);
        button.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.btn_light_blue), PorterDuff.Mode.SRC_IN);
    }

    /**
     * A free model (cost 0) has its price row and coin button removed entirely; the cost text is
     * filled in either way.
     */
    private void updateCostLabel() {
        if (coinCost == 0) {
            hideCostViews();
        }
        costText.setText("" + coinCost);
    }

    private void hideCostViews() {
        costText.setVisibility(View.GONE);
        coinIcon.setVisibility(View.GONE);
        coinButton.setVisibility(View.GONE);
        costLayout.setVisibility(View.GONE);
    }

    /**
     * Builds a new billing connection on each call. Once it connects, it looks up the product for
     * this model and launches the purchase flow for the product that matches.
     */
    private void startPurchase() {
        // A bought model is recorded through PurchaseHandler, which then counts it as unlocked.
        billingHelper = new BillingManager(this, new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                if (billingHelper.isResultOk(billingResult) && purchases != null) {
                    PurchaseHandler.processPurchases(new ArrayList(), purchases, getApplicationContext(), CharacterActivity.this);
                }
            }
        });
        billingHelper.setPurchaseListener(new BillingManager.PurchaseListener() {
        });
        // The product id is the package name followed by the model id, for example
        // "com.zenrevel.e1.livelyanimelive2dwallpaper." + "abc".
        final String sku = "com.zenrevel.e1.livelyanimelive2dwallpaper." + modelId;
        billingHelper.startConnection(new BillingManager.SetupListener() {
            @Override
            public void onReady() {
                billingHelper.setSkuDetailsListener(new h0.SkuDetailsCallback() {
                    @Override
                    public void onSkuDetailsQueried(BillingResult billingResult, List skuDetailsList) {
                        // Several products could come back; only the one whose id matches exactly
                        // launches a purchase.
                        for (ProductDetails item : (List<ProductDetails>) skuDetailsList) {
                            if (item.getProductId().equals(sku)) {
                                billingHelper.launchPurchaseFlow(CharacterActivity.this, item);
                            }
                        }
                    }
                });
                ArrayList skus = new ArrayList();
                skus.add(sku);
                // The query result arrives through the listener set just above, so that listener
                // must be registered before this call.
                billingHelper.querySkuDetails(skus);
            }
        });
    }

    /**
     * Writes the model into the slot selected in the list and ends the activity with a result;
     * with no slot selected it opens the main screen and stays open.
     */
    private void saveSelectionAndFinish() {
        int slot = modelAdapter.getSelectedPosition();
        if (slot == -1) {
            startActivity(new Intent(this, MainActivity.class));
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("model" + slot, modelId);
        editor.putString("thumbKeyBase" + slot, thumbKey);
        // Applied asynchronously; the caller learns of the choice through the result Intent rather
        // than by reading preferences.
        editor.apply();
        ((ModelItem) models.get(slot)).setName(modelId);
        modelAdapter.notifyDataSetChanged();
        Intent result = new Intent();
        // The "model_name" extra carries the model id, and "curr_model_no" carries the slot index.
        result.putExtra("model_name", modelId);
        result.putExtra("curr_model_no", slot);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The single entry point for all unlock paths: an unlocked model is saved right away, while a
     * locked one is downloaded first and must be selected again afterwards.
     */
    public void requestUnlock(String modelId) {
        if (unlocked) {
            saveSelectionAndFinish();
            return;
        }
        // The result arrives through the listener, and only on success does onUnlockResult update
        // state.
        unlockManager.downloadModel(modelId, new ModelDownloader.OnDownloadListener() {
            @Override
            public void onComplete(boolean success) {
                CharacterActivity.this.onUnlockResult(success);
            }
        });
    }

    public void onUnlockResult(boolean success) {
        if (success) {
            unlocked = true;
            // Picks the button style for the path that granted access: a premium model the user
            // may use, a model unlocked with coins, or a free non-premium model. A failed download
            // changes nothing.
            if (premium && SlotStore.isModelAllowed(modelId, this)) {
                showPremiumUnlocked();
            } else if (coinCost > 0 && SlotStore.hasFreeModel(modelId, this)) {
                showCoinUnlocked();
            } else if (!premium && coinCost == 0) {
                showPremiumUnlocked();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder().append("onActivityResult(").append(requestCode).append(",").append(resultCode).append(",").append(data).toString();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // A premium model the user is not yet allowed to use starts a purchase; every other case
        // goes to the download or select step.
        if (view == actionButton) {
            if (premium) {
                if (SlotStore.isModelAllowed(modelId, this)) {
                    requestUnlock(modelId);
                } else {
                    startPurchase();
                }
            } else {
                requestUnlock(modelId);
            }
        } else if (view == linkButton) {
            // If no app can open the link, a short message is shown and the activity is recreated.
            try {
                Uri uri = Uri.parse(youtubeLink);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.link_open_error1), Snackbar.LENGTH_SHORT).show();
                CharacterActivity.this.recreate();
            }
        }

        if (view == coinButton) {
            // A cost of zero or below skips coins entirely and goes straight to requestUnlock.
            if (coinCost > 0) {
                // A model already unlocked with coins needs no more spending.
                if (SlotStore.hasFreeModel(modelId, this)) {
                    requestUnlock(modelId);
                } else if (coinBalance >= coinCost) {
                    CoinsDialog dialog = new CoinsDialog(this, coinBalance, coinCost, coinBalance - coinCost);
                    dialog.setOnCoinsSelectedListener(new CoinsDialog.OnCoinsSelectedListener() {
                        @Override
                        public void onCoinsSelected(int spent) {
                            // The dialog's reported value is stored along with the model's coin
                            // unlock and shown as the new balance; the model still has to be
                            // downloaded through a later tap.
                            SlotStore.grantFreeModel(modelId, spent, getApplicationContext());
                            showCoinUnlocked();
                            balanceText.setText("" + spent);
                        }
                    });
                    dialog.show();
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    // Too few coins, or an unknown balance of -1, sends the user to earn coins.
                    startActivity(new Intent(this, EarnCoinsActivity.class));
                }
            } else {
                requestUnlock(modelId);
            }
        } else if (view == balanceText || view == coinIcon || view == costText) {
            // Tapping the balance, coin icon or cost text opens the coin screen and passes along
            // adShown.
            startActivity(new Intent(this, EarnCoinsActivity.class).putExtra("ad_shown", adShown));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the downloader's dialog before dropping the reference stops it from outliving
        // the activity's window.
        if (unlockManager != null) {
            unlockManager.dismissDialog();
            unlockManager = null;
        }
    }
}
