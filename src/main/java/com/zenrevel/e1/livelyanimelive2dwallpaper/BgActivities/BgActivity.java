/*
 * Shows a preview of one bundled background, picked by the string in the "bg_number" extra. That
 * string also titles the toolbar and selects the drawable named "pose_bg" plus the string.
 * Pressing the button hands the same string back to the caller with RESULT_OK and closes the
 * screen.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.BgActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.zenrevel.e1.livelyanimelive2dwallpaper.BaseMenuActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import app.wallpaper.core.UiTints;

public class BgActivity extends BaseMenuActivity implements View.OnClickListener {
    private ImageView bgImage;
    private Button setBgButton;
    private String bgNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bg);
        // The caller's number string is kept so the title, the drawable lookup and the returned
        // result all use the same value.
        bgNumber = getIntent().getStringExtra("bg_number");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("No. " + bgNumber);

        bgImage = findViewById(R.id.bg_pose);
        setBgButton = findViewById(R.id.setBuyButton);
        setBgButton.setOnClickListener(this);
        setBgButton.setTransformationMethod(null);
        UiTints.tintButton(this, setBgButton, R.color.colorAccent);
        // the pose drawable is looked up by its resource name
        bgImage.setImageResource(UiTints.getStaticIntField("pose_bg" + bgNumber, R.drawable.class));
    }

    @Override
    public void onClick(View v) {
        if (v == setBgButton) {
            Intent resultIntent = new Intent();
            // The result reports adShown as it was before this tap; the flag is set true only
            // afterwards.
            resultIntent.putExtra("bg_number", bgNumber).putExtra("ad_shown", adShown);
            adShown = true;
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }
}
