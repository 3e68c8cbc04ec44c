package com.briveno.framework.net.http.httpcache.compat.java.net;

import java.net.CacheResponse;
import java.net.HttpURLConnection;

/**
 * A response cache that supports statistics and updating of cached headers.
 */
public interface ExtendedResponseCache {
    /**
     * Updates stored HTTP headers using a HEAD response.
     *
     * @param httpUrlConnection
     *            the HEAD response.
     */
    void update(CacheResponse conditionalCacheHit,
            HttpURLConnection httpUrlConnection);

    /**
     * Tracks an HTTP response being satisfied by {@code source}.
     *
     * @param source
     *            {@code cache}, {@code conditional cache} or {@code NETWORK}
     *
     */
    void trackResponse(ResponseSource source);

    /**
     * Track an conditional GET that was satisfied by this cache.
     */
    void trackConditionalCacheHit();
}
