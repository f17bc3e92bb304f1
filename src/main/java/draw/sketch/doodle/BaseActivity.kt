/*
 * Base activity that the app's screens extend to share banner and interstitial ad loading, image
 * picking and camera capture, file copy and share helpers, and error dialogs. Nearly every method
 * reads or writes the private "Prefs" SharedPreferences held in mSP, so onCreate must run before
 * anything else. The preferences hold per-day ad counts, the last ad click time, saved banner
 * heights and the remote promotion and redirect settings. Banners flow from setAdHolder to loadAd,
 * which either loads an AdMob banner into mAdHolder or reports failure through mBannerListener,
 * with an inflated in-house banner as fallback. Interstitials are requested with
 * loadInterstitialBase and later shown with showInterstitialBase. RedirectInfoFetch refreshes the
 * remote settings once the last successful fetch is more than twelve hours old.
 */
package draw.sketch.doodle

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubView

import draw.sketch.doodle.Utils.Companion.log
import draw.sketch.doodle.helpers.ADMOB_BANNER_ID
import draw.sketch.doodle.helpers.ADMOB_INTERSTITIAL_ID
import draw.sketch.doodle.helpers.MOPUB_BANNER_ID
import draw.sketch.doodle.helpers.PLAYFAB_SECRET_KEY
import draw.sketch.doodle.helpers.PLAYFAB_SERVER_LINK

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

open class BaseActivity : AppCompatActivity() {

    /**
     * True from onPause until the next onResume, and after onDestroy; every showError overload
     * checks it, so no dialog fragment is shown while the activity is not resumed.
     */
    var mDestroyed: Boolean = false
    /**
     * Set just before the banner is rebuilt on a configuration change, so the next AdMob
     * onAdLoaded skips incrementAdCount once and then clears the flag; a rotation therefore
     * doesn't count as a new banner.
     */
    var mConfigChange: Boolean = false

    /**
     * Container that receives the banner; set through setAdHolder. The load callbacks clear and
     * refill it, so it has to be set before any banner load starts.
     */
    lateinit var mAdHolder: ViewGroup

    /**
     * Set by markAdTime once an interstitial has been shown.
     */
    var mAdShown = false

    /**
     * Current AdMob banner; lateinit, so the lifecycle methods check isInitialized before touching
     * it.
     */
    lateinit var mAdmobAdView: AdView
    /**
     * Set by RedirectInfoFetch when the remote redirect config marks the app suspended or
     * force-updated, and cleared when the config says neither or has no redirect entry.
     */
    var mSuspended: Boolean = false
    var mForceUpdate = false
    /**
     * Kept in step with the AdMob interstitial listener; showInterstitialBase checks it before
     * asking the ad itself whether it is loaded.
     */
    var mAdMobInterstitialLoaded = false
    /**
     * Checked by showInterstitialBase only when the AdMob flag is false.
     */
    var mMoPubInterstitialLoaded = false
    /**
     * In-house banner view created by loadDummyAd; setInhouseBannerHeight and the MoPub failure
     * path read it, so loadDummyAd has to run first.
     */
    lateinit var mInHouseAd: View
    lateinit var mSP: SharedPreferences

    /**
     * Ad type chosen in initMopubAndRequest and read by the SDK init listener; 0 requests a
     * banner.
     */
    var mMopubAdType = 0
    lateinit var mMoPubView: MoPubView


    /**
     * Current AdMob interstitial; each loadAdmobInterstitialBase call replaces it, so the loaded
     * and loading checks see only the latest request.
     */
    lateinit var mAdmobInter: InterstitialAd
    lateinit var mMoPubInter: MoPubInterstitial

    protected override fun onCreate(savedInstanceState: Bundle?) {
        // mSP is assigned before super.onCreate so preferences are ready for every later call; the
        // methods below use it without checking whether it was set.
        mSP = getSharedPreferences("Prefs", Context.MODE_PRIVATE)
        super.onCreate(savedInstanceState)
    }

    /**
     * Marks the activity as not showing and pauses the banner; the isInitialized guard is needed
     * because the banner exists only after loadAdmob has run.
     */
    override fun onPause() {
        mDestroyed = true
        if (::mAdmobAdView.isInitialized) {
            mAdmobAdView.pause()
        }
        super.onPause()
    }

    /**
     * Clears the not-showing flag, so dialogs can be shown again, and resumes the banner if one
     * was created.
     */
    override fun onResume() {
        mDestroyed = false
        if (::mAdmobAdView.isInitialized) {
            mAdmobAdView.resume()
        }
        super.onResume()
    }

    /**
     * Destroys whichever banner views were created; both are lateinit and exist only after their
     * load methods ran.
     */
    override fun onDestroy() {
        mDestroyed = true
        if (::mAdmobAdView.isInitialized) {
            mAdmobAdView.destroy()
        }
        if (::mMoPubView.isInitialized) {
            mMoPubView.destroy()
        }
        super.onDestroy()
    }

