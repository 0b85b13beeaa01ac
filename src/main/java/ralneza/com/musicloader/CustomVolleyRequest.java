/*
 * Keeps one Volley RequestQueue and one ImageLoader for the process. The first getInstance call
 * builds them and every later call returns the same object, so all callers share one queue and one
 * bitmap cache.
 */
package ralneza.com.musicloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One request queue and ImageLoader for the whole app; loaded bitmaps stay in memory by URL.
 */
public class CustomVolleyRequest {

    private static CustomVolleyRequest customVolleyRequest;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private CustomVolleyRequest(Context context) {
        // Building from the application context stops the long-lived queue from holding on to
        // whichever Activity called first.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    // LruCache with no sizeOf override counts entries, not bytes, so at most 20
                    // bitmaps stay and the 21st put evicts the least recently used.
                    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    /**
     * Synchronized, so two threads calling at first use cannot build two queues; the context only
     * matters on the first call.
     */
    public static synchronized CustomVolleyRequest getInstance(Context context) {
        if (customVolleyRequest == null)
            customVolleyRequest = new CustomVolleyRequest(context);
        return customVolleyRequest;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
