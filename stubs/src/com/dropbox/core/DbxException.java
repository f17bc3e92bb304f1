/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.core:dropbox-core-sdk), whose server
 * cannot be reached here.
 */
package com.dropbox.core;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }
}
