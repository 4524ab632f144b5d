package com.quabelix.ui;

import java.awt.event.ItemEvent;
import java.util.function.Consumer;

import javax.swing.JComboBox;

/**
 * Event helpers.
 */
public final class EventUtils {

	private EventUtils() {
	}

	/**
	 * @param <T> The type of the items
	 * @param combo The combo box
	 * @param consumer Called with each newly selected item
	 */
	@SuppressWarnings("unchecked")
	public static <T> void onSelect(JComboBox<T> combo, Consumer<T> consumer) {
		combo.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				consumer.accept((T) e.getItem());
			}
		});
	}
}
