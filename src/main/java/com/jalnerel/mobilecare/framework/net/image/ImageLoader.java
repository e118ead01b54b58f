package com.jalnerel.mobilecare.framework.net.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.jalnerel.mobilecare.framework.net.core.NetError;
import com.jalnerel.mobilecare.framework.net.core.VolleyNetBase;

/**
 * Loads a picture from a URL, scaled down to fit the given size.
 */
public class ImageLoader extends VolleyNetBase {
    private static ImageLoader instance;

    public interface ImageCallback {
        void onSuccess(Bitmap bitmap, String url);

        void onError(NetError error);
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /** The callback runs on the main thread. */
    public void loadBitmap(final String url, int maxWidth, int maxHeight, final ImageCallback callback) {
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                callback.onSuccess(bitmap, url);
            }
        }, maxWidth, maxHeight, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        NetError error = new NetError();
                        error.applyVolleyError(volleyError);
                        callback.onError(error);
                    }
                });
        getQueueFor(url).add(request);
    }
}
