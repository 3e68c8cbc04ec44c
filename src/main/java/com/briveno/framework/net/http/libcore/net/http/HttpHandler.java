/*
 * Makes http URLs open a working HttpURLConnection whether or not this handler is installed as the
 * scheme's handler. openConnection marks the thread, rebuilds the URL so the runtime picks its
 * handler again, and returns that handler's connection; when the rebuilt URL comes back here, the
 * nested call throws HandlerLoopException, the outer call catches it and builds a ClientConnection
 * instead. ClientConnection sends nothing until a response getter runs. It then answers from the
 * default ResponseCache if it can, or else sends through a shared HttpClient and wraps the body in
 * CachingInputStream. The request body must be written before any response getter is called, and
 * the first failure is kept and thrown again by later getters.
 */
package com.briveno.framework.net.http.libcore.net.http;

import com.briveno.framework.net.http.libcore.io.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * URL handler for http, returned by URLStreamHandlerFactoryImpl.
 * <p>
 * A connection is opened by the runtime's own handler: the URL is rebuilt from its text, which
 * looks the handler up again. While no factory is installed that is the built-in one and its
 * HttpURLConnection is returned as-is (caches, proxies, redirects and all).
 * <p>
 * When URLStreamHandlerFactoryImpl is installed, the lookup returns this class again and the
 * built-in handler can't be reached any more. The nested call notices that it runs inside
 * another open on the same thread and bails out, and the connection is then made by
 * {@link ClientConnection}, a small HttpURLConnection over java.net.http.HttpClient that also
 * reads and fills the default ResponseCache.
 */
public class HttpHandler extends URLStreamHandler {
    /** Set while this thread asks the runtime for a connection; a nested open means a loop. */
    private static final ThreadLocal<Boolean> sOpening = new ThreadLocal<Boolean>();

    /** Thrown by the nested open and caught by the outer one, never seen by callers. */
    private static final class HandlerLoopException extends IOException {
        private static final long serialVersionUID = 1L;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return openConnection(url, null);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        if (url == null) {
            throw new IllegalArgumentException("url == null");
        }
        // A set flag means this call was made by plain.openConnection below on the same thread, so
        // the lookup resolved back to this handler; throwing ends the nested call and hands
        // control to the outer frame's catch.
        if (sOpening.get() != null) {
            throw new HandlerLoopException();
        }
        // The finally removes the flag on every path, so the next open on this thread starts
        // clean. Any IOException other than the loop one comes from the built-in handler and
        // reaches the caller without a fallback.
        sOpening.set(Boolean.TRUE);
        try {
            // Rebuilding from the external form repeats the handler lookup; calling
            // url.openConnection would only come straight back to this instance.
            final URL plain = new URL(url.toExternalForm());
            return proxy == null ? plain.openConnection() : plain.openConnection(proxy);
        } catch (HandlerLoopException e) {
            // The installed factory maps this scheme back to us.
        } finally {
            sOpening.remove();
        }
        // Reached only after the loop exception; the original url and proxy are passed on
        // unchanged.
        return new ClientConnection(url, proxy);
    }

    @Override
    protected int getDefaultPort() {
        return 80;
    }

    /**
     * HttpURLConnection over java.net.http.HttpClient (HTTP/1.1). The request, with a body
     * buffered from getOutputStream, is sent when the response is first asked for. Status and
     * headers follow HttpURLConnection: getHeaderField(0) is the status line, getInputStream
     * throws for codes of 400 and above and getErrorStream then holds the body. A GET with caches
     * on is answered from a fresh ResponseCache entry when there is one, and a response is
     * offered to the cache as it is read.
     */
    static class ClientConnection extends HttpURLConnection {
        private static final Map<String, HttpClient> sClients = new ConcurrentHashMap<String, HttpClient>();

