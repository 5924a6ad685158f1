package jpl2.convert;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import jpl2.common.Resources;
import jpl2.documents.WordDocument;
import jpl2.documents.sections.CharacterLayoutList;
import jpl2.documents.sections.EmbeddedObjectSection;
import jpl2.documents.sections.ParagraphLayoutList;
import jpl2.documents.sections.TextLayoutSection;
import jpl2.documents.sections.TextSection;
import jpl2.documents.sections.WordStylesSection;

/**
 * Has no fields, so its methods depend only on their arguments and the documents passed in.
 */
public class DocWordConverter {
    
    
    //--------------------------------------------------------------------------
    private AttributeSet generateAttributes( ParagraphLayoutList paragraphLayout, CharacterLayoutList charLayout ) {
        MutableAttributeSet attribs = new SimpleAttributeSet();
        generateAttributes( paragraphLayout, charLayout, attribs );
        return attribs;
    }
    
    /**
     * Copies into attribs only the values a layout defines: a null layout, a font size of -1, and
     * null Booleans or colours are skipped. Those attributes stay undefined, so Swing resolves
     * them through the set's resolve parent. Callers pass one layout as null to set only the
     * paragraph side or only the character side.
     */
    private void generateAttributes( ParagraphLayoutList paragraphLayout, CharacterLayoutList charLayout,
                                     MutableAttributeSet attribs ) {
    	
        if (charLayout != null) {
        	
            // character attributes
            String fontName = charLayout.getFontName();
            int fontSize = charLayout.getTextSize();
            Color color = charLayout.getColor();
            Boolean bold = charLayout.getBold();
            Boolean italic = charLayout.getItalic();
            Boolean underline = charLayout.getUnderline();
            Boolean strikethru = charLayout.getStrikethru();
            Boolean subscript = charLayout.getSubscript();
            Boolean superscript = charLayout.getSuperscript();
            
            if (fontName != null) {
                StyleConstants.setFontFamily( attribs, fontName );
            }
            if (fontSize != -1) {
                StyleConstants.setFontSize( attribs, fontSize );
            }
            if (bold != null) {
                StyleConstants.setBold( attribs, bold );
            }
            if (italic != null) {
                StyleConstants.setItalic( attribs, italic );
            }
            if (underline != null) {
                StyleConstants.setUnderline( attribs, underline );
            }
            if (strikethru != null) {
                StyleConstants.setStrikeThrough( attribs, strikethru );
            }
            if (subscript != null) {
                StyleConstants.setSubscript( attribs, subscript );
            }
            if (superscript != null) {
                StyleConstants.setSuperscript( attribs, superscript );
            }

            if (color != null) {
                StyleConstants.setForeground( attribs, color );
            }
        }

        
        
        if (paragraphLayout != null) {
        	
        	// paragraph attributes
        	int horizAlign = paragraphLayout.getHorizontalAlignment();

        	// The model stores alignment as 0 to 3 for left, center, right and justified; any
        	// other value leaves alignment undefined, so it is inherited from the parent.
        	int align = -1;
        	switch (horizAlign) {
        	case 0:
        		align = StyleConstants.ALIGN_LEFT;
        		break;
        	case 1:
        		align = StyleConstants.ALIGN_CENTER;        
        		break;
        	case 2:
        		align = StyleConstants.ALIGN_RIGHT;
        		break;
        	case 3:
        		align = StyleConstants.ALIGN_JUSTIFIED;
        		break;
        		default:
        			break;
        	}
        	if (align != -1) {
        		StyleConstants.setAlignment( attribs, align );
        	}

        	
        	// background
        	Color color = paragraphLayout.getBackgroundColor();
            if (color != null) {
                StyleConstants.setBackground( attribs, color );
            }
        }
    }
    
    
    //--------------------------------------------------------------------------
    private String convertPara(String text) {
    	
        // character conversion
        text = text.replace( (char)0x06, '\n' );
        text = text.replace( (char)0x07, '\n' );
        text = text.replace( (char)0x08, '\n' );
        text = text.replace( (char)0x09, '\t' );	// tab
        text = text.replace( (char)0x10, ' ' );

        return text;
    }
    
