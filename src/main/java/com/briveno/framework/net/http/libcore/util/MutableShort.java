package com.briveno.framework.net.http.libcore.util;

/**
 * Mutable reference to an short, allowing for output parameters. See MutableInt for details.
 */
public final class MutableShort {
    /**
     * The callee writes its result into this public field for the caller to read.
     */
    public short value;

    public MutableShort(short value) {
        this.value = value;
    }
}
