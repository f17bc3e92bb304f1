/*
 * Keeps a local SQLite record of folders and files, each keyed by a text id, plus a deleted_doc
 * table of tombstones that note a removed id, its type (0 for a folder, 1 for a file) and when it
 * was removed. Single-row add, update and delete methods work through the helper's shared
 * connection, and each delete method also writes a tombstone, which loadDeletedItemsFromCursor can
 * later return. The sync methods apply a batch in two passes: first they upsert each updated item
 * and drop its tombstone, then they delete the removed items, tombstone them and close the
 * connection. The load methods read a whole table back into ImageItem or DeletedRecord lists, from
 * a database the caller passes or from the helper's own.
 */
package draw.sketch.doodle

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.util.ArrayList

/**
 * Opens a database file named by DATABASE_NAME at schema version 1; DATABASE_NAME is read when
 * each instance is constructed, so a change to it only affects helpers built afterwards.
 */
class NewDBManager (context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
    companion object {
        @JvmField val TABLE_MAP = "map"
        @JvmField val TABLE_FOLDERS = "folders"
        @JvmField val TABLE_FILES = "files"
        @JvmField val TABLE_DELETED_DOC = "deleted_doc"
        /**
         * Mutable, and set to the same text as TABLE_FOLDERS, so the database file and the folders
         * table share one name.
         */
        @JvmField var DATABASE_NAME = TABLE_FOLDERS

        @JvmField val COLUMN_ID = "_id"
        @JvmField val COLUMN_NAME = "name"
        @JvmField val COLUMN_PARENT = "parent"
        @JvmField val COLUMN_PATH = "path"
        @JvmField val COLUMN_ADDED = "added"
        @JvmField val COLUMN_MODIFIED = "modified"
        @JvmField val COLUMN_DELETED = "deleted"
        @JvmField val COLUMN_POS = "position"
        @JvmField val COLUMN_SIZE = "size"
        @JvmField val COLUMN_TYPE = "type"
        @JvmField val COLUMN_FILES = "files"
    }

    /**
     * Runs once, when the database file is first created. Ids are TEXT primary keys, so a second
     * insert of the same id into one table is refused rather than adding a row. Only folders has a
     * files column, and only deleted_doc has type and deleted.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase?) {
        sqLiteDatabase?.execSQL("create table $TABLE_FOLDERS($COLUMN_ID TEXT PRIMARY KEY,$COLUMN_NAME TEXT,$COLUMN_PARENT TEXT,$COLUMN_FILES TEXT,$COLUMN_MODIFIED LONG,$COLUMN_ADDED LONG)")
        sqLiteDatabase?.execSQL("create table $TABLE_FILES($COLUMN_ID TEXT PRIMARY KEY,$COLUMN_NAME TEXT,$COLUMN_PARENT TEXT,$COLUMN_MODIFIED LONG,$COLUMN_ADDED LONG)")
        sqLiteDatabase?.execSQL("create table $TABLE_DELETED_DOC($COLUMN_ID TEXT PRIMARY KEY,$COLUMN_TYPE INTEGER,$COLUMN_DELETED LONG)")
    }

    /**
     * Left empty; the helper is built with version 1, so this is not called for databases created
     * at that version.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Inserts a top-level folder: parent is always stored as an empty string and added is not
     * written, so it stays null. Returns the new row id, or -1 when the insert fails, for example
     * because the id already exists; the nullable type comes only from the safe call.
     */
    fun addFolder(item: ImageItem): Long? {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_ID, item.id)
        contentValues.put(COLUMN_NAME, item.name)
        contentValues.put(COLUMN_PARENT, "")
        contentValues.put(COLUMN_MODIFIED, item.modified)
        contentValues.put(COLUMN_FILES, item.files)
        return this.readableDatabase?.insert(TABLE_FOLDERS, null, contentValues)
    }

    /**
     * Unlike addFolder, keeps the item's parent and added time; it gives the same -1 result on a
     * duplicate id.
     */
    fun addFile(item: ImageItem): Long? {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_ID, item.id)
        contentValues.put(COLUMN_NAME, item.name)
        contentValues.put(COLUMN_MODIFIED, item.modified)
        contentValues.put(COLUMN_PARENT, item.parent)
        contentValues.put(COLUMN_ADDED, item.added)
        return this.readableDatabase?.insert(TABLE_FILES, null, contentValues)
    }

    /**
     * Same insert as the ImageItem overload, for callers that hold the fields separately.
     */
    fun addFile(id: String, name: String, parent: String, modified: Long, added: Long): Long? {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_ID, id)
        contentValues.put(COLUMN_NAME, name)
        contentValues.put(COLUMN_MODIFIED, modified)
        contentValues.put(COLUMN_PARENT, parent)
        contentValues.put(COLUMN_ADDED, added)
        return this.readableDatabase?.insert(TABLE_FILES, null, contentValues)
    }

    /**
     * The insert result is dropped, so when an id already has a tombstone the new one is not added
     * and the earlier deletion time stays.
     */
    fun addDeleted(id: String, type: Int, deletedTime: Long) {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_ID, id)
        contentValues.put(COLUMN_TYPE, type)
        contentValues.put(COLUMN_DELETED, deletedTime)
        this.readableDatabase?.insert(TABLE_DELETED_DOC, null, contentValues)
    }

    fun deleteFolder(id: String) {
        this.readableDatabase?.delete(TABLE_FOLDERS, "$COLUMN_ID = ?", arrayOf(id))
        // Type 0 marks a folder, matching the itemType that loadFoldersFromCursor assigns; the
        // tombstone is written even when no folder row matched the id.
        addDeleted(id, 0, System.currentTimeMillis())
    }

    fun deleteFile(id: String) {
        this.readableDatabase?.delete(TABLE_FILES, "$COLUMN_ID = ?", arrayOf(id))
        // Type 1 marks a file, matching the itemType that loadFilesFromCursor assigns.
        addDeleted(id, 1, System.currentTimeMillis())
    }

    /**
     * Upsert by id that writes name, parent (always empty) and modified, but not files or added.
     */
    fun updateFolder(item: ImageItem): Int? {
        var update: Int? = 0
        val contentValues = ContentValues()
        val strArr = arrayOf(item.id)
        contentValues.put(COLUMN_NAME, item.name)
        contentValues.put(COLUMN_PARENT, "")
        contentValues.put(COLUMN_MODIFIED, item.modified)
        update = this.readableDatabase?.update(TABLE_FOLDERS, contentValues, "$COLUMN_ID = ?", strArr)
        // No row matched: insert the values instead
        if (update == 0) {
            // The id is added only for the insert path, since the update's where clause already
            // selects by it. The update count is returned, so 0 tells the caller an insert was
            // attempted instead.
            contentValues.put(COLUMN_ID, item.id)
            this.readableDatabase?.insert(TABLE_FOLDERS, null, contentValues)
        }
        return update
    }

    /**
     * Names of every row in files, in ascending name order, as a new list; empty when the table
     * has no rows.
     */
    val filesList: ArrayList<String>
        get() {
            var i: Int? = null
            val query = this.readableDatabase?.query(TABLE_FILES, null, null, null, null, null, "$COLUMN_NAME ASC")
            if (query != null) {
                i = query.getColumnIndexOrThrow(COLUMN_NAME)
            }
            val files: ArrayList<String> = ArrayList()
            if (query != null && query.moveToFirst()) {
                do {
                    // i is set whenever query is non-null, and the loop only runs in that case, so
                    // the !! cannot throw here.
                    files.add(query.getString(i!!))
                } while (query.moveToNext())
            }
            query?.close()
            return files
        }

    /**
     * Same upsert pattern as updateFolder for the files table; parent comes from the item and
     * added is not written.
     */
    fun updateFile(item: ImageItem): Int? {
        var update: Int? = 0
        val contentValues = ContentValues()
        val strArr = arrayOf(item.id)
        contentValues.put(COLUMN_NAME, item.name)
        contentValues.put(COLUMN_PARENT, item.parent)
        contentValues.put(COLUMN_MODIFIED, item.modified)
        update = this.readableDatabase?.update(TABLE_FILES, contentValues, "$COLUMN_ID = ?", strArr)
        // No row matched: insert the values instead
        if (update == 0) {
            contentValues.put(COLUMN_ID, item.id)
            this.readableDatabase?.insert(TABLE_FILES, null, contentValues)
        }
        return update
    }

    /**
     * Matches on folder name, not id, so it returns true if any folder has exactly that name;
     * SQLite's default equality is case-sensitive.
     */
    fun isFolderPresent(name: String): Boolean {
        val strArr = arrayOf(name)
        val query = this.readableDatabase?.query(TABLE_FOLDERS, null, "$COLUMN_NAME = ?", strArr, null, null, null)
        var present: Boolean
        if (query == null || query.count <= 0) {
            present = false
        } else {
            present = true
        }
        query?.close()

        return present
    }

    fun syncDocs(toBeUpdated: ArrayList<ImageItem>, toBeDeleted: ArrayList<ImageItem>) {
        val db = writableDatabase
        var id: String
        // One ContentValues is reused for every item; each pass puts the same five keys, so the
        // previous item's values are overwritten and nothing carries over.
        val values = ContentValues()
        var where: String
        for (sketchItem in toBeUpdated) {
            // Throws if an item has no id.
            id = sketchItem.id!!
            values.put(COLUMN_ID, sketchItem.id)
            values.put(COLUMN_NAME, sketchItem.name)
            values.put(COLUMN_PARENT, "")
            values.put(COLUMN_MODIFIED, sketchItem.modified)
            values.put(COLUMN_FILES, sketchItem.files)

            where = "$COLUMN_ID = ?"
            val upd = db.update(TABLE_FOLDERS, values, where, arrayOf(id))
            // No existing row: insert it and remove any tombstone with that id, whatever its type,
            // so an item that comes back is no longer listed as deleted.
            if (upd <= 0) {
                db.insert(TABLE_FOLDERS, null, values)
                db.delete(TABLE_DELETED_DOC, where, arrayOf(id))
            }
        }

        // Runs after all updates, so an item in both lists ends up deleted. For example, id a is
        // upserted and its tombstone dropped, then its row is removed and a fresh tombstone with
        // the current time is inserted.
        for (sketchItem in toBeDeleted) {
            where = "$COLUMN_ID = ?"
            db.delete(TABLE_FOLDERS, where, arrayOf(sketchItem.id.toString()))
            val dValues = ContentValues()
            dValues.put(COLUMN_ID, sketchItem.id)
            // The tombstone type comes from the item's itemType rather than a fixed 0.
            dValues.put(COLUMN_TYPE, sketchItem.itemType)
            dValues.put(COLUMN_DELETED, System.currentTimeMillis())
            db.insert(TABLE_DELETED_DOC, null, dValues)
        }

        // Closes the helper's shared connection; later calls reopen it through readableDatabase or
        // writableDatabase.
        db.close()
    }

    fun loadFolders(): ArrayList<ImageItem> {
        return loadFoldersFromCursor(readableDatabase)
    }

    /**
     * Reads every folder row ordered by name, from db when one is given or from the helper's own
     * database when db is null. getColumnIndexOrThrow throws IllegalArgumentException when a
     * column is missing, so db must have the folders schema from onCreate.
     */
    fun loadFoldersFromCursor(db: SQLiteDatabase?): ArrayList<ImageItem> {
        val fItms: ArrayList<ImageItem> = ArrayList()
        val cursor: Cursor?
        if (db == null) {
            cursor = this.readableDatabase?.query(
                TABLE_FOLDERS, null, null, null, null, null, "$COLUMN_NAME ASC"
            )
        } else {
            cursor = db.query(TABLE_FOLDERS, null, null, null, null, null, "$COLUMN_NAME ASC")
        }
        val idIndex = cursor?.getColumnIndexOrThrow(COLUMN_ID)
        val nameIndex = cursor?.getColumnIndexOrThrow(COLUMN_NAME)
        val modiInx = cursor?.getColumnIndexOrThrow(COLUMN_MODIFIED)
        val parentIndex = cursor?.getColumnIndexOrThrow(COLUMN_PARENT)
        val filesIndex = cursor?.getColumnIndexOrThrow(COLUMN_FILES)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val imageItem = ImageItem()
                imageItem.id = cursor.getString(idIndex!!)
                // A null id is turned into an empty string, so this list never holds an item with
                // a null id.
                if (imageItem.id == null) {
                    imageItem.id = ""
                }
                imageItem.name = cursor.getString(nameIndex!!)
                // Folders and files share ImageItem; itemType 0 is the same code deleteFolder
                // writes to tombstones.
                imageItem.itemType = 0
                imageItem.modified = cursor.getLong(modiInx!!)
                imageItem.files = cursor.getString(filesIndex!!)
                fItms.add(imageItem)
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return fItms
    }

    /**
     * Same pattern as loadFoldersFromCursor for the files table; it also fills parent and added
     * and marks each item with itemType 1.
     */
    fun loadFilesFromCursor(db: SQLiteDatabase?): ArrayList<ImageItem> {
        val fItms: ArrayList<ImageItem> = ArrayList()
        val cursor: Cursor?
        if (db == null) {
            cursor = this.readableDatabase?.query(
                TABLE_FILES, null, null, null, null, null, "$COLUMN_NAME ASC"
            )
        } else {
            cursor = db.query(TABLE_FILES, null, null, null, null, null, "$COLUMN_NAME ASC")
        }
        val idIndex = cursor?.getColumnIndexOrThrow(COLUMN_ID)
        val nameIndex = cursor?.getColumnIndexOrThrow(COLUMN_NAME)
        val modiInx = cursor?.getColumnIndexOrThrow(COLUMN_MODIFIED)
        val addedInx = cursor?.getColumnIndexOrThrow(COLUMN_ADDED)
        val parentIndex = cursor?.getColumnIndexOrThrow(COLUMN_PARENT)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val imageItem = ImageItem()
                imageItem.id = cursor.getString(idIndex!!)
                if (imageItem.id == null) {
                    imageItem.id = ""
                }
                imageItem.name = cursor.getString(nameIndex!!)
                imageItem.parent = cursor.getString(parentIndex!!)
                imageItem.itemType = 1
                imageItem.modified = cursor.getLong(modiInx!!)
                imageItem.added = cursor.getLong(addedInx!!)
                fItms.add(imageItem)
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return fItms
    }

    /**
     * Returns the tombstones of one type, in no guaranteed order. The type is bound as text, but
     * the column has INTEGER affinity, so SQLite converts the argument before comparing. For
     * example, type 1 yields the rows written by deleteFile and by sync deletions of items whose
     * itemType is 1.
     */
    fun loadDeletedItemsFromCursor(db: SQLiteDatabase?, type: Int): ArrayList<DeletedRecord> {
        val records: ArrayList<DeletedRecord> = ArrayList()
        val cursor: Cursor?
        if (db == null) {
            cursor = this.readableDatabase?.query(
                TABLE_DELETED_DOC,
                null,
                "$COLUMN_TYPE = ?",
                arrayOf(type.toString()),
                null,
                null,
                null
            )
        } else {
            cursor = db.query(
                TABLE_DELETED_DOC, null, "$COLUMN_TYPE = ?",
                arrayOf(type.toString()), null, null, null
            )
        }

        val idIndex = cursor?.getColumnIndexOrThrow(COLUMN_ID)
        val typeIndex = cursor?.getColumnIndexOrThrow(COLUMN_TYPE)
        val deletedIndex = cursor?.getColumnIndexOrThrow(COLUMN_DELETED)

        if (cursor != null && cursor.moveToFirst()) {
            do {
                val dr = DeletedRecord()
                dr.mRecordId = cursor.getString(idIndex!!)
                dr.mDeleted = cursor.getLong(deletedIndex!!)
                dr.mType = cursor.getInt(typeIndex!!)
                records.add(dr)
            } while (cursor.moveToNext())
        }
        cursor?.close()

        return records
    }

    /**
     * File counterpart of syncDocs: it keeps the same update-then-delete order, tombstone handling
     * and closing of the connection, but it also stores parent and added and removes rows from
     * files.
     */
    fun syncFiles(toBeUpdated: ArrayList<ImageItem>, toBeDeleted: ArrayList<ImageItem>) {
        val db = writableDatabase
        var id: String
        val values = ContentValues()
        var where: String
        for (sketchItem in toBeUpdated) {
            id = sketchItem.id!!
            values.put(COLUMN_ID, sketchItem.id)
            values.put(COLUMN_NAME, sketchItem.name)
            values.put(COLUMN_PARENT, sketchItem.parent)
            values.put(COLUMN_MODIFIED, sketchItem.modified)
            values.put(COLUMN_ADDED, sketchItem.added)

            where = "$COLUMN_ID = ?"
            val upd = db.update(TABLE_FILES, values, where, arrayOf(id))
            if (upd <= 0) {
                db.insert(TABLE_FILES, null, values)
                db.delete(TABLE_DELETED_DOC, where, arrayOf(id))
            }
        }

        for (sketchItem in toBeDeleted) {
            where = "$COLUMN_ID = ?"
            db.delete(TABLE_FILES, where, arrayOf(sketchItem.id.toString()))
            val dValues = ContentValues()
            dValues.put(COLUMN_ID, sketchItem.id)
            dValues.put(COLUMN_TYPE, sketchItem.itemType)
            dValues.put(COLUMN_DELETED, System.currentTimeMillis())
            db.insert(TABLE_DELETED_DOC, null, dValues)
        }

        db.close()
    }
}
