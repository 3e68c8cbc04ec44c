/*
 * Opens an HttpURLConnection for a URL and picks the route from NetworkUtil.getNetworkType(). Type
 * 1 rewrites the host to a fixed gateway and sends the original host in an X-Online-Host header,
 * type 2 goes through a fixed HTTP proxy, and type 3 connects directly. Any other type throws
 * UnknownError. openConnection does not connect yet, so callers can still set the method and
 * headers.
 */
package com.briveno.framework.net.http;

import com.briveno.framework.util.HttpUtil;
import com.briveno.framework.util.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class HttpConnection
{
    @SuppressWarnings("resource")
	public static HttpURLConnection getHttpConnection(String url) throws IOException
    {
        HttpURLConnection conn = null;
        
        int networkType = NetworkUtil.getNetworkType();
        switch (networkType)
        {
            case 1:
                // WAP gateway: send to the gateway host and pass the real host in a header
                String host = new URL(url).getHost();
                // The real host is parsed before the rewrite, e.g. a URL with host example.com is
                // sent to the gateway with X-Online-Host: example.com.
                URL encapUrl = new URL(HttpUtil.replaceHostWith(url, "10.0.0.172"));
                conn = (HttpURLConnection) encapUrl.openConnection();
                conn.setRequestProperty("X-Online-Host", host);
                break;
                
            case 2:
                // WAP network reached through an HTTP proxy
                InetSocketAddress inetSocketAddress = new InetSocketAddress("10.0.0.200", 80);
                java.net.Proxy proxy = new java.net.Proxy(Proxy.Type.HTTP, inetSocketAddress);
                URL httpUrl = new URL(url);
                conn = (HttpURLConnection) httpUrl.openConnection(proxy);
                break;
                
            case 3:
                conn = (HttpURLConnection) new URL(url).openConnection();
                break;
                
            default:
                // UnknownError is an Error, so catch (Exception) blocks such as the one in HttpGet
                // do not catch it.
                throw new UnknownError("未知的网络类型");
        }
        
        return conn;
    }
}
