/*
 * Reads and writes a sketch section: nine 16-bit values (display size, picture offset, form
 * offset, form size and one ignored), a paint data block, two 16-bit magnifications and four
 * 32-bit cut values. The paint data reader can stop before the end of its stored length, so the
 * constructor reseeks past the block using the length at its start. toData writes the same fields
 * in the same order, with 0 in the ignored slot. getImage draws the paint data picture on a white
 * canvas the size of the display, using only the display size and the picture offset.
 */
package jpl2.documents.sections;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import jpl2.common.Data;

/**
 * The Sketch section: the picture's paint data and how it is laid out on the display.
 */
public class SketchSection implements Section {
	public static final int ID = 0x1000007D;

	private int displayWidth;
	private int displayHeight;
	private int pictureXOffset;
	private int pictureYOffset;
	private int formXOffset;
	private int formYOffset;
	private int formWidth;
	private int formHeight;
	/**
	 * Sections built from paint data keep these defaults of 1000.
	 */
	private int magnificationX = 1000;
	private int magnificationY = 1000;
	private int cutLeft;
	private int cutRight;
	private int cutTop;
	private int cutBottom;
	private PaintDataSection paintDataSection;

	public SketchSection() {
	}

	public SketchSection(Data data) throws IOException {
		displayWidth = data.readUnsignedShort();
		displayHeight = data.readUnsignedShort();
		pictureXOffset = data.readUnsignedShort();
		pictureYOffset = data.readUnsignedShort();
		formXOffset = data.readUnsignedShort();
		formYOffset = data.readUnsignedShort();
		formWidth = data.readUnsignedShort();
		formHeight = data.readUnsignedShort();
		// Read and ignored; toData writes 0 in its place.
		data.readUnsignedShort();

		// The paint data leaves the offset where its pixels ended: its first long is its length
		int start = data.getOffset();
		// The length is peeked and the offset rewound so PaintDataSection reads its block from its
		// own start.
		int length = data.readInt();
		data.setOffset(start);
		paintDataSection = new PaintDataSection(data);
		// Skips to the end of the block by its stored length, e.g. a start of 18 and a length of
		// 500 put the magnifications at 518.
		data.setOffset(start + length);

		magnificationX = data.readUnsignedShort();
		magnificationY = data.readUnsignedShort();
		cutLeft = data.readInt();
		cutRight = data.readInt();
		cutTop = data.readInt();
		cutBottom = data.readInt();
	}

	/**
	 * Offsets, form, magnification and cut values keep their field defaults.
	 */
	public SketchSection(PaintDataSection paintData, int width, int height) {
		paintDataSection = paintData;
		displayWidth = width;
		displayHeight = height;
	}

	/**
	 * The display: white, with the picture drawn at its offsets.
	 */
	public BufferedImage getImage() {
		// The display size must be positive, as BufferedImage throws IllegalArgumentException
		// otherwise; parts of the picture beyond the display are clipped.
		BufferedImage image = new BufferedImage(displayWidth, displayHeight, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.white);
		// White fills the display where the picture does not reach.
		g.fillRect(0, 0, displayWidth, displayHeight);
		g.drawImage(paintDataSection.getImage(), pictureXOffset, pictureYOffset, null);
		// Releases the Graphics taken from the image.
		g.dispose();
		return image;
	}

	public PaintDataSection getPaintDataSection() {
		return paintDataSection;
	}

	public void setPaintDataSection(PaintDataSection paintDataSection) {
		this.paintDataSection = paintDataSection;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public int getPictureXOffset() {
		return pictureXOffset;
	}

	public void setPictureXOffset(int pictureXOffset) {
		this.pictureXOffset = pictureXOffset;
	}

	public int getPictureYOffset() {
		return pictureYOffset;
	}

	public void setPictureYOffset(int pictureYOffset) {
		this.pictureYOffset = pictureYOffset;
	}

	public int getFormXOffset() {
		return formXOffset;
	}

	public void setFormXOffset(int formXOffset) {
		this.formXOffset = formXOffset;
	}

	public int getFormYOffset() {
		return formYOffset;
	}

	public void setFormYOffset(int formYOffset) {
		this.formYOffset = formYOffset;
	}

	public int getFormWidth() {
		return formWidth;
	}

	public void setFormWidth(int formWidth) {
		this.formWidth = formWidth;
	}

	public int getFormHeight() {
		return formHeight;
	}

	public void setFormHeight(int formHeight) {
		this.formHeight = formHeight;
	}

	public int getMagnificationX() {
		return magnificationX;
	}

	public void setMagnificationX(int magnificationX) {
		this.magnificationX = magnificationX;
	}

	public int getMagnificationY() {
		return magnificationY;
	}

	public void setMagnificationY(int magnificationY) {
		this.magnificationY = magnificationY;
	}

	public int getCutLeft() {
		return cutLeft;
	}

	public void setCutLeft(int cutLeft) {
		this.cutLeft = cutLeft;
	}

	public int getCutRight() {
		return cutRight;
	}

	public void setCutRight(int cutRight) {
		this.cutRight = cutRight;
	}

	public int getCutTop() {
		return cutTop;
	}

	public void setCutTop(int cutTop) {
		this.cutTop = cutTop;
	}

	public int getCutBottom() {
		return cutBottom;
	}

	public void setCutBottom(int cutBottom) {
		this.cutBottom = cutBottom;
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		data.writeShort(displayWidth);
		data.writeShort(displayHeight);
		data.writeShort(pictureXOffset);
		data.writeShort(pictureYOffset);
		data.writeShort(formXOffset);
		data.writeShort(formYOffset);
		data.writeShort(formWidth);
		data.writeShort(formHeight);
		data.writeShort(0);
		// Needs a paint data section; the no-argument constructor leaves it null, so one must be
		// set before writing.
		paintDataSection.toData(data);
		data.writeShort(magnificationX);
		data.writeShort(magnificationY);
		data.writeInt(cutLeft);
		data.writeInt(cutRight);
		data.writeInt(cutTop);
		data.writeInt(cutBottom);
	}
}
