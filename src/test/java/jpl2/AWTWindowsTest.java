/*
 * Starts the program with a preferences file that turns Swing off. It then checks that the main
 * window, and after it a window for a freshly made sketch document, each show a scroll pane whose
 * viewport is at least 480 by 320 pixels.
 */
package jpl2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.ScrollPane;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jpl2.common.Data;
import jpl2.convert.gui.ConversionGUI;
import jpl2.documents.SketchDocument;

/**
 * With the AWT toolkit (use_swing=false) the main window and the document window open at their
 * content's size.
 */
public class AWTWindowsTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void mainAndDocumentWindowsShowTheirWholeContent() throws Exception {
		Files.write(new File(home.getRoot(), ".jpl").toPath(), "use_swing=false\n".getBytes());
		// user.home must point at the temporary folder before main runs, because that folder holds
		// the .jpl just written.
		System.setProperty("user.home", home.getRoot().getPath());
		PsionLink.main(new String[0]);
		assertViewportHolds480x320("Handheld Files");

		Data sketch = new Data();
		new SketchDocument(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)).toData(sketch);
		ConversionGUI.openDocument("Sketch", sketch);
		assertViewportHolds480x320("Sketch");
	}

	private static void assertViewportHolds480x320(String title) {
		for (Frame f : Frame.getFrames()) {
			// Only a showing frame with exactly this title is searched, and the first such frame
			// that holds a scroll pane decides the result.
			ScrollPane pane = f.isShowing() && f.getTitle().equals(title) ? scrollPane(f) : null;
			if (pane != null) {
				Dimension view = pane.getViewportSize();
				assertTrue(title + ": " + view, view.width >= 480 && view.height >= 320);
				return;
			}
		}
		fail("no AWT window " + title);
	}

	private static ScrollPane scrollPane(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof ScrollPane)
				return (ScrollPane) child;
			// The search is depth-first, so the first ScrollPane in component order wins, however
			// deeply it is nested.
			if (child instanceof Container && scrollPane((Container) child) != null)
				return scrollPane((Container) child);
		}
		return null;
	}
}
