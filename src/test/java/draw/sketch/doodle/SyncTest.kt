/*
 * Runs the backup from the main screen's menu end to end, with "dropbox.root" set to a temporary
 * folder so that the account's files can be checked on disk. switchDevice swaps the database and
 * image folders between saved sets A and B, giving two devices that share one account. backup()
 * checks that the menu started SyncService and created its notification channel. It then runs that
 * service until it stops itself and returns the message the screen shows.
 */
package draw.sketch.doodle

import android.app.NotificationManager
import android.os.Looper
import draw.sketch.doodle.sync.SyncService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule
    val temp = TemporaryFolder()
    val app = RuntimeEnvironment.getApplication()

    /** Backs up from the main screen's menu; the host runs the SyncService that it starts. */
    fun backup(main: ActivityController<ImageTabActivity>): String? {
        shadowOf(main.get()).clickMenuItem(R.id.menu_backup)
        main.pause().resume()
        val start = shadowOf(app).nextStartedService
        assertEquals(SyncService::class.java.name, start.component!!.className)
        // By the time the service runs, the channel "files_sync" must exist and be named with the
        // data_sync string.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("files_sync")
        assertEquals(app.getString(R.string.data_sync), channel.name)
        val service = Robolectric.buildService(SyncService::class.java, start).create().get()
        // The service finishes off the main thread, so the looper is idled until it calls
        // stopSelf.
        waitFor { shadowOf(service).isStoppedBySelf }
        return lastError(main.get())
    }

    /** Puts this device's database and images aside in `out` and takes those kept in `into`. */
    fun switchDevice(main: ActivityController<ImageTabActivity>, out: String, into: String) {
        // The activity is destroyed before the renames. out keeps this device's database folder
        // and images, and into's saved folders take their place. On the first switch nothing is
        // saved under B yet, so B starts with no database and no images.
        main.pause().stop().destroy()
        val databases = app.getDatabasePath(NewDBManager.DATABASE_NAME).parentFile!!
        val images = Utils.getImageFolder(app)!!
        File(temp.root, out).mkdirs()
        databases.renameTo(File(temp.root, "$out/db"))
        images.renameTo(File(temp.root, "$out/images"))
        File(temp.root, "$into/db").renameTo(databases)
        File(temp.root, "$into/images").renameTo(images)
    }

    fun images() = Utils.getImageFolder(app)!!.list()!!.sorted()

    @Test
    fun backupFillsTheAccountAndASecondDeviceGetsAndLosesTheImages() {
        System.setProperty("dropbox.root", temp.root.path)
        val account = File(temp.root, "account")
        var main = launchMainScreen()
        // Device A gets two images, a and b, in the default tab "2".
        for (name in listOf("a", "b")) {
            File(Utils.getImageFolder(app), "$name.png").writeText(name)
            NewDBManager(app).addFile(name, "$name.png", "2", 1, 1)
        }
        assertEquals(app.getString(R.string.sync_success), backup(main))
        // The first backup uploads both images and two more entries, folders and time.json.
        assertEquals(listOf("a.png", "b.png", "folders", "time.json"), account.list()!!.sorted())

        switchDevice(main, "A", "B")
        main = launchMainScreen()
        // B, starting empty, downloads both images and shows them in its current tab.
        assertEquals(app.getString(R.string.sync_success), backup(main))
        assertEquals(listOf("a.png", "b.png"), images())
        assertEquals(2, itemCount(main.get()))

        switchDevice(main, "B", "A")
        main = launchMainScreen()
        // Back on A, image a is deleted from the database and the folder; the next backup then
        // removes a.png from the account.
        NewDBManager(app).deleteFile("a")
        File(Utils.getImageFolder(app), "a.png").delete()
        backup(main)
        assertFalse(File(account, "a.png").exists())

        switchDevice(main, "A", "B")
        main = launchMainScreen()
        // B's next backup drops a.png locally too, leaving only b in the folder and the grid.
        assertEquals(app.getString(R.string.sync_success), backup(main))
        assertEquals(listOf("b.png"), images())
        assertEquals(1, itemCount(main.get()))
    }

    @Test
    fun withoutATokenTheServiceEndsAtOnceWithStatusZero() {
        val main = launchMainScreen().get()
        // Built with no start intent, the service stops at once, and the screen shows sync_none
        // once the looper runs.
        val service = Robolectric.buildService(SyncService::class.java).create().get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.sync_none), lastError(main))
    }
}
