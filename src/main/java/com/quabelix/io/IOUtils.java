package com.quabelix.io;

import com.quabelix.model.Model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public final class IOUtils {

	private IOUtils() {
	}

	/**
	 * @param model The model of the application
	 * @return The folder named after the application in the user's home, made when absent
	 */
	public static File getDataDirectory(Model model) {
		File dir = new File(System.getProperty("user.home"), model.getApp().getClass().getSimpleName());
		dir.mkdirs();
		return dir;
	}

	/**
	 * Copy the stream into the file, replacing it
	 * @param in The stream to copy
	 * @param file The file to write
	 * @param closeInput Whether the stream is closed afterwards
	 * @throws IOException If the copy fails
	 */
	public static void copyStream(InputStream in, File file, boolean closeInput) throws IOException {
		try {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			if (closeInput) {
				in.close();
			}
		}
	}
}
