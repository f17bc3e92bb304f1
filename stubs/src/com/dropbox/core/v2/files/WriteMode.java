/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.core:dropbox-core-sdk), whose server
 * cannot be reached here. Its uploads always overwrite.
 */
package com.dropbox.core.v2.files;

public enum WriteMode {
    OVERWRITE
}
