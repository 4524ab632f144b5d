/*
 * Accessory for a file chooser: JFileChooserUtils.showFileChooser registers any accessory that
 * implements PropertyChangeListener on the chooser, so propertyChange receives every selection
 * change. It reads the new file as an image, scales it to fit a SIZE square and keeps its original
 * size as text, then repaints so paintComponent draws both.
 */
package com.quabelix.ui.components;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * File chooser accessory showing a thumbnail of the selected file.
 */
@SuppressWarnings("serial")
public class ImagePreview extends JComponent implements PropertyChangeListener {

	private static final int SIZE = 150;
	private transient Image thumbnail;
	private String dimension;
	private boolean printDimension = true;

	/**
	 * Create an empty preview
	 */
	public ImagePreview() {
		setPreferredSize(new Dimension(SIZE + 10, SIZE + 30));
	}

	/**
	 * @param print Whether the "width x height" line is shown under the thumbnail
	 */
	public void printDimension(boolean print) {
		printDimension = print;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (!JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
			return;
		}
		// Both are cleared first so that a file that is not an image, or no selection at all,
		// leaves the preview empty instead of showing the previous thumbnail.
		thumbnail = null;
		dimension = null;
		File file = (File) evt.getNewValue();
		try {
			BufferedImage image = file == null ? null : ImageIO.read(file);
			if (image != null) {
				// The smaller ratio fits the longer side, e.g. 400x200 gives min(0.375, 0.75) =
				// 0.375 and a 150x75 thumbnail; Math.max keeps a very thin image, such as 1000x2
				// (0.3 pixels high), at least one pixel on each side.
				double scale = Math.min((double) SIZE / image.getWidth(), (double) SIZE / image.getHeight());
				thumbnail = image.getScaledInstance((int) Math.max(image.getWidth() * scale, 1), (int) Math.max(image.getHeight() * scale, 1), Image.SCALE_SMOOTH);
				dimension = image.getWidth() + " x " + image.getHeight();
			}
		} catch (Exception e) {
			// Not an image: no thumbnail
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (thumbnail != null) {
			g.drawImage(thumbnail, 5, 5, null);
			if (printDimension) {
				// dimension is set together with thumbnail, so it is not null here.
				g.drawString(dimension, 5, SIZE + 25);
			}
		}
	}
}
