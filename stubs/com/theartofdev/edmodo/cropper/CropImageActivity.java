// Stand-in for Android Image Cropper's CropImageActivity: decodes the picked image, cuts the largest centred window
// of the asked aspect from it (inside the asked padding), writes it as a PNG file and answers with its uri
// (RESULT_OK), or with the error under result code 204.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent answer = new Intent();
        try {
            Bitmap source;
            InputStream in = getContentResolver().openInputStream((Uri) request.getParcelableExtra(CropImage.SOURCE));
            try {
                source = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (source == null) {
                throw new IOException("not an image: " + request.getParcelableExtra(CropImage.SOURCE));
            }
            float padding = request.getFloatExtra(CropImage.PADDING, 0f);
            // The library uses the padding ratio only to place the first crop window, which the
            // user can then move. Here it fixes the crop: with padding 0.1, a 1000-pixel side
            // keeps 800.
            int width = Math.round(source.getWidth() * (1 - 2 * padding));
            int height = Math.round(source.getHeight() * (1 - 2 * padding));
            int aspectX = request.getIntExtra(CropImage.ASPECT_X, 0), aspectY = request.getIntExtra(CropImage.ASPECT_Y, 0);
            if (aspectX > 0 && aspectY > 0) {
                if ((long) width * aspectY > (long) height * aspectX) {
                    width = (int) ((long) height * aspectX / aspectY);
                } else {
                    height = (int) ((long) width * aspectY / aspectX);
                }
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                    (source.getHeight() - height) / 2, width, height);
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
            OutputStream out = new FileOutputStream(file);
            try {
                // This writes PNG at full quality, where the library's default output is JPEG at
                // quality 90.
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, answer.putExtra(CropImage.RESULT_URI, Uri.fromFile(file)));
        } catch (IOException | RuntimeException e) {
            setResult(204, answer.putExtra(CropImage.ERROR, e));
        }
        finish();
    }
}
