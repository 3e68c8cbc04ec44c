package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * The Apache client behind getHttpPostJSON and getPicBitmap: a DefaultHttpClient that sends the
 * given User-Agent, times out after 100 s like the rest of HTTPUtil, and goes through the WAP
 * gateway (HTTPUtil.getCMWAP() on GeneralUtil.port) as an HTTP proxy while that setting is
 * non-empty. The setting is read once, when the client is built.
 *
 * One instance serves one request: build it, execute, read the entity, then close. close() may be
 * called any number of times; execute after close throws IOException.
 */
public class ProxyHttpClient
{
    private static final String TAG = "ProxyHttpClient";

    /** Connect and read timeout, in milliseconds: 100000 is 100 s. */
    private static final int TIMEOUT = 100000;

    private final Context mContext;
    private final String mUserAgent;
    private DefaultHttpClient mClient;

    public ProxyHttpClient(Context pContext, String pUserAgent)
    {
        mContext = pContext;
        mUserAgent = pUserAgent;

        HttpParams vParams = new BasicHttpParams();
        DefaultHttpClient.setDefaultHttpParams(vParams);
        vParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT);
        vParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);
        // A null agent keeps the library's default User-Agent.
        if (!TextUtils.isEmpty(pUserAgent))
        {
            vParams.setParameter(CoreProtocolPNames.USER_AGENT, pUserAgent);
        }

        String vProxyHost = HTTPUtil.getCMWAP();
        if (!TextUtils.isEmpty(vProxyHost))
        {
            // Both gateways (10.0.0.172 and 10.0.0.200) accept proxy-style requests with the full
            // URL in the request line.
            vParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(vProxyHost, GeneralUtil.port));
        }

        mClient = new DefaultHttpClient(createConnectionManager(), vParams);
    }

    /**
     * Schemes are registered by hand: http always, https only when the SSLSocketFactory on the
     * class path is the httpclient 4.x one. The Android API jar carries an older class of the same
     * name, and the client's default registry would fail on it.
     */
    private static ClientConnectionManager createConnectionManager()
    {
        SchemeRegistry vRegistry = new SchemeRegistry();
        vRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        try
        {
            Object vSsl = SSLSocketFactory.getSocketFactory();
            if (vSsl instanceof SchemeSocketFactory)
            {
                vRegistry.register(new Scheme("https", 443, (SchemeSocketFactory) vSsl));
            }
        }
        catch (Throwable e)
        {
            Log.w(TAG, "https is not available: " + e);
        }
        return new PoolingClientConnectionManager(vRegistry);
    }

    public Context getContext()
    {
        return mContext;
    }

    public String getUserAgent()
    {
        return mUserAgent;
    }

    /**
     * Sends the request and returns the response with its entity still open; the caller reads it
     * and then calls close(). A null request (getHttpConn returns null for an empty url) throws.
     */
    public HttpResponse execute(HttpUriRequest pRequest) throws IOException
    {
        if (pRequest == null)
        {
            throw new IOException("request is null");
        }
        DefaultHttpClient vClient;
        synchronized (this)
        {
            vClient = mClient;
        }
        if (vClient == null)
        {
            throw new IOException("client is closed");
        }
        return vClient.execute(pRequest);
    }

    /**
     * Shuts the connection manager down, which also releases a response that was not read to
     * the end. Later calls do nothing.
     */
    public void close() throws IOException
    {
        DefaultHttpClient vClient;
        synchronized (this)
        {
            vClient = mClient;
            mClient = null;
        }
        if (vClient != null)
        {
            vClient.getConnectionManager().shutdown();
        }
    }
}
