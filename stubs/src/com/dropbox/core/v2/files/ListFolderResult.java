/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.core:dropbox-core-sdk), whose server
 * cannot be reached here.
 */
package com.dropbox.core.v2.files;

import java.util.List;

public class ListFolderResult {
    private final List<Metadata> mEntries;

    public ListFolderResult(List<Metadata> entries) {
        mEntries = entries;
    }

    public List<Metadata> getEntries() {
        return mEntries;
    }
}
