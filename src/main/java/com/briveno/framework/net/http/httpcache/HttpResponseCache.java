package com.briveno.framework.net.http.httpcache;

import android.util.Log;

import com.briveno.framework.net.http.httpcache.compat.java.net.ExtendedResponseCache;
import com.briveno.framework.net.http.httpcache.compat.java.net.ResponseSource;
import com.briveno.framework.net.http.libcore.io.IoUtils;
import com.briveno.framework.support.os.Debug;
import com.briveno.framework.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * <b>功能：</b>HTTP磁盘缓存<br>
 * A java.net.ResponseCache that keeps GET responses on disk in one directory, up to a maximum
 * size in bytes; once installed it serves every URLConnection that uses caches.
 * <ul>
 * <li>Only 200 responses to GET are stored, and only when they carry an explicit lifetime
 * (Cache-Control max-age, or Expires) and no no-store, no-cache, Vary or Content-Range.</li>
 * <li>A stored response is served while it is fresh (age below its lifetime) to a GET that
 * sends no Authorization, Range or no-cache. Stale entries are left for the network to
 * replace; no conditional request is made.</li>
 * <li>POST, PUT and DELETE to a URI drop its entry.</li>
 * <li>Each entry is two files named after the MD5 of the URI: ".0" holds the URI, the receive
 * time and the headers, ".1" the body. The least recently used entries are deleted when the total
 * exceeds the maximum size.</li>
 * </ul>
 */
public final class HttpResponseCache extends ResponseCache implements ExtendedResponseCache, Closeable {
  /** Debug */
  private static final String TAG = HttpResponseCache.class.getSimpleName();

  private static final int META_MAGIC = 0x48524331;
  private static final String META_SUFFIX = ".0";
  private static final String BODY_SUFFIX = ".1";
  private static final String TEMP_SUFFIX = ".tmp";

  private final File mDirectory;
  private final long mMaxSize;

  private int mRequestCount;
  private int mHitCount;
  private int mNetworkCount;
  private int mWriteSuccessCount;
  private int mWriteAbortCount;

  private HttpResponseCache(final File directory, final long maxSize) {
    mDirectory = directory;
    mMaxSize = maxSize;
  }

  /**
   * Returns the cache installed as the default ResponseCache, or null when the default is unset
   * or of another type.
   */
  public static HttpResponseCache getInstalled() {
    final ResponseCache installed = ResponseCache.getDefault();
    return installed instanceof HttpResponseCache ? (HttpResponseCache) installed : null;
  }

