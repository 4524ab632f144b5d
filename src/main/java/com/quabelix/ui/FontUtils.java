package com.quabelix.ui;

import java.awt.Font;

import javax.swing.JComponent;

/**
 * Font helpers.
 */
public final class FontUtils {

	private FontUtils() {
	}

	/**
	 * @param component The component whose font becomes italic
	 */
	public static void makeItalic(JComponent component) {
		component.setFont(component.getFont().deriveFont(Font.ITALIC));
	}
}
