package jpl2.documents;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import jpl2.common.Data;
import jpl2.convert.DocWordConverter;
import jpl2.documents.sections.AppIDSection;
import jpl2.documents.sections.PageLayoutSection;
import jpl2.documents.sections.TextLayoutSection;
import jpl2.documents.sections.TextSection;
import jpl2.documents.sections.WordStatusSection;
import jpl2.documents.sections.WordStylesSection;

/**
 * The class represents a document of the Word application.
 *
 */
public class WordDocument extends SectionDocument {
	/**
	 * Create a new document by reading it from the given <code>Data
	 * </code>.
	 *
	 *
	 * @param d
	 * @exception IOException
	 */
	public WordDocument(Data d) throws IOException {
		super(d, DocType.WORD); // Read the document

		// Once the TextSection and TextLayoutSection are loaded,
		// they are tied together.
		TextSection text = (TextSection) findSectionFromID(TextSection.ID);
		TextLayoutSection layout = (TextLayoutSection) findSectionFromID(TextLayoutSection.ID);

		if ((text != null) && (layout != null)
				) {
			layout.setTextSection(text);
		}
	}
	public WordDocument(Document doc) {
        super(DocType.WORD);
        storeSection(AppIDSection.ID, 
        		new AppIDSection(DocType.WORD.getUid3(), "Word.app"));
        storeSection(WordStatusSection.ID, new WordStatusSection());
        storeSection(PageLayoutSection.ID, new PageLayoutSection());
        storeSection(WordStylesSection.ID, new WordStylesSection());
        storeSection(TextSection.ID, new TextSection(""));
        if (doc instanceof StyledDocument) {
        	storeSection(TextLayoutSection.ID, new TextLayoutSection());
            getTextLayoutSection().setTextSection(getTextSection());
        }
        new DocWordConverter().fromDocument(doc,this);
	}
	/**
	 * Create a new, blank document
	 *
	 *
	 */
	public WordDocument() {
	  this("");
	}
    public WordDocument (String text) {
    	super(DocType.WORD);
        // Normalize line endings
        text = text.replaceAll("(\r\n)|(\r)","\n");
    	TextSection sect = new TextSection(text);
        storeSection(TextSection.ID, sect);
        storeSection(AppIDSection.ID, 
        		new AppIDSection(DocType.WORD.getUid3(), "Word.app"));
        storeSection(WordStatusSection.ID, new WordStatusSection());
        storeSection(PageLayoutSection.ID, new PageLayoutSection());
        storeSection(WordStylesSection.ID, new WordStylesSection());
    }

	/**
	 * Get the text for this document
	 *
	 * @return A <code>String</code> of the text
	 */
	public String getText() {
		return getTextSection().getText();
	}

	
	/**
	 * Get the <code>TextSection</code> from the internal Section table. If
	 * no TextSection exists then null is returned.
	 * 
	 * 
	 * @return The text section if one is found
	 */
	public TextSection getTextSection() {
		return (TextSection) findSectionFromID(TextSection.ID);
	}

	/**
	 * Get the <code>PageLayoutSection</code> Section from the internal
	 * Section table. If no PageLayoutSection exists then null is returned.
	 * 
	 * 
	 * @return A page layout section if one exists otherwise <code>null</code>
	 *         .
	 */
	public PageLayoutSection getPageLayoutSection() {
		return (PageLayoutSection) findSectionFromID(PageLayoutSection.ID);
	}

	/**
	 * Get the <code>TextLayoutSection</code> Section from the internal
	 * Section table. If no TextLayoutSection exists then null is returned.
	 * 
	 * 
	 * @return An Text layout section if one exists otherwise <code>null</code>
	 *         .
	 */
	public TextLayoutSection getTextLayoutSection() {
		return (TextLayoutSection) findSectionFromID(TextLayoutSection.ID);
	}

	/**
	 * Get the <code>WordStylesSection</code> Section from the internal
	 * Section table. If no WordStylesSection exists then null is returned.
	 * 
	 * 
	 * @return A word styles section if one exists otherwise <code>null</code>
	 *         .
	 */
	public WordStylesSection getWordStylesSection() {
		return (WordStylesSection) findSectionFromID(WordStylesSection.ID);
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return "WordDocument {\n\tTextSection { " + getTextSection()
				+ " }\n" + "\tTextLayoutSection { " + getTextLayoutSection()
				+ " }\n" + "\tPageLayoutSection { " + getPageLayoutSection()
				+ " }\n" + "\tAppIDSection { " + getAppIDSection() + " }\n";
	}

	@Override
    public void preview(BufferedImage img) {		
		DocWordConverter wordConv = new DocWordConverter();
		// Create a document
		StyledEditorKit edKit = new StyledEditorKit();
		StyledDocument doc = (StyledDocument) edKit.createDefaultDocument();
		wordConv.toDocument(this, doc);
		// Create an editor pane
		JEditorPane pane = new JEditorPane();
		pane.setEditorKit(edKit);	
		pane.setSize(img.getWidth(), img.getHeight());
		pane.setDocument(doc);
		Graphics g = img.getGraphics();
		pane.paint(g);
		g.dispose();
			
	}
}
