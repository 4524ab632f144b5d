package com.quabelix.io;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.TransferHandler;

/**
 * Drag and drop and clipboard helpers.
 */
public final class TransferableUtils {

	private TransferableUtils() {
	}

	/**
	 * Create a handler for dropped files
	 * @param consumer Takes each dropped file whose name ends with one of the endings
	 * @param multiple Whether every such file is taken, or only the first
	 * @param endings The accepted name endings, in any case
	 * @return The transfer handler
	 */
	@SuppressWarnings("serial")
	public static TransferHandler createFileTransferHandler(Consumer<File> consumer, boolean multiple, String[] endings) {
		return new TransferHandler() {

			@Override
			public boolean canImport(TransferSupport support) {
				return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			@Override
			public boolean importData(TransferSupport support) {
				if (!canImport(support)) {
					return false;
				}
				try {
					@SuppressWarnings("unchecked")
					List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					for (File file : files) {
						String name = file.getName().toLowerCase();
						for (String ending : endings) {
							if (name.endsWith(ending.toLowerCase())) {
								consumer.accept(file);
								if (!multiple) {
									return true;
								}
								break;
							}
						}
					}
					return true;
				} catch (Exception e) {
					LogManager.logError(e);
					return false;
				}
			}
		};
	}

	/**
	 * Put the image on the system clipboard
	 * @param image The image to copy
	 */
	public static void copyToClipboard(Image image) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {

			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.imageFlavor};
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return image;
			}
		}, null);
	}
}
