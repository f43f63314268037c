/*
 * Screen for buying the six-slot upgrade. onCreate builds the views and a BillingManager but does
 * not connect. Each onResume reconnects through queryProducts, and the UpgradeSetupListener
 * listeners then fill skuDetailsList and update the package-private buttons and texts. A tap on
 * the buy button launches the flow for the product that SlotStore's state selects.
 * onPurchasesUpdated records a completed purchase in SlotStore and disables the buy controls.
 * onDestroy releases billing.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import h0.PurchasesUpdatedListener;

import app.wallpaper.core.CharacterAdapter;
import app.wallpaper.core.SlotStore;
import app.wallpaper.core.UiTints;

import java.util.ArrayList;
import java.util.List;

public class SlotActivity extends BaseMenuActivity implements PurchasesUpdatedListener, View.OnClickListener {
    private GridView gridView;
    private CharacterAdapter gridAdapter;
    private TextView helpText;
    /**
     * Package-private so the listener classes in this package can update these views and fields
     * directly.
     */
    TextView statusText;
    TextView priceText;
    BillingManager billing;
    Button buyButton;
    private Button slotButton;
    private int slotCount;
    private int maxSlots;
    private SharedPreferences prefs;
    /**
     * Stays null until the first successful product-details result; buyUpgrade treats null as "not
     * loaded yet".
     */
    List skuDetailsList;
    final String sku4Slots = "com.zenrevel.e1.livelyanimelive2dwallpaper.upgradeto4slots";
    final String sku6Slots = "com.zenrevel.e1.livelyanimelive2dwallpaper.upgradeto6slots";
    final String sku6Slots2 = "com.zenrevel.e1.livelyanimelive2dwallpaper.upgradeto6slots_2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slot_unlock);

        // Same preferences file that UILApplication uses for its launch counter.
        this.prefs = getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.slot_title);

        buyButton = findViewById(R.id.buy_button);
        slotButton = findViewById(R.id.newslot_button);
        buyButton.setOnClickListener(this);
        slotButton.setOnClickListener(this);
        buyButton.setTransformationMethod(null);
        slotButton.setTransformationMethod(null);

        UiTints.tintButton(this, buyButton, R.color.primary);
        UiTints.tintButton(this, slotButton, R.color.secondary);

        ImageLoader imageLoader = ImageLoader.getInstance();
        Integer[] thumbs = new Integer[6];
        this.gridView = findViewById(R.id.mainGrid);
        this.gridAdapter = new CharacterAdapter(this, imageLoader, prefs, thumbs);
        this.gridView.setAdapter(this.gridAdapter);
        this.gridView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false));
        this.statusText = findViewById(R.id.status_text);
        this.priceText = findViewById(R.id.price_text);
        this.helpText = findViewById(R.id.help_text);
        this.helpText.setOnClickListener(this);

        this.maxSlots = SlotStore.loadCoinSlotWithRetry(this);

        // The activity is also the purchase-update listener, so purchase results arrive in
        // onPurchasesUpdated below.
        billing = new BillingManager(this, this);
        loadPurchaseState();
    }

    /**
     * Example: if upgrade 4 is unlocked, it looks for sku6Slots in the loaded details and launches
     * the flow for the first match; otherwise it looks for sku6Slots2.
     */
    private void buyUpgrade() {
        if (skuDetailsList != null) {
            String upgradeTo = SlotStore.isUpgradeUnlocked(4, getApplicationContext()) ? sku6Slots : sku6Slots2;
            for (ProductDetails item : (List<ProductDetails>) skuDetailsList) {
                if (item.getProductId().equals(upgradeTo)) {
                    this.billing.launchPurchaseFlow(this, item);
                    return;
                }
            }
        }
        // Reached when the details are not loaded or lack the wanted id; it starts a new query so
        // a later tap can succeed.
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_server), 0).show();
        queryProducts();
    }

    private void loadPurchaseState() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", MODE_PRIVATE);
        // Shows the upgrade as bought from stored state (upgrade 6, upgrade 62 or the giftFreeSlot
        // flag) before any network result arrives.
        if (SlotStore.isUpgradeUnlocked(6, this) || SlotStore.isUpgradeUnlocked(62, this) || prefs.getBoolean("giftFreeSlot", false)) {
            markPurchased(this.buyButton, this.priceText, this.statusText);
        }
        this.slotCount = SlotStore.getSlotCount(this);
        // At six or more stored slots the slot button is disabled.
        if (this.slotCount >= 6) {
            UiTints.disableTintedButton(this, this.slotButton);
        }
    }

    /**
     * Disables the button, hides the price view and sets the status text to the bought string.
     */
    final void markPurchased(Button button, TextView textView, TextView textView2) {
        UiTints.disableTintedButton(this, button);
        textView.setVisibility(View.GONE);
        textView2.setText(R.string.state_bought);
    }

    private void queryProducts() {
        final ArrayList<String> skus = new ArrayList<>();
        skus.add(sku4Slots);
        skus.add(sku6Slots);
        skus.add(sku6Slots2);
        // Called from every onResume and after a failed buy, so startConnection runs repeatedly on
        // the same client, and each successful setup repeats both queries.
        this.billing.startConnection(new UpgradeSetupListener(this, skus));
    }

    @Override
    public void onResume() {
        super.onResume();
        queryProducts();
    }

    @Override
    public void onDestroy() {
        if (billing != null) {
            this.billing.release();
        }
        billing = null;
        super.onDestroy();
    }

    /**
     * Posts to the UI thread because it is called from the product-details callback, which need
     * not run on the main thread.
     */
    final void setPriceText(final String price) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SlotActivity.this.priceText.setText(price);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == this.buyButton) {
            buyUpgrade();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // the purchase list is null when the user cancels the purchase
        if (this.billing.isResultOk(billingResult) && purchases != null) {
            // Only PURCHASED entries change stored state; PENDING entries only show a notice, and
            // other states are ignored.
            for (Purchase pur : (List<Purchase>) purchases) {
                switch (pur.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        // sku6Slots records upgrade 62 and sku6Slots2 records upgrade 6, which
                        // loadPurchaseState reads back on the next start; any other id, such as
                        // sku4Slots, is ignored here.
                        for (String sku : pur.getProducts()) {
                            if (sku.equals(sku6Slots)) {
                                SlotStore.setUpgradeUnlocked(62, getApplicationContext());
                                markPurchased(this.buyButton, this.priceText, this.statusText);
                            } else if (sku.equals(sku6Slots2)) {
                                SlotStore.setUpgradeUnlocked(6, getApplicationContext());
                                markPurchased(this.buyButton, this.priceText, this.statusText);
                            }
                        }
                        break;
                    case Purchase.PurchaseState.PENDING:
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.purchase_pending), 0).show();
                        break;
                    default:
                        break;
                }
            }
            // Rebinds the grid after any successful purchase result, including one with only
            // pending purchases.
            this.gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }
}
