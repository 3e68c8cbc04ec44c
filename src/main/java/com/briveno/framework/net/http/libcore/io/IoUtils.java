package com.briveno.framework.net.http.libcore.io;

/**
 * IO helpers. Only closeQuietly is kept; it takes any AutoCloseable, so streams, readers,
 * RandomAccessFile and object streams all fit.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /**
     * Closes the given object, ignoring null and any exception thrown by close. RuntimeExceptions
     * are swallowed as well, so a finally block that calls this never throws.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
