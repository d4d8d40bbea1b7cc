/*
 * Null-tolerant emptiness tests for text: empty means null or no characters, and blank also takes
 * in whitespace-only text.
 */
package com.zalrenia.mitu.utils;

public class StringUtils {

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	/**
	 * Null, empty or whitespace only.
	 */
	public static boolean isBlank(CharSequence s) {
		// trim drops characters up to U+0020, so " \t" is blank.
		return s == null || s.toString().trim().length() == 0;
	}

	public static boolean isNotBlank(CharSequence s) {
		return !isBlank(s);
	}
}
