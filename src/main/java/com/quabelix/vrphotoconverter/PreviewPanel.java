package com.quabelix.vrphotoconverter;

import com.quabelix.actions.QuickAction;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.io.LicenseManager;
import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.FontUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

import jiconfont.icons.font_awesome.FontAwesomeSolid5;
import jiconfont.swing.IconFontSwing;

/**
 * Preview Panel to show the image and apply quick actions.
 */
@SuppressWarnings("serial")
public final class PreviewPanel extends JPanel implements MouseListener {

	final private Model model;
	final private LicenseManager licenseManager;
	private PreviewImageView viewer;
	/**
	 * Null entries are shown as separators in the popup menu.
	 */
	private List<Action> quickActions = new ArrayList<>();


	/**
	 * Constructor that creates the viewer and the quick actions of the Preview panel.
	 * @param m The <code>Model</code> inherited from the parent panel
	 */
	public PreviewPanel(Model m) {
		this.model = m;
		licenseManager = LicenseManager.getLicenseManager(model);
		setLayout(new BorderLayout(5, 5));
		viewer = new PreviewImageView();
		viewer.setPreferredSize(new Dimension(300, 150));
		viewer.setFocusable(true);
		add(viewer, BorderLayout.CENTER);
		// Listen to image changes
		model.getChangeListener().addPropertyChangeListener("SelectedImage", evt -> {
			// SelectedImage values must be BufferedImage or null; null clears the preview.
			showImage((BufferedImage) evt.getNewValue());
		});
		viewer.addMouseListener(this);
		// Prepare quick actions
		quickActions.add(new QuickAction(model, "PreviewZoomFit", () -> zoomFit()));
		quickActions.add(new QuickAction(model, "PreviewZoom100", () -> zoom100()));
		quickActions.add(new QuickAction(model, "PreviewSaveImage", () -> saveImage()));
		quickActions.add(new QuickAction(model, "PreviewCopyImage", () -> copyImage()));
	}
	
	/**
	 * Show the image in the Viewer
	 * 
	 * @param image The image to draw
	 */
	public void showImage(BufferedImage image) {
		// Scale and pan survive an image change so successive previews line up. In Fit mode the
		// new image is refitted instead.
		double scale = viewer.getScale();
		Point2D imageLocation = viewer.getImageLocation();
		viewer.setImage(image);
		if (viewer.isZooming()) {
			applyZoomPreset("Fit");
		} else {
			viewer.setScale(scale);
		}
		// The location is restored after the scale is set, so the pan position survives the new
		// image.
		viewer.setImageLocation(imageLocation);
	}

	/**
	 * Set the zoom level on the preview
	 * 
	 * @param zoom The zoom level
	 */
	public void applyZoomPreset(String zoom) {
		// The zooming flag is true only for "Fit". Unknown strings clear it and leave the scale as
		// it is.
		viewer.setZooming(zoom.equals("Fit"));
		if (zoom.equals("50 %")) {
			viewer.setScale(0.5);
		} else if (zoom.equals("100 %")) {
			viewer.setScale(1);
		} else if (zoom.equals("200 %")) {
			viewer.setScale(2);
		} else if (zoom.equals("Fit") && viewer.getImage() != null) {
			int panelWidth = viewer.getWidth();
	    	int panelHeight = viewer.getHeight();
	    	// The smaller ratio keeps the whole image visible. For example, a 600x300 view and a
	    	// 1200x400 image give 0.5 and 0.75, so 0.5 is used. A view not yet laid out gives 0.
	    	float scaleX = (float) panelWidth/viewer.getImage().getWidth(null);
	    	float scaleY = (float) panelHeight/viewer.getImage().getHeight(null);
	    	if (scaleX < scaleY) {
	    		viewer.setScale(scaleX);
	    	} else {
	    		viewer.setScale(scaleY);
	    	}
		}
	}
	
	/**
	 * Display the Save As dialog and save the preview
	 * @return true if a file was chosen and no write error occurred
	 */
	public boolean saveImage() {
		File file = JFileChooserUtils.showSaveDialog(model, new String[] {"jpg", "png" }, "Images", null);
		if (file != null) {
			// Any name not ending in .png, including .jpg or no extension, is written as JPEG.
			String ext = file.getName().toLowerCase().endsWith(".png") ? "png" : "jpeg";
			try {
				BufferedImage image = (BufferedImage) viewer.getImage();
				// The watermark goes on the saved output only. The processed count rises only
				// after a writer for the format wrote the file without an IOException.
				if (!ImageIO.write(licenseManager.applyWatermark(image), ext, file)) {
					return false;
				}
				licenseManager.increaseProcessed();
				((ConverterPanel) model.getApp().getUserInterface()).showMentionDialog();
			} catch (IOException e) {
				LogManager.logError(e);
				return false;
			}
		}
		return file != null;
	}
	
	/**
	 * Copy the preview to clipboard
	 * @return true if the preview was copied
	 */
	public boolean copyImage() {
		BufferedImage image = (BufferedImage) viewer.getImage();
		TransferableUtils.copyToClipboard(licenseManager.applyWatermark(image));
		// Every copy counts as one processed image.
		licenseManager.increaseProcessed();
		((ConverterPanel) model.getApp().getUserInterface()).showMentionDialog();
		return true;
	}

	/**
	 * Zoom Fit the preview
	 * @return true if the zoom was applied
	 */
	public boolean zoomFit() {
		applyZoomPreset("Fit");
		// Clearing the location recentres the image after fitting.
		viewer.setImageLocation(null);
		return true;
	}

	/**
	 * Zoom 100% on the preview
	 * @return true if the zoom was applied
	 */
	public boolean zoom100() {
		applyZoomPreset("100 %");
		return true;
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		// Popup triggers are checked on click, press and release because platforms differ on which
		// event carries the trigger.
		if (me.isPopupTrigger()) {
			showPopupMenu(me);
		} else if (me.getClickCount() > 1) {
			zoomFit();
		}
	}

	@Override
	public void mousePressed(MouseEvent me) {
		if (me.isPopupTrigger()) {
			showPopupMenu(me);
		}
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		if (me.isPopupTrigger()) {
			showPopupMenu(me);
		}
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		// not used
	}

	@Override
	public void mouseExited(MouseEvent me) {
		// not used
	}
	
	/**
	 * Show the popup menu for quick actions
	 * @param me The mouse event generating the popup menu
	 */
	private void showPopupMenu(MouseEvent me) {
		// No popup appears without an image, since the size label needs its dimensions.
		if (viewer.getImage() == null) {
			return;
		}
		JPopupMenu pop = new JPopupMenu();
		for (Action action : quickActions) {
			if (action == null) {
				pop.addSeparator();
			} else {
				pop.add(action);
			}
		}
		int width = viewer.getImage().getWidth(null); 
		int height = viewer.getImage().getHeight(null);
		JLabel sizeLabel = new JLabel(width + " x " + height + " ");
		FontUtils.makeItalic(sizeLabel);
		sizeLabel.setIcon(IconFontSwing.buildIcon(FontAwesomeSolid5.RULER_COMBINED, 16));
		// Borrows a JMenu's insets so the label lines up with the menu entries.
		sizeLabel.setBorder(new EmptyBorder(new JMenu().getInsets()));
		pop.add(sizeLabel);
		pop.show(viewer, me.getX(), me.getY());
	}
	
}
