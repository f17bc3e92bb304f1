/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), an ad service that is
 * not served here. A load answers on the main thread: success, or with the setting (system property)
 * ads.nofill=true, a failure with code 3 (no fill).
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * Answers on the main thread: the ad takes the outcome and hands back the listener to tell.
     */
    void deliver(final Outcome ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean filled = !Boolean.getBoolean("ads.nofill");
            AdListener listener = ad.loaded(filled);
            if (listener == null) return;
            if (filled) listener.onAdLoaded();
            else listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        });
    }

    interface Outcome {
        AdListener loaded(boolean filled);
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
