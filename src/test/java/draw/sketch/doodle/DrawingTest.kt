/*
 * Exercises DrawingActivity through each screen that opens it (the main screen's button, the
 * pager's edit item and the gallery's button) and checks the saved image's pixels and the
 * files-table rows. Native graphics mode makes Robolectric render and encode bitmaps for real, so
 * pixel colours can be read back from the saved files.
 */
package draw.sketch.doodle

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingTest {
    val app = RuntimeEnvironment.getApplication()
    val db = NewDBManager(app)

    /** A finger stroke across the middle of the canvas, from 1/4 to 3/4 of its width. */
    fun stroke(drawing: DrawingActivity) {
        // Lets layout finish, so the view has a size and onSizeChanged has created its bitmap
        // before any touch.
        shadowOf(Looper.getMainLooper()).idle()
        val view = drawing.findViewById<View>(R.id.drawing_view)
        val y = view.height / 2f
        // DOWN only records the start at 1/4 width, MOVE draws the line to 3/4 width, and UP only
        // moves the last point, so the line lies across the middle at half height.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to view.width / 4f, MotionEvent.ACTION_MOVE to view.width * 3 / 4f, MotionEvent.ACTION_UP to view.width * 3 / 4f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
    }

    fun decode(file: File): Bitmap = FileInputStream(file).use { BitmapFactory.decodeStream(it) }

    fun save(drawing: DrawingActivity) {
        shadowOf(drawing).clickMenuItem(R.id.menu_save)
        // DrawingActivity sets RESULT_OK only after writing the file.
        assertEquals(Activity.RESULT_OK, shadowOf(drawing).resultCode)
    }

    @Test
    fun aNewDrawingIsSavedWithItsRowAndShowsInTheTab() {
        val main = launchMainScreen().get()
        main.findViewById<View>(R.id.fab).performClick()
        val drawing = open(main, DrawingActivity::class.java).get()
        stroke(drawing)
        save(drawing)
        // single also asserts that exactly one row was added; its parent "2" is the default tab
        // made on first start.
        val row = db.loadFilesFromCursor(null).single()
        assertEquals("2", row.parent)
        val image = decode(File(Utils.getImageFolder(app), row.name))
        // The centre lies on the 8px line; the point at a quarter of the height is far from it and
        // keeps the white background.
        assertEquals(Color.BLACK, image.getPixel(image.width / 2, image.height / 2))
        assertEquals(Color.WHITE, image.getPixel(image.width / 2, image.height / 4))
        returnResult(drawing, main)
        assertEquals(1, itemCount(main))
    }

    @Test
    fun editingFromThePagerRewritesTheImageOverItsOldContent() {
        val file = File(Utils.getImageFolder(app), "red.png")
        val red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        red.eraseColor(Color.RED)
        FileOutputStream(file).use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The row ties red.png to the default tab "2", so it is the first item in the grid.
        db.addFile("r", "red.png", "2", 1, 1)
        val main = launchMainScreen().get()
        tapItem(main, 0)
        val pager = open(main, ImagePagerActivity::class.java).get()
        shadowOf(pager).clickMenuItem(R.id.menu_edit)
        val drawing = open(pager, DrawingActivity::class.java).get()
        assertEquals(file.path, drawing.intent.getStringExtra("path"))
        stroke(drawing)
        save(drawing)
        val image = decode(file)
        // The saved image has the view's size, since save writes the view-sized bitmap rather than
        // the 40x40 original.
        assertNotEquals(40, image.width)
        assertEquals(Color.BLACK, image.getPixel(image.width / 2, image.height / 2))
        // 20px below the centre is clear of the 4px half-width of the stroke but inside the red
        // image scaled into the middle of the canvas.
        assertEquals(Color.RED, image.getPixel(image.width / 2 + 5, image.height / 2 + 20))
        // Rewriting an existing file adds no row.
        assertEquals(1, db.loadFilesFromCursor(null).size)
        returnResult(drawing, pager)
        assertEquals(Activity.RESULT_OK, shadowOf(pager).resultCode)
    }

    @Test
    fun aDrawingFromTheGalleryLandsInTheFirstTabAndShowsThere() {
        val main = launchMainScreen().get()
        shadowOf(main).clickMenuItem(R.id.menu_gallery)
        val gallery = open(main, ScrollingActivity::class.java).get()
        gallery.findViewById<View>(R.id.fab).performClick()
        val drawing = open(gallery, DrawingActivity::class.java).get()
        stroke(drawing)
        save(drawing)
        // The gallery passes no "tab" extra, so the row falls back to the first tab.
        assertEquals("2", db.loadFilesFromCursor(null).single().parent)
        returnResult(drawing, gallery)
        // waitFor covers a grid reload that may finish after the result is delivered.
        waitFor { itemCount(gallery) == 1 }
    }
}
