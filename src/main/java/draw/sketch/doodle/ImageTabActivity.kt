/*
 * Shows the rows of the folders table as tabs and the images of the selected tab as a grid, and
 * sends the user on to drawing, the pager, the gallery, import, the camera and the sync.
 * Everything hangs off the tab list: loadTabs fills DrawApplication.mAllTabItems and rebuilds the
 * TabLayout in the same order, so currentTab can index that list by the selected position.
 * Selecting a tab runs loadImages, which filters all file rows by parent id into mTabImages, the
 * list that ImageAdapter binds and openItem indexes. Child screens report back through
 * onActivityResult, which adds any new rows and reloads the grid. Sync results arrive as a local
 * broadcast, heard only between onResume and onPause.
 */
package draw.sketch.doodle

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.dropbox.core.android.Auth
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import draw.sketch.doodle.helpers.DROPBOX_APP_KEY
import draw.sketch.doodle.sync.SyncService
import kotlinx.android.synthetic.main.activity_image_tab.*
import java.io.File
import java.io.Serializable
import java.util.UUID

/**
 * The main screen. Its tabs are the rows of the folders table, kept in
 * DrawApplication.mAllTabItems; the grid shows the images whose files-table row has the selected
 * tab's id as parent. The pager gets "tab" as that id and "itemid" as the tapped image's row id.
 */
class ImageTabActivity : BaseActivity() {
    /**
     * The rows shown in the grid, in the order loadFilesFromCursor returned them; adapter
     * positions and openItem's position index into this list.
     */
    var mTabImages: ArrayList<ImageItem> = ArrayList()
    /**
     * Set in onCreate before the tab listener and loadTabs can reach loadImages, which uses it.
     */
    lateinit var mDBManager: NewDBManager
    lateinit var mImageAdapter: ImageAdapter
    /**
     * Set by backup just before the sign-in leaves this screen, and cleared on the next onResume,
     * so the token is read once per sign-in attempt.
     */
    var mLinkingDropbox = false

