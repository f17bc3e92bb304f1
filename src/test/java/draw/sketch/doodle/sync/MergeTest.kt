/*
 * Tests how DropboxSyncTask merges a downloaded backup with the local database. syncFiles and
 * syncFolders take the backup as a read-only SQLiteDatabase and the local NewDBManager. They keep
 * the row with the later time and apply deletion records from either side; they return false when
 * both sides already match. backup() builds that other side with NewDBManager under the file name
 * "backup". The last three tests run the whole doInBackground against files placed under
 * "dropbox.root", covering an empty or corrupt backup and a paged or failing folder listing.
 */
package draw.sketch.doodle.sync

import android.database.sqlite.SQLiteDatabase
import com.dropbox.core.DbxException
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.ListFolderResult
import draw.sketch.doodle.ImageItem
import draw.sketch.doodle.NewDBManager
import draw.sketch.doodle.Utils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** DropboxSyncTask's merge of a downloaded backup into the local database. */
@RunWith(RobolectricTestRunner::class)
class MergeTest {
    @get:Rule
    val temp = TemporaryFolder()
    val app = RuntimeEnvironment.getApplication()
    val local = NewDBManager(app)

    /** A backup database built with NewDBManager under another name, opened as the task opens it. */
    fun backup(build: (NewDBManager) -> Unit): SQLiteDatabase {
        // DATABASE_NAME is switched so that build writes to the separate "backup" database instead
        // of the local one.
        NewDBManager.DATABASE_NAME = "backup"
        build(NewDBManager(app))
        NewDBManager.DATABASE_NAME = NewDBManager.TABLE_FOLDERS
        return SQLiteDatabase.openDatabase(app.getDatabasePath("backup").path, null, SQLiteDatabase.OPEN_READONLY)
    }

    fun folder(id: String, name: String, modified: Long): ImageItem {
        val item = ImageItem()
        item.id = id
        item.name = name
        item.modified = modified
        return item
    }

    /** Runs the sync task on the stand-in's folder of the account named "account". */
    fun sync(client: DbxClientV2 = DbxClientV2(DbxRequestConfig.newBuilder("test").build(), "account")): Boolean {
        val task = DropboxSyncTask()
        task.mContext = app
        task.mDbxClient = client
        return task.doInBackground()
    }

    fun localFiles() = NewDBManager(app).loadFilesFromCursor(null).associate { it.id to it.name }

    @Test
    fun filesMergeByModifiedTimeAndTombstones() {
        local.addFile("same", "same.png", "2", 5, 5)
        // Identical rows on both sides make syncFiles return false.
        assertFalse(DropboxSyncTask().syncFiles(backup { it.addFile("same", "same.png", "2", 5, 5) }, local))

        local.addFile("older", "older.png", "2", 5, 5)
        local.addFile("newer", "newer.png", "2", 9, 9)
        local.addFile("gone", "gone.png", "2", 5, 5)
        local.addFile("kept", "kept.png", "2", 5, 5)
        local.addDeleted("dropped", 1, 9)
        // Each row traces as follows. older is 5 locally and 7 in the backup, so the backup's name
        // online.png wins. newer is 9 locally against 6, so newer.png stays. gone's deletion at 8
        // beats its row at 5. kept's row at 5 outlives a deletion at 3. dropped's local deletion
        // at 9 blocks the backup's row at 4. new exists only in the backup and is added.
        val online = backup {
            it.addFile("older", "online.png", "2", 7, 5)
            it.addFile("newer", "stale.png", "2", 6, 6)
            it.addDeleted("gone", 1, 8)
            it.addDeleted("kept", 1, 3)
            it.addFile("dropped", "dropped.png", "2", 4, 4)
            it.addFile("new", "new.png", "2", 4, 4)
        }
        assertTrue(DropboxSyncTask().syncFiles(online, NewDBManager(app)))
        assertEquals(mapOf("same" to "same.png", "older" to "online.png", "newer" to "newer.png",
                "kept" to "kept.png", "new" to "new.png"), localFiles())
    }

