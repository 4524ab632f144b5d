/*
 * Stand-in for ICAFE (com.icafe4j), which no package registry serves: only the members that
 * ImageTools.extractXmpImage calls.
 */
package com.icafe4j.image.meta;

import com.icafe4j.image.meta.xmp.XMP;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Metadata read from an image.
 */
public abstract class Metadata {

	private static final byte[] XMP_ID = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] EXTENDED_XMP_ID = "http://ns.adobe.com/xmp/extension/\0".getBytes(StandardCharsets.ISO_8859_1);

	/**
	 * Read the XMP packets of a JPEG stream, from its APP1 segments up to the image data.
	 * @param is The JPEG stream
	 * @return The metadata found, by type
	 * @throws IOException If the stream can not be read
	 */
	public static Map<MetadataType, Metadata> readMetadata(InputStream is) throws IOException {
		Map<MetadataType, Metadata> metadata = new HashMap<>();
		DataInputStream in = new DataInputStream(is);
		if (in.readUnsignedShort() != 0xFFD8) {
			return metadata;
		}
		byte[] standard = null;
		byte[] extended = null;
		try {
			while (true) {
				int marker = in.readUnsignedByte();
				if (marker != 0xFF) {
					break;
				}
				marker = in.readUnsignedByte();
				while (marker == 0xFF) {
					marker = in.readUnsignedByte();
				}
				if (marker == 0xDA || marker == 0xD9) {
					break;
				}
				byte[] segment = new byte[in.readUnsignedShort() - 2];
				in.readFully(segment);
				if (marker != 0xE1) {
					continue;
				}
				if (startsWith(segment, XMP_ID)) {
					standard = Arrays.copyOfRange(segment, XMP_ID.length, segment.length);
				} else if (startsWith(segment, EXTENDED_XMP_ID)) {
					// GUID (32 bytes), full length and offset (4 bytes each), then the chunk
					ByteBuffer chunk = ByteBuffer.wrap(segment, EXTENDED_XMP_ID.length + 32, 8);
					int fullLength = chunk.getInt();
					int offset = chunk.getInt();
					if (extended == null) {
						extended = new byte[fullLength];
					}
					int start = EXTENDED_XMP_ID.length + 40;
					System.arraycopy(segment, start, extended, offset, segment.length - start);
				}
			}
		} catch (EOFException e) {
			// Truncated file: keep what was read
		}
		if (standard != null) {
			metadata.put(MetadataType.XMP, new XMP(standard, extended));
		}
		return metadata;
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		return data.length >= prefix.length && Arrays.equals(data, 0, prefix.length, prefix, 0, prefix.length);
	}
}
