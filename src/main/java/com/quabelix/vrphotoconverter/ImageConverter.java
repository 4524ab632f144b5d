/*
 * Turns one VR photo into a stereo output picture and writes it to disk. The static convertImage
 * finds the second view: embedded, in a companion .jp2 file, or in the halves of a wide frame. It
 * then builds the output for ConversionType and applies the Resolution preset. An instance then
 * saves each result and keeps the answers from the overwrite dialog, so one instance spans one
 * batch.
 */
package com.quabelix.vrphotoconverter;

import com.quabelix.io.LicenseManager;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.JOptionPane;

/**
 * Handle conversion of an image
 *
 */
public final class ImageConverter {

    private Model model;
    /**
     * With askOnConflict false, replaceAll true overwrites existing outputs silently and false
     * skips them silently.
     */
    private boolean replaceAll = false;
    private boolean askOnConflict = true;

    ImageConverter(Model model) {
        this.model = model;
    }

    /**
     * Throws ConversionException when no second view is found. IOException from ImageIO.read
     * passes through to the caller.
     */
    public static BufferedImage convertImage(File file, Model model) throws IOException, ConversionException {
        BufferedImage image = ImageIO.read(file);
        BufferedImage imageR = ImageTools.extractXmpImage(file);
        if (imageR == null) {
            int width = image.getWidth();
            int height = image.getHeight();
            // Only a .jpg or .JPG part is swapped, so a.jpg gives a.jp2. A name such as a.jpeg
            // maps to itself, which the equals check rejects.
            File fileR = new File(file.getParentFile(), file.getName()
                    .replace(".JPG", ".JP2").replace(".jpg", ".jp2"));
			if (fileR.exists() && !file.equals(fileR)) {
				// Second image stored in a separate .jp2 file
				imageR = ImageTools.convertFisheyeToEquirect(image);
				image = ImageTools.convertFisheyeToEquirect(ImageIO.read(fileR));
			} else if (width > height * 1.4) {
				// Wide image: use its two halves as the stereo pair
				int w2 = width / 2;
				// Each half is cut as a square of side w2, centred vertically and clamped to the
				// frame. For 4000x2800, w2 is 2000 and h2 is 1400-1000=400, giving a 2000x2000
				// crop from y 400. For 6000x2000, h2 is 0 and the crop is 3000x2000. Frames no
				// wider than 1.4 times their height fail here.
				int h2 = Math.max(height / 2 - w2 / 2, 0);
				BufferedImage subimage = image.getSubimage(w2, h2, w2, Math.min(w2, height));
				imageR = ImageTools.convertFisheyeToEquirect(subimage);
				subimage = image.getSubimage(0, h2, w2, Math.min(w2, height));
				image = ImageTools.convertFisheyeToEquirect(subimage);
			}
        }
        if (imageR == null) {
            throw new ConversionException(file.getAbsolutePath());
        }
        // PNG output uses an int RGB buffer; any other format uses a 3-byte BGR buffer.
        int imageType = model.getParam("ImageFormat") != null && model.getParam("ImageFormat").toLowerCase().contains("png") ?
                BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_3BYTE_BGR;
        BufferedImage result;
        String conversionType = model.getParam("ConversionType");
        // The phrases are tested in this order, so the first match wins. Flat view uses the left
        // image alone, and any other type falls back to the dual layout.
        if (conversionType.contains("to cross view")) {
            result = ImageTools.combineStereoPair(image, imageR, imageType, true);
        } else if (conversionType.contains("to parallel view")) {
            result = ImageTools.combineStereoPair(image, imageR, imageType, false);
        } else if (conversionType.contains("to flat view")) {
            result = ImageTools.renderPerspectiveView(image, 120, 100);
        } else {
            result = composeDualImage(model, image, imageR, imageType);
        }
        String resolution = model.getParam("Resolution");
        // Scaling happens before the eye marks, so their offsets of 10 and width/2 + 10 are
        // measured in output pixels.
        if (!resolution.equals("Optimal for input")) {
            result = ImageTools.scaleToPreset(result, resolution);
        }
        if (resolution.contains("Insta -") && conversionType.contains("to cross view")) {
            result = ImageTools.drawEyes(result, 30, 10, true);
            result = ImageTools.drawEyes(result, 30, result.getWidth()/2 + 10, true);
        }
        if (resolution.contains("Insta -") && conversionType.contains("to parallel view")) {
            result = ImageTools.drawEyes(result, 30, 10, false);
            result = ImageTools.drawEyes(result, 30, result.getWidth()/2 + 10, false);
        }
        return result;
    }

    /**
     * Place the left and right images side by side or top and bottom in one picture
     */
    private static BufferedImage composeDualImage(Model model, BufferedImage leftImage, BufferedImage rightImage, int imageType) {
        int dualWidth = leftImage.getWidth();
        int dualHeight = leftImage.getHeight();
        // A view at least twice as wide as tall starts from a square of half its width, so
        // 4000x2000 gives 2000x2000.
        if (leftImage.getWidth() >= leftImage.getHeight() << 1) {
            // 360° picture
            dualHeight = leftImage.getWidth() / 2;
            dualWidth = leftImage.getWidth() / 2;
        }
        boolean topBottom = false;
        if (model.getParam("StereoLayout").toLowerCase().contains("bottom")) {
            dualHeight = dualHeight << 1;
            topBottom = true;
        } else {
            dualWidth = dualWidth << 1;
        }
        if (!model.getParam("FieldOfView").contains("180")) {
            // 360° to create more space between the 2 images
            dualWidth = dualWidth << 1;
        }
        BufferedImage ret = new BufferedImage(dualWidth, dualHeight, imageType);
        // Each view is centred in its half. A 2000x2000 left view side by side at 180 gives a
        // 4000x2000 canvas with the views at x 0 and 2000. At a non-180 field of view the canvas
        // is 8000x2000 and the views sit at x 1000 and 5000.
        int startX = (topBottom ? dualWidth/2 : dualWidth/4) - leftImage.getWidth()/2;
        int startY = (topBottom ? dualHeight/4 : dualHeight/2) - leftImage.getHeight()/2;

        // Draw element
        ret.getGraphics().drawImage(leftImage, startX, startY, leftImage.getWidth(), leftImage.getHeight(), null);
        // The right view reuses the left view's offset inside its own half, so the pair lines up
        // when both views are the same size.
        ret.getGraphics().drawImage(rightImage, topBottom ? startX : dualWidth/2 + startX,
                topBottom ? dualHeight/2 + startY : startY, rightImage.getWidth(), rightImage.getHeight(), null);
        return ret;
    }

