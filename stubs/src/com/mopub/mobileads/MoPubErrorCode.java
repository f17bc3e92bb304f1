/*
 * Stand-in for the MoPub SDK (com.mopub:mopub-sdk), an ad service that is not served here.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL(3);

    private final int mIntCode;

    MoPubErrorCode(int intCode) {
        mIntCode = intCode;
    }

    public int getIntCode() {
        return mIntCode;
    }
}
