/*
 * Downloads a URL through HttpGet into a temporary file under the app cache's temp directory,
 * passes the file's absolute path to the listener, and deletes the file afterwards. The status
 * code is forwarded unchanged, so the body is written to disk whatever the status and the listener
 * decides what to do with it. Cancellation is checked before and after copying. Any exception
 * while writing, including one thrown by the listener's onResponse, reaches onException.
 */
package com.briveno.framework.memorycache.bitmap;

import com.briveno.framework.net.ICancelable;
import com.briveno.framework.net.http.HttpGet;
import com.briveno.framework.net.http.IResponseListener;
import com.briveno.framework.net.http.RequestHeader;
import com.briveno.framework.net.http.RequestParam;
import com.briveno.framework.net.http.libcore.io.IoUtils;
import com.briveno.framework.support.app.FrameworkApplication;
import com.briveno.framework.util.CancelUtil;
import com.briveno.framework.util.FileUtil;
import com.briveno.framework.util.IOUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class HttpTempFileGet {

	public interface ITempFileResponseListener {

		public void onResponse(int statusCode, String tempFilePath,
				ICancelable... cancelables);

		public void onException(Exception e, ICancelable... cancelables);

		public void onCanceled();
	}

	public static void get(String url, List<RequestHeader> requestHeaders,
			List<RequestParam> requestParams,
			final ITempFileResponseListener listener,
			ICancelable... cancelables) {
		HttpGet.get(url, requestHeaders, requestParams,
				new IResponseListener() {

					@Override
					public void onResponse(int statusCode, InputStream input,
							ICancelable... cancelables) {
						File tempFile = null;
						OutputStream output = null;
						try {
							File dir = new File(FrameworkApplication.INSTANCE
									.getCacheDir(), "temp");
							dir.mkdirs();
							tempFile = FileUtil.createTempFile(dir);
							output = new FileOutputStream(tempFile);
							output = new BufferedOutputStream(output, 8192);
							// Checked before any body bytes are read, so a cancelled request skips
							// the copy.
							if (CancelUtil.isCanceled(cancelables)) {
								listener.onCanceled();
								return;
							}
							IOUtil.copy(input, output, cancelables);
							// Closing here flushes the 8192-byte buffer so the listener reads a
							// complete file.
							IoUtils.closeQuietly(output);
							if (CancelUtil.isCanceled(cancelables)) {
								listener.onCanceled();
								return;
							}
							listener.onResponse(statusCode,
									tempFile.getAbsolutePath(), cancelables);
						} catch (Exception e) {
							listener.onException(e, cancelables);
						} finally {
							// the temp file only lives for the duration of the listener callback
							IoUtils.closeQuietly(output);
							FileUtil.deleteQuietly(tempFile);
						}
					}

					@Override
					public void onException(Exception e,
							ICancelable... cancelables) {
						// Errors raised by HttpGet itself never create a temp file.
						listener.onException(e, cancelables);
					}

					@Override
					public void onCanceled() {
						listener.onCanceled();
					}
				}, cancelables);
	}

}
