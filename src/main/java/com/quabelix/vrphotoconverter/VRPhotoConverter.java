/*
 * Application entry point: the constructor marks the app as pro and registers the free processed
 * limit, createUserInterface supplies a ConverterPanel, and getMenuBar builds a File and Help menu
 * bar. getParameterNames adds nine conversion parameters to the inherited ones. main prints usage
 * and exits for a help flag; otherwise it hands the arguments to Application start-up.
 */
package com.quabelix.vrphotoconverter;

import com.quabelix.io.LicenseManager;
import com.quabelix.ui.Application;
import com.quabelix.util.CollectionUtils;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public final class VRPhotoConverter extends Application {

	/**
	 * Passed to LicenseManager in the constructor.
	 */
	public final static int FREE_PROCESSED_LIMIT = 30;
	
	public VRPhotoConverter() {
		isPro = true;
		LicenseManager.setFreeProcessedLimit(FREE_PROCESSED_LIMIT);
	}
	
	/**
	 * Create the main user interface
	 * @return The panel containing the main UI
	 */
	protected JPanel createUserInterface() {
		return new ConverterPanel(getModel());
	}
	
	public JMenuBar getMenuBar() {
		// An already set menuBar is returned unchanged.
		if (menuBar != null) {
			return menuBar;
		}
		JMenuBar menu = new JMenuBar();
		JMenu fileMenu = getModel().getActionContext().createFileMenu(new String[0]);
		// File menu is added only when it has items; Help is always added.
		if (fileMenu.getItemCount() > 0) {
			menu.add(fileMenu);
		}
		menu.add(getModel().getActionContext().createHelpMenu(new String[0]));
		return menu;
	}

	@Override
	public String[] getParameterNames() {
		// The nine names follow the inherited ones, in the order the help text lists them.
		return (String[]) CollectionUtils.addToArray(super.getParameterNames(),
				new String[] {"ConversionType", "StereoLayout", "Resolution", "ImageFormat", "ImageQuality",
				"InputDirectory", "OutputDirectory", "ConversionSuffix", "StartNow"});
	}

	public static void main(String[] args) {
		// Exactly one argument, -help or /help in any case, prints usage and exits with status 0
		// before start-up.
		if (args.length == 1 && (args[0].equalsIgnoreCase("-help") || args[0].equalsIgnoreCase("/help"))) {
			System.out.println("java -jar VRPhotoConverter.jar ConversionType StereoLayout Resolution ImageFormat ImageQuality InputDirectory OutputDirectory ConversionSuffix StartNow");
			System.out.println("");
			System.out.println("ConversionType e.g. \"From VR180 to Dual\"");
			System.out.println("StereoLayout e.g. \"Left / Right\"");
			System.out.println("Resolution e.g: ");
			System.out.println("ImageFormat e.g: JPEG");
			System.out.println("ImageQuality e.g.: High");
			System.out.println("InputDirectory");
			System.out.println("OutputDirectory");
			System.out.println("ConversionSuffix");
			System.exit(0);
		}
		Application.startUpApplication(args);
	}
	
}
