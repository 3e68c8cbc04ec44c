package com.briveno.framework.support.os;

/**
 * <p>
 * <b>包名：</b>com.briveno.framework.support.os
 * </p>
 * <p>
 * <b>类名：</b>Debug
 * </p>
 * <p>
 * <b>描述</b>
 * <ul>
 * <li>控制调试选项</li>
 * </ul>
 * </p>
 */

public class Debug {
	/**
	 * Process-wide flag, off by default, so debug logging stays silent until enabled.
	 */
	private static boolean sEnable = false;

	public static void enable(boolean b) {
		sEnable = b;
	}

	/**
	 * The no-argument overload reads the flag; the boolean overload sets it.
	 */
	public static boolean enable() {
		return sEnable;
	}
}
