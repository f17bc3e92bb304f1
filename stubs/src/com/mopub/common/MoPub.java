/*
 * Stand-in for the MoPub SDK (com.mopub:mopub-sdk), an ad service that is not served here.
 * Initialising finishes at once, reported to the listener on the main thread.
 */
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {
    private static boolean sInitialized;

    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            sInitialized = true;
            listener.onInitializationFinished();
        });
    }

    public static boolean isSdkInitialized() {
        return sInitialized;
    }
}