  /**
   * Creates the directory if needed and installs a cache on it as the default ResponseCache. An
   * installed cache with the same directory and size is kept and returned.
   *
   * @throws IOException when the directory can't be created
   */
  public static synchronized HttpResponseCache install(final File directory, final long maxSize) throws IOException {
    final HttpResponseCache installed = getInstalled();
    if (installed != null && installed.mDirectory.equals(directory) && installed.mMaxSize == maxSize) {
      return installed;
    }
    if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
      throw new IOException("can't create cache directory " + directory);
    }
    final HttpResponseCache cache = new HttpResponseCache(directory, maxSize);
    cache.deleteTempFiles();
    cache.trimToSize();
    ResponseCache.setDefault(cache);
    if (Debug.enable()) {
      Log.d(TAG, "installed " + directory + ", maxSize:" + maxSize + ", size:" + cache.size());
    }
    return cache;
  }

  public File getDirectory() {
    return mDirectory;
  }

  public long maxSize() {
    return mMaxSize;
  }

  /** Bytes used by stored entries. */
  public synchronized long size() {
    long size = 0;
    final File[] files = mDirectory.listFiles();
    if (files != null) {
      for (File file : files) {
        if (isEntryFile(file.getName())) {
          size += file.length();
        }
      }
    }
    return size;
  }

  public synchronized int getRequestCount() {
    return mRequestCount;
  }

  public synchronized int getHitCount() {
    return mHitCount;
  }

  public synchronized int getNetworkCount() {
    return mNetworkCount;
  }

  public synchronized int getWriteSuccessCount() {
    return mWriteSuccessCount;
  }

  public synchronized int getWriteAbortCount() {
    return mWriteAbortCount;
  }

  /**
   * Entries are written through to disk when their body is complete, so this only enforces the
   * size limit.
   */
  public void flush() {
    trimToSize();
  }

  /** Uninstalls the cache if it is the default; the stored entries stay on disk. */
  @Override
  public void close() {
    synchronized (HttpResponseCache.class) {
      if (ResponseCache.getDefault() == this) {
        ResponseCache.setDefault(null);
      }
    }
  }

  /**
   * Uninstalls the cache and deletes its directory with everything in it.
   *
   * @throws IOException when a file can't be deleted
   */
  public void delete() throws IOException {
    close();
    synchronized (this) {
      FileUtil.delete(mDirectory);
    }
  }

  // ---------------------------------------------------------------- ResponseCache

  @Override
  public CacheResponse get(final URI uri, final String requestMethod, final Map<String, List<String>> requestHeaders) {
    if (!"GET".equalsIgnoreCase(requestMethod) || !isCacheableRequest(requestHeaders)) {
      trackResponse(ResponseSource.NETWORK);
      return null;
    }
    final String key = key(uri);
    synchronized (this) {
      final Entry entry = readEntry(key);
      final File body = new File(mDirectory, key + BODY_SUFFIX);
      if (entry == null || !entry.uri.equals(uri.toString()) || !body.isFile()
          || !entry.isFresh(System.currentTimeMillis())) {
        trackResponse(ResponseSource.NETWORK);
        return null;
      }
      final InputStream in;
      try {
        in = new BufferedInputStream(new FileInputStream(body), 8192);
      } catch (IOException e) {
        trackResponse(ResponseSource.NETWORK);
        return null;
      }
      // The meta file's time orders entries for eviction, so a hit makes the entry recent.
      new File(mDirectory, key + META_SUFFIX).setLastModified(System.currentTimeMillis());
      trackResponse(ResponseSource.CACHE);
      if (Debug.enable()) {
        Log.d(TAG, "hit " + uri);
      }
      return new EntryCacheResponse(key, entry, in);
    }
  }

  @Override
  public CacheRequest put(final URI uri, final URLConnection connection) {
    if (!(connection instanceof HttpURLConnection)) {
      return null;
    }
    final HttpURLConnection http = (HttpURLConnection) connection;
    final String method = http.getRequestMethod();
    final String key = key(uri);
    if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method)) {
      remove(key);
      return null;
    }
    if (!"GET".equalsIgnoreCase(method)) {
      return null;
    }
    final Map<String, List<String>> headers;
    final int code;
    try {
      headers = http.getHeaderFields();
      code = http.getResponseCode();
    } catch (Exception e) {
      return null;
    }
    if (code != HttpURLConnection.HTTP_OK || !isCacheableResponse(headers)) {
      return null;
    }
    final Entry entry = new Entry(uri.toString(), System.currentTimeMillis(), copyHeaders(headers));
    try {
      return new EntryCacheRequest(key, entry, http.getHeaderFieldLong("Content-Length", -1));
    } catch (IOException e) {
      if (Debug.enable()) {
        Log.w(TAG, "put " + uri, e);
      }
      return null;
    }
  }

  // ---------------------------------------------------------------- ExtendedResponseCache

  /**
   * Merges the headers of a 304 answer into the stored entry and restarts its age.
   */
  @Override
  public void update(final CacheResponse conditionalCacheHit, final HttpURLConnection httpUrlConnection) {
    if (!(conditionalCacheHit instanceof EntryCacheResponse)) {
      return;
    }
    final EntryCacheResponse hit = (EntryCacheResponse) conditionalCacheHit;
    final Map<String, List<String>> merged = copyHeaders(hit.entry.headers);
    for (Map.Entry<String, List<String>> header : httpUrlConnection.getHeaderFields().entrySet()) {
      final String name = header.getKey();
      // The stored status line and body length stay; a 304 carries neither.
      if (name == null || name.equalsIgnoreCase("Content-Length")) {
        continue;
      }
      removeHeader(merged, name);
      merged.put(name, new ArrayList<String>(header.getValue()));
    }
    synchronized (this) {
      try {
        writeMeta(hit.key, new Entry(hit.entry.uri, System.currentTimeMillis(), merged));
      } catch (IOException e) {
        if (Debug.enable()) {
          Log.w(TAG, "update " + hit.entry.uri, e);
        }
      }
    }
  }

  @Override
  public synchronized void trackResponse(final ResponseSource source) {
    mRequestCount++;
    switch (source) {
      case CACHE:
        mHitCount++;
        break;
      case CONDITIONAL_CACHE:
      case NETWORK:
        mNetworkCount++;
        break;
    }
  }

  @Override
  public synchronized void trackConditionalCacheHit() {
    mHitCount++;
  }

  // ---------------------------------------------------------------- entries

  private static final class Entry {
    final String uri;
    final long receivedAt;
    /** The null key holds the status line, as in URLConnection.getHeaderFields(). */
    final Map<String, List<String>> headers;

    Entry(final String uri, final long receivedAt, final Map<String, List<String>> headers) {
      this.uri = uri;
      this.receivedAt = receivedAt;
      this.headers = headers;
    }

    /**
     * Fresh while its age is below the lifetime from max-age, or else from Expires minus Date.
     * For example max-age=60 stays fresh for 60 s after it was received.
     */
    boolean isFresh(final long now) {
      final long lifetime = lifetimeMillis(headers, receivedAt);
      if (lifetime <= 0) {
        return false;
      }
      long age = Math.max(0, now - receivedAt);
      final String ageHeader = lastHeader(headers, "Age");
      final long ageSeconds = ageHeader == null ? -1 : parseSeconds(ageHeader.trim());
      if (ageSeconds > 0) {
        age += ageSeconds * 1000L;
      }
      return age < lifetime;
    }
  }

  private final class EntryCacheResponse extends CacheResponse {
    final String key;
    final Entry entry;
    private final InputStream mBody;

    EntryCacheResponse(final String key, final Entry entry, final InputStream body) {
      this.key = key;
      this.entry = entry;
      mBody = body;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
      return Collections.unmodifiableMap(entry.headers);
    }

    @Override
    public InputStream getBody() {
      return mBody;
    }
  }

  /**
   * The body goes to a temp file while the connection reads it. Closing the stream after a
   * complete body publishes the entry; abort() or a short body discards it. A body larger than
   * the whole cache is discarded as soon as it passes the limit.
   */
  private final class EntryCacheRequest extends CacheRequest {
    private final String mKey;
    private final Entry mEntry;
    private final long mExpectedLength;
    private final File mTempBody;
    private final OutputStream mFile;
    private final OutputStream mBody;
    private long mWritten;
    private boolean mDone;

    EntryCacheRequest(final String key, final Entry entry, final long expectedLength) throws IOException {
      mKey = key;
      mEntry = entry;
      mExpectedLength = expectedLength;
      mTempBody = File.createTempFile(key, TEMP_SUFFIX, mDirectory);
      mFile = new BufferedOutputStream(new FileOutputStream(mTempBody), 8192);
      mBody = new FilterOutputStream(mFile) {
        @Override
        public void write(final int b) throws IOException {
          write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(final byte[] buffer, final int offset, final int length) throws IOException {
          if (mDone) {
            return;
          }
          mWritten += length;
          if (mWritten > mMaxSize) {
            abort();
            return;
          }
          out.write(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
          commit();
        }
      };
    }

    @Override
    public OutputStream getBody() {
      return mBody;
    }

    @Override
    public void abort() {
      synchronized (HttpResponseCache.this) {
        if (mDone) {
          return;
        }
        mDone = true;
        mWriteAbortCount++;
      }
      IoUtils.closeQuietly(mFile);
      FileUtil.deleteQuietly(mTempBody);
    }

    private void commit() {
      synchronized (HttpResponseCache.this) {
        if (mDone) {
          return;
        }
        mDone = true;
        boolean ok = false;
        try {
          mFile.close();
          if (mExpectedLength != -1 && mExpectedLength != mWritten) {
            throw new IOException("body length " + mWritten + " != Content-Length " + mExpectedLength);
          }
          final File body = new File(mDirectory, mKey + BODY_SUFFIX);
          // The old meta goes first, so a half-replaced entry is never read as valid.
          FileUtil.deleteQuietly(new File(mDirectory, mKey + META_SUFFIX));
          if (!mTempBody.renameTo(body)) {
            throw new IOException("can't rename " + mTempBody + " to " + body);
          }
          writeMeta(mKey, mEntry);
          ok = true;
          mWriteSuccessCount++;
        } catch (IOException e) {
          if (Debug.enable()) {
            Log.w(TAG, "commit " + mEntry.uri, e);
          }
          mWriteAbortCount++;
        } finally {
          if (!ok) {
            IoUtils.closeQuietly(mFile);
            FileUtil.deleteQuietly(mTempBody);
          }
        }
      }
      trimToSize();
    }
  }

  // ---------------------------------------------------------------- disk

  private Entry readEntry(final String key) {
    final File meta = new File(mDirectory, key + META_SUFFIX);
    if (!meta.isFile()) {
      return null;
    }
    DataInputStream in = null;
    try {
      in = new DataInputStream(new BufferedInputStream(new FileInputStream(meta), 8192));
      if (in.readInt() != META_MAGIC) {
        return null;
      }
      final String uri = in.readUTF();
      final long receivedAt = in.readLong();
      final int count = in.readInt();
      final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
      for (int i = 0; i < count; i++) {
        final String name = in.readBoolean() ? in.readUTF() : null;
        final int valueCount = in.readInt();
        final List<String> values = new ArrayList<String>(valueCount);
        for (int j = 0; j < valueCount; j++) {
          values.add(in.readUTF());
        }
        headers.put(name, values);
      }
      return new Entry(uri, receivedAt, headers);
    } catch (IOException e) {
      // A damaged entry is dropped.
      IoUtils.closeQuietly(in);
      in = null;
      remove(key);
      return null;
    } finally {
      IoUtils.closeQuietly(in);
    }
  }

  private void writeMeta(final String key, final Entry entry) throws IOException {
    final File temp = File.createTempFile(key, TEMP_SUFFIX, mDirectory);
    DataOutputStream out = null;
    try {
      out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp), 8192));
      out.writeInt(META_MAGIC);
      out.writeUTF(entry.uri);
      out.writeLong(entry.receivedAt);
      out.writeInt(entry.headers.size());
      for (Map.Entry<String, List<String>> header : entry.headers.entrySet()) {
        out.writeBoolean(header.getKey() != null);
        if (header.getKey() != null) {
          out.writeUTF(header.getKey());
        }
        final List<String> values = header.getValue() == null ? Collections.<String>emptyList() : header.getValue();
        out.writeInt(values.size());
        for (String value : values) {
          out.writeUTF(value == null ? "" : value);
        }
      }
      out.close();
      out = null;
      final File meta = new File(mDirectory, key + META_SUFFIX);
      if (!temp.renameTo(meta)) {
        throw new IOException("can't rename " + temp + " to " + meta);
      }
    } finally {
      IoUtils.closeQuietly(out);
      FileUtil.deleteQuietly(temp);
    }
  }

  private synchronized void remove(final String key) {
    FileUtil.deleteQuietly(new File(mDirectory, key + META_SUFFIX));
    FileUtil.deleteQuietly(new File(mDirectory, key + BODY_SUFFIX));
  }

  private synchronized void deleteTempFiles() {
    final File[] files = mDirectory.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.getName().endsWith(TEMP_SUFFIX)) {
          FileUtil.deleteQuietly(file);
        }
      }
    }
  }

  /**
   * Deletes whole entries, least recently used first, until the total fits the maximum size.
   */
  private synchronized void trimToSize() {
    long size = size();
    if (size <= mMaxSize) {
      return;
    }
    final File[] files = mDirectory.listFiles();
    if (files == null) {
      return;
    }
    final List<File> metas = new ArrayList<File>();
    for (File file : files) {
      if (file.getName().endsWith(META_SUFFIX)) {
        metas.add(file);
      } else if (file.getName().endsWith(BODY_SUFFIX)
          && !new File(mDirectory, keyOf(file) + META_SUFFIX).exists()) {
        // A body without meta is unreachable.
        size -= file.length();
        FileUtil.deleteQuietly(file);
      }
    }
    Collections.sort(metas, new Comparator<File>() {
      @Override
      public int compare(final File a, final File b) {
        return Long.compare(a.lastModified(), b.lastModified());
      }
    });
    for (File meta : metas) {
      if (size <= mMaxSize) {
        break;
      }
      final File body = new File(mDirectory, keyOf(meta) + BODY_SUFFIX);
      size -= meta.length() + body.length();
      remove(keyOf(meta));
      if (Debug.enable()) {
        Log.d(TAG, "evicted " + keyOf(meta));
      }
    }
  }

  // ---------------------------------------------------------------- helpers

  private static boolean isEntryFile(final String name) {
    return name.endsWith(META_SUFFIX) || name.endsWith(BODY_SUFFIX);
  }

  private static String keyOf(final File file) {
    final String name = file.getName();
    return name.substring(0, name.length() - 2);
  }

  /** Hex MD5 of the URI text. */
  private static String key(final URI uri) {
    try {
      final byte[] digest = MessageDigest.getInstance("MD5").digest(uri.toString().getBytes("UTF-8"));
      final StringBuilder sb = new StringBuilder(32);
      for (byte b : digest) {
        sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static boolean isCacheableRequest(final Map<String, List<String>> headers) {
    if (headers == null) {
      return true;
    }
    if (lastHeader(headers, "Authorization") != null || lastHeader(headers, "Range") != null) {
      return false;
    }
    final String cacheControl = joinHeader(headers, "Cache-Control");
    final String pragma = joinHeader(headers, "Pragma");
    return !containsDirective(cacheControl, "no-cache") && !containsDirective(cacheControl, "no-store")
        && !containsDirective(pragma, "no-cache") && directiveSeconds(cacheControl, "max-age") != 0;
  }

  private static boolean isCacheableResponse(final Map<String, List<String>> headers) {
    final String cacheControl = joinHeader(headers, "Cache-Control");
    if (containsDirective(cacheControl, "no-store") || containsDirective(cacheControl, "no-cache")
        || containsDirective(joinHeader(headers, "Pragma"), "no-cache")) {
      return false;
    }
    if (lastHeader(headers, "Vary") != null || lastHeader(headers, "Content-Range") != null) {
      return false;
    }
    return lifetimeMillis(headers, System.currentTimeMillis()) > 0;
  }

  /**
   * max-age in ms if given; else Expires minus Date (or minus the receive time); else 0.
   */
  private static long lifetimeMillis(final Map<String, List<String>> headers, final long receivedAt) {
    final long maxAge = directiveSeconds(joinHeader(headers, "Cache-Control"), "max-age");
    if (maxAge >= 0) {
      return maxAge * 1000L;
    }
    final Date expires = parseDate(lastHeader(headers, "Expires"));
    if (expires != null) {
      final Date date = parseDate(lastHeader(headers, "Date"));
      return expires.getTime() - (date != null ? date.getTime() : receivedAt);
    }
    return 0;
  }

  private static Map<String, List<String>> copyHeaders(final Map<String, List<String>> headers) {
    final Map<String, List<String>> copy = new LinkedHashMap<String, List<String>>();
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      copy.put(header.getKey(), header.getValue() == null ? new ArrayList<String>() : new ArrayList<String>(header.getValue()));
    }
    return copy;
  }

  private static void removeHeader(final Map<String, List<String>> headers, final String name) {
    for (String key : new ArrayList<String>(headers.keySet())) {
      if (key != null && key.equalsIgnoreCase(name)) {
        headers.remove(key);
      }
    }
  }

  /** The last value of a header, names compared ignoring case; null when absent. */
  private static String lastHeader(final Map<String, List<String>> headers, final String name) {
    String value = null;
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      if (header.getKey() != null && header.getKey().equalsIgnoreCase(name)
          && header.getValue() != null && !header.getValue().isEmpty()) {
        value = header.getValue().get(header.getValue().size() - 1);
      }
    }
    return value;
  }

  /** All values of a header joined with commas, e.g. "public, max-age=60"; "" when absent. */
  private static String joinHeader(final Map<String, List<String>> headers, final String name) {
    final StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      if (header.getKey() != null && header.getKey().equalsIgnoreCase(name) && header.getValue() != null) {
        for (String value : header.getValue()) {
          if (sb.length() > 0) {
            sb.append(',');
          }
          sb.append(value);
        }
      }
    }
    return sb.toString();
  }

  private static boolean containsDirective(final String header, final String directive) {
    for (String part : header.split(",")) {
      final String name = part.trim();
      final int eq = name.indexOf('=');
      if ((eq == -1 ? name : name.substring(0, eq).trim()).equalsIgnoreCase(directive)) {
        return true;
      }
    }
    return false;
  }

  /** The seconds of a directive such as max-age=60; -1 when absent or not a number. */
  private static long directiveSeconds(final String header, final String directive) {
    for (String part : header.split(",")) {
      final String item = part.trim();
      final int eq = item.indexOf('=');
      if (eq != -1 && item.substring(0, eq).trim().equalsIgnoreCase(directive)) {
        String value = item.substring(eq + 1).trim();
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
          value = value.substring(1, value.length() - 1);
        }
        return parseSeconds(value);
      }
    }
    return -1;
  }

  private static long parseSeconds(final String value) {
    try {
      return Math.max(0, Long.parseLong(value));
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private static final String[] DATE_FORMATS = {
      "EEE, dd MMM yyyy HH:mm:ss zzz", // RFC 1123
      "EEEE, dd-MMM-yy HH:mm:ss zzz", // RFC 850
      "EEE MMM d HH:mm:ss yyyy", // asctime
  };

  /** Parses an HTTP date; null when absent or unreadable (an invalid Expires counts as past). */
  private static Date parseDate(final String value) {
    if (value == null) {
      return null;
    }
    for (String pattern : DATE_FORMATS) {
      final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      final Date date = format.parse(value.trim(), new ParsePosition(0));
      if (date != null) {
        return date;
      }
    }
    return null;
  }
}
