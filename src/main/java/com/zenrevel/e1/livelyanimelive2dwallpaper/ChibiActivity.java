/*
 * Grid of every model name from ModelCatalog; each tile opens CharacterActivity for that model
 * with its grid position, the current model number and adShown. On start it also queries the store
 * inventory and records through PurchaseStore, for each model that is not free, whether its
 * product id is owned. onResume redraws the grid every time the screen comes back to the front,
 * and onDestroy releases the billing helper.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.zenrevel.e1.livelyanimelive2dwallpaper.util.IabHelper;
import com.zenrevel.e1.livelyanimelive2dwallpaper.util.Inventory;

import java.util.ArrayList;
import java.util.Arrays;

public class ChibiActivity extends BaseMenuActivity implements GridView.OnItemClickListener {
    private ImageLoader imageLoader;
    private GridView gridView;
    private TextView tabText;
    private ChibiAdapter adapter;
    private IabHelper iabHelper;
    private int currModelNo;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_chibi);
        Intent intent = getIntent();
        // Is -1 when the caller sends no number; it is only forwarded to CharacterActivity.
        currModelNo = intent.getIntExtra("curr_model_no", -1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        b().a(R.string.title_Home);


        //---------------------------------------------------------------------------------------------------------------------
        tabText = (TextView) findViewById(R.id.textChibiTab);
        tabText.setTextColor(ContextCompat.getColor(this, R.color.colorTextMain));
        tabText.setBackgroundResource(R.drawable.tab_text_selected);
        tabText.setTypeface(null, Typeface.BOLD);


        //----------------------------------------------------------------------------------------------------------------------
        imageLoader = ImageLoader.getInstance();

        //----------------------------------------------------------------------------------------------------------------------


        gridView = (GridView) findViewById(R.id.chibi_gridView);
        adapter = new ChibiAdapter(this, imageLoader, Arrays.asList(ModelCatalog.getModelNames()));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        // The two false flags keep image loading running while the grid scrolls or flings.
        gridView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false));

        iabHelper = new IabHelper(this, PurchaseStore.getPublicKey());
        loadPurchases();


    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The grid position is sent as model_position, which indexes ModelCatalog.modelLinks, so
        // the grid order has to match those rows.
        view.setSelected(true);
        String modelName = adapter.getModelName(position);
        Intent intent = new Intent(this, CharacterActivity.class);
        intent.putExtra("model_name", modelName).putExtra("model_position", position).putExtra("curr_model_no", currModelNo)
                .putExtra("ad_shown", adShown);
        startActivity(intent);


    }


    //----------------------------------------------IN-APP BILLING STUFF ---------------------------------------------------------------

    private void loadPurchases() {
        final BillingManager billing = new BillingManager(iabHelper);

        // No extra product ids are requested, since only ownership is read in the callback.
        billing.setSkuList((ArrayList<String>) null);

        billing.setInventoryListener(new BillingManager.InventoryListener() {
            @Override
            public void onInventoryLoaded(boolean success, Inventory inventory) {
                if (success) {
                    // Free models are never written; a failed query leaves every stored state
                    // unchanged.
                    for (String model : ModelCatalog.getModelNames()) {
                        if(!PurchaseStore.isFreeModel(model)) {
                            if (inventory.hasPurchase("com.zenrevel.e1.livelyanimelive2dwallpaper." + model)) {
                                PurchaseStore.setPurchased(model, getApplicationContext());
                            } else {
                                PurchaseStore.setNotPurchased(model, getApplicationContext());
                            }
                        }

                    }

                }
            }
        });


    }



    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();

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
