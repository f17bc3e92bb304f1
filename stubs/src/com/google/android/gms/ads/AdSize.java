/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), an ad service that is
 * not served here. The adaptive size takes the standard banner height for the width: 50, 60 or
 * 90 dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int mHeight;

    AdSize(int height) {
        mHeight = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width < 468 ? 50 : width < 728 ? 60 : 90);
    }

    public int getHeight() {
        return mHeight;
    }
}
