/*
 * Drives banners, interstitials, the title-data fetch and the start-up dialogs through the app's
 * preferences and two system properties: ads.nofill makes ads fail, and playfab.link points the
 * fetch at a local server. Most tests start with a Python title-data script run as a separate
 * process on a free port; its stderr lines are collected so that requests can be counted. stop
 * kills that process and clears both properties after each test, so no test inherits another's
 * server or ad behaviour.
 */
package draw.sketch.doodle

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * The annotation targets the getter, where JUnit looks for rules.
     */
    @get:Rule
    val temp = TemporaryFolder()
    val app = RuntimeEnvironment.getApplication()
    /**
     * The preference file in which the app keeps ad counts, fetch times and the fetched flags.
     */
    val prefs = app.getSharedPreferences("Prefs", 0)
    var mServer: Process? = null
    /**
     * Filled from the stderr reader thread, so every access synchronizes on the list.
     */
    val mRequests = ArrayList<String>()

    @After
    fun stop() {
        mServer?.destroy()
        System.clearProperty("ads.nofill")
        System.clearProperty("playfab.link")
    }

    /** Runs the title-data stand-in on a free port of this machine with the given title data. */
    fun serveTitleData(json: String) {
        val data = File(temp.root, "title.json")
        data.writeText(json)
        // Opening a server socket on port 0 gets a free port; it is closed again so the script can
        // bind that port.
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("python3", "stubs/playfab/title_data_server.py", data.path, "--port", "$port").start()
        mServer = server
        // The script's stderr lines, including request lines such as "POST /Server/GetTitleData",
        // are gathered by a background thread.
        Thread { BufferedReader(InputStreamReader(server.errorStream)).forEachLine { synchronized(mRequests) { mRequests.add(it) } } }.start()
        System.setProperty("playfab.link", "http://localhost:$port/")
        // Waits until the port accepts connections, so the app's fetch does not start before the
        // server is up.
        waitFor { runCatching { Socket("localhost", port).close() }.isSuccess }
    }

    fun holder(main: BaseActivity): ViewGroup {
        // Runs the work posted to the main looper, such as attaching ad views, before the holder
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        return main.findViewById(R.id.ad_holder)
    }

    fun saveDrawing(main: ImageTabActivity) {
        main.findViewById<View>(R.id.fab).performClick()
        val drawing = open(main, DrawingActivity::class.java).get()
        shadowOf(Looper.getMainLooper()).idle()
        // Saving a drawing is where the app shows an interstitial, so this helper stands for one
        // interstitial chance.
        shadowOf(drawing).clickMenuItem(R.id.menu_save)
    }

    @Test
    fun theMainScreenShowsABannerAndAClickPausesBannersFor30Minutes() {
        val main = launchMainScreen().get()
        val banner = holder(main).getChildAt(0) as AdView
        // Each banner loaded counts once toward today's banner count.
        assertEquals(1, prefs.getInt("admob_banner_adcount", 0))
        banner.performClick()
        // Right after a click, setAdHolder keeps the same banner view.
        main.setAdHolder(holder(main))
        assertSame(banner, main.mAdmobAdView)
        // Moving the last click 31 minutes back, past the 30-minute pause, lets setAdHolder put in
        // a new banner and raises the count to 2.
        prefs.edit().putLong("lastClick", System.currentTimeMillis() - 31 * 60 * 1000).commit()
        main.setAdHolder(holder(main))
        assertNotSame(banner, holder(main).getChildAt(0))
        assertEquals(2, prefs.getInt("admob_banner_adcount", 0))
    }

    @Test
    fun aHundredBannersADayStopRequests() {
        // Today's day of year with a count of 100 already reached means no banner view is added at
        // all.
        prefs.edit().putInt("admob_banner_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
                .putInt("admob_banner_adcount", 100).commit()
        assertEquals(0, holder(launchMainScreen().get()).childCount)
    }

    @Test
    fun aFailedBannerGivesWayToTheInHouseOneThatOpensTheStore() {
        System.setProperty("ads.nofill", "true")
        val main = launchMainScreen().get()
        val inHouse = holder(main).getChildAt(0) as TextView
        assertEquals(main.getString(R.string.in_house_ad), inHouse.text)
        // The in-house view is 50dp high, converted to pixels the same way as in the app.
        assertEquals(main.convertDpToPixel(50f, main), inHouse.layoutParams.height)
        inHouse.performClick()
        assertTrue(shadowOf(main).nextStartedActivity.dataString!!.startsWith("https://play.google.com/store/apps/details"))
    }

    @Test
    fun fetchedTitleDataIsStoredShowsThePromoAndCapsInterstitials() {
        // Each title-data value is itself a JSON string; max_inter_per_day 1 caps interstitials at
        // one a day.
        serveTitleData("""{"crosspromotiondata": "{\"showad\": true, \"frequency\": 2, \"picurl\": \"\", \"title\": \"Paint more\", \"package\": \"p\", \"androidappurl\": \"https://example.com/paint\", \"max_inter_per_day\": 1}",
            "gameredirectconfig": "{\"targetapp\": \"https://example.com/new\", \"suspended\": false, \"forceupdate\": false}"}""")
        var main = launchMainScreen().get()
        // lastfetch_info is written by the fetch, so its presence means the answer has been
        // handled.
        waitFor { prefs.contains("lastfetch_info") }
        assertEquals("Paint more", prefs.getString("title", ""))
        // The default of 5 is returned only when the key is absent, so reading 1 shows that the
        // fetched cap was stored.
        assertEquals(1, prefs.getInt(Utils.MAX_INTER_PER_DAY, 5))
        assertEquals("https://example.com/new", prefs.getString("targetApp", ""))
        val application = main.application as DrawApplication
        assertTrue(application.isInterstitialLoaded())
        saveDrawing(main)
        assertEquals(1, application.mInterstitialShownCount)
        assertEquals(1, prefs.getInt("admob_inter_adcount", 0))

        // The second start reads the stored showad flag and shows the promo dialog.
        main = launchMainScreen().get()
        val promo = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Paint more", promo.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        promo.findViewById<ImageView>(R.id.image)!!.performClick()
        assertEquals("https://example.com/paint", shadowOf(main).nextStartedActivity.dataString)
        // Today's count already equals the cap of 1, so no new interstitial is loaded and the
        // second save leaves the count at 1.
        assertFalse(application.isInterstitialLoaded())
        saveDrawing(main)
        assertEquals(1, prefs.getInt("admob_inter_adcount", 0))
    }

    @Test
    fun aTitleDataAnswerThatIsNotJsonIsPassedOver() {
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // A length of 0 in sendResponseHeaders means the body is sent chunked; the body is HTML,
        // not JSON.
        server.createContext("/") { exchange -> exchange.sendResponseHeaders(200, 0); exchange.responseBody.use { it.write("<html>Busy</html>".toByteArray()) } }
        server.start()
        System.setProperty("playfab.link", "http://localhost:${server.address.port}/")
        try {
            launchMainScreen()
            waitFor { prefs.contains("lastfetch_info") }
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            server.stop(0)
        }
        // The fetch time is stored, but an answer that does not parse stores no targetApp.
        assertFalse(prefs.contains("targetApp"))
    }

    @Test
    fun titleDataIsFetchedAtMostEvery12Hours() {
        serveTitleData("""{"gameredirectconfig": "{\"targetapp\": \"t\", \"suspended\": false, \"forceupdate\": false}"}""")
        val main = launchMainScreen().get()
        waitFor { prefs.contains("lastfetch_info") }
        // 11 hours since the last fetch is within the 12-hour limit, so this execute makes no
        // request.
        prefs.edit().putLong("lastfetch_info", System.currentTimeMillis() - 11 * 3600 * 1000).commit()
        main.RedirectInfoFetch().execute().get()
        // targetApp is removed first, so its return shows that the 13-hour-old fetch time led to a
        // new fetch.
        prefs.edit().remove("targetApp").putLong("lastfetch_info", System.currentTimeMillis() - 13 * 3600 * 1000).commit()
        main.RedirectInfoFetch().execute().get()
        waitFor { prefs.contains("targetApp") }
        val fetches = { synchronized(mRequests) { mRequests.count { it.contains("POST /Server/GetTitleData") } } }
        waitFor { fetches() >= 2 }
        // Exactly two POSTs: the one at launch and the one after 13 hours.
        assertEquals(2, fetches())
    }

    @Test
    fun storedFlagsShowTheRedirectOrUpdateDialogOnStart() {
        // A stored suspension shows the redirect dialog, and confirming it opens the stored
        // targetApp.
        prefs.edit().putBoolean("suspended", true).putString("targetApp", "https://example.com/new").commit()
        var main = launchMainScreen().get()
        assertEquals(main.getString(R.string.redirect_message), lastError(main))
        confirmError(main)
        assertEquals("https://example.com/new", shadowOf(main).nextStartedActivity.dataString)

        // With only forceupdate set, the update dialog appears and its confirmation opens the
        // store page of this app's package.
        prefs.edit().putBoolean("suspended", false).putBoolean("forceupdate", true).commit()
        main = launchMainScreen().get()
        assertEquals(main.getString(R.string.redirect_update), lastError(main))
        confirmError(main)
        assertEquals("market://details?id=draw.sketch.doodle", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun interstitialsStopAtTwoALaunchAndTheDailyCountStartsAgainEachDay() {
        val application = app as DrawApplication
        // With two interstitials already shown in this run, loading is skipped; with one it goes
        // ahead.
        application.mInterstitialShownCount = 2
        application.loadInterstitialBase()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(application.isInterstitialLoaded())
        application.mInterstitialShownCount = 1
        application.loadInterstitialBase()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(application.isInterstitialLoaded())

        // Always a different day from today: today % 365 + 1 turns 10 into 11, 365 into 1 and 366
        // into 2.
        val otherDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 365 + 1
        prefs.edit().putInt("admob_inter_day", otherDay).putInt("admob_inter_adcount", 5).commit()
        // A stored day other than today restarts the count, so 5 becomes 1, not 6.
        assertEquals(1, application.incrementAdCount(Utils.ADMOB_INTER))
        assertEquals(1, application.getAdShowCount(Utils.ADMOB_INTER))
        prefs.edit().putInt("admob_inter_day", otherDay).commit()
        // Reading a count stored under another day gives 0.
        assertEquals(0, application.getAdShowCount(Utils.ADMOB_INTER))
    }
}
