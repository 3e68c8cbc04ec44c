package com.briveno.framework.net.http.libcore.util;

/**
 * Mutable reference to an char, allowing for output parameters. See MutableInt for details.
 */
public final class MutableChar {
    /**
     * The callee writes its result into this public field for the caller to read.
     */
    public char value;

    public MutableChar(char value) {
        this.value = value;
    }
}
