/*
 * Checks ImageConverter.convertImage and save against photos made in a temporary home. Each test
 * sets Model parameters by name, then converts or saves and compares image sizes, the colour near
 * chosen points, output file names and file bytes. setUp gives every test a fresh Model and a wide
 * photo. Parameters set earlier in a test stay on the shared model, so they apply to every later
 * conversion in that test. The last test answers the dialog that save shows when its output file
 * already exists.
 */
package com.quabelix.vrphotoconverter;

import static com.quabelix.vrphotoconverter.Fixtures.LEFT;
import static com.quabelix.vrphotoconverter.Fixtures.RIGHT;
import static com.quabelix.vrphotoconverter.Fixtures.near;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.model.Model;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The conversion of photos and the files that Convert writes.
 */
class ImageConverterTest {

	/**
	 * JUnit gives each test a new temporary directory, used as the program's home and as the place
	 * for source photos and outputs.
	 */
	@TempDir
	Path home;
	private Model model;
	private File wide;

	@BeforeEach
	void setUp() throws Exception {
		model = Fixtures.app(home).getModel();
		wide = Fixtures.widePhoto(home, "wide.jpg");
	}

	/**
	 * Only the conversion type is set here, so layout, field of view and resolution keep whatever
	 * the test stored on the model before.
	 */
	private BufferedImage convert(File photo, String conversionType) throws Exception {
		model.setParam("ConversionType", conversionType);
		return ImageConverter.convertImage(photo, model);
	}

	/**
	 * Both sizes are compared as one "WxH" string, so a failure shows the width and the height
	 * together.
	 */
	private static void assertSize(int width, int height, BufferedImage image) {
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}

	@Test
	void eachSourceGivesTheStereoPair() throws Exception {
		BufferedImage dual = convert(Fixtures.vr180Photo(home, "vr180.jpg"), "From VR to Dual");
		assertSize(400, 200, dual);
		assertTrue(near(dual, 100, 100, LEFT) && near(dual, 300, 100, RIGHT));

		// pair.jpg has pair.jp2 beside it as the other eye. The Dual result puts the .jp2 picture
		// in the left half (x=100, RIGHT) and the .jpg picture in the right half (x=300, LEFT).
		File sibling = Fixtures.jpeg(home.resolve("pair.jpg").toFile(), Fixtures.image(200, 200, LEFT, LEFT));
		Fixtures.jpeg(home.resolve("pair.jp2").toFile(), Fixtures.image(200, 200, RIGHT, RIGHT));
		dual = convert(sibling, "From VR to Dual");
		assertSize(400, 200, dual);
		assertTrue(near(dual, 100, 100, RIGHT) && near(dual, 300, 100, LEFT));

		dual = convert(wide, "From VR to Dual");
		assertTrue(near(dual, 100, 100, LEFT) && near(dual, 300, 100, RIGHT));

		// A square photo with no second-eye file beside it must be rejected with
		// ConversionException rather than split.
		File square = Fixtures.jpeg(home.resolve("square.jpg").toFile(), Fixtures.image(200, 200, LEFT, RIGHT));
		assertThrows(ConversionException.class, () -> convert(square, "From VR to Dual"));
	}

	@Test
	void layoutsAndViewsGiveTheirSizes() throws Exception {
		// Top / Bottom stacks the eyes: 200x400, with LEFT at y=100 and RIGHT at y=300.
		model.setParam("StereoLayout", "Top / Bottom");
		BufferedImage image = convert(wide, "From VR to Dual");
		assertSize(200, 400, image);
		assertTrue(near(image, 100, 100, LEFT) && near(image, 100, 300, RIGHT));
		model.setParam("StereoLayout", "Left / Right");
		// A 360° view doubles the Dual width for the same 200-pixel height: 800x200.
		model.setParam("FieldOfView", "360° Photo");
		assertSize(800, 200, convert(wide, "From VR to Dual"));

		// Cross view swaps the eyes, so RIGHT is at x=60 and LEFT at x=186. Parallel view keeps
		// LEFT on the left, and both views come out 248x124.
		BufferedImage cross = convert(wide, "From VR to cross view");
		BufferedImage parallel = convert(wide, "From VR to parallel view");
		assertSize(248, 124, cross);
		assertTrue(near(cross, 60, 62, RIGHT) && near(cross, 186, 62, LEFT));
		assertTrue(near(parallel, 60, 62, LEFT) && near(parallel, 186, 62, RIGHT));
		assertSize(200, 137, convert(wide, "From VR to flat view"));

		// The Insta size gives exactly 1080x608. The test expects white near the bottom at x=17
		// and x=557 and black near the top left.
		model.setParam("Resolution", "Insta - 1080 x 608");
		image = convert(wide, "From VR to parallel view");
		assertSize(1080, 608, image);
		assertTrue(near(image, 17, 580, Color.WHITE) && near(image, 557, 580, Color.WHITE));
		assertTrue(near(image, 17, 10, Color.BLACK));
		// The Dual output here is 2048 wide with half that height, 2048x512, rather than the
		// 8192x2048 written in the label.
		model.setParam("Resolution", "2k - 8192x2048");
		assertSize(2048, 512, convert(wide, "From VR to Dual"));
	}

