/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.core:dropbox-core-sdk), whose server
 * cannot be reached here. It does the real work on a folder of this machine: one folder per
 * access token (the account) under the setting (system property) dropbox.root, by default
 * <temp folder>/dropbox-stub. Paths name entries of that app folder; like Dropbox's lowercased
 * paths they match names whatever their case, and a missing path throws DbxException. A listing
 * comes in pages of at most dropbox.pagesize entries (default 2000), sorted by name; the cursor
 * of a page is the position where the next one starts.
 */
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DbxClientV2 {
    private final FilesRequests mFiles;

    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        String root = System.getProperty("dropbox.root", new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath());
        mFiles = new FilesRequests(new File(root, accessToken));
    }

    public FilesRequests files() {
        return mFiles;
    }

    public static class FilesRequests {
        private final File mFolder;

        public FilesRequests(File folder) {
            mFolder = folder;
            mFolder.mkdirs();
        }

        /**
         * The entry that a path names: an existing one whatever its case, else a new one.
         */
        private File resolve(String path) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            File[] files = mFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().equalsIgnoreCase(name)) return file;
                }
            }
            return new File(mFolder, name);
        }

        private File existing(String path) throws DbxException {
            File file = resolve(path);
            if (!file.exists()) throw new DbxException("path/not_found: " + path);
            return file;
        }

        private static Metadata metadata(File file) {
            return new Metadata(file.getName(), "/" + file.getName().toLowerCase());
        }

        /**
         * Lists the app folder (""): its first page.
         */
        public ListFolderResult listFolder(String path) throws DbxException {
            return listFolderContinue("0");
        }

        public ListFolderResult listFolderContinue(String cursor) throws DbxException {
            File[] files = mFolder.listFiles();
            Arrays.sort(files);
            int start = Integer.parseInt(cursor);
            int end = Math.min(files.length, start + Integer.getInteger("dropbox.pagesize", 2000));
            List<Metadata> entries = new ArrayList<>();
            for (int i = start; i < end; i++) {
                entries.add(metadata(files[i]));
            }
            return new ListFolderResult(entries, end < files.length, String.valueOf(end));
        }

        public Downloader download(String path) throws DbxException {
            return new Downloader(existing(path));
        }

        public Metadata delete(String path) throws DbxException {
            File file = existing(path);
            file.delete();
            return metadata(file);
        }

        public UploadBuilder uploadBuilder(String path) {
            return new UploadBuilder(resolve(path));
        }
    }

    public static class Downloader {
        private final File mFile;

        Downloader(File file) {
            mFile = file;
        }

        public Metadata download(OutputStream out) throws DbxException, IOException {
            Files.copy(mFile.toPath(), out);
            return FilesRequests.metadata(mFile);
        }
    }

    public static class UploadBuilder {
        private final File mFile;

        UploadBuilder(File file) {
            mFile = file;
        }

        public UploadBuilder withMode(WriteMode mode) {
            return this;
        }

        public Metadata uploadAndFinish(InputStream in) throws DbxException, IOException {
            Files.copy(in, mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return FilesRequests.metadata(mFile);
        }
    }
}
