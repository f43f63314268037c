/*
 * Lets the user pick a wallpaper background, either from a built-in grid or from their own image,
 * and returns the choice to the calling screen as an activity result. Tapping a grid item opens
 * BgActivity for a preview. If that screen returns OK under request 300, the chosen name is sent
 * back with a "noncustom_" prefix. The custom button opens a system image picker, and its result
 * goes to a cropper locked to the screen's aspect ratio. The cropped image is saved in app-private
 * storage as a full background and a small icon, both named after the incoming slot number, and
 * "custom_" plus that number is returned.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zenrevel.e1.livelyanimelive2dwallpaper.BgActivities.BgActivity;

import java.io.File;
import java.io.FileOutputStream;

import app.wallpaper.core.UiTints;

public class BgListActivity extends BaseMenuActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private GridView bgGridView;
    private Button customBgButton;
    private BgAdapter adapter;
    private ImageLoader imageLoader;
    /**
     * Slot number from the "bg_position" extra, defaulting to 0. It names the saved custom files
     * and is passed on to the preview screen.
     */
    int bgPosition;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bg_selec);
        bgPosition = getIntent().getIntExtra("bg_position", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.selectBackground);

        bgGridView = findViewById(R.id.bg_gridView);

        customBgButton = findViewById(R.id.customBgButton);
        // Removing the transformation method keeps the button label in its written case instead of
        // the theme's all-caps form.
        customBgButton.setTransformationMethod(null);
        customBgButton.setOnClickListener(this);
        UiTints.tintButton(this, customBgButton, R.color.colorGreenButton);

        imageLoader = ImageLoader.getInstance();
        adapter = new BgAdapter(BgListActivity.this, imageLoader);

        bgGridView.setAdapter(adapter);
        bgGridView.setOnItemClickListener(this);
        bgGridView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        view.setSelected(true);
        String bgToBeSet = adapter.getBgName(position);
        Intent intent = new Intent(BgListActivity.this, BgActivity.class);
        intent.putExtra("bg_number", bgToBeSet)
                .putExtra("ad_shown", adShown)
                .putExtra("selected_position", bgPosition);
        // The preview answers under request 300, which is handled first in onActivityResult.
        startActivityForResult(intent, 300);
    }

    @Override
    public void onClick(View view) {
            // let the user pick an image file
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Only customBgButton registers this listener, so every click here starts the picker.
            // Its answer comes back under request 1.
            startActivityForResult(Intent.createChooser(intent,
                    "Select Picture"), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 300 && resultCode == RESULT_OK) {
            System.gc();
            String bgNumber = data.getStringExtra("bg_number");
            Intent returnIntent = new Intent();
            returnIntent.putExtra("bg_ToBeSet_name", "noncustom_" + bgNumber);
            resultHandled = true;
            setResult(RESULT_OK, returnIntent);
            finish();
        }
        // Screen size is read for every result. From API 17 the real metrics include the system
        // bars, so the crop ratio and saved sizes follow the whole display rather than the app
        // window.
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        else getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidthPx = metrics.widthPixels;
        int screenHeightPx = metrics.heightPixels;
        Log.d("SCREEN_SIZE: ", "x: " + screenWidthPx + " y: " + screenHeightPx);

        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Passing the screen width and height as the aspect ratio fixes the crop frame to
            // screen proportions. For example, 1080x1920 gives a 9:16 frame, so the later stretch
            // to screen size barely distorts the picture.
            CropImage.activity(data.getData()).setGuidelines(CropImageView.Guidelines.ON).setInitialCropWindowPaddingRatio(0F).setAspectRatio(screenWidthPx, screenHeightPx).start(BgListActivity.this);
        }

        // result of the crop activity
        if (requestCode == 203) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                prefs = getSharedPreferences(
                        "com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
                // A missing flag counts as false, which selects the fixed square sizes below.
                boolean suppNPOT = prefs.getBoolean("suppNPOT", false);

                Uri result_uri = result.getUri();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inScaled = false;

                try {
                    // ARGB_8888 with inScaled off decodes the crop at its own pixel size, with no
                    // density scaling.
                    Bitmap bitmap_texture = BitmapFactory.decodeStream(
                            getContentResolver().openInputStream(result_uri), null, options);
                    File customFile = new File(this.getFilesDir(), "custom_" + bgPosition);
                    File customIconFile = new File(this.getFilesDir(), "custom_icon_" + bgPosition);
                    // Any earlier image for the same slot is removed, so each slot holds one
                    // background and one icon.
                    if (customFile.exists()) {
                        customFile.delete();
                    }
                    if (customIconFile.exists()) {
                         customIconFile.delete();
                    }
                    FileOutputStream customOutputStream = new FileOutputStream(customFile);
                    FileOutputStream customIconOutputStream = new FileOutputStream(customIconFile);

                    // icon
                    Bitmap icon ;
                    // The icon is 171x96 in landscape and 96x171 in portrait, saved as JPEG at
                    // quality 90.
                    if (screenWidthPx > screenHeightPx){
                        icon = Bitmap.createScaledBitmap(bitmap_texture, 171, 96, true);
                        icon.compress(Bitmap.CompressFormat.JPEG, 90, customIconOutputStream);
                    } else {
                        icon = Bitmap.createScaledBitmap(bitmap_texture, 96, 171, true);
                        icon.compress(Bitmap.CompressFormat.JPEG, 90, customIconOutputStream);
                    }


                    // bg
                    Bitmap bg;
                    // Without the flag the background becomes a square. Landscape screens taller
                    // than 1199 px and portrait screens wider than 1399 px get 2048x2048, and all
                    // others get 1024x1024. For example, a 1080x1920 phone gets 1024 and a
                    // 2560x1600 tablet gets 2048. With the flag, the image is stretched to the
                    // exact screen size.
                    if (!suppNPOT) {
                        if (screenWidthPx > screenHeightPx) {
                            if (screenHeightPx > 1199){
                                 bg = Bitmap.createScaledBitmap(bitmap_texture,2048, 2048, true);
                            } else bg = scaleBitmap(bitmap_texture, 1024, 1024
                            );
                        }
                        else {
                            if (screenWidthPx > 1399){
                                bg = Bitmap.createScaledBitmap(bitmap_texture,2048, 2048, true);
                            } else bg = scaleBitmap(bitmap_texture, 1024, 1024
                            );
                        }
                    } else {
                        bg = scaleBitmap(bitmap_texture, screenWidthPx, screenHeightPx);
                    }
                    // PNG ignores the quality argument, so the background is stored without loss.
                    bg.compress(Bitmap.CompressFormat.PNG, 100, customOutputStream);

                    // The streams are flushed and closed before the result is set, so the files
                    // are complete when the caller reads them.
                    customOutputStream.flush();
                    customIconOutputStream.flush();
                    customOutputStream.close();
                    customIconOutputStream.close();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("bg_ToBeSet_name", "custom_" + bgPosition).putExtra("ad_shown", adShown);
                    resultHandled = true;
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == 204) {
                // crop error
                Log.e("Crop Image: ", result.getError().toString());
            }
        }
    }

    /**
     * Stretches the whole source to exactly newWidth by newHeight, scaling each axis on its own,
     * so the aspect ratio is not kept. The source is drawn centred on the target's middle and
     * scaled about that point. For example, a 540x960 source into 1024x1024 scales by about 1.896
     * by 1.067 and is drawn at (242, 32). After scaling it covers 0 to 1024 on both axes.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float scaleX = newWidth / (float) bitmapToScale.getWidth();
        float scaleY = newHeight / (float) bitmapToScale.getHeight();
        float pivotX = newWidth / 2f;
        float pivotY = newHeight / 2f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(newBitmap);
        canvas.setMatrix(scaleMatrix);
        // The filter flag smooths the pixels while the bitmap is scaled.
        canvas.drawBitmap(bitmapToScale, pivotX - bitmapToScale.getWidth() / 2, pivotY - bitmapToScale.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return newBitmap;
    }
}
