package com.briveno.framework.net.http.libcore.util;

/**
 * Mutable reference to an int, allowing for output parameters.
 * This should be used sparingly. APIs that really want to return two values are usually
 * better off with a dedicated value class.
 */
public final class MutableInt {
    /**
     * The callee writes its result into this public field for the caller to read.
     */
    public int value;

    public MutableInt(int value) {
        this.value = value;
    }
}
