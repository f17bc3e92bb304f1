package draw.sketch.doodle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import kotlinx.android.synthetic.main.activity_drawing.*
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Sketching screen. With extra "path" it draws over that image and save rewrites it; without, save
 * writes a new image into the images folder and gives it a files-table row in the tab of extra
 * "tab" (the first tab when none is given). Back leaves files and rows as they were.
 */
class DrawingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drawing)
        drawing_view.mBackgroundPath = intent.getStringExtra("path")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_drawing, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_save) {
            saveDrawing()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun saveDrawing() {
        val path = intent.getStringExtra("path")
        val file = if (path != null) File(path) else File(Utils.getImageFolder(this), "sketch_" + System.currentTimeMillis() + ".png")
        val format = if (file.name.endsWith("png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val out = FileOutputStream(file)
        drawing_view.mBitmap.compress(format, 100, out)
        out.close()
        val app = application as DrawApplication
        if (path == null) {
            val now = System.currentTimeMillis()
            NewDBManager(this).addFile(UUID.randomUUID().toString(), file.name,
                    intent.getStringExtra("tab") ?: app.mAllTabItems[0].id!!, now, now)
        }
        app.showInterstitialBase()
        setResult(RESULT_OK)
        finish()
    }
}

/**
 * A white canvas the size of the view, with the image being edited scaled into its middle; finger
 * strokes draw lines onto it.
 */
class DrawingView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var mBackgroundPath: String? = null
    lateinit var mBitmap: Bitmap
    lateinit var mCanvas: Canvas
    val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var mLastX = 0f
    var mLastY = 0f

    init {
        mPaint.color = Color.BLACK
        mPaint.strokeWidth = 8f
        mPaint.strokeCap = Paint.Cap.ROUND
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        mCanvas = Canvas(mBitmap)
        mCanvas.drawColor(Color.WHITE)
        val path = mBackgroundPath
        if (path != null) {
            val image = (context as BaseActivity).createScaledBitmap(path, w, h)
            if (image != null) {
                mCanvas.drawBitmap(image, (w - image.width) / 2f, (h - image.height) / 2f, null)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(mBitmap, 0f, 0f, null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_MOVE) {
            mCanvas.drawLine(mLastX, mLastY, event.x, event.y, mPaint)
            invalidate()
        }
        mLastX = event.x
        mLastY = event.y
        return true
    }
}
