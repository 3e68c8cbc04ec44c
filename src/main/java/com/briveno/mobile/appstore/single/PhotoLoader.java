/*
 * Loads bitmaps into ImageViews by id and shows a default resource until each bitmap is ready.
 * loadPhoto checks the cache on the constructing thread. On a miss it records the view in
 * mPendingRequests and posts a request to its own handler, which starts LoaderThread the first
 * time it is needed. The worker marks needed ids as loading, fetches each one through the
 * IDownloadBitmap callback, caches the results and posts back. processLoadedImages then retries
 * the cache for each pending view and drops a view after MAX_REQUESTS_COUNT passes without a
 * bitmap. pause, resume, stop and clear hold up or reset this cycle.
 */
package com.briveno.mobile.appstore.single;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.briveno.mobile.appstore.section.SettingSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 图像加载类 */
public class PhotoLoader implements Handler.Callback {
    private static final String LOADER_THREAD_NAME = "IFLYAPhotoLoader";

    /**
     * These are the msg.what values for mMainThreadHandler only; the worker thread posts its own
     * message to a separate handler, so the codes cannot clash.
     */
    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_PHOTOS_LOADED = 2;
    /**
     * Bound to the looper of the thread that builds the loader, so handleMessage,
     * processLoadedImages and every ImageView update run there; the worker only posts to it.
     */
    private final Handler mMainThreadHandler;

    /** 图片加载器 */
    private LoaderThread mLoaderThread;

    /** 缓存图片对象 */
    private final ConcurrentHashMap<String, BitmapHolder> mBitmapCache;

    /** 挂起的请求队列 */
    private final ConcurrentHashMap<ImageView, String> mPendingRequests;

    /** 是否有挂起的请求 */
    private boolean mLoadingRequested;

    /** 是否暂停加载 */
    private boolean mPaused;

    /** 加载图片时显示的默认资源 */
    private final int mDefaultResourceId;

    /**
     * Counts, per photo id, how many MESSAGE_PHOTOS_LOADED passes found it still pending.
     */
    Map<String, Integer> mRequestsCount = new HashMap<String, Integer>();

    /** 加载时最多请求次数 */
    private final int MAX_REQUESTS_COUNT = 2;

    private final Context mContext;
    /** 下载图像的回调接口 */
    private IDownloadBitmap mDownloadCallBack;

    public PhotoLoader(Context context, IDownloadBitmap pCallBack,
            int defaultResourceId) {
        mBitmapCache = new ConcurrentHashMap<String, BitmapHolder>();
        mPendingRequests = new ConcurrentHashMap<ImageView, String>();
        mDefaultResourceId = defaultResourceId;
        mMainThreadHandler = new Handler(this);
        mContext = context;
        mDownloadCallBack = pCallBack;
    }

    /**
     * 运用一个后台线程来加载指定的照片放入ImageView中。
     * 如果图片已经被缓存，这里会立即更改这个ImageView的图片。
     */
    public void loadPhoto(ImageView view, String photoId) {
        // With icons switched off in settings, every call takes the default-image branch below, so
        // nothing is queued or downloaded.
        if (!SettingSection.IS_DISPLAY_ICON) { // 不显示图片
            photoId = null;
        }

        if (view == null) {
            return;
        }

        if (photoId == null || photoId.trim().equals("")) {
            // 没有照片 - 显示一个默认的资源
            view.setImageResource(mDefaultResourceId);
            mPendingRequests.remove(view);
        } else {
            // 首先尝试从缓存中加载图片
            boolean loaded = loadCachedPhoto(view, photoId);
            if (loaded) {
                mPendingRequests.remove(view);
            } else {
                view.setImageResource(mDefaultResourceId);
                // While paused the request stays in the map and is sent only when resume runs.
                mPendingRequests.put(view, photoId);
                if (!mPaused) {
                    // 发送一个消息到后台线程开始加载图片
                    requestLoading();
                }
            }
        }
    }

