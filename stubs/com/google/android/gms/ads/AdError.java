// Stand-in for Google Mobile Ads' AdError: the code of an ad error (AdRequest's ERROR_CODE_*).
package com.google.android.gms.ads;

public class AdError {
    private final int code;

    public AdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
