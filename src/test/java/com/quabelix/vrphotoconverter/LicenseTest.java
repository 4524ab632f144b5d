/*
 * Checks that outputs are watermarked once LicenseManager's processed count reaches
 * VRPhotoConverter.FREE_PROCESSED_LIMIT. It also checks that a count kept under a home directory
 * carries over to a new app built on the same home.
 */
package com.quabelix.vrphotoconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.quabelix.io.LicenseManager;
import com.quabelix.model.Model;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The free processed limit, counted across runs, and the watermark past it.
 */
class LicenseTest {

	@TempDir
	Path home;

	/**
	 * Counts the pixels whose RGB values differ. It walks the expected image's size, so saved must
	 * be at least that large.
	 */
	private static int differingPixels(BufferedImage expected, BufferedImage saved) {
		int differing = 0;
		for (int y = 0; y < expected.getHeight(); y++) {
			for (int x = 0; x < expected.getWidth(); x++) {
				differing += expected.getRGB(x, y) == saved.getRGB(x, y) ? 0 : 1;
			}
		}
		return differing;
	}

	@Test
	void outputsPastTheFreeLimitAreWatermarked() throws Exception {
		Model model = Fixtures.app(home).getModel();
		// PNG is lossless, so an unmarked save matches the converted image pixel for pixel.
		model.setParam("ImageFormat", "PNG");
		File photo = Fixtures.widePhoto(home, "wide.jpg");
		BufferedImage image = ImageConverter.convertImage(photo, model);
		// The loop runs limit−1 times. The first save below is the limit-th and must be unchanged,
		// and the next save must differ, so each save counts as processing.
		for (int i = 1; i < VRPhotoConverter.FREE_PROCESSED_LIMIT; i++) {
			LicenseManager.getLicenseManager(model).increaseProcessed();
		}
		var converter = new ImageConverter(model);
		model.setParam("ConversionSuffix", "-30");
		assertEquals(0, differingPixels(image, ImageIO.read(converter.save(image, photo))));
		model.setParam("ConversionSuffix", "-31");
		assertNotEquals(0, differingPixels(image, ImageIO.read(converter.save(image, photo))));
	}

	@Test
	void theCountGoesOnInANewRun() {
		Model first = Fixtures.app(home).getModel();
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_3BYTE_BGR);
		// The count reaches limit−1 under the first app. A second app on the same home sees that
		// count, so its watermark returns the same image instance.
		for (int i = 0; i < VRPhotoConverter.FREE_PROCESSED_LIMIT - 1; i++) {
			LicenseManager.getLicenseManager(first).increaseProcessed();
		}
		Model second = Fixtures.app(home).getModel();
		assertSame(image, LicenseManager.getLicenseManager(second).applyWatermark(image));
		LicenseManager.getLicenseManager(second).increaseProcessed();
		// After one more increase, a third app watermarks the image, and the result keeps the
		// source's TYPE_3BYTE_BGR.
		BufferedImage marked = LicenseManager.getLicenseManager(Fixtures.app(home).getModel()).applyWatermark(image);
		assertNotEquals(0, differingPixels(image, marked));
		assertEquals(BufferedImage.TYPE_3BYTE_BGR, marked.getType());
	}
}
