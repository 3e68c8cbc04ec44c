package com.briveno.framework.net.http.libcore.util;

/**
 * Mutable reference to an double, allowing for output parameters. See MutableInt for details.
 */
public final class MutableDouble {
    /**
     * The callee writes its result into this public field for the caller to read.
     */
    public double value;

    public MutableDouble(double value) {
        this.value = value;
    }
}
