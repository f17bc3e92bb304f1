/*
 * Holds shared string keys, a logging switch and stateless helpers in a companion object. The
 * helpers copy and move files, format byte sizes, save and read bitmaps through MediaStore, size
 * grid columns, convert dp to pixels, decode downscaled bitmaps, look up MIME types and check for
 * Wi-Fi. LOG_ENABLED is the only state they read: log drops messages while it is false, and clog
 * always writes.
 */
package draw.sketch.doodle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLConnection
import java.text.DecimalFormat

class Utils {


    companion object {

        const val TIME_FILE = "time.json"
        var LOG_ENABLED = false
        @JvmField
        var DOC_INDICATOR = ".files"
        @JvmField
        var PREFS_FILE_NAME = "expenses"
        @JvmField
        var ATTACHMENT_WIFI_ONLY = "wifi_attachments"


        @JvmField
        var PREFS_DROPBOX_REMINDER = "dropbox_reminder"

        @JvmField
        var PREFS_RATING_REMINDER = "rating_reminder"

        @JvmField
        var PREFS_PERMISSION_REMINDER = "permission_reminder"
        @JvmField
        var PREFS_INSTALL = "install_date"
        @JvmField
        var PREFS_FIRST_LAUNCH = "first_launch"
        @JvmField
        var ADMOB_INTER = "admob_inter"
        @JvmField
        var MAX_INTER_PER_DAY = "max_inter_per_day"
        @JvmField
        var MAX_INTER_PER_LAUNCH = "max_inter_per_launch"

        fun log(tag: String, msg: String) {
            if (LOG_ENABLED) {
                Log.d(tag, msg)
            }

        }

        fun log(string: String) {
            log("draw", string)
        }

        fun clog(string: String) {
            Log.d("draw", string)
        }


        @Throws(IOException::class)
        fun copyFile(src: String, dst: String) {
            val `in` = FileInputStream(src)
            // Passing false opens dst for overwriting, so an existing file is truncated rather
            // than appended to.
            val out = FileOutputStream(dst, false)

            // Transfer bytes from in to out
            val buf = ByteArray(512)
            var len: Int
            while (true) {
                len = `in`.read(buf, 0, buf.size)
                // read returns -1 at end of stream, which ends the loop.
                if (!(len > 0)) break
                out.write(buf, 0, len)
            }
            `in`.close()
            out.close()
        }

        fun getImageFolder(context: Context): File? {
            return context.getExternalFilesDir("images")
        }

        /**
         * The unit is picked by the base-1024 logarithm: 1536 gives a ratio of 1.06, so index 1,
         * and 1536 / 1024 prints as "1.5 KB". Sizes of zero or less return a bare "0", which also
         * keeps log10 away from zero.
         */
        fun getFileSize(size: Long): String {
            if (size <= 0) return "0"
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
            return DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
        }

        fun getUri(context: Context, inImage: Bitmap): Uri {
            val bytes = ByteArrayOutputStream()
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
            // insertImage adds the bitmap to the shared MediaStore image collection with the title
            // "Title" and returns its URI as a string, which is parsed into a Uri.
            val path = MediaStore.Images.Media.insertImage(context.contentResolver, inImage, "Title", null)
            return Uri.parse(path)
        }

        @Throws(IOException::class)
        fun getBitmap(context: Context, uri: Uri): Bitmap {
            return MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        }


        /**
         * Counts the whole columns of the given pixel width that fit the screen: 1080 px at 300
         * gives 3.6, truncated to 3. A width wider than the screen still yields one column.
         */
        fun calculateColumnCount(context: Context, width: Int): Int {

            val metrics = context.resources
                    .displayMetrics
            val widthPixels = metrics.widthPixels
            var columnCount = (widthPixels / width.toFloat()).toInt()
            if (columnCount == 0) {
                columnCount = 1
            }
            return columnCount
        }


        fun calculateItemsWidth(context: Context, minWidth: Int): Float {
            val displayMetrics = context.resources
                    .displayMetrics
            var widthPixels = displayMetrics.widthPixels
            val spacing = 0

            var columnCount = (widthPixels / minWidth.toFloat()).toInt()
            if (columnCount == 0) {
                columnCount = 1
            }
            // spacing is 0, so this subtracts nothing; a nonzero value would remove one gap per
            // column plus one.
            widthPixels = widthPixels - (columnCount + 1) * spacing

            val div = widthPixels / columnCount
            val mod = widthPixels % columnCount


            Utils.log("no. $columnCount minwidth : $minWidth dpw")

            // div plus mod/columnCount equals the exact float share per column: 1000 px with
            // minWidth 300 gives 3 columns and 333 + 1/3 = 333.33.
            return div + mod / columnCount.toFloat()
        }


        fun convertDpToPixel(dp: Float, context: Context): Float {
            val resources = context.resources
            val metrics = resources.displayMetrics
            // DENSITY_DEFAULT is 160 dpi, so at 480 dpi the factor is 3 and 16 dp becomes 48 px.
            return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        }

        /**
         * Moves by copying and then deleting. A missing src does nothing, and an existing target
         * is deleted first. If the copy throws, the source stays in place because its delete comes
         * after.
         */
        @Throws(IOException::class)
        fun moveFile(src: File, newPath: File) {


            if (src.exists()) {

                if (newPath.exists())
                    newPath.delete()

                copyFile(src.absolutePath, newPath.absolutePath)
                src.delete()
            }

        }

        /**
         * Decodes in two passes. The first reads only the bounds, and the second subsamples by the
         * larger size ratio. For example, 4000x3000 into 1000x1000 gives inSampleSize max(4, 3) =
         * 4. dstWidth and dstHeight must be positive, or the integer division throws. An
         * IOException or a file that can't be decoded returns null.
         */
        fun createScaledBitmap(pathOfInputImage: String, dstWidth: Int, dstHeight: Int): Bitmap? {
            try {

                Log.d("ImageEdit", " path: " + pathOfInputImage + "w: " + dstWidth + " h: " + dstHeight)

                val `in` = FileInputStream(pathOfInputImage)
                var options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(`in`, null, options)
                `in`.close()

                val width = options.outWidth
                val height = options.outHeight

                val ins = FileInputStream(pathOfInputImage)

                options = BitmapFactory.Options()
                // The ratios are integers, so an image smaller than the target gives 0, which
                // BitmapFactory treats as no subsampling; it also rounds other values down to a
                // power of two.
                options.inSampleSize = Math.max(width / dstWidth, height / dstHeight)

                val unscaledBitmap = BitmapFactory.decodeStream(ins, null, options)
                ins.close()
                if (unscaledBitmap == null) return null

                val rotateMatrix = Matrix()
                rotateMatrix.postRotate(0f)

                val dst = RectF(0f, 0f, dstWidth.toFloat(), dstHeight.toFloat())

                val src = RectF(0f, 0f, unscaledBitmap.width.toFloat(), unscaledBitmap.height.toFloat())

                val FTSmatrix = Matrix()
                // CENTER fit scales uniformly, so the aspect ratio is kept within the dst box.
                // MSCALE_X and MSCALE_Y are the X and Y scale factors.
                FTSmatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)

                val values = FloatArray(9)
                FTSmatrix.getValues(values)

                // The uniform scale is applied to both sides: a 1000x750 decode into a 500x500 box
                // gives scale min(0.5, 0.667) = 0.5, so the result is 500x375.
                val bmp = Bitmap.createScaledBitmap(unscaledBitmap, (unscaledBitmap.width * values[Matrix.MSCALE_X]).toInt(), (unscaledBitmap.height * values[Matrix.MSCALE_Y]).toInt(), true)


                if (!(unscaledBitmap.isRecycled)) {
                    unscaledBitmap.recycle()
                }

                return bmp
            } catch (e: IOException) {
                return null
            }

        }

        /**
         * Tries the JDK file-name map first and uses MimeTypeMap on the text after the last '.'
         * only if that lookup throws. An empty path, a null or empty type, or a failing fallback
         * all give "".
         */
        private fun getMimeType(path: String): String? {
            var type: String? = ""

            var extension: String? = ""
            var hasPath = !TextUtils.isEmpty(path)

            if (hasPath) {
                try {

                    type = URLConnection.getFileNameMap().getContentTypeFor(path)

                } catch (e: Exception) {
                    e.printStackTrace()
                    try {
                        extension = path.substring(path.lastIndexOf('.') + 1, path.length)
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                    } catch (e1: Exception) {
                        e.printStackTrace()
                        type = ""
                    }

                }
            }

            return if (!TextUtils.isEmpty(type)) type else ""
        }

        fun getNetworkInfo(context: Context): NetworkInfo? {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when there is no default network, which isConnectedWifi
            // treats as not on Wi-Fi.
            return cm.activeNetworkInfo
        }

        fun isConnectedWifi(context: Context): Boolean {
            val info = getNetworkInfo(context)
            return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
        }
    }
}
