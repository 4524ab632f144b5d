package com.quabelix.io;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the application's messages and errors.
 */
public final class LogManager {

	private static final Logger LOGGER = Logger.getLogger("com.quabelix");

	private LogManager() {
	}

	/**
	 * @param message The message to log
	 */
	public static void logInfo(String message) {
		LOGGER.info(message);
	}

	/**
	 * @param error The error to log with its stack trace
	 */
	public static void logError(Throwable error) {
		LOGGER.log(Level.SEVERE, error.getMessage(), error);
	}
}
