package com.briveno.framework.net.http.libcore.util;

/**
 * Mutable reference to an long, allowing for output parameters. See MutableInt for details.
 */
public final class MutableLong {
    /**
     * The callee writes its result into this public field for the caller to read.
     */
    public long value;

    public MutableLong(long value) {
        this.value = value;
    }
}
