/*
 * Loads a bitmap for a URL into a View background or an ImageView and reports each stage to the
 * shared Options callback. load(Options) builds a BitmapCacheId and queries the static
 * BitmapCachePool on the caller's thread. On a hit it shows the bitmap at once. On a miss it shows
 * the loading resource and hands a task to the shared AsyncHttpRequest, which queries the pool
 * again and shows either the bitmap or the fail resource. Cancellation is checked after every pool
 * lookup, and the other overloads only fill an Options and delegate.
 */
package com.briveno.framework.memorycache.bitmap.loader;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.briveno.framework.memorycache.bitmap.BitmapCacheId;
import com.briveno.framework.memorycache.bitmap.BitmapCachePool;
import com.briveno.framework.memorycache.bitmap.BitmapCacheable;
import com.briveno.framework.memorycache.bitmap.StrokeRound;
import com.briveno.framework.net.ICancelable;
import com.briveno.framework.net.http.AsyncHttpRequest;
import com.briveno.framework.support.os.Debug;

public class BitmapLoader {

    /**
     * System property keys are read once in the static initializer, so they must be set before
     * this class is first used; later changes have no effect.
     */
    public final static String MEMORYCACHE_BITMAP_CACHE_SIZE = "memorycache.bitmapCacheSize";
    public final static String MEMORYCACHE_BITMAP_THREAD_POOL_SIZE = "memorycache.bitmapThreadPoolSize";

    private final static String TAG = BitmapLoader.class.getSimpleName();

    private final static int CACHE_SIZE;
    private final static int THREAD_POOL_SIZE;

    /**
     * A single pool serves every load, and its byte budget is fixed when the class is initialized.
     */
    private static BitmapCachePool sPool;

    static {
        // A property value that is not a decimal integer makes Integer.valueOf throw, which fails
        // class initialization.
        String cacheSize = System.getProperty(MEMORYCACHE_BITMAP_CACHE_SIZE, null);
        CACHE_SIZE = cacheSize == null ? 5 : Integer.valueOf(cacheSize);
        if (Debug.enable()) {
            Log.d(TAG, "[" + MEMORYCACHE_BITMAP_CACHE_SIZE + "] bitmap cache size : " + CACHE_SIZE + "M");
        }
        // Converts megabytes to bytes: the default 5 gives 5 * 1024 * 1024 = 5,242,880. A setting
        // above 2047 no longer fits in an int.
        sPool = new BitmapCachePool(CACHE_SIZE * 1024 * 1024);

        cacheSize = System.getProperty(MEMORYCACHE_BITMAP_THREAD_POOL_SIZE, null);
        THREAD_POOL_SIZE = cacheSize == null ? 2 : Integer.valueOf(cacheSize);
        if (Debug.enable()) {
            Log.d(TAG, "[" + MEMORYCACHE_BITMAP_THREAD_POOL_SIZE + "] bitmap thread pool size : " + THREAD_POOL_SIZE);
        }
        // Sizes the worker pool from the property, default 2. The field is declared further down,
        // but assigning it here works because that declaration has no initializer of its own to
        // overwrite it.
        asyncHttpRequest = new AsyncHttpRequest(THREAD_POOL_SIZE);
    }

    protected static AsyncHttpRequest asyncHttpRequest;

