package com.quabelix.ui;

import com.quabelix.model.Model;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base class of an application: its model, its user interface and its main frame.
 */
public abstract class Application {

	protected boolean isPro;
	protected JMenuBar menuBar;
	private final Model model;
	private JPanel userInterface;
	private JFrame mainFrame;

	protected Application() {
		model = new Model(this);
	}

	/**
	 * @return The one model of this application
	 */
	public Model getModel() {
		return model;
	}

	/**
	 * Create the main user interface
	 * @return The panel containing the main UI
	 */
	protected abstract JPanel createUserInterface();

	/**
	 * @return The panel made by createUserInterface, made on the first call
	 */
	public JPanel getUserInterface() {
		if (userInterface == null) {
			userInterface = createUserInterface();
		}
		return userInterface;
	}

	/**
	 * @return The menu bar of the main frame
	 */
	public JMenuBar getMenuBar() {
		return menuBar;
	}

	/**
	 * @return The main frame, null until the application is started
	 */
	public JFrame getMainFrame() {
		return mainFrame;
	}

	/**
	 * @return The names of the parameters given by position on the command line
	 */
	public String[] getParameterNames() {
		return new String[0];
	}

	/**
	 * Create the application whose main method calls this one, store the arguments as its
	 * parameters and open its main frame.
	 * @param args The command line arguments, in the order of getParameterNames()
	 */
	public static void startUpApplication(String[] args) {
		Class<?> appClass = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		Application app;
		try {
			app = (Application) appClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		String[] names = app.getParameterNames();
		for (int i = 0; i < args.length && i < names.length; i++) {
			app.getModel().setParam(names[i], args[i]);
		}
		SwingUtilities.invokeLater(() -> {
			app.mainFrame = new JFrame(app.getModel().getRscString("Application.title"));
			app.mainFrame.setJMenuBar(app.getMenuBar());
			app.mainFrame.setContentPane(app.getUserInterface());
			app.mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			app.mainFrame.pack();
			app.mainFrame.setLocationRelativeTo(null);
			app.mainFrame.setVisible(true);
		});
	}
}
