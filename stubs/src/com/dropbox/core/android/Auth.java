/*
 * Stand-in for the Dropbox Android sign-in (com.dropbox.core.android.Auth), which cannot be had
 * here. Starting the sign-in grants at once a token that names the account folder of the Dropbox
 * stand-in: the setting (system property) dropbox.account, by default "account".
 */
package com.dropbox.core.android;

import android.content.Context;

public class Auth {
    private static String sToken;

    public static void startOAuth2Authentication(Context context, String appKey) {
        sToken = System.getProperty("dropbox.account", "account");
    }

    public static String getOAuth2Token() {
        return sToken;
    }
}
