/*
 * Stand-in for ICAFE (com.icafe4j), which no package registry serves: only the members that
 * ImageTools.extractXmpImage calls.
 */
package com.icafe4j.string;

/**
 * Base64 decoding, handed on to java.util.Base64.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * @param base64 The Base64 text
	 * @return The decoded bytes
	 */
	public static byte[] decodeToByteArray(String base64) {
		return java.util.Base64.getMimeDecoder().decode(base64);
	}
}
