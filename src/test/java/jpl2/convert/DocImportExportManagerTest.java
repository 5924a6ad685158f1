/*
 * Registers the default document classes and checks, for five document types, the file suffixes of
 * the exporters offered, in the order getExporters returns them. AGENDA gets none.
 */
package jpl2.convert;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import jpl2.convert.docexport.DocExporter;
import jpl2.convert.docexport.SimpleDocExporter;
import jpl2.documents.DocType;

public class DocImportExportManagerTest {

	private static String suffixes(DocType type) {
		List<String> list = new ArrayList<String>();
		for (DocExporter e : DocImportExportManager.getInstance().getExporters(type)) {
			// Every exporter is assumed to be a SimpleDocExporter; any other kind ends the test
			// with a ClassCastException.
			list.add(((SimpleDocExporter) e).getFileSuffix());
		}
		return list.toString();
	}

	/** Text export only where there is text, XML only for section documents, GIF for pictures. */
	@Test
	public void exportersAreOfferedOnlyWhereTheyCanWrite() {
		DocType.registerDefaultClasses();
		assertEquals("[csv, xml]", suffixes(DocType.SHEET));
		assertEquals("[csv, txt]", suffixes(DocType.JOTTER));
		assertEquals("[csv]", suffixes(DocType.DATA));
		assertEquals("[gif]", suffixes(DocType.MBM));
		assertEquals("[]", suffixes(DocType.AGENDA));
	}
}
