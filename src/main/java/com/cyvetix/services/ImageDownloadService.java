/*
 * Downloads the image at the "url" extra through the system DownloadManager into the public
 * external "CyveTix/media" folder, naming the file after a segment of the URL path. A receiver for
 * download-complete broadcasts is registered before the download is queued. On the broadcast it
 * shows the saved path in a toast and stops the service. The receiver is unregistered in onDestroy
 * only when mMediaPath is set, which happens after registration.
 */
package com.cyvetix.services;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.cyvetix.R;

import java.io.File;

public class ImageDownloadService extends Service {

    private String mUrl;
    private String mMediaPath;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            mUrl = intent.getStringExtra("url");
        }
        // mUrl keeps its previous value on a null intent, so this stops only when no URL was ever
        // received; START_NOT_STICKY avoids a restart.
        if (mUrl == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        startDownloading();
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startDownloading() {
        // File name is the part after the first encoded slash, with the query stripped
        String[] url = mUrl.split("\\?");
        String[] filename = url[0].split("%2F");

        // Registering before enqueue ensures a quick completion broadcast is not missed.
        registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        createCyveTixDir();

        // Matches the destination set below, since both resolve under the external storage root.
        mMediaPath = Environment.getExternalStorageDirectory() + File.separator + "CyveTix/media/" + filename[1];

        DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(mUrl);
        DownloadManager.Request req = new DownloadManager.Request(downloadUri);

        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(true).setTitle(filename[1])
                .setDescription(getString(R.string.please_wait_image_is_downloading))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true).setDestinationInExternalPublicDir("CyveTix/media", filename[1]);

        mgr.enqueue(req);

    }

    private void createCyveTixDir() {
        File cyveTix = new File(Environment.getExternalStorageDirectory() + File.separator + "CyveTix");
        if (!cyveTix.exists()) {
            // mkdir creates one level only, so the parent must exist before "media" is made.
            cyveTix.mkdir();
        }
        File subMediaDir = new File(cyveTix, "media");
        if (!subMediaDir.exists()) {
            subMediaDir.mkdir();
        }
    }

    /**
     * Any download-complete broadcast triggers this; the download id is not checked.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(ImageDownloadService.this, getString(R.string.image_have_been_saved_to) + mMediaPath, Toast.LENGTH_LONG).show();
            stopSelf();
        }
    };

    @Override
    public void onDestroy() {
        // A non-null path means registerReceiver has run, so the unregister call has a matching
        // registration.
        if (mMediaPath != null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }
}
