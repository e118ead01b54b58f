/*
 * Downloads one image on a background thread, puts the decoded bitmap into an ImageView and tells
 * the owning NativeAdRenderer when it finishes. The constructor raises the renderer's running-task
 * counter and onPostExecute lowers it, so the renderer can wait until all its image downloads end.
 * Both targets are held weakly, so a pending download does not keep the view or the renderer
 * alive.
 */
package com.smaato.soma.nativead;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<NativeAdRenderer> adViewRef;
    private final WeakReference<ImageView> imageViewRef;

    ImageDownloadTask(final NativeAdRenderer nativeAdView, final ImageView imageView) {
        this.adViewRef = new WeakReference<>(nativeAdView);
        this.imageViewRef = new WeakReference<>(imageView);
        // Matched by the decrement in onPostExecute.
        nativeAdView.getRunningDownloadTasks().incrementAndGet();
    }

    @Override
    protected Bitmap doInBackground(String... arg0) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        // Only the first argument is used, as the image URL.
        String imgUrl = arg0[0];
        Bitmap bitmap = null;

        if (imgUrl == null) {
            return null;
        }

        try {
            final URL url = new URL(imgUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Connect and read timeouts are 50000 ms, which is 50 seconds each.
            connection.setConnectTimeout(50000);
            connection.setReadTimeout(50000);
            connection.setDoInput(true);
            connection.connect();
            inputStream = connection.getInputStream();
            // decodeStream returns null for data it cannot decode; that and any failure while
            // connecting or reading end in a null bitmap.
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception ignored) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {
        try {
            final ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                // Clears any resource image before setting the result; a null bitmap leaves the
                // view empty.
                imageView.setImageResource(0);
                imageView.setImageBitmap(bitmap);
            }

            final NativeAdRenderer nativeAdRenderer = adViewRef.get();
            if (nativeAdRenderer != null) {
                // Counted down only while the renderer is still reachable; the renderer then
                // checks whether this was its last running download.
                nativeAdRenderer.getRunningDownloadTasks().decrementAndGet();
                nativeAdRenderer.triggerCallbackIfRunningDownloadTasksAreDone();
            }
        } catch (final Exception ignored) {
        } finally {
            Runtime.getRuntime().gc();
        }
    }
}