    /**
     * SyncService's end: the data may have changed, and the user is told how the sync went.
     */
    val mSyncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Synced rows may belong to any tab, so the tabs are rebuilt and the tab selected at
            // the end of loadTabs reloads the grid.
            loadTabs()
            // An absent extra reads as 0 and, like any value other than 1 or -1, gives the
            // "nothing synced" message.
            val message = when (intent.getIntExtra("dropbox", 0)) {
                1 -> R.string.sync_success
                -1 -> R.string.sync_failed
                else -> R.string.sync_none
            }
            showError(getString(message), null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_tab)
        setSupportActionBar(toolbar)
        // The database manager and the adapter are created before the listener and loadTabs,
        // because selecting a tab calls loadImages, which needs both.
        mDBManager = NewDBManager(this)
        mImageAdapter = ImageAdapter()
        // The column count comes from a 120dp item width converted to pixels for this screen.
        items_recycler.layoutManager = GridLayoutManager(this,
                Utils.calculateColumnCount(this, convertDpToPixel(120f, this)))
        items_recycler.adapter = mImageAdapter
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = loadImages()
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        fab.setOnClickListener {
            val intent = Intent(this, DrawingActivity::class.java)
            intent.putExtra("tab", currentTab().id)
            startActivityForResult(intent, ACTIVITY_PAINT)
        }
        // Runs after the listener is added, so the first selection loads the grid.
        loadTabs()
        setAdHolder(ad_holder)
        (application as DrawApplication).loadInterstitialBase()
        // The fetch runs in the background, so the flags checked below are the ones stored by an
        // earlier fetch.
        RedirectInfoFetch().execute()
        // At most one dialog per start: a suspension wins over a forced update, which wins over
        // the promo.
        if (mSP.getBoolean("suspended", false)) {
            forceRedirect()
        } else if (mSP.getBoolean("forceupdate", false)) {
            forceUpdate()
        } else if (mSP.getBoolean("showad", false)) {
            showPromo()
        }
    }

    override fun onResume() {
        super.onResume()
        // Broadcasts from SyncService that arrive while another screen is on top are not delivered
        // to this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSyncReceiver, IntentFilter(SyncService.SYNC_FINISHED))
        // Back from the Dropbox sign-in: its token links the account, then the sync starts.
        if (mLinkingDropbox) {
            mLinkingDropbox = false
            // Null when the sign-in gave no token; then nothing is stored and no sync starts.
            val token = Auth.getOAuth2Token()
            if (token != null) {
                // commit writes synchronously, so the token is stored before the sync service is
                // started.
                mSP.edit().putString("ACCESS_TOKEN", token).commit()
                startSync()
            }
        }
    }

    override fun onPause() {
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncReceiver)
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_tab, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add_tab -> askTabName(R.string.add_tab, "") { name ->
                val tab = ImageItem()
                // A new tab gets a random UUID as its id; its other fields besides name and
                // modified keep their defaults.
                tab.id = UUID.randomUUID().toString()
                tab.name = name
                tab.modified = System.currentTimeMillis()
                mDBManager.addFolder(tab)
                loadTabs()
            }
            // The current name is offered for editing, but pressing OK without changing it counts
            // as a duplicate and shows the tab_exists error.
            R.id.menu_rename_tab -> askTabName(R.string.rename_tab, currentTab().name) { name ->
                val tab = currentTab()
                tab.name = name
                tab.modified = System.currentTimeMillis()
                mDBManager.updateFolder(tab)
                loadTabs()
            }
            // The tab and its images are removed only from the Delete button of the confirmation
            // dialog.
            R.id.menu_delete_tab -> showError(getString(R.string.delete_tab), getString(R.string.confirm_delete_tab),
                    getString(R.string.delete), DialogInterface.OnClickListener { _, _ -> deleteCurrentTab() },
                    getString(R.string.cancel), null)
            R.id.menu_import -> pickImage(ACTIVITY_PICK_IMAGE)
            // requestCameraPermission returns true when it had to ask; then the photo is taken
            // from onRequestPermissionsResult once permission is granted.
            R.id.menu_photo -> if (!requestCameraPermission(PERMISSION_CAM)) takePhoto()
            R.id.menu_backup -> backup()
            R.id.menu_gallery -> startActivityForResult(Intent(this, ScrollingActivity::class.java), ACTIVITY_VIEW_FOLDER)
            R.id.menu_rate -> launchRateus()
            R.id.menu_more_apps -> launchMoreApps()
        }
        // Handled items also fall through to super.
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, since the camera request asks for a single permission.
        if (requestCode == PERMISSION_CAM && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto()
        }
    }

    /**
     * Picked images and a taken photo become rows of the current tab. Every other result (a
     * drawing saved, images deleted in the pager or the gallery) is shown by reloading the grid.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ACTIVITY_PICK_IMAGE && resultCode == RESULT_OK) {
            // Each picked image comes back as a file inside the images folder and gets a row in
            // the current tab.
            for (file in getPickedImage(data, Utils.getImageFolder(this)!!)) {
                addToCurrentTab(file)
            }
        } else if (requestCode == ACTIVITY_CAMERA_CLICK) {
            // On a cancelled or failed capture the file at mClickedFile is deleted, so no image is
            // left without a row.
            if (resultCode == RESULT_OK) addToCurrentTab(File(mClickedFile)) else File(mClickedFile).delete()
        }
        // Runs after every result, including ones that changed nothing.
        loadImages()
    }

    fun currentTab(): ImageItem {
        // selectedTabPosition is -1 while no tab is selected; max turns that into index 0. The
        // list is never empty after loadTabs.
        return (application as DrawApplication).mAllTabItems[Math.max(tabs.selectedTabPosition, 0)]
    }

    /**
     * Reads the tabs from the folders table, keeping the selected position. With no folder (a
     * first start) one tab is made with id "2", the tab that the Dropbox sync registers files in.
     */
    fun loadTabs() {
        val app = application as DrawApplication
        // Remembered before removeAllTabs clears the selection.
        val selected = Math.max(tabs.selectedTabPosition, 0)
        app.mAllTabItems = mDBManager.loadFolders()
        // Also reached after the last tab is deleted, so a default tab with id "2" comes back.
        if (app.mAllTabItems.isEmpty()) {
            val tab = ImageItem()
            tab.id = "2"
            tab.name = getString(R.string.default_tab)
            tab.modified = System.currentTimeMillis()
            mDBManager.addFolder(tab)
            // Added to the in-memory list directly rather than by reading the table again.
            app.mAllTabItems.add(tab)
        }
        tabs.removeAllTabs()
        for (tab in app.mAllTabItems) {
            // Tabs are added unselected, so no listener call happens while the list is half built.
            tabs.addTab(tabs.newTab().setText(tab.name), false)
        }
        // The old position is clamped to the new size: with three tabs and the third selected,
        // deleting it gives min(2, 1) = 1, the new last tab.
        tabs.getTabAt(Math.min(selected, app.mAllTabItems.size - 1))?.select()
    }

    fun loadImages() {
        val tabId = currentTab().id
        mTabImages.clear()
        // Every file row is read and filtered in memory by parent id.
        for (item in mDBManager.loadFilesFromCursor(null)) {
            if (item.parent == tabId) mTabImages.add(item)
        }
        mImageAdapter.notifyDataSetChanged()
    }

    fun imageFile(item: ImageItem): File {
        // The row holds only a file name; the path is always under the images folder.
        return File(Utils.getImageFolder(this), item.name)
    }

    fun addToCurrentTab(file: File) {
        val now = System.currentTimeMillis()
        // The new row's id is a random UUID; its added and modified times are both now.
        mDBManager.addFile(UUID.randomUUID().toString(), file.name, currentTab().id!!, now, now)
    }

    /**
     * Asks for a tab name and hands it on, unless it is empty or another tab already has it.
     */
    fun askTabName(title: Int, name: String?, onName: (String) -> Unit) {
        val input = EditText(this)
        input.setText(name)
        MaterialAlertDialogBuilder(this).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val text = input.text.toString().trim()
                    if (TextUtils.isEmpty(text) || mDBManager.isFolderPresent(text)) {
                        // The same message covers an empty name and a name that is taken.
                        showError(getString(R.string.tab_exists), null)
                    } else {
                        onName(text)
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    fun deleteCurrentTab() {
        // Uses mTabImages, the current tab's rows as of the last loadImages; each row is removed
        // before its image file.
        for (item in mTabImages) {
            mDBManager.deleteFile(item.id!!)
            imageFile(item).delete()
        }
        // The folder row goes last; loadTabs then rebuilds the tabs and moves the selection.
        mDBManager.deleteFolder(currentTab().id!!)
        loadTabs()
    }

    fun takePhoto() {
        startActivityForResult(getTakePictureIntent(Utils.getImageFolder(this)!!), ACTIVITY_CAMERA_CLICK)
    }

    /**
     * Without a stored ACCESS_TOKEN the Dropbox sign-in comes first; onResume goes on from there.
     */
    fun backup() {
        // A missing token reads as "", which is treated the same as an empty one.
        if (TextUtils.isEmpty(mSP.getString("ACCESS_TOKEN", ""))) {
            mLinkingDropbox = true
            // The sign-in runs outside this screen; onResume finishes the linking when the user
            // comes back.
            Auth.startOAuth2Authentication(this, DROPBOX_APP_KEY)
        } else {
            startSync()
        }
    }

    /**
     * SyncService runs in the foreground with its notification on channel "files_sync", which
     * must exist first on Android 8 and later.
     */
    fun startSync() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("files_sync", getString(R.string.data_sync), NotificationManager.IMPORTANCE_LOW)
            // Creating the channel again on every sync is allowed; the system keeps one channel
            // per id.
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        // On Android 8 and later the service has to call startForeground soon after this start.
        ContextCompat.startForegroundService(this, Intent(this, SyncService::class.java))
    }

    fun openItem(position: Int) {
        // Paths and ids are built in the grid's order, so position picks the tapped image in both
        // lists.
        val files = ArrayList<String>()
        val ids = ArrayList<String>()
        for (item in mTabImages) {
            files.add(imageFile(item).absolutePath)
            ids.add(item.id!!)
        }
        val intent = Intent(this, ImagePagerActivity::class.java)
        // The casts select the Serializable overload of putExtra; ArrayList is Serializable.
        intent.putExtra("files", files as Serializable)
        intent.putExtra("ids", ids as Serializable)
        intent.putExtra("start", position)
        intent.putExtra("tabname", currentTab().name)
        intent.putExtra("tab", currentTab().id)
        intent.putExtra("itemid", mTabImages[position].id)
        startActivityForResult(intent, ACTIVITY_VIEW_FILES)
    }

    /**
     * Reuses ScrollingActivity's holder type with the doc_item_preview layout.
     */
    inner class ImageAdapter : RecyclerView.Adapter<ScrollingActivity.ImageHolderNew>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScrollingActivity.ImageHolderNew {
            return ScrollingActivity.ImageHolderNew(layoutInflater.inflate(R.layout.doc_item_preview, parent, false))
        }

        override fun onBindViewHolder(holder: ScrollingActivity.ImageHolderNew, pos: Int) {
            val f = imageFile(mTabImages[pos])
            // A tenth-size thumbnail shows first; keying the cache on lastModified makes a file
            // rewritten by DrawingActivity load again instead of coming from Glide's cache.
            Glide.with(this@ImageTabActivity).load("file://" + f).thumbnail(.1f)
                    .signature(ObjectKey(f.lastModified())).into(holder.mImageView)
            // The position is captured at bind time; notifyDataSetChanged in loadImages rebinds
            // every item, which keeps it current.
            holder.mRoot.setOnClickListener { openItem(pos) }
        }

        override fun getItemCount(): Int {
            return mTabImages.size
        }
    }
}
