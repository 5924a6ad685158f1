/*
 * Stand-in for the outside GIFEncoder class that convert/ImageWriter uses to write GIF files.
 * It hands the work on to the JDK's ImageIO GIF writer.
 */
package external;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class GIFEncoder {

	private final BufferedImage image;

	public GIFEncoder(Image img) throws AWTException {
		if (img instanceof BufferedImage) {
			image = (BufferedImage) img;
			return;
		}
		int w = img.getWidth(null), h = img.getHeight(null);
		if (w < 0 || h < 0)
			throw new AWTException("Image size not known");
		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
	}

	public void Write(OutputStream out) throws IOException {
		if (!ImageIO.write(image, "gif", out))
			throw new IOException("No GIF writer");
	}
}