        private final Proxy mProxy;
        /**
         * Snapshot of the request properties taken by connect(); send() and the cache lookup read
         * only this copy.
         */
        private Map<String, List<String>> mRequestHeaders;
        /**
         * Stays null until getOutputStream is first called, and send() then sends no body.
         */
        private ByteArrayOutputStream mRequestBody;
        /**
         * Becomes non-null once setResponse runs, and response() treats that as "response already
         * obtained".
         */
        private Map<String, List<String>> mResponseHeaders;
        /**
         * Headers flattened one value per line in map order, with the status line first when
         * present; getHeaderField(int) and getHeaderFieldKey(int) index into it.
         */
        private List<Map.Entry<String, String>> mHeaderLines;
        private InputStream mResponseBody;
        /**
         * The first exception from fromCache or send; later calls throw this same object and never
         * retry.
         */
        private IOException mFailure;

        ClientConnection(final URL url, final Proxy proxy) {
            super(url);
            mProxy = proxy;
        }

        @Override
        public void connect() throws IOException {
            // Touches no network. A second call keeps the first snapshot, so properties set after
            // connecting are not sent.
            if (connected) {
                return;
            }
            // Properties can't be read once connected, so they are copied now.
            mRequestHeaders = new LinkedHashMap<String, List<String>>(getRequestProperties());
            connected = true;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            if (!doOutput) {
                throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
            }
            // Once a response exists or a send failed, the request has already gone or been
            // abandoned, so any body written now could never be sent.
            if (mResponseHeaders != null || mFailure != null) {
                throw new ProtocolException("cannot write request body after response has been read");
            }
            if ("GET".equals(method)) {
                // Same as the built-in connection: writing a body turns GET into POST.
                method = "POST";
            }
            connect();
            // Repeated calls return the same buffer, so separate writes add up to one body.
            if (mRequestBody == null) {
                mRequestBody = new ByteArrayOutputStream();
            }
            return mRequestBody;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (!doInput) {
                throw new ProtocolException("cannot read from a URLConnection if doInput=false - call setDoInput(true)");
            }
            response();
            // The body stays in mResponseBody, and getErrorStream returns it for these codes.
            if (responseCode >= 400) {
                if (responseCode == HTTP_NOT_FOUND || responseCode == HTTP_GONE) {
                    throw new FileNotFoundException(url.toString());
                }
                throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
            }
            return mResponseBody;
        }

        @Override
        public InputStream getErrorStream() {
            // Unlike the getters above, this never starts a request; before a response it returns
            // null.
            return connected && mResponseHeaders != null && responseCode >= 400 ? mResponseBody : null;
        }

        @Override
        public int getResponseCode() throws IOException {
            response();
            return responseCode;
        }

        @Override
        public String getResponseMessage() throws IOException {
            response();
            return responseMessage;
        }

        @Override
        public String getHeaderField(final String name) {
            // Header getters swallow the failure and return null or an empty map. The exception
            // stays in mFailure, and getResponseCode or getInputStream throws it.
            if (!quietResponse()) {
                return null;
            }
            String value = null;
            // The last matching line wins. For two Set-Cookie lines the second one is returned,
            // and a null name matches the status line.
            for (Map.Entry<String, String> line : mHeaderLines) {
                if (name == null ? line.getKey() == null : name.equalsIgnoreCase(line.getKey())) {
                    value = line.getValue();
                }
            }
            return value;
        }

        @Override
        public String getHeaderField(final int n) {
            return quietResponse() && n >= 0 && n < mHeaderLines.size() ? mHeaderLines.get(n).getValue() : null;
        }

        @Override
        public String getHeaderFieldKey(final int n) {
            return quietResponse() && n >= 0 && n < mHeaderLines.size() ? mHeaderLines.get(n).getKey() : null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return quietResponse() ? mResponseHeaders : Collections.<String, List<String>>emptyMap();
        }

        @Override
        public void disconnect() {
            IoUtils.closeQuietly(mResponseBody);
        }

        @Override
        public boolean usingProxy() {
            return mProxy != null && mProxy.type() != Proxy.Type.DIRECT;
        }

