package jpl2.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.MenuShortcut;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.TextListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

import jpl2.PsionLink;
import jpl2.common.Preference;
import jpl2.common.Resources;
import jpl2.link.gui.Images;

/**
 * This class provides access to an appropriate GUI Widget Toolkit.
 * It is used by JPL GUI components. The toolkit used might be the AWT,
 * Swing, or perhaps in the future some other toolkit.
 *
 */
public abstract class JPLToolkit {

	/**
	 * Created by the first getToolkit call and then shared. Once set, it is never replaced.
	 */
	private static JPLToolkit tk=null;
	/**
	 * Loaded when the class is initialised, so the "use_swing" setting is available before any
	 * toolkit exists.
	 */
	private static Preference prefs=new Preference(".jpl",Resources.translate("@res:misc:Java_Psion_Link_preference_file"));

	public static Preference getPreferences() {
		return prefs;
	}

	/**
	 * Return the toolkit, creating it on first use.
	 * @return the toolkit.
	 */
	public static JPLToolkit getToolkit() {
		// The choice is made only once. Changing "use_swing" afterwards has no effect on the
		// instance already returned.
		if (tk==null) {
			// Try to load the class using reflection in case we don't have Swing.
			try {
				// "use_swing" defaults to true. The Swing class is named by string so this class
				// still loads when it is absent. Any Throwable, including linkage errors, leaves
				// tk null.
				if (prefs.getPreference("use_swing",true)) {
					Class clazz=Class.forName("jpl2.common.gui.SwingToolkit");
					tk=(JPLToolkit)clazz.newInstance();
				}
			} catch (Throwable e) {
			}
			// Reached when Swing is turned off in the preferences or could not be loaded or
			// instantiated.
			if (tk==null) {
				tk=new AWTToolkit();
			}
		}
		return tk;
	}

