package jpl2.documents.sections;

import java.awt.image.BufferedImage;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jpl2.common.Data;
import jpl2.documents.xml.XMLUtil;

/**
 * <p>
 * PaintDataSection holds the data for a paint/sketch or embedded screenshots.
 * </p>
 */

public class PaintDataSection
{
	private static byte[] red = PsionPalette.RED;
	private static byte[] green = PsionPalette.GREEN;
	private static byte[] blue = PsionPalette.BLUE;

	private BufferedImage image = null;
	private boolean color = false;
	private int bpp = 0;


	/**
	 * Create a new, empty paint data
	 *
	 * @param width -- width of the image
	 * @param height -- height of the image
	 */

	public PaintDataSection(int width, int height)
	{
		PsionPalette.initPalette();
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}


	/**
	 * Create an embedded screenshot from a Java screenshot.  The record is always
	 * written as 8 bit
	 *
	 * @param image -- the image to embed
	 */

	public PaintDataSection(BufferedImage image)
	{
		PsionPalette.initPalette();

		this.image = image;
		int width = image.getWidth();
		int height = image.getHeight();

		int[] pixels = new int[width*height];
		image.getRGB(0, 0, width, height, pixels, 0, width);

		byte[] indexPixels = getPixels();
		for (int i=0; i<indexPixels.length; i++)
			pixels[i] = PsionPalette.getRGB(0xFF & indexPixels[i]);

		this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		this.image.setRGB(0, 0, width, height, pixels, 0, width);

		color = true;
		bpp = 8;
	}


	/**
	 * Read the PaintDataSection from the stream
	 *
	 * @param data -- the data stream to read from
	 */

	public PaintDataSection(Data data)
		throws IOException
	{
		int offset = data.getOffset();
		int dataLength = data.readInt();
		int dataOffset = data.readInt();
		int width = data.readInt();
		int height = data.readInt();
		data.readInt();
		data.readInt();
		int bitsPerPixel = data.readInt();
		int color = data.readInt();
		data.readInt();
		int encoding = data.readInt();
		this.color = (color!=0);
		bpp = bitsPerPixel;

		data.setOffset(offset+dataOffset);

		PsionPalette.initPalette();
		image = readPixels(data, dataLength - dataOffset, width, height, encoding==1, bitsPerPixel, color==1);
	}


	/**
	 * Get the embedded screenshot as a Java screenshot
	 *
	 * @return a BufferedImage with the screenshot
	 */

	public BufferedImage getImage()
		{ return image; }


	/**
	 * Is the embedded screenshot a color one?
	 *
	 * @return true if color, otherwise false
	 */

	public boolean isColor()
		{ return color; }


	/**
	 * Set whether or not color is used.
	 *
	 * @param color -- true for color, otherwise black and white
	 */

	public void setColor(boolean color)
		{ this.color = color; }


	/**
	 * How many bits per pixel does the screen save.
	 *
	 * @return the number of bits per pixel
	 */

	public int getBitsPerPixel()
		{ return bpp; }


	/**
	 * Set the number of bits per pixel.
	 *
	 */

	public void setBitsPerPixel(int bpp)
		{ this.bpp = bpp; }


	/**
	 * The width of the screenshot
	 *
	 * @return width in pixels
	 */

	public int getWidth()
		{ return image.getWidth(); }


	/**
	 * The height of the screenshot
	 *
	 * @return height in pixels
	 */

	public int getHeight()
		{ return image.getHeight(); }


	/**
	 * Convert a Psion palette index into a RGB value
	 *
	 * @param pixel -- the 8 bit index
	 * @return the 32 bit RGB
	 */

	private static int convertPixel(int pixel)
		{ return 0xFF000000|((0xFF&red[pixel])<<16)|((0xFF&green[pixel])<<8)|((0xFF&blue[pixel])); }


	/**
	 * Convert a grayscale value to 32 bit RGB
	 *
	 * @param gray -- the grayscale value
	 * @return the 32 bit RGB value
	 */

	private static int grayscalePixel(int gray)
		{ return 0xFF000000|(gray<<16)|(gray<<8)|(gray); }


  /**
    * Unpack a pixel or pixels to the pixels array
    *
    * @return the position after the unpacked pixels
    */

  private static int unpack(int packedPixel, int[] pixels, int pos, int bpp)
	{
		switch (bpp)
		{
			case 1:
				 for (int i=0; i<8; i++)
				 {
					int pixel = (packedPixel&1)*255;
					pixels[pos++] = grayscalePixel(pixel);

					packedPixel >>= 1;
				 }
				break;

			case 2:
				 for (int i=0; i<4; i++)
				 {
					int pixel = (packedPixel&3)*255/3;
					pixels[pos++] = grayscalePixel(pixel);

					packedPixel >>= 2;
				 }
				break;

			case 8:
				pixels[pos++] = convertPixel(packedPixel);
				break;
		 }

		 return pos;
	}


