package com.quabelix.vrphotoconverter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Photos made by the tests, the application over a temporary home, and answers to dialogs.
 */
final class Fixtures {

	static final Color LEFT = Color.RED;
	static final Color RIGHT = Color.BLUE;

	private Fixtures() {
	}

	/** The application, with its data directory in the given home. */
	static VRPhotoConverter app(Path home) {
		System.setProperty("user.home", home.toString());
		return new VRPhotoConverter();
	}

	/** An image of the given size, its left half one colour and its right half another. */
	static BufferedImage image(int width, int height, Color left, Color right) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		var g = image.getGraphics();
		g.setColor(left);
		g.fillRect(0, 0, width / 2, height);
		g.setColor(right);
		g.fillRect(width / 2, 0, width - width / 2, height);
		g.dispose();
		return image;
	}

	/** A wide side-by-side photo: left eye red, right eye blue. */
	static File widePhoto(Path dir, String name) throws IOException {
		return jpeg(dir.resolve(name).toFile(), image(400, 200, LEFT, RIGHT));
	}

	/** Writes the image as a JPEG, with the given APP1 segments after its JFIF segment. */
	static File jpeg(File file, BufferedImage image, byte[]... app1) throws IOException {
		var out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		byte[] jpeg = out.toByteArray();
		int at = 4 + ((jpeg[4] & 0xFF) << 8 | (jpeg[5] & 0xFF));
		var result = new ByteArrayOutputStream();
		result.write(jpeg, 0, at);
		for (byte[] segment : app1) {
			result.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) ((segment.length + 2) >> 8), (byte) (segment.length + 2)});
			result.write(segment);
		}
		result.write(jpeg, at, jpeg.length - at);
		Files.write(file.toPath(), result.toByteArray());
		return file;
	}

	/** A square red photo carrying a blue right eye in its extended XMP, as VR180 cameras write. */
	static File vr180Photo(Path dir, String name) throws IOException {
		var rightEye = new ByteArrayOutputStream();
		ImageIO.write(image(200, 200, RIGHT, RIGHT), "jpg", rightEye);
		String guid = "0123456789ABCDEF0123456789ABCDEF";
		String rdf = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
				+ "<rdf:Description xmlns:GImage=\"http://ns.google.com/photos/1.0/image/\" ";
		byte[] standard = (rdf + "GImage:Mime=\"image/jpeg\"/></rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8);
		byte[] extended = (rdf + "GImage:Data=\"" + Base64.getEncoder().encodeToString(rightEye.toByteArray())
				+ "\"/></rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8);
		byte[] standardId = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.ISO_8859_1);
		byte[] extendedId = ("http://ns.adobe.com/xmp/extension/\0" + guid).getBytes(StandardCharsets.ISO_8859_1);
		// The extended packet in two chunks, each placed by its offset
		int half = extended.length / 2;
		return jpeg(dir.resolve(name).toFile(), image(200, 200, LEFT, LEFT),
				ByteBuffer.allocate(standardId.length + standard.length).put(standardId).put(standard).array(),
				chunk(extendedId, extended, half, extended.length), chunk(extendedId, extended, 0, half));
	}

	private static byte[] chunk(byte[] id, byte[] packet, int from, int to) {
		return ByteBuffer.allocate(id.length + 8 + to - from).put(id).putInt(packet.length).putInt(from)
				.put(packet, from, to - from).array();
	}

	/** True when the pixel is close to the colour. */
	static boolean near(BufferedImage image, int x, int y, Color color) {
		Color c = new Color(image.getRGB(x, y));
		return Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen())
				+ Math.abs(c.getBlue() - color.getBlue()) < 60;
	}

	/**
	 * Answers the next option dialog shown within the time with the option, or the next file
	 * chooser with the path, from another thread.
	 * @return The number of dialogs answered
	 */
	static AtomicInteger answer(Object option, long millis) {
		AtomicInteger answered = new AtomicInteger();
		Thread answerer = new Thread(() -> {
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end) {
				for (Window window : Window.getWindows()) {
					Container content = window instanceof JDialog && window.isShowing() ? ((JDialog) window).getContentPane() : null;
					if (content != null && content.getComponentCount() > 0 && (content.getComponent(0) instanceof JOptionPane || content.getComponent(0) instanceof JFileChooser)) {
						// Shown from another thread, the dialog enters its modal loop just after it
						// shows; an answer before that leaves the caller waiting for ever.
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							return;
						}
						answered.incrementAndGet();
						SwingUtilities.invokeLater(() -> {
							if (content.getComponent(0) instanceof JFileChooser chooser) {
								chooser.setSelectedFile(new File((String) option));
								chooser.approveSelection();
							} else {
								((JOptionPane) content.getComponent(0)).setValue(option);
							}
						});
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		answerer.setDaemon(true);
		answerer.start();
		return answered;
	}
}
