/*
 * Runs each helper on a bare BaseActivity built by Robolectric or on the application, and checks
 * results in the images folder, the cache directory, started intents and dialogs. Each check also
 * covers an edge: a missing or non-image file, an empty name, an unknown extension, a size of
 * zero, a paused activity, a duplicate or unknown id. The database test runs against the app's own
 * tables, so its expected counts assume the tables start empty.
 */
package draw.sketch.doodle

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.mopub.mobileads.MoPubView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/** The public helpers of Utils, BaseActivity and NewDBManager, called on the app's own classes. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    val app = RuntimeEnvironment.getApplication()
    val folder = Utils.getImageFolder(app)!!

    fun activity(): BaseActivity {
        clearFileProviderCache()
        // setup runs the full create, start and resume sequence, so dialogs can be shown.
        return Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    }

    @Test
    fun filesAreCopiedMovedAndSized() {
        val src = File(folder, "a.png").apply { writeText("abc") }
        val copy = File(folder, "b.png").apply { writeText("a longer old content") }
        // The target's longer old content is replaced entirely, not overwritten in part.
        Utils.copyFile(src.path, copy.path)
        assertEquals("abc", copy.readText())
        val moved = File(folder, "c.png")
        Utils.moveFile(src, moved)
        assertFalse(src.exists())
        assertEquals("abc", moved.readText())
        // Moving a source that no longer exists leaves the target as it was.
        Utils.moveFile(src, moved)
        assertEquals("abc", moved.readText())
        // 1536 bytes gives "1.5 KB", 3 bytes gives "3 B", and zero gives a bare "0".
        assertEquals("1.5 KB", Utils.getFileSize(1536))
        assertEquals("3 B", Utils.getFileSize(moved.length()))
        assertEquals("0", Utils.getFileSize(0))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imagesAreScaledKeepingTheirAspectRatio() {
        val file = File(folder, "wide.png")
        val wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        wide.eraseColor(Color.BLUE)
        FileOutputStream(file).use { wide.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A 400x200 image fitted into 100x100 becomes 100x50; both helpers keep the 2:1 ratio.
        for (scaled in listOf(Utils.createScaledBitmap(file.path, 100, 100), activity().createScaledBitmap(file.path, 100, 100))) {
            assertEquals(100, scaled!!.width)
            assertEquals(50, scaled.height)
        }
        // A missing file and a text file with a .png name both give null.
        for (path in listOf(File(folder, "missing.png").path, File(folder, "notes.png").apply { writeText("notes") }.path)) {
            assertNull(Utils.createScaledBitmap(path, 100, 100))
            assertNull(activity().createScaledBitmap(path, 100, 100))
        }
    }

    @Test
    fun sizesFollowTheScreen() {
        val width = app.resources.displayMetrics.widthPixels
        // Items a third of the screen wide give 3 columns; items wider than the screen still give
        // 1, not 0.
        assertEquals(3, Utils.calculateColumnCount(app, width / 3))
        assertEquals(1, Utils.calculateColumnCount(app, width * 2))
        assertEquals(width / 2f, Utils.calculateItemsWidth(app, width / 2), 0.5f)
        // One dp is densityDpi / 160 pixels; Utils returns the float result, while BaseActivity
        // truncates it to an Int.
        val density = app.resources.displayMetrics.densityDpi / 160f
        assertEquals(10 * density, Utils.convertDpToPixel(10f, app), 0.01f)
        assertEquals((10 * density).toInt(), activity().convertDpToPixel(10f, app))
    }

    @Test
    fun mimeTypesAndTheShareAndViewIntentsGoThroughTheFileProvider() {
        val main = activity()
        assertEquals("image/png", main.getMimeType("a.png"))
        // An unknown extension and an empty name both give "" rather than null.
        assertEquals("", main.getMimeType("a.unknownext"))
        assertEquals("", main.getMimeType(""))
        val file = File(folder, "shared.png").apply { writeText("png") }
        main.shareFile(file.path, "image/png")
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI's authority is the app's package, and reading it through the content resolver
        // returns the file's bytes.
        assertEquals("draw.sketch.doodle", uri.authority)
        assertEquals("png", main.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
        main.viewFile(file.path)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The view intent uses the same URI and the type from getMimeType.
        assertEquals(uri, view.data)
        assertEquals("image/png", view.type)
    }

    @Test
    fun aFileIsWrittenToADocumentUri() {
        val main = activity()
        val source = File(folder, "doc.pdf").apply { writeText("%PDF") }
        val target = File(app.cacheDir, "out.pdf")
        assertTrue(main.writePdfToFile(source.path, Uri.fromFile(target)))
        assertEquals("%PDF", target.readText())
        // A missing source file and an empty path both give false.
        assertFalse(main.writePdfToFile(File(folder, "missing.pdf").path, Uri.fromFile(target)))
        assertFalse(main.writePdfToFile("", Uri.fromFile(target)))
    }

    @Test
    fun theErrorDialogRunsItsButtonsAndIsNotShownWhilePaused() {
        val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val main = controller.get()
        val pressed = ArrayList<String>()
        main.showError("T", "M", "Yes", DialogInterface.OnClickListener { _, _ -> pressed.add("yes") },
                "No", DialogInterface.OnClickListener { _, _ -> pressed.add("no") })
        confirmError(main)
        // A null positive listener is allowed; only the negative one is pressed here.
        main.showError("T", "M", "Yes", null, "No", DialogInterface.OnClickListener { _, _ -> pressed.add("no") })
        shadowOf(Looper.getMainLooper()).idle()
        // The AlertDialog is taken from the newest ErrorDialog fragment so its negative button can
        // be pressed directly.
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<BaseActivity.ErrorDialog>().last().dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("yes", "no"), pressed)
        // Once paused, showError shows no dialog.
        controller.pause()
        main.showError("paused", null)
        assertNull(lastError(main))
    }

    @Test
    fun permissionsAdsAndTheMoPubBanner() {
        val main = activity()
        // True means a request was made, with the given request code; once granted, no request is
        // made and false is returned.
        assertTrue(main.requestWritePermission(main.PERMISSION_WRITE_EXTERNAL))
        assertEquals(main.PERMISSION_WRITE_EXTERNAL, shadowOf(main).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertFalse(main.requestWritePermission(main.PERMISSION_WRITE_EXTERNAL))

        val tab = launchMainScreen().get()
        // Placement 0 attaches a MoPubView to the holder; removeAds empties the holder again.
        tab.initMopubAndRequest(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tab.mAdHolder.getChildAt(0) is MoPubView)
        tab.removeAds()
        assertEquals(0, tab.mAdHolder.childCount)
    }

    @Test
    fun databaseHelpers() {
        val db = NewDBManager(app)
        val tab = ImageItem()
        tab.id = "t"
        tab.name = "Trips"
        // The first insert returns row id 1; a second folder with the same id is refused with -1.
        assertEquals(1L, db.addFolder(tab))
        assertEquals(-1L, db.addFolder(tab))
        assertTrue(db.isFolderPresent("Trips"))
        assertFalse(db.isFolderPresent("trips"))
        db.addFile("2", "b.png", "t", 1, 1)
        db.addFile("1", "a.png", "t", 1, 1)
        // The names come back as a.png then b.png, although b.png was added first.
        assertEquals(listOf("a.png", "b.png"), db.filesList)
        // The first row is the one with id "1" (a.png), as the later list of b.png and c.png
        // shows.
        val file = db.loadFilesFromCursor(null)[0]
        file.name = "c.png"
        file.modified = 5
        assertEquals(1, db.updateFile(file))
        assertEquals(listOf("b.png", "c.png"), db.filesList)
        // Deleting the same id twice leaves one deleted-items entry, found with the argument 1 and
        // not with 0.
        db.deleteFile("2")
        db.deleteFile("2")
        assertEquals(1, db.loadDeletedItemsFromCursor(null, 1).size)
        assertEquals(0, db.loadDeletedItemsFromCursor(null, 0).size)

        tab.id = "w"
        tab.name = "Walks"
        // No folder has id "w", so no row is updated and 0 is returned, yet loadFolders then lists
        // "w" as well as "t".
        assertEquals(0, db.updateFolder(tab))
        assertEquals(listOf("t", "w"), db.loadFolders().map { it.id })
        file.id = "3"
        assertEquals(0, db.updateFile(file))
        // Likewise, updating with the unknown id "3" returns 0 and leaves a row "3" next to row
        // "1".
        assertEquals(setOf("1", "3"), db.loadFilesFromCursor(null).map { it.id }.toSet())
    }
}
