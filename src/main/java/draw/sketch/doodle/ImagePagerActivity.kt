/*
 * Full-screen pager over image files passed in the intent extras "files" and "ids", which are read
 * as parallel lists, opening at the "start" index. Each page loads its file through Glide into a
 * PhotoView. The cache key is the file's last-modified time, so a page edited in DrawingActivity
 * shows the new image once it is refreshed. Menu actions edit, share or delete the current page.
 * Each deleted path is added to mDeletedFiles and returned to the caller as the "deleted" result
 * extra, and the pager finishes when no files remain.
 */
package draw.sketch.doodle

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import kotlinx.android.synthetic.main.activity_image_pager.*
import java.io.File
import java.io.Serializable
import uk.co.senab.photoview.PhotoView

class ImagePagerActivity : BaseActivity()  {
    /**
     * Paths and database row ids share indexes; each position in mFiles matches the same position
     * in mIds.
     */
    var mFiles: ArrayList<String> = ArrayList()
    var mIds: ArrayList<String> = ArrayList()
    /**
     * Grows for the whole session, so each result sent back lists every deletion made so far.
     */
    var mDeletedFiles: ArrayList<String> = ArrayList()
    lateinit var mFileAdapter: FileAdapter
    lateinit var mProgressDialog: ProgressDialog
    /**
     * Request code used when starting DrawingActivity and matched again in onActivityResult.
     */
    var ACTIVITY_DRAW = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_pager)
        init()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_pager, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            // These three branches do not return, so the method still falls through to the super
            // call and returns its result.
            R.id.menu_edit -> editCurrentFile()
            R.id.menu_delete -> confirmFileDelete()
            R.id.menu_share -> shareCurrentFile()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ACTIVITY_DRAW && resultCode == RESULT_OK) {
            // The file's last-modified time has changed, so rebinding gives Glide a new signature
            // and it reloads the page.
            mFileAdapter.notifyItemChanged(items_pager.currentItem)
            // Sets the result again so an edit finishes with RESULT_OK and still reports any
            // earlier deletions.
            setResult(RESULT_OK, Intent().putExtra("deleted", mDeletedFiles as Serializable))
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }
        supportActionBar?.title = intent?.getStringExtra("tabname")

        val files = intent?.getStringArrayListExtra("files")
        val ids = intent?.getStringArrayListExtra("ids")

        // The "files" and "ids" extras must be present; the !! operators throw if either is
        // missing.
        for(file in files!!) {
            mFiles.add(file)
        }
        for (id in ids!!) {
            mIds.add(id)
        }
        Utils.log("total files : ${files.size}")

        val startPos = intent?.getIntExtra("start", 0)
        mFileAdapter = FileAdapter()
        items_pager.adapter = mFileAdapter
        // Without smooth scrolling, the pager opens straight on the requested page.
        items_pager.setCurrentItem(startPos!!, false)

        items_pager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateSubtitle()
                super.onPageSelected(position)
            }
        })
        // Called once here because the page callback may not fire for the starting page.
        updateSubtitle()

        fab.setOnClickListener {
            shareCurrentFile()
        }
        setAdHolder(ad_holder)
    }

    private fun confirmFileDelete() {
        // The listener passed with the delete label runs deleteCurrentFile. The cancel choice has
        // no listener and only closes the dialog.
        showError(getString(R.string.confirm_delete_message), getString(R.string.confirm_delete_message), getString(R.string.delete), DialogInterface.OnClickListener { dialog, which ->
            deleteCurrentFile()
        }, getString(R.string.cancel), null, true)

    }

    fun shareCurrentFile() {
        val position = items_pager.currentItem
        val file = mFiles[position]
        val mime = getMimeType(file)
        shareFile(file, mime)
    }

    fun editCurrentFile() {
        val position = items_pager.currentItem
        val file = mFiles[position]

        val intent = Intent(this, DrawingActivity::class.java)
        // Forwards the "tab" and "itemid" extras this activity received, plus the path of the page
        // being edited.
        intent.putExtra("tab", this.intent?.getStringExtra("tab"))
        intent.putExtra("itemid", this.intent?.getStringExtra("itemid"))
        intent.putExtra("path", file)
        startActivityForResult(intent, ACTIVITY_DRAW)
    }
    fun deleteCurrentFile() {
        val position = items_pager.currentItem
        // Path and row id are read at the same index before either list changes, so they belong to
        // the same item.
        val file = mFiles[position]
        val rowID = mIds[position]
        mFiles.remove(file)
        mIds.remove(rowID)

        // Remove the file on disk
        val doc = File(file)
        // The disk file is removed only if it still exists; the database row and the result list
        // are updated either way.
        if (doc.exists()) {
            doc.delete()
        }

        // Remove the file from db
        val dbManager = NewDBManager(this)
        dbManager.deleteFile(rowID)

        mDeletedFiles.add(file)
        val returnIntent = Intent()
        returnIntent.putExtra("deleted", mDeletedFiles as Serializable)

        setResult(Activity.RESULT_OK, returnIntent)

        if (mFiles.size > 0) {
            // Example: with 5 files and page 3 showing, the page is removed, the pager shows the
            // next item at the same index and the subtitle becomes "3/4".
            mFileAdapter.notifyItemRemoved(items_pager.currentItem)
            updateSubtitle()
        } else {
            // Removing the last file ends the activity; the deleted list was already set as the
            // result above.
            finish()
        }
    }

    fun updateSubtitle() {
        supportActionBar?.run {
            // The pager index is zero-based, so the first page shows as "1/N".
            val page = items_pager.currentItem + 1
            subtitle = "$page/${mFiles.size}"
        }
    }

    inner class FileAdapter : RecyclerView.Adapter<DocViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocViewHolder {
            val view = layoutInflater.inflate(R.layout.doc_item, parent, false)
            val holder = DocViewHolder(view)

            return holder
        }

        override fun onBindViewHolder(holder: DocViewHolder, position: Int) {

            Glide.with(this@ImagePagerActivity).load("file://" + mFiles.get(position))
                .thumbnail(0.1f)
                .signature(ObjectKey(File(mFiles.get(position)).lastModified())).into(holder.mImage)

        }
        override fun getItemCount(): Int {
            return mFiles.size
        }
    }

    class DocViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * The zoomable image view from the doc_item layout that onBindViewHolder fills.
         */
        var mImage: PhotoView = itemView.findViewById(R.id.doc_item)

        override fun onClick(v: View) {
            v.id
        }
    }

}
