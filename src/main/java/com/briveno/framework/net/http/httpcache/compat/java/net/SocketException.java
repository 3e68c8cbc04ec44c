/*
 * Project-local SocketException that extends the standard one and adds a constructor which folds a
 * cause into the message.
 */
package com.briveno.framework.net.http.httpcache.compat.java.net;

public class SocketException extends java.net.SocketException {
    public SocketException() {
    }

    public SocketException(final String detailMessage) {
        super(detailMessage);
    }

    public SocketException(final String detailMessage, final Throwable e) {
        // The cause is kept only as text after a newline; it is not set as the exception's cause.
        super(detailMessage + "\n" + e.toString());
    }
}
