package com.quabelix.vrphotoconverter;

import com.icafe4j.image.meta.Metadata;
import com.icafe4j.image.meta.MetadataType;
import com.icafe4j.image.meta.xmp.XMP;
import com.icafe4j.string.Base64;
import com.icafe4j.string.XMLUtils;
import com.quabelix.io.LogManager;
import com.quabelix.util.StringUtils;
import com.mortennobel.imagescaling.ResampleFilters;
import com.mortennobel.imagescaling.ResampleOp;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Handle operations on images
 */
public final class ImageTools {

	/**
	 * Extract the XMP image data from a gallery file
	 * @param image The image file to be extracted
	 * @return The extracted image from the XMP metadata, or null if none could be extracted
	 * @throws IOException If the image file can not be read
	 */
	static BufferedImage extractXmpImage(File image) throws IOException {
		Map<MetadataType, Metadata> metadataMap;
		try (FileInputStream in = new FileInputStream(image)) {
			metadataMap = Metadata.readMetadata(in);
		}
		XMP xmp = (XMP) metadataMap.get(MetadataType.XMP);
		// Only extended XMP is read. GImage:Mime must be present before the Base64 image in
		// GImage:Data is used.
		if (xmp != null && xmp.hasExtendedXmp()) {
			Document xmpDoc = xmp.getMergedDocument();
			String extractedMime = XMLUtils.getAttribute(xmpDoc, "rdf:Description", "GImage:Mime");
			if (StringUtils.isNotBlank(extractedMime)) {
				String extractedImg = XMLUtils.getAttribute(xmpDoc, "rdf:Description", "GImage:Data");
				if (StringUtils.isNotBlank(extractedImg)) {
					// Decode or read failures are logged and fall through to return null instead
					// of propagating.
					try {
						byte[] extractedData = Base64.decodeToByteArray(extractedImg);
						return ImageIO.read(new ByteArrayInputStream(extractedData));
					} catch (Exception e) {
						LogManager.logError(e);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Resize the image to a preset defined
	 * @param original The image to scale
	 * @param preset The preset used to resize the image
	 * @return The scaled or original image if nothing to resize
	 */
	static BufferedImage scaleToPreset(BufferedImage original, String preset) {
		// Later preset checks override earlier ones, so a preset containing both "4k" and "2k"
		// gives 2048. An unmatched non-numeric preset keeps the current longest side, which
		// normally leaves the size unchanged.
		int maxSide; int width = original.getWidth(); int height = original.getHeight(); double ratio = (double) width / height;
		maxSide = Math.max(width, height);
		// Pre defined presets
		if (preset.contains("6k")) {
			maxSide = 6144; // 6k
		}
		if (preset.contains("4k")) {
			maxSide = 4096; // 4k
		}
		if (preset.contains("2k")) {
			maxSide = 2048; // 2K
		}
		if (preset.contains("1k")) {
			maxSide = 1024; // 1K
		}
		if (preset.contains("Insta -")) {
			maxSide = 1080;
		}
		if (preset.contains("Insta portrait -")) {
			maxSide = 1350;
		}
		// User defined preset
		if (StringUtils.isNumber(preset)) {
			// A numeric preset sets the longest side directly and wins over every named preset,
			// e.g. "2048" on 4000x2000 gives 2048x1024.
			maxSide = Integer.parseInt(preset);
		}
		// Recompute width and height
		if (width == height) {
			// The aspect ratio is kept and the short side is truncated. For example, 6000x3000
			// with "4k" has ratio 2.0 and becomes 4096x2048.
			width = height = maxSide;
		} else if (width > height) {
			width = maxSide;
			height = (int) (maxSide / ratio);
		} else {
			height = maxSide;
			width = (int) (maxSide * ratio);
		}
		// Resampling happens only when the size changes; otherwise the same instance is returned,
		// not a copy.
		if (width != original.getWidth() || height != original.getHeight()) {
			ResampleOp resampleOp = new ResampleOp(width, height);
	        resampleOp.setFilter(ResampleFilters.getLanczos3Filter());
	        BufferedImage resized = resampleOp.filter(original, null);
	        // Instagram presets: paste the resized image vertically centered on a fixed size black image
	        if (preset.contains("Insta")) {
	        	boolean portrait = preset.contains("portrait");
	        	// Create a new empty image 1350 x 1080 or 1080 x 608 and paste the resized image in the middle
	        	int instaWidth = portrait ? 1350 : 1080;
	        	// Landscape example: 1080x540 is pasted at y = (608 - 540) / 2 = 34. Portrait
	        	// example: 1350x675 goes on a 1350x1080 canvas at y = 202 before rotation.
	        	int instaHeight = portrait ? 1080 : 608;
	        	BufferedImage instaImage = new BufferedImage(instaWidth, instaHeight, resized.getType());
	        	Graphics g = instaImage.getGraphics();
	        	g.setColor(Color.BLACK);
	        	g.fillRect(0, 0, instaWidth, instaHeight);
	        	int yCenterOffset = (instaHeight - resized.getHeight()) / 2;
	        	g.drawImage(resized, 0, yCenterOffset, null);
	        	resized = instaImage;
	        	if (portrait) {
	        		
	        		// Rotate 90 degree
	        		int w = resized.getWidth();
	        		int h = resized.getHeight();
	        		BufferedImage result = new BufferedImage(h, w, resized.getType());
	        		Graphics2D g2d = result.createGraphics();
	        		// Rotates 90 degrees clockwise onto a canvas with swapped sides. Translating
	        		// by (h - w) / 2 on both axes and rotating about (h/2, w/2) keeps the result
	        		// in bounds. For example, 1350x1080 becomes 1080x1350 with a shift of -135.
	        		g2d.translate((h - w) / 2, (h - w) / 2);
	        		g2d.rotate(0.5 * Math.PI, h / 2.0, w / 2.0);
	        		g2d.drawRenderedImage(resized, null);
	        		g2d.dispose();
	        		resized = result;
	        	}
	        }
	        return resized;
		}
		return original;
	}
	
	/**
	 * Draw eyes on an image
	 * 
	 * @param original The original image to paint on
	 * @param sceneMode Not used
	 * @param position The horizontal position of the eyes
	 * @param inward Whether the pupils look inward
	 * @return The original image with eyes drawn
	 */
	static BufferedImage drawEyes(BufferedImage original, int sceneMode, int position, boolean inward) {
		// Paints straight onto the given image and returns that same instance. Two 15x30 white
		// eyes sit 5 px apart and 5 px above the bottom edge, 35 px wide in total from position.
		int originalHeight = original.getHeight();
    	Graphics2D g2d = (Graphics2D) original.getGraphics();
    	RenderingHints rh = new RenderingHints(
    	        RenderingHints.KEY_ANTIALIASING,
    	        RenderingHints.VALUE_ANTIALIAS_ON);
    	rh.put(RenderingHints.KEY_RENDERING,
    	        RenderingHints.VALUE_RENDER_QUALITY);
    	g2d.setRenderingHints(rh);
    	int eyeWidth = 15; int eyeHeight = 30; int pupilHeight = 15; int pupilWidth = 7; int padding = 5;
    	g2d.setColor(Color.WHITE);
    	g2d.fillOval(position, originalHeight - eyeHeight - padding, eyeWidth, eyeHeight);
    	g2d.fillOval(position + eyeWidth + padding, originalHeight - eyeHeight - padding, eyeWidth, eyeHeight);
    	g2d.setColor(Color.BLACK);
    	if (inward) {
    		// Pupils are 7x7 circles. Inward places them on the facing inner edges of the two
    		// eyes.
    		g2d.fillOval(position + eyeWidth - pupilWidth - 1, originalHeight - pupilHeight - padding, pupilWidth, pupilWidth);
        	g2d.fillOval(position + eyeWidth + padding + 1, originalHeight - pupilHeight - padding, pupilWidth, pupilWidth);
    	} else {
    		g2d.fillOval(position + 4, originalHeight - pupilHeight - padding, pupilWidth, pupilWidth);
        	g2d.fillOval(position + eyeWidth + 4 + padding, originalHeight - pupilHeight - padding, pupilWidth, pupilWidth);
    	}
    	g2d.dispose();

		return original;
	}

	/**
	 * Merge the metadata form the original image file to the new image
	 * @param origFile The original file to read the metadata from
	 * @param writer The image writer to use
	 * @param param The write param used to write the image
	 * @param newImage The new image to write with the metadata
	 * @return The IIO meta data
	 * @throws IOException If the original file is not found
	 */
	static IIOMetadata mergeJpegMetadata(File origFile, ImageWriter writer, ImageWriteParam param, BufferedImage newImage) throws IOException {
		ImageInputStream iis = ImageIO.createImageInputStream(origFile);
		// If no reader recognises the file, next() throws NoSuchElementException rather than
		// IOException.
		ImageReader reader = ImageIO.getImageReaders(iis).next();
		reader.setInput(iis, true);
		
		IIOMetadataNode markerSequence = null;
		
		// Writer defaults for the new image are the fallback, so valid metadata is returned even
		// when the original cannot be read.
		IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(newImage), param);
		try {
			// Original JPEG metadata
			IIOMetadata oldMetadata = reader.getImageMetadata(0);
			// Uses the native JPEG tree, so the writer must be a JPEG writer for the merge to be
			// accepted.
			IIOMetadataNode jpegTree = (IIOMetadataNode) oldMetadata.getAsTree("javax_imageio_jpeg_image_1.0");
			markerSequence = (IIOMetadataNode) jpegTree.getElementsByTagName("markerSequence").item(0);
	        NodeList unknowns = markerSequence.getElementsByTagName("unknown");
			// Keeps only the first "unknown" marker of the original and drops the later ones
			// before merging.
			for (int i = 1; i < unknowns.getLength(); i++) {
				markerSequence.removeChild(unknowns.item(i));
			}
			meta.mergeTree("javax_imageio_jpeg_image_1.0", jpegTree);
			// Other metadata
			meta.mergeTree("javax_imageio_1.0", oldMetadata.getAsTree("javax_imageio_1.0"));
		} catch (IOException | IllegalArgumentException e) {
			// On failure the defaults are returned, possibly with the native tree already merged.
			LogManager.logInfo("Failed to read metadata for " + origFile.getAbsolutePath() + ": " + e.getMessage());
		} finally {
			reader.dispose();
			iis.close();
		}
		return meta;
	}
	
	/**
	 * Combine stereo pair of left & right eye into a side by side pair
	 * 
	 * @param leftEye The left eye image
	 * @param rightEye The right eye image
	 * @param type The type of the new image to create
	 * @param LR2RL Whether to swap the left and right eye
	 * @return The combined image into side by side
	 */
	static BufferedImage combineStereoPair(BufferedImage leftEye, BufferedImage rightEye, int type, boolean LR2RL) {
		int width = leftEye.getWidth();
		int height = leftEye.getHeight();
		// Crop 1/5 of left & right part
		int squeezeRight = width * 40 / 200;
		// Height must exceed 2/5 of width, or the target size passed to scaleToPreset is zero or
		// negative.
		int newHeight = height - (squeezeRight * 2);
		int padding = (newHeight << 1) / 100;
		int cornerRadius = (newHeight << 3) / 100;
		
		// A 100 degree view of a 4000x4000 eye stays about 4000x4000, then is scaled to 2400 on
		// its longest side.
		BufferedImage newLeftEye = scaleToPreset(renderPerspectiveView(leftEye, 100, 100), "" + newHeight);
		BufferedImage newRightEye = scaleToPreset(renderPerspectiveView(rightEye, 100, 100), "" + newHeight);
		// Create 1 image from the 2 images
		BufferedImage stereoPair = new BufferedImage((width << 1) - (squeezeRight << 2) + (padding << 2), newHeight + (padding << 1), type);
		Graphics2D g = (Graphics2D) stereoPair.getGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, stereoPair.getWidth(), stereoPair.getHeight());
		// Each half is clipped to a rounded rectangle of the eye's size, so the corners stay
		// black. The clips use the other eye's size, so both eyes are expected to match.
		g.setClip(new RoundRectangle2D.Double(padding, padding, newRightEye.getWidth(), newRightEye.getHeight(), cornerRadius, cornerRadius));
		g.drawImage(LR2RL ? newRightEye : newLeftEye, padding, padding, null);
		g.setClip(new RoundRectangle2D.Double(stereoPair.getWidth() / 2 + padding, padding, newLeftEye.getWidth(), newLeftEye.getHeight(), cornerRadius, cornerRadius));
		g.drawImage(LR2RL ? newLeftEye : newRightEye, stereoPair.getWidth() / 2 + padding, padding, null);
		g.dispose();
		return stereoPair;
	}
	
	/**
	 * Convert a square fisheye image to an equirectangular projection,
	 * keeping the central half of the result resized back to a square
	 *
	 * @param fisheye The square fisheye source image
	 * @return The converted image
	 */
    public static BufferedImage convertFisheyeToEquirect(BufferedImage fisheye) {
    	// Output is width x width. Widths below 2 leave the final crop empty.
        int outputSize = fisheye.getWidth();
        int fisheyeWidth = fisheye.getWidth();
        int fisheyeHeight = fisheye.getHeight();
        if (fisheyeWidth != fisheyeHeight ) {
        	LogManager.logInfo("Warning: Fisheye image is not square. Results may be distorted.");
        }

        BufferedImage outputBuffer = new BufferedImage(outputSize, outputSize, BufferedImage.TYPE_INT_RGB);
        Graphics2D outputGraphic = outputBuffer.createGraphics();
        outputGraphic.setColor(Color.BLACK);
        outputGraphic.fillRect(0, 0, outputSize, outputSize);

        // Projection parameters
        final int centerX = fisheyeWidth / 2;
        final int centerY = fisheyeHeight / 2;
        final double radius = Math.min(centerX, centerY);

        // We must iterate over the TARGET image pixels
        for (int y = 0; y < outputSize; y++) {
            for (int x = 0; x < outputSize; x++) {

                // 1. Normalize target pixel coordinates (x, y) to [0, 1]
                // u=0 is left, v=0 is top
                double u = (double) x / (outputSize - 1);
                double v = (double) y / (outputSize - 1);

                // 2. Convert to spherical coordinates (longitude, latitude)
                // Longitude (lam) ranges from -PI (left) to PI (right).
                // Latitude (phi) ranges from PI/2 (top/north) to -PI/2 (bottom/south).
                double lam = u * 2.0 * Math.PI - Math.PI;
                double phi = Math.PI * (0.5 - v);

                // 3. Project from spherical to 3D Cartesian coordinates (assuming a unit sphere)
                // We use the standard forward projection (longitude/latitude to Normalized Cartesian X, Y, Z)
                double x3d = Math.cos(phi) * Math.sin(lam);
                double y3d = Math.sin(phi);

                // 4. Determine if the pixel is within the 180-degree viewing cone
                // The 180-degree view means any pixel whose angle from the Z-axis (forward direction) is <= 90 degrees (PI/2) is included.
                // The vector (X,Y,Z) is (x3d, y3d, z3d). The angle from Z (the camera's forward vector) is calculated by the dot product.
                double dotProduct = Math.cos(phi) * Math.cos(lam); // X . Z
                // This is the z component of the unit ray, so theta is in [0, PI]. At the equator,
                // rays with |lam| > PI/2 (u < 0.25 or u > 0.75) stay black.
                double theta = Math.acos(dotProduct); // Angle from the Z-axis (0 to PI)

                // If the angle is greater than PI/2 (90 degrees), it's outside the 180-degree view.
                if (theta > Math.PI / 2.0) {
                    continue;
                }

                // 5. Map the 3D Cartesian coordinates to 2D Fisheye Cartesian coordinates (X_fisheye, Y_fisheye)

                // The X-axis on the fisheye image is defined by the X3D axis.
                // The Y-axis on the fisheye image is defined by the Y3D axis.
                
                // Radial distance (r) from the center on the output image is determined by the angle (theta).
                // For a 180-degree fisheye, r is proportional to the angle from the center (0).
                double rPrime = radius * (theta / (Math.PI / 2.0));

                // Angle on the 2D plane
                double polarAngle = Math.atan2(x3d, y3d);

                // 6. Convert polar 2D coordinates back to Cartesian pixel coordinates
                double srcX = centerX + rPrime * Math.sin(polarAngle);
                double srcY = centerY - rPrime * Math.cos(polarAngle);

                // 7. Sample the color from the original image (with bounds check)
                int srcXInt = (int) Math.round(srcX);
                int srcYInt = (int) Math.round(srcY);

                if (srcXInt >= 0 && srcXInt < fisheyeWidth && srcYInt >= 0 && srcYInt < fisheyeHeight) {
                    // Simple boundary check against the actual circular area for the fisheye
                    double distFromCenter = Math.sqrt(Math.pow(srcXInt - centerX, 2) + Math.pow(srcYInt - centerY, 2));
                    // Samples outside the fisheye circle are skipped even if they fall inside the
                    // square.
                    if (distFromCenter <= radius) {
                        int sampledRGB = fisheye.getRGB(srcXInt, srcYInt);
                        outputBuffer.setRGB(x, y, sampledRGB);
                    }
                }
            }
        }
    	
        outputGraphic.dispose();
        
        // Keep the central half and stretch it back to a square
        ResampleOp resizeOp = new ResampleOp(outputSize, outputSize);
        resizeOp.setFilter(ResampleFilters.getLanczos3Filter());
        // Only columns outputSize/4 to 3*outputSize/4 (longitude -PI/2 to PI/2) can hold pixels.
        // For example, width 2000 keeps x 500 to 1499 and stretches it to 2000.
        return resizeOp.filter(outputBuffer.getSubimage(outputSize / 4, 0, outputSize / 2, outputSize), null);
    }
    
    /**
     * Render a perspective view from an equirectangular image
     * 
     * @param original The equirectangular source image
     * @param fovAngle The field of view angle in degrees
     * @param yaw Not used
     * @return The rendered perspective view
     */
    public static BufferedImage renderPerspectiveView(BufferedImage original, int fovAngle, int yaw) {
    	double horizontalFOV = 100;
    	
        // Setup output image
        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();
        int newWidth = originalWidth;
        double fovRad = Math.toRadians(fovAngle);
        // Height is width * tan(50 degrees) / tan(fov/2), so fov 100 gives about width and fov 90
        // gives about 1.19 times width. fovAngle must lie strictly between 0 and 180.
        int newHeight = (int) (newWidth * Math.tan(Math.toRadians(horizontalFOV) / 2) / Math.tan(fovRad / 2));
        BufferedImage output = new BufferedImage(newWidth, newHeight, original.getType());
        
        // The source is treated as spanning 180 degrees both horizontally and vertically.
        double latRange = Math.toRadians(180);

        // Pre-calculate trig constants for the perspective projection
        // distance to the virtual camera screen (focal length)
        double focalLength = (newWidth / 2.0) / Math.tan(fovRad / 2.0);

        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                // 1. Map pixel (x, y) to 3D vector relative to the viewport center
                // x_vec, y_vec, z_vec represent a ray from the camera origin
                double x_vec = x - (newWidth / 2.0);
                double y_vec = (newHeight / 2.0) - y;
                // The z dimension is always the focal length (distance to "screen")

                // 2. Convert the 3D cartesian vector to spherical coordinate angles (longitude/latitude) relative to the camera's forward direction (0,0,1)
                // a. Longitude (horizontal angle from the center forward axis)
                double longitudeRad = Math.atan2(x_vec, focalLength);

                // b. Latitude (vertical angle from the center forward axis)
                // Note: The Y-axis is inverted (y_vec) because image Y grows downwards
                double latitudeRad = Math.atan2(y_vec, Math.sqrt(x_vec * x_vec + focalLength * focalLength));
                	
                	// 3. Map the relative angles to the source equirectangular image coordinates
                
                // Map Longitude: -M_PI/2 maps to source X=0, +M_PI/2 maps to source X=Max
                int sourceX = (int) (originalWidth * (longitudeRad + latRange / 2.0) / latRange);
                
                // Map Latitude: +M_PI/2 maps to source Y=0 (top), -M_PI/2 maps to source Y=Max (bottom)
                int sourceY = (int) (originalHeight * (latRange / 2.0 - latitudeRad) / latRange);
                
                // 4. Sample color
                if (sourceX >= 0 && sourceX < originalWidth && sourceY >= 0 && sourceY < originalHeight) {
                    output.setRGB(x, y, original.getRGB(sourceX, sourceY));
                }
            }
        }
        return output;
    }
    
}
