// Stand-in for Android Image Cropper's CropImageView: only its guideline modes, which CropImage's builder takes.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