    private String convertStyleName(String name) {
        return name.replace(' ', '_');
    }
    
    
    /**
     * Appends to doc in three steps: the normal style, then one Swing style per word style, then
     * the text. The word styles section and its normal style are dereferenced without checks, so
     * they must be present.
     */
    public void toDocument( WordDocument wordDoc, StyledDocument doc ) {
        
        // get all sections from document
        TextLayoutSection textLayoutSection = wordDoc.getTextLayoutSection();
        TextSection textSection = wordDoc.getTextSection();
        WordStylesSection wordStylesSection = wordDoc.getWordStylesSection();
        
        // generate the normal style for this document
    	WordStylesSection.Style normalStyle = wordStylesSection.getNormalStyle();
    	// The normal style has no parent, and every other style resolves to it, so any attribute a
    	// word style leaves undefined comes from the normal style.
    	Style docNormalStyle = doc.addStyle( convertStyleName( normalStyle.getName() ), null );
        generateAttributes( normalStyle.getParagraphLayout(), normalStyle.getCharacterLayout(), docNormalStyle );


        // generate the logical styles for this document
        Hashtable<String,Style> docStyles = new Hashtable<String,Style>();
        WordStylesSection.Style[] wordStyles = wordStylesSection.getStyles();
        for (int i = 0; i < wordStyles.length; i++) {
            
            // add new style to document
            WordStylesSection.Style style = wordStyles[i];
            Style docStyle = doc.addStyle( convertStyleName( style.getName() ), null );
            
            // make the style inherit attributes from the normal style
            docStyle.setResolveParent( docNormalStyle );
            
            
            generateAttributes( style.getParagraphLayout(), style.getCharacterLayout(), docStyle );
            // Keyed by the word style's original name, which is the name the findStyle result is
            // looked up with further down.
            docStyles.put( style.getName(), docStyle );
        }
        
        // add text types to document
        try {
            if (textLayoutSection != null) {
                
                // get all paragraphs
                TextLayoutSection.ParagraphElement[] paragraphs = textLayoutSection.getParagraphs();
                for (int i = 0; i < paragraphs.length; i++) {
                    
                    // get paragraph type and valid text of this paragraph
                    TextLayoutSection.ParagraphElement para = paragraphs[i];
                    TextLayoutSection.ParagraphType paraType = para.getParagraphType();
                    String paraText = convertPara( para.getText() );
                    
                    // get the word and logical styles
                    int wordStyleID = -1;
                    // A paragraph that refers to a shared paragraph type takes its style ID and
                    // layouts from that type; otherwise it carries them itself, and its characters
                    // are described by inline elements.
                    if (paraType != null) wordStyleID = paraType.getWordStyleID();
                    else wordStyleID = para.getWordStyleID();
                    
                    Style logicalStyle = null;
                    // IDs of 0 or below, and IDs with no matching word style, fall back to the
                    // normal style; findWordStyle returns 0 for an unknown name, so such
                    // paragraphs come back in as normal.
                    if (wordStyleID > 0) {
                        WordStylesSection.Style wordStyle = wordStylesSection.findStyle( wordStyleID );
                        if (wordStyle != null) logicalStyle = docStyles.get( wordStyle.getName() );
                    }
                    
                    // use plain style if there is no such style in document
                    if (logicalStyle == null) logicalStyle = docNormalStyle;
                    
                    // get the paragraph layout and generate paragraph style
                    ParagraphLayoutList paragraphLayout = null;	
                    if (paraType != null) paragraphLayout = paraType.getParagraphLayout();
                    else paragraphLayout = para.getParagraphLayout();
                    
                    // The paragraph attributes resolve to the logical style, so only the values
                    // the layout defines override it.
                    SimpleAttributeSet paraStyle = new SimpleAttributeSet();
                    paraStyle.setResolveParent( logicalStyle );
                    generateAttributes( paragraphLayout, null, paraStyle );
                    
                    // append paragraph to document text representation
                    int offset = doc.getLength();
                    // The text is inserted without attributes and styled afterwards: first the
                    // logical style at offset, then the paragraph attributes merged in (replace is
                    // false) over the paragraph's range.
                    doc.insertString( offset, paraText, null );
                    doc.setLogicalStyle( offset, logicalStyle );	// logical style
                    doc.setParagraphAttributes( offset, paraText.length(), paraStyle, false );
                    
                    // now generate the character styles and layouts
                    if (paraType == null) {
                        
                        // TODO: make sure, that all InlineElements cover the text correctly     
                        // get all inline elements
                        TextLayoutSection.InlineElement[] elements = para.getInlineElements();
                        // Each inline element covers the next run of the paragraph. offset starts
                        // at the paragraph start and advances by each run's length: runs of 5 and
                        // 7 chars are styled at offset and at offset + 5.
                        for (int j = 0; j < elements.length; j++) {
                            
                            // get the inline element and its text
                            TextLayoutSection.InlineElement ie = elements[j];
                            String inlineText = convertPara( ie.getText() );
                            
                            // generate attributes and styles for this inline text
                            CharacterLayoutList charLayout = ie.getCharacterLayout();
                            
                            SimpleAttributeSet charStyle = new SimpleAttributeSet();
                            // Character attributes resolve through the paragraph attributes,
                            // giving the chain character, paragraph, logical style, normal style.
                            charStyle.setResolveParent( paraStyle );
                            
                            generateAttributes( null, charLayout, charStyle );
                            
                            // get object for image
                            EmbeddedObjectSection object = ie.getEmbeddedObject();
                            // The object's document draws its preview into an RGB image of the
                            // element's size, and that image becomes the run's icon attribute; the
                            // run's text stays in doc beneath it.
                            if (object != null) {
                            	// compute size of image (convert 1/1440 inch to pixels)
                                Toolkit tk = Toolkit.getDefaultToolkit();
                                int res = tk.getScreenResolution();

                                // Sizes come in 1/1440 inch, and multiplying before dividing keeps
                                // integer division from losing precision. At 96 dpi a width of
                                // 2880 gives 96 * 2880 / 1440 = 192 pixels. A size below one
                                // pixel, or unset, gives one pixel: the BufferedImage constructor
                                // throws on 0.
                                int width = Math.max(1, res * ie.getEmbeddedObjectWidth() / 1440);
                                int height = Math.max(1, res * ie.getEmbeddedObjectHeight() / 1440);

                                // make image from preview
                                BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
                                object.getDocument().preview( image );

                                // add image to paragraph
                                StyleConstants.setIcon( charStyle, new ImageIcon( image ) );                              
                            }

                            // apply attributes to text of inline element
                            int length = inlineText.length();
                            // Merges (replace is false), so attributes already in that range that
                            // the run does not define stay in place.
                            doc.setCharacterAttributes( offset, length, charStyle, false );
                            offset += length;
                        }
                        
                    } else {
                        
                        // get character layout of this paragraph type
                        CharacterLayoutList charLayout = paraType.getCharacterLayout();
                        
                        // A paragraph type has a single character layout, so it is applied across
                        // the whole paragraph instead of per run.
                        SimpleAttributeSet charStyle = new SimpleAttributeSet();
                        charStyle.setResolveParent( paraStyle );
                        
                        generateAttributes( null, charLayout, charStyle );
                        doc.setCharacterAttributes( offset, paraText.length(), charStyle, false );
                    }
                }
                
            } else {

                // append only plain text without layouts and styles
                doc.setLogicalStyle( 0, docNormalStyle );
                // Without a layout section, the whole text goes in at offset 0 under the normal
                // style, with no per-paragraph attributes; the logical style is set first, on the
                // document's initial paragraph.
                doc.insertString( 0, textSection.getText(), null );
            }
            
        } catch (BadLocationException ble) {
            // A bad offset only prints the trace; whatever was inserted before it stays in doc.
            ble.printStackTrace();
        }
    }
    
    
    //--------------------------------------------------------------------------
    private void makeLayouts( AttributeSet attribs, ParagraphLayoutList paragraphLayout,
                              CharacterLayoutList charLayout ) {

        // Works as the reverse of generateAttributes. isDefined looks only at attributes stored in
        // the set itself, not at its resolve parents, so inherited values are not copied.
        // Undefined values become null, or -1 for the size.
        if (charLayout != null) {
            
            // character attributes
            String fontName = attribs.isDefined( StyleConstants.FontFamily )
            								? StyleConstants.getFontFamily( attribs ) : null;
            int fontSize = attribs.isDefined( StyleConstants.FontSize )
            								? StyleConstants.getFontSize( attribs ) : -1;
            Color color = attribs.isDefined( StyleConstants.Foreground )
            								? StyleConstants.getForeground( attribs ) : null;
            Boolean bold = attribs.isDefined( StyleConstants.Bold )
            								? Boolean.valueOf( StyleConstants.isBold( attribs ) ) : null;
            Boolean italic = attribs.isDefined( StyleConstants.Italic )
            								? Boolean.valueOf( StyleConstants.isItalic( attribs ) ) : null;
            Boolean underline = attribs.isDefined( StyleConstants.Underline )
            								? Boolean.valueOf( StyleConstants.isUnderline( attribs ) ) : null;
            Boolean strikethru = attribs.isDefined( StyleConstants.StrikeThrough )
            								? Boolean.valueOf( StyleConstants.isStrikeThrough( attribs ) ) : null;
            Boolean subscript = attribs.isDefined( StyleConstants.Subscript )
            								? Boolean.valueOf( StyleConstants.isSubscript( attribs ) ) : null;
            Boolean superscript  = attribs.isDefined( StyleConstants.Superscript )
            								? Boolean.valueOf( StyleConstants.isSuperscript( attribs ) ) : null;
    
            // Known family names, compared after lower-casing and trimming, also get a font code:
            // " Courier New" gives 2 and "Times" gives 3. Any other name leaves the font code
            // unchanged.
            if (fontName != null) {
                charLayout.setFontName( fontName );

                // get a generic code for that font
                String lcFontName = fontName.toLowerCase().trim();
                if ( lcFontName.equals( "swiss" ) ) {
                    charLayout.setFontCode( 0 );
                }
                else if ( lcFontName.equals( "arial" ) ) {
                    charLayout.setFontCode( 1 );
                }
                else if ( lcFontName.equals( "courier new" ) || lcFontName.equals( "courier" ) || lcFontName.equals( "monospaced" ) ) {
                    charLayout.setFontCode( 2 );
                }
                else if ( lcFontName.equals( "times new roman" ) || lcFontName.equals( "times" ) ) {
                    charLayout.setFontCode( 3 );
                }
            }
            if (fontSize != -1) {
                charLayout.setTextSize( fontSize );
            }
            // Unlike the font name and size, these setters run even for undefined values, so an
            // attribute missing from attribs writes null into the layout.
            charLayout.setColor( color );
            charLayout.setBold( bold );
            charLayout.setItalic( italic );
            charLayout.setUnderline( underline );
            charLayout.setStrikethru( strikethru );
            charLayout.setSubscript( subscript );
            charLayout.setSuperscript( superscript );
        }

        
        
        if (paragraphLayout != null) {

        	// paragraph attributes
        	if (attribs.isDefined( StyleConstants.Alignment )) {
        		int horizAlign = StyleConstants.getAlignment( attribs );

        		// Reverses the alignment mapping in generateAttributes; an alignment outside the
        		// four known ones leaves the layout's value unchanged.
        		int align = -1;
        		switch (horizAlign) {
        		case StyleConstants.ALIGN_LEFT:
        			align = 0;
        			break;
        		case StyleConstants.ALIGN_CENTER:
        			align = 1;        
        			break;
        		case StyleConstants.ALIGN_RIGHT:
        			align = 2;
        			break;
        		case StyleConstants.ALIGN_JUSTIFIED:
        			align = 3;
        			break;
        		default:
        			break;
        		}
        		if (align != -1) {
        			paragraphLayout.setHorizontalAlignment( align );
        		}
        	}

        	// background
        	if (attribs.isDefined( StyleConstants.Background )) {
                Color color = StyleConstants.getBackground( attribs );
                paragraphLayout.setBackgroundColor( color );
            }
        }
    }
    
    
    public void fromDocument( Document doc, WordDocument wordDoc ) {

        // Branch order matters: DefaultStyledDocument is itself a StyledDocument, so it must be
        // tested before the general styled branch. Plain documents only replace the text section
        // and leave wordDoc's layouts and styles alone.
        if ( !(doc instanceof StyledDocument) ) {
        	// plain text document
            try {
            	String text = ( doc.getText( 0, doc.getLength() ) );
                
                // convert end of line
                text = text.replaceAll( "(\r\n)|(\r)", "\n" );
                
                
                // The replaceAll above turns "a\r\nb\rc" into "a\nb\nc" before the text is stored.
                wordDoc.getTextSection().setText( text );
                
            } catch (BadLocationException ble) {
                ble.printStackTrace();
                
                // The failure is rethrown unchecked with a translated message, so callers don't
                // have to handle BadLocationException.
                throw new RuntimeException( Resources.translate("@res:exception:Document_length_incorrect") );
            }
            
        } else if (doc instanceof DefaultStyledDocument) {
            fromDefaultStyledDocument( (DefaultStyledDocument)doc, wordDoc );
            
        } else {
            fromStyledDocument( (StyledDocument)doc, wordDoc );
        }
    }
    
    
    /**
     * Returns the ID of the first word style whose name equals styleName exactly, case included.
     */
    private int findWordStyle( WordDocument wordDoc, String styleName ) {
        
        // search for style in word style section
        WordStylesSection wordStylesSection = wordDoc.getWordStylesSection();
        WordStylesSection.Style[] wordStyles = wordStylesSection.getStyles();
        for (int i = 0; i < wordStyles.length; i++) {
            WordStylesSection.Style wordStyle = wordStyles[i];
            if ( wordStyle.getName().equals( styleName ) ) {
                return wordStyle.getId();
            }
        }
        
        return 0;
    }
    
