/*
 * Stand-in for ICAFE (com.icafe4j), which no package registry serves: only the members that
 * ImageTools.extractXmpImage calls.
 */
package com.icafe4j.string;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML helpers.
 */
public final class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * @param doc The document
	 * @param tagName The element name
	 * @param attribute The attribute name
	 * @return The attribute's value on the first element of that name that has it, or null
	 */
	public static String getAttribute(Document doc, String tagName, String attribute) {
		NodeList elements = doc.getElementsByTagName(tagName);
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (element.hasAttribute(attribute)) {
				return element.getAttribute(attribute);
			}
		}
		return null;
	}
}
