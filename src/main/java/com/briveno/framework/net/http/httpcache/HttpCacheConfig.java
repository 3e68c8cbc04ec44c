/*
 * Installs an HTTP response disk cache in an "http" folder under the app's cache directory, and
 * offers flush and delete on whichever cache is installed. The size in megabytes is read once from
 * a system property when the class loads. flush and delete act only when
 * HttpResponseCache.getInstalled() returns a cache, so they do nothing until init has installed
 * one. Failures are never rethrown; they are logged only when debugging is enabled.
 */
package com.briveno.framework.net.http.httpcache;

import android.content.Context;
import android.util.Log;

import com.briveno.framework.support.os.Debug;

import java.io.File;
import java.io.IOException;

/**
 * <b>功能：</b>HTTP缓存配置<br>
 */
public final class HttpCacheConfig {
  /** Debug */
  private static final String TAG = HttpCacheConfig.class.getSimpleName();

  public static final String HTTP_DISK_CACHE_SIZE = "http.diskCacheSize";
  private static final int DISK_CACHE_SIZE;

  static {
    final String cacheSize = System.getProperty(HTTP_DISK_CACHE_SIZE, null);
    // The property value is in megabytes and defaults to 20 when unset; a non-numeric value makes
    // Integer.valueOf throw NumberFormatException while the class loads.
    DISK_CACHE_SIZE = cacheSize == null ? 20 : Integer.valueOf(cacheSize).intValue();
    if (Debug.enable()) {
      Log.d(TAG, "[" + HTTP_DISK_CACHE_SIZE + "] http disk cache size : " + DISK_CACHE_SIZE + "M");
    }
  }

  public static final void init(Context context) {
    try {
      /* 步骤：1.取应用缓存目录
       *      2.安装HTTP磁盘缓存
       */
      File cacheDir = context.getCacheDir();
      // With no cache directory nothing is installed, so later flush and delete calls find no
      // cache and return at once.
      if (cacheDir != null) {
        File httpCacheDir = new File(cacheDir, "http");
        // Megabytes become bytes here: the default 20 gives 20 * 1024 * 1024 = 20971520.
        HttpResponseCache.install(httpCacheDir, DISK_CACHE_SIZE * 1024 * 1024);
        if (Debug.enable()) {
          Log.d(TAG, String.format("成功安装HTTP磁盘缓存 cacheDir:%s, cacheSize:%sM", cacheDir + "/http", DISK_CACHE_SIZE));
        }
      } else {
        if (Debug.enable()) {
          Log.w(TAG, "安装HTTP磁盘缓存时, 找不到缓存目录");
        }
      }
    } catch (final IOException ex) {
      if (Debug.enable()) {
        Log.w(TAG, "HTTP磁盘缓存安装异常", ex);
        ex.printStackTrace();
      }
    }
  }

  /**
   * Any exception from flushing is caught, so callers never see a failure.
   */
  public static final void flush() {
    final HttpResponseCache cache = HttpResponseCache.getInstalled();
    if (cache != null) {
      try {
        cache.flush();
      } catch (final Exception e) {
        if (Debug.enable()) {
          Log.w(TAG, "flush", e);
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Only IOException is caught here, unlike flush, which catches every Exception.
   */
  public static final void delete() {
    final HttpResponseCache cache = HttpResponseCache.getInstalled();
    if (cache != null) {
      try {
        cache.delete();
      } catch (final IOException e) {
        if (Debug.enable()) {
          Log.w(TAG, "delete", e);
          e.printStackTrace();
        }
      }
    }
  }

}
