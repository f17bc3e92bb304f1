/*
 * Runs a two-way Dropbox sync on a background thread. It lists the app root, downloads the remote
 * copy of the database into a temp folder, and merges that copy's folder and file records with the
 * local database by comparing modified and deletion timestamps. It uploads the local database when
 * anything differed or no backup existed, then reconciles attachment images and uploads a backup
 * time file. Callers set mContext and mDbxClient before execute(). searchForDB fills
 * mOnlineFilesList, which addOnlineFiles, syncAttachments and deleteUnwantedOnlineFiles later
 * read, so the listing must come first.
 */
package draw.sketch.doodle.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import draw.sketch.doodle.DeletedRecord;
import draw.sketch.doodle.ImageItem;
import draw.sketch.doodle.NewDBManager;
import draw.sketch.doodle.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * The Boolean returned by doInBackground reaches onPostExecute on the main thread, where it is
 * turned into a success or failure broadcast.
 */
public class DropboxSyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Each constant is used as an Intent action. The two result actions are sent only from
     * onPostExecute; the others report progress while doInBackground runs.
     */
    public static final String DB_SYNC_FAILED = "db_sync_failed";
    public static final String DB_SYNC_SUCCESS = "db_sync_success";
    /**
     * Attachment progress intents carry "total" and "current" int extras, so a receiver can show a
     * count such as 2 of 5.
     */
    public static final String DB_DOWNLOADING_ATTACHMENTS = "db_downloading_attachments";
    public static final String DB_UPLOADING_ATTACHMENTS = "db_uploading_attachments";
    public static final String DB_DOWNLOADING_DATA = "db_downloading_data";
    public static final String DB_UPLOADING_DATA = "db_uploading_data";
    /**
     * Assigned at the start of doInBackground; onPostExecute and the attachment methods use it, so
     * it is only valid once the task has started.
     */
    LocalBroadcastManager localBroadcastManager;
    public DbxClientV2 mDbxClient;
    /**
     * Holds the remote backup's metadata, or null when the listing had no entry named like the
     * local database. Null makes the task treat the run as a first upload.
     */
    public Metadata mDbFileId;
    /**
     * When false, the database is still merged and uploaded but attachment images are neither
     * transferred nor deleted on either side.
     */
    public boolean mCompleteSyncSelected = true;
    public Context mContext;

    /**
     * Keyed by entry name, so each name appears once. It never contains the database backup or the
     * time file, because searchForDB filters both out.
     */
    public HashMap<String, Metadata> mOnlineFilesList = new HashMap<>();

    @Override
    protected Boolean doInBackground(Void[] objects) {
        // Obtained here rather than in a constructor because mContext is only set by the caller
        // after construction.
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.sendBroadcast(new Intent(DB_DOWNLOADING_DATA));
        try {
            // All three flags start false. With no backup, only mDbFileId being null forces an
            // upload. An existing but unusable backup leaves both change flags false.
            boolean foldersChanged = false, filesChanged = false, validBackUpFile = false;
            // Throws DbxException if listing fails; the matching catch below returns false before
            // anything is downloaded or written.
            mDbFileId = searchForDB();
            SQLiteDatabase db;
            NewDBManager dbManager = new NewDBManager(mContext);
            File tempStorageDir = new File(mContext.getFilesDir(), "temp");
            // The temp folder lives in internal storage and holds both the downloaded database
            // copy and the time file before it is uploaded.
            if(!tempStorageDir.exists()) tempStorageDir.mkdirs();
            if(mDbFileId != null){
                Utils.Companion.log("downloading data file... ");

                Utils.Companion.log("temp storage folder " + tempStorageDir.getAbsolutePath());

                File tempDBFile = new File(tempStorageDir, NewDBManager.DATABASE_NAME);

                // FileOutputStream truncates any copy left from an earlier run, so the merge
                // always reads the freshly downloaded bytes.
                FileOutputStream dbFileOutPutStream = new FileOutputStream(tempDBFile);
                mDbxClient.files().download(mDbFileId.getPathLower()).download(dbFileOutPutStream);
                dbFileOutPutStream.close();
                // A download that is not a valid SQLite file throws here; setting db to null
                // routes it to the "failed to open" branch instead of failing the whole sync.
                try {
                    db = SQLiteDatabase.openDatabase(tempDBFile.getAbsolutePath(),null,SQLiteDatabase.OPEN_READONLY);
                } catch (SQLiteException ex) {
                    db = null;
                }
                if(db != null){
                    // The backup is merged only if it has the folders, files and deleted-records
                    // tables. Folders are merged before files, and both use the same dbManager.
                    validBackUpFile = verifyDb(db);
                    if(validBackUpFile) {
                        foldersChanged = syncFolders(db, dbManager);
                        filesChanged = syncFiles(db, dbManager);
                        // The uploading-data broadcast goes out only after a successful merge. A
                        // first upload reaches upload() without it.
                        localBroadcastManager.sendBroadcast(new Intent(DB_UPLOADING_DATA));
                    }
                    db.close();
                }else{
                    Utils.Companion.log("Failed to open online db...");
                }

            }

            // Without a usable backup there are no remote records, so attachments already in
            // Dropbox get local records instead of being deleted later as unreferenced.
            if(mDbFileId == null || !validBackUpFile) {
                addOnlineFiles();
            }

            Utils.Companion.log("File Change : " + filesChanged + " Folders Change : " + foldersChanged + "\nFirst Upload : "+(mDbFileId == null)+" Valid file : "+validBackUpFile);

            // Example: backup found and valid, and both merges report no difference, so the upload
            // is skipped. Any timestamp difference in either merge forces a full database upload.
            if(mDbFileId == null || filesChanged || foldersChanged) {
                upload();
            }else{
                Utils.Companion.log("No change in data - not uploading data");
            }

            if(mCompleteSyncSelected)
                syncAttachments(dbManager);
            else
                Utils.Companion.log("Not syncing attachments");

            // Gson writes BackupTime as a JSON object with one "time" field holding the current
            // epoch milliseconds.
            Gson gson = new GsonBuilder().create();
            File timeFile = new File(tempStorageDir, Utils.TIME_FILE);
            FileWriter fileWriter = new FileWriter(timeFile.getAbsolutePath());
            gson.toJson(new BackupTime(System.currentTimeMillis()), fileWriter);
            fileWriter.close();

            // Uploaded under the time file's own name at the app root. searchForDB skips that
            // name, so it is never treated as an attachment.
            createOrUpdateDriveFile(timeFile);

        } catch(FileNotFoundException ex){
            Utils.Companion.log("File not found exception : "+ex.getMessage());
            ex.printStackTrace();
            return false;
        } catch (DbxException ex) {
            Utils.Companion.log("DbxException : "+ex.getMessage());
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            Utils.Companion.log("IOException : "+ex.getMessage());
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread after doInBackground and converts the result into exactly one of
        // the two final broadcasts.
        Utils.Companion.log(success ? "Dropbox sync success" : "Dropbox sync failed");
        if(success)
            localBroadcastManager.sendBroadcast(new Intent(DB_SYNC_SUCCESS));
        else
            localBroadcastManager.sendBroadcast(new Intent(DB_SYNC_FAILED));
        super.onPostExecute(success);
    }

    /**
     * Compares remote entry names against the names returned by getFilesList. Each missing name
     * gets a new record with a random UUID id and the current time as both timestamps. Names
     * already present are skipped, so rerunning adds no duplicates.
     */
    void addOnlineFiles(){
        //no usable backup: register online files that are missing from the local db
        Set<String> onlineFiles = mOnlineFilesList.keySet();
        NewDBManager mgr = new NewDBManager(mContext);
        ArrayList<String> filesList = mgr.getFilesList();
        Iterator<String> iterator = onlineFiles.iterator();
        Metadata metadata = null;
        while (iterator.hasNext()) {
            String fileName = iterator.next();
            metadata = mOnlineFilesList.get(fileName);
            if (!filesList.contains(metadata.getName())) {
                Utils.Companion.log("adding online file : " + metadata.getName());
                mgr.addFile(UUID.randomUUID().toString(), metadata.getName(), "2", System.currentTimeMillis(), System.currentTimeMillis());
            }
        }
    }

    /**
     * Checks sqlite_master once for each required table. All three queries must return a row. Any
     * exception, such as one from a corrupt file, is logged and yields false rather than
     * propagating.
     */
    boolean verifyDb(SQLiteDatabase db){
        boolean validBackup = false;

        try {
            Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name =\"" + NewDBManager.TABLE_FOLDERS + "\"", null);
            Cursor cursor1 = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = \""+NewDBManager.TABLE_FILES+"\"",null);
            Cursor cursor2 = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = \""+NewDBManager.TABLE_DELETED_DOC+"\"",null);
            if (cursor != null && cursor.getCount() > 0 && cursor1 != null && cursor1.getCount() > 0 && cursor2 != null && cursor2.getCount() > 0) {
                validBackup = true;
                Utils.Companion.log("Valid db file..");
            }else{
                Utils.Companion.log("Could not find tables in online file.");
            }
            cursor.close();
            cursor1.close();
            cursor2.close();
        }catch(Exception ex){
            Utils.Companion.log("Invalid/corrupt db file : "+ex.getMessage());
        }
        return validBackup;
    }

    /**
     * Streams the local database file, found through getReadableDatabase's path, to the root under
     * the database name. A failed delete, for example when no remote copy exists yet, is ignored,
     * and the OVERWRITE upload still runs.
     */
    void upload() throws IOException, DbxException {
        Utils.Companion.log("Uploading database to Dropbox...");
        NewDBManager dbManager = new NewDBManager(mContext);
        FileInputStream inputStream = new FileInputStream(dbManager.getReadableDatabase().getPath());
        try {
            mDbxClient.files().delete("/" + NewDBManager.DATABASE_NAME);
        } catch(DbxException ex){
        }
        mDbxClient.files().uploadBuilder("/"+NewDBManager.DATABASE_NAME).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        inputStream.close();
    }

    /**
     * Uploads to the app root under the local file's name. OVERWRITE replaces an entry of the same
     * name, so this serves both new and changed files. Attachments and the time file both go
     * through here.
     */
    void createOrUpdateDriveFile(File file) throws IOException, DbxException {

        FileInputStream inputStream = new FileInputStream(file.getAbsolutePath());
        mDbxClient.files().uploadBuilder("/"+file.getName()).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        inputStream.close();
    }

    /**
     * The set of wanted attachments is the name of every local file record after the merge. Each
     * name ends in one of three cases: already on the device, only online (downloaded), or missing
     * in both places (logged only).
     */
    void syncAttachments(NewDBManager dbManager) throws IOException, DbxException {
        ArrayList<ImageItem> items = dbManager.loadFilesFromCursor(null);
        File imageFolder = Utils.Companion.getImageFolder(mContext);
        if(!imageFolder.exists())
            imageFolder.mkdirs();

        // Snapshot taken before downloading, so only files already present are checked for
        // deletion. listFiles returns null if the folder cannot be read; then none is deleted.
        File[] imagesOnSdCard = imageFolder.listFiles();
        if(imagesOnSdCard == null) imagesOnSdCard = new File[0];
        ArrayList<String> totalAttachmentsList = new ArrayList<>();
        HashMap<String, String> attachmentMap = new HashMap<>();
        ArrayList<String> toBeUploaded = new ArrayList<>();

        for(ImageItem item : items){
            totalAttachmentsList.add(item.name);
        }

        Utils.Companion.log("totalAttachments - " + totalAttachmentsList.size());

        for(String fileName : totalAttachmentsList){
            File file = new File(imageFolder, fileName);
            if(file.exists()) continue;
            else if(mOnlineFilesList.get(file.getName()) != null)
            {
                Metadata metadata = mOnlineFilesList.get(file.getName());
                // The key is the remote lower-case path used for the download call; the value is
                // the plain name used for the local file.
                attachmentMap.put(metadata.getPathLower(), metadata.getName());
            }
            else {
                Utils.Companion.log("Attachment missing in both places : "+file.getName());
            }
        }

        downloadAttachments(attachmentMap);

        //now upload the missing files if any
        for(String fileName : totalAttachmentsList){
            // Any name with no online entry is queued, including one missing on the device too.
            // uploadAttachments logs that case's FileNotFoundException and continues.
            if(mOnlineFilesList.get(fileName) == null)
                toBeUploaded.add(fileName);
        }

        uploadAttachments(toBeUploaded);


        // delete unwanted files
        for(File file : imagesOnSdCard){
            // Matching is by exact file name. Images downloaded above are not in the snapshot, so
            // they cannot be deleted in this pass.
            if(!totalAttachmentsList.contains(file.getName())) {
                file.delete();
            }
        }

        // Runs after uploads, so newly uploaded names are not in mOnlineFilesList and are not
        // considered for deletion.
        deleteUnwantedOnlineFiles(totalAttachmentsList);

    }

    /**
     * One Intent object is reused and its "current" extra is overwritten before each send.
     * Example: three entries broadcast current 1, 2 and 3 with total 3. Each download writes the
     * image folder entry named by the map value. The first DbxException or IOException stops the
     * loop and fails the sync.
     */
    void downloadAttachments(HashMap<String, String> attachmentMap) throws IOException, DbxException {
        Utils.Companion.log("Attachments to download : " + attachmentMap.size());
        File imageFolder = Utils.Companion.getImageFolder(mContext);
        int index = 0;
        Intent intent = new Intent(DB_DOWNLOADING_ATTACHMENTS);
        intent.putExtra("total", attachmentMap.size());
        for (String fileName : attachmentMap.keySet()) {
            intent.putExtra("current", ++index);
            localBroadcastManager.sendBroadcast(intent);
            String path = attachmentMap.get(fileName);
            Utils.Companion.log("Downloading file "+path+" "+index+" out of " + attachmentMap.size());
            File localImageFile = new File(imageFolder, path);
            File cipherFolder = mContext.getExternalFilesDir("cipher");
            FileOutputStream outputStream = new FileOutputStream(localImageFile);
            mDbxClient.files().download(fileName).download(outputStream);
            outputStream.close();
            Utils.Companion.log("Downloading success");
        }
    }

    void uploadAttachments(ArrayList<String> toBeUploaded) throws IOException, DbxException {
        Utils.Companion.log("Attachments to upload : " + toBeUploaded.size());
        File imageFolder = Utils.Companion.getImageFolder(mContext);
        // The counter starts at 1 and is incremented inside the log call after "current" is set,
        // so the broadcasts carry 1 to n like the download loop.
        int index = 1;
        Intent intent = new Intent(DB_UPLOADING_ATTACHMENTS);
        intent.putExtra("total", toBeUploaded.size());
        for (String name : toBeUploaded) {
            intent.putExtra("current", index);
            Utils.Companion.log("Uploading file - "+name+" "+(index++)+" out of " + toBeUploaded.size());
            localBroadcastManager.sendBroadcast(intent);
            File localImageFile = new File(imageFolder, name);
            File cipherFolder = mContext.getExternalFilesDir("cipher");
            // Only a missing local file is tolerated. Any other IOException or DbxException from
            // the upload propagates and fails the whole sync.
            try {
                createOrUpdateDriveFile(localImageFile);
            } catch (FileNotFoundException ex) {
                Utils.Companion.log("FileNotFoundException uploading file to Dropbox " + ex.getMessage());
                ex.printStackTrace();
            }
            Utils.Companion.log("Uploading success - " + name);
        }
    }

    /**
     * Deletes every remote entry whose name is not an attachment of a local file record. The
     * database and time file are never in mOnlineFilesList, so they are never deleted here. The
     * first failed delete aborts the remaining deletions.
     */
    void deleteUnwantedOnlineFiles(ArrayList<String> totalAttachmentsList) throws DbxException {
        // delete unwanted files
        for(String fileName : mOnlineFilesList.keySet()){
            if(!totalAttachmentsList.contains(fileName)) {
                Utils.Companion.log("delete online attachment: "+fileName);
                Metadata metadata = mOnlineFilesList.get(fileName);
                mDbxClient.files().delete(metadata.getPathLower());
            }
        }
    }

    /**
     * Splits a pipe-separated column into names: "a.png|b.png" gives [a.png, b.png]. Null gives an
     * empty list. An empty string makes nextToken throw; the exception is swallowed and the list
     * stays empty.
     */
    private ArrayList<String> loadAttachments(String column){
        ArrayList<String> list = new ArrayList<>();
        if(column != null) {
            StringTokenizer tokenizer = new StringTokenizer(column, "|");
            do {
                try {
                    String fileName = tokenizer.nextToken();
                    list.add(fileName);
                } catch (Exception e) {
                }
            } while (tokenizer.hasMoreTokens());
        }
        return list;
    }

    /**
     * Lists the Dropbox app root. The entry named like the local database is returned as the
     * backup. Every other entry except time.json goes into mOnlineFilesList keyed by its name. Every
     * page of the listing is read. If listing fails the DbxException is passed on and the sync
     * fails, so a backup that could not be seen is never replaced.
     */
    Metadata searchForDB() throws DbxException {
        Metadata dbFileFound = null;
        try {
            Utils.Companion.log("searching for backup...");
            ListFolderResult result  = mDbxClient.files().listFolder("");
            List<Metadata> entries = new ArrayList<>(result.getEntries());
            // listFolder returns results in pages. Following the cursor until getHasMore is false
            // keeps later entries from being missed, which would otherwise wrongly mark them for
            // deletion or upload.
            while (result.getHasMore()) {
                result = mDbxClient.files().listFolderContinue(result.getCursor());
                entries.addAll(result.getEntries());
            }
            Utils.Companion.log("file count : "+entries.size());

            Iterator<Metadata> iterator = entries.iterator();
            Metadata entry;

            while (iterator.hasNext()) {
                entry = iterator.next();
                if(NewDBManager.DATABASE_NAME.equals(entry.getName())) {
                    Utils.Companion.log("Found old backup...");
                    dbFileFound = entry;
                } else if(!Utils.TIME_FILE.equals(entry.getName())){
                    mOnlineFilesList.put(entry.getName(), entry);
                }
                Utils.Companion.log(String.format("Found file: %s\n", entry.getName()));
            }


        } catch (DbxException ex) {
            ex.printStackTrace();
            throw ex;
        }

        return dbFileFound;
    }

    /**
     * Merges folder records in three passes, matching by id. The first pass walks local folders: a
     * newer online version is queued, and a newer local one marks a local change. A local folder
     * absent online is queued for deletion only if the online deletion record is later than its
     * modified time. Otherwise it is local-only and marks a change. Example: local modified 100,
     * online 150 queues the online record. Equal timestamps change nothing. The result is true
     * whenever the databases differ, which triggers the upload.
     */
    boolean syncFolders(SQLiteDatabase db, NewDBManager dbManager){
        boolean onlineDocsChanged = false;
        boolean localDocsChanged = false;

        ArrayList<ImageItem> imageItemsToSync = new ArrayList<>();
        ArrayList<ImageItem> deletedItemsToSync = new ArrayList<>();

        if(db != null) {
            ArrayList<ImageItem> onlineDocsList = dbManager.loadFoldersFromCursor(db);
            Utils.Companion.log("no. of docs online : " + onlineDocsList.size());
            ArrayList<DeletedRecord> deletedDocsList = dbManager.loadDeletedItemsFromCursor(db, 0);
            Utils.Companion.log("no. of docs deleted online : " + deletedDocsList.size());
            ArrayList<ImageItem> localDocsList = dbManager.loadFolders();
            Utils.Companion.log("no. of local docs : " + localDocsList.size());
            ArrayList<DeletedRecord> localDeletedDocsList = dbManager.loadDeletedItemsFromCursor(null,0);
            Utils.Companion.log("no. of docs deleted locally : " + localDeletedDocsList.size());

            for (ImageItem item : localDocsList) {
                boolean foundInOnlineRecords = false;
                for (ImageItem onlineItem : onlineDocsList) {
                    if(TextUtils.equals(onlineItem.id, item.id)){
                        if(onlineItem.modified > item.modified){
                            Utils.Companion.log("online doc updated recently : "+onlineItem.id+" - "+onlineItem.name);
                            imageItemsToSync.add(onlineItem);
                            onlineDocsChanged = true;
                        }

                        if(item.modified > onlineItem.modified)
                            localDocsChanged = true;
                        foundInOnlineRecords = true;
                    }
                }

                if(!foundInOnlineRecords){
                    //check if it has been deleted in online records
                    for(DeletedRecord deletedRecord : deletedDocsList){
                        if(TextUtils.equals(deletedRecord.mRecordId, item.id)) {
                            // Example: deleted online at 200 but modified locally at 250, so the
                            // folder is kept. Since foundInOnlineRecords stays false, the local
                            // change flag forces an upload that carries the folder back online.
                            if(deletedRecord.mDeleted > item.modified) {
                                deletedItemsToSync.add(item);
                                Utils.Companion.log("online doc deleted recently : " + deletedRecord.mRecordId);
                                foundInOnlineRecords = true;
                                onlineDocsChanged = true;
                            }
                        }
                    }
                }

                if(!foundInOnlineRecords)
                    localDocsChanged = true;
            }

            //find out docs that are online but not on local
            for (ImageItem onlineItem : onlineDocsList) {
                boolean foundInLocalDocsList = false;
                for (ImageItem item : localDocsList) {
                    if (TextUtils.equals(onlineItem.id, item.id)) {
                        Utils.Companion.log("doc found in both places : "+onlineItem.id+" - "+onlineItem.name);
                        foundInLocalDocsList = true;
                        //item found, all taken care of
                    }
                }

                // Second pass: an online-only folder is dropped if a local deletion record is
                // later than its modified time. That deletion counts as a local change so the
                // upload spreads it. Otherwise the folder is queued as new.
                if(!foundInLocalDocsList){
                    //check if it has been deleted in local records
                    boolean deletedLocally = false;
                    for(DeletedRecord deletedRecord : localDeletedDocsList){
                        if(TextUtils.equals(deletedRecord.mRecordId, onlineItem.id)){
                            if(deletedRecord.mDeleted > onlineItem.modified){
                                Utils.Companion.log("doc deleted locally  : "+onlineItem.id);
                                deletedLocally = true;
                                localDocsChanged = true;
                            }
                        }
                    }

                    if(!deletedLocally) {
                        imageItemsToSync.add(onlineItem);
                        Utils.Companion.log("new candidate doc : " + onlineItem.id);
                        onlineDocsChanged = true;
                    }
                }
            }

            //compare local deleted records with those of the online db
            for(DeletedRecord localDeletedRecord : localDeletedDocsList){
                boolean foundInOnlineList = false;
                for(DeletedRecord rec : deletedDocsList){
                    if (TextUtils.equals(rec.mRecordId, localDeletedRecord.mRecordId)) {
                        //record found in both places
                        if(localDeletedRecord.mDeleted != rec.mDeleted){
                            localDocsChanged = true;
                        }
                        foundInOnlineList = true;
                    }
                }

                if(!foundInOnlineList){
                    localDocsChanged = true;
                }
            }

            // Applies the queued additions and updates together with the queued deletions in one
            // call, after all comparisons have read the unmodified local lists.
            dbManager.syncDocs(imageItemsToSync, deletedItemsToSync);
        }

        return onlineDocsChanged || localDocsChanged;
    }

    /**
     * Applies the same three-pass merge as syncFolders to file records instead of folder records,
     * with identical timestamp rules. Queued changes go to dbManager.syncFiles. The records left
     * afterwards determine which attachments syncAttachments keeps.
     */
    boolean syncFiles(SQLiteDatabase db, NewDBManager dbManager){
        boolean onlineDocsChanged = false;
        boolean localDocsChanged = false;
        Utils.Companion.log("Syncing files....");
        ArrayList<ImageItem> imageItemsToSync = new ArrayList<>();
        ArrayList<ImageItem> deletedItemsToSync = new ArrayList<>();

        if(db != null) {
            ArrayList<ImageItem> onlineDocsList = dbManager.loadFilesFromCursor(db);
            Utils.Companion.log("no. of files online : " + onlineDocsList.size());
            ArrayList<DeletedRecord> deletedDocsList = dbManager.loadDeletedItemsFromCursor(db, 1);
            Utils.Companion.log("no. of files deleted online : " + deletedDocsList.size());
            ArrayList<ImageItem> localDocsList = dbManager.loadFilesFromCursor(null);
            Utils.Companion.log("no. of local files : " + localDocsList.size());
            ArrayList<DeletedRecord> localDeletedDocsList = dbManager.loadDeletedItemsFromCursor(null,1);
            Utils.Companion.log("no. of files deleted locally : " + localDeletedDocsList.size());

            for (ImageItem item : localDocsList) {
                boolean foundInOnlineRecords = false;
                for (ImageItem onlineItem : onlineDocsList) {
                    if(TextUtils.equals(onlineItem.id, item.id)){
                        if(onlineItem.modified > item.modified){
                            Utils.Companion.log("online file updated recently : "+onlineItem.id+" - "+onlineItem.name);
                            imageItemsToSync.add(onlineItem);
                            onlineDocsChanged = true;
                        }

                        if(item.modified > onlineItem.modified){
                            Utils.Companion.log("locally modified record : "+item.id);
                            localDocsChanged = true;
                        }
                        foundInOnlineRecords = true;
                    }
                }

                if(!foundInOnlineRecords){
                    //check if it has been deleted in online records
                    for(DeletedRecord deletedRecord : deletedDocsList){
                        if(TextUtils.equals(deletedRecord.mRecordId, item.id)) {
                            // A local file is removed only when the online deletion is newer than
                            // its last local edit. A later edit keeps it and forces an upload
                            // through localDocsChanged.
                            if(deletedRecord.mDeleted > item.modified) {
                                deletedItemsToSync.add(item);
                                Utils.Companion.log("online files deleted recently : " + deletedRecord.mRecordId);
                                foundInOnlineRecords = true;
                                onlineDocsChanged = true;
                            }
                        }
                    }
                }

                if(!foundInOnlineRecords)
                    localDocsChanged = true;
            }

            //find out files that are online but not on local
            for (ImageItem onlineItem : onlineDocsList) {
                boolean foundInLocalDocsList = false;
                for (ImageItem item : localDocsList) {
                    if (TextUtils.equals(onlineItem.id, item.id)) {
                        Utils.Companion.log("file found in both places : "+onlineItem.id+" - "+onlineItem.name);
                        foundInLocalDocsList = true;
                        //item found, all taken care of
                    }
                }

                if(!foundInLocalDocsList){
                    //check if it has been deleted in local records
                    boolean deletedLocally = false;
                    for(DeletedRecord deletedRecord : localDeletedDocsList){
                        if(TextUtils.equals(deletedRecord.mRecordId, onlineItem.id)){
                            // A local deletion newer than the online record's edit wins, so the
                            // file is not re-added and the upload sends the deletion online.
                            if(deletedRecord.mDeleted > onlineItem.modified){
                                Utils.Companion.log("files deleted locally  : "+onlineItem.id);
                                deletedLocally = true;
                                localDocsChanged = true;
                            }
                        }
                    }

                    if(!deletedLocally) {
                        imageItemsToSync.add(onlineItem);
                        Utils.Companion.log("new candidate file online : " + onlineItem.id);
                        onlineDocsChanged = true;
                    }
                }
            }

            //compare local deleted records with those of the online db
            for(DeletedRecord localDeletedRecord : localDeletedDocsList){
                boolean foundInOnlineList = false;
                for(DeletedRecord rec : deletedDocsList){
                    if (TextUtils.equals(rec.mRecordId, localDeletedRecord.mRecordId)) {
                        //record found in both places
                        if(localDeletedRecord.mDeleted != rec.mDeleted){
                            localDocsChanged = true;
                        }
                        foundInOnlineList = true;
                    }
                }

                if(!foundInOnlineList){
                    localDocsChanged = true;
                }
            }

            // Runs before syncAttachments reads loadFilesFromCursor(null), so attachment
            // reconciliation sees the merged file list.
            dbManager.syncFiles(imageItemsToSync, deletedItemsToSync);
        }

        return onlineDocsChanged || localDocsChanged;
    }

    /**
     * Serialized by Gson through its field name, producing {"time": <epoch millis>} in the
     * uploaded time file.
     */
    static class BackupTime{
        public long time = 0;
        BackupTime(long time){
            this.time = time;
        }
    }

}
