// Stand-in for Google Mobile Ads' MobileAds: the SDK start-up; this plain stand-in has nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
