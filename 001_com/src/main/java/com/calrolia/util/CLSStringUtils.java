/*
 * Holds a null-safe emptiness test for strings.
 */
package com.calrolia.util;

/** String helpers. */
public class CLSStringUtils {

	public static boolean isStringNullOrEmpty(String str) {
		return (str == null || str.isEmpty());
	}
}