    /**
     * Reuses a paragraph type that has the same style ID and equal layouts, so paragraphs
     * formatted alike share one type; otherwise it appends a new type. The match depends on the
     * layout classes' equals.
     */
    public int makeParaType( WordDocument wordDoc, int styleID, ParagraphLayoutList paraLayout,
                             CharacterLayoutList charLayout ) {
        
        // get reference to the text layout section first
        TextLayoutSection textLayout = wordDoc.getTextLayoutSection();
        
        // search for paragraph type with same layout
        TextLayoutSection.ParagraphType[] paraTypes = textLayout.getParagraphTypes();
        for (int i = 0; i < paraTypes.length; i++) {
            TextLayoutSection.ParagraphType paraType = paraTypes[i];
            if (paraType.getWordStyleID() == styleID) {
                if ( paraType.getParagraphLayout().equals( paraLayout ) ) {
                    if ( paraType.getCharacterLayout().equals( charLayout ) ) {
                        
                        // paragraph type already defined, return ID of it
                        return paraType.getType();
                    }
                }
            }
        }
        
        // paragraph type has to be added to layout section
        TextLayoutSection.ParagraphType paraType = new TextLayoutSection.ParagraphType();
        // The new type's ID is its one-based position in the array, so with 3 existing types it
        // gets 4; fromStyledDocument reads a type back at index ID - 1.
        paraType.setType( paraTypes.length + 1 );
        paraType.setWordStyleID( styleID );
        paraType.setParagraphLayout( paraLayout );
        paraType.setCharacterLayout( charLayout );
        
        // append the new paragraph type to the list of existing paragraph types
        TextLayoutSection.ParagraphType[] newParaTypes = new TextLayoutSection.ParagraphType[ paraTypes.length + 1 ];
        System.arraycopy( paraTypes, 0, newParaTypes, 0, paraTypes.length );
        newParaTypes[ paraTypes.length ] = paraType;
        // The section gets a new, longer array; any array obtained from getParagraphTypes before
        // this call does not contain the new type.
        textLayout.setParagraphTypes( newParaTypes );
        
        return paraType.getType();
    }
    