    /**
     * When the activity handles a configuration change itself, the current AdMob banner is
     * discarded and a new one sized for the new width is loaded; mConfigChange keeps that reload
     * out of the daily count.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        mConfigChange = true
        if (::mAdmobAdView.isInitialized) {
            mAdmobAdView.destroy()
            loadAdmob()
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Returns true when the camera permission is missing and a request was started, with which as
     * the request code delivered to onRequestPermissionsResult; false means the permission is
     * already granted and the caller can go on.
     */
    fun requestCameraPermission(which: Int): Boolean {
        var check = false
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), which)
            check = true
        }
        return check
    }

    /**
     * Same contract as requestCameraPermission, for write access to external storage.
     */
    fun requestWritePermission(which: Int): Boolean {
        var check = false
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), which)
            check = true
        }
        return check
    }

    /**
     * Opens the system content picker for images with multiple selection allowed, so the result
     * may carry a ClipData list instead of a single data URI; getPickedImage handles both forms.
     */
    fun pickImage(requestCode: Int) {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, requestCode)
    }

    /**
     * Copies each picked image into storageFolder and returns the copies whose names end, ignoring
     * case, in jpg, jpeg, png, bmp, heic or gif; for example "Photo.JPG" passes and "notes.txt" is
     * rejected. Rejected copies are deleted and an invalid-file dialog is shown once per rejected
     * item. An empty list results when data is null or nothing passes. IOExceptions other than
     * FileNotFoundException from saveFileFromUri reach the caller.
     */
    @Throws(IOException::class)
    fun getPickedImage(data: Intent?, storageFolder: File): ArrayList<File> {
        val pickedFiles = ArrayList<File>()
        if (data?.clipData != null) {
            val count = data.clipData?.itemCount
            // itemCount is non-null once clipData was checked above; items are copied in order,
            // and a copy that comes back null is skipped without any message.
            for (i in 0 until count!!) {
                val imageUri = data.clipData?.getItemAt(i)?.uri
                val file = saveFileFromUri(imageUri!!, storageFolder)
                if (file != null) {
                    val fileName = file.name
                    if (!TextUtils.isEmpty(fileName)) {
                        if (fileName.endsWith("jpg", true)) {
                            pickedFiles.add(file)
                        } else if (fileName.endsWith("jpeg", true)) {
                            pickedFiles.add(file)
                        } else if (fileName.endsWith("png", true)) {
                            pickedFiles.add(file)
                        } else if (fileName.endsWith("bmp", true)) {
                            pickedFiles.add(file)
                        } else if (fileName.endsWith("heic", true)) {
                            pickedFiles.add(file)
                        } else if (fileName.endsWith("gif", true)) {
                            pickedFiles.add(file)
                        } else {
                            file.delete()
                            showError(getString(R.string.invalid_file), null)
                        }
                    } else {
                        file.delete()
                        showError(getString(R.string.invalid_file), null)
                    }
                }
            }
        } else if (data?.data != null) {
            // Single selection: the copy is checked the same way, but it is added after the check
            // rather than inside it.
            val file = saveFileFromUri(data.data, storageFolder)
            if (file != null && file.exists()) {

                val fileName = file.name
                if (!TextUtils.isEmpty(fileName)) {
                    // Accepted extensions fall through with nothing to do; only the else branches
                    // delete the copy, so the exists check below adds the file only when it
                    // survived this check.
                    if (fileName.endsWith("jpg", true)) {
                    } else if (fileName.endsWith("jpeg", true)) {
                    } else if (fileName.endsWith("png", true)) {
                    } else if (fileName.endsWith("bmp", true)) {
                    } else if (fileName.endsWith("heic", true)) {
                    } else if (fileName.endsWith("gif", true)) {
                    } else {
                        file.delete()
                        showError(getString(R.string.invalid_file), null)
                    }
                } else {
                    file.delete()
                    showError(getString(R.string.invalid_file), null)
                }
            }
            if (file != null && file.exists()) {
                pickedFiles.add(file)
            }

        }
        return pickedFiles
    }


    /**
     * Copies the content behind uri into a new file in storageFolder and returns it, or null on
     * FileNotFoundException; other IOExceptions reach the caller. The name is a random UUID, "_"
     * and the provider's display name, or a UUID plus ".jpeg" when no name is found, so picking
     * the same image twice never overwrites the earlier copy.
     */
    @Throws(IOException::class)
    fun saveFileFromUri(uri: Uri?, storageFolder: File): File? {

        var destinationFile: File? = null
        try {
            var fileName = ""
            try {
                // File(...).name keeps only the last path segment, so a display name such as
                // "a/b.png" becomes "b.png"; any failure leaves fileName empty and triggers the
                // UUID fallback below.
                fileName = File(queryName(contentResolver, uri)).name
            } catch (e: Exception) {

            }

            if (TextUtils.isEmpty(fileName)) {
                fileName = UUID.randomUUID().toString() + ".jpeg"
            } else {
                fileName = UUID.randomUUID().toString() + "_" + fileName
            }
            destinationFile = File(storageFolder, fileName)
            // On a name collision another UUID is prefixed, this time without a separator.
            if (destinationFile.exists()) {
                destinationFile = File(storageFolder, UUID.randomUUID().toString() + fileName)
            }

            val inputStream = contentResolver.openInputStream(uri!!)
            val fos = FileOutputStream(destinationFile)
            // Copies in 500-byte chunks until read returns 0 or -1 at end of stream; an empty
            // source gives an empty file.
            val ba = ByteArray(500)
            var readBytes = inputStream!!.read(ba, 0, 500)

            if (readBytes > 0) {
                do {
                    fos.write(ba, 0, readBytes)
                    readBytes = inputStream.read(ba, 0, 500)
                } while (readBytes > 0)
            }
            fos.close()
            inputStream.close()
            // Size is logged as bytes divided by 1000 with integer division, e.g. 2,500,000 bytes
            // logs as 2500 Kb.
            log("save fileName success : " + destinationFile.absolutePath + " fileName size : " + destinationFile.length() / 1000 + " Kb")
        } catch (e: FileNotFoundException) {
            log("save file problem : " + e.message)
            destinationFile = null
            e.printStackTrace()
        }
        return destinationFile
    }

    /**
     * Builds an ACTION_IMAGE_CAPTURE intent whose EXTRA_OUTPUT is a content URI for a new empty
     * file in storageDir; createImageFile also stores that path in mClickedFile so the result
     * handler knows where the camera wrote. If the file can't be created, the intent is returned
     * without an output URI.
     */
    fun getTakePictureIntent(storageDir: File): Intent {
        log("getTakePictureIntent")
        var photoImageFile: File? = null
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            photoImageFile = createImageFile(storageDir)
            log("path : " + photoImageFile.absolutePath)

        } catch (e: IOException) {
            log("exception : " + e.message)
        }

        if (photoImageFile != null) {
            // The FileProvider authority is the package name, so the provider declared in the
            // manifest must use that authority and a path that covers storageDir.
            val photoURI = FileProvider.getUriForFile(this, getPackageName(), photoImageFile)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        }
        return takePictureIntent
    }

    /**
     * Returns the provider's DISPLAY_NAME for uri, or a UUID plus ".jpeg" when the cursor is null
     * or empty, lacks that column, or the query throws; a null cursor ends in the catch through
     * the !! operator.
     */
    fun queryName(resolver: ContentResolver, uri: Uri?): String {
        var fileName = ""
        try {
            val returnCursor = resolver.query(uri!!, null, null, null, null)!!
            if (returnCursor.columnCount > 0) {
                if (returnCursor.count > 0) {
                    val nameID = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameID != -1) {
                        if (returnCursor.moveToFirst()) {
                            fileName = returnCursor.getString(nameID)
                        }
                    }
                }
            }
            returnCursor.close()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (TextUtils.isEmpty(fileName)) {
            fileName = UUID.randomUUID().toString() + ".jpeg"
        }
        return fileName
    }

    /**
     * Creates an empty file named "IMG_" plus a local yyyyMMdd_HHmmss timestamp, a random part
     * added by createTempFile, and ".jpg", then records its absolute path in mClickedFile for the
     * capture result.
     */
    @Throws(IOException::class)
    private fun createImageFile(storageDir: File): File {
        log("createImageFile")
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "IMG_" + timeStamp + "_"
        val image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir /* directory */
        )
        mClickedFile = image.absolutePath
        log("clicked file " + mClickedFile)
        return image
    }

    /**
     * Receives banner results; optional, since onBannerLoaded and onBannerFailed check
     * isInitialized before calling it.
     */
    lateinit var mBannerListener: BannerFailListener

    /**
     * Stores the banner container and starts loading at once, so mSP must already be set by
     * onCreate.
     */
    fun setAdHolder(view: ViewGroup) {
        mAdHolder = view
        if (mAdHolder != null) {
            loadAd()
        }
    }

    /**
     * Sizes the in-house banner to the height loadAdmob saved for the current orientation, 60 dp
     * when none was saved, converted to pixels by convertDpToPixel; nothing changes when the view
     * has no layout params yet.
     */
    open fun setInhouseBannerHeight() {
        val height: Int = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSP.getInt("banner_height_portrait", 60)
        } else {
            mSP.getInt("banner_height_landscape", 60)
        }

        if (mInHouseAd != null) {
            val layoutParams = mInHouseAd.layoutParams
            if (layoutParams != null) {
                layoutParams.height = convertDpToPixel(height.toFloat(), this)
                mInHouseAd.layoutParams = layoutParams
            }
        }

    }



    /**
     * Empties the banner container if one was set; a banner that finishes loading later can still
     * refill it.
     */
    fun removeAds() {
        if (::mAdHolder.isInitialized && mAdHolder != null) {
            mAdHolder.removeAllViews()
        }
    }

    /**
     * Records the first launch time once, then decides whether to request an AdMob banner. Within
     * 30 minutes (1,800,000 ms) of the last recorded ad click, or once 100 banners were counted
     * today, it reports failure instead of loading. For example, a click 10 minutes ago gives
     * 600,000 ms, which is not over the limit, so onBannerFailed runs.
     */
    internal fun loadAd() {
        if (!mSP.contains(Utils.PREFS_FIRST_LAUNCH)) {
            mSP.edit().putLong(Utils.PREFS_FIRST_LAUNCH, System.currentTimeMillis()).commit()
        }
        val lastClicked = mSP.getLong("lastClick", 0)
        if (System.currentTimeMillis() - lastClicked > 1800000) {
            val admobCount = getAdShowCount("admob_banner")
            if (admobCount < 100) {
                log("loading admob in safe count, today count : " + admobCount + " safe range : 100")
                loadAdmob()
            } else {
                onBannerFailed()
            }
            return
        }
        log("admob clicked recently")
        onBannerFailed()

    }

    /**
     * Adds one to today's count for network and returns the new value. The count lives under
     * network + "_adcount" and its day of year under network + "_day"; when the stored day differs
     * from today the count restarts at 1. For example, stored day 40 with count 3 yields 4 on day
     * 40 and 1 on day 41.
     */
    fun incrementAdCount(network: String): Int {
        val adCountDay = mSP.getInt(network + "_day", -1)
        val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        var count = 1
        if (currentDay != adCountDay) {
            mSP.edit().putInt(network + "_day", currentDay).commit()
            mSP.edit().putInt(network + "_adcount", 1).commit()
        } else {
            count = count + mSP.getInt(network + "_adcount", 0)
            mSP.edit().putInt(network + "_adcount", count).commit()
        }
        return count
    }

    /**
     * Reads today's count for network without adding to it; on a new day, or on first use when the
     * stored day is -1, it resets the stored count to 0 and returns 0.
     */
    fun getAdShowCount(network: String): Int {
        val adCountDay = mSP.getInt(network + "_day", -1)
        val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        var count = 0
        if (currentDay != adCountDay) {
            mSP.edit().putInt(network + "_day", currentDay).commit()
            mSP.edit().putInt(network + "_adcount", 0).commit()
        } else count = mSP.getInt(network + "_adcount", 0)
        return count
    }

    /**
     * Creates a new AdMob banner sized by adSize and starts loading it; the listener is attached
     * right after loadAd. The first time a banner is built in each orientation, its height in dp
     * is saved so setInhouseBannerHeight can size the fallback to match.
     */
    internal fun loadAdmob() {
        log("loading admob")
        mAdmobAdView = AdView(this)
        val adRequest = AdRequest.Builder().build()
        mAdmobAdView.adUnitId = ADMOB_BANNER_ID
        val adSize = this.adSize
        mAdmobAdView.adSize = adSize
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!mSP.contains("banner_height_portrait")) {
                mSP.edit().putInt("banner_height_portrait", adSize!!.height).commit()
            }
        }else{
            if (!mSP.contains("banner_height_landscape")) {
                mSP.edit().putInt("banner_height_landscape", adSize!!.height).commit()
            }
        }

        mAdmobAdView.loadAd(adRequest)
        mAdmobAdView.adListener = object : AdListener() {

            override fun onAdLoaded() {
                log("Admob loaded...")
                if (mAdHolder != null) {
                    mAdHolder.removeAllViews()
                    mAdHolder.setBackgroundColor(resources.getColor(R.color.admob_ad_bg))
                    mAdHolder.addView(mAdmobAdView)
                }
                // Reloads triggered by onConfigurationChanged are not counted; every other load
                // adds to today's "admob_banner" count that loadAd checks.
                if (mConfigChange) {
                    mConfigChange = false
                } else {
                    incrementAdCount("admob_banner")
                }

                onBannerLoaded()
                super.onAdLoaded()

            }

            override fun onAdFailedToLoad(errorCode: Int) {
                log("Admob ad failed : $errorCode")

                // onBannerFailed clears the holder only when a listener is set; the in-house
                // banner is then appended and sized.
                onBannerFailed()
                mAdHolder.addView(loadDummyAd())
                setInhouseBannerHeight()
                super.onAdFailedToLoad(errorCode)
            }

            // Clicks and openings both record the time that loadAd uses for its 30-minute pause.
            override fun onAdClicked() {
                log("Admob clicked")
                mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()
                super.onAdClicked()
            }

            override fun onAdOpened() {
                log("Admob opened")
                mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()
                super.onAdOpened()
            }
        }
    }

    /**
     * Empties the holder and notifies the listener; without a listener it does nothing, not even
     * the clearing.
     */
    fun onBannerFailed() {
        if (::mBannerListener.isInitialized && mBannerListener != null) {
            mAdHolder.removeAllViews()
            mBannerListener.onBannerFailed()
        }
    }

    fun onBannerLoaded() {
        if (::mBannerListener.isInitialized && mBannerListener != null) {
            mBannerListener.onBannerLoaded()
        }
    }

    /**
     * Anchored adaptive banner size for the full screen width in dp, computed as width pixels
     * divided by density and truncated. For example, 1080 px at density 2.75 gives 392 dp.
     */
    val adSize: AdSize?
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val widthPixels = outMetrics.widthPixels.toFloat()
            val density = outMetrics.density
            val adWidth = (widthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,adWidth)
        }

    /**
     * Creates a MoPub banner and loads it; on success it replaces the holder's contents, on
     * failure it shows mInHouseAd, which loadDummyAd must have created beforehand. Runs from the
     * SDK init listener when mMopubAdType is 0.
     */
    internal fun loadMopub() {

        mMoPubView = MoPubView(this)
        mMoPubView.adUnitId = MOPUB_BANNER_ID
        mMoPubView.bannerAdListener = object : MoPubView.BannerAdListener {
            override fun onBannerLoaded(banner: MoPubView) {
                log("MoPub loaded")
                if (mAdHolder != null) {
                    mAdHolder.removeAllViews()
                    mAdHolder.setBackgroundColor(resources.getColor(R.color.mopub_ad_bg))
                    mAdHolder.addView(mMoPubView)
                }
            }

            override fun onBannerFailed(banner: MoPubView, errorCode: MoPubErrorCode) {
                log("mopub banner failed : " + errorCode + " int code : " + errorCode.intCode)
                if (mAdHolder != null) {
                    mAdHolder.removeAllViews()
                    mAdHolder.addView(mInHouseAd)
                }
            }

            override fun onBannerClicked(banner: MoPubView) {

            }

            override fun onBannerExpanded(banner: MoPubView) {

            }

            override fun onBannerCollapsed(banner: MoPubView) {

            }

        }
        mMoPubView.loadAd()

    }

    /**
     * Opens a store page for the promoted app; when no app handles the link, the failure is only
     * logged.
     */
    private fun launchPromoApp() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.promoapp"))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows an interstitial if one is ready and returns whether it did. AdMob is preferred: MoPub
     * is tried only when the AdMob flag is false, so a flagged AdMob ad that is no longer loaded
     * means nothing is shown. An AdMob show also adds to today's interstitial count and the
     * application's shown count; both networks call markAdTime.
     */
    fun showInterstitialBase(): Boolean {
        var is_shown = false
        if (mAdMobInterstitialLoaded) {
            if (mAdmobInter.isLoaded) {
                mAdmobInter.show()
                markAdTime()
                incrementAdCount(Utils.ADMOB_INTER)
                val app = application as DrawApplication
                app.mInterstitialShownCount = app.mInterstitialShownCount + 1
                is_shown = true
            }
        } else if (mMoPubInterstitialLoaded) {
            if (mMoPubInter.isReady) {
                mMoPubInter.show()
                markAdTime()
                is_shown = true
            }
        }
        return is_shown
    }

    /**
     * Keeps "ad_count" as the number of interstitials shown on the current day of year and stamps
     * "last_ad_shown". On the first call the stored time defaults to now, so it counts as the same
     * day and the count becomes 0 + 1 = 1.
     */
    fun markAdTime() {
        val lastAdTime = mSP.getLong("last_ad_shown", System.currentTimeMillis())
        val count = mSP.getInt("ad_count", 0)
        val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val cal = Calendar.getInstance()
        cal.timeInMillis = lastAdTime
        val adDay = cal[Calendar.DAY_OF_YEAR]
        if (currentDay != adDay) {
            mSP.edit().putInt("ad_count", 1).commit()
        } else {
            mSP.edit().putInt("ad_count", count + 1).commit()
        }
        mSP.edit().putLong("last_ad_shown", System.currentTimeMillis()).commit()
        mAdShown = true
    }

    /**
     * Requests an AdMob interstitial only while today's count is below the per-day maximum stored
     * by RedirectInfoFetch (5 by default) and the application's mInterstitialShownCount is below
     * 5. For example, with a maximum of 5 and 5 already shown today, nothing is requested.
     */
    fun loadInterstitialBase() {
        val admobCount = getAdShowCount(Utils.ADMOB_INTER)
        val maxinterstitialCount = mSP.getInt(Utils.MAX_INTER_PER_DAY, 5)
        val should_show = (application as DrawApplication).mInterstitialShownCount < 5
        if (admobCount < maxinterstitialCount && should_show) {
            loadAdmobInterstitialBase()
            log("Started interstitial request.... ShowCount : $admobCount max : $maxinterstitialCount Adshown : $should_show")
        } else {
            log("Not loading interstitial. Limit reached or IAP : ShowCount : $admobCount Adshown : $should_show max : $maxinterstitialCount")
        }
    }

    /**
     * True only when an interstitial exists and reports loaded; false before the first
     * loadAdmobInterstitialBase.
     */
    fun isInterstitialLoaded(): Boolean {
        if (::mAdmobInter.isInitialized) {
            if (mAdmobInter.isLoaded) {
                return true
            }
        }
        return false
    }
    /**
     * True only while the current interstitial request is still in flight.
     */
    fun isInterLoading() : Boolean{
        if (::mAdmobInter.isInitialized){
            if (mAdmobInter.isLoading){
                return true
            }
        }
        return false
    }

    /**
     * Replaces any earlier interstitial with a new one and starts loading it; the listener keeps
     * mAdMobInterstitialLoaded in step with the result. An ad click records "lastClick", which
     * also pauses banner loading in loadAd.
     */
    internal fun loadAdmobInterstitialBase() {
        mAdmobInter = InterstitialAd(this)
        mAdmobInter.adUnitId = ADMOB_INTERSTITIAL_ID
        val adRequest = AdRequest.Builder().build()
        mAdmobInter.adListener = object : AdListener() {

            override fun onAdClosed() {
                super.onAdClosed()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                log("admob Inter failed ")
                MoPub.isSdkInitialized()
                mAdMobInterstitialLoaded = false
                super.onAdFailedToLoad(errorCode)
            }

            override fun onAdLoaded() {
                log("admob Inter loaded ")
                mAdMobInterstitialLoaded = true
                super.onAdLoaded()
            }

            override fun onAdClicked() {
                log("admob Inter onAdClicked ")
                mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()
                super.onAdClicked()
            }

            override fun onAdOpened() {
                log("admob Inter onAdOpened ")
                super.onAdOpened()
            }
        }
        mAdmobInter.loadAd(adRequest)
    }

    /**
     * Inflates the in-house banner, keeps it in mInHouseAd for later sizing and reuse, and makes a
     * click open the promoted app's store page; each call replaces the stored view.
     */
    fun loadDummyAd(): View {
        val layout = layoutInflater.inflate(R.layout.dummy_banner_ad, null)
        mInHouseAd = layout
        mInHouseAd.setOnClickListener { launchPromoApp() }

        return mInHouseAd
    }

    /**
     * Converts dp to whole pixels using densityDpi over the 160 dpi baseline, truncating the
     * result. For example, 60 dp at 480 dpi gives 60 × 3 = 180 px.
     */
    fun convertDpToPixel(dp: Float, context: Context): Int {
        val resources = context.resources
        val metrics = resources.displayMetrics
        val px = dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        return px.toInt()
    }

    /**
     * Opens file in a viewer through a FileProvider content URI with a read grant; the MIME type
     * comes from the content resolver. A missing viewer app shows a toast instead of crashing, and
     * the result comes back under ACTIVITY_VIEW_FILES.
     */
    fun viewFile(file: String?) {

        val outputIntent= Intent(Intent.ACTION_VIEW)
        val context: Context = this
        val contentUri= FileProvider.getUriForFile(context, packageName,
                File(file))
        outputIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        outputIntent.setDataAndType(contentUri, contentResolver.getType(contentUri))
        try {
            startActivityForResult(outputIntent, ACTIVITY_VIEW_FILES)
            log("view fileName intent")
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "PDF viewer app not found!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns true only when fileName exists and the whole copy to uri, opened in "wt" mode
     * (truncated), finished. Every exception is swallowed and yields false.
     */
    fun writePdfToFile(fileName: String?, uri: Uri?): Boolean {
        var copySuccess = false
        if (!TextUtils.isEmpty(fileName) && File(fileName).exists()) {
            try {
                // The truncating mode matters when uri already holds a longer document: without
                // it, bytes of the old content would remain past the end of the new PDF.
                val parcelFileDescriptor = contentResolver.openFileDescriptor(uri!!, "wt")
                val fileOutputStream = FileOutputStream(parcelFileDescriptor?.fileDescriptor)
                val fileInputStream = FileInputStream(File(fileName))
                log("Writing to uri : " + uri.toString())
                val ba = ByteArray(500)
                var readBytes = fileInputStream.read(ba, 0, 500)

                if (readBytes > 0) {
                    do {
                        fileOutputStream.write(ba, 0, readBytes)
                        readBytes = fileInputStream.read(ba, 0, 500)
                    } while (readBytes > 0)
                }
                fileOutputStream.close()
                fileInputStream.close()
                parcelFileDescriptor?.close()
                copySuccess = true
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return copySuccess
    }

    fun shareFile(file: String?, type: String) {

        val share = Intent(Intent.ACTION_SEND)
        share.type = type

        val imagePath = file

        var uri: Uri? = null
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            val contentUri = FileProvider.getUriForFile(this@BaseActivity, packageName,
                    File(imagePath))
            uri = contentUri
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.parse("file://" + imagePath)
        }
        share.putExtra(Intent.EXTRA_STREAM, uri)

        try {
            startActivityForResult(share, ACTIVITY_FILE_SHARE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Could not launch email composer", Toast.LENGTH_SHORT).show()
        }

    }


    /**
     * Records which ad type to load and starts MoPub SDK initialization with logging off and
     * legitimate interest disabled; the listener from initSdkListener loads the ad once
     * initialization completes. An ExceptionInInitializerError during setup is ignored and no ad
     * is loaded.
     */
    internal fun initMopubAndRequest(requestType: Int) {

        try {

            mMopubAdType = requestType

            val sdkConfiguration = SdkConfiguration.Builder(MOPUB_BANNER_ID)
                    .withLogLevel(MoPubLog.LogLevel.NONE)
                    .withLegitimateInterestAllowed(false)
                    .build()
            MoPub.initializeSdk(this, sdkConfiguration, initSdkListener())
        } catch (e: ExceptionInInitializerError) {
        }

    }

    private fun initSdkListener(): SdkInitializationListener {
        return SdkInitializationListener {
            // Type 0 requests a banner
            if (mMopubAdType == 0) {
                loadMopub()
            }
        }
    }

    /**
     * Shortest form: message, OK button and a cancelable dialog.
     */
    open fun showError(
            message: String?,
            clickListener: DialogInterface.OnClickListener?) {
        showError(message, clickListener, true)
    }

    /**
     * Every showError overload builds an ErrorDialog, fills its fields and shows it only while
     * mDestroyed is false; the dialog holds the activity through a WeakReference, so an open
     * dialog does not keep a finished activity reachable.
     */
    open fun showError(message: String?,
                            clickListener: DialogInterface.OnClickListener?,
                            cancelable: Boolean) {
        val dialog = ErrorDialog()
        dialog.mMessage = message
        dialog.mActivity = WeakReference(this)
        dialog.mClickListener = clickListener
        dialog.mCancelable = cancelable
        if (!mDestroyed) {
            dialog.show(supportFragmentManager, "")
        }
    }

    /**
     * Adds cancel and dismiss callbacks, which ErrorDialog forwards from its onCancel and
     * onDismiss.
     */
    open fun showError(message: String?,
                            clickListener: DialogInterface.OnClickListener?,
                            cancelListener: DialogInterface.OnCancelListener?,
                            dismissListener: DialogInterface.OnDismissListener?, cancelable: Boolean) {
        val dialog = ErrorDialog()
        dialog.mCancelable = cancelable
        dialog.mOnCancelListener = cancelListener
        dialog.mOnDismissListener = dismissListener
        dialog.mMessage = message
        dialog.mActivity = WeakReference(this)
        dialog.mClickListener = clickListener
        if (!mDestroyed) {
            dialog.show(supportFragmentManager, "")
        }
    }

    /**
     * Custom positive label; the dialog stays cancelable, its default.
     */
    open fun showError(message: String?,
                            pos: String?, clickListener: DialogInterface.OnClickListener?) {
        val dialog = ErrorDialog()
        dialog.mMessage = message
        dialog.mPosText = pos
        dialog.mActivity = WeakReference(this)
        dialog.mClickListener = clickListener
        if (!mDestroyed) {
            dialog.show(supportFragmentManager, "")
        }
    }

    /**
     * Title with positive and negative buttons; a null or empty neg leaves out the negative
     * button.
     */
    open fun showError(title: String?, message: String?, pos: String?, clickListener: DialogInterface.OnClickListener?, neg: String?, negClickListener: DialogInterface.OnClickListener?) {
        val dialog = ErrorDialog()
        dialog.mMessage = message
        dialog.mTitle = title
        dialog.mActivity = WeakReference(this)
        dialog.mClickListener = clickListener
        dialog.mPosText = pos
        dialog.mNegText = neg
        dialog.mNegClickListener = negClickListener
        if (!mDestroyed) {
            dialog.show(supportFragmentManager, "")
        }
    }

    /**
     * icon -1 shows no icon; any other value is used as a drawable resource ID.
     */
    open fun showError(title: String?, message: String?, pos: String?,
                            clickListener: DialogInterface.OnClickListener?, neg: String?, negClickListener: DialogInterface.OnClickListener?, cancelable: Boolean, icon: Int) {
        val dialog = ErrorDialog()
        dialog.mMessage = message
        dialog.mTitle = title
        dialog.mActivity = WeakReference(this)
        dialog.mClickListener = clickListener
        dialog.mPosText = pos
        dialog.mNegText = neg
        dialog.mNegClickListener = negClickListener
        dialog.mCancelable = cancelable
        dialog.mIcon = icon
        if (!mDestroyed) {
            dialog.show(supportFragmentManager, "")
        }
    }

    /**
     * Same as the icon variant but keeps ErrorDialog's default alert icon.
     */
    open fun showError(title: String?, message: String?, pos: String?,
                            clickListener: DialogInterface.OnClickListener?, neg: String?,
                            negClickListener: DialogInterface.OnClickListener?, cancelable: Boolean) {
        val dialog = ErrorDialog()
        dialog.mMessage = message
        dialog.mTitle = title
        dialog.mActivity = WeakReference(this)
        dialog.mClickListener = clickListener
        dialog.mPosText = pos
        dialog.mNegText = neg
        dialog.mNegClickListener = negClickListener
        dialog.mCancelable = cancelable
        if (!mDestroyed) {
            dialog.show(supportFragmentManager, "")
        }
    }

    /**
     * Guesses a MIME type from the path's file name through the JDK's file name map and returns ""
     * rather than null for an empty path or an unknown type. The MimeTypeMap lookup by extension
     * runs only when the first lookup throws.
     */
    fun getMimeType(path: String): String {
        var contentType: String? = ""
        if (!TextUtils.isEmpty(path)) {
            try {
                val fileNameMap = URLConnection.getFileNameMap()
                contentType = fileNameMap.getContentTypeFor(path)
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    val extension = path.substring(path.lastIndexOf('.') + 1, path.length)
                    contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                } catch (e1: Exception) {
                    e.printStackTrace()
                    contentType = ""
                }

            }

        }
        return if (TextUtils.isEmpty(contentType)) "" else contentType!!
    }

    fun saveMultipleFiles() {
    }

    /**
     * dstWidth and dstHeight must be positive, since they are divisors for the sample size.
     * Returns null on IOException or when the file can't be decoded as an image.
     */
    fun createScaledBitmap(pathOfInputImage: String, dstWidth: Int, dstHeight: Int): Bitmap? {
        // Decodes twice: first only the bounds, to learn the source size, then the pixels at a
        // reduced sample size.
        try {
            Log.d("ImageEdit", " path: $pathOfInputImage" + "w: $dstWidth h: $dstHeight")
            val `in` = FileInputStream(pathOfInputImage)
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(`in`, null, options)
            `in`.close()

            val srcWidth = options.outWidth
            val srcHeight = options.outHeight
            val `in2` = FileInputStream(pathOfInputImage)
            val options2 = BitmapFactory.Options()
            // The sample factor is the larger of the two integer ratios, e.g. a 4000×3000 source
            // for a 1000×1000 target gives max(4, 3) = 4 and decodes about 1000×750. A source
            // smaller than the target gives 0, which the decoder treats like 1.
            options2.inSampleSize = Math.max(srcWidth / dstWidth, srcHeight / dstHeight)
            val unscaledBitmap = BitmapFactory.decodeStream(`in2`, null, options2)
            `in2`.close()
            if (unscaledBitmap == null) return null

            val m = Matrix()
            m.postRotate(0f)

            // CENTER fitting keeps the aspect ratio inside the target, so for the 1000×750 decode
            // the scale is min(1000/1000, 1000/750) = 1 and the result stays 1000×750; only the
            // matrix's scale entries are used.
            m.setRectToRect(RectF(0f, 0f, unscaledBitmap.width.toFloat(), unscaledBitmap.height.toFloat()),
                    RectF(0f, 0f, dstWidth.toFloat(), dstHeight.toFloat()), Matrix.ScaleToFit.CENTER)
            val mv = FloatArray(9)
            m.getValues(mv)

            val bitmap = Bitmap.createScaledBitmap(unscaledBitmap, (unscaledBitmap.width * mv[Matrix.MSCALE_X]).toInt(),
                    (unscaledBitmap.height * mv[Matrix.MSCALE_Y]).toInt(), true)
            if (!unscaledBitmap.isRecycled)
                unscaledBitmap.recycle()
            return bitmap
        } catch (e: IOException) {
            return null
        }

    }

    /**
     * Shows the cross-promotion dialog from values RedirectInfoFetch stored: "title", "picurl"
     * loaded through Glide at up to 512×512, and "androidappurl" opened by tapping the image or
     * the visit button. Tapping the image also closes the dialog through dlg, which is assigned
     * after show; touches outside the dialog don't close it.
     */
    fun showPromo() {
        val builder1 = MaterialAlertDialogBuilder(this)
        builder1.setTitle(mSP.getString("title", ""))
        val layout = layoutInflater.inflate(R.layout.cross_promo, null)
        var dlg: AlertDialog? = null
        val image = layout.findViewById<ImageView>(R.id.image)
        image.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(mSP.getString("androidappurl", "")))
            startActivity(browserIntent)
            dlg?.dismiss()
        }
        log("pic url " + mSP.getString("picurl", ""))
        Glide
                .with(applicationContext)
                .load(mSP.getString("picurl", ""))
                .override(512, 512)
                .centerInside()
                .into(image)
        builder1.setView(layout)
        builder1.setPositiveButton(R.string.visit_app) { dialog, which ->
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(mSP.getString("androidappurl", "")))
            startActivity(browserIntent)
        }
        builder1.setNegativeButton(R.string.close, null)
        dlg = builder1.show()
        dlg?.setCanceledOnTouchOutside(false)
    }

    /**
     * Opens this app's own store page through the market: scheme; with no handler the failure is
     * only logged. forceUpdate uses it.
     */
    fun launchRateus() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the developer's store listing page; with no handler the failure is only logged.
     */
    fun launchMoreApps() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }

    }

    /**
     * Asks the user to install the app whose link RedirectInfoFetch saved as "targetApp"; the
     * download button opens it and cancel only closes the dialog.
     */
    fun forceRedirect() {
        showError(getString(R.string.redirect_title),
                getString(R.string.redirect_message), getString(R.string.download),
                DialogInterface.OnClickListener { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mSP.getString("targetApp", "")))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                },
                getString(R.string.cancel), null)
    }

    /**
     * Same dialog with update wording; the update button opens this app's store page through
     * launchRateus.
     */
    fun forceUpdate() {
        showError(getString(R.string.redirect_title),
                getString(R.string.redirect_update), getString(R.string.update),
                DialogInterface.OnClickListener { _, _ -> launchRateus() },
                getString(R.string.cancel), null)
    }

    /**
     * Fetches remote title data and stores cross-promotion and redirect settings in mSP. It runs
     * only when the last successful fetch is more than 12 hours (43,200,000 ms) old; an error
     * response stores nothing, so the next run tries again. doInBackground only enqueues the POST
     * and returns 0 at once; the listeners run when the response arrives.
     */
    inner class RedirectInfoFetch : AsyncTask<Int, Int, Int>() {
        override fun doInBackground(vararg p0: Int?): Int {

            val last_fetch = mSP.getLong("lastfetch_info", 0)


            if (System.currentTimeMillis() - last_fetch > 12 * 60 * 60 * 1000) {
                val queue = Volley.newRequestQueue(this@BaseActivity)
                val url = PLAYFAB_SERVER_LINK + "Server/GetTitleData"
                val self = this@BaseActivity
                val stringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->
                    log("playfab success response : $response")
                    // The fetch time is stored before parsing, so even a reply that fails to parse
                    // waits the full 12 hours before the next attempt.
                    self.mSP.edit().putLong("lastfetch_info", System.currentTimeMillis()).commit()
                    val json = try {
                        JSONObject(response)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        return@Listener
                    }
                    // Only a reply whose "code" is 200 is parsed; the two blocks below catch their
                    // own exceptions, so a broken promotion entry doesn't stop the redirect config
                    // from being read.
                    if (json.has("code")) {
                        val code = json.getInt("code")
                        if (code == 200) {
                            //Parse cross promotion data
                            try {
                                val jdata = json.getJSONObject("data").getJSONObject("Data")
                                if (jdata.has("crosspromotiondata")) {
                                    // "crosspromotiondata" is itself a JSON string and is parsed a
                                    // second time; each field read here is required, and a missing
                                    // one skips saving all of them. The per-day interstitial limit
                                    // is optional and keeps its old value when absent.
                                    val promo = jdata.getString("crosspromotiondata")
                                    val jpromo = JSONObject(promo)
                                    val showad = jpromo.getBoolean("showad")
                                    val freq = jpromo.getInt("frequency")
                                    val picurl = jpromo.getString("picurl")
                                    val title = jpromo.getString("title")
                                    val pack = jpromo.getString("package")
                                    val androidappurl = jpromo.getString("androidappurl")
                                    val editor = mSP.edit()
                                    editor.putInt("frequency", freq)
                                    editor.putBoolean("showad", showad)
                                    editor.putString("androidappurl", androidappurl)
                                    editor.putString("picurl", picurl)
                                    editor.putString("title", title)
                                    editor.putString("promo_package", pack)
                                    if (jpromo.has(Utils.MAX_INTER_PER_DAY)) {
                                        editor.putInt(Utils.MAX_INTER_PER_DAY, jpromo.getInt(Utils.MAX_INTER_PER_DAY))
                                    }
                                    editor.commit()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            //Parse redirect config
                            try {
                                val d = json.getJSONObject("data").getJSONObject("Data")
                                if (d.has("gameredirectconfig")) {
                                    val rd = d.getString("gameredirectconfig")
                                    // Also a JSON string inside the data; the target link is saved
                                    // for forceRedirect, and either flag sets mSuspended.
                                    val jrd = JSONObject(rd)
                                    val target = jrd.getString("targetapp")
                                    val suspended = jrd.getBoolean("suspended")
                                    val force_update = jrd.getBoolean("forceupdate")
                                    val editor = self.mSP.edit()
                                    editor.putBoolean("forceupdate", force_update)
                                    editor.putBoolean("suspended", suspended)
                                    editor.putString("targetApp", target)
                                    editor.commit()
                                    log("target : " + target + " suspended : " + suspended + " force : " + force_update)
                                    if (suspended || force_update) {
                                        self.mSuspended = true
                                    } else {
                                        mSuspended = false
                                    }
                                } else {
                                    mSuspended = false
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                }, Response.ErrorListener { error -> log("playfab error response : " + error.networkResponse?.statusCode) }) {
                    // Every request carries the server key header from the helper constants and a
                    // JSON content type.
                    @Throws(AuthFailureError::class)
                    override fun getHeaders(): Map<String, String> {
                        val headers = HashMap<String, String>()
                        headers["X-SecretKey"] = PLAYFAB_SECRET_KEY
                        headers["Content-Type"] = "application/json"
                        return headers
                    }
                }

                queue.add(stringRequest)
            }
            return 0
        }
    }

    /**
     * Lets a screen react when the banner is shown or when loading gives up, in which case the
     * holder has already been cleared.
     */
    interface BannerFailListener {

        fun onBannerLoaded()

        fun onBannerFailed()
    }

    interface ResizeListener {
        fun onResizeComplete(requestCode: Int, srcFile: File?, outputFile: File?)
    }

    /**
     * Dialog fragment whose content comes from public fields that the showError overloads set
     * before show, not from fragment arguments.
     */
    class ErrorDialog : DialogFragment() {

        var mMessage: String? = null
        var mClickListener: DialogInterface.OnClickListener? = null
        var mActivity: WeakReference<BaseActivity>? = null
        var mTitle: String? = null
        var mPosText: String? = null
        var mNegText: String? = null
        var mNegClickListener: DialogInterface.OnClickListener? = null
        var mCancelable = true
        var mOnCancelListener: DialogInterface.OnCancelListener? = null
        var mOnDismissListener: DialogInterface.OnDismissListener? = null
        /**
         * Default icon; -1 turns the icon off.
         */
        var mIcon = android.R.drawable.ic_dialog_alert

        /**
         * Builds the alert only while the weak reference still yields the activity; otherwise it
         * falls back to DialogFragment's plain dialog. An empty positive label becomes the
         * platform's OK text.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            if (mActivity != null) {
                val activity = mActivity!!.get()
                if (activity != null) {

                    if (TextUtils.isEmpty(mPosText)) {
                        mPosText = getString(android.R.string.ok)
                    }


                    val builder = MaterialAlertDialogBuilder(activity)
                    builder.setMessage(mMessage)
                            .setPositiveButton(mPosText, mClickListener)
                            .setCancelable(mCancelable)
                    if(mIcon!= -1){
                        builder.setIcon(mIcon)
                    }
                    if (!TextUtils.isEmpty(mTitle)) {
                        builder.setTitle(mTitle)
                    }
                    if (!TextUtils.isEmpty(mNegText)) {
                        builder.setNegativeButton(mNegText, mNegClickListener)
                    }
                    // Create the AlertDialog object and return it
                    return builder.create()
                }
            }
            return super.onCreateDialog(savedInstanceState)
        }

        /**
         * Forwards dismissal to the optional listener before the fragment's own handling.
         */
        override fun onDismiss(dialog: DialogInterface) {
            if (mOnDismissListener != null) {
                mOnDismissListener!!.onDismiss(dialog)
            }
            super.onDismiss(dialog)
        }

        /**
         * Forwards cancellation the same way; a back press or outside touch cancels only when
         * mCancelable allowed it.
         */
        override fun onCancel(dialog: DialogInterface) {
            if (mOnCancelListener != null) {
                mOnCancelListener!!.onCancel(dialog)
            }
            super.onCancel(dialog)
        }
    }


    /**
     * Request codes for startActivityForResult; all values in this group are distinct, so
     * onActivityResult can tell the results apart.
     */
    val ACTIVITY_PICK_IMAGE = 1
    val ACTIVITY_CAMERA_CLICK = 2
    val ACTIVITY_CREATE_DOCUMENT = 4
    val ACTIVITY_SCAN_CLICK = 3
    val ACTIVITY_SCAN_CROP = 5
    val ACTIVITY_SCAN_GALLERY_PICK = 6
    val ACTIVITY_SECOND_CROP = 7
    val ACTIVITY_FILE_SHARE = 8
    val ACTIVITY_EDIT_ADVANCED = 9
    val ACTIVITY_ADD_TEXT = 10
    val ACTIVITY_DS_EDITOR = 11
    val ACTIVITY_PAINT = 12

    val ACTIVITY_VIEW_FOLDER = 14
    val ACTIVITY_VIEW_DOCUMENT = 15
    val ACTIVITY_VIEW_FILES = 16
    val ACTIVITY_PDF_GEN = 17

    val ACTIVITY_DROPBOX_BACKUP = 18

    /**
     * Permission request codes for requestCameraPermission and requestWritePermission, kept in a
     * range apart from the activity request codes.
     */
    val PERMISSION_CAM_SCAN = 101
    val PERMISSION_CAM = 102
    val PERMISSION_WRITE_EXTERNAL = 103

    /**
     * Path of the last file created for a camera capture, set by createImageFile.
     */
    var mClickedFile: String = ""
    var mAttachedFile: String = ""
}
