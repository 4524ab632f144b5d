package com.quabelix.actions;

import com.quabelix.model.Model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Holds the actions of an application by name and builds its menus.
 */
public final class ActionContext {

	private final Model model;
	private final Map<String, QuickAction> actions = new HashMap<>();

	/**
	 * @param model The model of the application
	 */
	public ActionContext(Model model) {
		this.model = model;
	}

	/**
	 * @param name The name of the action
	 * @param action The work of the action, used when it is made
	 * @return The action of that name, made on the first call
	 */
	public QuickAction getAction(String name, BooleanSupplier action) {
		return actions.computeIfAbsent(name, key -> new QuickAction(model, key, action));
	}

	/**
	 * @param names The names of the actions in the menu
	 * @return The File menu
	 */
	public JMenu createFileMenu(String[] names) {
		return createMenu("File", names);
	}

	/**
	 * @param names The names of the actions in the menu
	 * @return The Help menu, ending with the About item
	 */
	public JMenu createHelpMenu(String[] names) {
		JMenu menu = createMenu("Help", names);
		JMenuItem about = new JMenuItem("About");
		about.addActionListener(e -> JOptionPane.showMessageDialog(model.getApp().getMainFrame(),
				model.getRscString("Application.title"), "About", JOptionPane.INFORMATION_MESSAGE));
		menu.add(about);
		return menu;
	}

	private JMenu createMenu(String title, String[] names) {
		JMenu menu = new JMenu(title);
		for (String name : names) {
			menu.add(actions.get(name));
		}
		return menu;
	}
}
