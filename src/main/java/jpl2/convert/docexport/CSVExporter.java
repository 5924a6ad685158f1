/*
 * Writes spreadsheet workbooks and data tables as comma-separated text. A sheet's worksheets are
 * written one after another, each laid out as a full grid from row and column zero up to the
 * largest row and column any cell uses, with a blank line after each worksheet. A data document
 * gives one line per record, with its fields in order. Every value goes through escapeString
 * before it is written, and any other document writes nothing.
 */
package jpl2.convert.docexport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import jpl2.common.Resources;
import jpl2.documents.DataDocument;
import jpl2.documents.DocType;
import jpl2.documents.PsionDocument;
import jpl2.documents.SheetDocument;
import jpl2.documents.data.Field;
import jpl2.documents.data.Record;
import jpl2.documents.data.TableData;
import jpl2.documents.sections.Cell;
import jpl2.documents.sections.WorkbookSection;
import jpl2.documents.sections.Worksheet;

public class CSVExporter extends SimpleDocExporter {


    @Override
    public void exportDocument(PsionDocument doc, OutputStream out) throws IOException {
        if (doc instanceof SheetDocument) {
            // OutputStreamWriter is given no charset, so text is encoded with the platform
            // default; the writer is never closed, so the caller keeps ownership of out.
            Writer w = new OutputStreamWriter(out);
            SheetDocument sheetDoc = (SheetDocument) doc;
            WorkbookSection workbook = sheetDoc.getWorkbookSection();
            Worksheet[] worksheets = workbook.getWorksheets();
            for (int i = 0; i < worksheets.length; i++) {
                Worksheet sheet = worksheets[i];
                Cell[] cells = sheet.getCells();
                // Both bounds start at zero, so a worksheet with no cells still writes one empty
                // line (row 0, column 0) and then the separating blank line.
                int maxCol = 0;
                int maxRow = 0;
                for (int j = 0; j < cells.length; j++) {
                    Cell cell = cells[j];
                    maxCol = Math.max(maxCol, cell.getColumn());
                    maxRow = Math.max(maxRow, cell.getRow());
                }
                // Example: cells at (column 0, row 0) and (column 2, row 1) give maxCol 2 and
                // maxRow 1, so two lines of three fields each are written, with empty fields
                // wherever no cell exists.
                for (int r = 0; r <= maxRow; r++) {
                    for (int c = 0; c <= maxCol; c++) {
                        // The comma goes before every field except the first, so a row of n
                        // columns always has n-1 commas, even when all its fields are empty.
                        if (c != 0) {
                            w.write(',');
                        }
                        // getCell takes the column first and then the row. A missing cell or a
                        // null value leaves the field empty.
                        Cell cell = sheet.getCell(c, r);
                        if ((cell != null) && (cell.getValue() != null)) {
                            Object value = cell.getValue();
                            String str = escapeString(value.toString());
                            w.write(str);
                        }
                    }
                    w.write('\n');
                }
                // This second newline puts an empty line between worksheets.
                w.write("\n");
            }
            w.flush();
        } else if (doc instanceof DataDocument) {
            Writer w = new OutputStreamWriter(out);
            DataDocument dataDoc = (DataDocument) doc;
            TableData tableData = dataDoc.getTableData();
            Record[] records = tableData.getRecords();
            // Lines are not padded to a common width: each line has exactly as many fields as its
            // record has.
            for (int i = 0; i < records.length; i++) {
                Record record = records[i];
                Field[] fields = record.getFields();
                for (int j = 0; j < fields.length; j++) {
                    Field field = fields[j];
                    if (j != 0) {
                        w.write(',');
                    }
                    if ((field != null) && (field.getValue() != null)) {
                        String str = field.getValue().toString();
                        // Only one trailing line feed is removed, so "x\n" is written as x without
                        // quotes, while "x\n\n" keeps one line feed and is still quoted.
                        if (str.endsWith("\n")) {
                            str = str.substring(0, str.length() - 1);
                        }
                        str = escapeString(str);
                        w.write(str);
                    }
                }
                w.write('\n');
            }
            w.flush();
        }
    }

    /**
     * Returns the string unchanged unless it contains a comma, double quote, line feed or carriage
     * return, or has leading or trailing characters that trim removes. In those cases it wraps the
     * string in double quotes and writes each inner quote as backslash-quote. For example, " a"
     * becomes " a" inside quotes, and a"b becomes a\"b inside quotes.
     */
    private String escapeString(String str) {
        if ((str.indexOf(',') != -1) ||
                (str.indexOf('"') != -1) ||
                (str.indexOf('\n') != -1) ||
                (str.indexOf('\r') != -1) ||
                (!str.trim().equals(str))) {
            StringBuffer buffer = new StringBuffer();
            buffer.append('"');
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                switch (ch) {
                    case '\"':
                        buffer.append("\\\"");
                        break;
                    default:
                        buffer.append(ch);
                        break;
                }
            }
            buffer.append('"');
            str = buffer.toString();
        }

        return str;
    }


    @Override
    public String getHumanPresentableDocumentName() {
        return Resources.translate("@res:doctype:CSV_File");
    }


    @Override
    public boolean isSupportedDocType(DocType docType) {
        // JOTTER is accepted here, but exportDocument writes only SheetDocument and DataDocument
        // instances.
        return (docType.equals(DocType.SHEET) ||
                docType.equals(DocType.JOTTER) ||
                docType.equals(DocType.DATA));
    }


    @Override
    public String getFileSuffix() {
        return "csv";
    }

}
