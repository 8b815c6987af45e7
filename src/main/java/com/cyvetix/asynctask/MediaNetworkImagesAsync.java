/*
 * Loads a bitmap for a URL off the main thread. It returns the copy in the shared Utils LRU cache
 * when there is one; otherwise it fetches the image through Glide at 225x225 and adds it to that
 * cache under the URL.
 */
package com.cyvetix.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.LruCache;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.util.concurrent.ExecutionException;

public class MediaNetworkImagesAsync extends AsyncTask<Void, Void, Bitmap> {

    private Context context;
    private ProgressBar progressBar;
    private String mURL;
    private ImageView imageView, deleteIV;
    private LruCache<String, Bitmap> mBitmapCache;

    public MediaNetworkImagesAsync(Context context, ProgressBar progressBar, ImageView imageView, String URL, ImageView mDeleteIV) {
        this.context = context;
        this.progressBar = progressBar;
        this.imageView = imageView;
        this.mURL = URL;
        this.deleteIV = mDeleteIV;
    }

    @Override
    protected void onPreExecute() {
        // The cache is read on the main thread before the background work starts. When it is null,
        // every run downloads the image.
        mBitmapCache = Utils.getInstance().getBitmapCache();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {

        Logger.e("URL IMAGE ", mURL);
        Bitmap imageBitmap = null;

        if (mBitmapCache != null && mBitmapCache.contains(mURL)) {
            imageBitmap = mBitmapCache.get(mURL);
        } else {
            try {
                // get() blocks the background thread until Glide finishes. An interrupt or a
                // failed load is caught, and the task returns null.
                Bitmap bitmap = Glide.with(context)
                        .load(mURL)
                        .asBitmap().
                                into(225, 225).
                                get();
                if (bitmap != null) {
                    // Caching under the URL lets a later task for the same URL skip the download.
                    Utils.getInstance().getBitmapCache().put(mURL, bitmap);
                    imageBitmap = bitmap;
                }

            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        return imageBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

    }
}
