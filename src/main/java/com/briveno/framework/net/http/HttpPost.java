/*
 * Sends HTTP POST requests over HttpURLConnection, as a URL-encoded form or as a
 * multipart/form-data body, and reports the result to a listener. Both methods add the caller's
 * headers, write the body in fixed-length streaming mode, then pass the status code and the
 * response or error stream to onResponse. Cancellation is checked between these steps. The
 * multipart body is written twice through UploadOutputStream, first only to count its bytes, then
 * into the connection with progress reports.
 */
package com.briveno.framework.net.http;

import android.util.Log;

import com.briveno.framework.net.ICancelable;
import com.briveno.framework.net.http.libcore.io.IoUtils;
import com.briveno.framework.support.os.Debug;
import com.briveno.framework.util.CancelUtil;
import com.briveno.framework.util.CollectionUtil;
import com.briveno.framework.util.HttpUtil;
import com.briveno.framework.util.MimeTypeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class HttpPost {
	
	private static final String TAG = HttpPost.class.getSimpleName();
	
	/**
	 * Separates the multipart parts: each part opens with HYPHENS + BOUNDARY + CRLF and the body
	 * ends with HYPHENS + BOUNDARY + HYPHENS, so this text must not occur inside any part's
	 * content.
	 */
	private static final String BOUNDARY = "==============HTTP_POST_BOUNDARY==================";
	private static final String HYPHENS = "--";
	private static final String CRLF = "\r\n";
	
	/**
	 * Sends requestParams as a UTF-8 application/x-www-form-urlencoded body, or sends no body when
	 * the list is empty. The stream given to onResponse is closed in finally once onResponse
	 * returns, so the listener must read it inside that call.
	 */
	public static void post(String url, List<RequestHeader> requestHeaders,
			List<RequestParam> requestParams, IResponseListener l, ICancelable... cancelables){
		if(CancelUtil.isCanceled(cancelables)){
			l.onCanceled();
			return;
		}
		InputStream is = null;
		HttpURLConnection conn = null;
		try{
			conn = HttpConnection.getHttpConnection(url);
			if(requestHeaders != null){
			    for(RequestHeader requestHeader : requestHeaders){
				    conn.addRequestProperty(requestHeader.getName(), requestHeader.getValue());
			    }
		    }
		    conn.setRequestMethod("POST");
		    conn.setDoInput(true);
		    conn.setDoOutput(false);
		    conn.setUseCaches(false);
		    if(!CollectionUtil.isEmpty(requestParams)){
		    	conn.setDoOutput(true);
			    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			    // Encoded before the length is fixed, because setFixedLengthStreamingMode needs
			    // the byte count, not the character count.
			    byte[] params = HttpUtil.paramToString(requestParams).getBytes("UTF-8");
			    if(CancelUtil.isCanceled(cancelables)){
			    	l.onCanceled();
					return;
			    }
			    conn.setFixedLengthStreamingMode(params.length);
			    OutputStream os = null;
			    try{
			    	os = conn.getOutputStream();
				    if(CancelUtil.isCanceled(cancelables)){
				    	l.onCanceled();
						return;
				    }
				    os.write(params);
				    os.flush();
			    }finally{
			    	IoUtils.closeQuietly(os);
			    }
		    }
		    if(CancelUtil.isCanceled(cancelables)){
		    	l.onCanceled();
				return;
		    }
		    // Blocks until the server answers; HttpURLConnection sends the request here if it has
		    // not been sent yet.
		    int statusCode = conn.getResponseCode();
		    if(CancelUtil.isCanceled(cancelables)){
		    	l.onCanceled();
				return;
		    }
		    // Error statuses are read from getErrorStream, because getInputStream throws an
		    // IOException for them.
		    if(statusCode >= 400){
		    	is = conn.getErrorStream();
		    	if(CancelUtil.isCanceled(cancelables)){
			    	l.onCanceled();
					return;
			    }
		    	l.onResponse(statusCode, is, cancelables);
		    	return;
		    }
		    is = conn.getInputStream();
		    if(CancelUtil.isCanceled(cancelables)){
		    	l.onCanceled();
				return;
		    }
		    l.onResponse(statusCode, is, cancelables);
		}catch (Exception e) {
			// 异常
			e.printStackTrace();
			// Any Exception in the try block ends here, including one thrown by the listener's own
			// onResponse.
			l.onException(e, cancelables);
		}finally{
			// Also runs after the early cancel returns, so an opened connection is released on
			// every exit.
			if(conn != null){
				conn.disconnect();
			}
			IoUtils.closeQuietly(is);
		}
	}
	
	/**
	 * Follows the same flow as post with a multipart/form-data body. FileRequestParam entries
	 * become file parts and every other RequestParam becomes a text/plain part holding its UTF-8
	 * value. Upload progress goes to onUploadPercent, ending with 100 once the body is flushed.
	 */
	public static void postWithMultipartForm(String url, List<RequestHeader> requestHeaders,
			List<? extends RequestParam> requestParams, IMultipartResponseListener l, ICancelable... cancelables){
		if(CancelUtil.isCanceled(cancelables)){
			l.onCanceled();
			return;
		}
		InputStream is = null;
		HttpURLConnection conn = null;
		try{
			conn = HttpConnection.getHttpConnection(url);
			if(requestHeaders != null){
			    for(RequestHeader requestHeader : requestHeaders){
				    conn.addRequestProperty(requestHeader.getName(), requestHeader.getValue());
			    }
		    }
		    conn.setRequestMethod("POST");
		    conn.setDoInput(true);
		    conn.setDoOutput(false);
		    conn.setUseCaches(false);
		    if(!CollectionUtil.isEmpty(requestParams)){
		    	conn.setDoOutput(true);
			    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			    int length = -1;
			    
			    UploadOutputStream os = null;
			    // The loop runs twice while length stays -1. Pass one writes into a stream with no
			    // target, so only mWriteBytesCount grows. Pass two fixes the content length to
			    // that count and writes into the connection. Both passes must write identical
			    // bytes, so writeContentTo has to write the same amount each time or the fixed
			    // length will not match.
			    while(length == -1){
			    	try{
			    		// 第一遍 计算字节数
			    		if(os == null){
			    			os = new UploadOutputStream(null, -1, null);
			    		}else{
			    			// 第二遍 写入内容
			    			if(Debug.enable()){
								os.printContent();
							}
			    			length = os.mWriteBytesCount;
			    			conn.setFixedLengthStreamingMode(length);
			    			// Only this stream gets the listener, so progress is reported for the
			    			// real upload and not while counting.
			    			os = new UploadOutputStream(conn.getOutputStream(), length, l);
			    		}
			    		for(RequestParam requestParam : requestParams){
			    			if(CancelUtil.isCanceled(cancelables)){
					    		l.onCanceled();
								return;
						    }
			    			if(requestParam instanceof FileRequestParam){
			    				FileRequestParam fileRequestParam = (FileRequestParam) requestParam;
			    				int count = fileRequestParam.getFileCount();
			    				// A file parameter with no files is rejected, and the exception
			    				// reaches onException.
			    				if(count < 1){
			    					throw new IllegalArgumentException("上传字段中 至少要包含一个文件");
			    				}
			    				// A single file is sent under the plain field name, while several
			    				// files are each sent under name + "[]".
			    				if(!fileRequestParam.isMultiFile()){
			    					if(Debug.enable()){
			    						Log.d(TAG, "upload file name:" + fileRequestParam.getName() + ", filename:" + fileRequestParam.getFilename(0));
			    					}
			    					String cd = "Content-Disposition: form-data; name=\"" + fileRequestParam.getName() + "\"; filename=\"" + fileRequestParam.getFilename(0) + "\"";
			    					String type = MimeTypeUtil.getMimeType(fileRequestParam.getFilename(0), MimeTypeUtil.APPLICATION_OCTET_STREAM);
			    					String ct = "Content-Type: " + type;
			    					os.write((HYPHENS + BOUNDARY + CRLF).getBytes("UTF-8"));
			    					os.write((cd + CRLF).getBytes("UTF-8"));
			    		    		os.write((ct + CRLF).getBytes("UTF-8"));			    		    		
			    		    		if(!MimeTypeUtil.isTextType(type)){
				    		    		// 非纯文本类型 比如 声音 图像 视频 等
				    		    		os.write("Content-Transfer-Encoding: binary\r\n".getBytes("UTF-8"));
			    		    		}
			    		    		os.write(CRLF.getBytes("UTF-8"));
			    					// 把整个文件内容写入
									fileRequestParam.writeContentTo(0, os, cancelables);
			    					os.write(CRLF.getBytes("UTF-8"));
			    				}else{
			    					// 把整个文件s的内容写入
			    					for(int i = 0; i < count; i++){
			    						if(CancelUtil.isCanceled(cancelables)){
								    		l.onCanceled();
											return;
									    }
			    						if(Debug.enable()){
				    						Log.d(TAG, "upload file name:" + fileRequestParam.getName() + ", filename:" + fileRequestParam.getFilename(i));
				    					}
				    					String cd = "Content-Disposition: form-data; name=\"" + fileRequestParam.getName() + "[]\"; filename=\"" + fileRequestParam.getFilename(i) + "\"";
				    					String type = MimeTypeUtil.getMimeType(fileRequestParam.getFilename(i), MimeTypeUtil.APPLICATION_OCTET_STREAM);
				    					String ct = "Content-Type: " + type;
				    					os.write((HYPHENS + BOUNDARY + CRLF).getBytes("UTF-8"));
				    					os.write((cd + CRLF).getBytes("UTF-8"));
				    		    		os.write((ct + CRLF).getBytes("UTF-8"));
				    		    		if(!MimeTypeUtil.isTextType(type)){
					    		    		// 非纯文本类型 比如 声音 图像 视频 等
					    		    		os.write("Content-Transfer-Encoding: binary\r\n".getBytes("UTF-8"));
				    		    		}
				    		    		os.write(CRLF.getBytes("UTF-8"));
				    					// 把整个文件内容写入
				    					fileRequestParam.writeContentTo(i, os, cancelables);
				    					os.write(CRLF.getBytes("UTF-8"));
			    					}
			    				}
			    			}else{
			    				// 不是文件类型
			    				String cd = "Content-Disposition: form-data; name=\"" + requestParam.getName() + "\"";
			    				String ct = "Content-Type: text/plain";
			    				os.write((HYPHENS + BOUNDARY + CRLF).getBytes("UTF-8"));
			    				os.write((cd + CRLF).getBytes("UTF-8"));
			    		    	os.write((ct + CRLF).getBytes("UTF-8"));
			    		    	os.write(CRLF.getBytes("UTF-8"));
			    		    	os.write(requestParam.getValue().getBytes("UTF-8"));
			    		    	os.write(CRLF.getBytes("UTF-8"));
			    			}
			    	    }
			    		// Closing delimiter with no CRLF after it; it counts toward the length
			    		// like every other write.
			    		os.write((HYPHENS + BOUNDARY + HYPHENS).getBytes("UTF-8"));
			    		
			    		if(CancelUtil.isCanceled(cancelables)){
				    		l.onCanceled();
							return;
					    }
				    	os.flush();
				    	
				    	// Only the real pass reports 100 and leaves the loop, because
				    	// UploadOutputStream caps its own reports at 99.
				    	if(length != -1){
				    		// 已经完成
				    		l.onUploadPercent(100);
				    		break;
				    	}
			    	}finally{
						// On the counting pass this closes nothing because mOs is null; on the
						// real pass it closes the connection's output stream before the response
						// is read.
						IoUtils.closeQuietly(os);
					}
			    }
		    }
		    if(CancelUtil.isCanceled(cancelables)){
		    	l.onCanceled();
				return;
		    }
		    int statusCode = conn.getResponseCode();
		    if(CancelUtil.isCanceled(cancelables)){
		    	l.onCanceled();
				return;
		    }
		    if(statusCode >= 400){
		    	is = conn.getErrorStream();
		    	if(CancelUtil.isCanceled(cancelables)){
			    	l.onCanceled();
					return;
			    }
		    	l.onResponse(statusCode, is, cancelables);
		    	return;
		    }
		    is = conn.getInputStream();
		    if(CancelUtil.isCanceled(cancelables)){
		    	l.onCanceled();
				return;
		    }
		    l.onResponse(statusCode, is, cancelables);
		}catch (Exception e) {
			// 异常
			e.printStackTrace();
			l.onException(e, cancelables);
		}finally{
			if(conn != null){
				conn.disconnect();
			}
			IoUtils.closeQuietly(is);
		}
	}
	
	/**
	 * Counts every byte written and forwards it to mOs when one is set, so the same writing code
	 * can first measure the body and then send it.
	 */
	private static class UploadOutputStream extends OutputStream{
		
		private static final String TAG = UploadOutputStream.class.getSimpleName();
		
		private OutputStream mOs;
		
		private IMultipartResponseListener mListener;
		
		/**
		 * Bytes written so far; postWithMultipartForm reads it directly after the counting pass.
		 */
		private int mWriteBytesCount = 0;
		
		private int mLastWriteBytesCount = 0;
		
		/**
		 * Expected body length; it is -1 on the counting pass, where no listener is set, so
		 * notifyUpdate never divides by it.
		 */
		private int mTotalSize;
		
		public UploadOutputStream(OutputStream os, int totalSize, IMultipartResponseListener l) {
			mOs = os;
			mTotalSize = totalSize;
			mListener = l;
		}
		
		public void printContent(){
			
		}

		@Override
		public void write(int oneByte) throws IOException {
			if(mOs != null){
				mOs.write(oneByte);
			}
			appendBytesCount(1);
		}
		
		@Override
		public void write(byte[] buffer) throws IOException {
			if(mOs != null){
				mOs.write(buffer);
			}
			appendBytesCount(buffer.length);
		}

		@Override
		public void close() throws IOException {
			if(mOs != null){
				mOs.close();
			}
		}

		@Override
		public void flush() throws IOException {
			if(mOs != null){
				mOs.flush();
			}
		}

		@Override
		public void write(byte[] buffer, int offset, int count)
				throws IOException {
			if(mOs != null){
				mOs.write(buffer, offset, count);
			}
			appendBytesCount(count);
		}
		
		/**
		 * Progress is computed only when a listener is present, which keeps the counting pass
		 * clear of the division by mTotalSize.
		 */
		private void appendBytesCount(int count){
			mWriteBytesCount += count;
			if(mListener != null){
				notifyUpdate();
			}
		}
		
		private void notifyUpdate(){
			if(Debug.enable()){
				Log.d(TAG, "mWriteBytesCount:" + mWriteBytesCount +
						", mLastWriteBytesCount:" + mLastWriteBytesCount +
						", mTotalSize:" + mTotalSize
						);
			}
			// Example: with mTotalSize 1000, 61 bytes since the last report gives 6100 / 1000 = 6,
			// which is above 5, so progress is reported; 50 bytes gives 5 and waits. The long
			// arithmetic keeps diff * 100 from overflowing int.
			long diff = mWriteBytesCount - mLastWriteBytesCount;
			long percentDiff = diff * 100 / mTotalSize;
			if(percentDiff > 5){
				mLastWriteBytesCount = mWriteBytesCount;
				// Capped at 99, so 100 is sent only by postWithMultipartForm after the whole body
				// is flushed.
				int percent = (int) ((mLastWriteBytesCount * 100L) / mTotalSize);
				mListener.onUploadPercent(Math.min(99, percent));
			}
		}
		
	}

}
