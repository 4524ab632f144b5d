/*
 * Shows the preview of the selected photo in the top half and a scrollable list of input files
 * with lazily built thumbnails in the bottom half. The list is rebuilt from scratch on each
 * "imageList" property change of the model, whether that event comes from removeFiles, from the
 * input panel or from elsewhere. Files dropped on the list go to ConverterPanel.addFiles instead
 * of straight into the list. A selection change, or a change to any of four conversion settings,
 * re-runs the conversion of the selected file for the preview.
 */
package com.quabelix.vrphotoconverter;

import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.components.LazyIcon;
import com.quabelix.ui.components.RefreshableListModel;
import com.quabelix.util.DateUtils;
import com.mortennobel.imagescaling.ResampleFilters;
import com.mortennobel.imagescaling.ResampleOp;

import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ImageListPanel extends JPanel implements ListSelectionListener {

	// Thumbnail icons are kept in a cache per file
	private Map<File, ImageIcon> iconCache = new HashMap<>();
	private Model model;
	private PreviewPanel preview;
	private JList<File> fileList;

	public ImageListPanel(Model model) {
		this.model = model;

		// Two rows of equal height, filled in the order of add: the preview goes on top and the
		// list below it.
		setLayout(new GridLayout(2, 1));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

		preview = new PreviewPanel(model);
		add(preview);

		fileList = new JList<File>(new DefaultListModel<File>());
		fileList.addListSelectionListener(this);
		// The Delete key takes the same path as any other removal, so the model is told about the
		// shorter list.
		fileList.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() == KeyEvent.VK_DELETE) {
					var selectedFiles = fileList.getSelectedValuesList();
					removeFiles(selectedFiles);
				}
			}
		});
		fileList.setCellRenderer(new FileCellRenderer());

		// Each dropped file with one of these extensions is passed to the converter panel; the
		// cast expects the application's user interface to be a ConverterPanel.
		TransferHandler fileTransferHandler = TransferableUtils.createFileTransferHandler(file -> {
			var app = model.getApp();
			var converterPanel = (ConverterPanel) app.getUserInterface();
			converterPanel.addFiles(file);
		}, true, new String[] {".jpg", ".jpeg", ".png"});
		fileList.setTransferHandler(fileTransferHandler);

		add(new JScrollPane(fileList));

		// Because this replaces the list model, the list always shows the file array of the most
		// recent "imageList" event.
		model.getChangeListener().addPropertyChangeListener("imageList", this::onImageListChanged);

		model.getChangeListener().addPropertyChangeListener("ConversionType", ev -> updatePreview());
		model.getChangeListener().addPropertyChangeListener("FieldOfView", ev -> updatePreview());
		model.getChangeListener().addPropertyChangeListener("StereoLayout", ev -> updatePreview());
		model.getChangeListener().addPropertyChangeListener("Resolution", ev -> updatePreview());
	}

	private final class FileCellRenderer extends DefaultListCellRenderer {

		public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			setHorizontalAlignment(SwingConstants.LEFT);
			setHorizontalTextPosition(SwingConstants.RIGHT);
			setVerticalAlignment(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.TOP);
			// paintComponent gets no isSelected argument, so the selection state is stored on the
			// shared renderer for the paint that follows.
			putClientProperty("Selected", String.valueOf(isSelected));
			var file = (File) value;
			ImageIcon icon = iconCache.get(file);
			if (icon == null) {
				icon = new FileThumbnailIcon(file);
				iconCache.put(file, icon);
			}
			setIcon(icon);
			String formattedDate = DateUtils.toFormattedDateTime(file.lastModified());
			setText("<html><body><b>" + file.getAbsolutePath() + "</b><br><i>" + formattedDate + "</i><br></body></html>");
			return this;
		}

		protected void paintComponent(Graphics g) {
			var g2D = (Graphics2D) g;
			var background = getBackground();
			if ("true".equals(getClientProperty("Selected"))) {
				g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				var oldPaint = g2D.getPaint();
				var highlight = background.brighter();
				// A dark background, e.g. RGB (40, 40, 60) summing to 140, fades toward a darker
				// shade instead of a brighter one.
				if (background.getRed() + background.getBlue() + background.getGreen() < 150) {
					highlight = background.darker();
				}
				// The extra 0.1 keeps the two gradient points apart even when the height is zero.
				var gradient = new GradientPaint(0, 0, background, 0, getHeight() + 0.1f, highlight);
				var rect = new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 25, 30);
				g2D.setPaint(gradient);
				g2D.fill(rect);
				g2D.setPaint(oldPaint);
			}
			// A non-opaque label skips filling its rectangular background, so the rounded gradient
			// drawn above stays visible under the text and icon.
			setOpaque(false);
			super.paintComponent(g);
		}
	}

	final class FileThumbnailIcon extends LazyIcon {

		private final File file;

		public FileThumbnailIcon(File file) {
			super(file.getAbsolutePath(), 80, 80, null);
			this.file = file;
		}

		@Override
		protected Icon createIcon() {
			try {
				// ImageIO.read gives null when no installed reader can decode the file, and a
				// blank transparent 80x80 image stands in then; decodable images are resampled to
				// exactly 80x80 whether or not they are square.
				var image = ImageIO.read(file);
				BufferedImage resized = null;
				if (image == null) {
					resized = new BufferedImage(80, 80, BufferedImage.TYPE_INT_ARGB);
				} else {
					var resizeOp = new ResampleOp(80, 80);
					resizeOp.setFilter(ResampleFilters.getLanczos3Filter());
					resized = resizeOp.filter(image, null);
				}
				// The result is stored in the inherited icon field as well as returned.
				icon = new ImageIcon(resized);
			} catch (Exception e) {
				LogManager.logError(e);
				icon = new ImageIcon(new BufferedImage(80, 80, BufferedImage.TYPE_INT_ARGB));
			}
			return icon;
		}
	}

	public JList<File> getFileList() {
		return fileList;
	}

	/**
	 * When the count of removed files equals the list size, the list is cleared at once; otherwise
	 * each file is removed by equality. The remaining files are then sent as a new "imageList"
	 * event, which makes onImageListChanged replace the model.
	 */
	public void removeFiles(List<File> removed) {
		var listModel = (DefaultListModel<File>) fileList.getModel();
		if (removed.size() == fileList.getModel().getSize()) {
			listModel.removeAllElements();
		} else {
			for (var file : removed) {
				listModel.removeElement(file);
			}
		}
		var files = new File[fileList.getModel().getSize()];
		int i = 0;
		for (var file : listModel.toArray()) {
			files[i++] = (File) file;
		}
		this.model.getChangeListener().firePropertyChange("imageList", new File[0], files);
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		// While the user is still dragging the selection, intermediate events are skipped, so the
		// costly conversion runs once for the final selection.
		if (evt != null && evt.getValueIsAdjusting()) {
			return;
		}
		updatePreview();
	}

	public void onImageListChanged(PropertyChangeEvent event) {
		// Senders put a File[] in the new value, e.g. InputPanel and removeFiles.
		var files = (File[]) event.getNewValue();
		var listModel = new RefreshableListModel<File>();
		for (var file : files) {
			listModel.addElement(file);
		}
		// JList.setModel clears the selection, so the preview is then blanked through
		// valueChanged.
		fileList.setModel(listModel);
	}

	/**
	 * With nothing selected, a 2x2 transparent image blanks the preview. Otherwise the selected
	 * file is converted with the current model settings; on any failure the error is logged and
	 * the previous preview stays.
	 */
	private void updatePreview() {
		var selectedValue = fileList.getSelectedValue();
		if (selectedValue == null) {
			preview.showImage(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB));
			return;
		}
		try {
			var img = ImageConverter.convertImage(selectedValue, model);
			preview.showImage(img);
			preview.applyZoomPreset("Fit");
		} catch (ConversionException e) {
			LogManager.logInfo("No VR image found in " + e.getMessage());
		} catch (Exception e) {
			LogManager.logError(e);
		}
	}

}
