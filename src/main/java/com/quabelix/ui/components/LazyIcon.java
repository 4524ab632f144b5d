package com.quabelix.ui.components;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An icon of a fixed size whose content is only made when it is first painted.
 */
@SuppressWarnings("serial")
public abstract class LazyIcon extends ImageIcon {

	private final int width;
	private final int height;
	private final transient Icon placeholder;
	protected transient Icon icon;

	/**
	 * @param key The key describing the icon
	 * @param width The icon width
	 * @param height The icon height
	 * @param placeholder Painted while no icon is made, may be null
	 */
	protected LazyIcon(String key, int width, int height, Icon placeholder) {
		this.width = width;
		this.height = height;
		this.placeholder = placeholder;
		setDescription(key);
	}

	/**
	 * @return The icon to paint
	 */
	protected abstract Icon createIcon();

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}

	@Override
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		if (icon == null) {
			icon = createIcon();
		}
		Icon painted = icon != null ? icon : placeholder;
		if (painted != null) {
			painted.paintIcon(c, g, x, y);
		}
	}
}
