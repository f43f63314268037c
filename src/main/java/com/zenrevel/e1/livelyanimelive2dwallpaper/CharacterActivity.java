/*
 * Detail screen for one model named by the intent, offering two ways to unlock it: a store
 * purchase through IabHelper and BillingManager, or spending coins for models listed in
 * ModelCatalog.coinModels. onCreate loads the model slots from preferences into a one-column list
 * and sets up the buttons. It shows the unlocked state at once for free or coin-bought models, and
 * for any model that is not free it builds the billing objects and queries the inventory for the
 * model's product id. Once the model is unlocked, the buy buttons become set buttons that write
 * the model name into a slot through applySelectedModel. productSku, price and coins are shared
 * between the billing callbacks and the click handler.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrevel.e1.livelyanimelive2dwallpaper.util.IabHelper;
import com.zenrevel.e1.livelyanimelive2dwallpaper.util.Inventory;
import com.zenrevel.e1.livelyanimelive2dwallpaper.util.Purchase;
import com.zenrevel.e1.livelyanimelive2dwallpaper.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;

public class CharacterActivity extends BaseMenuActivity implements View.OnClickListener{

    private String modelName;
    private IabHelper iabHelper;
    private BillingManager billing;
    private String productSku;
    private Button buyButton;
    private Button youtubeButton;
    private Button daButton;
    private Button buyCoinButton;
    private int modelPosition;
    private ImageView poseImage;
    private TextView priceText;
    private ImageView coinImage;
    private TextView coinPriceText;
    private TextView myCoinsText;
    private int price;
    private int coins;

    //model choosing
    private ArrayList<ModelItem> models = new ArrayList<>();
    private RecyclerView recyclerView;
    private ModelAdapter modelAdapter;
    private RecyclerView.Adapter adapterWrapper;
    private com.b.a.a.a.c.l animatorWrapper;
    private LinearLayout coinPriceContainer;
    SharedPreferences prefs;



    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_character);

        prefs = this.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);

        Intent intent = getIntent();
        modelName = intent.getStringExtra("model_name");
        // model_position defaults to 1 and indexes the rows of ModelCatalog.modelLinks;
        // curr_model_no defaults to -1 and is passed straight to the adapter.
        modelPosition = intent.getIntExtra("model_position", 1);
        int currModel = intent.getIntExtra("curr_model_no", -1);

        //---------------------------------------------------TOOLBAR------------------------------------------------------------------

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Underscores in the model name become spaces before the name is passed on.
        b().a(org.apache.commons.text.c.a(modelName.replace("_", " ")));

        //---------------------------------------------------TOOLBAR END--------------------------------------------------------------

        //---------------------------------------------------RECYCLER VIEW------------------------------------------------------------
        for(int i=0; i<PurchaseStore.getModelSlotCount(this); i++){
            String model = prefs.getString("model" + i, null);
            models.add(new ModelItem(model, i * 100));
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_currModelList);
        animatorWrapper = new com.b.a.a.a.c.l();
        animatorWrapper.b(false);
        animatorWrapper.a(true);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, 1, false));
        modelAdapter = new ModelAdapter(this, models, ImageLoader.getInstance(), currModel);

        adapterWrapper = animatorWrapper.a(modelAdapter);
        recyclerView.setAdapter(adapterWrapper);
        recyclerView.setItemAnimator(new com.b.a.a.a.b.b());
        animatorWrapper.b(250);
        animatorWrapper.b(0.7f);
        animatorWrapper.a(1.1f);
        animatorWrapper.a(recyclerView);
        animatorWrapper.a(1);


        //---------------------------------------------------RECYCLER VIEW END----------------------------------------------------------




        poseImage = (ImageView) findViewById(R.id.character_pose);
        buyButton = (Button) findViewById(R.id.setBuyButton);
        youtubeButton = (Button) findViewById(R.id.previewYoutube);
        daButton = (Button) findViewById(R.id.previewDA);


        buyButton.setOnClickListener(this);
        daButton.setOnClickListener(this);
        youtubeButton.setOnClickListener(this);

        buyButton.setTransformationMethod(null);
        daButton.setTransformationMethod(null);
        youtubeButton.setTransformationMethod(null);


        ButtonStyler.setTint(this, buyButton, R.color.colorBuyButton);
        ButtonStyler.setTint(this, daButton, R.color.colorAccent);
        ButtonStyler.setTint(this, youtubeButton, R.color.colorAccent);


        ImageLoader.getInstance().displayImage("drawable://" + ButtonStyler.getResId("icon_" + modelName, BgResources.Drawables.class), poseImage);

        buyCoinButton = (Button) findViewById(R.id.buyCoinModel);
        buyCoinButton.setOnClickListener(this);
        buyCoinButton.setTransformationMethod(null);
        ButtonStyler.setTint(this, buyCoinButton, R.color.colorAccent);

        priceText = (TextView) findViewById(R.id.characPrice);

        coinImage = (ImageView) findViewById(R.id.coinImage);
        coinImage.setOnClickListener(this);
        coinPriceText = (TextView) findViewById(R.id.characCoinPrice);
        coinPriceText.setOnClickListener(this);
        myCoinsText = (TextView) findViewById(R.id.myCoins);
        myCoinsText.setOnClickListener(this);

        coinPriceContainer = (LinearLayout) findViewById(R.id.coinPriceContainer);


        // Sets price before the click handler compares coins with it, and hides the coin views for
        // models that cannot be bought with coins.
        updatePrice();
        // A balance of -1 is shown as three dashes, and it also disables the coin button further
        // down unless the model was already bought with coins.
        coins = PurchaseStore.getCoins(this);
        if(coins == -1){
            myCoinsText.setText("---");
        }else myCoinsText.setText("" + coins);

        // Free models skip billing entirely, so iabHelper and billing stay null for them.
        if(PurchaseStore.isFreeModel(modelName)){
            showSetWallpaperButtonState();
        }else{
            if(PurchaseStore.isBoughtWithCoins(modelName, this)) {
                showSetWallpaperCoinState();
            }else if(coins == -1){
                ButtonStyler.setInactive(this, buyCoinButton);
            }

            iabHelper = new IabHelper(this, PurchaseStore.getPublicKey());
            billing = new BillingManager(iabHelper);
            // The inventory listener set there later either unlocks the buy button or fills in the
            // store price.
            loadPurchaseInfo(modelName);

        }
    }



    @Override
    public void onClick(View view) {
        // Starts the store purchase, or sets the model into a slot once it counts as purchased.
        if(view == buyButton){
            if(!PurchaseStore.isPurchased(modelName, this)) {
                purchaseModel();
            }else {
                applySelectedModel();
            }
        }else if(view == daButton){
            try{
                // Column 2 of the model's row is the link for this button and column 1 is the link
                // for the next one; when no app can open it, an error toast shows and the screen
                // is recreated.
                Uri daWebpage = Uri.parse(ModelCatalog.modelLinks[modelPosition][2]);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, daWebpage);
                startActivity(webIntent);
            }catch (ActivityNotFoundException e){
                Toast.makeText(this, getString(R.string.errorMessage), Toast.LENGTH_SHORT).show();
                recreate();
            }
        }else if(view == youtubeButton){
            try{
                Uri youtubeVideo = Uri.parse(ModelCatalog.modelLinks[modelPosition][1]);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, youtubeVideo);
                startActivity(webIntent);
            }catch (ActivityNotFoundException e){
                Toast.makeText(this, getString(R.string.errorMessage), Toast.LENGTH_SHORT).show();
                recreate();
            }
        }

        // This is a separate if chain, so the coin controls are matched independently of the buy
        // and link buttons above.
        if(view == buyCoinButton){
            if(PurchaseStore.isBoughtWithCoins(modelName, this)){
                applySelectedModel();
            }else{
                // With too few coins the earn screen opens and no dialog is shown; for example, 60
                // coins against a price of 100 opens EarnCoinsActivity.
                if(coins < price){
                    Intent intent = new Intent(this, EarnCoinsActivity.class);
                    startActivity(intent);
                    return;
                }
                // The dialog receives the balance, the price and the balance after spending; with
                // 250 coins and a price of 100 it gets 250, 100 and 150.
                CoinSpendDialog coinSpendDialog = new CoinSpendDialog(this, coins, price, (coins-price));
                coinSpendDialog.setConfirmListener(new CoinSpendDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(int coins) {
                        PurchaseStore.buyWithCoins(modelName, coins, getApplicationContext());
                        showSetWallpaperCoinState();
                        myCoinsText.setText("" + coins);
                        superCoinUnlock(modelName);
                        superAddNewModel(modelName, price);
                    }
                });
                coinSpendDialog.show();
                // The window size is set after show(), making the dialog full width and as tall as
                // its content.
                coinSpendDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }else if(view == myCoinsText || view == coinImage || view == coinPriceText){
            // Tapping the balance, the coin icon or the coin price opens the earn screen and
            // passes adShown along.
            Intent intent = new Intent(this, EarnCoinsActivity.class).putExtra("ad_shown", adShown);
            startActivity(intent);
        }

    }


    //--------------------------------------------MODEL CHOOSING -----------------------------------------------------------------
    public int findFirstUnownedIndex(){
        // Returns the first slot with no model name; when every slot is filled it falls back to
        // slot 0, which applySelectedModel then overwrites.
        for(int pos=0; pos<models.size(); pos++){
            if(models.get(pos).getName() == null){
                return pos;
            }
        }
        return 0;
    }

    private void applySelectedModel() {
        SharedPreferences.Editor editor = prefs.edit();
        // Uses the slot selected in the adapter, or the first empty slot when none is selected
        // (-1); the preference is committed before the in-memory item and the list are refreshed.
        int currPos = modelAdapter.getSelectedPosition();
        if(currPos == -1){
            currPos = findFirstUnownedIndex();
        }
        editor.putString("model" + currPos, modelName);
        editor.commit();
        models.get(currPos).setName(modelName);
        modelAdapter.notifyDataSetChanged();
        Toast.makeText(this, R.string.modelChanged, Toast.LENGTH_SHORT).show();
        logSelectContent();
    }


    private void hideCoinViews(){
        coinPriceText.setVisibility(View.GONE);
        coinImage.setVisibility(View.GONE);
        buyCoinButton.setVisibility(View.GONE);
        coinPriceContainer.setVisibility(View.GONE);
    }

    private void logSelectContent() {
        // Skipped when the inherited analytics instance is null; otherwise logs a select-content
        // event with type MODELS and the model name as the item id.
        if(firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MODELS");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, modelName);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    //-------------------------------------------NORMAL MODEL ACTIVITY ---------------------------------------------------------------------


    private void updatePrice(){
        // Coin models cost a flat 100; any other model keeps price at its default of 0 and has its
        // coin views hidden.
        if(Arrays.asList(ModelCatalog.coinModels).contains(modelName)){
            price = 100;

        }else{
            hideCoinViews();
        }
        coinPriceText.setText("" + price);
    }

    private void showSetWallpaperCoinState(){
        buyCoinButton.setText(R.string.setWallpaperText);
        // INVISIBLE rather than GONE keeps the space of the coin price row, unlike hideCoinViews.
        coinPriceText.setVisibility(View.INVISIBLE);
        coinImage.setVisibility(View.INVISIBLE);
        // On Lollipop and later the button background gets a colour filter; older versions go
        // through ButtonStyler.setTint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buyCoinButton.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorGreenButton), PorterDuff.Mode.SRC_IN);
        } else ButtonStyler.setTint(this, buyCoinButton, R.color.colorGreenButton);
    }

    private void showSetWallpaperButtonState(){
        // A store-unlocked model also hides every coin control, so the coin purchase is no longer
        // offered.
        hideCoinViews();
        buyButton.setText(R.string.setWallpaperText);
        priceText.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buyButton.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorGreenButton), PorterDuff.Mode.SRC_IN);
        } else ButtonStyler.setTint(this, buyButton, R.color.colorGreenButton);
    }

    private void purchaseModel() {

        //initiate purchase
        billing.setPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchaseFinished(boolean success, Purchase purchase) {
                Log.d("IAP: ", "purchased flow finish");
                if (success && purchase.getSku().equals(productSku)) {
                    Log.d("IAP: ", "purchase.getSku() works");
                    PurchaseStore.setPurchased(modelName, getApplicationContext());

                    showSetWallpaperButtonState();
                    superReservedBuy(modelName);
                }
            }
        });


        //purchase
        if (iabHelper.isSetupDone() && !iabHelper.isAsyncInProgress()) {

            billing.launchPurchase(this, productSku);

        } else {
            Toast.makeText(this, getString(R.string.errorMessage), Toast.LENGTH_SHORT).show();
            recreate();
        }
    }

    private void loadPurchaseInfo(final String model) {

        // The product id is the fixed package prefix followed by the model name, the same form
        // ChibiActivity checks.
        productSku = "com.zenrevel.e1.livelyanimelive2dwallpaper." + model;
        ArrayList<String> additionalSkuList = new ArrayList<>();
        additionalSkuList.add(productSku);
        billing.setSkuList(additionalSkuList);


        billing.setInventoryListener(new BillingManager.InventoryListener() {
            @Override
            public void onInventoryLoaded(boolean success, Inventory inventory) {
                // A failed query changes nothing. On success, an owned product marks the model
                // purchased and unlocks the button; otherwise the model is marked not purchased,
                // and the store price replaces the price text when details came back.
                if (success) {
                    if (inventory.hasPurchase(productSku)) {
                        PurchaseStore.setPurchased(model, getApplicationContext());
                        showSetWallpaperButtonState();
                        Log.d("IAP: ", "product purchased before");

                    } else {
                        PurchaseStore.setNotPurchased(model, getApplicationContext());
                        SkuDetails skuDetails = inventory.getSkuDetails(productSku);
                        if(skuDetails!= null) {
                            priceText.setText(skuDetails.getPrice());
                        }
                    }
                }
            }
        });


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("IAP: ", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // The helper sees every result first, and only results it does not claim go to the base
        // class.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {

            super.onActivityResult(requestCode, resultCode, data);

        } else {
            Log.d("IAP: ", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // dispose can throw while an async billing call is running; the exception is printed and
        // the reference is cleared either way.
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }

        iabHelper = null;
    }




}
