package jpl2.documents;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jpl2.common.Data;
import jpl2.common.Resources;
import jpl2.documents.sections.PaintDataSection;
import jpl2.link.gui.Images;

/**
 * Wraps all the functionality that the documents can use.
 *
 */
public abstract class StandardPsionDocument implements PsionDocument,
		ImageObserver {
	private DocType docType = null;
	private String name = "document";

	/**
	 * Create a new document from the given <code>Data</code>
	 *
	 * @param d
	 * @param type
	 * @exception IOException
	 */
	public StandardPsionDocument(Data d, DocType type) throws IOException {
		this.docType = new DocType(d);

		if (!this.docType.equals(type)) {
			throw new IOException(Resources
					.translate("@res:exception:DocTypes_don't_match")
					+ this.docType + " != " + type);
		}
	}
	public StandardPsionDocument(DocType docType) {
	    this.docType = docType;
	}
	  public void toData(Data d) throws IOException {
		    docType.toData(d);
	  }
	  public void toXML(OutputStream os) throws IOException {
		  XMLEncoder e = new XMLEncoder(os);
		  DocType.setupEncoder(e);
		  PaintDataSection.setupEncoder(e);
		  e.writeObject(this);
		  e.close();
	  }
	  /**
	   * Reads what toXML writes and nothing else: before decoding, every element, class and
	   * method named in the file is checked, so only this package's documents and sections,
	   * colours, primitives and strings are made, and only their properties and is-getters
	   * are called.
	   */
	  public static PsionDocument fromXML(InputStream is) throws IOException {
		  byte[] xml = is.readAllBytes();
		  try {
			  SAXParserFactory f = SAXParserFactory.newInstance();
			  f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			  f.newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
				  public void startElement(String uri, String local, String qName, Attributes a) throws SAXException {
					  String cls = a.getValue("class"), method = a.getValue("method");
					  if (!qName.matches("java|object|void|array|null|string|char|boolean|byte|short|int|long|float|double")
							  || a.getValue("field") != null || "class".equals(a.getValue("property"))
							  || (method != null && !method.matches("is[A-Z]\\w*"))
							  || (cls != null && !(qName.equals("java") ? cls.equals("java.beans.XMLDecoder")
									  : cls.matches("jpl2\\.documents\\.(sections\\.)?[\\w$]+|java\\.awt\\.Color|boolean|char|byte|short|int|long|float|double")))) {
						  throw new SAXException("Not a document: " + qName + " " + (cls != null ? cls : method));
					  }
				  }
			  });
		  } catch (ParserConfigurationException | SAXException e) {
			  throw new IOException(e.getMessage());
		  }
		  XMLDecoder d = new XMLDecoder(new ByteArrayInputStream(xml));
		  Object obj = d.readObject();
		  if (obj instanceof PsionDocument) return (PsionDocument) obj;
		  return null;
	  }
	/**
	 * Get a <code>String</code> that describes the document type from
	 * <code>uid1</code>, <code>uid2</code> and <code>uid3</code>.
	 *
	 *
	 * @param uid1
	 * @param uid2
	 * @param uid3
	 * @return A descriptive <code>String</code>.
	 */
	public static String getDocTypeString(int uid1, int uid2, int uid3) {
		switch (uid1) {
		case 268435511:
			switch (uid2) {
			case 268435565:
				switch (uid3) {
				case 268435581:
					return "SKETCH";

				case 268435582:
					return "RECORD";

				case 268435583:
					return "WORD";

				case 268435589:
					return "OPL";

				case 268435591:
					return "COMMS";

				case 268435592:
					return "SHEET";

				default:
					return null;
				}

			case 268435522:
				if (uid3 == 0) return "MBM";

				return null;

			case 268435821:
				if (uid3 == 268435591) return "COMMS";

				return null;

			default:
				return null;
			}

		case 268435536:
			if (uid2 == 268435565) {
				switch (uid3) {
				case 268435588:
					return "AGENDA";

				case 268435590:
					return "DATA";

				case 268438762:
					return "JOTTER";
				}
			}

			return null;

		case 268435578:
			if (uid2 == 0 && uid3 == 0) {
				return "APP";
			}

			return null;

		default:
			return null;
		}
	}

	/**
	 * Get the type of this document.
	 * 
	 * @return The type of this document.
	 */
	public DocType getDocType() {
		return docType;
	}

	/**
	 * Get the name of the document.
	 *
	 * @return A <code>String</code> of the document name.
	 */
	public String getName() {
		return name;
	}
	public void preview(BufferedImage img) {
		Image icon = Images.getIconImage(docType);
		if (icon != null) {
			Graphics g = img.getGraphics();
			g.setColor(Color.white);
			g.fillRect(0,0,img.getWidth(),img.getHeight());
			g.drawImage(icon,
					(img.getWidth() - icon.getWidth(this)) / 2,
					(img.getHeight() - icon.getHeight(this)) / 2,
					this);
			g.dispose();
		}
	}
	/**
	 * Set the name of this document
	 *
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y,
			int width, int height) {
		if ((infoflags & ImageObserver.ALLBITS) != 0) return false;
		return true;
	}
}