    /**
     * Save the image as JPG or PNG, copying the source metadata for JPG
     */
    final File save(BufferedImage bufferedImage, File file) throws IOException {
        // Returns null when an existing output is skipped. Throws FileAlreadyExistsException on
        // Cancel, which makes convertFiles stop the run.
        String format = model.getParam("ImageFormat") != null && model.getParam("ImageFormat").toLowerCase().contains("png") ? "png" : "jpg";
        String suffix = model.getParam("ConversionSuffix");
        if (StringUtils.isBlank(suffix)) {
            String resolution = model.getParam("Resolution");
            boolean topBottom = model.getParam("StereoLayout").toLowerCase().contains("bottom");
            boolean oneEighty = model.getParam("FieldOfView").contains("180");
            // A resolution whose second character is 'k' adds its first two characters, so a
            // preset starting "4k" with side-by-side 180 gives "-4k-LR-180". "Optimal for input"
            // gives "-LR-180", turning Bangkok-VR180.jpg into Bangkok-VR180-LR-180.jpg.
            suffix = (resolution.charAt(1) == 'k' ? "-" + resolution.substring(0, 2) : "") + "-" + (topBottom ? "TB" : "LR") + "-" + (oneEighty ? "180" : "360");
        }
		String newName = file.getName().substring(0, file.getName().lastIndexOf(".")) + suffix + "." + format;
        String outputDirectory = model.getParam("OutputDirectory");
        if (StringUtils.isBlank(outputDirectory)) {
            outputDirectory = file.getParent();
        }
        File newFile = new File(outputDirectory, newName);
		if (newFile.exists()) {
            // Dialog state lives on this converter, so it spans one convert run. Replace and Ignore
            // answer for this file only; Replace All and Ignore All answer every later conflict.
            if (!askOnConflict && !replaceAll) {
                return null;
            }
			if (askOnConflict) {
                String[] options = new String[]{"Replace", "Replace All", "Ignore", "Ignore All", "Cancel"};
                // The result is an index into options, with Ignore All preselected. Replace (0)
                // falls through to writing.
                int result = JOptionPane.showOptionDialog(model.getApp().getMainFrame(),
                        newFile.getName() + " already exists.", "Replace File?",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                        null, options, options[3]);
                if (result == 1) {
                    replaceAll = true;
                    askOnConflict = false;
                } else if (result == 2 || result == JOptionPane.CLOSED_OPTION) {
                    return null;
                } else if (result == 3) {
                    askOnConflict = false;
                    replaceAll = false;
                    return null;
                } else if (result == 4) {
                    throw new FileAlreadyExistsException(newFile.getAbsolutePath());
                }
            }
		}
		if (!newFile.getParentFile().exists()) {
			newFile.getParentFile().mkdirs();
		}
        bufferedImage = LicenseManager.getLicenseManager(model).applyWatermark(bufferedImage);
        // FileImageOutputStream writes over a file without cutting it, so a replaced output is
        // emptied first.
        Files.write(newFile.toPath(), new byte[0]);
        try (FileImageOutputStream out = new FileImageOutputStream(newFile);) {
            ImageWriter writer = ImageIO.getImageWritersBySuffix(format).next();
            ImageWriteParam writeParam;
            IIOMetadata metaData = null;
            if (format.equals("jpg")) {
                String imageQuality = model.getParam("ImageQuality");
                JPEGImageWriteParam jpgParams = new JPEGImageWriteParam(Locale.getDefault());
                jpgParams.setOptimizeHuffmanTables(true);
                jpgParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

                // High or any other value maps to 1.0, Medium to 0.95 and Low to 0.70.
                float compressQuality = 100f;
                if (imageQuality.equals("Medium")) {
                    compressQuality = 95;
                }
                if (imageQuality.equals("Low")) {
                    compressQuality = 70;
                }
                jpgParams.setCompressionQuality(compressQuality / 100);
                writeParam = jpgParams;
                // Add metadata
                metaData = ImageTools.mergeJpegMetadata(file, writer, writeParam, bufferedImage);
            } else {
                writeParam = writer.getDefaultWriteParam();
                if (writeParam.canWriteCompressed()) {
                    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    // Quality 0 asks the writer to favour compression; PNG stays lossless either
                    // way.
                    writeParam.setCompressionQuality(0);
                }
            }
            writer.setOutput(out);
            writer.write(null, new IIOImage(bufferedImage, null, metaData), writeParam);
            out.flush();
        }
        // The output takes the source's modification time, and only files actually written reach
        // the processed count.
        newFile.setLastModified(file.lastModified());
        LicenseManager.getLicenseManager(model).increaseProcessed();
		LogManager.logInfo("Created file " + newFile.getAbsolutePath());
		return newFile;
    }
}
