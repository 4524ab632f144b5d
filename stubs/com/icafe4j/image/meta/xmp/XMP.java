/*
 * Stand-in for ICAFE (com.icafe4j), which no package registry serves: only the members that
 * ImageTools.extractXmpImage calls.
 */
package com.icafe4j.image.meta.xmp;

import com.icafe4j.image.meta.Metadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The XMP packet of an image, with its extended packet when there is one.
 */
public class XMP extends Metadata {

	private final byte[] standard;
	private final byte[] extended;

	/**
	 * @param standard The standard packet
	 * @param extended The extended packet, or null
	 */
	public XMP(byte[] standard, byte[] extended) {
		this.standard = standard;
		this.extended = extended;
	}

	/**
	 * @return Whether an extended packet was found
	 */
	public boolean hasExtendedXmp() {
		return extended != null;
	}

	/**
	 * @return The standard packet with the rdf:Description elements of the extended one merged in
	 * @throws IOException If a packet is not valid XML
	 */
	public Document getMergedDocument() throws IOException {
		Document merged = parse(standard);
		if (extended != null) {
			Node rdf = merged.getElementsByTagName("rdf:RDF").item(0);
			NodeList descriptions = parse(extended).getElementsByTagName("rdf:Description");
			for (int i = 0; i < descriptions.getLength(); i++) {
				rdf.appendChild(merged.importNode(descriptions.item(i), true));
			}
		}
		return merged;
	}

	private static Document parse(byte[] packet) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(packet));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
	}
}
