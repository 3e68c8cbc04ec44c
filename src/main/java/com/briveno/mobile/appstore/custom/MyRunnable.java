/*
 * Sends its stored int as an empty message's what to the given handler when run, so a delayed post
 * can trigger handler code.
 */
package com.briveno.mobile.appstore.custom;

import android.os.Handler;

/** 
 * 线程的实现类 
 *
 */  
public class MyRunnable implements Runnable {  
    private volatile int intData;
    private Handler mHandler;
  
    public MyRunnable(int intData, Handler handler) {  
        this.intData = intData;
        this.mHandler = handler;
    }  
  
    @Override  
    public void run() {
        mHandler.sendEmptyMessage(intData);
    }  
}
