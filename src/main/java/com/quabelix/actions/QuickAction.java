package com.quabelix.actions;

import com.quabelix.model.Model;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * An action labelled from the resource strings, with the icon of the same name when there is one.
 */
@SuppressWarnings("serial")
public class QuickAction extends AbstractAction {

	private final transient BooleanSupplier action;

	/**
	 * @param model The model holding the strings
	 * @param name The name of the action, key of its label and name of its icon
	 * @param action The work done when the action is performed
	 */
	public QuickAction(Model model, String name, BooleanSupplier action) {
		super(model.getRscString(name));
		this.action = action;
		URL icon = model.getApp().getClass().getResource("resources/" + name + ".png");
		if (icon != null) {
			putValue(SMALL_ICON, new ImageIcon(icon));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		action.getAsBoolean();
	}
}
