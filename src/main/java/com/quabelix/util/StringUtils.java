package com.quabelix.util;

/**
 * String helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * @param str The string, may be null
	 * @return True when null, empty or only white space
	 */
	public static boolean isBlank(String str) {
		return str == null || str.isBlank();
	}

	/**
	 * @param str The string, may be null
	 * @return True when it holds something besides white space
	 */
	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * @param str The string, may be null
	 * @return True when it holds only digits, at least one
	 */
	public static boolean isNumber(String str) {
		return str != null && str.matches("\\d+");
	}
}
