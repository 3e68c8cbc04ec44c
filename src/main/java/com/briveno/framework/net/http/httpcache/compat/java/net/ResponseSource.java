package com.briveno.framework.net.http.httpcache.compat.java.net;

public enum ResponseSource {

    /**
     * Serves the response from from the cache.
     */
    CACHE,

    /**
     * Serves the response from the cache after confirming the response is
     * still valid. When web servers do not provide any caching information,
     * it is still possible to cache responses by using
     * "if-modified-since" or "if-none-match" headers when retrieving
     * the response.
     * If server reply 304 Not Modified, we take data from the cache.
     */
    CONDITIONAL_CACHE,

    /**
     * Fetch the response from the network.
     */
    NETWORK;

    /**
     * True for CONDITIONAL_CACHE and NETWORK, which both reach the server. Only CACHE is answered
     * without opening a connection.
     */
    public boolean requiresConnection() {
        return this == CONDITIONAL_CACHE || this == NETWORK;
    }
}
