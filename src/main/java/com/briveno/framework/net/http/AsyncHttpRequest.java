/*
 * Runs HTTP work on a fixed-size thread pool owned by each instance. Every public method queues
 * one task and returns at once, so results reach callers only through the listener they pass. get
 * and post hand off to HttpGet.get and HttpPost.post, postWithMultipartForm to
 * HttpPost.postWithMultipartForm, and execute wraps any Runnable. When Debug.enable() is true,
 * each task logs its start time and its elapsed seconds, and the start time prefixes both lines so
 * they can be paired. At most threadPoolSize tasks run at once, and the rest wait in the queue.
 */
package com.briveno.framework.net.http;

import android.util.Log;

import com.briveno.framework.net.ICancelable;
import com.briveno.framework.support.os.Debug;
import com.briveno.framework.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncHttpRequest
{
    private static final String TAG = AsyncHttpRequest.class.getSimpleName();
    
    private ExecutorService mThreadPool;
    
    /**
     * threadPoolSize caps concurrent requests and must be positive, or
     * Executors.newFixedThreadPool throws IllegalArgumentException.
     */
    public AsyncHttpRequest(int threadPoolSize)
    {
        mThreadPool = Executors.newFixedThreadPool(threadPoolSize);
    }
    
    public void execute(final Runnable runnable)
    {
        mThreadPool.execute(new Runnable() {
            
            @Override
            public void run()
            {
                // Exceptions from the runnable are only printed here, so the caller is never told
                // of them; Errors are not caught.
                try
                {
                    long time = System.currentTimeMillis();
                    if (Debug.enable())
                    {
                        Log.d(TAG, time + " execute runnable " + runnable);
                    }
                    
                    runnable.run();
                    
                    if (Debug.enable())
                    {
                        // Elapsed milliseconds become seconds, e.g. 1534 ms gives 1.534 and logs
                        // as "1.534s".
                        Log.d(TAG, String.format(time + " execute runnable use time %ss", (System.currentTimeMillis() - time) * 1.0 / 1000.0));
                    }
                    
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike execute, this task has no try/catch of its own; HttpGet.get catches Exception itself
     * and reports it to the listener.
     */
    public void get(final String url, final List<RequestHeader> requestHeaders, final List<RequestParam> requestParams, final IResponseListener listener,
            final ICancelable... cancelables)
    {
        mThreadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                long time = System.currentTimeMillis();

                if (Debug.enable())
                {
                    Log.d(TAG, time + " get " + HttpUtil.appendParams(url, requestParams));
                }

                HttpGet.get(url, requestHeaders, requestParams, listener, cancelables);

                if (Debug.enable())
                {
                    Log.d(TAG, String.format(time + " get use time %ss", (System.currentTimeMillis() - time) * 1.0 / 1000.0));
                }
            }
        });
    }
    
    public void post(final String url, final List<RequestHeader> requestHeaders, final List<RequestParam> requestParams, final IResponseListener listener, final ICancelable... cancelables)
    {
        mThreadPool.execute(new Runnable() {
            
            @Override
            public void run()
            {
                long time = System.currentTimeMillis();
                if (Debug.enable())
                {
                    Log.d(TAG, time + " post " + HttpUtil.appendParams(url, requestParams));
                }
                
                HttpPost.post(url, requestHeaders, requestParams, listener, cancelables);
                
                if (Debug.enable())
                {
                    Log.d(TAG, String.format(time + " post use time %ss", (System.currentTimeMillis() - time) * 1.0 / 1000.0));
                }
            }
        });
    }
    
    public void postWithMultipartForm(final String url, final List<RequestHeader> requestHeaders, final List<? extends RequestParam> requestParams, final IMultipartResponseListener listener, final ICancelable... cancelables)
    {
        mThreadPool.execute(new Runnable() {
            
            @Override
            public void run()
            {
                long time = System.currentTimeMillis();
                if (Debug.enable())
                {
                    // appendParams takes a List<RequestParam>, so the wildcard-typed list is
                    // copied into one just for this log line; null params give an empty copy.
                    List<RequestParam> p = new ArrayList<RequestParam>();
                    if (requestParams != null)
                    {
                        for (RequestParam item : requestParams)
                        {
                            p.add(item);
                        }
                    }
                    Log.d(TAG, time + " post " + HttpUtil.appendParams(url, p));
                }
                
                // The original list, not the logging copy, is what gets sent.
                HttpPost.postWithMultipartForm(url, requestHeaders, requestParams, listener, cancelables);
                
                if (Debug.enable())
                {
                    Log.d(TAG, String.format(time + " post use time %ss", (System.currentTimeMillis() - time) * 1.0 / 1000.0));
                }
            }
        });
    }
}
