/*
 * Runs a Dropbox sync as a foreground service and reports the result to the app over a local
 * broadcast. onCreate registers a receiver for the sync task's actions, shows the foreground
 * notification, then starts the task. When the task broadcasts success or failure, or when no
 * access token is stored, the service sends one SYNC_FINISHED intent carrying the status codes and
 * stops itself. onDestroy unregisters the receiver.
 */
package draw.sketch.doodle.sync;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import draw.sketch.doodle.R;
import draw.sketch.doodle.Utils;

public class SyncService extends Service {
    BroadcastReceiver mBroadcastReceiver;
    LocalBroadcastManager mLocalBroadcastManager;
    public static final String SYNC_FINISHED = "sync_finished";
    /**
     * Status codes sent in the final intent: 0 means no result was reported, 1 means success and
     * -1 means failure.
     */
    int mDropboxStatus = 0, mGdriveStatus = 0;
    SharedPreferences mSP;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mSP = getSharedPreferences("Prefs", MODE_PRIVATE);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Utils.Companion.log("Action : " + action);
                // Only the success and failure actions change state, while the progress actions in
                // the filter below are just logged.
                if(DropboxSyncTask.DB_SYNC_FAILED.equals(action)){
                    mDropboxStatus = -1;
                    // commit() writes synchronously, so the stored failure flag is already saved
                    // when listeners receive SYNC_FINISHED.
                    mSP.edit().putBoolean("db_sync_failed", true).commit();
                    mLocalBroadcastManager.sendBroadcast(getFinalIntent());
                    stopSelf();
                }else if(DropboxSyncTask.DB_SYNC_SUCCESS.equals(action)){
                    mDropboxStatus = 1;
                    mSP.edit().putBoolean("db_sync_failed", false).commit();
                    mLocalBroadcastManager.sendBroadcast(getFinalIntent());
                    stopSelf();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(DropboxSyncTask.DB_DOWNLOADING_ATTACHMENTS);
        filter.addAction(DropboxSyncTask.DB_DOWNLOADING_DATA);
        filter.addAction(DropboxSyncTask.DB_SYNC_FAILED);
        filter.addAction(DropboxSyncTask.DB_SYNC_SUCCESS);
        filter.addAction(DropboxSyncTask.DB_UPLOADING_ATTACHMENTS);
        filter.addAction(DropboxSyncTask.DB_UPLOADING_DATA);
        // The receiver is registered before the task starts so that an early result from the task
        // is not missed.
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
        // The service is put in the foreground before the sync begins, even if it then stops at
        // once for lack of a token.
        startForeground(1, getNotification());
        startDropboxUploader();
        super.onCreate();
    }

    /**
     * Builds the result intent from the current statuses. For example, with no token it carries
     * dropbox 0 and gdrive 0, and after a successful sync it carries dropbox 1.
     */
    Intent getFinalIntent(){
        Intent finalIntent = new Intent(SYNC_FINISHED);
        finalIntent.putExtra("gdrive", mGdriveStatus);
        finalIntent.putExtra("dropbox", mDropboxStatus);
        return finalIntent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.Companion.log("Backup service end...");
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        // The flag that removes the notification is only passed on Android N and later.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    void startGDriveUploader(){

    }

    /**
     * Returns whether a sync task was started. If none was started, it sends the final intent and
     * calls stopSelf() itself, because no task broadcast will ever arrive.
     */
    boolean startDropboxUploader(){
        boolean syncStarted = false;
        SharedPreferences sp = getSharedPreferences("Prefs", MODE_PRIVATE);
        String token = sp.getString("ACCESS_TOKEN", "");
        if (!TextUtils.isEmpty(token)) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
            DropboxSyncTask syncTask = new DropboxSyncTask();
            // The task gets a client built from the stored token, and it runs on the service as
            // its context.
            syncTask.mDbxClient = new DbxClientV2(config, token);
            syncTask.mCompleteSyncSelected = true;
            syncTask.mContext = this;
            syncTask.execute();
            syncStarted = true;
        }
        // Without a token there is nothing to sync, so report and stop right away
        if(!syncStarted){
            mLocalBroadcastManager.sendBroadcast(getFinalIntent());
            stopSelf();
        }
        Utils.Companion.log("Starting Dropbox uploader : " + syncStarted);
        return syncStarted;
    }

    /**
     * Builds the ongoing notification for the "files_sync" channel that is shown while the service
     * runs in the foreground.
     */
    Notification getNotification(){
        return new NotificationCompat.Builder(this, "files_sync")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.data_sync))
                .setSmallIcon(R.drawable.ic_backup_grey600_18dp)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setChannelId("files_sync")
                .setColor(0xe15b55)
                .build();
    }

}
