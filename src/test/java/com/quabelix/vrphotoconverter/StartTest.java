/*
 * Runs VRPhotoConverter.main as users do, with user.home pointed at a temporary directory. The
 * opened frame is found by comparing Frame.getFrames before and after the call. The tests check
 * the window's title, menu and combo selections for given arguments, the -help text printed by a
 * separate JVM, and a run that converts an input directory's photos.
 */
package com.quabelix.vrphotoconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program started as its users start it.
 */
class StartTest {

	@TempDir
	Path home;

	/** Starts the program and returns the frame it opened. */
	private JFrame start(String... args) throws Exception {
		// Points user.home at the temporary directory so the program's own folder, with its sample
		// photo, is created there.
		System.setProperty("user.home", home.toString());
		// Frames that already exist are kept so that only the frame this call opens is returned.
		List<Frame> before = new ArrayList<>(Arrays.asList(Frame.getFrames()));
		VRPhotoConverter.main(args);
		// An empty task run with invokeAndWait returns only after the events queued before it, so
		// the frame exists by then.
		SwingUtilities.invokeAndWait(() -> { });
		return (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> !before.contains(f)).findFirst().orElseThrow();
	}

	@Test
	void startOpensTheWindowWithTheCommandLineSettings() throws Exception {
		// Two arguments set the conversion type and the layout. The other combos keep the defaults
		// listed below.
		JFrame frame = start("From VR to cross view", "Top / Bottom");
		assertEquals("VR Photo Converter", frame.getTitle());
		assertEquals("Help", frame.getJMenuBar().getMenu(0).getText());
		var panel = (ConverterPanel) frame.getContentPane();
		var settings = (OutputSettingsPanel) Arrays.stream(panel.getComponents()).filter(c -> c instanceof OutputSettingsPanel).findFirst().orElseThrow();
		var combos = Arrays.stream(settings.getComponents()).filter(c -> c instanceof JComboBox).map(c -> ((JComboBox<?>) c).getSelectedItem()).toList();
		assertEquals(List.of("From VR to cross view", "180° Photo", "Top / Bottom", "Optimal for input", "JPEG", "High"), combos);
		assertTrue(new File(home.toFile(), "VRPhotoConverter/Bangkok-VR180.jpg").isFile());
		frame.dispose();
	}

	@Test
	void helpPrintsTheUsageAndExits() throws Exception {
		// -help runs in its own JVM on the same class path, so the expected exit ends that process
		// and not the test run; exit code 0 is required.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), VRPhotoConverter.class.getName(), "-help").start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor());
		assertTrue(out.startsWith("java -jar VRPhotoConverter.jar ConversionType StereoLayout"), out);
	}

	@Test
	void startNowConvertsThePhotosOfTheInputDirectory() throws Exception {
		Path in = Files.createDirectories(home.resolve("in"));
		Path out = home.resolve("out");
		Fixtures.widePhoto(in, "a.jpg");
		Fixtures.widePhoto(in, "b.JPEG");
		Files.writeString(in.resolve("notes.txt"), "not a photo");
		// Arguments in order: conversion type, layout, resolution, format, quality, input and
		// output directories, an empty suffix and "true".
		JFrame frame = start("From VR to parallel view", "Left / Right", "Optimal for input", "PNG", "High",
				in.toString(), out.toString(), "", "true");
		// Polls every 50 ms, for at most 10 s, until the output directory holds two entries. A
		// further 200 ms then lets the writing end.
		for (int i = 0; i < 200 && (!Files.isDirectory(out) || out.toFile().list().length < 2); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		// notes.txt is skipped, b.JPEG is accepted with its upper-case extension, and the empty
		// suffix becomes the layout and view parts.
		assertEquals(List.of("a-LR-180.png", "b-LR-180.png"), Arrays.stream(out.toFile().list()).sorted().toList());
		// Packed before the list is shown, so the window opens at its usual size
		JFrame plain = start();
		// A plain start gives the reference window size for the comparison.
		assertEquals(plain.getSize(), frame.getSize());
		plain.dispose();
		frame.dispose();
	}
}