	/**
	 * Read the pixel array
	 *
	 * @param data -- the stream to read from
	 * @param length -- the length of the array
	 * @param width -- the width of the image
	 * @param height -- the height of the image
	 * @param rle -- is the array run length encoded
	 * @param bitsPerPixel -- the number of bits that make up a pixel
	 * @param color -- is a color saved
	 * @return the decoded BufferedImage
	 */

	private static BufferedImage readPixels(Data data, int length, int width, int height, boolean rle, int bitsPerPixel, boolean color)
		throws IOException
	{
		if (width <= 0 || height <= 0 || bitsPerPixel <= 0 || bitsPerPixel > 8 || length < 0)
			throw new IOException("Invalid image header");

		BufferedImage image;

		int pixelsPerByte = 8/bitsPerPixel;		// 8, 4 or 1 pixels per byte

		if (rle)
		{
			boolean done = false;
			int totalLength = length + data.getOffset();
			int originalOffset = data.getOffset();

			// Find out the length of the pixel array

			long numBytes = 0;
			while (!done && data.getOffset() < totalLength)
			{
				int marker = data.readUnsignedByte();
				if (marker < 128)
				{
					data.skipBytes(1);
					numBytes += (marker+1);
				}
				else
				{
					int n = 256 - marker;
					data.skipBytes(n);
					numBytes += n;
				}
			}

			// Unpack the pixel array

			int[] pixels = allocatePixels(numBytes, pixelsPerByte, width, height);
			int lineLength = pixels.length/height;

			done = false;
			data.setOffset(originalOffset);
			int pixelsOffset = 0;

			while (!done && data.getOffset() < totalLength)
			{
				int marker = data.readUnsignedByte();
				if (marker < 128)
				{
					int pixel = data.readUnsignedByte();
					for (int i=0; i<=marker; i++)
						pixelsOffset = unpack(pixel, pixels, pixelsOffset, bitsPerPixel);
				}
				else
				{
					for (int i=0; i<256-marker; i++)
					{
						int pixel = data.readUnsignedByte();
						pixelsOffset = unpack(pixel, pixels, pixelsOffset, bitsPerPixel);
					}
				}
			}

			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, width, height, pixels, 0, lineLength);
		}
		else
		{
			// All the pixels are stored -- no need to examine the record

			int[] pixels = allocatePixels(length, pixelsPerByte, width, height);
			int lineLength = pixels.length/height;

			int pixelsOffset = 0;
			for (int i=0; i<length; i++)
			{
				int pixel = data.readUnsignedByte();
				pixelsOffset = unpack(pixel, pixels, pixelsOffset, bitsPerPixel);
			}

			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, width, height, pixels, 0, lineLength);
		}

		return image;
	}


	/**
	 * Allocate the pixel array for the given amount of pixel data
	 *
	 * @return an array holding every pixel of the data
	 */

	private static int[] allocatePixels(long numBytes, int pixelsPerByte, int width, int height)
		throws IOException
	{
		long numPixels = numBytes*pixelsPerByte;
		if (numPixels > Integer.MAX_VALUE || numPixels/height < width)
			throw new IOException("Pixel data does not match image size");

		return new int[(int)numPixels];
	}


	public String getPixelsGZIP()
	{
		try
		{
			byte[] pixels = getPixels();
System.out.println(pixels.length);
			 ByteArrayOutputStream bytesout = new ByteArrayOutputStream();

			 OutputStream out = new GZIPOutputStream(bytesout);
			 out.write(pixels);
			 out.flush();
			 out.close();

			 bytesout.flush();
			 bytesout.close();

			byte[] bytes = bytesout.toByteArray();
System.out.println(bytes.length);

			String b64 = XMLUtil.toBase64(bytes);

System.out.println(b64);
			return b64;
		}
		catch (Exception ex)
		{
			return null;
		}
	}


	public void setPixelsGZIP(String pixels)
	{
		try
		{
			byte[] bytes = XMLUtil.fromBase64(pixels);
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bytes = new byte[4096];
			int n = 0;
			while ((n=in.read(bytes))!=-1)
				out.write(bytes, 0, n);

			setPixels(out.toByteArray());

  		}
		catch (Exception ex)
		{
 		 }
	}


	/**
	 * Get the image pixels
	 *
	 * @return the pixel array
	 */

	private byte[] getPixels()
	{
		if (image == null)
			return null;

		int width = image.getWidth();
		int height = image.getHeight();

		PsionPalette.initPalette();

		int[] pixels = new int[width*height];
		image.getRGB(0, 0, width, height, pixels, 0, width);

        HashMap<Integer, Byte> rgbMap = new HashMap<>();
 		byte[] bytes = new byte[width*height];

		for (int i=0; i<pixels.length; i++)
        {
            Integer rgb = new Integer(pixels[i]);
            Byte index = rgbMap.get(rgb);
            if (index == null)
            {
                index = new Byte((byte)PsionPalette.getIndex(rgb.intValue()));
                rgbMap.put(rgb, index);
            }

            bytes[i] = index;
         }

		return bytes;
	}


	/**
	 * Set the image pixels
	 *
	 * @param bytes -- the pixel array
	 */


	private void setPixels(byte[] bytes)
	{
		if (image == null)
			return;

		int[] pixels = new int[bytes.length];
		for (int i=0; i<bytes.length; i++)
			pixels[i] = PsionPalette.getRGB(0xff&bytes[i]);

		int width = image.getWidth();
		int height = image.getHeight();

		image.setRGB(0, 0, width, height, pixels, 0, width);
	}


	/**
	 * Write the PaintDataSection to the stream
	 *
	 * @param data -- the stream to write to
	 */

	public void toData(Data data)
		throws IOException
	{
		int width = image.getWidth();
		int height = image.getHeight();
		byte[] bytes = getPixels();

		write(width, height, bytes, data);
	}


	/**
	 * Write an image to the stream
	 *
	 * @param width -- the width of the image
	 * @param height -- the height of the image
	 * @param pixels -- the palette indices of the pixels
	 * @param data -- the stream to write to
	 */

	public static void write(int width, int height, byte[] pixels, Data data)
		throws IOException
	{
		// Scanline length is padded to a multiplier of 4

		int lineLength = width%4!=0?(width/4)*4+4:width;

		// The pixels are compressed using run-length-encoding

		byte[] compressed = compress(pixels, width, height, lineLength);

		// And we append the compressed pixels to the end

		data.writeInt(40+compressed.length);	// total section length
		data.writeInt(40);					// offset
		data.writeInt(width);
		data.writeInt(height);
		data.writeInt(0);					// color planes (not used)
		data.writeInt(0);					// color depth (not used)
		data.writeInt(8);					// bits per pixel
		data.writeInt(1);					// color (true)
		data.writeInt(0);
		data.writeInt(1);					// encoding (encoded)

		data.write(compressed);
	}


	private static void outputSingles(Vector singles, ByteArrayOutputStream out)
		throws IOException
	{
		// Write the collected single pixels as one literal run

		int marker = 256-singles.size();

		out.write(marker);			// marker

		for (int i=0; i<singles.size(); i++)
		{
			int[] pix = (int[])singles.elementAt(i);		// pix is set of pixels
			int p = pix[0];								// pix[0] is the pixel value

			out.write(p);	// palette index
		}

		singles.removeAllElements();
	}



	private static byte[] compress(byte[] pixels, int width, int height, int lineLength)
		throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Group each line into runs of equal pixels

		Vector line;
		int count, prev, p;

		for (int i=0; i<pixels.length; i+=width)
		{
			line = new Vector(lineLength);
			count = 1;
			prev = -1;

			for (int j=0; j<lineLength; j++)
			{
				p = (j<width?(0xFF&pixels[i+j]):(0xFF&pixels[i+width-1]));
				if (p == prev)
				{
					// Duplicate color

					count++;
					if (count > 127)
					{
						// If we reach the run limit insert entry and reset

						line.addElement(new int[]{prev, count});
						count = 0;
						prev = -1;
					}
				}
				else
				{
					// Different color

					if (prev != -1)
					{
						// The previous color doesn't match the current one
						// anymore, so we insert an entry in the line Vector

						line.addElement(new int[]{prev, count});
						count = 1;
					}
				}

				// Remember the current pixel, unless a full run was just
				// flushed, in which case counting starts anew

				if (count != 0)
					prev = p;
				else
					count = 1;
			}

			// Add last pixel

			if (prev!=-1 && count!=0)
			{
				line.addElement(new int[]{prev, count});
			}

			// Write the runs of the line to the buffer

			Vector singles = new Vector();	// collects <128 1-count pixels
			for (int j=0; j<line.size(); j++)
			{
				int pix[] = (int[])line.elementAt(j);	// pix is set of pixels
				p = pix[0];						// pix[0] is the pixel value
				count = pix[1];				// pix[1] is the pixel count

				// Collect 1-pixel runs to be written as a literal run

				if (count == 1)
				{
					singles.addElement(pix);
					if (singles.size() >= 127)
						outputSingles(singles, out);
				}
				else
				{
					// Flush any collected singles before outputting the run

					if (singles.size() != 0)
						outputSingles(singles, out);

					int marker = count-1;
					out.write(marker);	// count (7 bits)
					out.write(p);	// palette index
				}
			}

			if (singles.size() != 0)
				outputSingles(singles, out);
		}

		out.flush();
		out.close();

		return out.toByteArray();
	}


	/**
	 * Sets up an XMLEncoder for PaintDataSection
	 *
	 * @param enc -- XMLEncoder to setup
	 */

	public static void setupEncoder(Encoder enc)
	{
		enc.setPersistenceDelegate(PaintDataSection.class, new DefaultPersistenceDelegate(new String[]{"width", "height"}));
	}
}
