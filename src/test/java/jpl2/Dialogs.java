/*
 * Polls every window, every 50 ms for up to 30 seconds, for a showing modal dialog that holds a
 * button with the given text, in either Swing or AWT. It presses that button on the event thread
 * and returns the dialog's label texts, one per line. A modal dialog without that button is passed
 * over, so two open dialogs can be answered in either order by their button texts.
 */
package jpl2;

import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * Answers the program's modal dialogs from a test.
 */
public class Dialogs {

	/** Waits for a dialog, presses its button and returns the dialog's text. */
	public static String answer(String button) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()) {
					StringBuilder text = new StringBuilder();
					// The builder is fresh for each dialog, so a dialog that lacks the button adds
					// no text to the result.
					Component b = find(w, button, text);
					if (b != null) {
						EventQueue.invokeAndWait(() -> press(b));
						return text.toString();
					}
				}
			}
			Thread.sleep(50);
		}
		fail("no dialog with " + button);
		return null;
	}

	/**
	 * When several buttons match, the last one reached wins, because found is overwritten both
	 * here and by nested results.
	 */
	private static Component find(Container c, String button, StringBuilder text) {
		Component found = null;
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel)
				text.append(((JLabel) child).getText()).append('\n');
			else if (child instanceof Label)
				text.append(((Label) child).getText()).append('\n');
			else if (child instanceof AbstractButton && ((AbstractButton) child).getText().equals(button))
				found = child;
			else if (child instanceof Button && ((Button) child).getLabel().equals(button))
				found = child;
			if (child instanceof Container) {
				Component inner = find((Container) child, button, text);
				if (inner != null)
					found = inner;
			}
		}
		return found;
	}

	/**
	 * find returns only an AbstractButton or a Button, so the cast below holds. The ActionEvent
	 * carries the button's own action command, as a real click would.
	 */
	private static void press(Component button) {
		if (button instanceof AbstractButton)
			((AbstractButton) button).doClick();
		else
			button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED,
					((Button) button).getActionCommand()));
	}
}
