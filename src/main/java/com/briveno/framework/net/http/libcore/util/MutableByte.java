package com.briveno.framework.net.http.libcore.util;

/**
 * Mutable reference to an byte, allowing for output parameters. See MutableInt for details.
 */
public final class MutableByte {
    /**
     * The callee writes its result into this public field for the caller to read.
     */
    public byte value;

    public MutableByte(byte value) {
        this.value = value;
    }
}
