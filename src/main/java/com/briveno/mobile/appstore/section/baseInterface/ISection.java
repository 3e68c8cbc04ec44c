/*
 * Lifecycle contract for a Handler-driven section: initialised, started, fed messages, resumed,
 * destroyed.
 */
package com.briveno.mobile.appstore.section.baseInterface;

import android.os.Handler;
import android.os.Message;

public interface ISection {
	public void initial(Handler handler);
	public void start();
	public boolean doMessage(Message msg);
	public void onResume();
	public void onDestroy();
}
