/*
 * Reads and writes an embedded object made of up to three optional parts: a display block, an icon
 * block and an embedded document. The stream begins with a count byte, then one id and
 * absolute-offset pair per part, and each part's body lives at its offset. Reading jumps to each
 * offset and back again. Writing lays down every id with a placeholder offset first, then writes
 * the bodies and patches each placeholder with where its body starts.
 */
package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;
import jpl2.documents.EmbeddedDocument;

public class EmbeddedObjectSection
{
	private ObjectDisplay display = null;
	private ObjectIcon icon = null;
	private EmbeddedDocument doc = null;


	public EmbeddedObjectSection()
	{
	}


	public EmbeddedObjectSection(Data data)
		throws IOException
	{
		// The count byte is twice the number of parts, so the loop steps by 2; for example, a byte
		// of 6 gives three id and offset pairs.
		int len = data.readUnsignedByte();
		for (int i=0; i<len; i+=2)
		{
			int id = data.readInt();
			int sectionOffset = data.readInt();

			// Saves the position after the pair so the next pair is read from there once this body
			// is parsed; an unknown id is jumped to and back without reading anything.
			int offset = data.getOffset();

			data.setOffset(sectionOffset);

			switch (id)
			{
				case 268435780:
				{
					// The document body is copied from its offset into a separate Data, rewound,
					// and parsed on its own.
					Data embeddedData = new Data(data.length());
					embeddedData.write(data.getBuffer(), data.getOffset(), data.length());
					embeddedData.reset();
					doc = new EmbeddedDocument(embeddedData);
				}
					break;

				case 268435782:
					display = new ObjectDisplay(data);
					break;

				case 268435754:
					icon = new ObjectIcon(data);
					break;
			}

			data.setOffset(offset);
		}
	}


	public EmbeddedDocument getDocument()
		{ return doc;}


	public void setDocument(EmbeddedDocument doc)
		{ this.doc = doc; }



	public void toData(Data data)
		throws IOException
	{
		int len = 0;

		if (display != null)
			len++;
		if (icon != null)
			len++;
		if (doc != null)
			len++;

		// Writes twice the part count to match the reader's stride, so display plus doc gives 4.
		data.writeByte(len*2);

		int displayOffsetOffset = -1;
		int iconOffsetOffset = -1;
		int docOffsetOffset = -1;

		if (display != null)
		{
			data.writeInt(268435782);
			// Position of the four-byte placeholder, patched below once the body's position is
			// known.
			displayOffsetOffset = data.getOffset();
			data.skipBytes(4);
		}
		if (icon != null)
		{
			data.writeInt(268435754);
			iconOffsetOffset = data.getOffset();
			data.skipBytes(4);
		}
		if (doc != null)
		{
			data.writeInt(268435780);
			docOffsetOffset = data.getOffset();
			data.skipBytes(4);
		}


		if (display != null)
		{
			// Jumps back to the placeholder, stores where this body starts, returns, then writes
			// the body; bodies follow in the same display, icon, doc order as the headers.
			int offset = data.getOffset();
			data.setOffset(displayOffsetOffset);
			data.writeInt(offset);
			data.setOffset(offset);

			display.toData(data);
		}
		if (icon != null)
		{
			int offset = data.getOffset();
			data.setOffset(iconOffsetOffset);
			data.writeInt(offset);
			data.setOffset(offset);

			icon.toData(data);
		}
		if (doc != null)
		{
			int offset = data.getOffset();
			data.setOffset(docOffsetOffset);
			data.writeInt(offset);
			data.setOffset(offset);

			// The document is serialized into its own Data first and then appended whole.
			Data docData = new Data();
			doc.toData(docData);
			docData.reset();
			data.append(docData);
		}
	}


	private class ObjectDisplay
	{
		public boolean iconified = false;
		public int width = -1;
		public int height = -1;

		public ObjectDisplay()
		{
		}

		public ObjectDisplay(Data data)
			throws IOException
		{
			// A zero byte means iconified, and toData writes 0 for true, so the flag round-trips;
			// the trailing four bytes are skipped here and written back as zero.
			iconified = (data.readUnsignedByte() == 0);
			width = data.readInt();
			height = data.readInt();
			data.skipBytes(4);
		}

		public void toData(Data data)
			throws IOException
		{
			data.writeByte((iconified?0:1));
			data.writeInt(width);
			data.writeInt(height);
			data.writeInt(0);
		}


		public boolean isIconified()
			{ return iconified; }


		public void setIconified(boolean iconified)
			{ this.iconified = iconified; }

		public int getWidth()
			{ return width; }


		public void setWidth(int width)
			{ this.width = width; }

		public int getHeight()
			{ return height; }


		public void setHeight(int height)
			{ this.height = height; }
	}


	private class ObjectIcon
	{
		public String appName = null;
		public int width = -1;
		public int height = -1;

		public ObjectIcon(Data data)
			throws IOException
		{
			appName = data.readSpecialString();
			width = data.readInt();
			height = data.readInt();
		}

		public void toData(Data data)
			throws IOException
		{
			data.writeSpecialString(appName);
			data.writeInt(width);
			data.writeInt(height);
		}


		public String getAppName()
			{ return appName; }


		public void setAppName(String name)
			{ appName = name; }

		public int getWidth()
			{ return width; }


		public void setWidth(int width)
			{ this.width = width; }

		public int getHeight()
			{ return height; }


		public void setHeight(int height)
			{ this.height = height; }
	}
}
