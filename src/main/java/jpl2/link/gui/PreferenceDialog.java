package jpl2.link.gui;

import java.awt.Frame;

public class PreferenceDialog {

	public static void showFilePrefs(Frame parent, OpenPsionFileHandler handler) {
		throw new UnsupportedOperationException("[main] issue");
	}
}
