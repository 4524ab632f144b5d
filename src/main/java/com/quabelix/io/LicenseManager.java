package com.quabelix.io;

import com.quabelix.model.Model;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts the processed images across runs and watermarks those past the free limit.
 */
public final class LicenseManager {

	private static final Map<Model, LicenseManager> MANAGERS = new HashMap<>();
	private static int freeProcessedLimit;
	private final Model model;
	private final File countFile;
	private int processed;

	private LicenseManager(Model model) {
		this.model = model;
		countFile = new File(IOUtils.getDataDirectory(model), "processed.count");
		try {
			processed = countFile.exists() ? Integer.parseInt(Files.readString(countFile.toPath()).trim()) : 0;
		} catch (IOException | NumberFormatException e) {
			LogManager.logError(e);
		}
	}

	/**
	 * @param limit The number of images processed without a watermark
	 */
	public static void setFreeProcessedLimit(int limit) {
		freeProcessedLimit = limit;
	}

	/**
	 * @param model The model of the application
	 * @return The one licence manager of that model
	 */
	public static synchronized LicenseManager getLicenseManager(Model model) {
		return MANAGERS.computeIfAbsent(model, LicenseManager::new);
	}

	/**
	 * Add one to the processed count kept in the data directory
	 */
	public synchronized void increaseProcessed() {
		processed++;
		try {
			Files.writeString(countFile.toPath(), String.valueOf(processed));
		} catch (IOException e) {
			LogManager.logError(e);
		}
	}

	/**
	 * @param image The image to output
	 * @return The image itself under the free limit, else a copy with the application's title
	 *         drawn across it
	 */
	public synchronized BufferedImage applyWatermark(BufferedImage image) {
		if (processed < freeProcessedLimit) {
			return image;
		}
		BufferedImage copy = new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
		Graphics2D g = copy.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		String title = model.getRscString("Application.title");
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(copy.getWidth() / title.length(), 8)));
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
		int x = (copy.getWidth() - g.getFontMetrics().stringWidth(title)) / 2;
		int y = (copy.getHeight() + g.getFontMetrics().getAscent()) / 2;
		g.setColor(Color.BLACK);
		g.drawString(title, x + 2, y + 2);
		g.setColor(Color.WHITE);
		g.drawString(title, x, y);
		g.dispose();
		return copy;
	}
}
