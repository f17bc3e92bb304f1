/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.core:dropbox-core-sdk), whose server
 * cannot be reached here. The stand-in's client makes no HTTP requests.
 */
package com.dropbox.core.http;

public class OkHttp3Requestor {
    public OkHttp3Requestor(Object client) {
    }

    public static Object defaultOkHttpClient() {
        return null;
    }
}
