/*
 * Shows fourteen background slots, read from shared preferences, as a list that can be reordered
 * by long-press dragging, together with one spinner for a timer option and one for the current
 * background slot. onCreate reads the keys multiBG_0 to multiBG_13 into bgItems, hands that list
 * to an adapter wrapped by the drag and drop manager, and wires two switches. openSlotPicker
 * stores the slot in pendingBgPosition and starts the picker. onActivityResult then writes the
 * chosen name into that slot, refreshes the adapter, restarts the timer stamp and selects that
 * slot in the background spinner. The spinners, the switch and the picker result all write to the
 * same preferences file.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.BgActivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrevel.e1.livelyanimelive2dwallpaper.BaseMenuActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.BgSelectActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import java.util.ArrayList;

import app.wallpaper.core.UiTints;
import backgrounds.BackgroundItem;

public class CurrBgListActivity extends BaseMenuActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Slot index that the picker is replacing, or -1 when none; it is saved with the instance
     * state.
     */
    private int pendingBgPosition = -1;
    SharedPreferences prefs;
    private Spinner timerSpinner;
    private Spinner bgSpinner;
    private TextView bgTabText;
    private SwitchCompat currBgSwitch;
    private SwitchCompat suppNpotSwitch;
    private ImageLoader imageLoader;
    private RecyclerView bgRecycler;
    private BackgroundListAdapter bgAdapter;
    private RecyclerView.Adapter adapterWrapper;
    private RecyclerViewDragDropManager dragDropManager;
    /**
     * One item per slot in slot order; the adapter gets this same list and the picker result edits
     * its entries in place.
     */
    private ArrayList<BackgroundItem> bgItems = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curr_bg_list);

        // Every read and write on this screen goes to this one private preferences file.
        prefs = this.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
        if (savedInstanceState != null) {
            pendingBgPosition = savedInstanceState.getInt("pendingBgPosition", -1);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_Home);


        //---------------------------------------------------------------------------------------------------------------------
        bgTabText = findViewById(R.id.textBgTab);
        bgTabText.setTextColor(ContextCompat.getColor(this, R.color.colorTextMain));
        bgTabText.setBackgroundResource(R.drawable.tab_text_selected);
        bgTabText.setTypeface(null, Typeface.BOLD);


        //---------------------------------------------------------------------------------------------------------------------
        setupSpinners();

        //-------------------------------------------------------------------------------------------------------------------


        imageLoader = ImageLoader.getInstance();
        // Both image caches are emptied each time the screen opens, so every slot thumbnail is
        // loaded again.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();


        // Slot i reads key multiBG_i, which is null when the slot was never set, and gets id i *
        // 100, so slot 3 gets 300; the count matches the fourteen entries of the background
        // spinner.
        for (int i = 0; i < 14; i++) {
            String itemBG = prefs.getString("multiBG_" + i, null);
            bgItems.add(new BackgroundItem(itemBG, i * 100, null));
        }

        bgRecycler = findViewById(R.id.recycler_view_currBgList);

        // Dragging starts only after a long press, never on a plain touch; the press timeout is
        // set to 250 ms further down.
        dragDropManager = new RecyclerViewDragDropManager();
        dragDropManager.setInitiateOnTouch(false);
        dragDropManager.setInitiateOnLongPress(true);


        bgRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        bgAdapter = new BackgroundListAdapter(this, bgItems, imageLoader);

        // The recycler is given the wrapped adapter rather than bgAdapter, so the drag manager's
        // wrapper sits between the list and the adapter.
        adapterWrapper = dragDropManager.createWrappedAdapter(bgAdapter);
        bgRecycler.setAdapter(adapterWrapper);
        bgRecycler.setItemAnimator(new DraggableItemAnimator());
        dragDropManager.setLongPressTimeout(250);
        dragDropManager.setDraggingItemAlpha(0.7f);
        dragDropManager.setDraggingItemScale(1.1f);
        dragDropManager.attachRecyclerView(bgRecycler);

        currBgSwitch = findViewById(R.id.switchCurrBgList);
        // Move mode starts off, and the switch toggles the drag and drop manager and the adapter together.
        currBgSwitch.setChecked(false);
        bgAdapter.setMode(0);
        currBgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // With the switch on, a dropped item swaps places with its target instead of
                    // the default move, and the adapter is put in mode 1.
                    dragDropManager.setItemMoveMode(RecyclerViewDragDropManager.ITEM_MOVE_MODE_SWAP);
                    bgAdapter.setMode(1);
                } else {
                    dragDropManager.setItemMoveMode(RecyclerViewDragDropManager.ITEM_MOVE_MODE_DEFAULT);
                    bgAdapter.setMode(0);
                }
            }
        });


        suppNpotSwitch = findViewById(R.id.switchSuppNPOT);
        // Shows the stored suppNPOT flag, false when absent; each toggle writes it back at once
        // with commit.
        suppNpotSwitch.setChecked(prefs.getBoolean("suppNPOT", false));
        suppNpotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SharedPreferences.Editor editor = prefs.edit();
                if (checked) {
                    editor.putBoolean("suppNPOT", true);
                } else {
                    editor.putBoolean("suppNPOT", false);

                }

                editor.commit();
            }
        });

    }

    /**
     * The slot is recorded here because the result only carries the chosen name; request code 300
     * is the one onActivityResult checks.
     */
    public void openSlotPicker(int position){
        pendingBgPosition = position;
        Intent intent = new Intent(this, BgSelectActivity.class);
        intent = intent.putExtra("bg_position", position);
        startActivityForResult(intent, 300);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A screen recreated while the picker is open still knows the slot to fill.
        outState.putInt("pendingBgPosition", pendingBgPosition);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        SharedPreferences.Editor editor = prefs.edit();

        // One listener serves both spinners, so the view id decides which preference receives the
        // position.
        switch (adapterView.getId()) {
            case R.id.timerSpinner:
                    editor.putInt("timerSetting", position);
                break;
            case R.id.currBgSpinner:
                // The flag is raised only when the position differs from the stored currBgNO, so a
                // callback that repeats the restored selection from setupSpinners sets no flag.
                if(prefs.getInt("currBgNO", 0) != position){
                    editor.putBoolean("bgWasChanged", true);
                }
                // Positions 0 to 13 map directly to slot indexes; the spinner shows position + 1,
                // so label 1 stores 0.
                editor.putInt("currBgNO", position);
                break;
        }

        editor.commit();

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 300){
            if(resultCode == RESULT_OK){
                // The new name goes both into the preference for the pending slot and into that
                // slot's in-memory item.
                String newBgName = data.getStringExtra("bg_ToBeSet_name");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("multiBG_" + pendingBgPosition, newBgName);
                BackgroundItem tempItem = bgItems.get(pendingBgPosition);
                tempItem.setIconKey(newBgName);

                // A name containing noncustom_ only updates the key; any other name counts as a
                // custom image, so the item is reset and its bitmap is loaded right away through
                // the adapter.
                if(!newBgName.contains("noncustom_")){
                    tempItem.reset();
                    tempItem.setCachedBitmap(bgAdapter.loadCustomBitmap(newBgName));
                }


                bgAdapter.setBackgrounds(bgItems);
                // Choosing a background restarts the timer from now and flags a change, committed
                // together with the slot write.
                editor.putLong("timerTimeStamp", System.currentTimeMillis());
                editor.putBoolean("bgWasChanged", true);
                editor.commit();

                //change spinner selection
                bgSpinner.setSelection(pendingBgPosition);

            }
        }
    }

    /**
     * Reads prefs, so it must run after prefs is set. The listeners are attached before the saved
     * selections are applied, so restoring them also reaches onItemSelected.
     */
    private void setupSpinners() {
        timerSpinner = findViewById(R.id.timerSpinner);
        bgSpinner = findViewById(R.id.currBgSpinner);

        timerSpinner.setOnItemSelectedListener(this);
        bgSpinner.setOnItemSelectedListener(this);

        UiTints.tintSpinner(this, timerSpinner, R.color.colorText);
        UiTints.tintSpinner(this, bgSpinner, R.color.colorText);


        String[] timerOptions = new String[]{getString(R.string.timerOpt1), getString(R.string.timerOpt2), getString(R.string.timerOpt3),
                getString(R.string.timerOpt4)};
        // Labels run from 1 to 14 while positions run from 0 to 13, so a position equals a slot
        // index.
        Integer[] bgNumberOptions = new Integer[14];
        for(int i=0; i<14; i++){
            bgNumberOptions[i] = (i+1);
        }

        ArrayAdapter<String> timerOptionsAdapter = new ArrayAdapter<>(this, R.layout.spinner_text, timerOptions);
        ArrayAdapter<Integer> bgNumberSpinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_text, bgNumberOptions);
        timerOptionsAdapter.setDropDownViewResource(R.layout.spinner_text);
        bgNumberSpinnerAdapter.setDropDownViewResource(R.layout.spinner_text);
        timerSpinner.setAdapter(timerOptionsAdapter);
        bgSpinner.setAdapter(bgNumberSpinnerAdapter);


        //set position to orginal settings
        int timerOption = prefs.getInt("timerSetting", 0);
        int currBgNo = prefs.getInt("currBgNO", 0);

        timerSpinner.setSelection(timerOption);
        bgSpinner.setSelection(currBgNo);

    }
}
