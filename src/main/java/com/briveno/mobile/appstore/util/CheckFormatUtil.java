/*
 * Tests whole strings against fixed regular expressions for a mobile number and a password.
 */
package com.briveno.mobile.appstore.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckFormatUtil {

	public static boolean isMobile(String str) {
		// Exactly eleven digits: "12345678901" passes, while ten digits or a leading plus sign
		// fails.
		return checkStrByPattern(str, "\\d{11}");
	}

	public static boolean isPassword(String str) {
		return checkStrByPattern(str, "[\\w-_]{8,}");
	}

	/**
	 * matches() requires the entire string to fit the pattern, not just a part of it; the pattern
	 * is compiled again on every call, and str must not be null.
	 */
	private static boolean checkStrByPattern(String str, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);

		return matcher.matches();
	}

}
