/*
 * Builds a vertical form of output settings, each control starting from its model parameter and
 * writing back to it: combos on selection, text fields when they lose focus. The resolution
 * choices depend on the field of view and stereo layout, so they are rebuilt whenever either combo
 * fires. The updating flag stops the rebuild's own selection changes from reaching the model and
 * also stops a rebuild from starting another.
 */
package com.quabelix.vrphotoconverter;

import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.FontUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Panel with the output settings of the conversion.
 * Each setting is stored as a parameter of the model.
 */
public final class OutputSettingsPanel extends JPanel {

	private Model model;
	private JComboBox<String> fieldOfViewBox;
	private JComboBox<String> stereoLayoutBox;
	private JComboBox<String> resolutionBox;
	private JTextField outputDirectoryField;
	private boolean updating = false;

	public OutputSettingsPanel(Model model) {
		this.model = model;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 10));

		var label = new JLabel("Output Settings");
		label.setAlignmentX(0.0f);
		add(label);
		add(Box.createVerticalStrut(5));
		add(new JSeparator(SwingConstants.HORIZONTAL));
		add(Box.createVerticalStrut(5));
		add(Box.createVerticalGlue());

		// Only field of view and stereo layout get this listener, since only they change the
		// computed sizes.
		ActionListener refreshListener = ev -> refreshResolutionOptions();
		addSettingCombo("ConversionType", "Conversion Type", "From VR to Dual", "From VR to cross view", "From VR to parallel view", "From VR to flat view");
		fieldOfViewBox = addSettingCombo("FieldOfView", "Field Of View", "180° Photo", "360° Photo");
		fieldOfViewBox.addActionListener(refreshListener);
		stereoLayoutBox = addSettingCombo("StereoLayout", "Stereo Layout", "Left / Right", "Top / Bottom");
		stereoLayoutBox.addActionListener(refreshListener);
		// The combo starts with just the placeholder, so the first rebuild sees one item and
		// restores the saved "Resolution" value instead of an index.
		resolutionBox = addSettingCombo("Resolution", "Resolution", "Optimal for input");
		refreshResolutionOptions();
		addSettingCombo("ImageFormat", "Image Format", "JPEG", "PNG");
		addSettingCombo("ImageQuality", "Image Quality", "High", "Medium", "Low");

		add(new JLabel("Directory"));
		var info = new JLabel("empty = same as input file ");
		FontUtils.makeItalic(info);
		add(info);

		JPanel outputPanel = new JPanel(new BorderLayout(0, 5));
		outputDirectoryField = new JTextField(15);
		outputDirectoryField.setText(model.getParam("OutputDirectory"));
		outputDirectoryField.setMaximumSize(new Dimension(Integer.MAX_VALUE, outputDirectoryField.getPreferredSize().height));
		// Typed text reaches the model only when focus leaves the field.
		outputDirectoryField.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent fe) {
				model.setParam("OutputDirectory", outputDirectoryField.getText());
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		});
		// The action is looked up by name in the model's action context; blanking its text leaves
		// only whatever icon the action carries.
		var chooseOutputDirButton = new JButton(model.getActionContext().getAction("ChooseOutputDirectory", () -> chooseOutputDirectory()));
		chooseOutputDirButton.setText("");
		outputPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, outputDirectoryField.getPreferredSize().height));
		outputPanel.setPreferredSize(new Dimension(outputDirectoryField.getPreferredSize().width, outputDirectoryField.getPreferredSize().height));
		outputPanel.add(outputDirectoryField, BorderLayout.CENTER);
		outputPanel.add(chooseOutputDirButton, BorderLayout.EAST);
		outputPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(outputPanel);
		add(Box.createVerticalStrut(5));
		add(Box.createVerticalGlue());

		add(new JLabel("File Suffix"));
		var suffixField = new JTextField(15);
		suffixField.setText(model.getParam("ConversionSuffix"));
		suffixField.setMaximumSize(new Dimension(Integer.MAX_VALUE, suffixField.getPreferredSize().height));
		suffixField.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent fe) {
				model.setParam("ConversionSuffix", suffixField.getText());
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		});
		suffixField.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(suffixField);
		add(Box.createVerticalStrut(5));
		add(Box.createVerticalGlue());
	}
	
	private JComboBox<String> addSettingCombo(String paramName, String title, String... options) {
		var inputLabel = new JLabel(" " + title);
		inputLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(inputLabel);
		JComboBox<String> combo = new JComboBox<>(new DefaultComboBoxModel<>());
		for (var option : options) {
			combo.addItem(option);
		}
		// A stored value that matches no option leaves the uneditable combo on its first option.
		combo.setSelectedItem(model.getParam(paramName));
		EventUtils.onSelect(combo, v -> {
			// Selections made while refreshResolutionOptions rebuilds the items are not written
			// back.
			if (!updating) {
				model.setParam(paramName, v);
			}
		});
		combo.setAlignmentX(Component.LEFT_ALIGNMENT);
		combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, combo.getPreferredSize().height));
		add(combo);
		add(Box.createVerticalStrut(5));
		add(Box.createVerticalGlue());
		return combo;
	}
	
	private void refreshResolutionOptions() {
		if (updating) {
			return;
		}
		updating = true;
		// Layout and field of view are read from the label text: any label containing "bottom"
		// counts as top/bottom, and any containing "180" counts as 180 degrees.
		var isBottom = ((String) stereoLayoutBox.getSelectedItem()).toLowerCase().contains("bottom");
		var is180 = ((String) fieldOfViewBox.getSelectedItem()).contains("180");
		// -1 marks the first build, when only the placeholder exists; later rebuilds keep the
		// position of the previous choice.
		int resolutionIndex = resolutionBox.getItemCount() <= 1 ? -1 : resolutionBox.getSelectedIndex();
		var resolutionModel = (DefaultComboBoxModel<String>) resolutionBox.getModel();
		resolutionModel.removeAllElements();
		resolutionModel.addElement("Optimal for input");
		String[] sizeLabels = {"6k", "4k", "2k", "1k"};
		int[] eyeSizes = {3072, 2048, 1024, 512};
		for (int i = 0; i < sizeLabels.length; i++) {
			// Worked example for 4k: left/right 180 gives 2048*2*1 = 4096 x 2048, and top/bottom
			// 360 gives 2048*1*2 = 4096 x 2048*2 = 4096.
			int width = eyeSizes[i] * (isBottom ? 1 : 2) * (is180 ? 1 : 2);
			int height = eyeSizes[i] * (isBottom ? 2 : 1);
			resolutionModel.addElement(sizeLabels[i] + " - " + width + "x" + height);
		}
		// The two Insta sizes exist only for side-by-side layouts, so the list holds 7 items for
		// left/right and 5 for top/bottom.
		if (!isBottom) {
			resolutionModel.addElement("Insta - 1080 x 608");
			resolutionModel.addElement("Insta portrait - 1080 x 1350");
		}
		if (resolutionIndex == -1) {
			resolutionBox.setSelectedItem(this.model.getParam("Resolution"));
		} else {
			// The index is clamped to the new size: index 6 (an Insta size) becomes 4 ("1k") after
			// switching to top/bottom.
			resolutionBox.setSelectedIndex(Math.min(resolutionIndex, resolutionModel.getSize() - 1));
		}
		updating = false;
		// The model is written here, after the flag is cleared, because the combo's own listener
		// skipped every change made during the rebuild.
		this.model.setParam("Resolution", (String) resolutionBox.getSelectedItem());
	}

	/**
	 * Returns true when the chooser gave back a directory, after putting its path in the text
	 * field and the model, and false when it gave back null.
	 */
	public boolean chooseOutputDirectory() {
		String lastOutputDirectory = model.getParam("OutputDirectory");
		JFileChooser fileChooser = JFileChooserUtils.showFileChooser(model, true, false, new String[0], "Output directory", new File(lastOutputDirectory));
		if (fileChooser != null) {
			String outputDir = fileChooser.getSelectedFile().getAbsolutePath();
			outputDirectoryField.setText(outputDir);
			model.setParam("OutputDirectory", outputDir);
		}
		return fileChooser != null;
	}

}