    /**
     * Returns the same Options so the caller can cancel it later. onPre always comes first, then
     * one of onFail (empty URL), onCanceled, onSuccess, or onProgress. After onProgress, the
     * queued task later reports onCanceled, onSuccess or onFail. url and the target view must be
     * set before calling, because cancellation compares url with the view's tag.
     */
    public static Options load(final Options options) {
        Options.globalCallback.onPre(options);
        // TextUtils.isEmpty treats null and "" alike, so both go straight to the fail resource
        // without touching the pool.
        if (TextUtils.isEmpty(options.url)) {
            options.show(options.failResId);
            Options.globalCallback.onFail(options);
        } else {
            // The options object itself is passed into the id as its only ICancelable.
            final BitmapCacheId id = new BitmapCacheId(options.strokeRound, options.url, options.maxWith,
                    options.maxHeight, new ICancelable[]{options});
            // This lookup runs on the calling thread with true; the queued task repeats it with
            // false.
            BitmapCacheable cache = sPool.getCache(id, true);
            // Checked after the lookup because the view may have been rebound to another URL while
            // the lookup ran.
            if (options.isCanceled()) {
                Options.globalCallback.onCanceled(options);
            } else {
                Bitmap bitmap = cache != null ? cache.getBitmap() : null;
                if (bitmap != null) {
                    options.show(bitmap);
                    Options.globalCallback.onSuccess(options);
                } else {
                    // Shows the placeholder before queuing, so the view does not keep a previous
                    // image while it waits.
                    options.show(options.defaultResId);
                    Options.globalCallback.onProgress(options);
                    asyncHttpRequest.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked when the task runs, since it may wait in the queue while
                            // the view is reused for another URL.
                            if (options.isCanceled()) {
                                Options.globalCallback.onCanceled(options);
                            } else {
                                // Runs on whatever thread asyncHttpRequest uses, so the show calls
                                // below take their posting path when that is not the UI thread.
                                BitmapCacheable cache = sPool.getCache(id, false);
                                if (options.isCanceled()) {
                                    Options.globalCallback.onCanceled(options);
                                } else {
                                    Bitmap bitmap = cache != null ? cache.getBitmap() : null;
                                    if (bitmap != null) {
                                        options.show(bitmap);
                                        Options.globalCallback.onSuccess(options);
                                    } else {
                                        // A null cache entry and a null bitmap both count as
                                        // failure.
                                        options.show(options.failResId);
                                        Options.globalCallback.onFail(options);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
        return options;
    }

    /**
     * Each convenience overload sets url before binding the view, so the view's tag matches, and
     * leaves every unset field at its Options default.
     */
    public static Options load(String url, ImageView imageView, int circleRound) {
        Options options = new Options();
        options.url = url;
        options.setImageView(imageView);
        options.strokeRound = StrokeRound.circleRound(circleRound);
        return load(options);
    }

    public static Options load(String url, ImageView imageView) {
        Options options = new Options();
        options.url = url;
        options.setImageView(imageView);
        return load(options);
    }

    public static Options load(String url, View view, int circleRound) {
        Options options = new Options();
        options.url = url;
        options.setView(view);
        options.strokeRound = StrokeRound.circleRound(circleRound);
        return load(options);
    }

    public static Options load(String url, View view) {
        Options options = new Options();
        options.url = url;
        options.setView(view);
        return load(options);
    }

    public static Options load(String url, ImageView imageView, int defaultResId, int failResId) {
        Options options = new Options();
        options.url = url;
        options.setImageView(imageView);
        options.defaultResId = defaultResId;
        options.failResId = failResId;
        return load(options);
    }

    public static Options load(String url, ImageView imageView, int defaultResId, int failResId, int circleRound) {
        Options options = new Options();
        options.url = url;
        options.setImageView(imageView);
        options.defaultResId = defaultResId;
        options.failResId = failResId;
        options.strokeRound = StrokeRound.circleRound(circleRound);
        return load(options);
    }

    public static Options load(String url, View view, int defaultResId, int failResId, int circleRound) {
        Options options = new Options();
        options.url = url;
        options.setView(view);
        options.defaultResId = defaultResId;
        options.failResId = failResId;
        options.strokeRound = StrokeRound.circleRound(circleRound);
        return load(options);
    }

    public static Options load(String url, View view, int defaultResId, int failResId) {
        Options options = new Options();
        options.url = url;
        options.setView(view);
        options.defaultResId = defaultResId;
        options.failResId = failResId;
        return load(options);
    }
}
