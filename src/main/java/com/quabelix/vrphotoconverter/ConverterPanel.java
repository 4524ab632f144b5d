/*
 * Builds the converter screen and runs batch conversion of the listed photos. The panel listens
 * for "imageList" events on the model's change support. propertyChange stores each new array in
 * selectedFiles and swaps the input panel for the image list and button bar, or back again when
 * the list becomes empty. Add Photos merges the chosen files and fires that same event. Convert
 * runs convertFiles on a SwingWorker thread with a ProgressMonitor, over whatever list the last
 * event delivered.
 */
package com.quabelix.vrphotoconverter;

import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class ConverterPanel extends JPanel implements PropertyChangeListener {

    /**
     * Static, so the mention dialog appears at most once in the process, shared by every panel
     * instance.
     */
    private static boolean mentionShown = false;
    /**
     * True while the input panel fills the centre. propertyChange uses it to skip relayout when
     * the list stays empty or stays non-empty.
     */
    private boolean emptyState = true;
    private InputPanel fileChooserPanel;
    private ImageListPanel imageListPanel;
    private JPanel buttonBar;
    private Model model;
    private JButton convertButton;
    /**
     * Holds the last array delivered by an imageList event and is null until the first event
     * arrives.
     */
    private File[] selectedFiles;

    public ConverterPanel(Model model) {
        this.model = model;
        setLayout(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        fileChooserPanel = new InputPanel(this.model);
        imageListPanel = new ImageListPanel(this.model);
        OutputSettingsPanel settingsPanel = new OutputSettingsPanel(this.model);
        add(ComponentFactory.createHeader("VR Photo Converter", "Convert VR180 photos to dual images"), BorderLayout.NORTH);
        add(settingsPanel, BorderLayout.EAST);
        add(fileChooserPanel, BorderLayout.CENTER);
        buttonBar = new JPanel();
        buttonBar.setLayout(new BoxLayout(buttonBar, BoxLayout.X_AXIS));
        // Fill the button bar
        JButton addPhotosButton = new JButton("Add Photos");
        addPhotosButton.addActionListener(evt -> {
            addFiles(InputPanel.chooseImageFiles(model));
        });
        convertButton = new JButton("Convert");
        convertButton.addActionListener(evt -> {
            imageListPanel.getFileList().clearSelection();
            // The maximum is the file count, so each successful conversion advances progress by
            // one.
            ProgressMonitor progMonitor = new ProgressMonitor(this, "Converting images", "", 0, selectedFiles.length);
            SwingWorker<Void, Void> task = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() {
                    convertFiles(this, progMonitor);
                    // A failed last file or a cancel leaves the progress short of its maximum, so
                    // the monitor is closed here too.
                    SwingUtilities.invokeLater(progMonitor::close);
                    return null;
                }
            };
            task.execute();
        });
        buttonBar.add(Box.createHorizontalStrut(10));
        buttonBar.add(addPhotosButton);
        buttonBar.add(Box.createHorizontalGlue());
        buttonBar.add(convertButton);
        buttonBar.add(Box.createHorizontalStrut(10));
		// Copy sample files if needed
		try {
			// The bundled sample photo is copied into the data directory only when it is missing.
			// A copy failure is only logged, so the panel is still built.
			File copy = new File(IOUtils.getDataDirectory(this.model), "Bangkok-VR180.jpg");
			if (!copy.exists()) {
				IOUtils.copyStream(ConverterPanel.class.getResourceAsStream("/com/quabelix/vrphotoconverter/resources/Bangkok-VR180.jpg"), copy, true);
			}
		} catch (IOException ex) {
			LogManager.logError(ex);
		}
        // Add listener
        this.model.getChangeListener().addPropertyChangeListener("imageList", this);
        // StartNow converts the photos of InputDirectory at once, as the Convert button does.
        String inputDirectory = this.model.getParam("InputDirectory");
        if ("true".equalsIgnoreCase(this.model.getParam("StartNow")) && StringUtils.isNotBlank(inputDirectory)) {
            // Only names ending in .jpg or .jpeg match, in any case: IMG.JPEG matches but a .jp2
            // companion does not. listFiles gives null when the path is not a readable directory.
            File[] photos = new File(inputDirectory).listFiles((dir, name) -> name.toLowerCase().matches(".*\\.jpe?g"));
            if (photos != null && photos.length > 0) {
                Arrays.sort(photos);
                // This runs after the constructor returns. The event is fired before the click
                // because the click handler reads selectedFiles.length, which only propertyChange
                // sets. The fresh empty old value never equals the new array, so the event is
                // always delivered.
                SwingUtilities.invokeLater(() -> {
                    this.model.getChangeListener().firePropertyChange("imageList", new File[0], photos);
                    convertButton.doClick();
                });
            }
        }
    }

    /**
     * Appends only files not already listed (File.equals compares paths) and keeps the existing
     * order. Nothing is fired when every file is a duplicate or none is given. Otherwise
     * InputDirectory comes from the first given file, even if that file was a duplicate.
     */
    public final void addFiles(File... files) {
        List<File> list = new ArrayList<>(Arrays.asList(selectedFiles));
        int initialSize = list.size();
        for (File file : files) {
            if (!list.contains(file)) {
                list.add(file);
            }
        }
        if (list.size() > initialSize) {
            model.setParam("InputDirectory", files[0].getParentFile().getAbsolutePath());
            // Notify listeners of the new image list
            model.getChangeListener().firePropertyChange("imageList", new File[0], list.toArray(File[]::new));
        }
    }

    /**
     * One ImageConverter serves the whole run, so Replace All or Ignore All carry across files. A
     * monitor cancel, or the dialog's Cancel arriving as FileAlreadyExistsException, cancels the
     * worker, and the loop returns before the next file. Failures are logged and skipped without
     * advancing progress.
     */
    private void convertFiles(SwingWorker<Void, Void> worker, ProgressMonitor progMonitor) {
        ImageConverter converter = new ImageConverter(model);
        int i = 0;
        for (File imageFile : selectedFiles) {
            if (worker.isCancelled()) {
                return;
            }
            try {
                i++;
                // Counts from one, so the second of three files shows "b.jpg (2/3)".
                progMonitor.setNote(imageFile.getName() + " (" + i + "/" + selectedFiles.length + ")");
                BufferedImage bufferedImage = ImageConverter.convertImage(imageFile, model);
                converter.save(bufferedImage, imageFile);
                                    if (progMonitor.isCanceled()) {
                        worker.cancel(true);
                    }
                progMonitor.setProgress(i);
            } catch (FileAlreadyExistsException ex) {
                worker.cancel(true);
            } catch (ConversionException ex) {
                LogManager.logInfo("No VR image found in " + imageFile.getAbsolutePath());
            } catch (Exception ex) {
                LogManager.logInfo("Failed to convert " + imageFile.getAbsolutePath());
                LogManager.logError(ex);
            }
        }
    }

	/**
	 * Shows the resource-string dialog only on the first call in the process.
	 */
	final void showMentionDialog() {
		if (!mentionShown) {
			mentionShown = true;
			JOptionPane.showMessageDialog(this, model.getRscString("Mention.message"), model.getRscString("Mention.title"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt) {
        // The field is replaced on every event, but the layout changes only on a switch between
        // empty and non-empty. A new non-empty list over an old one just updates the array.
        selectedFiles = (File[]) evt.getNewValue();
        if (selectedFiles != null && selectedFiles.length > 0) {
            if (!emptyState) {
                return;
            }
            convertButton.setEnabled(true);
            emptyState = false;
			remove(fileChooserPanel);
            add(imageListPanel, BorderLayout.CENTER);
            add(buttonBar, BorderLayout.SOUTH);
            revalidate();
            updateUI();
        } else {
            convertButton.setEnabled(false);
            if (emptyState) {
                return;
            }
            emptyState = true;
            remove(imageListPanel);
            remove(buttonBar);
            add(fileChooserPanel, BorderLayout.CENTER);            
            revalidate();
            updateUI();
        }
	}
}
