/*
 * Callbacks through which HttpPost reports a response stream, a cancellation or a thrown
 * exception.
 */
package com.briveno.framework.net.http;

import com.briveno.framework.net.ICancelable;

import java.io.InputStream;

public interface IResponseListener {
	void onResponse(int statusCode, InputStream responseBodyStream, ICancelable... cancelables);
	void onCanceled();
	void onException(Exception e, ICancelable... cancelables);
}
