package com.quabelix.ui.components;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Builds common components.
 */
public final class ComponentFactory {

	private ComponentFactory() {
	}

	/**
	 * @param title The title, in bold
	 * @param subtitle The line under the title
	 * @return The header panel
	 */
	public static JPanel createHeader(String title, String subtitle) {
		JPanel header = new JPanel();
		header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
		header.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() * 1.5f));
		header.add(titleLabel);
		header.add(new JLabel(subtitle));
		return header;
	}
}
