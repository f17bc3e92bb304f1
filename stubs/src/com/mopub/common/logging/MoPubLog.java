/*
 * Stand-in for the MoPub SDK (com.mopub:mopub-sdk), an ad service that is not served here.
 */
package com.mopub.common.logging;

public class MoPubLog {
    public enum LogLevel {
        NONE
    }
}
