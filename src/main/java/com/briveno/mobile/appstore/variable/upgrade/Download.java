/*
 * Downloads a URL into a local file and can resume an interrupted transfer, keeping resume state
 * in a sidecar file named after the target plus ".cfg". downloadFile short-circuits when the
 * target exists without a sidecar, restores the sidecar into a DownloadCfg, adds a Range header
 * when a resume is possible, and then calls get, which runs the request on the calling thread and
 * hands the open stream to an IResponseListener. The listener writes the body with one of the copy
 * overloads: it truncates the file for a 200 response and seeks to the saved offset for a 206.
 * Once get returns, downloadFile either deletes the sidecar or saves the updated DownloadCfg.
 * Cancellation is polled through the ICancelable array at every stage, and every IDownloadCallback
 * method runs on the calling thread unless SimpleUIDownloadCallback reposts it.
 */
package com.briveno.mobile.appstore.variable.upgrade;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.briveno.framework.net.ICancelable;
import com.briveno.framework.net.http.HttpConnection;
import com.briveno.framework.net.http.RequestHeader;
import com.briveno.framework.net.http.RequestParam;
import com.briveno.framework.net.http.libcore.io.IoUtils;
import com.briveno.framework.util.CancelUtil;
import com.briveno.framework.util.FileUtil;
import com.briveno.framework.util.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件下载
 */
public class Download {