	/**
	 * Return true if the Swing toolkit class can be loaded.
	 * @return true if the Swing toolkit class can be loaded.
	 */
	public static boolean isSwingToolkitAvailable() {
		try {
			// Only loading is tested; no instance is made. Any Throwable, including a linkage
			// error, counts as not available.
			Class.forName("jpl2.common.gui.SwingToolkit");
			return true;
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * Returns null on any failure, including a missing class, a failing constructor or a class
	 * that is not a DragDropFileController.
	 */
	private static DragDropFileController findDragDropFileController(String className) {
		try {
			Class clazz=Class.forName(className);
			return (DragDropFileController)clazz.newInstance();
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Return a new instance of a DragDropFileController, if one is available.
	 * @return a new instance of a DragDropFileController, if one is available.
	 */
	public static DragDropFileController newDragDropFileController() {
		DragDropFileController dnd;
		// First try to find the DragDropFileController based on the java.awt.dnd API.
		dnd=findDragDropFileController("jpl2.common.gui.JavaDragDropFileController");
		if (dnd!=null) {
			return dnd;
		}
		// nothing found, return a dumb dragdrop controller which does nothing
		return new DragDropFileController() {
			public void install(Component component) {}
			public void addDragFileListener(DragFileListener listener) {}
			public void addDropFileListener(DropFileListener listener) {}
		};
	}

	/**
	 * Return an array of available font families.
	 * @return an array of available font families.
	 */
	public String[] getFonts() {
		// GraphicsEnvironment is reached by reflection so this also runs where that class does not
		// exist. Each failure falls back one step: GraphicsEnvironment, then Toolkit.getFontList,
		// then three logical font names.
		try {
			// GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames() through reflection
			Class geClass=Class.forName("java.awt.GraphicsEnvironment");
			Method getLGE=geClass.getDeclaredMethod("getLocalGraphicsEnvironment",new Class[0]);
			Object lge=getLGE.invoke(null,new Object[0]);
			if (PsionLink.DEBUG) System.out.println(lge);
			Method getFontNames=geClass.getDeclaredMethod("getAvailableFontFamilyNames",new Class[0]);
			Object fontNames=getFontNames.invoke(lge,new Object[0]);
			if (PsionLink.DEBUG) System.out.println("using getAvailableFontFamilyNames()");
			return (String[])fontNames;
		} catch (Throwable t) {
			if (PsionLink.DEBUG) t.printStackTrace();
			try {
				return Toolkit.getDefaultToolkit().getFontList();
			} catch (Throwable t1) {
				if (PsionLink.DEBUG) t1.printStackTrace();
				// if that's not possible, return an array of fonts which are likely to be portable
				return new String[]{
					"Serif","SansSerif","Monospaced"
				};
			}
		}
	}

	/**
	 * Set the last modified time on the supplied file, if possible.
	 * @param file the file whose last modified date is to be set.
	 * @param modified the new modified date of the file, measured in milliseconds since the epoch (Jan. 1, 1970, GMT).
	 * @return true if the modified date was set successfully, false otherwise or if unknown.
	 */
	public static boolean setFileLastModified(File file,long modified) {
		try {
			// File.setLastModified through reflection
			Class clazz=File.class;
			// Returns true only if the call itself returned Boolean.TRUE. Any failure, including
			// the method being absent, moves on to the MRJ fallback.
			Method method=clazz.getDeclaredMethod("setLastModified",new Class[]{Long.TYPE});
			Object res=method.invoke(file,new Object[]{new Long(modified)});
			return res.equals(Boolean.TRUE);
		} catch (Throwable e) {
			try {
				// Fall back to MRJFileUtils
				Class clazz=Class.forName("com.apple.mrj.MRJFileUtils");
				Method method=clazz.getDeclaredMethod("setFileLastModified",new Class[]{File.class,Long.TYPE});
				Object res=method.invoke(null,new Object[]{file,new Long(modified)});
				return res.equals(Boolean.TRUE);
			} catch (Throwable e1) {
			}
		}
		// Reached only when neither mechanism was usable.
		return false;
	}

	/**
	 * Create a temporary file. Where supported, the file is
	 * deleted on exit.
	 * @param prefix name prefix of the file
	 * @param suffix name suffix of the file
	 * @return the temporary file, or null if temporary files are not supported.
	 */
	public static File createTemporaryFile(String prefix,String suffix) {
		try {
			// File.createTempFile and deleteOnExit through reflection
			Class clazz=File.class;
			Method method=clazz.getDeclaredMethod("createTempFile",new Class[]{String.class,String.class});
			// The suffix gets a leading dot: prefix "jpl" with suffix "txt" gives a name such as
			// "jpl12345.txt". Any exception from the call sends control to the MRJ fallback below.
			Object file=method.invoke(null,new Object[]{prefix,"."+suffix});
			method=clazz.getDeclaredMethod("deleteOnExit",new Class[0]);
			method.invoke(file,new Object[0]);
			return (File)file;
		} catch (Throwable e) {
			File parentDir=null;
			try {
				// Fall back to the MRJ temporary folder
				Class clazz=Class.forName("com.apple.mrj.MRJFileUtils");
				Field field=clazz.getDeclaredField("kTemporaryFolderType");
				Object mrjOsType=field.get(null);
				Method method=clazz.getDeclaredMethod("findFolder",new Class[]{Class.forName("com.apple.mrj.MRJOSType")});
				parentDir=(File)method.invoke(null,new Object[]{mrjOsType});
			} catch (Throwable e1) {
			}
			if (parentDir!=null) {
				int num=-1;
				File file=null;
				// num is -1 here, so no hex counter is added. Prefix "jpl" with suffix "txt" gives
				// "jpl.txt", and a null suffix gives just "jpl". The File is only a path inside
				// the MRJ temporary folder: nothing is created on disk and nothing is marked for
				// deletion.
				String name=prefix+(num!=-1 ? Integer.toHexString(num) : "")+(suffix!=null ? "."+suffix : "");
				file=new File(parentDir,name);
				num++;
				return file;
			}
		}
		// Null means neither createTempFile nor the MRJ temporary folder was usable.
		return null;
	}

	/**
	 * Return true if the given file is hidden by the system.
	 * @param file the file
	 * @return true if the given file is hidden by the system, false if it is not or if unknown.
	 */
	public static boolean isHiddenFile(File file) {
		try {
			// File.isHidden through reflection
			Class clazz=File.class;
			// Any failure, including the method being absent, is reported as not hidden.
			Method method=clazz.getDeclaredMethod("isHidden",new Class[0]);
			Object result=method.invoke(file,new Object[0]);
			return result.equals(Boolean.TRUE);
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * Make a frame with the given title.
	 * @param title the title
	 * @return the frame.
	 */
	public Frame makeFrame(String title) {
		// Every frame gets the same icon and a translated title, whichever toolkit built it.
		Frame frame=makeFrameImp();
		frame.setIconImage(Images.getImage("icon.gif"));
		frame.setTitle(Resources.translate(title));
		return frame;
	}

	/**
	 * Make a frame.
	 * @return the frame.
	 */
	protected abstract Frame makeFrameImp();

	/**
	 * Make a dialog with the given title and parent.
	 * @param parent the parent frame.
	 * @param title the title
	 * @param modal the modal
	 * @return the dialog.
	 */
	public Dialog makeDialog(Frame parent, String title,boolean modal) {
		Dialog dialog=makeDialogImp(parent,modal);
		dialog.setTitle(Resources.translate(title));
		return dialog;
	}

	/**
	 * Make a dialog with the given parent.
	 * @param parent the parent frame.
	 * @param modal the modal
	 * @return the dialog.
	 */
	protected abstract Dialog makeDialogImp(Frame parent,boolean modal);

	public abstract void add(Window w,Component c);

	public abstract void add(Window w,Component c,Object constraints);

	public abstract void setLayout(Window w,LayoutManager manager);

	/**
	 * Make a Panel.
	 * @return the panel.
	 */
	public abstract Container makePanel();

	/**
	 * Make a group Panel.
	 * @param title the title
	 * @return the panel.
	 */
	public Container makeGroupPanel(String title) {
		// The public make and set methods translate resource keys here, so the Imp versions always
		// receive text ready to display.
		return makeGroupPanelImp(Resources.translate(title));
	}

	/**
	 * Make a group Panel.
	 * @param title the title
	 * @return the panel.
	 */
	protected abstract Container makeGroupPanelImp(String title);

	/**
	 * Make a button. A button fires an action event when it is clicked.
	 * @param label the button label
	 * @param command the action command
	 * @param listener the action listener
	 * @return a button
	 */
	public Component makeButton(String label,String command,ActionListener listener) {
		return makeButtonImp(Resources.translate(label),command,listener);
	}

	/**
	 * Make a button. A button fires an action event when it is clicked.
	 * @param label the button label
	 * @param command the action command
	 * @param listener the action listener
	 * @return a button
	 */
	protected abstract Component makeButtonImp(String label,String command,ActionListener listener);

	public abstract void setDefaultButton(Dialog dialog,Component button);

	public abstract void setCancelButton(Dialog dialog,Component button);

	public abstract void setButtonKey(Dialog dialog,Component button,int key);

	public abstract void setDefaultButton(Frame frame,Component button);

	public abstract void setCancelButton(Frame frame,Component button);

	public abstract void setButtonKey(Frame frame,Component button,int key);

	/**
	 * Make a component to hold a label.
	 * @param text the label
	 * @param alignment the alignment
	 * @return a label
	 */
	public Component makeLabel(String text,int alignment) { // align= LEFT,CENTER,RIGHT
		return makeLabelImp(Resources.translate(text),alignment);
	}

	/**
	 * Make a component to hold a label.
	 * @param text the label
	 * @param params the parameters substituted into the label resource.
	 * @param alignment the alignment
	 * @return a label
	 */
	public Component makeLabel(String text,Object[] params,int alignment) {
		return makeLabelImp(Resources.translate(text,params),alignment);
	}

	/**
	 * Make a component to hold a label.
	 * @param text the label
	 * @param alignment the alignment
	 * @return a label
	 */
	protected abstract Component makeLabelImp(String text,int alignment); // align= LEFT,CENTER,RIGHT

	/**
	 * Make a component to hold a label aligned left.
	 * @param text the label
	 * @return a label
	 */
	public Component makeLabel(String text) {
		return makeLabel(text,Label.LEFT);
	}

	/**
	 * Make a component to hold a label aligned left.
	 * @param text the label
	 * @param params the parameters substituted into the label resource.
	 * @return a label
	 */
	public Component makeLabel(String text,Object[] params) {
		return makeLabel(text,params,Label.LEFT);
	}

	/**
	 * Set the label text (equivalent to setLabel in AWT or setText in Swing).
	 * @param label the label
	 * @param text the new label text
	 */
	public void setText(Component label,String text) {
		setTextImp(label,Resources.translate(text));
	}

	/**
	 * Set the label text (equivalent to setLabel in AWT or setText in Swing).
	 * @param label the label
	 * @param text the new label text
	 * @param params the parameters substituted into the label resource.
	 */
	public void setText(Component label,String text,Object[] params) {
		setTextImp(label,Resources.translate(text,params));
	}

	/**
	 * Set the label text (equivalent to setLabel in AWT or setText in Swing).
	 * @param label the label
	 * @param text the new label text
	 */
	protected abstract void setTextImp(Component label,String text);

	/**
	 * Make a menu bar. A menu bar contains menus which contains menu items which
	 * fire action events when clicked.
	 * @return a menu bar
	 */
	public abstract Object makeMenuBar();

	public abstract void setMenuBar(Frame frame,Object menuBar);

	/**
	 * Make a menu
	 * @param label the menu label
	 * @return a menu
	 */
	public Object makeMenu(String label) {
		return makeMenuImp(Resources.translate(label));
	}

	/**
	 * Make a menu
	 * @param label the menu label
	 * @return a menu
	 */
	protected abstract Object makeMenuImp(String label);

	public abstract void addSeparator(Object menu);

	public abstract void removeAll(Object menu);

	public abstract void addMenu(Object menuBar,Object menu);

	public abstract void setHelpMenu(Object menuBar,Object menu);

	/**
	 * Make a menu item for a menu. A menu item fires an action event when it is selected.
	 * Note that the menu item's action listener is considered fixed.
	 * @param label the menu label
	 * @param shortcut the keyboard shortcut
	 * @param command the action command
	 * @param listener the action listener
	 * @return a menu item
	 */
	public Object makeMenuItem(String label,MenuShortcut shortcut,String command,ActionListener listener) {
		return makeMenuItemImp(Resources.translate(label),shortcut,command,listener);
	}

	/**
	 * Make a menu item for a menu. A menu item fires an action event when it is selected.
	 * Note that the menu item's action listener is considered fixed.
	 * @param label the menu label
	 * @param shortcut the keyboard shortcut
	 * @param command the action command
	 * @param listener the action listener
	 * @return a menu item
	 */
	protected abstract Object makeMenuItemImp(String label,MenuShortcut shortcut,String command,ActionListener listener);

	public abstract void addMenuItem(Object menu,Object menuItem);

	public abstract void setEnabled(Object menuItem,boolean enabled);

	/**
	 * Make a scrollable viewport for the given component.
	 * @param target the scrolling target
	 * @return the viewport
	 */
	public abstract Container makeScrollPane(Component target);

	public abstract Dimension getViewportSize(Container viewport);

	public abstract Point getScrollPosition(Container viewport);

	public abstract void setScrollPosition(Container viewport,int x,int y);

	/**
	 * Make a component which lets the user select one item from a list of items.
	 * @param items the items
	 * @param listener the selection listener
	 * @return a choice
	 */
	public abstract Component makeChoice(String[] items,ItemListener listener);

	public abstract void setChoiceItems(Component choice,String[] items);

	public abstract Component makeList(String[] items,ItemListener listener);

	public abstract void setListItems(Component list,String[] items);

	public abstract void setSelected(Component component,String item);

	public abstract String getSelected(Component component);

	public abstract int getSelectedIndex(Component component);

	/**
	 * Make a progress bar.
	 * @return a progress bar.
	 */
	public abstract Component makeProgressBar();

	public abstract void setProgressBarMax(Component bar,int max);

	public abstract void setProgressBarValue(Component bar,int value);

	/**
	 * Make a text field.
	 * @param initialText the text field content
	 * @param columns the number of columns to show
	 * @param listener text listener, can be null.
	 * @return a text field
	 */
	public abstract Component makeTextField(String initialText,int columns,TextListener listener);

	public abstract void setEditable(Component component,boolean editable);

	public abstract String getText(Component component);

	/**
	 * Make a check box.
	 * @param label the box label
	 * @param listener the ItemListener
	 * @return a checkbox.
	 */
	public Component makeCheckBox(String label,ItemListener listener) {
		return makeCheckBoxImpl(Resources.translate(label),listener);
	}


	/**
	 * Make a check box.
	 * @param label the box label
	 * @param listener the ItemListener
	 * @return a checkbox.
	 */
	protected abstract Component makeCheckBoxImpl(String label,ItemListener listener);

	public abstract boolean getCheckBoxState(Component checkBox);

	public abstract void setCheckBoxState(Component checkBox,boolean state);

	/**
	 * Return true if we can choose folders to be selected using the native file dialog, false
	 * if files need to be selected.
	 * @return true if we can choose folders to be selected using the native file dialog, false
	 * if files need to be selected.
	 */
	public abstract boolean canChooseFolders();

	/**
	 * Choose a folder (not a file) using a file dialog
	 * @param parent the parent frame
	 * @param title the folder dialog title
	 * @return the file, or null if the dialog is cancelled.
	 */
	public File chooseFolder(Frame parent,String title) {
		return chooseFolderImp(parent,Resources.translate(title));
	}

	/**
	 * Choose a folder (not a file) using a file dialog
	 * @param parent the parent frame
	 * @param title the folder dialog title
	 * @return the file, or null if the dialog is cancelled.
	 */
	protected abstract File chooseFolderImp(Frame parent,String title);

	/**
	 * Choose a file to be saved
	 * @param parent the parent frame
	 * @param title the file dialog title
	 * @param fileName the file to be saved
	 * @return the file, or null if the dialog is cancelled.
	 */
	public File chooseSaveFile(Frame parent,String title,String fileName) {
		return chooseSaveFileImp(parent,Resources.translate(title),fileName);
	}

	/**
	 * Choose a file to be saved
	 * @param parent the parent frame
	 * @param title the file dialog title
	 * @param fileName the file to be saved
	 * @return the file, or null if the dialog is cancelled.
	 */
	protected abstract File chooseSaveFileImp(Frame parent,String title,String fileName);

	/**
	 * Choose a file to be opened
	 * @param parent the parent frame
	 * @param title the dialog title
	 * @return the file, or null if the dialog is cancelled.
	 */
	public File chooseOpenFile(Frame parent,String title) {
		return chooseOpenFileImp(parent,Resources.translate(title));
	}

	/**
	 * Choose a file to be opened
	 * @param parent the parent frame
	 * @param title the dialog title
	 * @return the file, or null if the dialog is cancelled.
	 */
	protected abstract File chooseOpenFileImp(Frame parent,String title);

	/**
	 * Integer halves centre the child on the parent. A parent at (100,100) sized 400x300 and a
	 * child sized 200x100 put the child at (200,200). A child larger than its parent gets a
	 * position above and left of the parent's corner.
	 */
	public void centreWindow(Window parent,Window child) {
		Point p=parent.getLocation();
		Dimension size=parent.getSize();
		Dimension childSize=child.getSize();
		int x=p.x+(size.width-childSize.width)/2;
		int y=p.y+(size.height-childSize.height)/2;
		child.setLocation(x,y);
	}

	public Container makeMultiLineLabel(String text) {
		// The text is translated before splitting, so line breaks inside the translated resource
		// become separate labels.
		text=Resources.translate(text);
		Container panel=makePanel();
		// StringTokenizer skips consecutive delimiters, so blank lines are dropped and each
		// remaining line is trimmed.
		StringTokenizer st=new StringTokenizer(text,"\n");
		Vector lines=new Vector();
		while (st.hasMoreTokens()) {
			String token=st.nextToken();
			Component label=makeLabel(token.trim());
			lines.addElement(label);
		}
		// One row per line with a 5-pixel horizontal gap. Empty text gives 0 rows, which
		// GridLayout treats as an unbounded number of rows in one column.
		panel.setLayout(new GridLayout(lines.size(),1,5,0));
		for (int i=0; i<lines.size(); i++) {
			panel.add((Component)lines.elementAt(i));
		}
		return panel;
	}

	/**
	 * Results are written by the button listeners and read after the modal show returns. Each call
	 * keeps its dialog and result in its own locals and holds no lock while the modal show waits, so
	 * a dialog shown meanwhile from another thread neither blocks on it nor overwrites its answer.
	 */
	public boolean doQueryDialog(Frame frame,String dialogTitle,String dialogMessage) {
		// Reset first, so any way of closing the dialog other than "yes" counts as no.
		final boolean[] queryResult={false};
		final Dialog dialog=makeDialog(frame,dialogTitle,true);
		ActionListener listener= new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The listener hides this call's own dialog, whatever other dialogs are showing.
				if (ae.getActionCommand().equals("yes")) {
					queryResult[0]=true;
				}
				dialog.dispose();
			}
		};
		Component label=makeMultiLineLabel(dialogMessage);
		Component yesButton=makeButton("@res:button:yes","yes",listener);
		Component noButton=makeButton("@res:button:no","no",listener);
		add(dialog,label,BorderLayout.CENTER);
		Container c=makePanel();
		// Buttons are added No first, then Yes, which fixes their left-to-right order in the
		// panel.
		c.add(noButton);
		c.add(yesButton);
		add(dialog,c,BorderLayout.SOUTH);
		setButtonKey(dialog,yesButton,KeyEvent.VK_Y);
		setButtonKey(dialog,noButton,KeyEvent.VK_N);
		dialog.pack();
		centreWindow(frame,dialog);
		dialog.requestFocus();
		// The dialog is modal, so show blocks until a listener hides it. Only after that is
		// queryResult final.
		dialog.show();
		return queryResult[0];
	}

	/**
	 * Returns the action command of the button pressed: "yes", "no" or "yes all". It returns null
	 * if the dialog is closed without a button.
	 */
	public String doMultipleQueryDialog(Frame frame,String dialogTitle,String dialogMessage) {
		final String[] multipleQueryResult={null};
		final Dialog dialog=makeDialog(frame,dialogTitle,true);
		ActionListener listener= new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				multipleQueryResult[0]=ae.getActionCommand();
				dialog.dispose();
			}
		};
		Component label=makeMultiLineLabel(dialogMessage);
		Component yesButton=makeButton("@res:button:yes","yes",listener);
		Component noButton=makeButton("@res:button:no","no",listener);
		Component yesAllButton=makeButton("@res:button:yesAll","yes all",listener);
		add(dialog,label,BorderLayout.CENTER);
		Container c=makePanel();
		c.add(noButton);
		c.add(yesButton);
		c.add(yesAllButton);
		add(dialog,c,BorderLayout.SOUTH);
		setButtonKey(dialog,yesButton,KeyEvent.VK_Y);
		setButtonKey(dialog,yesAllButton,KeyEvent.VK_A);
		setButtonKey(dialog,noButton,KeyEvent.VK_N);
		dialog.pack();
		centreWindow(frame,dialog);
		dialog.requestFocus();
		dialog.show();
		return multipleQueryResult[0];
	}

	/**
	 * No result is kept; the call just returns once Done hides the dialog.
	 */
	public void showMessageDialog(Frame frame,String dialogTitle,String dialogMessage) {
		final Dialog dialog=makeDialog(frame,dialogTitle,true);
		ActionListener listener= new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.dispose();
			}
		};
		Component label=makeMultiLineLabel(dialogMessage);
		Component doneButton=makeButton("@res:button:done","done",listener);
		add(dialog,label,BorderLayout.CENTER);
		Container c=makePanel();
		c.add(doneButton);
		add(dialog,c,BorderLayout.SOUTH);
		setDefaultButton(dialog,doneButton);
		dialog.pack();
		centreWindow(frame,dialog);
		dialog.requestFocus();
		dialog.show();
	}

