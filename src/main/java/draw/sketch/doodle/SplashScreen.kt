/*
 * Shows the splash layout for two seconds, then startApp opens ImageTabActivity and finishes the
 * splash so Back doesn't return to it; the country is only logged.
 */
package draw.sketch.doodle

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity

class SplashScreen : AppCompatActivity() {

    lateinit var mHandler : Handler
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        init()
        val country = resources.configuration
                .locale
                .country
        Utils.log("country $country")


    }


    val statusBarHeight: Int
        get() {
            // getIdentifier returns 0 when the platform has no status_bar_height dimen, which
            // leaves the height at 0.
            var result = 0
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId)
            }
            return result
        }


    fun init() {
        mHandler = Handler()
        mHandler.postDelayed({ startApp() }, 2000)

    }

    override fun onDestroy() {
        // Removing the pending runnable means that closing the splash within the two seconds never
        // launches the next screen.
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun startApp() {
        val tabAct = Intent(this, ImageTabActivity::class.java)
        startActivity(tabAct)
        finish()


    }


}