    /** 从缓存中加载图片，未加载完成时标记为需要加载并返回false */
    private boolean loadCachedPhoto(ImageView view, String photoId) {
        // A missing id gets a new NEEDED holder so obtainPhotoIdsToLoad will pick it up; LOADED
        // with no bitmap counts as done and shows the default; NEEDED or LOADING is reset to
        // NEEDED and the method returns false.
        BitmapHolder holder = mBitmapCache.get(photoId);
        if (holder == null) {
            holder = new BitmapHolder();
            mBitmapCache.put(photoId, holder);
        } else if (holder.state == BitmapHolder.LOADED) {
            if (holder.bitmapRef == null) {
                view.setImageResource(mDefaultResourceId);
                return true;
            }
            Bitmap bitmap = holder.bitmapRef;
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                return true;
            }
            holder.bitmapRef = null;
        }
        view.setImageResource(mDefaultResourceId);
        holder.state = BitmapHolder.NEEDED;
        return false;
    }

    /** 停掉后台工作线程，释放资源. */
    public void stop() {
        // Pausing first makes cacheBitmap and processLoadedImages ignore the result of a download
        // still running on the worker.
        pause();
        if (mLoaderThread != null) {
            // With the field cleared, the next MESSAGE_REQUEST_LOADING after resume starts a new
            // LoaderThread.
            mLoaderThread.quit();
            mLoaderThread = null;
        }

        // 清除释放bitmap
        destroyMem();

        // 清除缓存和挂起的请求
        mPendingRequests.clear();
        mBitmapCache.clear();
        mRequestsCount.clear();

    }

    public void clear() {
        // 清除释放bitmap
        destroyMem();

        // 清除缓存和挂起的请求
        mPendingRequests.clear();
        mBitmapCache.clear();
        mRequestsCount.clear();
    }

    /**
     * Recycles each cached bitmap and nulls its reference but keeps the holders in the LOADED
     * state; stop and clear empty the cache right after calling it.
     */
    public void destroyMem() {
        // 释放bitmap资源
        Iterator<Map.Entry<String, BitmapHolder>> iter = mBitmapCache.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Map.Entry<String, BitmapHolder> entry = iter.next();
            BitmapHolder val = entry.getValue();
            if (val != null && val.bitmapRef != null) {
                Bitmap bitmap = val.bitmapRef;
                if (bitmap != null) {
                    bitmap.recycle();
                }
                val.bitmapRef = null;
            }
        }
        System.gc();
    }

    /** Temporarily stops loading, downloading and processing of photos. */
    public void pause() {
        mPaused = true;
    }

    /** Restarts the suspended photo loading tasks. */
    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /** 通过主线程通知后台线程开始加载 */
    private void requestLoading() {
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            // 开始图片加载
            case MESSAGE_REQUEST_LOADING:
                // Cleared first so that a later loadPhoto or processLoadedImages can queue the
                // next request.
                mLoadingRequested = false;
                if (!mPaused) {
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread();
                        mLoaderThread.start();
                    }

                    mLoaderThread.requestLoading();
                }
                break;

            // 图片已经被加载
            case MESSAGE_PHOTOS_LOADED:
                // While paused, results stay pending; resume calls requestLoading, which starts
                // another worker pass.
                if (!mPaused) {
                    processLoadedImages();
                }
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /** 图片加载完毕 */
    private void processLoadedImages() {
        // Example: a view waits on id "a" whose download failed. The first pass sets the count to
        // 1, loadCachedPhoto returns false and the view stays. The second pass brings the count to
        // 2, which equals MAX_REQUESTS_COUNT, so the view is dropped and keeps the default image.
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            // 最终结果获得一个加载任务
            ImageView view = iterator.next();
            String photoId = mPendingRequests.get(view);
            if (!mRequestsCount.containsKey(photoId)) {
                mRequestsCount.put(photoId, 1);
            } else {
                mRequestsCount.put(photoId, mRequestsCount.get(photoId)
                        .intValue() + 1);
            }
            boolean loaded = loadCachedPhoto(view, photoId);
            if (loaded) {
                iterator.remove();
                mRequestsCount.remove(photoId);
            } else {
                if (mRequestsCount.get(photoId) == MAX_REQUESTS_COUNT) {
                    iterator.remove();
                    mRequestsCount.remove(photoId);
                }
            }
        }

        // The remaining views start another round trip through the worker, which retries the ids
        // that loadCachedPhoto just reset to NEEDED.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Runs on the worker thread and replaces the whole holder; a null bitmap is stored as NEEDED
     * so the id can be retried. It does nothing while paused.
     */
    private void cacheBitmap(String id, Bitmap bmp) {
        if (!mPaused) {
            BitmapHolder holder = new BitmapHolder();
            if (bmp != null) {
                holder.state = BitmapHolder.LOADED;
                holder.bitmapRef = bmp;
            } else {
                holder.state = BitmapHolder.NEEDED;
            }
            mBitmapCache.put(id, holder);
        }
    }

    /** 查找所有需要加载的图片 */
    private void obtainPhotoIdsToLoad(ArrayList<String> photoIds) {
        // Runs on the worker thread. Switching NEEDED to LOADING means an id wanted by two views
        // is added once, because the second lookup finds it already LOADING.
        photoIds.clear();

        for (String id : mPendingRequests.values()) {
            BitmapHolder holder = mBitmapCache.get(id);
            // 只取需要加载的图片，并标记为加载中，避免重复加载
            if (holder != null && holder.state == BitmapHolder.NEEDED) {
                holder.state = BitmapHolder.LOADING;
                photoIds.add(id);
            }
        }
    }

    /**
     * 后台加载图片的线程。
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private Handler mLoaderThreadHandler;
        private final ArrayList<String> mPhotoIds = new ArrayList<String>();

        public LoaderThread() {
            super(LOADER_THREAD_NAME);
        }

        /**
         * 发送一个消息来启动工作线程的处理请求。
         */
        public void requestLoading() {
            // getLooper waits until the started HandlerThread has its looper, so the handler can
            // be built right after start().
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            // Each call queues one more pass, and passes run one after another on this thread.
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Receives the above message, loads photos and then sends a message
         * to the main thread to process them.
         */
        @Override
        public boolean handleMessage(Message msg) {
            loadPhotosFromDatabase();
            // Posted even when nothing was fetched, so processLoadedImages still counts a pass for
            // each pending view.
            mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        }

        /** 退出处理程序线程。 */
        @Override
        public boolean quit() {
            Looper looper = getLooper();
            if (looper != null) {
                looper.quit();
                return true;
            }
            return false;
        }

        private void loadPhotosFromDatabase() {
            obtainPhotoIdsToLoad(mPhotoIds);

            int count = mPhotoIds.size();
            if (count == 0) {
                return;
            }

            try {
                // Walking from the end lets remove(i) drop each finished id without shifting the
                // ones not yet fetched, so after an OutOfMemoryError mPhotoIds holds the failed id
                // and the ones not reached.
                for (int i = mPhotoIds.size() - 1; i >= 0; i--) {
                    Bitmap bmp = mDownloadCallBack.download(mPhotoIds.get(i));
                    cacheBitmap(mPhotoIds.get(i), bmp);
                    mPhotoIds.remove(i);
                }
            } catch (OutOfMemoryError e) {
                System.gc();
            }

            // 未能下载的图片标记为需要重新加载
            count = mPhotoIds.size();
            for (int i = 0; i < count; i++) {
                cacheBitmap(mPhotoIds.get(i), null);
            }
        }
    }

    public interface IDownloadBitmap {

        /**
         * Called on the loader thread, one id at a time; returning null marks the id for retry.
         */
        public Bitmap download(String pUrl) throws OutOfMemoryError;
    }

    /**
     * Cache entry for one id; state holds one of the three constants below.
     */
    private static class BitmapHolder {
        private static final int NEEDED = 0;
        private static final int LOADING = 1;
        private static final int LOADED = 2;

        Bitmap bitmapRef;
        int state;
    }
}
