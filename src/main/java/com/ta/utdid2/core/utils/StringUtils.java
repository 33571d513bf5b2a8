/*
 * Treats null or a zero-length string as empty; whitespace alone is not empty.
 */
package com.ta.utdid2.core.utils;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
