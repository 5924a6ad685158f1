package jpl2.documents.sections;

public final class PsionPalette {

	public static final byte[] RED = new byte[256];
	public static final byte[] GREEN = new byte[256];
	public static final byte[] BLUE = new byte[256];

	public static void initPalette() {
		throw new UnsupportedOperationException("[sketch] issue");
	}

	public static int getRGB(int index) {
		throw new UnsupportedOperationException("[sketch] issue");
	}

	public static int getIndex(int rgb) {
		throw new UnsupportedOperationException("[sketch] issue");
	}
}
