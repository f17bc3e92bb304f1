/*
 * Application-wide state that requests and shows an AdMob interstitial, with a MoPub interstitial
 * as a second showing path, and keeps the counters that gate them in the "Prefs" shared
 * preferences. onCreate must run before any other method, because each counter method reads mSP.
 * loadInterstitialBase compares today's AdMob show count with a stored daily maximum (default 5)
 * and this launch's show count with 2. It starts a request only when no ad is loaded or loading.
 * The listener sets the loaded flag; showInterstitialBase then shows whichever flagged ad is ready
 * and updates the day-based counters, which reset when the stored day-of-year differs from
 * today's.
 */
package draw.sketch.doodle

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.mopub.common.MoPub
import com.mopub.mobileads.MoPubInterstitial
import draw.sketch.doodle.helpers.ADMOB_INTERSTITIAL_ID
import java.util.Calendar

class DrawApplication : Application() {
    lateinit var mAdmobInter: InterstitialAd
    lateinit var mMoPubInter: MoPubInterstitial
    lateinit var mSP: SharedPreferences
    /**
     * Set by the AdMob listener on load and cleared on failure; showInterstitialBase checks it
     * first, then checks the ad's own isLoaded.
     */
    var mAdMobInterstitialLoaded = false
    var mMoPubInterstitialLoaded = false
    var mAllTabItems: ArrayList<ImageItem> = ArrayList()
    /**
     * Lives only as long as the process and is incremented only on the AdMob show path, so each
     * launch starts again at 0.
     */
    var mInterstitialShownCount: Int = 0

    override fun onCreate() {
        super.onCreate()
        mSP = getSharedPreferences("Prefs", Context.MODE_PRIVATE)
    }

    fun loadInterstitialBase()  {
        val showCount = getAdShowCount(Utils.ADMOB_INTER)
        val maxInterstitialCount = mSP.getInt(Utils.MAX_INTER_PER_DAY, 5)
        val canShow = mInterstitialShownCount < 2
        if (showCount < maxInterstitialCount && canShow) {
            // loadAdmobInterstitialBase builds a new InterstitialAd each time, so this check keeps
            // a ready or in-flight ad from being replaced.
            if (!isInterstitialLoaded() && !isInterLoading()) {
                loadAdmobInterstitialBase()
                Utils.log("Started interstitial request.... ShowCount : $showCount max : $maxInterstitialCount\nMax Per Launch: 2 Inter ads shown in this launch : $mInterstitialShownCount")
            } else {
                Utils.log("Interstitial loaded or is loading. Not requesting again.")
            }
        } else {
            Utils.log("Not loading interstitial. ShowCount : $showCount max : $maxInterstitialCount\nMax Per Launch: 2 Inter ads shown in this launch : $mInterstitialShownCount")
        }
    }

    /**
     * The isInitialized check lets this return false before the first load instead of throwing on
     * the lateinit field.
     */
    fun isInterstitialLoaded() : Boolean{
        return  this::mAdmobInter.isInitialized && mAdmobInter.isLoaded
    }
    fun isInterLoading() : Boolean{
        return this::mAdmobInter.isInitialized && mAdmobInter.isLoading
    }

    internal fun loadAdmobInterstitialBase() {
        mAdmobInter = InterstitialAd(this)
        mAdmobInter.apply {
            this.adUnitId = ADMOB_INTERSTITIAL_ID
            val request = AdRequest.Builder().build()
            this.adListener = object : AdListener() {
                override fun onAdClosed() {
                    super.onAdClosed()
                }
                // Clearing the flag means showInterstitialBase skips AdMob and tries MoPub, or
                // reports nothing shown.
                override fun onAdFailedToLoad(errorCode: Int) {
                    Utils.log("admob Inter failed ")
                    MoPub.isSdkInitialized()
                    mAdMobInterstitialLoaded = false
                    super.onAdFailedToLoad(errorCode)
                }
                override fun onAdLoaded() {
                    Utils.log("admob Inter loaded ")
                    mAdMobInterstitialLoaded = true
                    super.onAdLoaded()
                }
                override fun onAdClicked() {
                    Utils.log("admob Inter onAdClicked ")
                    // Records the click time in milliseconds under "lastClick" in the same
                    // preferences.
                    mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()
                    super.onAdClicked()
                }
                override fun onAdOpened() {
                    Utils.log("admob Inter onAdOpened ")
                    super.onAdOpened()
                }
            }
            this.loadAd(request)
        }
    }

    /**
     * Keys are prefixed with the network name, so each network has its own day and count. Example:
     * saved day 40 and today 41 stores 41, zeroes the count and returns 0; if both are 41 it
     * returns the stored count.
     */
    fun getAdShowCount(network: String) : Int {
        val savedDay = mSP.getInt("${network}_day", -1)
        val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

        val count: Int
        if (currentDay != savedDay) {
            mSP.edit().putInt("${network}_day", currentDay).commit()
            mSP.edit().putInt("${network}_adcount", 0).commit()
            count = 0
        } else {
            count = mSP.getInt("${network}_adcount", 0)
        }

        return count
    }

    /**
     * Example: on the same day with a stored count of 3, this stores and returns 4; on a new day
     * it stores today's day and returns 1.
     */
    fun incrementAdCount(network: String): Int {
        val savedDay = mSP.getInt("${network}_day", -1)
        val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        var count: Int
        if (currentDay != savedDay) {
            mSP.edit().putInt("${network}_day", currentDay).commit()
            mSP.edit().putInt("${network}_adcount", 1).commit()
            count = 1
        } else {
            count = mSP.getInt("${network}_adcount", 0)
            count++
            mSP.edit().putInt("${network}_adcount", count).commit()
        }
        Utils.log("Increment ad count Network : $network -> $count")
        return count
    }
    /**
     * When "last_ad_shown" is missing it defaults to now, so the first call falls into the
     * same-day branch and moves "ad_count" from 0 to 1.
     */
    fun markAdTime() {
        val adTime = mSP.getLong("last_ad_shown", System.currentTimeMillis())
        var adCount = mSP.getInt("ad_count", 0)

        val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val savedAdCal = Calendar.getInstance().apply {
            timeInMillis = adTime
        }
        if (savedAdCal.get(Calendar.DAY_OF_YEAR) != currentDay) {
            mSP.edit().putInt("ad_count", 1).commit()
        } else {
            adCount++
            mSP.edit().putInt("ad_count", adCount).commit()
        }

        // Stamped after the count update, so the next call compares its day against the day of
        // this show.
        mSP.edit().putLong("last_ad_shown", System.currentTimeMillis()).commit()
    }
    /**
     * AdMob is tried before MoPub. Only the AdMob path bumps the per-network count and the
     * per-launch count; both paths call markAdTime. Returns false when the flagged ad is no longer
     * ready or no ad is flagged.
     */
    fun showInterstitialBase(): Boolean {
        var shown = true
        if (mAdMobInterstitialLoaded) {
            if (mAdmobInter.isLoaded) {
                mAdmobInter.show()

                markAdTime()
                incrementAdCount(Utils.ADMOB_INTER)
                mInterstitialShownCount++
            } else {
                shown = false
            }
        } else if (mMoPubInterstitialLoaded) {
            if (mMoPubInter.isReady) {
                mMoPubInter.show()
                markAdTime()
            } else {
                shown = false
            }
        } else {
            // Neither AdMob nor MoPub is loaded
            shown = false
        }
        Utils.log("ShowInterstitial $shown")
        return shown
    }

}
