package jpl2.convert.gui;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jpl2.PsionLink;
import jpl2.common.Data;
import jpl2.common.gui.JPLToolkit;
import jpl2.convert.DocImportExportManager;
import jpl2.convert.docexport.DocExporter;
import jpl2.convert.docimport.DefaultDocImporter;
import jpl2.convert.docimport.DocImporter;
import jpl2.documents.PsionDocument;
import jpl2.documents.SectionDocument;

/**
 * The document window: opens a handheld document or converts a PC file, shows its preview and
 * offers its exports and "Save as Psion Document".
 */
public class ConversionGUI {

	/** Opens a downloaded handheld document; called on the worker. */
	public static void openDocument(String name, Data data) {
		open(PsionLink.getMainFrame(), name, new DefaultDocImporter(), new ByteArrayInputStream(data.getBuffer()));
	}

	/** Asks for a PC file, imports it by its suffix and opens it; called on the event thread. */
	public static void convertFile(Frame parent) {
		JPLToolkit tk = JPLToolkit.getToolkit();
		File f = tk.chooseOpenFile(parent, "@res:title:convertFile");
		if (f == null) return;

		String name = f.getName();
		int dot = name.lastIndexOf('.');
		String suffix = dot == -1 ? "" : name.substring(dot + 1).toLowerCase();
		DocImporter[] importers = DocImportExportManager.getInstance().getMatchingImporters(suffix);
		// A file no importer claims may be a handheld document copied to the PC.
		DocImporter importer = new DefaultDocImporter();
		if (importers.length == 1) {
			importer = importers[0];
		} else if (importers.length > 1) {
			String[] formats = new String[importers.length];
			for (int i = 0; i < importers.length; i++) {
				formats[i] = importers[i].getHumanPresentableDocumentName();
			}
			Container panel = tk.makePanel();
			panel.add(tk.makeLabel("@res:label:format"));
			Component choice = tk.makeChoice(formats, null);
			panel.add(choice);
			if (!tk.showDialog(parent, "@res:title:chooseFormat", panel)) return;
			importer = importers[tk.getSelectedIndex(choice)];
		}

		// Buffered: the sound importer needs mark/reset.
		try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
			open(parent, name, importer, in);
		} catch (IOException e) {
			showError(parent, e);
		}
	}

	private static void open(Frame parent, String name, DocImporter importer, InputStream in) {
		PsionDocument doc;
		try {
			doc = importer.importDocument(in);
		} catch (IOException | RuntimeException e) {
			// e.g. the CSV parser's error with its line
			showError(parent, e);
			return;
		}
		if (doc == null) {
			JPLToolkit.getToolkit().showMessageDialog(parent, "@res:title:error", "@res:exception:Doc_Type_not_supported");
			return;
		}
		int dot = name.lastIndexOf('.');
		doc.setName(dot == -1 ? name : name.substring(0, dot));
		showWindow(name, doc);
	}

	private static void showWindow(String name, final PsionDocument doc) {
		final BufferedImage img = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		// The previews paint Swing components.
		Runnable paint = () -> doc.preview(img);
		if (EventQueue.isDispatchThread()) {
			paint.run();
		} else {
			try {
				EventQueue.invokeAndWait(paint);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		final JPLToolkit tk = JPLToolkit.getToolkit();
		final Frame w = tk.makeFrame(name);
		Canvas canvas = new Canvas() {
			public void paint(Graphics g) {
				g.drawImage(img, 0, 0, this);
			}
		};
		canvas.setPreferredSize(new Dimension(img.getWidth(), img.getHeight()));
		Container scrollPane = tk.makeScrollPane(canvas);
		// an AWT ScrollPane's preferred size does not come from its child: the canvas and a border
		scrollPane.setPreferredSize(new Dimension(img.getWidth() + 4, img.getHeight() + 4));
		tk.add(w, scrollPane, BorderLayout.CENTER);

		Object menuBar = tk.makeMenuBar();
		// Only section documents write more than their UID header.
		if (doc instanceof SectionDocument) {
			Object file = tk.makeMenu("@res:menu:file");
			tk.addMenuItem(file, tk.makeMenuItem("@res:menu:saveAsPsionDocument", null, "save", e -> save(doc, w)));
			tk.addMenu(menuBar, file);
		}
		DocExporter[] exporters = DocImportExportManager.getInstance().getExporters(doc.getDocType());
		if (exporters.length > 0) {
			Object export = tk.makeMenu("@res:menu:export");
			for (final DocExporter exporter : exporters) {
				tk.addMenuItem(export, tk.makeMenuItem(exporter.getHumanPresentableDocumentName(), null, "export", e -> {
					try {
						exporter.exportDocument(doc, w);
					} catch (RuntimeException re) {
						showError(w, re);
					}
				}));
			}
			tk.addMenu(menuBar, export);
		}
		tk.setMenuBar(w, menuBar);
		w.pack();
		w.setVisible(true);
	}

	private static void save(PsionDocument doc, Frame w) {
		File file = JPLToolkit.getToolkit().chooseSaveFile(w, "@res:title:saveAsPsionDocument", doc.getName());
		if (file == null) return;
		try (OutputStream out = new FileOutputStream(file)) {
			Data d = new Data();
			doc.toData(d);
			d.reset();
			out.write(d.getBuffer(), 0, d.length());
		} catch (IOException e) {
			showError(w, e);
		}
	}

	private static void showError(Frame parent, Exception e) {
		String msg = e.getMessage() != null ? e.getMessage() : e.toString();
		JPLToolkit.getToolkit().showMessageDialog(parent, "@res:title:error", msg);
	}
}
