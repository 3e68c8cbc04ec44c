/*
 * Performs a blocking GET and reports the result to an IResponseListener: parameters are appended
 * to the URL, headers are added, and then the status is read. Cancellation is checked before
 * connecting, before and after the status read, and before the body is handed over, so onCanceled
 * can end the request at several points without onResponse. A status of 400 or above passes the
 * error stream to onResponse, and any other status passes the input stream. Any Exception goes to
 * onException, and the finally block disconnects and closes the stream on every path past the
 * first check.
 */
package com.briveno.framework.net.http;

import com.briveno.framework.net.ICancelable;
import com.briveno.framework.net.http.libcore.io.IoUtils;
import com.briveno.framework.util.CancelUtil;
import com.briveno.framework.util.HttpUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class HttpGet
{
    public static void get(String url, List<RequestHeader> requestHeaders, List<RequestParam> requestParams, IResponseListener listener, ICancelable... cancelables)
    {
        if (CancelUtil.isCanceled(cancelables))
        {
            // Canceled before any connection exists, so there is nothing to clean up.
            listener.onCanceled();
            return ;
        }
        
        HttpURLConnection conn = null;
        InputStream is = null;
        try
        {
            String requestUrl = HttpUtil.appendParams(url, requestParams);
            conn = HttpConnection.getHttpConnection(requestUrl);
            if (requestHeaders != null)
            {
                for (RequestHeader requestHeader : requestHeaders)
                {
                    conn.addRequestProperty(requestHeader.getName(), requestHeader.getValue());
                }
            }
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(true);

            if (CancelUtil.isCanceled(cancelables))
            {
                listener.onCanceled();
                return ;
            }
            
            // getResponseCode sends the request and blocks until the status line arrives, which is
            // the main network wait.
            int statusCode = conn.getResponseCode();

            if (CancelUtil.isCanceled(cancelables))
            {
                listener.onCanceled();
                return ;
            }
            
            // e.g. 404 or 500 take the error stream; getErrorStream returns null when there is no
            // error body, and that null is passed on.
            if (statusCode >= 400)
            {
                is = conn.getErrorStream();
                
                if (CancelUtil.isCanceled(cancelables))
                {
                    listener.onCanceled();
                    return ;
                }
                
                // The stream is closed in finally right after onResponse returns, so the listener
                // must read it within this call.
                listener.onResponse(statusCode, is, cancelables);
            } else 
            {
                is = conn.getInputStream();
                
                if (CancelUtil.isCanceled(cancelables))
                {
                    listener.onCanceled();
                    return ;
                }
                
                listener.onResponse(statusCode, is, cancelables);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            listener.onException(e, cancelables);
        } finally
        {
            // conn stays null if building the URL or opening the connection failed.
            if(conn != null)
            {
                conn.disconnect();
            }
            
            IoUtils.closeQuietly(is);
        }
    }
}
