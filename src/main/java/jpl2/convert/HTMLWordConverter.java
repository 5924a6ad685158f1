package jpl2.convert;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

import jpl2.documents.EmbeddedDocument;
import jpl2.documents.WordDocument;
import jpl2.documents.sections.Cell;
import jpl2.documents.sections.CharacterLayoutList;
import jpl2.documents.sections.EmbeddedObjectSection;
import jpl2.documents.sections.PageLayoutSection;
import jpl2.documents.sections.ParagraphLayoutList;
import jpl2.documents.sections.SketchSection;
import jpl2.documents.sections.TextLayoutSection;
import jpl2.documents.sections.TextSection;
import jpl2.documents.sections.WordStylesSection;
import jpl2.documents.sections.WorkbookSection;
import jpl2.documents.sections.Worksheet;

public class HTMLWordConverter {

	private boolean preserveWhitespace = false;

	private String toHTML(String psionString) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < psionString.length(); i++) {
			char c = psionString.charAt(i);
			int code = c;
			switch (c) {
				case '\u0006' :
				case '\u0007' :
				case '\b' :
					sb.append('\n').append("<BR>");
					break;
				case '\t' :
					if (preserveWhitespace) {
						for (int j = 0; j < 4; j++) {
							sb.append("&nbsp;");
						}
					} else {
						sb.append('\t');
					}
					break;
				case '\u0010' :
					if (preserveWhitespace) {
						sb.append("&nbsp;");
					} else {
						sb.append(' ');
					}
					break;
				case '\u000b' :
					sb.append("&#045;");
					break;
				case '\f' :
					sb.append("&shy;");
					break;
				case '\u000e' :
					break;
				case '\u000f' :
					sb.append(' ');
					break;
				case '&' :
					sb.append("&amp;");
					break;
				case '<' :
					sb.append("&lt;");
					break;
				case '>' :
					sb.append("&gt;");
					break;
				case '"' :
					sb.append("&quot;");
					break;
				default :
					if (c < 128) {
						sb.append(c);
					} else {
						sb.append("&#").append(code).append(";");
					}
			}
		}
		return sb.toString();
	}

	/**
	 * escapes the characters of a CSS string value that could end the
	 * string, the attribute or the style element it is written into
	 */
	private String toCSSString(String value) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>') {
				sb.append('\\').append(Integer.toHexString(c)).append(' ');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * escapes a style name for a CSS class selector: a character that is
	 * not a letter or '_' (or, after the first, a digit or '-') is written
	 * as a hex escape, so the rule matches the name in the class attribute
	 */
	private String toCSSName(String name) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_'
				|| (i > 0 && ((c >= '0' && c <= '9') || c == '-'))) {
				sb.append(c);
			} else {
				sb.append('\\').append(Integer.toHexString(c)).append(' ');
			}
		}
		return sb.toString();
	}

	private String toHTML(Color color) {
		String rgb = Integer.toHexString(color.getRGB() & 0x00ffffff);
		int length = 6 - rgb.length();
		for (int i = 0; i < length; i++)
			rgb = '0' + rgb;
		return rgb;
	}

	private String generateStyle(
		ParagraphLayoutList paragraphLayout,
		CharacterLayoutList characterLayout) {

		StringBuffer styleStringBuffer = new StringBuffer();
		boolean first = true;
		if (characterLayout != null) {
			String fontName = characterLayout.getFontName();
			int fontSize = characterLayout.getTextSize();
			Color color = characterLayout.getColor();
			Boolean bold = characterLayout.getBold();
			Boolean italic = characterLayout.getItalic();
			Boolean underline = characterLayout.getUnderline();
			Boolean strikethru = characterLayout.getStrikethru();
			Boolean subscript = characterLayout.getSubscript();
			Boolean superscript = characterLayout.getSuperscript();
			// if boolean null && false then nothing.
			if (fontName != null) {
				styleStringBuffer.append("font-family:").append(" '").append(
					toCSSString(fontName)).append("'");
				first = false;
			}
			if (fontSize != -1) {
				if (!first)
					styleStringBuffer.append("; ");
				styleStringBuffer.append("font-size: ").append(fontSize).append(
					"pt");
				first = false;
			}
			if (bold != null) {
				if (!first)
					styleStringBuffer.append("; ");
				first = false;
				styleStringBuffer.append("font-weight: ").append(
					bold.booleanValue() ? "bold" : "normal");
			}
			if (italic != null) {
				if (!first)
					styleStringBuffer.append("; ");
				first = false;
				styleStringBuffer.append("font-style: ").append(
					italic.booleanValue() ? "italic" : "normal");
			}
			if ((underline != null && underline.booleanValue())
				|| (strikethru != null && strikethru.booleanValue())) {
				if (!first)
					styleStringBuffer.append("; ");
				styleStringBuffer.append("text-decoration:");
				if (underline != null && underline.booleanValue()) {
					styleStringBuffer.append(" underline");
				}
				if (strikethru != null && strikethru.booleanValue()) {
					styleStringBuffer.append(" line-through");
				}
				first = false;
			}
			if (subscript != null && subscript.booleanValue()) {
				if (!first)
					styleStringBuffer.append("; ");
				styleStringBuffer.append("vertical-align: sub");
				first = false;
			}
			if (superscript != null && superscript.booleanValue()) {
				if (!first)
					styleStringBuffer.append("; ");
				styleStringBuffer.append("vertical-align: super");
				first = false;
			}
			if (color != null) {
				if (!first)
					styleStringBuffer.append("; ");
				styleStringBuffer.append("color: #").append(toHTML(color));
				first = false;
			}
		}

		if (paragraphLayout != null) {
			int horizAlign = paragraphLayout.getHorizontalAlignment();
			if (horizAlign != -1) {
				if (!first)
					styleStringBuffer.append("; ");
				styleStringBuffer.append("text-align: ");
				switch (horizAlign) {
					case 0 :
						styleStringBuffer.append("left");
						break;
					case 1 :
						styleStringBuffer.append("center");
						break;
					case 2 :
						styleStringBuffer.append("right");
						break;
					case 3 :
						styleStringBuffer.append("justify");
						break;
					default :
							throw new RuntimeException(
							"horizAlign=" + horizAlign);
				}
				first = false;
			}
			Color backgroundColor = paragraphLayout.getBackgroundColor();
			if (backgroundColor != null) {
				if (!first)
					styleStringBuffer.append("; ");
				styleStringBuffer.append("background-color: #").append(
					toHTML(backgroundColor));
				first = false;
			}
		}
		return styleStringBuffer.toString();
	}

	/**
	 * converts the spaces in a string to underscores
	 */
	private String convertStyleName(String styleName) {
		if (styleName.indexOf(' ') != -1) {
			return styleName.replace(' ', '_');
		} else {
			return styleName;
		}
	}

	private Hashtable<Integer, String> paraStyles =
			new Hashtable<Integer, String>();

	private boolean isParaStyleEmpty(int type) {
		String style = paraStyles.get(new Integer(type));
		if (style == null) {
			return true;
		}
		style = style.trim();
		if (style.equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Converts a {@link jpl2.documents.WordDocument} to HTML and writes
	 * the result to a {@link java.io.Writer}. Embedded images are referenced
	 * as 'imageN.png' (where N is sequentially increasing).
	 */
	public void toHTML(WordDocument wordDoc, Writer w) throws IOException {

		TextLayoutSection textLayoutSection = wordDoc.getTextLayoutSection();
		TextSection textSection = wordDoc.getTextSection();
		WordStylesSection wordStylesSection = wordDoc.getWordStylesSection();

		PageLayoutSection pageLayoutSection = wordDoc.getPageLayoutSection();
		PageLayoutSection.Header header = pageLayoutSection.getHeader();
		PageLayoutSection.Header footer = pageLayoutSection.getFooter();

		String title = header.getText();
		if (title == null || title.trim().length() == 0) {
			title = footer.getText();
		}
		if (title == null) {
			title = "";
		}

		w.write("<html>\n");
		w.write("<head>\n");
		w.write("<title>" + toHTML(title) + "</title>\n");
		w.write("<style type=\"text/css\">\n<!--\n");
		// set the global style for 'A' to have no underlining
		w.write("A { text-decoration: none }\n");

		WordStylesSection.Style normalStyle =
				wordStylesSection.getNormalStyle();

		// output the 'normal' style first so that the defaults will be
		// overriden by the other styles that follow.
		w.write(".");
		w.write(toCSSName(convertStyleName(normalStyle.getName())));
		w.write(" { ");
		w.write(
			generateStyle(
				normalStyle.getParagraphLayout(),
				normalStyle.getCharacterLayout()));
		w.write(" }\n");

		WordStylesSection.Style[] wordStyles = wordStylesSection.getStyles();

		for (int styleN = 0; styleN < wordStyles.length; styleN++) {
			WordStylesSection.Style style = wordStyles[styleN];
			w.write(".");
			w.write(toCSSName(convertStyleName(style.getName())));
			w.write(" { ");
			w.write(
				generateStyle(
					style.getParagraphLayout(),
					style.getCharacterLayout()));
			w.write(" }\n");
		}

		if (textLayoutSection != null) {
			TextLayoutSection.ParagraphType[] paragraphTypes =
					textLayoutSection.getParagraphTypes();
			for (int paraTypeN = 0;
				paraTypeN < paragraphTypes.length;
				paraTypeN++) {
				TextLayoutSection.ParagraphType paraType =
						paragraphTypes[paraTypeN];
				int type = paraType.getType();
				CharacterLayoutList characterLayout =
						paraType.getCharacterLayout();
				ParagraphLayoutList paragraphLayout =
						paraType.getParagraphLayout();
				String style =
						generateStyle(paragraphLayout, characterLayout).trim();
				if (!style.equals("")) {
					w.write(".paraStyle" + type + " { ");
					w.write(style);
					paraStyles.put(new Integer(type), style);
					w.write(" }\n");
				}
			}
		}

		w.write("-->\n</style>\n");

		w.write("</head>\n");
		w.write("<body class=\"" + toHTML(convertStyleName(normalStyle.getName())) + "\">\n");
		w.write("<!-- converted with Java Psion Link -->\n");

		if (textLayoutSection != null) {
			boolean inList = false;
			char bullet = ' ';
			Vector images = new Vector();

			TextLayoutSection.ParagraphElement[] paragraphs =
					textLayoutSection.getParagraphs();
			for (int paraN = 0; paraN < paragraphs.length; paraN++) {
				TextLayoutSection.ParagraphElement para = paragraphs[paraN];
				TextLayoutSection.ParagraphType paraType =
						para.getParagraphType();
				ParagraphLayoutList paragraphLayout = para.getParagraphLayout();
				String style = generateStyle(paragraphLayout, null);
				String className = "";
				WordStylesSection.Style wordStyle = null;
				int styleID = para.getWordStyleID();
				if (paraType != null && !isParaStyleEmpty(paraType.getType())) {
					className =
							" class=\"paraStyle" + paraType.getType() + '\"';
				}
				if (styleID > 0) {
					wordStyle = wordStylesSection.findStyle(styleID);
				} else {
					if (paraType != null) {
						styleID = paraType.getWordStyleID();
						if (styleID > 0) {
							wordStyle = wordStylesSection.findStyle(styleID);
						}
					}
				}

				boolean listItem;
				listItem = paragraphLayout != null
						&& paragraphLayout.isBullet();
				if (wordStyle != null && paragraphLayout == null) {
					paragraphLayout = wordStyle.getParagraphLayout();
					listItem = paragraphLayout != null
							&& paragraphLayout.isBullet();
				}
				if (paraType != null && !listItem) {
					paragraphLayout = paraType.getParagraphLayout();
					listItem = paragraphLayout != null
							&& paragraphLayout.isBullet();
				}

				if (listItem && !inList) {
					// we are outside of a list up till now, but we are starting a
					// list item now
					int bul = paragraphLayout.getBulletChar();
                    w.write("\n<ul" + ( bul != 0 ? "" : " style=\"list-style-type: none\"")  + ">\n");
					inList = true;

					bullet = (char) bul;
				}
				if (!listItem && inList) {
					// we are in a list now, but not starting a list item
					w.write("\n</ul>\n");
					inList = false;
				}

				if (wordStyle != null) {
					if (paraType == null) {
						className = " class=\"" +
								toHTML(convertStyleName(wordStyle.getName())) + '\"';
						wordStyle = null;
					} else {
						w.write(
							"\n<span class=\""
								+ toHTML(convertStyleName(wordStyle.getName()))
								+ "\">");
					}
				}
				String beginTag = listItem ? "li" : "p";
				w.write("\n<" + beginTag + className);

				if (style.length() != 0) {
					w.write(" style=\"" + style + '\"');
				}
				w.write(">");

				TextLayoutSection.InlineElement[] inlineElems =
						para.getInlineElements();
				if (inlineElems.length != 0) {
					for (int inlineElemIndex = 0;
						inlineElemIndex < inlineElems.length;
						inlineElemIndex++) {
						TextLayoutSection.InlineElement elem =
								inlineElems[inlineElemIndex];
						String text = elem.getText();
						CharacterLayoutList paraElemCharacterLayout =
								elem.getCharacterLayout();
						String elemStyleStr =
								generateStyle(null, paraElemCharacterLayout);

						String textTrimmed = text.trim();
						if (textTrimmed.startsWith("http://")) {
							String linkStyleStr = elemStyleStr;
							if (linkStyleStr.length() != 0) {
								linkStyleStr =
										"style=\"" + linkStyleStr + "\" ";
							}
							w.write(
								"<a "
									+ linkStyleStr
									+ "href=\""
									+ toHTML(textTrimmed)
									+ "\">"
									+ toHTML(text)
									+ "</a>");
						} else {
							if (elemStyleStr.length() != 0) {
								w.write(
									"<span style=\""
										+ elemStyleStr
										+ "\">");
							}
							EmbeddedObjectSection embeddedObjectSection =
									elem.getEmbeddedObject();
							if (embeddedObjectSection != null) {
								EmbeddedDocument embeddedDoc =
										embeddedObjectSection.getDocument();
								if (embeddedDoc.hasSection(SketchSection.ID)) {
									int res = 72;
									SketchSection sketchSection =
											(SketchSection) embeddedDoc.findSectionFromID(
												SketchSection.ID);
									BufferedImage img = sketchSection.getImage();

									// object size is in twips (1/1440 inch)
									int imgWidth =
											res * elem.getEmbeddedObjectWidth() / 1440;
									int imgHeight =
											res * elem.getEmbeddedObjectHeight() / 1440;

									w
											.write("<img src=\"image"
												+ images.size()
												+ ".png\" width=\""
												+ imgWidth
												+ "\" height=\""
												+ imgHeight
												+ "\">");

									images.add(img);
								} else if (
									embeddedDoc.hasSection(WorkbookSection.ID)) {

									WorkbookSection workbookSection =
											(WorkbookSection) embeddedDoc.findSectionFromID(
												WorkbookSection.ID);

									Worksheet wsheet =
											workbookSection.getWorksheets()[0];

									Dimension size = wsheet.calculateSize();

									w.write("<table>\n");
									for (int rown = 0; rown < size.height; rown++) {
										w.write("<tr>");
										for (int coln = 0;
											coln < size.width;
											coln++) {
											w.write("<td>");
											Cell cell = wsheet.getCell(coln, rown);
											if (cell != null) {
												w.write(toHTML(cell.getValue().toString()));
											}
											w.write("</td>");
										}
										w.write("</tr>\n");
									}
									w.write("</table>\n");
								}
							} else {
								w.write(toHTML(text));
							}
							if (elemStyleStr.length() != 0) {
								w.write("</span>");
							}
						}
					}
				} else {
					w.write(toHTML(para.getText()));
				}

				if (listItem)
					w.write("</li>");
				else
					w.write("</p>");
				if (wordStyle != null) {
					w.write("\n</span>");
				}

				if (listItem && paraN == paragraphs.length - 1) {
					w.write("\n</ul>\n");
				}
			}
		} else {
			w.write(toHTML(textSection.getText()));
		}

		w.write("\n</body>\n</html>");

		w.flush();
	}

	public void convert(WordDocument wordDoc, OutputStream ostream)
			throws IOException {
		toHTML(wordDoc, new OutputStreamWriter(ostream));
	}

}
