/*
 * Encodes an AWT image as GIF with the external GIFEncoder, flushes the stream, and rethrows an
 * encoder AWTException as an IOException wrapping it.
 */
package jpl2.convert;

import external.GIFEncoder;

import java.awt.AWTException;
import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

public class ImageWriter {

	public static void writeGIF(Image image, OutputStream ostream)
		throws IOException {
		try {
			GIFEncoder enc = new GIFEncoder(image);
			enc.Write(ostream);
			ostream.flush();
		} catch (AWTException awte) {
			throw new IOException(awte.getMessage(), awte);
		}
	}

}
