/*
 * Drives the program's main panel, built over a temporary home folder. Firing an "imageList"
 * change on the model swaps the input panel for the list panel, and files then arrive through
 * addFiles and through a drop simulated on the list's transfer handler. The Delete key is
 * delivered straight to the list's key listeners. Output dialogs are answered by Fixtures.answer
 * from a background thread.
 */
package com.quabelix.vrphotoconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.model.Model;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.TransferHandler;


import org.jdesktop.swingx.JXImageView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Choosing, removing and previewing photos in the program's main panel.
 */
class ConverterPanelTest {

	/**
	 * Fixtures.app also makes this the user.home, so the data directory, and with it
	 * processed.count, lies in home/VRPhotoConverter.
	 */
	@TempDir
	Path home;
	private Model model;
	private ConverterPanel panel;
	private ImageListPanel listPanel;
	private JList<File> fileList;
	private File a;
	private File b;
	private File c;

	@BeforeEach
	void setUp() throws Exception {
		var app = Fixtures.app(home);
		model = app.getModel();
		panel = (ConverterPanel) app.getUserInterface();
		a = Fixtures.widePhoto(home, "a.jpg");
		b = Fixtures.widePhoto(home, "b.jpg");
		c = Fixtures.widePhoto(home, "c.JPEG");
	}

	/**
	 * Searches direct children only and returns null when none match, which lets the tests assert
	 * that a panel was removed.
	 */
	private static Component find(Container parent, Class<?> type) {
		for (Component child : parent.getComponents()) {
			if (type.isInstance(child)) {
				return child;
			}
		}
		return null;
	}

	private List<File> listed() {
		var files = fileList.getModel();
		return IntStream.range(0, files.getSize()).mapToObj(files::getElementAt).toList();
	}

	/** Lists photos as the input panel does, then adds others as Add Photos and a drop do. */
	private void listABC() {
		// The list panel exists only after this event, so it must be looked up afterwards.
		model.getChangeListener().firePropertyChange("imageList", new File[0], new File[] {a});
		listPanel = (ImageListPanel) find(panel, ImageListPanel.class);
		fileList = listPanel.getFileList();
		// a is given again and b is dropped again, and the drop also holds notes.txt, so the
		// expected listing [a, b, c] shows that duplicates and names with other endings are
		// skipped while the upper-case ending of c.JPEG is accepted.
		panel.addFiles(a, b);
		var drop = new TransferHandler.TransferSupport(fileList, new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.javaFileListFlavor};
			}
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}
			public Object getTransferData(DataFlavor flavor) {
				return List.of(c, new File(home.toFile(), "notes.txt"), b);
			}
		});
		assertTrue(fileList.getTransferHandler().importData(drop));
	}

	@Test
	void chosenAndDroppedPhotosAreListedOnce() {
		assertNotNull(find(panel, InputPanel.class));
		listABC();
		assertEquals(List.of(a, b, c), listed());
		assertNotNull(find(panel, ImageListPanel.class));
		assertEquals(null, find(panel, InputPanel.class));
		assertEquals(home.toString(), model.getParam("InputDirectory"));
	}

	@Test
	void deleteKeyRemovesTheSelectedRows() {
		listABC();
		// Removing rows 0 and 2 of [a, b, c] leaves [b]; emptying the list brings the input panel
		// back.
		fileList.setSelectedIndices(new int[] {0, 2});
		pressDelete();
		assertEquals(List.of(b), listed());
		fileList.setSelectedIndex(0);
		pressDelete();
		assertEquals(List.of(), listed());
		assertNotNull(find(panel, InputPanel.class));
		assertEquals(null, find(panel, ImageListPanel.class));
	}

	private void pressDelete() {
		// Calling the listeners directly needs no focus or visible window.
		var event = new KeyEvent(fileList, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener listener : fileList.getKeyListeners()) {
			listener.keyPressed(event);
		}
	}

	@Test
	void selectionAndSettingsRedrawThePreview() {
		listABC();
		var viewer = (JXImageView) find((PreviewPanel) find(listPanel, PreviewPanel.class), PreviewImageView.class);
		fileList.setSelectedIndex(0);
		assertEquals(400, viewer.getImage().getWidth(null));
		assertEquals(200, viewer.getImage().getHeight(null));
		// The width changes from this parameter change alone, with no new selection.
		model.setParam("ConversionType", "From VR to cross view");
		assertEquals(248, viewer.getImage().getWidth(null));
		fileList.clearSelection();
		assertEquals(2, viewer.getImage().getWidth(null));
	}

	@Test
	void copyAndSaveImagePutOutThePreviewAndCountIt() throws Exception {
		listABC();
		fileList.setSelectedIndex(0);
		var preview = (PreviewPanel) find(listPanel, PreviewPanel.class);
		// The answerer must start before copyImage, which waits in a modal dialog; the returned
		// counter tells how many dialogs were answered within 5000 ms.
		var mentioned = Fixtures.answer("OK", 5000);
		assertTrue(preview.copyImage());
		assertEquals(1, mentioned.get());
		Image copied = (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
		assertEquals(400, copied.getWidth(null));
		assertEquals("1", Files.readString(home.resolve("VRPhotoConverter/processed.count")));
		File saved = home.resolve("saved.png").toFile();
		Fixtures.answer(saved.getPath(), 5000);
		assertTrue(preview.saveImage());
		assertEquals(400, ImageIO.read(saved).getWidth());
		// The blank preview of no selection has alpha, which no JPEG writer takes
		fileList.clearSelection();
		File blank = home.resolve("blank.jpg").toFile();
		Fixtures.answer(blank.getPath(), 5000);
		assertFalse(preview.saveImage());
		assertFalse(blank.exists());
		// After the copy, one successful save and one failed save, the stored count is 2.
		assertEquals("2", Files.readString(home.resolve("VRPhotoConverter/processed.count")));
	}
}
