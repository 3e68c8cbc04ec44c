/*
 * Contract for a download engine driven by DownloadManager. download blocks and returns the final
 * state code, setState lets another thread pause, resume or interrupt it, and the listener
 * receives progress, state and error events. Lifecycle codes run from 0 to 6; error codes are
 * multiples of 16.
 */
package com.briveno.mobile.appstore.download;

public abstract interface IDownload
{
  public static final int STATE_INSTALLED = 5;
  public static final int STATE_DONE = 4;
  public static final int STATE_INTERRUPT = 3;
  public static final int STATE_PAUSE = 2;
  public static final int STATE_WAIT = 6;
  public static final int STATE_PLAY = 1;
  public static final int STATE_NORMAL = 0;
  public static final int STATE_ERROR_TIME_OUT = 48;
  public static final int STATE_ERROR_NETWORKS = 64;
  public static final int STATE_ERROR_IO = 16;
  public static final int STATE_ERROR_SPACE_FULL = 32;
  public static final int STATE_ERROR_SERVER = 80;

  public abstract void setOnDownloadListener(IDownloadListener listener);

  public abstract int download(String url, String savePath);

  public abstract void setState(int state);
}