	@Test
	void saveNamesThePictureAndWritesItWhereTheSettingsSay() throws Exception {
		var converter = new ImageConverter(model);
		BufferedImage image = convert(wide, "From VR to Dual");
		Path out = home.resolve("out");
		// The picture is written to the OutputDirectory setting, and its name is the source's base
		// name plus ConversionSuffix plus the extension of ImageFormat.
		model.setParam("OutputDirectory", out.toString());
		model.setParam("ConversionSuffix", "-x");
		model.setParam("ImageFormat", "PNG");
		assertEquals(out.resolve("wide-x.png").toFile(), converter.save(image, wide));
		// The first four bytes are the start of the PNG signature, which proves the format setting
		// was used and not only the extension.
		assertEquals("\u0089PNG", new String(Files.readAllBytes(out.resolve("wide-x.png")), 0, 4, StandardCharsets.ISO_8859_1));

		// An empty OutputDirectory saves next to the source. A blank suffix is replaced by
		// resolution, layout and view parts, as in wide-4k-TB-180.jpg.
		model.setParam("OutputDirectory", "");
		model.setParam("ConversionSuffix", " ");
		model.setParam("ImageFormat", "JPEG");
		model.setParam("StereoLayout", "Top / Bottom");
		model.setParam("Resolution", "4k - 4096x8192");
		assertEquals(home.resolve("wide-4k-TB-180.jpg").toFile(), converter.save(image, wide));
		model.setParam("Resolution", "Optimal for input");
		// With "Optimal for input" the resolution part is left out: wide-TB-180.jpg.
		assertEquals(home.resolve("wide-TB-180.jpg").toFile(), converter.save(image, wide));
	}

	@Test
	void jpegKeepsTheSourceExifAndFollowsTheQuality() throws Exception {
		// A small Exif payload is embedded in the source JPEG. The high-quality output must
		// contain these bytes unchanged.
		byte[] exif = "Exif\0\0MM\0*\0\0\0\b\0\0\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1);
		File photo = Fixtures.jpeg(home.resolve("exif.jpg").toFile(), noise(), exif);
		BufferedImage image = ImageConverter.convertImage(photo, model);
		var converter = new ImageConverter(model);
		model.setParam("ConversionSuffix", "-high");
		byte[] high = Files.readAllBytes(converter.save(image, photo).toPath());
		model.setParam("ImageQuality", "Low");
		model.setParam("ConversionSuffix", "-low");
		byte[] low = Files.readAllBytes(converter.save(image, photo).toPath());
		// The quality setting must change the encoding: the noisy picture saved at Low is smaller
		// than the one saved at the default quality.
		assertTrue(low.length < high.length);
		assertTrue(new String(high, StandardCharsets.ISO_8859_1).contains(new String(exif, StandardCharsets.ISO_8859_1)));
	}

	@Test
	void pngPhotoSavedAsJpegGetsTheWriterDefaults() throws Exception {
		// A PNG source has no JPEG metadata to copy. The saved file, in the model's default
		// format, must still read back at the converted size.
		File png = home.resolve("extra.png").toFile();
		ImageIO.write(Fixtures.image(400, 200, LEFT, RIGHT), "png", png);
		BufferedImage image = ImageConverter.convertImage(png, model);
		BufferedImage saved = ImageIO.read(new ImageConverter(model).save(image, png));
		assertSize(image.getWidth(), image.getHeight(), saved);
	}

	/**
	 * Random pixels from a fixed seed make every run identical. They also make JPEG size depend
	 * clearly on quality.
	 */
	private static BufferedImage noise() {
		BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		var random = new Random(1);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 400; x++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		return image;
	}

	@Test
	void existingFilesAreReplacedOrIgnoredAsAnswered() throws Exception {
		var converter = new ImageConverter(model);
		BufferedImage image = convert(wide, "From VR to Dual");
		model.setParam("ConversionSuffix", "-out");
		// Four sources p0 to p3 each already have an output p<i>-out.jpg holding "old", so every
		// save meets an existing file.
		File[] outputs = new File[4];
		for (int i = 0; i < 4; i++) {
			Fixtures.widePhoto(home, "p" + i + ".jpg");
			outputs[i] = home.resolve("p" + i + "-out.jpg").toFile();
			Files.writeString(outputs[i].toPath(), "old");
		}
		// The old output answered with Replace is longer than the new picture
		Files.write(outputs[0].toPath(), new byte[100_000]);
		// The Replace answer must be given within 5000 ms. save then returns the output file, and
		// the counter shows one answer.
		var answered = Fixtures.answer("Replace", 5000);
		assertEquals(outputs[0], converter.save(image, new File(home.toFile(), "p0.jpg")));
		assertEquals(1, answered.get());
		byte[] replaced = Files.readAllBytes(outputs[0].toPath());
		// A replaced file ending in the JPEG end marker ffd9 shows the 100,000 old bytes were cut
		// off, not just overwritten at the start.
		assertEquals("ffd9", String.format("%02x%02x", replaced[replaced.length - 2], replaced[replaced.length - 1]));
		// Closed with Escape, as its close action does
		answered = Fixtures.answer(JOptionPane.CLOSED_OPTION, 5000);
		// A closed dialog counts as ignoring: save returns null and the old file stays.
		assertNull(converter.save(image, new File(home.toFile(), "p1.jpg")));
		assertEquals(1, answered.get());
		answered = Fixtures.answer("Ignore All", 5000);
		assertNull(converter.save(image, new File(home.toFile(), "p2.jpg")));
		assertEquals(1, answered.get());
		// After Ignore All, the next existing output is skipped without a dialog. The Replace
		// answer armed for 500 ms finds none, so after 600 ms its count is still 0.
		answered = Fixtures.answer("Replace", 500);
		assertNull(converter.save(image, new File(home.toFile(), "p3.jpg")));
		Thread.sleep(600);
		assertEquals(0, answered.get());
		// None of the three skipped outputs was touched.
		assertArrayEquals(new String[] {"old", "old", "old"}, new String[] {Files.readString(outputs[1].toPath()), Files.readString(outputs[2].toPath()), Files.readString(outputs[3].toPath())});
	}
}
