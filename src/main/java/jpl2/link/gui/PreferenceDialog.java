/*
 * Builds and shows a modal dialog listing every file type the handler reports, with the program
 * that opens each, and writes edits back to the handler only if the dialog is confirmed. Selecting
 * a type copies its path from the paths map into the read-only program field. Browse picks a
 * program for the selected type, and Add picks one for the typed suffix and inserts it into the
 * sorted list. Both buttons share one listener, told apart by action command. Each choice goes
 * into paths for display and into changed for the final write-back.
 */
package jpl2.link.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import jpl2.common.Resources;
import jpl2.common.gui.JPLToolkit;

/**
 * The File Types dialog: which PC program opens handheld files of each suffix.
 */
public class PreferenceDialog {

	public static void showFilePrefs(final Frame parent, OpenPsionFileHandler handler) {
		final JPLToolkit tk = JPLToolkit.getToolkit();
		final Map<String, String> paths = new HashMap<String, String>();
		final TreeSet<String> types = new TreeSet<String>();
		for (Enumeration<?> e = handler.getFileTypes(); e.hasMoreElements();) {
			String type = (String) e.nextElement();
			types.add(type);
			paths.put(type, handler.getAppPath(type));
		}
		// Only types given a program in this dialog go in here, so confirming rewrites just those
		// types and cancelling leaves the handler untouched.
		final Map<String, String> changed = new HashMap<String, String>();

		final Component program = tk.makeTextField("", 25, null);
		tk.setEditable(program, false);
		// The item listener must reach the list, but the list does not exist until makeList
		// returns, so the listener reads it through this one-slot array.
		final Component[] lists = new Component[1];
		final Component list = lists[0] = tk.makeList(types.toArray(new String[types.size()]), new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				String type = tk.getSelected(lists[0]);
				if (type != null)
					tk.setText(program, paths.get(type));
			}
		});
		final Component newType = tk.makeTextField("", 8, null);
		ActionListener buttons = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				boolean add = ae.getActionCommand().equals("add");
				// Any command other than "add" means Browse on the selected type. Typed suffixes
				// are trimmed and lower-cased, so " TXT " and "txt" name the same type.
				String type = add ? tk.getText(newType).trim().toLowerCase() : tk.getSelected(list);
				if (type == null || type.length() == 0)
					return;
				File f = tk.chooseOpenFile(parent,
						Resources.translate("@res:Choose_a_program_to_open", new Object[] { type }));
				// A cancelled file chooser returns null and changes nothing.
				if (f == null)
					return;
				paths.put(type, f.getPath());
				changed.put(type, f.getPath());
				// TreeSet.add returns false for a suffix already listed, so the list is rebuilt
				// only for a new type; an existing type just gets its new path.
				if (add && types.add(type))
					tk.setListItems(list, types.toArray(new String[types.size()]));
				tk.setSelected(list, type);
				tk.setText(program, f.getPath());
			}
		};

		Container panel = tk.makePanel();
		panel.setLayout(new BorderLayout());
		panel.add(tk.makeLabel("@res:label:fileTypes"), BorderLayout.NORTH);
		panel.add(list, BorderLayout.CENTER);
		Container fields = tk.makePanel();
		fields.setLayout(new GridLayout(2, 1));
		Container row = tk.makePanel();
		row.add(tk.makeLabel("@res:label:program"));
		row.add(program);
		row.add(tk.makeButton("@res:button:browse", "browse", buttons));
		fields.add(row);
		row = tk.makePanel();
		row.add(tk.makeLabel("@res:label:newFileType"));
		row.add(newType);
		row.add(tk.makeButton("@res:button:add", "add", buttons));
		fields.add(row);
		panel.add(fields, BorderLayout.SOUTH);

		if (!tk.showDialog(parent, "@res:title:fileTypes", panel))
			return;
		for (Map.Entry<String, String> entry : changed.entrySet())
			handler.setAppPath(entry.getKey(), entry.getValue());
	}
}
