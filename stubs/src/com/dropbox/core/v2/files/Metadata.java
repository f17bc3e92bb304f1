/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.core:dropbox-core-sdk), whose server
 * cannot be reached here.
 */
package com.dropbox.core.v2.files;

public class Metadata {
    private final String mName;
    private final String mPathLower;

    public Metadata(String name, String pathLower) {
        mName = name;
        mPathLower = pathLower;
    }

    public String getName() {
        return mName;
    }

    public String getPathLower() {
        return mPathLower;
    }
}
