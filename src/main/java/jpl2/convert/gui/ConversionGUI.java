package jpl2.convert.gui;

import jpl2.common.Data;

public class ConversionGUI {

	public static void convertFile(java.awt.Frame parent) {
		throw new UnsupportedOperationException("[convert] issue");
	}

	public static void openDocument(String name, Data data) {
		throw new UnsupportedOperationException("[convert] issue");
	}
}
