/*
 * Shows three link buttons, each of which opens an external web page in a viewer app. It inherits
 * the toolbar menu, tab navigation and ads from BaseMenuActivity.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.wallpaper.core.UiTints;

public class ContactsActivity extends BaseMenuActivity implements View.OnClickListener {
	private Button deviantArtButton;
	private Button pixivButton;
	private Button youtubeButton;

	/**
	 * Matches the buttons by identity. Any view that is neither the YouTube nor the DeviantArt
	 * button opens the Pixiv link. If no app can handle the link, a toast is shown and the
	 * activity is recreated.
	 */
	@Override
	public void onClick(final View v) {
		try {
			if (v == youtubeButton) {
				final Uri uri = Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else if (v == deviantArtButton) {
				final Uri uri = Uri.parse("http://example-artist.example/");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else {
				final Uri uri = Uri.parse("https://pixiv.me/example-artist");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}

		} catch (final ActivityNotFoundException e) {
			Toast.makeText(this, getString(2131689547), Toast.LENGTH_SHORT).show();
			recreate();
		}
	}

	/**
	 * The layout must provide a toolbar and all three buttons, since none of them is null-checked.
	 * Passing null to setTransformationMethod shows each label exactly as written instead of in
	 * the theme's transformed case.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131427360);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(2131689537);

		deviantArtButton = findViewById(R.id.button_deviantart);
		pixivButton = findViewById(R.id.button_pixiv);
		youtubeButton = findViewById(R.id.button_youtube);
		deviantArtButton.setOnClickListener(this);
		pixivButton.setOnClickListener(this);
		youtubeButton.setOnClickListener(this);
		deviantArtButton.setTransformationMethod(null);
		pixivButton.setTransformationMethod(null);
		youtubeButton.setTransformationMethod(null);
        UiTints.tintButton(this, deviantArtButton, 2131034165);
        UiTints.tintButton(this, pixivButton, 2131034165);
        UiTints.tintButton(this, youtubeButton, 2131034165);
	}
}
