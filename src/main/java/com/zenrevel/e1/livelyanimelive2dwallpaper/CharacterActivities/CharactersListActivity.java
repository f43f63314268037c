/*
 * Shows a grid of downloadable characters and opens a detail screen for the one picked. onCreate
 * binds the views and starts ModelsLoadTask, which downloads a JSON array of models on a
 * background thread into the shared models list. Its onPostExecute then stores the model ids by
 * type in preferences and builds the adapter and grid layout. Picking a cell starts the detail
 * screen for a result, and a confirmed result is passed back to this screen's caller, which then
 * closes.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.CharacterActivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrevel.e1.livelyanimelive2dwallpaper.BaseMenuActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import app.wallpaper.core.SlotStore;
import adapters.CharacterAdapter;
import store.StoreItem;
import network.FileDownloader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharactersListActivity extends BaseMenuActivity {
    private RecyclerView recyclerView;
    private CharacterAdapter adapter;
    private TextView charactersTabText;
    private ProgressBar progressBar;
    private ImageLoader imageLoader;
    private Activity activity;
    /**
     * Filled by ModelsLoadTask on a background thread and read afterwards on the main thread by
     * saveModelIdsToPrefs and the adapter; it stays null until the task starts.
     */
    private List<StoreItem> models;
    /**
     * Index of the character in use, taken from the launching intent (-1 when absent) and only
     * passed on to the detail screen.
     */
    private int currentModelNo;

    /**
     * Splits the loaded model ids into three sets by type and writes them to private preferences,
     * replacing the sets stored before, even with empty ones. Items whose type is none of
     * HeadModel, Chibi1 or Chibi2 are left out, and a repeated id is stored once.
     */
    private void saveModelIdsToPrefs() {
        SharedPreferences prefs = getSharedPreferences
                ("com.zenrevel.e1.livelyanimelive2dwallpaper",
                        Context.MODE_PRIVATE);
        Set<String> headModelIds = new HashSet<>();
        Set<String> chibi1Ids = new HashSet<>();
        Set<String> chibi2Ids = new HashSet<>();
        String type;
        for (StoreItem model : models) {
            type = model.getType();
            switch (type) {
                case "HeadModel":
                    headModelIds.add(model.getId());
                    break;
                case "Chibi1":
                    chibi1Ids.add(model.getId());
                    break;
                case "Chibi2":
                    chibi2Ids.add(model.getId());
                    break;
            }
        }
        SharedPreferences.Editor editor;
        editor = prefs.edit();
        editor.putStringSet("headmodel", headModelIds);
        editor.putStringSet("chibi1", chibi1Ids);
        editor.putStringSet("chibi2", chibi2Ids);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the method returns before the data is persisted.
        editor.apply();
    }

    /**
     * Looks up the tapped item by adapter position and hands CharacterActivity its fields, the
     * position itself, the current model number and the inherited adShown flag. Request code 200
     * is what onActivityResult matches on.
     */
    public void openCharacterDetail(int position) {
        StoreItem model = adapter.getItem(position);
        Intent detailIntent = new Intent(activity, CharacterActivity.class);
        detailIntent.putExtra("model_id", model.getId()).putExtra("model_name", model.getName()).
                putExtra("premium", model.getPremium()).putExtra("coins_cost", model.getCoins()).
                putExtra("youtube_link", model.getYoutube()).putExtra("model_position", position)
                .putExtra("curr_model_no", currentModelNo).
                putExtra("thumb", model.getThumb()).putExtra("ad_shown", adShown);
        startActivityForResult(detailIntent, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only a successful result from the detail screen closes this list, forwarding the detail
        // screen's data as this activity's own result; a cancel leaves the list open.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_character_list);
        activity = this;
        currentModelNo = getIntent().getIntExtra("curr_model_no", -1);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.ModelList);
        charactersTabText = findViewById(R.id.musicTitlet);
        charactersTabText.setTextColor(ContextCompat.getColor(this,
                R.color.white));
        charactersTabText.setBackgroundResource(R.drawable.gradient);
        charactersTabText.setTypeface(null, Typeface.BOLD);

        imageLoader = ImageLoader.getInstance();
        recyclerView = findViewById(R.id.list_view);
        progressBar = findViewById(R.id.progressBarAcitityStore);
        // The task starts last because its onPostExecute uses progressBar and recyclerView, which
        // must already be bound here.
        new CharactersListActivity.ModelsLoadTask().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only after a successful load, so it may still be null here if the
        // download failed or is still running.
        if (adapter != null) {
            adapter.release();
        }
        adapter = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the grid on return from the detail screen; skipped while no adapter has been
        // built yet.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class ModelsLoadTask extends
            AsyncTask<Void, Integer, Boolean> {
        private ModelsLoadTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A fresh list is assigned each run, so the outer field points at the latest task's
            // results.
            CharactersListActivity.this.models = new ArrayList<>();
            // The base address comes from SlotStore.decryptSecret(), and the model catalogue is
            // read from models.json under it.
            String baseUrl = SlotStore.decryptSecret();
            String modelJSONAssetsURL = baseUrl + "/models.json";
            new StringBuilder().append("URL: ").append(modelJSONAssetsURL);
            try {
                JSONArray array = FileDownloader.downloadJsonArray(new URL(modelJSONAssetsURL));
                // An empty catalogue counts as a failure, the same as a network or parse error.
                if (array.length() == 0) {
                    return Boolean.valueOf(false);
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    StoreItem modelInfo = new StoreItem(jsonObject);
                    CharactersListActivity.this.models.add(modelInfo);
                }
                return Boolean.valueOf(true);
            } catch (IOException | JSONException exception) {
                exception.printStackTrace();
            }
            return Boolean.valueOf(false);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            progressBar.setVisibility(View.GONE);
            // result is never null here, since doInBackground returns a Boolean on every path.
            if (!result) {
                Snackbar.make(recyclerView, "Connection Error: Please Try Again Later", Snackbar.LENGTH_SHORT).show();
            } else {
                saveModelIdsToPrefs();
                // One column per 128 dp of screen width, rounded down: a 411 dp wide screen gives
                // 411 / 128 = 3 columns, a 360 dp one gives 2.
                int colNo = screenWidthDp(getApplicationContext()) / 128;
                new StringBuilder().append("SpanCount: ").append
                        (colNo);
                // Uses the existing ad request when there is one, otherwise createAdRequest()
                // supplies it.
                if (adRequest != null) {
                    adapter = new CharacterAdapter(CharactersListActivity.this.activity, imageLoader, CharactersListActivity.this.models, CharactersListActivity.this.adRequest, colNo);
                } else {
                    adapter = new CharacterAdapter(CharactersListActivity.this.activity, imageLoader, CharactersListActivity.this.models, createAdRequest(), colNo);
                }
                CharactersListActivity.this.recyclerView.setAdapter(adapter);
                final GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), colNo);
                // Cells the adapter marks as full-span fill the whole row; every other cell takes
                // one of the colNo columns.
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (CharactersListActivity.this.adapter.isFullSpanItem(position)) {
                            return colNo;
                        }
                        return 1;
                    }
                });
                CharactersListActivity.this.recyclerView.setLayoutManager(layoutManager);
            }
        }
    }
}
