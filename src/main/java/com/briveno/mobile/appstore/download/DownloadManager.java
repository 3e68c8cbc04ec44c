/*
 * Keeps one shared table of app downloads keyed by app id and runs each download on its own
 * thread. addTask builds an InfoSupporter holding the URL, the save path and a fresh IDownload
 * instance. play either queues that task as waiting or starts a DownloadThread, which registers
 * the InfoSupporter as the downloader's listener. Every callback is re-sent through mHandler, so
 * provider, notification and toast updates run on the handler's thread, and after a finish, error,
 * pause or interrupt the waiting tasks are given play again. setSaveFolder must be called before
 * addTask, and setContext before any error or finish callback.
 */
package com.briveno.mobile.appstore.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.SettingSection;
import com.briveno.mobile.appstore.util.NotificationManagerUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {
	/**
	 * Broadcast action sent from onFinish, carrying the download id, the app id and its source as
	 * extras.
	 */
	public static final String POST_DOWNLOAD_STATUS = "com.briveno.appstore.android.POST_DOWNLOAD_STATUS";
	private static DownloadManager INSTANCE = new DownloadManager();
	private static final String TAG = DownloadManager.class.getSimpleName();
	/**
	 * Message codes that tell mHandler which of the four listener callbacks produced a message.
	 */
	private final int INSTALL_MSG = 1;
	private final int PRO_MSG = 2;
	private final int ERROR_MSG = 3;
	private final int STATE_MSG = 4;

	/**
	 * Built with the no-argument constructor, so it delivers on the looper of the thread that
	 * loads this class; callbacks from download threads are queued here in order.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			InfoSupporter vInfo;

			switch (msg.what) {
			case INSTALL_MSG:
				vInfo = (InfoSupporter) msg.obj;

				// Notifications are skipped for tasks whose price is "-100"; the provider and the
				// task table are still updated.
				if (!"-100".equals(vInfo.mPrice)) {
					NotificationManagerUtil.getInstance().install(vInfo.mAppName,
							vInfo.mSavePath, vInfo.mAppid, vInfo.mPrice);
				}

				if (mProvider != null)
					mProvider.updateAppStatus(vInfo.mAppid,
							IDownload.STATE_DONE);

				// The finished task leaves the table, freeing a slot counted by play, before
				// waiting tasks are retried.
				mDownloadData.remove(vInfo.mAppid);
				stateChangePlay(vInfo);
				break;
			case PRO_MSG:
				vInfo = (InfoSupporter) msg.obj;

				if (!"-100".equals(vInfo.mPrice)) {
					NotificationManagerUtil.getInstance().progressUpdate(msg.arg1,
							vInfo.mAppName, vInfo.mAppid);
				}
				break;

			case ERROR_MSG:
				vInfo = (InfoSupporter) msg.obj;

				Toast.makeText(mContext, R.string.error_happen_on_downloading,
						Toast.LENGTH_SHORT).show();
				if (mProvider != null) {
					// IO and time-out errors keep the task and mark it paused so it can resume
					// later. Network and server errors cancel the notification, whose id is the
					// app id parsed as an integer, and drop the task from both the provider and
					// the table. Any other code only shows the toast.
					switch (msg.arg1) {
					case IDownload.STATE_ERROR_IO:
					case IDownload.STATE_ERROR_TIME_OUT:
						mProvider.updateAppStatus(vInfo.mAppid,
								IDownload.STATE_PAUSE);
						break;
					case IDownload.STATE_ERROR_NETWORKS:
					case IDownload.STATE_ERROR_SERVER:
						NotificationManagerUtil.getInstance().cancel(
								Integer.parseInt(vInfo.mAppid));
						mProvider.deleteApp(vInfo.mAppid);
						mDownloadData.remove(vInfo.mAppid);
						break;
					}
				}
				stateChangePlay(vInfo);
				break;

			case STATE_MSG:

				vInfo = (InfoSupporter) msg.obj;

				if (mProvider != null)
					mProvider.updateAppStatus(vInfo.mAppid, msg.arg1);
				int vState = msg.arg1;

				// Only pause and interrupt lead to a retry of waiting tasks.
				if (vState == IDownload.STATE_PAUSE
						|| vState == IDownload.STATE_INTERRUPT)
					stateChangePlay(vInfo);
				break;
			}
		}
	};

	/**
	 * Calls play on every task still in STATE_WAIT; the argument is not used, and each call
	 * re-runs the concurrency check in play.
	 */
	private void stateChangePlay(InfoSupporter vInfo) {
		for (InfoSupporter vInfoSupporter : mDownloadData.values()) {
			if (IDownload.STATE_WAIT == vInfoSupporter.mState) {
				play(vInfoSupporter.mAppid);
			}
		}
	}

	/**
	 * A ConcurrentHashMap, so it can be iterated here while other threads add or remove entries.
	 */
	private Map<String, InfoSupporter> mDownloadData;
	/**
	 * Instantiated once per task through newInstance, so it needs a no-argument constructor;
	 * changing it affects only tasks added afterwards.
	 */
	private Class<? extends IDownload> mDownloader;
	private Context mContext;
	private AppContentProvider mProvider;
	/**
	 * Joined directly to file names, so it should end with a path separator.
	 */
	private String mSaveFolder;

	private DownloadManager() {
		mDownloadData = new ConcurrentHashMap<String, InfoSupporter>();
		mDownloader = DownLoadImpl.class;
	}

	public static DownloadManager getIntance() {
		return INSTANCE;
	}

	public void setProvider(AppContentProvider pProvider) {
		this.mProvider = pProvider;
	}

	public void setContext(Context pContext) {
		this.mContext = pContext;
	}

	/**
	 * Signals every downloader to interrupt and drops its listeners before emptying the table; the
	 * provider's stored status is left unchanged.
	 */
	public void clear() {
		Iterator<String> vIterator = mDownloadData.keySet().iterator();

		while (vIterator.hasNext()) {
			InfoSupporter vInfo = mDownloadData.get(vIterator.next());
			vInfo.mDown.setState(IDownload.STATE_INTERRUPT);
			vInfo.mList.clear();
		}
		mDownloadData.clear();
	}

	public void setDownloader(Class<? extends IDownload> pClass) {
		mDownloader = pClass;
	}

	/**
	 * Returns true when the task was started, queued or re-announced as paused, and false for an
	 * unknown key or a task already playing. The cap applies only once the table holds more tasks
	 * than SettingSection.DOWNLOAD_TASKS. Example: with a cap of 2, three tasks and two in
	 * STATE_PLAY, the count reaches 2 and a STATE_NORMAL task becomes STATE_WAIT (the provider
	 * records STATE_PLAY) without a thread being started.
	 */
	public boolean play(String pKey) {
		InfoSupporter vInfo = mDownloadData.get(pKey);

		if (vInfo != null) {
			int vSetTaskNum = 0;
			synchronized (SettingSection.syncObj) {
				vSetTaskNum = SettingSection.DOWNLOAD_TASKS;
				Log.d(TAG, "可同时下载的任务数=" + vSetTaskNum);
			}

			int vTaskNum = mDownloadData.size();

			Log.d(TAG, "已经添加的下载任务数=" + vTaskNum);
			if (vTaskNum > vSetTaskNum) {
				int vPlayTask = 0;

				// 正在下载的任务已达上限时，新任务进入等待，不启动下载
				for (InfoSupporter vInfoSupporter : mDownloadData.values()) {
					if (vInfoSupporter.mState == IDownload.STATE_PLAY) {
						++vPlayTask;
					}

					Log.d(TAG, "正在下载的任务数=" + vPlayTask);
					// The check runs after each entry, so the cap is hit as soon as the running
					// count equals the setting, even partway through the iteration.
					if (vPlayTask == vSetTaskNum) {
						if (vInfo.mState == IDownload.STATE_NORMAL) {
							vInfo.mState = IDownload.STATE_WAIT;
							if (mProvider != null)
								mProvider.updateAppStatus(vInfo.mAppid,
										IDownload.STATE_PLAY);
							Log.i(TAG, "进入等待的app=" + vInfo.mAppName);
							return true;
						} else if (vInfo.mState == IDownload.STATE_PAUSE) {
							// A paused task over the cap is not started; its pause is sent again
							// to the handler and the listeners instead.
							vInfo.onStateChange(IDownload.STATE_PAUSE);
							Log.i(TAG, "进入暂停的app=" + vInfo.mAppName);
						}
						return true;
					}
				}

			}

			// Setting STATE_PLAY before the thread starts makes a repeated play return false
			// rather than start a second thread.
			if (vInfo.mState != IDownload.STATE_PLAY) {
				vInfo.mState = IDownload.STATE_PLAY;

				new DownloadThread(vInfo).start();
			} else
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Tells the downloader to stop and marks both the task and the provider as paused; the task
	 * stays in the table for a later play.
	 */
	public boolean pause(String pKey) {
		boolean vReturn = false;
		InfoSupporter vInfo = mDownloadData.get(pKey);

		if (vInfo != null) {
			vInfo.mDown.setState(IDownload.STATE_PAUSE);
			vInfo.mState = IDownload.STATE_PAUSE;
			if (mProvider != null)
				mProvider.updateAppStatus(pKey, IDownload.STATE_PAUSE);
			vReturn = true;
		}
		return vReturn;
	}

	/**
	 * Pauses only tasks that are playing and, unlike pause, leaves the provider status as it was.
	 */
	public void pauseAll() {
		for (InfoSupporter vInfo : mDownloadData.values()) {
			if (vInfo != null && vInfo.mState == IDownload.STATE_PLAY) {
				vInfo.mDown.setState(IDownload.STATE_PAUSE);
				vInfo.mState = IDownload.STATE_PAUSE;
			}
		}
	}

	/**
	 * Restarts each paused task on a new thread directly, without play's concurrency check and
	 * without updating the provider.
	 */
	public void startAll() {
		for (InfoSupporter vInfo : mDownloadData.values()) {
			if (vInfo != null && vInfo.mState == IDownload.STATE_PAUSE) {
				vInfo.mDown.setState(IDownload.STATE_PLAY);
				vInfo.mState = IDownload.STATE_PLAY;
				new DownloadThread(vInfo).start();
			}
		}
	}

	/**
	 * Signals only the downloader and the provider; the task's mState and its table entry are not
	 * changed here.
	 */
	public boolean interrupt(String pKey) {
		boolean vReturn = false;
		InfoSupporter vInfo = mDownloadData.get(pKey);

		if (vInfo != null) {
			vInfo.mDown.setState(IDownload.STATE_INTERRUPT);

			if (mProvider != null)
				mProvider.updateAppStatus(pKey, IDownload.STATE_INTERRUPT);
			vReturn = true;
		}
		return vReturn;
	}

	/**
	 * Returns false when the key is already queued, no save folder is set, the file name resolves
	 * outside the save folder, or the downloader class cannot be instantiated (the exception is
	 * printed and swallowed). The initial state comes from the caller, so a task can be added as
	 * paused or normal.
	 */
	public boolean addTask(String pKey, String pFileName, String pUrl,
			String pAppName, String pPrice, int vDownloadState) {
		boolean vState = false;
		if (!mDownloadData.containsKey(pKey) && mSaveFolder != null)
			try {
				if (!isInSaveFolder(pFileName))
					return false;
				InfoSupporter vInfo = new InfoSupporter();
				vInfo.mUrl = pUrl;
				vInfo.mSavePath = mSaveFolder + pFileName;
				vInfo.mDown = mDownloader.newInstance();
				vInfo.mAppid = pKey;
				vInfo.mAppName = pAppName;
				vInfo.mPrice = pPrice;
				vInfo.mState = vDownloadState;

				mDownloadData.put(pKey, vInfo);
				vState = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		return vState;
	}

	/**
	 * Resolves the folder as the canonical parent of mSaveFolder plus a dummy name, then requires
	 * the canonical target to lie under it. With mSaveFolder "/sdcard/apps/", "a.apk" resolves to
	 * "/sdcard/apps/a.apk" and passes, while "../a.apk" resolves to "/sdcard/a.apk" and fails. A
	 * null name fails.
	 */
	private boolean isInSaveFolder(String pFileName) throws IOException {
		if (pFileName == null)
			return false;
		File vBase = new File(mSaveFolder + "_").getCanonicalFile()
				.getParentFile();
		if (vBase == null)
			return false;
		String vBasePath = vBase.getPath();
		// The trailing separator stops a sibling such as "/sdcard/apps2/x" from matching the
		// prefix "/sdcard/apps".
		if (!vBasePath.endsWith(File.separator))
			vBasePath += File.separator;
		String vTargetPath = new File(mSaveFolder + pFileName)
				.getCanonicalFile().getPath();
		return vTargetPath.startsWith(vBasePath);
	}

	/**
	 * Reads the task fields from an App. On success with a provider set, it also records the save
	 * path and stores the database id returned by saveOneApp. It returns true after a successful
	 * add even when no provider is set.
	 */
	public boolean addTask(App pApp) {
		Log.d(TAG, "addTask");
		if (addTask(pApp.getPid(), pApp.getFileName(), pApp.getAppUrl(),
				pApp.getName(), pApp.getPrice(), pApp.getDownloadedStatus())) {
			if (mProvider != null) {
				pApp.setPath(mSaveFolder + pApp.getFileName());
				pApp.setDbPid(mProvider.saveOneApp(pApp));
			}
			return true;
		}
		return false;
	}

	/**
	 * Removes the task from the table and the provider but does not signal its downloader.
	 */
	public boolean delTask(String pKey) {
		boolean vState = false;
		if (mDownloadData.remove(pKey) != null) {
			vState = true;
			if (mProvider != null)
				mProvider.deleteApp(pKey);
		}

		return vState;
	}

	/**
	 * Refuses listeners for finished tasks, unknown keys and duplicates, and returns whether the
	 * listener was added.
	 */
	public boolean registerNotify(String pKey, IDownloadListener pListener) {
		boolean vState = false;
		InfoSupporter vInfo = mDownloadData.get(pKey);

		if (vInfo != null) {
			int vState2 = vInfo.mState;

			if (vState2 != IDownload.STATE_DONE)
				if (!vInfo.mList.contains(pListener))
					vState = vInfo.mList.add(pListener);
		}

		return vState;
	}

	public boolean unRegisterNotify(String pKey, IDownloadListener pListener) {
		boolean vState = false;
		InfoSupporter vInfo = mDownloadData.get(pKey);

		if (vInfo != null)
			vState = vInfo.mList.remove(pListener);
		return vState;
	}

	/**
	 * Per-task record that is also the listener handed to its downloader. Each callback first
	 * posts a Message to mHandler for the manager's own bookkeeping, then calls the registered
	 * listeners directly on the calling thread, filtered by their notify flags.
	 */
	private class InfoSupporter implements IDownloadListener {
		public IDownload mDown = null;
		/**
		 * A Vector, whose add, remove and contains are synchronized.
		 */
		public List<IDownloadListener> mList = new Vector<IDownloadListener>(3);
		/**
		 * Written by play, pause, pauseAll, startAll and the download thread (from download's
		 * return value); no lock guards it.
		 */
		public int mState;
		public String mUrl = null;
		public String mSavePath = null;
		public String mAppid;
		public String mAppName;
		public String mPrice;

		@Override
		public void onFinish() {
			// Uses mProvider and mContext, so both must be set before a download finishes.
			String downloadId = mProvider.getAppDownloadId(mAppid);
			String from = mProvider.getAppFrom(mAppid);
			mContext.sendBroadcast(new Intent(POST_DOWNLOAD_STATUS).putExtra(
					"APP_DOWNLOAD_ID", downloadId).putExtra("APP_PID", mAppid)
					.putExtra("from", from));

			Message vMsg = new Message();
			vMsg.what = DownloadManager.this.INSTALL_MSG;
			vMsg.obj = this;
			mHandler.sendMessage(vMsg);

			for (IDownloadListener vListener : this.mList) {
				if (check(IDownloadListener.FLAG_FINISH,
						vListener.getNotifyFlags()))
					vListener.onFinish();
			}
		}

		@Override
		public void onProgress(int pValue) {
			Message vMsg = new Message();
			vMsg.what = DownloadManager.this.PRO_MSG;
			vMsg.obj = this;
			vMsg.arg1 = pValue;
			mHandler.sendMessage(vMsg);
			for (IDownloadListener vListener : this.mList) {
				if (check(IDownloadListener.FLAG_PROGRESS,
						vListener.getNotifyFlags()))
					vListener.onProgress(pValue);
			}
		}

		@Override
		public void onStateChange(int pState) {
			Message vMsg = new Message();
			vMsg.what = DownloadManager.this.STATE_MSG;
			vMsg.obj = this;
			vMsg.arg1 = pState;
			mHandler.sendMessage(vMsg);
			for (IDownloadListener vListener : this.mList) {
				if (check(IDownloadListener.FLAG_STATE_CHANGE,
						vListener.getNotifyFlags()))
					vListener.onStateChange(pState);
			}
		}

		@Override
		public void onError(int pErrorMsg) {
			Message vMsg = new Message();
			vMsg.what = DownloadManager.this.ERROR_MSG;
			vMsg.obj = this;
			vMsg.arg1 = pErrorMsg;
			mHandler.sendMessage(vMsg);
			for (IDownloadListener vListener : this.mList) {
				if (check(IDownloadListener.FLAG_ERROR,
						vListener.getNotifyFlags()))
					vListener.onError(pErrorMsg);
			}
		}

		/**
		 * Flags of 0 never match, the FLAG_ALL bit always matches, and otherwise any shared bit
		 * does. Example: flags 0x0003 pass FLAG_PROGRESS (0x0002) but not FLAG_ERROR (0x0008).
		 */
		private boolean check(int pCurFlag, int pFlags) {
			boolean f = false;

			if (pFlags == 0)
				f = false;
			else if ((pFlags & IDownloadListener.FLAG_ALL) != 0)
				f = true;
			else if ((pCurFlag & pFlags) != 0)
				f = true;
			return f;
		}

		@Override
		public int getNotifyFlags() {
			return IDownloadListener.FLAG_ALL;
		}
	}

	/**
	 * Runs one blocking download; the constructor wires the task record in as the downloader's
	 * listener before the thread starts.
	 */
	private class DownloadThread extends Thread {
		private InfoSupporter mThreadInfo;

		public DownloadThread(InfoSupporter pInfo) {
			mThreadInfo = pInfo;
			mThreadInfo.mDown.setOnDownloadListener(mThreadInfo);
		}

		@Override
		public void run() {
			super.run();
			// download blocks until it stops, and its return code becomes the task's state,
			// replacing the STATE_PLAY set before the start.
			mThreadInfo.mState = mThreadInfo.mDown.download(mThreadInfo.mUrl,
					mThreadInfo.mSavePath);
		}
	}

	public void setSaveFolder(String pSaveFolder) {
		this.mSaveFolder = pSaveFolder;
	}

	public String getSaveFolder() {
		return this.mSaveFolder;
	}
}
