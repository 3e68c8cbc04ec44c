package com.briveno.framework.net.http.libcore.util;

/**
 * Mutable reference to an boolean, allowing for output parameters. See MutableInt for details.
 */
public final class MutableBoolean {
    /**
     * The callee writes its result into this public field for the caller to read.
     */
    public boolean value;

    public MutableBoolean(boolean value) {
        this.value = value;
    }
}
