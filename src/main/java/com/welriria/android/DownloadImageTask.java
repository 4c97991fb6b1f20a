/*
 * Fetches one image URL on a background thread, decodes it to a bitmap, and on the main thread
 * places it in the view given at construction. A failed download or an undecodable stream leaves
 * the view as it was.
 */
package com.welriria.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.welriria.playpasssdkinternal.PlaypassConstant;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image off the main thread and shows it in the given view.
 */
class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView mImageView;

    DownloadImageTask(ImageView imageView) {
        mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only urls[0] is read; starting the task with no URL throws here, and the catch turns
            // that into a null result.
            InputStream in = new URL(urls[0]).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Download image failed : " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Null covers both a caught error and data that BitmapFactory could not decode.
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        }
    }
}
