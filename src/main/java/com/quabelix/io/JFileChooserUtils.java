package com.quabelix.io;

import com.quabelix.model.Model;

import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Shows file choosers over the main frame.
 */
public final class JFileChooserUtils {

	private JFileChooserUtils() {
	}

	/**
	 * Show a file chooser
	 * @param model The model of the application
	 * @param open True for an open dialog, false for a save dialog
	 * @param files True to choose several files, false to choose a directory
	 * @param extensions The file extensions shown; none shows all files
	 * @param description The description of the extensions
	 * @param directory The starting directory
	 * @param accessory Components shown beside the list, listening to the chooser
	 * @return The chooser when approved, null when cancelled
	 */
	public static JFileChooser showFileChooser(Model model, boolean open, boolean files, String[] extensions, String description, File directory, JComponent... accessory) {
		JFileChooser chooser = new JFileChooser(directory);
		if (files) {
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setMultiSelectionEnabled(true);
			if (extensions.length > 0) {
				chooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
			}
		} else {
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		for (JComponent component : accessory) {
			chooser.setAccessory(component);
			if (component instanceof PropertyChangeListener) {
				chooser.addPropertyChangeListener((PropertyChangeListener) component);
			}
		}
		int result = open ? chooser.showOpenDialog(model.getApp().getMainFrame()) : chooser.showSaveDialog(model.getApp().getMainFrame());
		return result == JFileChooser.APPROVE_OPTION ? chooser : null;
	}

	/**
	 * Show a save dialog
	 * @param model The model of the application
	 * @param extensions The file extensions shown
	 * @param description The description of the extensions
	 * @param selected The file selected at first, or null
	 * @return The chosen file, or null when cancelled
	 */
	public static File showSaveDialog(Model model, String[] extensions, String description, File selected) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
		chooser.setSelectedFile(selected);
		return chooser.showSaveDialog(model.getApp().getMainFrame()) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