    /**
     * Replaces the paragraphs, inline elements and text of wordDoc with ones built from styledDoc,
     * while paragraph types only grow, through makeParaType. Word styles must already be in the
     * styles section for logical styles to map to their IDs.
     */
    public void fromStyledDocument( StyledDocument styledDoc, WordDocument wordDoc ) {
    	
    	System.out.println("fromStyledDocument");
        
        // add text of styled document to word document
        StringBuffer wordDocText = new StringBuffer();
        
        // paragraph elements
        List<TextLayoutSection.ParagraphElement> wordParasList = new ArrayList<TextLayoutSection.ParagraphElement>();
        
        // inlined text within paragraphs
        List<TextLayoutSection.InlineElement> wordInlineElementsList = new ArrayList<TextLayoutSection.InlineElement>();
        
        // cover all paragraphs in styled document
        Element paraElement = styledDoc.getParagraphElement( 0 );
        // Starts at the paragraph that contains offset 0, then moves to the paragraph at each end
        // offset until the last one.
        while (paraElement != null) {
            
            int startOffset = paraElement.getStartOffset();
            int endOffset = paraElement.getEndOffset();
            // Swing documents end with an implied newline, so the last paragraph's end offset is
            // past getLength(). It is clamped so that getText stays in range, and lastPara stops
            // the walk after that paragraph.
            boolean lastPara = endOffset >= styledDoc.getLength();
            endOffset = Math.min(endOffset, styledDoc.getLength());
            
            try {
                // add paragraph text to word document text
                String paraText = styledDoc.getText( startOffset, endOffset - startOffset );
                wordDocText.append( paraText );
                
                TextLayoutSection.ParagraphElement wordParaElement = new TextLayoutSection.ParagraphElement();
                wordParaElement.setNumberOfCharacters( paraText.length() );
                // added with its text, so a failure below still leaves text and paragraphs aligned
                wordParasList.add( wordParaElement );
                
                // get word style for this paragraph
                Style logicalStyle = styledDoc.getLogicalStyle( startOffset );
                // A paragraph with no logical style, or with one whose name matches no word style,
                // gets style ID 0.
                int styleID = 0;
                if (logicalStyle != null) {
                    
                    String styleName = logicalStyle.getName();
                    styleID = findWordStyle( wordDoc, styleName );
                }
                wordParaElement.setWordStyleID( styleID );
                
                // generate paragraph layout
                ParagraphLayoutList paraLayout = new ParagraphLayoutList();
                // Reads only the paragraph element's own attributes, not those it inherits from
                // its logical style.
                makeLayouts( paraElement.getAttributes(), paraLayout, null );

                wordParaElement.setParagraphLayout( paraLayout );
                
                // cover all characters of this paragraph
                List<TextLayoutSection.InlineElement> paraInlineElements = new ArrayList<TextLayoutSection.InlineElement>();
                int numInlineElements = 0;
                int inlineChars = 0;
                int charEnd = 0;
                
                // Walks the character runs from the paragraph start, each time asking for the run
                // that begins at the previous run's end; a run that starts at or after the
                // paragraph end stops the loop.
                for (Element charElement = styledDoc.getCharacterElement( startOffset );
                charElement != null; charElement = styledDoc.getCharacterElement( charEnd ) ) {
                    
                	int charStart = charElement.getStartOffset();
                    charEnd = charElement.getEndOffset();
                    if (charStart >= endOffset) break;
                    
                    String inlineText = styledDoc.getText( charStart, charEnd - charStart );
                    
                    TextLayoutSection.InlineElement wordInlineElement = new TextLayoutSection.InlineElement();
                    wordInlineElement.setNumberOfCharacters( inlineText.length() );
                    
                    // generate character layout
                    CharacterLayoutList inlineCharLayout = new CharacterLayoutList();
                    makeLayouts( charElement.getAttributes(), null, inlineCharLayout );
                    wordInlineElement.setCharacterLayout( inlineCharLayout );
                    
                    numInlineElements++;
                    paraInlineElements.add( wordInlineElement );
                    
                    inlineChars += inlineText.length();
                }
                // For "Hello world\n" with only "Hello" bold there are two runs of 5 and 7
                // characters, so both inline elements are kept and the paragraph type ID is 0; a
                // uniformly formatted paragraph has one run and gets a shared paragraph type
                // instead.
                if (paraInlineElements.size() > 1) {
                    // more than one character layout is needed in this paragraph
                    // indicate, that there are some inline elements following
                    wordInlineElementsList.addAll( paraInlineElements );
                    wordParaElement.setNumberOfInlineElements( numInlineElements );
                    wordParaElement.setParagraphTypeID( 0 );
                    
                } else {
                    // full layout can be handled by paragraph style
                    wordParaElement.setNumberOfInlineElements( 0 );
                    
                    // A paragraph with no runs gets a paragraph type with an empty character
                    // layout.
                    CharacterLayoutList charLayout = new CharacterLayoutList();
                    if ( paraInlineElements.size() == 1 ) {
                        TextLayoutSection.InlineElement wordInlineElement = paraInlineElements.get( 0 );
                        // use character layout of that single inline element
                        charLayout = wordInlineElement.getCharacterLayout();
                    }
                    
                    // find paragraph type for the given paragraph and character styles
                    int typeID = makeParaType( wordDoc, styleID, paraLayout, charLayout );
                    
                    TextLayoutSection textLayout = wordDoc.getTextLayoutSection();
                    wordParaElement.setParagraphTypeID( typeID );
                    // paragraph type IDs start at 1
                    wordParaElement.setWordStyleID( textLayout.getParagraphTypes()[ typeID - 1 ].getWordStyleID() );
                }
                
            } catch (Exception e) {
                // The walk goes on after an error, because the next paragraph is fetched outside
                // the try.
                e.printStackTrace();
            }
            
            // get next paragraph
            paraElement = null;
            if (!lastPara) {
            	paraElement = styledDoc.getParagraphElement( endOffset );
            }
        }
        
        // add generated paragraphs to document
        TextLayoutSection.ParagraphElement[] wordParaElements = wordParasList.toArray
        												( new TextLayoutSection.ParagraphElement[ wordParasList.size() ] );
        // Paragraphs and inline elements are stored as two flat arrays in document order, and each
        // paragraph's inline element count says how many of the following inline elements belong
        // to it.
        wordDoc.getTextLayoutSection().setParagraphs( wordParaElements );
        
        // add generated inline element to document
        TextLayoutSection.InlineElement[] wordInlineElements = wordInlineElementsList.toArray
        											( new TextLayoutSection.InlineElement[wordInlineElementsList.size()] );
        wordDoc.getTextLayoutSection().setInlineElements( wordInlineElements );

        // add text to word document
        wordDoc.getTextSection().setText( wordDocText.toString() );
    }
    
    
    
