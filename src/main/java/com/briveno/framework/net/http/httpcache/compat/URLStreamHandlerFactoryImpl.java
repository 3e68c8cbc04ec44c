/*
 * Maps URL schemes to handlers: exactly "http" and "https" (case-sensitive) get a new handler on
 * each call, and other schemes get null.
 */
package com.briveno.framework.net.http.httpcache.compat;

import com.briveno.framework.net.http.libcore.net.http.HttpHandler;
import com.briveno.framework.net.http.libcore.net.http.HttpsHandler;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * HTTP缓存URL处理工厂
 *
 */
public class URLStreamHandlerFactoryImpl implements URLStreamHandlerFactory {
  @Override
  public URLStreamHandler createURLStreamHandler(final String scheme) {
    if (scheme.equals("http")) {
      return new HttpHandler();
    }
    if (scheme.equals("https")) {
      return new HttpsHandler();
    }
    // Returning null lets java.net.URL fall back to its default handler for the scheme.
    return null;
  }

}
