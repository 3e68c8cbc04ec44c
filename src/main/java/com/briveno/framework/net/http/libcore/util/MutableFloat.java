package com.briveno.framework.net.http.libcore.util;

/**
 * Mutable reference to an float, allowing for output parameters. See MutableInt for details.
 */
public final class MutableFloat {
    /**
     * The callee writes its result into this public field for the caller to read.
     */
    public float value;

    public MutableFloat(float value) {
        this.value = value;
    }
}
