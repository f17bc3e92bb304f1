/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.core:dropbox-core-sdk), whose server
 * cannot be reached here.
 */
package com.dropbox.core.v2.files;

import java.util.List;

public class ListFolderResult {
    private final List<Metadata> mEntries;
    private final boolean mHasMore;
    private final String mCursor;

    public ListFolderResult(List<Metadata> entries, boolean hasMore, String cursor) {
        mEntries = entries;
        mHasMore = hasMore;
        mCursor = cursor;
    }

    public List<Metadata> getEntries() {
        return mEntries;
    }

    public boolean getHasMore() {
        return mHasMore;
    }

    public String getCursor() {
        return mCursor;
    }
}
