/*
 * Holds a page layout as a fixed sequence: seven ints for numbering and margins, a header block, a
 * footer block, then an id, the page width and the page height. The reading constructor and toData
 * walk exactly this order, so a field added to one must be added to the other in the same place.
 * The no-arg constructor keeps the field defaults and creates an empty header and footer.
 */
package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

public class PageLayoutSection
	implements Section
{
	public static final int ID = 268435717;


	private int firstPageNumber = 1;
	private int headerDistFromTop = 720;
	private int footerDistFromBottom = 432;
	private int leftMarginWidth = 1440;
	private int rightMarginWidth = 1440;
	private int firstLineDistFromTop = 1152;
	private int lastLineDistFromBottom = 1728;
	private int id = 268457727;
	private int pageWidth = 11906;
	private int pageHeight = 16838;
	private Header header;
	private Header footer;


	public PageLayoutSection()
	{
		header = new Header();
		footer = new Header();
	}

	public PageLayoutSection(Data data)
		throws IOException
	{
		firstPageNumber = data.readInt();
		headerDistFromTop = data.readInt();
		footerDistFromBottom = data.readInt();
		leftMarginWidth = data.readInt();
		rightMarginWidth = data.readInt();
		firstLineDistFromTop = data.readInt();
		lastLineDistFromBottom = data.readInt();

		header = new Header(data);
		footer = new Header(data);

		id = data.readInt();
		pageWidth = data.readInt();
		pageHeight = data.readInt();
	}


	/**
	 * Returns the class constant ID, not the id field read from the data.
	 */
	public int getId()
		{ return ID; }


	public void toData(Data data)
		throws IOException
	{
		data.writeInt(firstPageNumber);
		data.writeInt(headerDistFromTop);
		data.writeInt(footerDistFromBottom);
		data.writeInt(leftMarginWidth);
		data.writeInt(rightMarginWidth);
		data.writeInt(firstLineDistFromTop);
		data.writeInt(lastLineDistFromBottom);

		header.toData(data);
		footer.toData(data);

		data.writeInt(id);
		data.writeInt(pageWidth);
		data.writeInt(pageHeight);
	}



	public String toString()
		{ return getClass().getName(); }


	public Header getHeader()
		{ return header; }


	public Header getFooter()
		{ return footer; }


	public static class Header
	{
		private boolean displayOnFirst = false;
		private ParagraphLayoutList paragraphLayoutList = null;
		private CharacterLayoutList characterLayoutList = null;
		private TextEdSection textEdSection = null;

		public Header()
			{}

		public Header(Data data)
			throws IOException
		{
			int hasText = data.readUnsignedByte();
			// Stored as an int where 0 means shown on the first page; toData writes the same
			// mapping back.
			displayOnFirst = data.readInt()==0;
			// The three text parts exist only when the flag byte is nonzero, and must be read in
			// this order.
			if (hasText != 0)
			{
				paragraphLayoutList = new ParagraphLayoutList(data);
				characterLayoutList = new CharacterLayoutList(data);
				textEdSection = new TextEdSection(data);
			}
		}

		public void toData(Data data)
			throws IOException
		{
			// Emptiness is judged by the paragraph list alone, so a Header with that list set must
			// also have the character list and text section set.
			boolean empty = paragraphLayoutList == null;

			data.writeByte(empty?0:1);
			data.writeInt(displayOnFirst?0:1);

			if (!empty)
			{
				paragraphLayoutList.toData(data);
				characterLayoutList.toData(data);
				textEdSection.toData(data);
			}
		}

		/**
		 * Returns null for a header with no text parts, such as one built by the no-arg
		 * constructor.
		 */
		public String getText()
			{ return textEdSection==null?null:textEdSection.getText(); }
	}
}
