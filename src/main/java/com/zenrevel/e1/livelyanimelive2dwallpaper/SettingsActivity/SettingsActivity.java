/*
 * Lets the user tune frame rate, walk speed, model quality, volume and sleep mode, all stored in
 * the app's shared preferences. onCreate loads each seek bar from its saved value, with defaults,
 * before attaching this activity as the bar listener. onProgressChanged only caches the value in a
 * field, and onStopTrackingTouch writes it to preferences when the finger lifts. A quality change
 * also marks textures as changed and downloads every saved model again.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.SettingsActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import app.wallpaper.core.ModelDownloader;
import app.wallpaper.core.SlotStore;

import com.zenrevel.e1.livelyanimelive2dwallpaper.BaseMenuActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import java.util.ArrayList;

import wallpaper.settings.SettingsAdapter;

public class SettingsActivity extends BaseMenuActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * These fields are written only by onProgressChanged and read in onStopTrackingTouch; they
     * stay 0 until a bar reports progress.
     */
    private int fpsLevel, volumeLevel, modelQuality, walkSpeed;
    private SharedPreferences prefs;
    /**
     * Holds one entry per available slot, with null for a slot that has no model saved.
     */
    private ArrayList modelNames = new ArrayList();
    private ListView modelListView;
    private SettingsAdapter modelAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427364);
        prefs = getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(2131689654);

        //Model list

        for (int i = 0; i < SlotStore.getSlotCount(this); i++) {
            modelNames.add(prefs.getString("model" + i, null));
        }

        //FPS Seekbar
        SeekBar fpsBar = findViewById(R.id.seek_bar_fps);
        // Defaults when nothing is saved are fps 3, walk speed 2, model quality 1 and volume 4.
        fpsBar.setProgress(prefs.getInt("fpsSetting", 3));
        fpsBar.setOnSeekBarChangeListener(this);

        //Walkspeed Seekbar
        SeekBar walkSpeedBar = findViewById(R.id.seek_bar_walk_speed);
        walkSpeedBar.setProgress(prefs.getInt("walkspeed", 2));
        walkSpeedBar.setOnSeekBarChangeListener(this);

        //Model quality Seekbar
        SeekBar modelQualityBar = findViewById(R.id.seek_bar_model_quality);
        modelQualityBar.setProgress(prefs.getInt("model_quality", 1));
        modelQualityBar.setOnSeekBarChangeListener(this);

        //Volume Seekbar
        SeekBar volumeSeekbar = findViewById(R.id.seek_bar_volume_level);
        volumeSeekbar.setProgress(prefs.getInt("volume", 4));
        volumeSeekbar.setOnSeekBarChangeListener(this);

        //Model List View
        modelListView = findViewById(R.id.model_listview);

        modelAdapter = new SettingsAdapter(this, ImageLoader.getInstance(), modelNames);
        modelListView.setAdapter(modelAdapter);

        Switch sleepSwitch = findViewById(R.id.switch_instant);
        // Unlike the seek bars, the sleep switch saves immediately on every change.
        sleepSwitch.setChecked(prefs.getBoolean("sleep_mode", false));
        sleepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("sleep_mode", isChecked).apply();
            }
        });

    }

    /**
     * Only caches the value for the bar that moved; nothing is saved until onStopTrackingTouch.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        switch (seekBar.getId()) {
            case R.id.seek_bar_fps:
                fpsLevel = progress;
                break;
            case R.id.seek_bar_volume_level:
                volumeLevel = progress;
                break;
            case R.id.seek_bar_model_quality:
                modelQuality = progress;
                break;
            case R.id.seek_bar_walk_speed:
                walkSpeed = progress;
                break;
            default:
                break;
        }

    }


    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // A touch that did not move the thumb reported no change: store what the bar shows.
        onProgressChanged(seekBar, seekBar.getProgress(), true);

        switch (seekBar.getId()) {
            // Any bar not matched below, including the fps bar, is saved as fpsSetting.
            default:
                // save FPS level value to preferences
                prefs.edit().putInt("fpsSetting", fpsLevel).apply();
                break;
            case R.id.seek_bar_volume_level:
                prefs.edit().putInt("volume", volumeLevel).apply();
                break;
            case R.id.seek_bar_model_quality:
                // save model quality value to preferences
                prefs.edit().putInt("model_quality", modelQuality).apply();
                // The textureChanged flag is stored alongside the new quality, marking that model
                // textures now differ from the chosen level.
                prefs.edit().putBoolean("textureChanged", true).apply();
                ModelDownloader downloader = new ModelDownloader(this);
                downloader.release();
                // Each slot with a saved model is downloaded again at the new quality, and empty
                // slots are skipped; the completion callback ignores the result.
                for (int i = 0; i < modelNames.size(); i++) {
                    // After quality has been changed, download model textures of different quality
                    if (modelNames.get(i) != null) {
                        downloader.downloadModel((String) modelNames.get(i), new ModelDownloader.OnDownloadListener() {
                            @Override
                            public void onComplete(boolean success) {

                            }
                        });
                    }
                }
                break;
            case R.id.seek_bar_walk_speed:
                // save walking speed value to preferences
                prefs.edit().putInt("walkspeed", walkSpeed).apply();
                break;
        }

    }


}
