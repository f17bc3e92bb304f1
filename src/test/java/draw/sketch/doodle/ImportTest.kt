/*
 * Checks the two ways images enter the current tab: the import menu and the photo menu. For the
 * import menu, the ACTION_GET_CONTENT result is served by PickerProvider from files that picked()
 * writes in the cache folder. For the photo menu, the test writes the capture itself through the
 * app's own output URI. Each import test registers the provider, launches the main screen and
 * hands back a picker result. The assertions then read the database rows, the image folder and the
 * current tab's item count.
 */
package draw.sketch.doodle

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A picker's content: files of the cache folder as content://test.picker/NAME, named NAME. */
class PickerProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Answers every query with one row whose display name is the URI's last segment, whatever
     * projection is asked for, so the importer sees names such as "two.JPG" with their extensions.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME))
        cursor.addRow(arrayOf(uri.lastPathSegment))
        return cursor
    }
    /**
     * Serves the file that picked() wrote under the same name, read-only; a URI with no such file
     * in the cache folder fails when opened.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    val app = RuntimeEnvironment.getApplication()
    val db = NewDBManager(app)

    /**
     * Writes "content of NAME" so a test can match each copied file to its source by content,
     * since the copies are stored under names the test does not choose.
     */
    fun picked(name: String): Uri {
        File(app.cacheDir, name).writeText("content of $name")
        return Uri.parse("content://test.picker/$name")
    }

    /**
     * Registers the provider under the authority that picked() URIs use, checks that the import
     * menu started ACTION_GET_CONTENT, and delivers data as that picker's RESULT_OK.
     */
    fun pick(data: Intent): ImageTabActivity {
        Robolectric.setupContentProvider(PickerProvider::class.java, "test.picker")
        val main = launchMainScreen().get()
        shadowOf(main).clickMenuItem(R.id.menu_import)
        val picker = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, data)
        return main
    }

    @Test
    fun twoPickedImagesLandInTheCurrentTab() {
        val clip = ClipData.newRawUri(null, picked("one.png"))
        clip.addItem(ClipData.Item(picked("two.JPG")))
        // Both URIs go in clipData, the form a multiple selection takes; the uppercase .JPG
        // extension is expected to pass as an image.
        val main = pick(Intent().apply { clipData = clip })
        val rows = db.loadFilesFromCursor(null)
        // "2" is the default tab's id, as StartTest asserts, so both rows land in the tab the
        // screen opens on.
        assertEquals(listOf("2", "2"), rows.map { it.parent })
        assertEquals(setOf("content of one.png", "content of two.JPG"),
                rows.map { File(Utils.getImageFolder(app), it.name).readText() }.toSet())
        assertEquals(2, itemCount(main))
    }

    @Test
    fun aPickedNonImageIsRefusedAndLeavesNothing() {
        // A single pick arrives in data rather than clipData; a .txt name is refused with
        // invalid_file and nothing is stored.
        val main = pick(Intent().setData(picked("notes.txt")))
        assertEquals(main.getString(R.string.invalid_file), lastError(main))
        assertTrue(db.filesList.isEmpty())
        assertEquals(0, Utils.getImageFolder(app)!!.listFiles()!!.size)
    }

    @Test
    fun aTakenPhotoLandsInTheCurrentTabAndACancelledOneIsRemoved() {
        val main = launchMainScreen().get()
        shadowOf(main).clickMenuItem(R.id.menu_photo)
        // The photo menu first asks for the camera permission; the test grants it and feeds the
        // grant back with the same request code, and only then is the camera intent started.
        assertEquals(main.PERMISSION_CAM, shadowOf(main).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        main.onRequestPermissionsResult(main.PERMISSION_CAM, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = shadowOf(main).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output URI belongs to the app's own authority, so the test writes three bytes to it
        // through the content resolver before answering RESULT_OK.
        assertEquals("draw.sketch.doodle", output.authority)
        app.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null)
        // mClickedFile holds the path of the photo just written; its file name becomes the only
        // database row.
        assertEquals(listOf(File(main.mClickedFile).name), db.filesList)
        assertEquals(1, itemCount(main))

        shadowOf(main).clickMenuItem(R.id.menu_photo)
        val cancelled = shadowOf(main).nextStartedActivity
        // The second capture's file already exists before the camera answers. A cancelled result
        // must delete it and leave the first photo's row as the only one.
        val photo = File(main.mClickedFile)
        assertTrue(photo.exists())
        shadowOf(main).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        assertFalse(photo.exists())
        assertEquals(1, db.filesList.size)
    }
}
