package com.quabelix.model;

import com.quabelix.actions.ActionContext;
import com.quabelix.io.LogManager;
import com.quabelix.ui.Application;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Parameters, strings, actions and change events of an application.
 */
public final class Model {

	private final Application app;
	private final Map<String, String> params = new HashMap<>();
	private final Properties defaults = new Properties();
	private final ResourceBundle strings;
	private final PropertyChangeSupport changeListener = new PropertyChangeSupport(this);
	private final ActionContext actionContext;

	/**
	 * Create the model of the application, with the strings and parameter defaults found in its
	 * resources folder.
	 * @param app The application
	 */
	public Model(Application app) {
		this.app = app;
		String resources = app.getClass().getPackageName() + ".resources.";
		strings = ResourceBundle.getBundle(resources + app.getClass().getSimpleName());
		try (InputStream in = app.getClass().getResourceAsStream("resources/defaults.properties")) {
			if (in != null) {
				defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			LogManager.logError(e);
		}
		actionContext = new ActionContext(this);
	}

	/**
	 * @return The application of this model
	 */
	public Application getApp() {
		return app;
	}

	/**
	 * @param name The parameter name
	 * @return The value set, else the default value, else null
	 */
	public String getParam(String name) {
		return params.containsKey(name) ? params.get(name) : defaults.getProperty(name);
	}

	/**
	 * Store the parameter and fire a change event named after it
	 * @param name The parameter name
	 * @param value The new value
	 */
	public void setParam(String name, String value) {
		String old = getParam(name);
		params.put(name, value);
		changeListener.firePropertyChange(name, old, value);
	}

	/**
	 * @return The support that holds the listeners and fires the change events
	 */
	public PropertyChangeSupport getChangeListener() {
		return changeListener;
	}

	/**
	 * @param key The key of the string
	 * @return The string from the application's resource bundle, or the key when missing
	 */
	public String getRscString(String key) {
		return strings.containsKey(key) ? strings.getString(key) : key;
	}

	/**
	 * @return The actions of the application
	 */
	public ActionContext getActionContext() {
		return actionContext;
	}
}
