package com.quabelix.util;

import java.util.Arrays;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * @param first The first elements
	 * @param second The elements added after them
	 * @return Both in order, in an array of the first one's runtime type
	 */
	public static Object[] addToArray(Object[] first, Object[] second) {
		Object[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}
}
