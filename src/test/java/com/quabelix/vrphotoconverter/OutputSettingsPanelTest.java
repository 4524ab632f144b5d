/*
 * Finds the OutputSettingsPanel inside the app's ConverterPanel and collects its combo boxes in
 * component order. The tests then select items and check the Model parameters stored. They rely on
 * this index order: 0 conversion type, 1 field of view, 2 stereo layout, 3 resolution, 4 image
 * format, 5 quality. That order matches the selected-item list checked in StartTest.
 */
package com.quabelix.vrphotoconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quabelix.model.Model;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The output settings as the program's panel stores them.
 */
class OutputSettingsPanelTest {

	@TempDir
	Path home;
	private Model model;
	private List<JComboBox<?>> combos;

	@BeforeEach
	void setUp() {
		var app = Fixtures.app(home);
		model = app.getModel();
		var panel = (ConverterPanel) app.getUserInterface();
		// orElseThrow makes setUp fail at once if the settings panel is not a direct child.
		var settings = (OutputSettingsPanel) Arrays.stream(panel.getComponents()).filter(c -> c instanceof OutputSettingsPanel).findFirst().orElseThrow();
		// The list keeps getComponents order, which is what gives each combo its fixed index.
		combos = Arrays.stream(settings.getComponents()).filter(c -> c instanceof JComboBox).<JComboBox<?>>map(c -> (JComboBox<?>) c).toList();
	}

	private JComboBox<?> combo(int index) {
		return combos.get(index);
	}

	/**
	 * Copies the combo's items into a list so a whole resolution list can be compared in one
	 * assertion.
	 */
	private List<Object> items(JComboBox<?> combo) {
		return IntStream.range(0, combo.getItemCount()).mapToObj(combo::getItemAt).map(Object.class::cast).toList();
	}

	@Test
	void eachChoiceIsStoredAsTheParameterOfItsName() {
		combo(4).setSelectedItem("PNG");
		combo(5).setSelectedItem("Low");
		combo(1).setSelectedItem("360° Photo");
		assertEquals("PNG", model.getParam("ImageFormat"));
		assertEquals("Low", model.getParam("ImageQuality"));
		assertEquals("360° Photo", model.getParam("FieldOfView"));
		// After choosing 360°, the second resolution item is "6k - 12288x3072".
		assertEquals("6k - 12288x3072", combo(3).getItemAt(1));
		combo(2).setSelectedItem("Top / Bottom");
		assertEquals("Top / Bottom", model.getParam("StereoLayout"));
		// Top / Bottom replaces the resolution list with square sizes, starting with "Optimal for
		// input".
		assertEquals(List.of("Optimal for input", "6k - 6144x6144", "4k - 4096x4096", "2k - 2048x2048", "1k - 1024x1024"), items(combo(3)));
	}

	@Test
	void topBottomAfterAnInstaSizeKeepsStoringTheSettings() {
		// An Insta size is chosen first, then Top / Bottom replaces the list that held it.
		combo(3).setSelectedItem("Insta - 1080 x 608");
		assertEquals("Insta - 1080 x 608", model.getParam("Resolution"));
		combo(2).setSelectedItem("Top / Bottom");
		combo(0).setSelectedItem("From VR to flat view");
		assertEquals("From VR to flat view", model.getParam("ConversionType"));
		// The stored Resolution must follow the combo's new selection, even after a later change
		// of conversion type, and it must no longer be an Insta size.
		assertEquals(combo(3).getSelectedItem(), model.getParam("Resolution"));
		assertFalse(model.getParam("Resolution").contains("Insta"));
	}
}
