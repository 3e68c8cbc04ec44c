/*
 * Holds one bitmap request: the URL, weak references to a target View or ImageView, placeholder
 * and fail resources, size limits and a StrokeRound. Binding a view stores the URL in the view's
 * tag under TAG_URL. isCanceled compares that tag with url, so rebinding the view to another
 * request, calling cancel, or losing the view to garbage collection all cancel this one. The show
 * methods apply a resource or bitmap directly on the UI thread; otherwise they post to the main
 * looper and recheck the tag first. A static callback, initially a no-op DefaultCallback, receives
 * the events of every load.
 */
package com.briveno.framework.memorycache.bitmap.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.briveno.framework.memorycache.bitmap.StrokeRound;
import com.briveno.framework.net.ICancelable;
import com.briveno.framework.support.app.FrameworkApplication;
import com.briveno.framework.support.os.Debug;
import com.briveno.framework.util.ThreadUtil;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class Options implements ICancelable {
	/**
	 * These property keys are read once in the static initializer. The defaults are 720 pixels for
	 * both limits and 0 for both resource ids.
	 */
	public final static String MEMORYCACHE_BITMAP_MAX_WIDTH = "memorycache.bitmapMaxWidth";
	public final static String MEMORYCACHE_BITMAP_MAX_HEIGHT = "memorycache.bitmapMaxHeight";
	public final static String MEMORYCACHE_BITMAP_DEFAULT_LOADING_RES_ID = "memorycache.bitmapDefaultLoadingResId";
	public final static String MEMORYCACHE_BITMAP_DEFAULT_FAIL_RES_ID = "memorycache.bitmapDefaultFailResId";
	public final static int TAG_URL = 285605889;

	private final static String TAG = Options.class.getSimpleName();

	public final static int DEFAULT_MAX_WIDTH;
	public final static int DEFAULT_MAX_HEIGHT;
	public final static int DEFAULT_LOADING_RES_ID;
	public final static int DEFAULT_FAIL_RES_ID;

	/**
	 * globalCallback is shared by every Options and is package-visible so BitmapLoader can call it
	 * directly.
	 */
	private static ICallback sDefaultCallback;
	static ICallback globalCallback;

	static {
		// A property value that is not numeric makes Integer.valueOf throw and fails class
		// initialization.
		String maxWidth = System.getProperty(MEMORYCACHE_BITMAP_MAX_WIDTH, null);
		DEFAULT_MAX_WIDTH = maxWidth == null ? 720 : Integer.valueOf(maxWidth);
		if (Debug.enable()) {
			Log.d(TAG, "[" + MEMORYCACHE_BITMAP_MAX_WIDTH + "] bitmap default max width : " + DEFAULT_MAX_WIDTH);
		}
		String maxHeight = System.getProperty(MEMORYCACHE_BITMAP_MAX_HEIGHT, null);
		DEFAULT_MAX_HEIGHT = maxHeight == null ? 720 : Integer.valueOf(maxHeight);
		if (Debug.enable()) {
			Log.d(TAG, "[" + MEMORYCACHE_BITMAP_MAX_HEIGHT + "] bitmap default max height : " + DEFAULT_MAX_HEIGHT);
		}
		String loadingResId = System.getProperty(MEMORYCACHE_BITMAP_DEFAULT_LOADING_RES_ID, null);
		DEFAULT_LOADING_RES_ID = loadingResId == null ? 0 : Integer.valueOf(loadingResId);
		if (Debug.enable()) {
			Log.d(TAG, "[" + MEMORYCACHE_BITMAP_DEFAULT_LOADING_RES_ID + "] bitmap default loading res id : " + DEFAULT_LOADING_RES_ID);
		}
		String failResId = System.getProperty(MEMORYCACHE_BITMAP_DEFAULT_FAIL_RES_ID, null);
		DEFAULT_FAIL_RES_ID = failResId == null ? 0 : Integer.valueOf(failResId);
		if (Debug.enable()) {
			Log.d(TAG, "[" + MEMORYCACHE_BITMAP_DEFAULT_FAIL_RES_ID + "] bitmap default fail res id : " + DEFAULT_FAIL_RES_ID);
		}

		sDefaultCallback = new DefaultCallback();
		globalCallback = sDefaultCallback;
	}

	/**
	 * Bound to the main looper, so an Options can be created on any thread and still post UI work.
	 */
	private Handler mHandlerUI = new Handler(Looper.getMainLooper());

	public String url;

	/**
	 * Weak references keep a pending request from holding a discarded view alive. A collected view
	 * reads as null, which makes the request count as canceled.
	 */
	private Reference<View> mView;
	private Reference<ImageView> mImageView;
	public int defaultResId = DEFAULT_LOADING_RES_ID;
	public int failResId = DEFAULT_FAIL_RES_ID;

	/**
	 * Copied from the static defaults at construction, so later property changes never reach new
	 * instances.
	 */
	public int maxWith = DEFAULT_MAX_WIDTH;
	public int maxHeight = DEFAULT_MAX_HEIGHT;

	public StrokeRound strokeRound;

	/**
	 * url must already be set, because the tag written here is what isCanceled and the posted
	 * updates compare against. Example: setting url to "a" after binding leaves the tag null, so
	 * the request counts as canceled at once.
	 */
	public void setView(View view) {
		view.setTag(TAG_URL, url);
		this.mView = new WeakReference<View>(view);
	}

	public void setImageView(ImageView imageView) {
		imageView.setTag(TAG_URL, url);
		this.mImageView = new WeakReference<ImageView>(imageView);
	}

	public View getView() {
		return mView == null ? null : mView.get();
	}

	public ImageView getImageView() {
		return mImageView == null ? null : mImageView.get();
	}

	/**
	 * Replaces the callback for all loads, including tasks already queued. Passing null makes
	 * every later callback call throw a NullPointerException.
	 */
	public static void setCallback(ICallback callback) {
		globalCallback = callback;
	}

	/**
	 * Updates both targets when both are bound.
	 */
	public void show(final int resId) {
		final View view = getView();
		if (view != null) {
			// On the UI thread the resource is applied immediately, without the tag check.
			if (isUiThread()) {
				view.setBackgroundResource(resId);
			} else {
				mHandlerUI.post(new Runnable() {
					@Override
					public void run() {
						// The tag is checked when the posted task runs, not when it is posted. If
						// the view was rebound to URL "b" in the meantime, this request for "a"
						// drops its update.
						if (url == null || !url.equals(view.getTag(TAG_URL))) {
							return;
						}
						view.setBackgroundResource(resId);
					}
				});
			}
		}
		final ImageView imageView = getImageView();
		if (imageView != null) {
			if (isUiThread()) {
				imageView.setImageResource(resId);
			} else {
				mHandlerUI.post(new Runnable() {
					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						if (url == null || !url.equals(imageView.getTag(TAG_URL))) {
							return;
						}
						imageView.setImageResource(resId);
					}
				});
			}
		}
	}

	private boolean isUiThread() {
		return ThreadUtil.isUiThread();
	}

	/**
	 * Follows the same threading rules as show(int). The View gets a BitmapDrawable built with the
	 * application's resources; the ImageView gets the bitmap itself.
	 */
	public void show(final Bitmap bitmap) {
		final View view = getView();
		if (view != null) {
			if (isUiThread()) {
				view.setBackgroundDrawable(new BitmapDrawable(FrameworkApplication.INSTANCE.getResources(), bitmap));
			} else {
				mHandlerUI.post(new Runnable() {
					@Override
					public void run() {
						if (url == null || !url.equals(view.getTag(TAG_URL))) {
							return;
						}
						view.setBackgroundDrawable(new BitmapDrawable(FrameworkApplication.INSTANCE.getResources(), bitmap));
					}
				});
			}
		}
		final ImageView imageView = getImageView();
		if (imageView != null) {
			if (isUiThread()) {
				imageView.setImageBitmap(bitmap);
			} else {
				mHandlerUI.post(new Runnable() {
					@Override
					public void run() {
						if (url == null || !url.equals(imageView.getTag(TAG_URL))) {
							return;
						}
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		}
	}

	/**
	 * Nulls url first, so any posted update for this request returns early and isCanceled returns
	 * true from then on. It then clears the tags of the still-reachable views and drops their
	 * references.
	 */
	@Override
	public void cancel() {
		url = null;
		View view = getView();
		if (view != null) {
			view.setTag(TAG_URL, null);
			mView = null;
		}
		ImageView imageView = getImageView();
		if (imageView != null) {
			imageView.setTag(TAG_URL, null);
			mImageView = null;
		}
	}

	/**
	 * Returns not-canceled only while url is non-null and equals the tag of at least one
	 * still-reachable bound view. With no view bound, it always reports canceled.
	 */
	@Override
	public boolean isCanceled() {
		View view = this.getView();
		if (view != null && url != null && url.equals(view.getTag(TAG_URL))) {
			return false;
		}

		ImageView imageView = this.getImageView();
		if (imageView != null && url != null && url.equals(imageView.getTag(TAG_URL))) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return "Options [url=" + url + ", mView=" + mView + ", mImageView=" + mImageView + ", defaultResId=" + defaultResId + ", failResId=" + failResId + ", maxWith="
				+ maxWith + ", maxHeight=" + maxHeight + ", strokeRound=" + strokeRound + "]";
	}

	/**
	 * Events reported for each load. Calls made from BitmapLoader's queued task run on whatever
	 * thread asyncHttpRequest uses, not necessarily the UI thread.
	 */
	public static interface ICallback {
		void onPre(Options options);

		void onProgress(Options options);

		void onSuccess(Options options);

		void onFail(Options options);

		void onCanceled(Options options);
	}

	/**
	 * No-op implementation, installed as the global callback until setCallback replaces it.
	 */
	public static class DefaultCallback implements ICallback {

		@Override
		public void onPre(Options options) {
		}

		@Override
		public void onProgress(Options options) {
		}

		@Override
		public void onSuccess(Options options) {
		}

		@Override
		public void onFail(Options options) {
		}

		@Override
		public void onCanceled(Options options) {
		}
	}
}