    /**
     * 禁用keepAlive特性
     */
    static {
        // Runs once when the class is initialised and sets a process-wide system property, so it
        // affects every HttpURLConnection in the process that honours "http.keepAlive", not just
        // the ones opened here.
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Blocks until the whole transfer finishes, because get is synchronous and the listener writes
     * the body inline. Being static synchronized, it lets only one download run at a time across
     * all threads. The recursive restarts below re-enter the same lock, which is allowed because
     * Java monitors are reentrant.
     */
    public static synchronized void downloadFile(final String url, final String path, final IDownloadCallback callback, final ICancelable... cancelables) {
        try {
            File file = new File(path);
            // A target with no sidecar is taken as finished: if "a.apk" exists and "a.apk.cfg"
            // does not, onComplete fires with no network access. A sidecar is present only while a
            // download is unfinished.
            if (!new File(path + ".cfg").exists()
                    && file.isFile() && file.exists()) {
                // 已经下载完成的目标文件
                callback.onComplete(url, path);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File fileCfg = null;
        final DownloadCfg cfg = new DownloadCfg();
        try {
            final File file = FileUtil.createFileIfNeed(path);
            if (file == null) {
                callback.onError(url, path, "创建目标文件失败");
                return;
            }
            fileCfg = FileUtil.createFileIfNeed(path + ".cfg");
            if (fileCfg == null) {
                callback.onError(url, path, "创建目标配置文件失败");
                return;
            }
            // A freshly created sidecar is empty, so restore returns early and leaves every field
            // null, which means the first attempt sends no Range header.
            cfg.restore(fileCfg);
            // The sidecar belongs to a different URL, so both files are discarded and the download
            // starts over. Setting fileCfg to null stops this call's finally block from writing
            // stale state over the sidecar the nested call creates.
            if (cfg.url != null && !cfg.url.equals(url)) {
                // 重新下载
                FileUtil.deleteQuietly(file);
                FileUtil.deleteQuietly(fileCfg);
                fileCfg = null;
                downloadFile(url, path, callback, cancelables);
                return;
            }

            final List<RequestHeader> requestHeaders = new ArrayList<>();

            // A resume happens only if the earlier response advertised byte ranges and some bytes
            // were written. For example, downloadLength 1048576 produces "Range: bytes=1048576-".
            if (cfg.acceptRanges != null && cfg.acceptRanges && cfg.downloadLength != null && cfg.downloadLength > 0) {
                // 分段下载
                requestHeaders.add(new RequestHeader("Range", String.format("bytes=%s-", cfg.downloadLength)));
            }
            // Recorded now so that save, reached from the finally block, writes the current URL
            // into the sidecar.
            cfg.url = url;
            final File fileCfgTmp = fileCfg;
            get(url, false, requestHeaders, null, new IResponseListener() {
                @Override
                public void onError(int statusCode, InputStream is, HttpURLConnection conn, ICancelable... cancelables) {
                    callback.onError(url, path, "statusCode:" + statusCode);
                }

                @Override
                public void onCanceled() {
                    callback.onCanceled(url, path);
                }

                @Override
                public void onComplete(int statusCode, InputStream is, HttpURLConnection conn, ICancelable... cancelables) {
                    FileOutputStream fos = null;
                    RandomAccessFile raf = null;
                    Long contentLength = null;
                    // A missing or non-numeric Content-Length leaves contentLength null, and the
                    // size check after copying is then skipped.
                    String contentLengthValue = conn.getHeaderField("Content-Length");
                    if (!TextUtils.isEmpty(contentLengthValue)) {
                        try {
                            contentLength = Long.valueOf(contentLengthValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Boolean acceptRanges = null;
                    String acceptRangesValue = conn.getHeaderField("Accept-Ranges");
                    if (!TextUtils.isEmpty(acceptRangesValue)) {
                        try {
                            // The result is true only for "bytes", compared case-insensitively, so
                            // "none" gives false. If the header is absent the value stays null,
                            // and the finally block will not save a sidecar.
                            acceptRanges = "bytes".equalsIgnoreCase(String.valueOf(acceptRangesValue).trim());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String lastModified = null;
                    String lastModifiedValue = conn.getHeaderField("Last-Modified");
                    if (!TextUtils.isEmpty(lastModifiedValue)) {
                        lastModified = lastModifiedValue;
                    }
                    switch (statusCode) {
                        // A 200 carries the whole body, including when a server ignores the Range
                        // header, so the saved state is replaced with this response's headers and
                        // the file is rewritten from offset 0.
                        case 200:
                            // 不支持分段下载
                            cfg.contentLength = contentLength;
                            cfg.acceptRanges = acceptRanges;
                            cfg.lastModified = lastModified;
                            cfg.downloadLength = 0L;
                            try {
                                try {
                                    fos = new FileOutputStream(file, false);
                                    cfg.downloadLength = copy(url, path, cfg.downloadLength, cfg.contentLength, is, fos, callback, cancelables);
                                    if (CancelUtil.isCanceled(cancelables)) {
                                        // 已经取消
                                        callback.onCanceled(url, path);
                                        return;
                                    }
                                    // For a 200, Content-Length is the full size, so this compares
                                    // it with the bytes written. A short read leaves the partial
                                    // downloadLength in cfg, and the outer finally saves it when
                                    // ranges are accepted, so the next call resumes from there.
                                    if (cfg.contentLength != null && !cfg.contentLength.equals(cfg.downloadLength)) {
                                        callback.onError(url, path, "200 FileOutputStream 资源大小不一致");
                                        return;
                                    }
                                    cfg.complete = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.onError(url, path, "200 FileOutputStream 写文件内容时遇到错误");
                                }
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.flush();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    IoUtils.closeQuietly(fos);
                                }
                                // onComplete fires only here, after the stream is flushed and
                                // closed, so the callback sees the finished file on disk.
                                if (cfg.complete != null && cfg.complete) {
                                    callback.onComplete(url, path);
                                }
                            }
                            break;
                        case 206:
                            // The resource changed since the saved Last-Modified, so the partial
                            // bytes are useless. A response without Last-Modified skips this check
                            // entirely.
                            if (lastModified != null && !lastModified.equals(cfg.lastModified)) {
                                // 资源已经改变, 删除旧的文件
                                try {
                                    FileUtil.delete(file);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.onError(url, path, "资源不一致, 无法删除旧的下载文件");
                                    return;
                                }
                                try {
                                    FileUtil.deleteQuietly(fileCfgTmp);
                                    // Clearing downloadLength stops the outer finally from saving
                                    // this call's stale state over the sidecar that the nested
                                    // downloadFile call has written.
                                    cfg.downloadLength = null;
                                    // 重新下载
                                    downloadFile(url, path, callback, cancelables);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.onError(url, path, "资源不一致, 无法删除旧的下载配置文件");
                                }
                                return;
                            }
                            // The 206 path compares against the restored contentLength, which is
                            // the full size saved from the original 200 and not this response's
                            // Content-Length. With 2000000 saved and a resume at 500000, the
                            // transfer is complete only when copy returns 2000000.
                            try {
                                try {
                                    // Opening in "rw" mode keeps the bytes already on disk, and
                                    // seek places the new bytes right after them.
                                    raf = new RandomAccessFile(file, "rw");
                                    raf.seek(cfg.downloadLength);
                                    cfg.downloadLength = copy(url, path, cfg.downloadLength, cfg.contentLength, is, raf, callback, cancelables);
                                    if (CancelUtil.isCanceled(cancelables)) {
                                        // 已经取消
                                        callback.onCanceled(url, path);
                                        return;
                                    }
                                    if (cfg.contentLength != null && !cfg.contentLength.equals(cfg.downloadLength)) {
                                        callback.onError(url, path, "206 RandomAccessFile 资源大小不一致");
                                        return;
                                    }
                                    cfg.complete = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.onError(url, path, "206 RandomAccessFile 写文件内容时遇到错误");
                                }
                            } finally {
                                if (raf != null) {
                                    try {
                                        // Forces the written bytes to storage before closing, so
                                        // the offset later saved in the sidecar does not run ahead
                                        // of what is actually on disk.
                                        raf.getFD().sync();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    IoUtils.closeQuietly(raf);
                                }
                                if (cfg.complete != null && cfg.complete) {
                                    callback.onComplete(url, path);
                                }
                            }
                            break;
                        // Any other code below 400 that is not 200 or 206, such as a 304, is
                        // reported as an error. Codes of 400 and above never reach this listener
                        // method, because get sends them to onError.
                        default:
                            callback.onError(url, path, "statusCode:" + statusCode);
                            break;
                    }
                }

                @Override
                public void onException(Exception exception, ICancelable... cancelables) {
                    // get also routes here any exception thrown inside this listener's other
                    // methods, so a failure there still reaches the caller as an error.
                    callback.onError(url, path, "出现异常");
                }
            }, cancelables);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs after get has returned. A finished download loses its sidecar, which makes
            // the next call hit the early-exit check. An unfinished one keeps its progress only if
            // it can be resumed: for example, a cancel after 512000 bytes with "Accept-Ranges:
            // bytes" saves downloadLength 512000.
            if (cfg.complete != null && cfg.complete) {
                // 已经下载完成的目标文件, 必须删除配置文件
                FileUtil.deleteQuietly(fileCfg);
            } else if (fileCfg != null && cfg.downloadLength != null && cfg.downloadLength > 0
                    && cfg.acceptRanges != null && cfg.acceptRanges) {
                cfg.save(fileCfg);
            }
        }

    }

    /**
     * Returns the absolute offset reached, which is startPos plus the bytes read in this call.
     * Progress is reported the same way, and totalLength -1 means the size is unknown. With
     * startPos 0 and three reads of 8192 bytes, the result is 24576.
     */
    private static long copy(String url, String path, Long startPos, Long totalLength, InputStream is, OutputStream os, IDownloadCallback callback, ICancelable... cancelables) throws Exception {
        if (startPos == null) {
            startPos = 0L;
        }
        if (totalLength == null) {
            totalLength = -1L;
        }
        long downloadLength = 0;
        int byteRead = 0;
        byte buffer[] = new byte[8192];
        while (!CancelUtil.isCanceled(cancelables) && (byteRead = is.read(buffer)) != -1) {
            // A cancel that arrives during the blocking read drops the chunk just read without
            // writing it, so the returned length still equals the bytes actually written.
            if (CancelUtil.isCanceled(cancelables)) {
                break;
            }
            downloadLength += byteRead;
            os.write(buffer, 0, byteRead);
            callback.onUpdatePercent(url, path, downloadLength + startPos, totalLength);
        }
        os.flush();
        return startPos + downloadLength;
    }

    /**
     * Unlike the stream overload, this one has no re-check after a read, so a chunk already read
     * is always written and counted, even if cancellation arrived during that read.
     */
    private static long copy(String url, String path, Long startPos, Long totalLength, InputStream is, RandomAccessFile raf, IDownloadCallback callback, ICancelable... cancelables) throws Exception {
        if (startPos == null) {
            startPos = 0l;
        }
        if (totalLength == null) {
            totalLength = -1l;
        }
        long downloadLength = 0;
        int byteRead = 0;
        byte buffer[] = new byte[8192];
        while (!CancelUtil.isCanceled(cancelables) && (byteRead = is.read(buffer)) != -1) {
            downloadLength += byteRead;
            raf.write(buffer, 0, byteRead);
            callback.onUpdatePercent(url, path, downloadLength + startPos, totalLength);
        }
        return startPos + downloadLength;
    }


    /**
     * Performs the GET synchronously and calls exactly one of onCanceled, onError or onComplete,
     * or calls onException when something throws. The connection is disconnected and the stream
     * closed as soon as the listener returns, so the listener must consume the body inside its
     * callback.
     */
    private static void get(String urlString, boolean useCaches, List<RequestHeader> requestHeaders,
                            List<RequestParam> requestParams, final IResponseListener l, ICancelable... cancelables) {
        if (CancelUtil.isCanceled(cancelables)) {
            l.onCanceled();
            return;
        }

        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            conn = HttpConnection.getHttpConnection(HttpUtil.appendParams(urlString, requestParams));
            if (requestHeaders != null) {
                for (RequestHeader requestHeader : requestHeaders) {
                    conn.addRequestProperty(requestHeader.getName(), requestHeader.getValue());
                }
            }
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(useCaches);
            // Cancellation is checked before and after getResponseCode, because that call sends
            // the request and blocks until the response headers arrive.
            if (CancelUtil.isCanceled(cancelables)) {
                l.onCanceled();
                return;
            }

            int code = conn.getResponseCode();
            if (CancelUtil.isCanceled(cancelables)) {
                l.onCanceled();
                return;
            }

            // HttpURLConnection.getInputStream throws for error statuses, so the error body is
            // read through getErrorStream instead.
            if (code >= 400) {
                is = conn.getErrorStream();
                l.onError(code, is, conn, cancelables);
            } else {
                is = conn.getInputStream();
                l.onComplete(code, is, conn, cancelables);
            }
        } catch (Exception e) {
            e.printStackTrace();
            l.onException(e, cancelables);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            IoUtils.closeQuietly(is);
        }
    }


    /**
     * Receives the outcome of get. Both stream-carrying methods get the connection, so response
     * headers can be read.
     */
    public interface IResponseListener {
        void onCanceled();

        void onComplete(int statusCode, InputStream is, HttpURLConnection conn, ICancelable... cancelables);

        void onError(int statusCode, InputStream is, HttpURLConnection conn, ICancelable... cancelables);

        void onException(Exception exception, ICancelable... cancelables);
    }

    /**
     * 下载结果回调
     */
    public interface IDownloadCallback {
        /**
         * finishSize counts from the start of the file, including any resumed offset. totalSize is
         * -1 when no length is known.
         */
        void onUpdatePercent(String url, String path, long finishSize, long totalSize);

        void onComplete(String url, String path);

        void onError(String url, String path, String msg);

        void onCanceled(String url, String path);

        /**
         * An adapter with empty methods, so callers override only the events they need.
         */
        class SimpleDownloadCallback implements IDownloadCallback {
            @Override
            public void onUpdatePercent(String url, String path, long finishSize, long totalSize) {
            }

            @Override
            public void onComplete(String url, String path) {
            }

            @Override
            public void onError(String url, String path, String msg) {
            }

            @Override
            public void onCanceled(String url, String path) {
            }
        }

        /**
         * Reposts every event to the main thread through a Handler bound to the main Looper, so it
         * can be constructed on any thread. The interface methods are final, so subclasses
         * override the *OnUI variants. Progress produces one post per chunk of up to 8192 bytes.
         */
        class SimpleUIDownloadCallback implements IDownloadCallback {
            private Handler mHandler = new Handler(Looper.getMainLooper());

            @Override
            public final void onUpdatePercent(final String url, final String path, final long finishSize, final long totalSize) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUpdatePercentOnUI(url, path, finishSize, totalSize);
                    }
                });
            }

            @Override
            public final void onComplete(final String url, final String path) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCompleteOnUI(url, path);
                    }
                });
            }

            @Override
            public final void onError(final String url, final String path, final String msg) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onErrorOnUI(url, path, msg);
                    }
                });
            }

            @Override
            public final void onCanceled(final String url, final String path) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCanceledOnUI(url, path);
                    }
                });
            }

            /**
             * 进度发生变化的回调
             *
             * @param finishSize 已经完成的大小
             * @param totalSize  总大小
             */
            public void onUpdatePercentOnUI(String url, String path, long finishSize, long totalSize) {
            }

            public void onCompleteOnUI(String url, String path) {
            }

            public void onErrorOnUI(String url, String path, String msg) {
            }

            public void onCanceledOnUI(String url, String path) {
            }
        }
    }

    /**
     * The resume state kept in the sidecar. Null fields mean "unknown", and downloadFile uses that
     * to decide whether to send a Range header and whether to save.
     */
    private static class DownloadCfg {
        private String url;
        private Long downloadLength;
        private Long contentLength;
        private String lastModified;
        private Boolean acceptRanges;
        private Boolean complete;

        private void restore(File file) {
            // An empty sidecar has never been saved, so every field keeps its null default.
            if (file.length() <= 0L) {
                return;
            }
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                url = ois.readUTF();
                downloadLength = ois.readLong();
                long savedContentLength = ois.readLong();
                // The -1 and empty-string sentinels written by save are turned back into null
                // here. Fields are read in the same order save writes them, so the two methods
                // must change together.
                contentLength = savedContentLength >= 0 ? savedContentLength : null;
                String savedLastModified = ois.readUTF();
                lastModified = TextUtils.isEmpty(savedLastModified) ? null : savedLastModified;
                acceptRanges = ois.readBoolean();
                complete = ois.readBoolean();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(ois);
            }
        }

        /**
         * Overwrites the sidecar completely. url, downloadLength and acceptRanges must be
         * non-null: downloadFile only calls save when they are, and otherwise the unboxing or
         * writeUTF failure is caught and only printed, leaving a partial file.
         */
        private void save(File file) {
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(new FileOutputStream(file));
                oos.writeUTF(url);
                oos.writeLong(downloadLength);
                oos.writeLong(contentLength != null ? contentLength : -1L);
                oos.writeUTF(lastModified != null ? lastModified : "");
                oos.writeBoolean(acceptRanges);
                oos.writeBoolean(complete != null && complete);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(oos);
            }
        }
    }
}
