// Stand-in for Android Image Cropper's CropImage: starts CropImageActivity under request code 203 and reads
// its answer (the cropped image's uri, or the error under result code 204).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    static final String SOURCE = "source", PADDING = "padding", ASPECT_X = "aspectX", ASPECT_Y = "aspectY",
            RESULT_URI = "resultUri", ERROR = "error";

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /** The answer held by the data intent of request 203, or null without one. */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult((Uri) data.getParcelableExtra(RESULT_URI),
                (Exception) data.getSerializableExtra(ERROR));
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        ActivityBuilder(Uri source) {
            intent.putExtra(SOURCE, source);
        }

        // the crop is made without a window on screen, so there are no guidelines to draw
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /** The share of each side left out of the crop window. */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float paddingRatio) {
            // Unchecked here; the library rejects a ratio below 0 or from 0.5 up when started.
            intent.putExtra(PADDING, paddingRatio);
            return this;
        }

        /** The aspect ratio of the crop, e.g. the screen's width and height. */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            intent.putExtra(ASPECT_X, aspectX).putExtra(ASPECT_Y, aspectY);
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(intent.setClass(activity, CropImageActivity.class), 203);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
