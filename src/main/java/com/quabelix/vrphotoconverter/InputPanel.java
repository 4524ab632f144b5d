/*
 * Gets photos from the user either through a file chooser opened by the Select button or by drag
 * and drop onto the panel. Both paths store the parent directory of the first file as the
 * "InputDirectory" parameter and publish all the chosen files as an "imageList" property change,
 * which ImageListPanel turns into its file list.
 */
package com.quabelix.vrphotoconverter;

import com.quabelix.io.JFileChooserUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.components.ImagePreview;
import com.quabelix.util.StringUtils;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * Panel where photos are selected with a file chooser or dropped
 */
public final class InputPanel extends JPanel implements ActionListener {

	private Model model;
	
	public InputPanel(Model model) {
		this.model = model;
		var self = this;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10), BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));
		var label = new JLabel("Select or drag VR180 photos here");
		label.setAlignmentX(0.5f);
		var button = new JButton("Select");
		button.setAlignmentX(0.5f);
		button.addActionListener(self);
		add(Box.createVerticalGlue());
		add(label);
		add(Box.createVerticalStrut(10));
		add(button);
		add(Box.createVerticalGlue());

		// The DropTarget attaches itself to this panel when constructed, so the instance need not
		// be kept.
		new DropTarget(this, new DropTargetAdapter() {
			@Override
			public void drop(DropTargetDropEvent dtde) {
			    self.handleDrop(dtde);
			}
		});
		setPreferredSize(new Dimension(500, 300));
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// chooseImageFiles returns an empty array on cancel, so then neither the directory nor the
		// list changes.
		File[] files = chooseImageFiles(model);
		if (files != null && files.length > 0) {
			model.setParam("InputDirectory", files[0].getParentFile().getAbsolutePath());
			model.getChangeListener().firePropertyChange("imageList", new File[0], files);
		}
	}
	
	public void handleDrop(DropTargetDropEvent event) {
	    Transferable transferable = event.getTransferable();
	    // The drop is accepted before its data is checked; complete stays false if the flavor is
	    // missing or reading fails, and that result is reported to the source.
	    event.acceptDrop(DnDConstants.ACTION_COPY);
	    boolean complete = false;
	    if(transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
	        try {
	            @SuppressWarnings("unchecked")
	            List<File> droppedFiles = (List<File>)
	                    transferable.getTransferData(DataFlavor.javaFileListFlavor);
	            if (droppedFiles != null && !droppedFiles.isEmpty()) {
	            	model.setParam("InputDirectory", droppedFiles.get(0).getParentFile().getAbsolutePath());
	            	model.getChangeListener().firePropertyChange("imageList", new File[0], droppedFiles.toArray(File[]::new));
	            }
	            // An empty file list still counts as a completed drop, although nothing is
	            // published.
	            complete = true;
	        } catch (Exception e) {
	        	LogManager.logError(e);
	        }
	    }
	    event.dropComplete(complete);
	}

	/**
	 * Opens the chooser in "InputDirectory", or in the user's home directory when that parameter
	 * is blank, showing only jpg and jpeg files with an image preview beside it. Returns the
	 * selected files, or an empty array when the chooser gives back null.
	 */
	public static File[] chooseImageFiles(Model model) {
		String directory = model.getParam("InputDirectory");
		if (StringUtils.isBlank(directory)) {
			directory = System.getProperty("user.home");
		}
		File currentDir = new File(directory);
		ImagePreview imagePreview = new ImagePreview();
		imagePreview.printDimension(false);
		var fileChooser = JFileChooserUtils.showFileChooser(model, true, true, new String[] {"jpg", "jpeg"}, "VR180 Images", currentDir, imagePreview);
		if (fileChooser == null) {
			return new File[0];
		}
		return fileChooser.getSelectedFiles();
	}

}
