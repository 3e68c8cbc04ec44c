/*
 * Downloads a URL into a local file over HttpURLConnection. When the file already exists, it
 * resumes from the file's length using a Range header. download runs synchronously, writes through
 * a RandomAccessFile and reports state changes, throttled progress, completion or an error code to
 * the optional listener. Another thread can call setState with 2 or 3; the copy loop checks the
 * volatile state after each chunk and stops early. The final state code is returned.
 */
package com.briveno.mobile.appstore.download;

import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class DownLoadImpl implements IDownload {

	private static final String TAG = DownLoadImpl.class.getSimpleName();
	/**
	 * May be null; every callback use is guarded, so downloading works without a listener.
	 */
	private IDownloadListener mCallBack;
	// 状态: 0 未开始, 1 下载中, 2 暂停, 3 取消, 4 完成, 16 IO/网络错误, 48 超时, 64 其他错误, 80 无效响应
	private volatile int mState = 0;

	// 递归创建文件夹
	private void recurseMkDirs(File file) {
		// Recursion climbs to the first existing ancestor, then creates each missing directory on
		// the way back, parents before children.
		if (file.getParentFile().exists())
			file.mkdir();
		else {
			recurseMkDirs(file.getParentFile());
			file.mkdir();
		}
	}

	@Override
	public int download(String url, String path) {
		int bytesRead = 0;
		byte[] buffer = new byte[2048];
		InputStream inputStream = null;
		RandomAccessFile file = null;
		HttpURLConnection httpURLConnection = null;
		long fileDownloadSoFar = 0;
		int before = 0;

		try {
			mState = 1;
			long offset = 0;

			// 创建链接
			httpURLConnection = getHttpURLConnection(url, "GET");

			// 查看文件是否存在
			File saveFile = new File(path);
			File parentFile = saveFile.getParentFile();
			if (!parentFile.exists()) {
				// 如果该文件夹不存在，先创建该文件夹
				recurseMkDirs(parentFile);
			}
			GeneralUtil.getFolder(saveFile.getParent());
			// Existing bytes are kept and only the rest is requested; a 4096-byte file sends
			// "bytes=4096-".
			if (saveFile.exists()) {
				offset = saveFile.length();
				httpURLConnection.setRequestProperty("Range", "bytes=" + offset
						+ "-");
			}

			httpURLConnection.setDoInput(true);
			// 链接
			httpURLConnection.connect();

			// 检查是否开启断点续传
			if (httpURLConnection.getResponseCode() == 206) {
				// For 206 the Content-Length covers only the remaining bytes, so the total adds
				// the local offset: 4096 on disk plus 6144 sent gives 10240.
				long contentLength = httpURLConnection.getContentLength();
				long totalFileSize = contentLength + offset;

				// 获取网络流
				inputStream = httpURLConnection.getInputStream();

				// 获取读出流
				file = new RandomAccessFile(path, "rw");

				// Writing starts after the bytes already on disk, so the new data appends to them.
				file.seek(offset);

				if (null != mCallBack) {
					mCallBack.onStateChange(1);
				}
				long lastTime = 0;
				// 读取并写入文件
				int progress = 0;
				while (true) {
					int byteRead = inputStream.read(buffer, 0, buffer.length);

					if (-1 == byteRead) {
						break;
					}

					file.write(buffer, 0, byteRead);
					offset += byteRead;
					if (null != mCallBack) {
						long curTime = System.currentTimeMillis();
						// Progress fires at most once per 1.5 seconds and only when the percentage
						// rises. lastTime starts at 0, so the first chunk qualifies; with a 10240
						// total, an offset of 5120 reports 50.
						if (curTime - lastTime > 1500L) {
							progress = (int) (offset * 100 / totalFileSize);

							if (progress > before) {
								mCallBack.onProgress(progress);
								lastTime = curTime;
								before = progress;
							}
						}
					}

					// Pause and cancel are seen only between chunks, so up to one 2048-byte buffer
					// is written after the request. The partial file stays on disk, and a later
					// call resumes it through Range.
					if (2 == mState) {
						if (null != mCallBack) {
							mCallBack.onStateChange(2);
						}

						break;
					} else if (3 == mState) {
						if (null != mCallBack) {
							mCallBack.onStateChange(3);
						}

						break;
					}
				}

				// Only a loop that reached end of stream with the state still 1 becomes 4 and
				// calls onFinish.
				if (1 == mState) {
					mState = 4;

					if (null != mCallBack) {
						mCallBack.onFinish();
					}
				}
			} else if (httpURLConnection.getResponseCode() == 200) {
				long contentLength = httpURLConnection.getContentLength();

				fileDownloadSoFar = 0;

				long totalFileSize = contentLength;
				inputStream = httpURLConnection.getInputStream();

				// A 200 response carries the whole body, so any earlier partial file is removed
				// and writing starts at byte 0.
				new File(path).delete();
				file = new RandomAccessFile(path, "rw");

				// 写入文件
				if (null != mCallBack) {
					mCallBack.onStateChange(1);
				}

				int progress = 0;
				long lastTime = 0;
				while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {

					file.write(buffer, 0, bytesRead);
					fileDownloadSoFar += bytesRead;

					if (null != mCallBack) {
						long curTime = System.currentTimeMillis();
						if (curTime - lastTime > 1500L) {
							progress = (int) (fileDownloadSoFar * 100 / totalFileSize);
							if (progress > before) {
								mCallBack.onProgress(progress);
								lastTime = curTime;
								before = progress;
							}
						}
					}

					if (2 == mState) {
						if (null != mCallBack) {
							mCallBack.onStateChange(2);
						}

						break;
					} else if (3 == mState) {
						if (null != mCallBack) {
							mCallBack.onStateChange(3);
						}

						break;
					}
				}

				if (1 == mState) {
					mState = 4;

					if (null != mCallBack) {
						mCallBack.onFinish();
					}
				}
			} else {
				// Any status other than 206 or 200 ends with code 80 without reading the body.
				mState = 80;

				if (null != mCallBack) {
					mCallBack.onError(80);
				}
			}

		} catch (UnknownHostException e) {
			// This catch must stay ahead of the IOException catch because it is a subclass. It
			// reports the same code 16 as other I/O errors.
			e.printStackTrace();
			mState = 16;

			if (null != mCallBack) {
				mCallBack.onError(16);
			}
		} catch (SocketTimeoutException e) {
			// A read or connect timeout from the limits set in getHttpURLConnection arrives here
			// as code 48.
			e.printStackTrace();
			mState = 48;

			if (null != mCallBack) {
				mCallBack.onError(48);
			}
		} catch (IOException e) {
			e.printStackTrace();

			mState = 16;

			if (null != mCallBack) {
				mCallBack.onError(16);
			}
		} catch (Exception e) {
			e.printStackTrace();

			mState = 64;

			if (null != mCallBack) {
				mCallBack.onError(64);
			}
		} finally {
			// 关闭文件流
			if (null != file) {
				// Close failures are only printed, so the state already reached is kept.
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != httpURLConnection) {
				httpURLConnection.disconnect();
			}
			// 警告VM收集失效对象和回收资源
			System.gc();
		}

		// The caller gets 4, 2, 3 or an error code, matching the last listener event.
		return mState;
	}

	@Override
	public void setState(int state) {
		// download resets the state to 1 when it starts, so a value set before the call is
		// overwritten.
		mState = state;
	}

	@Override
	public void setOnDownloadListener(IDownloadListener callBack) {
		mCallBack = callBack;
	}

	private HttpUriRequest getHttpURLRequest(String url) throws IOException {
		HttpUriRequest request = new HttpGet(url);

		request.setHeader("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		request.setHeader("Connection", "Keep-Alive");
		return request;
	}

	// 创建Http链接
	private HttpURLConnection getHttpURLConnection(String url, String method)
			throws IOException {
		URL vUrl = new URL(url);

		HttpURLConnection conn = (HttpURLConnection) vUrl.openConnection();
		conn.setInstanceFollowRedirects(true);
		// Connect timeout is 100 seconds and read timeout 150 seconds; redirects are followed.
		conn.setConnectTimeout(100000);
		conn.setReadTimeout(150000);
		conn.setRequestMethod(method);
		conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		conn.setRequestProperty("Connection", "Keep-Alive");
		return conn;
	}
}
