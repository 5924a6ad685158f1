/*
 * Turns comma-separated text into a spreadsheet document with one worksheet. parse runs a
 * StreamTokenizer, set up by initTokenizer, over the input and flattens it into an array in which
 * each field is followed by a "," or "\n" separator token; extractQuotedString reads a field that
 * opens with a quote. importDocument walks that array and counts separators to give each field its
 * row and column. Parse errors are thrown as RuntimeException with the tokenizer's line number.
 */
package jpl2.convert.docimport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;

import jpl2.common.Resources;
import jpl2.documents.PsionDocument;
import jpl2.documents.SheetDocument;
import jpl2.documents.sections.Cell;
import jpl2.documents.sections.Section;
import jpl2.documents.sections.WorkbookSection;
import jpl2.documents.sections.Worksheet;

// Quoted fields may contain commas, line breaks and doubled quotes (""), and only
// whitespace may follow the closing quote before the next separator.
public class CSVImporter implements DocImporter 
{
    //-----------------------------------------------------------------------------------
    private void initTokenizer(StreamTokenizer st)
    {
    	// After resetSyntax in parse, every character starts out as a word character, so spaces
    	// and tabs stay inside words; only the quote and the comma are made single-character
    	// tokens, and line breaks become separators.
    	st.wordChars(0, 0xFFFF);
    	st.ordinaryChar('\"');
    	st.ordinaryChar(',');
    	// With eolIsSignificant set, a LF, a CR or a CR LF pair each come back as one TT_EOL
    	// token, which equals '\n', so callers test for '\n'.
    	st.whitespaceChars('\n', '\n');
    	st.whitespaceChars('\r', '\r');
    	st.eolIsSignificant(true);
    }
    //-----------------------------------------------------------------------------------
    private String extractQuotedString(StreamTokenizer st) throws IOException
    {
    	if(st.nextToken() != '\"') throw new RuntimeException("Expected quoted string: line " +
    				st.lineno());
    	boolean done = false;
    	int ttype;
    	StringBuffer tmp = new StringBuffer();
    	while(!done) {
    		ttype = st.nextToken();
    		switch(ttype) {
    			case StreamTokenizer.TT_WORD: 
    				tmp.append(st.sval);
    				break;
    			case '\"':
    				ttype = st.nextToken();
    				// A doubled quote inside the field stands for one literal quote; any other
    				// token after a quote ends the field and is pushed back for the check below.
    				if(ttype == '\"') tmp.append("\"");
    				else {
    					st.pushBack();
    					done = true;
    				}
    				break;
				case ',':
					tmp.append(",");
					break;
				case '\n':
					tmp.append("\n");
					break;
				// Only end of input can reach here, so an unclosed quoted field is an error.
				default:
					throw new RuntimeException("CSV Parse error: line " +
									st.lineno());
    		}
    	}
    	// After the closing quote, only a comma, line break or end of input may follow (left for
    	// parse), or a run of whitespace, which is consumed.
    	ttype = st.nextToken();
    	if(ttype == StreamTokenizer.TT_EOL || ttype == ',' || ttype == StreamTokenizer.TT_EOF) st.pushBack();
    	else if(ttype == StreamTokenizer.TT_WORD) {
    		// Text after the closing quote, as in "ab"c, is rejected unless it is all whitespace.
    		if(!st.sval.trim().equals("")) throw new RuntimeException("CSV Parse error (ws): line " +
    															st.lineno());
    	}
    	else throw new RuntimeException("CSV Parse error (ws): line " +
    								st.lineno());
    									
    	return tmp.toString();
    } // extractQuotedString
    //-----------------------------------------------------------------------------------
    private String[] parse(Reader r) throws IOException
    {
    	StreamTokenizer st = new StreamTokenizer(r);
    	st.resetSyntax();
    	initTokenizer(st);
    	
    	int ttype = -1;
    	String thisItem;
    	ArrayList<String> tokens = new ArrayList<String>();
    	// Each pass reads one field and then exactly one separator; the input a,"b""c" plus a line
    	// break gives the tokens a, ",", b"c and "\n".
    	while((ttype = st.nextToken()) != StreamTokenizer.TT_EOF) {
    		thisItem = "";
    		switch(ttype) {
    			case '\n':
    			case ',':
    				// A separator read at once means an empty field: it is pushed back for the
    				// separator read below, and the field is recorded as the empty string.
    				st.pushBack();
    				break;
    			case StreamTokenizer.TT_WORD:
    				thisItem = st.sval.trim();
    				// A word that trims to nothing is skipped without a separator check, so blanks
    				// before a quoted field are not counted as a field of their own.
    				if(thisItem.equals("")) continue;
    				break;
    			case '\"':
    				st.pushBack();	// overkill...
    				thisItem = extractQuotedString(st);
    				break;
    			default:
    				break;
    		}
    		
    		tokens.add(thisItem);
    		
    		ttype = st.nextToken();
    		switch(ttype) {
    			case '\n': tokens.add("\n"); break;
    			case ',': tokens.add(","); break;
    			case StreamTokenizer.TT_EOF: st.pushBack(); break;
    			default: 
    				throw new RuntimeException("CSV Parse error: line " +
    									st.lineno());
    		}
    	}
    	
    	return tokens.toArray(new String[tokens.size()]);
    } // parse
    //-----------------------------------------------------------------------------------
	@Override
	public PsionDocument importDocument(InputStream in) throws IOException 
	{
		Reader r = new InputStreamReader(in);
		ArrayList<Cell> cells = new ArrayList<Cell>();
		
		String[] tokens = parse(r);
		int column = 0, row = 0;
		// Each "," moves one column right and each "\n" starts the next row at column 0; every
		// other token becomes a cell, empty ones included, so a,b then c on the next line gives a
		// at row 0 column 0, b at row 0 column 1 and c at row 1 column 0.
		for(int i=0; i<tokens.length; i++) {
			String token = tokens[i];
			if(token.equals(",")) column++;
			else if(token.equals("\n")) {
				column = 0;
				row++;
			}
			else {
				Cell cell = new Cell();
				cell.setValue(token);
				cell.setColumn(column);
				cell.setRow(row);
				cells.add(cell);
			}
		}
		
		Worksheet sheet = new Worksheet();
		sheet.setCells(cells.toArray(new Cell[cells.size()]));
		WorkbookSection workbook = new WorkbookSection();
		workbook.setWorksheets(new Worksheet[] {sheet});
		SheetDocument sheetDoc = new SheetDocument();
		sheetDoc.setSections(new Section[] { sheetDoc.getAppIDSection(), workbook });
		
		return sheetDoc;
	}
	//-----------------------------------------------------------------------------------
	public String getHumanPresentableDocumentName() 
	{
		return Resources.translate("@res:doctype:CSV_File");
	}
	//-----------------------------------------------------------------------------------
	public String[] getFileSuffixes()
    {
        return new String[] { "csv" };
    }
    //-----------------------------------------------------------------------------------
}
