/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.core:dropbox-core-sdk), whose server
 * cannot be reached here. The stand-in's client needs no configuration.
 */
package com.dropbox.core;

import com.dropbox.core.http.OkHttp3Requestor;

public class DbxRequestConfig {
    public static Builder newBuilder(String clientIdentifier) {
        return new Builder();
    }

    public static class Builder {
        public Builder withHttpRequestor(OkHttp3Requestor requestor) {
            return this;
        }

        public DbxRequestConfig build() {
            return new DbxRequestConfig();
        }
    }
}
