package com.quabelix.vrphotoconverter;

/**
 * Exception thrown for any issue at conversion time
 */
@SuppressWarnings("serial")
public final class ConversionException extends Exception {

	/**
	 * Thrown when an error occur at conversion time
	 * @param message The message details
	 */
	public ConversionException(String message) {
		// Carries only the message; no cause is attached.
		super(message);
	}

}
