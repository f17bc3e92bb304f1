/*
 * On a fresh install, the launcher reaches the main screen with a single tab, labelled
 * default_tab, whose id in the application's tab list is "2".
 */
package draw.sketch.doodle

import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensMainScreenWithOneTab() {
        val main = launchMainScreen().get()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(1, tabs.tabCount)
        assertEquals(main.getString(R.string.default_tab), tabs.getTabAt(0)!!.text)
        assertEquals("2", (main.application as DrawApplication).mAllTabItems[0].id)
    }
}
