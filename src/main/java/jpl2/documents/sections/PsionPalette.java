package jpl2.documents.sections;

/**
 * The EPOC 256-colour palette: a 6x6x6 colour cube split around 40 extra reds, greens, blues
 * and greys.
 */
public final class PsionPalette {

	public static final byte[] RED = new byte[256];
	public static final byte[] GREEN = new byte[256];
	public static final byte[] BLUE = new byte[256];

	// The levels of the 40 entries 0x6C-0x93: greys, reds, greens and blues below 0x80, then
	// blues, greens, reds and greys above it
	private static final int[] LOW = { 0x11, 0x22, 0x44, 0x55, 0x77 };
	private static final int[] HIGH = { 0x88, 0xAA, 0xBB, 0xDD, 0xEE };
	private static final int[][] EXTRA_MASKS = { { 1, 1, 1 }, { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 },
			{ 0, 0, 1 }, { 0, 1, 0 }, { 1, 0, 0 }, { 1, 1, 1 } };

	static {
		initPalette();
	}

	public static synchronized void initPalette() {
		for (int i = 0; i < 108; i++) {
			setCube(i, i);
			setCube(0x94 + i, 108 + i);
		}
		for (int i = 0; i < 40; i++) {
			int[] mask = EXTRA_MASKS[i / 5];
			int level = (i < 20 ? LOW : HIGH)[i % 5];
			RED[0x6C + i] = (byte) (mask[0] * level);
			GREEN[0x6C + i] = (byte) (mask[1] * level);
			BLUE[0x6C + i] = (byte) (mask[2] * level);
		}
	}

	private static void setCube(int index, int cube) {
		RED[index] = (byte) (cube % 6 * 0x33);
		GREEN[index] = (byte) (cube / 6 % 6 * 0x33);
		BLUE[index] = (byte) (cube / 36 * 0x33);
	}

	public static int getRGB(int index) {
		return 0xFF000000 | (0xFF & RED[index]) << 16 | (0xFF & GREEN[index]) << 8 | (0xFF & BLUE[index]);
	}

	/**
	 * The entry nearest to a colour (least squared distance over red, green and blue).
	 */
	public static int getIndex(int rgb) {
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < 256 && bestDistance > 0; i++) {
			int dr = r - (0xFF & RED[i]), dg = g - (0xFF & GREEN[i]), db = b - (0xFF & BLUE[i]);
			int distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance) {
				best = i;
				bestDistance = distance;
			}
		}
		return best;
	}
}