        private boolean quietResponse() {
            try {
                response();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        private void response() throws IOException {
            // The stored failure is checked before the finished response, so a failed connection
            // never sends again.
            if (mFailure != null) {
                throw mFailure;
            }
            if (mResponseHeaders != null) {
                return;
            }
            connect();
            try {
                // The cache is asked first; send() runs only on a miss.
                if (!fromCache()) {
                    send();
                }
            } catch (IOException e) {
                mFailure = e;
                throw e;
            }
        }

        private boolean fromCache() throws IOException {
            final ResponseCache cache = ResponseCache.getDefault();
            // Only a GET with useCaches on and an installed default cache is looked up. The
            // snapshot headers are passed so the cache can see fields such as Authorization or
            // Range.
            if (cache == null || !useCaches || !"GET".equals(method)) {
                return false;
            }
            final CacheResponse cached = cache.get(toUri(), method, mRequestHeaders);
            if (cached == null) {
                return false;
            }
            final Map<String, List<String>> headers = cached.getHeaders();
            final InputStream body = cached.getBody();
            // The status line is stored under the null key. For "HTTP/1.1 200 OK", parseStatusCode
            // gives 200.
            final List<String> status = headers == null ? null : headers.get(null);
            final int code = status == null || status.isEmpty() ? -1 : parseStatusCode(status.get(0));
            // An entry without a readable status or body is dropped and its stream closed, and the
            // request falls through to the network.
            if (code == -1 || body == null) {
                IoUtils.closeQuietly(body);
                return false;
            }
            // send() is skipped, so an answer served from the cache is never offered to the cache
            // again.
            setResponse(code, headers, body);
            return true;
        }

        private void send() throws IOException {
            final HttpRequest.Builder request = HttpRequest.newBuilder(toUri());
            boolean hasIfModifiedSince = false;
            for (Map.Entry<String, List<String>> header : mRequestHeaders.entrySet()) {
                final String name = header.getKey();
                // The null key holds no request header. Restricted names are left out because
                // HttpClient sets them itself.
                if (name == null || isRestricted(name)) {
                    continue;
                }
                // Tracks an explicit header so that setIfModifiedSince doesn't add a second one.
                hasIfModifiedSince |= name.equalsIgnoreCase("If-Modified-Since");
                for (String value : header.getValue()) {
                    try {
                        request.header(name, value);
                    } catch (IllegalArgumentException e) {
                        // A header the client refuses is left out.
                    }
                }
            }
            // An ifModifiedSince of 0 means unset. Any other value is written as an RFC 1123 date
            // in GMT.
            if (ifModifiedSince != 0 && !hasIfModifiedSince) {
                final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                request.header("If-Modified-Since", format.format(new Date(ifModifiedSince)));
            }
            // The read timeout becomes the HttpClient request timeout, which bounds the wait for
            // the response. A value of 0 sets no timeout.
            if (getReadTimeout() > 0) {
                request.timeout(Duration.ofMillis(getReadTimeout()));
            }
            // The buffered bytes are sent in one piece. A request whose getOutputStream was never
            // called sends no body, whatever its method.
            request.method(method, mRequestBody == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofByteArray(mRequestBody.toByteArray()));

            final HttpResponse<InputStream> response;
            try {
                // With ofInputStream the call returns once the headers arrive, and the body is
                // then read as the caller consumes the stream.
                response = client().send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers can still see it. The exception
                // becomes an IOException because the connection API declares only that type.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted");
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
            final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
            // The status line is built here, not taken from the server. A 404 gives "HTTP/1.1 404
            // Not Found"; an unlisted code such as 299 gives "HTTP/1.1 299 " with an empty reason.
            headers.put(null, Collections.singletonList("HTTP/1.1 " + response.statusCode() + " " + reason(response.statusCode())));
            headers.putAll(response.headers().map());
            setResponse(response.statusCode(), headers, response.body());

            // This runs after setResponse because cache.put reads this connection's response code
            // and headers. Before then, mResponseHeaders would be null and those getters would
            // call response() and send again.
            final ResponseCache cache = ResponseCache.getDefault();
            if (cache != null && useCaches) {
                final CacheRequest cacheRequest = cache.put(toUri(), this);
                if (cacheRequest != null) {
                    // The wrapper replaces mResponseBody, so getInputStream and getErrorStream
                    // both hand out the caching stream.
                    mResponseBody = new CachingInputStream(mResponseBody, cacheRequest);
                }
            }
        }

        private void setResponse(final int code, final Map<String, List<String>> headers, final InputStream body) {
            responseCode = code;
            // The message comes from the local table, not from the server's reason phrase.
            responseMessage = reason(code);
            final Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
            final List<Map.Entry<String, String>> lines = new ArrayList<Map.Entry<String, String>>();
            // The status line goes in first, so it is index 0 in mHeaderLines and the first key in
            // the map. The later loop skips the null key to keep it single.
            final List<String> status = headers.get(null);
            if (status != null) {
                map.put(null, Collections.unmodifiableList(new ArrayList<String>(status)));
                for (String value : status) {
                    lines.add(new AbstractMap.SimpleImmutableEntry<String, String>(null, value));
                }
            }
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey() == null) {
                    continue;
                }
                map.put(header.getKey(), Collections.unmodifiableList(new ArrayList<String>(header.getValue())));
                for (String value : header.getValue()) {
                    lines.add(new AbstractMap.SimpleImmutableEntry<String, String>(header.getKey(), value));
                }
            }
            mResponseHeaders = Collections.unmodifiableMap(map);
            mHeaderLines = lines;
            mResponseBody = body;
        }

        /**
         * Clients are shared per proxy, redirect policy and connect timeout, since each one keeps a
         * thread and a connection pool.
         */
        private HttpClient client() throws IOException {
            // Each distinct combination gets its own client; for example, no proxy, redirects on
            // and no connect timeout give the key "null|true|0". The read timeout is not part of
            // the key because it is set per request.
            final String key = mProxy + "|" + instanceFollowRedirects + "|" + getConnectTimeout();
            HttpClient client = sClients.get(key);
            if (client == null) {
                final HttpClient.Builder builder = HttpClient.newBuilder()
                        .version(HttpClient.Version.HTTP_1_1)
                        .followRedirects(instanceFollowRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER);
                if (getConnectTimeout() > 0) {
                    builder.connectTimeout(Duration.ofMillis(getConnectTimeout()));
                }
                // A null proxy follows the default ProxySelector and DIRECT turns proxies off. An
                // HTTP proxy with a socket address is used as given, and anything else fails here;
                // since this runs inside response(), that failure is stored in mFailure.
                if (mProxy == null) {
                    final ProxySelector selector = ProxySelector.getDefault();
                    if (selector != null) {
                        builder.proxy(selector);
                    }
                } else if (mProxy.type() == Proxy.Type.DIRECT) {
                    builder.proxy(HttpClient.Builder.NO_PROXY);
                } else if (mProxy.type() == Proxy.Type.HTTP && mProxy.address() instanceof InetSocketAddress) {
                    builder.proxy(ProxySelector.of((InetSocketAddress) mProxy.address()));
                } else {
                    throw new IOException("unsupported proxy " + mProxy);
                }
                client = builder.build();
                sClients.put(key, client);
            }
            return client;
        }

        private URI toUri() throws IOException {
            try {
                // URL.toURI rejects text that URI does not accept, such as a raw space in the
                // path, and the connection then fails with an IOException.
                return url.toURI();
            } catch (URISyntaxException e) {
                throw new IOException("bad url " + url, e);
            }
        }

        /** Headers the client sets itself and refuses from callers. */
        private static boolean isRestricted(final String name) {
            return name.equalsIgnoreCase("Host") || name.equalsIgnoreCase("Connection")
                    || name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Expect")
                    || name.equalsIgnoreCase("Upgrade") || name.equalsIgnoreCase("Keep-Alive");
        }

        /** The code of a status line such as "HTTP/1.1 200 OK"; -1 when unreadable. */
        private static int parseStatusCode(final String statusLine) {
            // Splits on runs of spaces: "HTTP/1.1  200 OK" gives 200, while "HTTP/1.1" alone or a
            // non-numeric second part gives -1.
            final String[] parts = statusLine.trim().split(" +");
            try {
                return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        private static String reason(final int code) {
            switch (code) {
                case 200: return "OK";
                case 201: return "Created";
                case 202: return "Accepted";
                case 204: return "No Content";
                case 206: return "Partial Content";
                case 301: return "Moved Permanently";
                case 302: return "Found";
                case 303: return "See Other";
                case 304: return "Not Modified";
                case 307: return "Temporary Redirect";
                case 308: return "Permanent Redirect";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 405: return "Method Not Allowed";
                case 408: return "Request Timeout";
                case 410: return "Gone";
                case 416: return "Requested Range Not Satisfiable";
                case 500: return "Internal Server Error";
                case 501: return "Not Implemented";
                case 502: return "Bad Gateway";
                case 503: return "Service Unavailable";
                case 504: return "Gateway Timeout";
                // Unlisted codes give an empty reason, both in the built status line and in
                // responseMessage.
                default: return "";
            }
        }
    }

    /**
     * Copies what the caller reads into the cache entry; reaching the end commits the entry,
     * closing early or a read error drops it.
     */
    private static final class CachingInputStream extends FilterInputStream {
        private final CacheRequest mCacheRequest;
        /**
         * Set to null once the entry is committed or aborted. Both helpers check it, so each entry
         * is finished only once.
         */
        private OutputStream mCacheBody;

        CachingInputStream(final InputStream in, final CacheRequest cacheRequest) throws IOException {
            super(in);
            mCacheRequest = cacheRequest;
            mCacheBody = cacheRequest.getBody();
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads go through the array form, so the copy into the cache happens in
            // one place. The mask returns a byte value of 0xFF as 255, not as -1.
            final byte[] one = new byte[1];
            final int count = read(one, 0, 1);
            return count == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(final byte[] buffer, final int offset, final int length) throws IOException {
            final int count;
            try {
                count = in.read(buffer, offset, length);
            } catch (IOException e) {
                abortCache();
                throw e;
            }
            // The end of the stream commits the entry. Later reads that return -1 again find
            // mCacheBody null and do nothing.
            if (count == -1) {
                commitCache();
            } else if (count > 0 && mCacheBody != null) {
                try {
                    mCacheBody.write(buffer, offset, count);
                } catch (IOException e) {
                    // A failed cache write drops only the entry. The caller still gets the bytes
                    // it just read.
                    abortCache();
                }
            }
            return count;
        }

        @Override
        public long skip(final long n) throws IOException {
            // Skipped bytes would be missing from the entry.
            abortCache();
            // The entry is aborted even for n of 0, because skip returns no bytes to copy.
            return in.skip(n);
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public void close() throws IOException {
            // Closing before -1 was seen aborts the entry, even when every byte was already read.
            // After end of stream, commitCache has cleared mCacheBody, so this abort does nothing.
            abortCache();
            in.close();
        }

        private void commitCache() {
            if (mCacheBody != null) {
                final OutputStream body = mCacheBody;
                mCacheBody = null;
                try {
                    // Closing the cache request's body stream is what commits the entry; if the
                    // close fails, the entry is aborted instead.
                    body.close();
                } catch (IOException e) {
                    mCacheRequest.abort();
                }
            }
        }

        private void abortCache() {
            if (mCacheBody != null) {
                // The field is cleared before abort is called, so a repeated or nested call finds
                // null and does nothing.
                mCacheBody = null;
                mCacheRequest.abort();
            }
        }
    }
}
