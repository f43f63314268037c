/*
 * Shows the character models in a grid, hands the selected one to CharacterActivity, and passes
 * that screen's OK result unchanged to this screen's caller. At creation it also queries the
 * in-app billing inventory. For each model not yet unlocked, it unlocks or locks the model
 * depending on whether a purchase exists whose SKU is the package name plus the model name.
 * onResume refreshes the grid so changed states show, and onDestroy releases the billing helper.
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

import java.util.Arrays;

public class CharactersListActivity extends BaseMenuActivity implements AdapterView.OnItemClickListener {

    private int currentModelNo;
    private TextView chibiTab;
    private GridView charactersGrid;
    private ImageLoader imageLoader;
    private CharacterAdapter adapter;

    private IabHelper iabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charac_list);
        Intent intent = getIntent();
        // Set to -1 when the caller gives no current model. It is only forwarded to
        // CharacterActivity.
        currentModelNo = intent.getIntExtra("curr_model_no", -1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(R.string.title_Home);

        chibiTab = (TextView)findViewById(R.id.textChibiTab);
        // Marks the chibi tab as selected with the main text colour, the selected background and
        // bold type.
        chibiTab.setTextColor(ContextCompat.getColor(this, R.color.colorTextMain));
        chibiTab.setBackgroundResource(R.drawable.tab_text_selected);
        chibiTab.setTypeface(null, Typeface.BOLD );

        imageLoader = ImageLoader.getInstance();
        charactersGrid = (GridView) findViewById(R.id.chibi_gridView);
        adapter = new CharacterAdapter(CharactersListActivity.this, imageLoader,
                Arrays.asList(ModelNames.getNames()));
        charactersGrid.setAdapter(adapter);
        charactersGrid.setOnItemClickListener(this);
        charactersGrid.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false));

        // Create the IabHelper
        iabHelper = new IabHelper(this, UnlockHelper.getPublicKey());
        loadInventory();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        view.setSelected(true);
        String modelToBeSet = adapter.getItemName(position);

        Intent intent = new Intent(CharactersListActivity.this, CharacterActivity.class);
        intent.putExtra("model_name", modelToBeSet)
                .putExtra("model_position", position)
                .putExtra("curr_model_no", currentModelNo)
                .putExtra("ad_shown", adShown);
        startActivityForResult(intent, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK answer to request 200 is acted on. The picked model's data intent is passed
        // back as is and this screen closes.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void loadInventory() {
        InventoryQuery iq = new InventoryQuery(iabHelper);
        iq.setSkus(null);
        iq.setListener(new InventoryQuery.InventoryListener() {
            @Override
            public void onInventoryLoaded(boolean success, Inventory inventory) {
                // A failed query leaves every model's state untouched.
                if (!success) {
                    return;
                }
                for (String modelName : ModelNames.getNames()) {
                    // Models that are already unlocked are skipped, so this loop never reverts an
                    // unlock.
                    if (!UnlockHelper.isUnlocked(modelName)) {
                        if (inventory.hasPurchase(
                                "com.zenrevel.e1.livelyanimelive2dwallpaper." + modelName)) {
                            UnlockHelper.unlock(modelName, getApplicationContext());
                        } else {
                            UnlockHelper.lock(modelName, getApplicationContext());
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the visible cells after returning from another screen, so unlocks made meanwhile
        // appear.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (iabHelper != null) {
            // dispose can throw while an asynchronous billing operation is running. That is only
            // logged, and the field is nulled either way.
            try {
                iabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        iabHelper = null;
    }
}
