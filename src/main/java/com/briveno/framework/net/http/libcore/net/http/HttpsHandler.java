package com.briveno.framework.net.http.libcore.net.http;

/**
 * URL handler for https, returned by URLStreamHandlerFactoryImpl. Connections are opened as in
 * {@link HttpHandler}: by the runtime's built-in handler while it can be reached (an
 * HttpsURLConnection), otherwise by HttpHandler's HttpClient-based connection, which does TLS
 * with the default SSLContext but is a plain HttpURLConnection.
 */
public final class HttpsHandler extends HttpHandler {
    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