    @Test
    fun aNewerLocalRowOnlyMarksTheBackupForUpload() {
        local.addFolder(folder("2", "Mine", 9))
        // The local folder is newer (9 against 6), so its name stays, yet the result is still
        // true.
        assertTrue(DropboxSyncTask().syncFolders(backup { it.addFolder(folder("2", "Theirs", 6)) }, local))
        assertEquals("Mine", NewDBManager(app).loadFolders().single().name)
    }

    @Test
    fun foldersMergeByModifiedTimeAndTombstones() {
        local.addFolder(folder("2", "Old name", 5))
        local.addFolder(folder("t", "Trips", 5))
        val online = backup {
            // The backup renames folder 2 at time 7, after the local 5, and deletes folder t at 8,
            // after its local 5.
            it.addFolder(folder("2", "New name", 7))
            it.addDeleted("t", 0, 8)
        }
        assertTrue(DropboxSyncTask().syncFolders(online, local))
        assertEquals(listOf("New name"), NewDBManager(app).loadFolders().map { it.name })
    }

    @Test
    fun anInvalidBackupLeavesLocalDataAndRegistersOnlineImages() {
        System.setProperty("dropbox.root", temp.root.path)
        val account = File(temp.root, "account").apply { mkdirs() }
        // An empty database file counts as invalid, so local folders and files stay and only the
        // online image is added.
        File(account, NewDBManager.DATABASE_NAME).writeText("")
        File(account, "online.png").writeText("online")
        local.addFolder(folder("2", "Sketches", 5))
        local.addFile("mine", "mine.png", "2", 5, 5)
        File(Utils.getImageFolder(app), "mine.png").writeText("mine")
        assertTrue(sync())
        assertEquals(listOf("Sketches"), NewDBManager(app).loadFolders().map { it.name })
        assertEquals(setOf("mine.png", "online.png"), localFiles().values.toSet())
        // The image found only online is registered in the default tab "2" and downloaded. The
        // local image is uploaded, and the empty database file is left at zero bytes.
        assertEquals(listOf("2", "2"), NewDBManager(app).loadFilesFromCursor(null).map { it.parent })
        assertEquals("online", File(Utils.getImageFolder(app), "online.png").readText())
        assertEquals("mine", File(account, "mine.png").readText())
        assertEquals(0, File(account, NewDBManager.DATABASE_NAME).length())
    }

    @Test
    fun aCorruptBackupCountsAsInvalid() {
        System.setProperty("dropbox.root", temp.root.path)
        val account = File(temp.root, "account").apply { mkdirs() }
        // A file with the database's name but not a database is handled like the empty one: the
        // sync still succeeds and the local row survives.
        File(account, NewDBManager.DATABASE_NAME).writeText("This is not a database file, but some text that has its name.".repeat(100))
        local.addFile("mine", "mine.png", "2", 5, 5)
        assertTrue(sync())
        assertEquals(mapOf("mine" to "mine.png"), localFiles())
    }

    @Test
    fun theWholeListingIsReadAndAFailedOneFailsTheSync() {
        System.setProperty("dropbox.root", temp.root.path)
        // With the page size set to 1, the listing of the database file and a.png spans more than
        // one page, so a.png is only found if every page is read.
        System.setProperty("dropbox.pagesize", "1")
        val account = File(temp.root, "account").apply { mkdirs() }
        backup { it.addFile("a", "a.png", "2", 5, 5) }.close()
        app.getDatabasePath("backup").copyTo(File(account, NewDBManager.DATABASE_NAME))
        File(account, "a.png").writeText("a")
        try {
            assertTrue(sync())
        } finally {
            System.clearProperty("dropbox.pagesize")
        }
        assertEquals(mapOf("a" to "a.png"), localFiles())
        assertEquals("a", File(Utils.getImageFolder(app), "a.png").readText())

        val backup = File(account, NewDBManager.DATABASE_NAME).readBytes()
        local.addFile("b", "b.png", "2", 5, 5)
        // A listing that throws makes doInBackground return false. The account's database file
        // stays byte for byte as before, even though b was added locally.
        assertFalse(sync(object : DbxClientV2(DbxRequestConfig.newBuilder("test").build(), "account") {
            override fun files() = object : FilesRequests(account) {
                override fun listFolder(path: String): ListFolderResult = throw DbxException("network error")
            }
        }))
        assertArrayEquals(backup, File(account, NewDBManager.DATABASE_NAME).readBytes())
    }
}
