/*
 * Keeps one shared registry of retry callbacks for failed network calls, with ids that are slot
 * indexes and get reused. A caller registers an INetWorkRetry to get an id and calls
 * notificationRetry on failure. Automatic callbacks run at once, while manual ones are queued and
 * message 1 is sent to the given handler. As a dialog click listener, the positive button runs and
 * drains the queue and the negative button discards it.
 */
package com.briveno.mobile.appstore.single;

import android.content.DialogInterface;
import android.os.Handler;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetWorkRetry implements DialogInterface.OnClickListener {
	private static NetWorkRetry INSTANCE = null;
	public interface INetWorkRetry {
		public static boolean AUTO_RETRY = true;
		public static boolean MANUAL_RETRY = false;
		public String getErrorMsg();
		public boolean getAutoOrManualRetry();
		public void onNetWorkRetry();
	}
	
	private boolean mAutoRetry = false;
	/**
	 * The index in this list is the id handed out; an unregistered slot holds null.
	 */
	private List<INetWorkRetry> mRetrys = new Vector<INetWorkRetry>();
	/**
	 * Freed ids are reused last-in first-out: after unregistering 2 then 5, the next register
	 * returns 5.
	 */
	private List<Integer> mDeleteRetrys = new Vector<Integer>();
	/**
	 * Ids waiting for a manual retry; notificationRetry checks contains first, so there are no
	 * duplicates.
	 */
	private List<Integer> mQueue = new CopyOnWriteArrayList<Integer>();
	private NetWorkRetry() {
		
	}
	public static NetWorkRetry getInstance() {
		// Created lazily without locking; onDestroy drops the instance, so the next call builds an
		// empty registry.
		if (INSTANCE == null) INSTANCE = new NetWorkRetry();
		return INSTANCE;
	}
	public void onDestroy() {
		INSTANCE = null;
	}
	public int register(INetWorkRetry pRetry) {
		int vId;
		try {
			if (mDeleteRetrys.size() > 0) {
				// Reusing a freed slot with set replaces it in place, so ids already handed out
				// keep pointing at their own callbacks.
				vId = mDeleteRetrys.remove(mDeleteRetrys.size()-1);
				mRetrys.set(vId, pRetry);
			} else {
				mRetrys.add(pRetry);
				vId = mRetrys.size()-1;
			}
		} catch (Exception e) {
			vId = -1;
		}
		return vId;
	}
	public void unRegister(int pId) {
		// Out-of-range or already freed ids are ignored, so an id never enters mDeleteRetrys
		// twice.
		if (pId >= 0 && pId < mRetrys.size() && mRetrys.get(pId) != null) {
			mRetrys.set(pId, null);
			mQueue.remove(Integer.valueOf(pId));
			mDeleteRetrys.add(pId);
		}
	}
	public void setmAutoRetry(boolean mAutoRetry) {
		this.mAutoRetry = mAutoRetry;
	}
	public boolean ismAutoRetry() {
		return this.mAutoRetry;
	}
	public boolean notificationRetry(int pId, Handler pHandler) {
		try {
			boolean vB = false;
			// An id past the end throws, and the catch returns false; a freed slot gives null,
			// which also returns false.
			INetWorkRetry vRetry = mRetrys.get(pId);
			if (vRetry != null) {
				if (vRetry.getAutoOrManualRetry()) {
					vRetry.onNetWorkRetry();
				} else {
					if (!mQueue.contains(pId))
						mQueue.add(pId);
					// Message 1 is sent on every manual failure, even when the id was already
					// queued.
					pHandler.sendEmptyMessage(1);
				}

				vB = true;
			}
			return vB;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
		case DialogInterface.BUTTON_POSITIVE:
			onRetry();
			break;
		
		case DialogInterface.BUTTON_NEGATIVE:
			mQueue.clear();
			break;
		}
	}
	public void onRetry() {
		boolean isRun = false;
		if (isRun) return;
		while(!mQueue.isEmpty()) {
			// Takes ids from the head, so callbacks run in the order they were queued; a null slot
			// is skipped.
			INetWorkRetry vRetry = mRetrys.get(mQueue.remove(0));
			if (vRetry != null)
				vRetry.onNetWorkRetry();
		}
	}
}
