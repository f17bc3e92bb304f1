/*
 * Stand-in for the MoPub SDK (com.mopub:mopub-sdk), an ad service that is not served here.
 * Nothing loads it, so it is never ready; show() shows nothing.
 */
package com.mopub.mobileads;

public class MoPubInterstitial {
    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}
