/*
 * Lists the image files in the app's external "images" folder on a background task and shows them
 * as thumbnails in a three-column grid. The floating button opens the drawing screen, and tapping
 * a thumbnail opens a pager at that index. Loader appends to mImagesForDoc, the adapter reads it
 * by position, and openItem turns it into the pager's extras. When either child returns RESULT_OK,
 * the list is cleared and rebuilt.
 */
package draw.sketch.doodle

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.Serializable

class ScrollingActivity : AppCompatActivity() {
    /**
     * These are the request codes for the two child screens; onActivityResult never checks which
     * one returned, so a successful result from either causes the same reload.
     */
    var ACTIVITY_DRAW = 0

    var ACTIVITY_PAGER = 1

    var mImagesForDoc: ArrayList<File> = ArrayList()
    lateinit var mImageAdapter: ImageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scrolling)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val toolBarLayout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
        toolBarLayout.title = title

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener {
            startDrawActivity()
        }
        // The adapter is created only in Loader.onPostExecute, so mImageAdapter stays
        // uninitialized until this first listing finishes.
        Loader().execute()
    }

    override fun onDestroy() {
        val app = application as DrawApplication
        // The counter lives on the Application object and outlives this activity; zeroing it here
        // makes it start over when this screen is next created.
        app.mInterstitialShownCount = 0
        super.onDestroy()
    }

    fun startDrawActivity() {
        val i = Intent(this, DrawingActivity::class.java)
        startActivityForResult(i, ACTIVITY_DRAW)

    }

    fun openItem(position: Int) {
        val intent = Intent(this, ImagePagerActivity::class.java)
        intent.putExtra("start", position)
        val files = ArrayList<String>()
        // The pager deletes by files-table id, so each file goes with the id of the row naming it.
        val rows = NewDBManager(this).loadFilesFromCursor(null)
        val ids = ArrayList<String>()
        for (f in mImagesForDoc) {
            files.add(f.absolutePath)
            // Matching is by bare file name; a file with no matching row gets an empty id, which
            // keeps ids the same length and order as files.
            ids.add(rows.firstOrNull { it.name == f.name }?.id ?: "")
        }

        intent.putExtra("files", files as Serializable)
        intent.putExtra("ids", ids as Serializable)
        startActivityForResult(intent, ACTIVITY_PAGER)

    }

    /**
     * A saved drawing or a deletion in the pager changes the folder, so it is listed again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // Loader only appends, so without this clear every file would appear twice after the
            // reload.
            mImagesForDoc.clear()
            Loader().execute()
        }
    }

    inner class Loader : AsyncTask<Void, Void, Int>() {

        override fun doInBackground(vararg voids: Void): Int? {
            val folder = getExternalFilesDir("images")

            // getExternalFilesDir returns null when shared storage is unavailable, and then
            // nothing is added, so the grid stays empty.
            val imgs = folder?.listFiles()
            if (imgs != null)
                for (f in imgs) {
                    mImagesForDoc.add(f)
                }

            Utils.log("images in dir : " + imgs?.size)
            return 1
        }

        override fun onPostExecute(result: Int?) {
            // A new adapter and layout manager are set on every run, so the RecyclerView rebinds
            // all items from the current mImagesForDoc without change notifications.
            mImageAdapter = ImageAdapter()
            val gm = GridLayoutManager(this@ScrollingActivity, 3)
            findViewById<RecyclerView>(R.id.items_recycler).layoutManager = gm
            findViewById<RecyclerView>(R.id.items_recycler).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.items_recycler).adapter = mImageAdapter
            super.onPostExecute(result)
        }
    }

    inner class ImageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            val v = layoutInflater.inflate(R.layout.doc_item_preview, null)

            return ImageHolderNew(v)
        }

        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, pos: Int) {
            val viewHolder = vh as ImageHolderNew

            val f = mImagesForDoc[pos]

            viewHolder.mRoot.tag = pos

            // The lastModified signature changes Glide's cache key whenever the file is rewritten,
            // so a redrawn image isn't shown from an old cache entry; thumbnail(.1f) shows a
            // tenth-size version first.
            Glide.with(this@ScrollingActivity)
                    .load("file://" + f)
                    .thumbnail(.1f)
                    .signature(ObjectKey(f.lastModified()))
                    .into(viewHolder.mImageView)

            viewHolder.mRoot.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            openItem(pos)
                        }
                    }
            )
        }

        override fun getItemCount(): Int {
            return mImagesForDoc.size
        }


    }

    /**
     * The holder is nested rather than inner, so it keeps no reference to the activity and looks
     * up its two views once per inflated item.
     */
    class ImageHolderNew(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var mRoot: View
        lateinit var mImageView: ImageView

        init {
            mImageView = itemView.findViewById(R.id.attachment_item)
            mRoot = itemView.findViewById(R.id.root)
        }
    }

}