    /**
     * Copies each named style of styledDoc into the word styles section, marks the layout section
     * styled, and hands the text to fromStyledDocument. The styles must be set first, because
     * fromStyledDocument looks logical styles up there by name.
     */
    public void fromDefaultStyledDocument( DefaultStyledDocument styledDoc, WordDocument wordDoc ) {
    	
    	System.out.println("fromDefaultStyledDocument");
        
        // initialize word styles section
        WordStylesSection wordStylesSection = wordDoc.getWordStylesSection();
        
        List<WordStylesSection.Style> wordStylesList = new ArrayList<WordStylesSection.Style>();
        
        // enumerate all predefined styles
        Enumeration<?> styleNames = styledDoc.getStyleNames();
        while ( styleNames.hasMoreElements() ) {
            
            String name = styleNames.nextElement().toString();
            Style style = styledDoc.getStyle( name );
            
            // generate paragraph and character layout
            ParagraphLayoutList paraLayout = new ParagraphLayoutList();
            CharacterLayoutList charLayout = new CharacterLayoutList();
            makeLayouts( style, paraLayout, charLayout );
            
            // A style named "normal", in any case, updates the existing normal style instead of
            // adding an entry, and uses up no ID.
            if ( name.toLowerCase().equals("normal") ) {
                // set normal style to paragraph and character layout without adding another style
                WordStylesSection.Style normalStyle = wordStylesSection.getNormalStyle();
                
                normalStyle.setParagraphLayout( paraLayout );
                normalStyle.setCharacterLayout( charLayout );
                continue;
            }
            
            // add this style to document
            int id = 255 - wordStylesList.size();
            int kind = 268435535;	// style kind flags
            WordStylesSection.Style wordStyle = new WordStylesSection.Style( id, name, kind, paraLayout, charLayout );
            wordStylesList.add( wordStyle );
        }
        
        WordStylesSection.Style[] wordStyles = wordStylesList.toArray( new WordStylesSection.Style[ wordStylesList.size() ] );
        // Replaces the section's style list with the styles built here.
        wordStylesSection.setStyles( wordStyles );
        
        // mark the text layout section as styled
        wordDoc.getTextLayoutSection().setStyled( true );
        
        
        // add text from styled document to this word document
        fromStyledDocument( styledDoc, wordDoc );
    }
}
