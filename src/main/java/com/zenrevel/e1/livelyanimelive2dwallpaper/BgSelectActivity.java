/*
 * Lets the user choose a wallpaper background for one slot, either from a bundled grid or from
 * their own picture. A grid tap opens BgActivity for a result, and the chosen name comes back as
 * "noncustom_" plus that name. The button instead opens a content picker, then a cropper locked to
 * the screen's aspect ratio. The crop is saved as a thumbnail and a resized background under names
 * built from the slot, and is returned as "custom_" plus the slot. Either success sets the result
 * and finishes.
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
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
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

public class BgSelectActivity extends BaseMenuActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Button customBgButton;
    private GridView bgGrid;
    private ImageLoader imageLoader;
    private BgAdapter bgAdapter;
    /**
     * Slot index from the "bg_position" extra, 0 when absent; it names the saved custom files, so
     * choosing again for one slot replaces that slot's files.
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

        bgGrid = findViewById(R.id.bg_gridView);

        customBgButton = findViewById(R.id.customBgButton);
        customBgButton.setTransformationMethod(null);
        customBgButton.setOnClickListener(this);
        UiTints.tintButton(this, customBgButton, R.color.colorGreenButton);

        imageLoader = ImageLoader.getInstance();
        bgAdapter = new BgAdapter(BgSelectActivity.this, imageLoader);
        bgGrid.setAdapter(bgAdapter);
        bgGrid.setOnItemClickListener(this);
        // Both flags are false, so image loading continues while the grid scrolls or flings.
        bgGrid.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        view.setSelected(true);
        String bgName = bgAdapter.getBgName(position);
        Intent intent = new Intent(this, BgActivity.class);
        intent.putExtra("bg_number", bgName).putExtra("ad_shown", adShown);
        // Request code 300 ties this launch to the first branch of onActivityResult, which
        // forwards the chosen name.
        startActivityForResult(intent, 300);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // finish() returns normally, so the method carries on past this block; the later checks
        // just don't match request code 300.
        if (requestCode == 300 && resultCode == RESULT_OK) {
            System.gc();
            String bgName = data.getStringExtra("bg_number");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("bg_ToBeSet_name", "noncustom_" + bgName);
            adShown = true;
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        // The screen size is read for every result but is used only to lock the crop aspect ratio
        // and to pick the output size of a custom background.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        Log.d("SCREEN_SIZE: ","x: "+size.x + " y: "+ size.y);

        if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri imageUri = data.getData();
            // A zero padding ratio starts the crop window as large as the locked aspect allows,
            // e.g. 1080:1920.
            CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON).setInitialCropWindowPaddingRatio(0.0F).setAspectRatio(size.x, size.y).start(this);
        }

        // The cropper delivers its outcome under request code 203, and the code treats result code
        // 204 as the cropper's error case.
        if (requestCode == 203) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {

                prefs = this.getSharedPreferences(
                        "com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
                // Defaults to false when the flag was never stored, which sends the image down a
                // power-of-two size path.
                boolean suppNpot = prefs.getBoolean("suppNPOT", false);
                Uri resultUri = result.getUri();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inScaled = false;
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(resultUri), null, options);

                    File bgFile = new File(getFilesDir(), "custom_" + bgPosition);
                    File iconFile = new File(getFilesDir(), "custom_icon_" + bgPosition);
                    // Earlier files for this slot are deleted before new streams open on the same
                    // names.
                    if (bgFile.exists()) {
                        bgFile.delete();
                    }
                    if (iconFile.exists()) {
                        iconFile.delete();
                    }

                    FileOutputStream bgStream = new FileOutputStream(bgFile);
                    FileOutputStream iconStream = new FileOutputStream(iconFile);

                    // The thumbnail is always 96x171 JPEG at quality 90, whatever size the crop
                    // has.
                    Bitmap iconBitmap = Bitmap.createScaledBitmap(bitmap,96,171,true);
                    iconBitmap.compress(Bitmap.CompressFormat.JPEG, 90, iconStream);

                    // without non-power-of-two support the background gets a power-of-two size
                    if(suppNpot){
                        // Example: with NPOT support on a 1080x1920 screen the image is redrawn at
                        // 1080x1920; without it, a 1600-wide screen gets 2048x2048 and a 1080-wide
                        // one gets 1024x1024.
                        bitmap = scaleBitmap(bitmap,size.x,size.y);
                    }else if(size.x>1400){
                        bitmap = Bitmap.createScaledBitmap(bitmap,2048,2048,true);
                    }else{
                        bitmap = scaleBitmap(bitmap,1024,1024);
                    }

                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bgStream);

                    bgStream.flush();
                    iconStream.flush();
                    bgStream.close();
                    iconStream.close();
                    Intent resultIntent = new Intent();
                    // The returned name matches the file just written, so the caller can find it
                    // in the files dir; adShown is reported as it was before being set true.
                    resultIntent.putExtra("bg_ToBeSet_name", "custom_" + bgPosition).putExtra("ad_shown", adShown);
                    adShown = true;
                    setResult(RESULT_OK, resultIntent);
                    finish();

                } catch (Exception e) {
                    // Any decode or write failure is only printed, so no result is set and the
                    // activity stays open.
                    e.printStackTrace();
                }

            } else if (resultCode == 204) {
                Log.e("Crop Image: ", result.getError().toString());
            }

        }
    }

    /**
     * Draws the source centred on the target's midpoint and scales about that point, so it
     * stretches to fill exactly newWidth by newHeight. Example: 1080x1920 into 1024x1024 gives
     * scales 0.948 and 0.533, pivot (512,512) and draw origin (-28,-448); the left edge maps to
     * 512-540*0.948=0 and the right edge to 512+540*0.948=1024.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float scaleX = newWidth / (float) bitmapToScale.getWidth();
        float scaleY = newHeight / (float) bitmapToScale.getHeight();
        float pivotX = newWidth / 2.0f;
        float pivotY = newHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(newBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmapToScale, pivotX - bitmapToScale.getWidth() / 2, pivotY - bitmapToScale.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return newBitmap;
    }
}
