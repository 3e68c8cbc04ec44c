/*
 * Callbacks for download events. getNotifyFlags returns an OR of the bit flags, where FLAG_ALL
 * selects every event and 0 selects none.
 */
package com.briveno.mobile.appstore.download;

public interface IDownloadListener {
	public static final int FLAG_FINISH = 0x0001;
	public static final int FLAG_PROGRESS = 0x0002;
	public static final int FLAG_STATE_CHANGE = 0x0004;
	public static final int FLAG_ERROR = 0x0008;
	public static final int FLAG_ALL = 0x0010;
	public static final int FLAG_NOT = 0x0000;

	void onFinish();

	void onProgress(int value);

	void onStateChange(int state);

	void onError(int errorCode);

	int getNotifyFlags();
}
