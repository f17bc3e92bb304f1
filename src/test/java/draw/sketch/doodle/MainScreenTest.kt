/*
 * Drives the main screen's tabs and their image grids, the pager opened from a tapped image, and
 * the menu's tab and store entries. Before launch, tab() and image() seed the database and image
 * folder through NewDBManager. The tests then act through menus, dialogs and clicks using the
 * TestSupport helpers. Finally they check tab labels, grid counts, started intents, files on disk
 * and deletion records.
 */
package draw.sketch.doodle

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    val app = RuntimeEnvironment.getApplication()
    val db = NewDBManager(app)

    fun tab(id: String, name: String) {
        val tab = ImageItem()
        tab.id = id
        tab.name = name
        db.addFolder(tab)
    }

    /**
     * Writes a three-byte file with that name in the image folder and adds its database row under
     * the given tab id; returns the file so a test can check later that it was removed.
     */
    fun image(id: String, name: String, tab: String): File {
        val file = File(Utils.getImageFolder(app), name)
        file.writeBytes(byteArrayOf(1, 2, 3))
        db.addFile(id, name, tab, 1, 1)
        return file
    }

    /**
     * Reads the labels in the order the TabLayout shows them.
     */
    fun tabNames(main: ImageTabActivity): List<String> {
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun tabsListTheirImagesAndThePagerDeletesTheTappedOne() {
        tab("2", "Sketches")
        tab("t2", "Trips")
        image("a", "a.png", "2")
        val b = image("b", "b.png", "2")
        image("c", "c.png", "t2")
        val main = launchMainScreen().get()
        assertEquals(listOf("Sketches", "Trips"), tabNames(main))
        // Only the selected tab's images are counted: Sketches holds a and b (2), Trips holds c
        // (1).
        assertEquals(2, itemCount(main))
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertEquals(1, itemCount(main))
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()

        // Position 1 of the Sketches grid is b. The pager therefore gets the tab's ids in order,
        // ["a", "b"], and shows its subtitle as position/total, here 2/2.
        tapItem(main, 1)
        val pager = open(main, ImagePagerActivity::class.java).get()
        assertEquals(listOf("a", "b"), pager.intent.getStringArrayListExtra("ids"))
        assertEquals("2/2", pager.supportActionBar!!.subtitle)
        // Both the floating button and the share menu start an ACTION_SEND, so two started
        // activities are read, each carrying b.png as its stream.
        pager.findViewById<View>(R.id.fab).performClick()
        shadowOf(pager).clickMenuItem(R.id.menu_share)
        for (share in listOf(shadowOf(pager).nextStartedActivity, shadowOf(pager).nextStartedActivity)) {
            assertEquals(Intent.ACTION_SEND, share.action)
            assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!.endsWith("/b.png"))
        }
        // Moving to page 0 gives 1/2; the pager is then put back on b so that the delete acts on
        // it.
        pager.findViewById<ViewPager2>(R.id.items_pager).setCurrentItem(0, false)
        assertEquals("1/2", pager.supportActionBar!!.subtitle)
        pager.findViewById<ViewPager2>(R.id.items_pager).setCurrentItem(1, false)
        shadowOf(pager).clickMenuItem(R.id.menu_delete)
        // Delete asks for confirmation through showError's dialog; the file, row and record checks
        // below hold only after its positive button.
        confirmError(pager)
        assertFalse(b.exists())
        assertEquals(listOf("a.png", "c.png"), db.filesList)
        // The deletion leaves a record under b's id. Files are read with kind 1 here, while the
        // tab test reads kind 0 for tabs.
        assertEquals(listOf("b"), db.loadDeletedItemsFromCursor(null, 1).map { it.mRecordId })
        // The pager's result is handed back to main, which then shows one item left in Sketches.
        returnResult(pager, main)
        assertEquals(1, itemCount(main))
    }

    @Test
    fun galleryFromTheMenuOpensThePagerThatDeletesTheRightRow() {
        tab("2", "Sketches")
        image("a", "a.png", "2")
        image("b", "b.png", "2")
        val main = launchMainScreen().get()
        shadowOf(main).clickMenuItem(R.id.menu_gallery)
        val gallery = open(main, ScrollingActivity::class.java).get()
        // The gallery fills its grid asynchronously and its order is not assumed, so the tap looks
        // up b.png's position in mImagesForDoc.
        waitFor { itemCount(gallery) == 2 }
        tapItem(gallery, gallery.mImagesForDoc.indexOfFirst { it.name == "b.png" })
        val pager = open(gallery, ImagePagerActivity::class.java).get()
        shadowOf(pager).clickMenuItem(R.id.menu_delete)
        confirmError(pager)
        assertEquals(listOf("a.png"), db.filesList)
        returnResult(pager, gallery)
        waitFor { itemCount(gallery) == 1 }
    }

    @Test
    fun tabsAreAddedRenamedAndDeletedAndADuplicateNameIsRefused() {
        val main = launchMainScreen().get()
        shadowOf(main).clickMenuItem(R.id.menu_add_tab)
        // answerDialog types into the dialog the menu opened. A second "Trips" is refused with the
        // tab_exists error and adds no folder row.
        answerDialog("Trips")
        assertEquals(listOf("Sketches", "Trips"), tabNames(main))
        shadowOf(main).clickMenuItem(R.id.menu_add_tab)
        answerDialog("Trips")
        assertEquals(main.getString(R.string.tab_exists), lastError(main))
        assertEquals(2, db.loadFolders().size)

        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        // Labels show in name order in these cases. Renaming Trips to Holidays moves it before
        // Sketches, so tab 0 and loadFolders()[0] are now the renamed tab.
        shadowOf(main).clickMenuItem(R.id.menu_rename_tab)
        answerDialog("Holidays")
        assertEquals(listOf("Holidays", "Sketches"), tabNames(main))
        val holidays = db.loadFolders()[0].id!!
        val photo = image("x", "x.png", holidays)
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        shadowOf(main).clickMenuItem(R.id.menu_delete_tab)
        // Deleting a tab, once confirmed, removes its image file and row along with the tab, and
        // leaves one deletion record of kind 0 under the tab's id.
        confirmError(main)
        assertEquals(listOf("Sketches"), tabNames(main))
        assertFalse(photo.exists())
        assertTrue(db.filesList.isEmpty())
        assertEquals(listOf(holidays), db.loadDeletedItemsFromCursor(null, 0).map { it.mRecordId })
    }

    @Test
    fun menuOpensRatingAndMoreApps() {
        val main = launchMainScreen().get()
        shadowOf(main).clickMenuItem(R.id.menu_rate)
        // Rating opens the store page for the app's package id; more apps opens a view intent on
        // the developer's store page.
        assertEquals("market://details?id=draw.sketch.doodle", shadowOf(main).nextStartedActivity.dataString)
        shadowOf(main).clickMenuItem(R.id.menu_more_apps)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("https://play.google.com/store/apps/dev"))
    }
}