	/**
	 * initialText must not be null because its length sets the field width. Returns the edited
	 * text after Done, or null after Cancel or any other close.
	 */
	public String doTextInputDialog(Frame frame,String dialogTitle,String dialogMessage,String initialText) {
		final boolean[] queryResult={false};
		final Dialog dialog=makeDialog(frame,dialogTitle,true);
		ActionListener listener= new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				queryResult[0]=ae.getActionCommand().equals("done");
				dialog.dispose();
			}
		};
		Component label=makeMultiLineLabel(dialogMessage);
		// The field is at least 20 columns wide: a 35-character initial text gives 35 columns, and
		// a 5-character one gives 20.
		Component textField=makeTextField(initialText,Math.max(20,initialText.length()),null);
		Component doneButton=makeButton("@res:button:done","done",listener);
		Component cancelButton=makeButton("@res:button:cancel","cancel",listener);
		Container c=makePanel();
		c.setLayout(new GridLayout(2,1));
		c.add(label);
		c.add(textField);
		add(dialog,c,BorderLayout.CENTER);
		c=makePanel();
		c.add(cancelButton);
		c.add(doneButton);
		add(dialog,c,BorderLayout.SOUTH);
		setDefaultButton(dialog,doneButton);
		// Escape triggers Cancel, while the default button covers Done.
		setButtonKey(dialog,cancelButton,KeyEvent.VK_ESCAPE);
		dialog.pack();
		centreWindow(frame,dialog);
		dialog.requestFocus();
		dialog.show();
		// The text is read after the dialog is hidden, so it reflects the user's final edit.
		return queryResult[0] ? getText(textField) : null;
	}

	/**
	 * The caller's container fills the centre. The caller reads its components' state after a true
	 * return, which means Done was pressed.
	 */
	public boolean showDialog(Frame frame,String dialogTitle,Container components) {
		final boolean[] queryResult={false};
		final Dialog dialog=makeDialog(frame,dialogTitle,true);
		ActionListener listener= new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				queryResult[0]=ae.getActionCommand().equals("done");
				dialog.dispose();
			}
		};
		Component doneButton=makeButton("@res:button:done","done",listener);
		Component cancelButton=makeButton("@res:button:cancel","cancel",listener);
		add(dialog,components,BorderLayout.CENTER);
		Container c=makePanel();
		c.add(cancelButton);
		c.add(doneButton);
		add(dialog,c,BorderLayout.SOUTH);
		setDefaultButton(dialog,doneButton);
		setButtonKey(dialog,cancelButton,KeyEvent.VK_ESCAPE);
		dialog.pack();
		centreWindow(frame,dialog);
		dialog.requestFocus();
		dialog.show();
		return queryResult[0];
	}
}
