package jpl2.common.gui;

import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.MenuShortcut;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import jpl2.common.Resources;

/** This extends the {@link JPLToolkit} to include Swing specific
 *  stuff. This should not be used directly, use {@link JPLToolkit}
 *  or components built with it instead.
 */

public class SwingToolkit extends JPLToolkit implements SwingConstants
{
	/** Construct a toolkit. Although everything is accessed through
	 *  the static class {@link JPLToolkit}, if you are overiding some
	 *  methods, youll want this because the {@link JPLToolkit} needs an
	 *  instance of the toolkit to do stuff.
	 */

	public SwingToolkit() throws ClassNotFoundException
	{
		// Fails construction with ClassNotFoundException when the Swing classes are absent.
		Class.forName("javax.swing.JFrame");
		// mrj.version is set only by the Mac runtime; each property is set in its own try, so a
		// refused setProperty does not skip the other.
		if (System.getProperty("mrj.version") != null) {
			try {
				System.setProperty("com.apple.macos.useScreenMenuBar", "true");
			} catch (Throwable t){}
			try {
				System.setProperty("apple.laf.useScreenMenuBar", "true");
			} catch (Throwable t) {}
		}
	}

	/** Overriding method from {@link JPLToolkit}. Creates a swing frame.
	 *  The application exits once the last frame made here is closed.
	 */

	protected Frame makeFrameImp()
	{
		JFrame frame = new JFrame();
		// Closing is left to the listener below, which disposes the frame and keeps the open frame
		// count.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				// Only a close request lowers the count; a frame disposed directly from code stays
				// counted. The decrement runs before the windowClosed event that dispose causes is
				// handled.
				we.getWindow().dispose();
				synchronized (SwingToolkit.getToolkit()) {
					windowCount--;
				}
			}
			public void windowClosed(WindowEvent we)
			{
				synchronized (SwingToolkit.getToolkit()) {
					// Exits once every frame made here has been closed through its close request.
					if (windowCount <= 0) {
						System.exit(0);
					}
				}
			}
		});
		synchronized (getToolkit()) {
			// Only frames are counted; dialogs never keep the application alive or end it.
			windowCount++;
		}
		return frame;
	}

	/** Overriding method from {@link JPLToolkit}. Creates a swing dialog.
	 */

	protected Dialog makeDialogImp(Frame parent, boolean modal)
	{
		return new JDialog(parent, "", modal);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Adds components to a frame or dialog. This adds it directly to
	 *  the content pane of the window.
	 */

	public void add(Window w, Component c)
	{
		// Any window that is not a JFrame is cast to JDialog, so another Window type throws
		// ClassCastException.
		if (w instanceof JFrame) {
			((JFrame)w).getContentPane().add(c);
		} else {
			((JDialog)w).getContentPane().add(c);
		}
	}

	public void add(Window w, Component c, Object constraints)
	{
		if (w instanceof JFrame) {
			((JFrame)w).getContentPane().add(c, constraints);
		} else {
			((JDialog)w).getContentPane().add(c, constraints);
		}
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Sets the layout on the content pane of a frame or dialog.
	 */

	public void setLayout(Window w, LayoutManager l)
	{
		if (w instanceof JFrame) {
			((JFrame)w).getContentPane().setLayout(l);
		} else {
			((JDialog)w).getContentPane().setLayout(l);
		}
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Creates an empty panel. Nothing special here.
	 */

	public Container makePanel()
	{
		return new JPanel();
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Creates an empty panel with a titled border.
	 */

	protected Container makeGroupPanelImp(String title)
	{
		JPanel panel = new JPanel();
		Border border = BorderFactory.createTitledBorder(title);
		panel.setBorder(border);
		return panel;
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Creates a button. The action is what the listener receives
	 *  as the action command when the button is pressed.
	 */

	protected Component makeButtonImp(String text, String action, ActionListener listener)
	{
		JButton button = new JButton(text);
		button.setActionCommand(action);
		button.addActionListener(listener);
		return button;
	}

	// Adds the listener to the component and, recursively, to all its children.
	private void addKeyListener(Component c, KeyListener kl)
	{
		// Reaches only the components present now, so children added later do not get the
		// listener.
		c.addKeyListener(kl);
		if (c instanceof Container) {
			Container cc = (Container)c;
			Component[] cs = cc.getComponents();
			for (int i = 0; i < cs.length; i++) {
				addKeyListener(cs[i], kl);
			}
		}
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Sets a button as the dialog's default button.
	 */

	public void setDefaultButton(Dialog dialog, Component button)
	{
		((JDialog)dialog).getRootPane().setDefaultButton((JButton)button);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Makes the button be activated by the escape key.
	 */

	public void setCancelButton(Dialog dialog, Component button)
	{
		setButtonKey(dialog, button, KeyEvent.VK_ESCAPE);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  This makes a button be activated by a key being pressed.
	 *  You can use java.awt.event.KeyEvent keycode's here.
	 */

	public void setButtonKey(Dialog dialog, Component button, int keyCode)
	{
		((JButton)button).setMnemonic(keyCode);
		// The mnemonic covers the Alt+key form. The adapter goes only on components already in the
		// dialog, so call this after its contents are added.
		ButtonKeyAdapter adapter = new ButtonKeyAdapter(button, keyCode);
		addKeyListener(dialog, adapter);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Sets a button as the frame's default button.
	 */

	public void setDefaultButton(Frame frame, Component button)
	{
		((JFrame)frame).getRootPane().setDefaultButton((JButton)button);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Makes the button be activated by the escape key.
	 */

	public void setCancelButton(Frame frame, Component button)
	{
		setButtonKey(frame, button, KeyEvent.VK_ESCAPE);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  This makes a button be activated by a key being pressed.
	 *  You can use java.awt.event.KeyEvent keycode's here.
	 */

	public void setButtonKey(Frame frame, Component button, int keyCode)
	{
		((JButton)button).setMnemonic(keyCode);
		ButtonKeyAdapter adapter = new ButtonKeyAdapter(button, keyCode);
		addKeyListener(frame, adapter);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  This is a label making method. The toolkit's alignment values
	 *  (Label.LEFT, CENTER, RIGHT) are mapped onto the
	 *  {@link javax.swing.SwingConstants} ones.
	 */

	protected Component makeLabelImp(String text, int horizontalAlignment)
	{
		// The mapping is needed because SwingConstants.CENTER is 0 and LEFT is 2, so the raw
		// values would mean something else. Other values go to JLabel unchanged as SwingConstants
		// values.
		switch (horizontalAlignment) {
		case Label.LEFT:
			horizontalAlignment = javax.swing.SwingConstants.LEFT;
			break;
		case Label.CENTER:
			horizontalAlignment = javax.swing.SwingConstants.CENTER;
			break;
		case Label.RIGHT:
			horizontalAlignment = javax.swing.SwingConstants.RIGHT;
			break;
		default:
			break;
		}
		return new JLabel(text, horizontalAlignment);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  This allows the text in a button, label, textfield, or whatever
	 *  to be changed after it has been constructed.
	 */

	protected void setTextImp(Component c, String text)
	{
		// Anything that is neither a button nor a label is cast to JTextComponent.
		if (c instanceof AbstractButton) {
			((AbstractButton)c).setText(text);
		} else if (c instanceof JLabel) {
			((JLabel)c).setText(text);
		} else {
			((JTextComponent)c).setText(text);
		}
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Makes an empty menu bar.
	 */

	public Object makeMenuBar()
	{
		return new JMenuBar();
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Adds a menu bar to a window.
	 */

	public void setMenuBar(Frame frame, Object menuBar)
	{
		((JFrame)frame).setJMenuBar((JMenuBar)menuBar);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Makes a menu with a label.
	 */

	protected Object makeMenuImp(String label)
	{
		return new JMenu(label);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Adds a seperator into a menu.
	 */

	public void addSeparator(Object menu)
	{
		((JMenu)menu).addSeparator();
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Removes all items from a menu.
	 */

	public void removeAll(Object menu)
	{
		((JMenu)menu).removeAll();
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Adds a menu to a menu bar.
	 */

	public void addMenu(Object menuBar, Object menu)
	{
		((JMenuBar)menuBar).add((JMenu)menu);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Sets a menu as the help menu. If that is not supported,
	 *  the menu gets added as an ordinary menu instead.
	 */

	public void setHelpMenu(Object menuBar, Object menu)
	{
		// Catches Throwable so that an Error from setHelpMenu also falls back to a plain menu.
		try {
			((JMenuBar)menuBar).setHelpMenu((JMenu)menu);
		} catch (Throwable t) {
			addMenu(menuBar, menu);
		}
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Makes a menuItem. The label appears in the UI, but the action
	 *  is what is passed to the listener when the user selects the
	 *  menuItem.
	 */

	protected Object makeMenuItemImp(String label, MenuShortcut s, String action, ActionListener listener)
	{
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(listener);
		item.setActionCommand(action);
		if (s != null) {
			Toolkit tk = Toolkit.getDefaultToolkit();
			// The shortcut mask is the platform's menu key, such as Ctrl or Command. Shift is
			// added as SHIFT_MASK.
			int modifiers = tk.getMenuShortcutKeyMask();
			if (s.usesShiftModifier()) {
				modifiers |= InputEvent.SHIFT_MASK;
			}
			item.setAccelerator(KeyStroke.getKeyStroke(s.getKey(), modifiers));
		}
		return item;
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  This adds a menuItem into a menu.
	 */

	public void addMenuItem(Object menu, Object menuItem)
	{
		((JMenu)menu).add((JMenuItem)menuItem);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  This allows you to enable or disable menu items.
	 *  Technically, it works for menu's too.
	 */

	public void setEnabled(Object menuItem, boolean enabled)
	{
		((JMenuItem)menuItem).setEnabled(enabled);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  If you provide a component, this will allow that
	 *  component to be scrolled.
	 */

	public Container makeScrollPane(Component contents)
	{
		return new JScrollPane(contents);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Will allow you to find out how large the viewport is on
	 *  the scroll pane. In other words, how large is the 
	 *  viewing area for the components being scrolled.
	 */

	public Dimension getViewportSize(Container scrollpane)
	{
		JViewport viewPort = ((JScrollPane)scrollpane).getViewport();
		return viewPort.getExtentSize();
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Will allow you to find out where the view is on
	 *  the component being scrolled.
	 */

	public Point getScrollPosition(Container scrollpane)
	{
		JViewport viewPort = ((JScrollPane)scrollpane).getViewport();
		return viewPort.getViewPosition();
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  You provide coordinates for which part of the content
	 *  to show in the top-left corner.
	 */

	public void setScrollPosition(Container scrollpane, int x, int y)
	{
		JViewport viewPort = ((JScrollPane)scrollpane).getViewport();
		viewPort.setViewPosition(new Point(x, y));
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  This makes a choice box. You will want to listen to it's
	 *  item events.
	 */

	public Component makeChoice(String[] items, ItemListener itemListener)
	{
		JComboBox choice = new JComboBox(items);
		if (itemListener != null) {
			choice.addItemListener(itemListener);
		}
		return choice;
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Replaces the items in a choice box.
	 */

	public void setChoiceItems(Component choice, String[] items)
	{
		JComboBox jchoice = (JComboBox)choice;
		jchoice.removeAllItems();
		for (int i = 0; i < items.length; i++) {
			jchoice.addItem(items[i]);
		}
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  This makes a single selection list box, returned wrapped
	 *  in a scroll pane.
	 */

	public Component makeList(String[] items, ItemListener itemListener)
	{
		JPLList list = new JPLList(items);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (itemListener != null) {
			list.addItemListener(itemListener);
		}
		// Returns the scroll pane, not the list; getJList relies on this wrapping.
		return new JScrollPane(list);
	}

	private JList getJList(Component list)
	{
		// The list is the only view in the viewport, so it is component 0.
		return (JList)((JScrollPane)list).getViewport().getComponent(0);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Sets up the items in a list box.
	 */

	public void setListItems(Component list, String[] items)
	{
		JList jlist = getJList(list);
		jlist.setListData(items);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Changes the selected item in a choice box or list, that
	 *  is, if it contains it.
	 */

	public void setSelected(Component choice, String item)
	{
		if (choice instanceof JComboBox) {
			JComboBox jchoice = (JComboBox)choice;
			// Items are matched with equals; with no match, the selection is left as it was.
			for (int i = 0; i < jchoice.getItemCount(); i++) {
				Object itemi = jchoice.getItemAt(i);
				if (itemi.equals(item)) {
					jchoice.setSelectedIndex(i);
					return;
				}
			}
		} else {
			// Any failure, such as a component that is not a wrapped list, is ignored.
			try {
				JList jlist = getJList(choice);
				jlist.setSelectedValue(item, true);
			} catch (Exception e) {}
		}
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Gets the text value of the selected item in the
	 *  choice box or list.
	 */

	public String getSelected(Component choice)
	{
		if (choice instanceof JComboBox) {
			// Items are cast to String, as both choices and lists are filled only with String
			// arrays here.
			return (String)((JComboBox)choice).getSelectedItem();
		} else {
			return (String)getJList(choice).getSelectedValue();
		}
	}

	public int getSelectedIndex(Component choice)
	{
		if (choice instanceof JComboBox) {
			return ((JComboBox)choice).getSelectedIndex();
		} else {
			return getJList(choice).getSelectedIndex();
		}
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  This makes a horizontal swing progress bar with a default
	 *  value range of 0 to 100.
	 */

	public Component makeProgressBar()
	{
		return new JProgressBar(SwingConstants.HORIZONTAL,0, 100);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  This sets the maximum value the progress bar is to reach.
	 */

	public void setProgressBarMax(Component progressBar, int max)
	{
		((JProgressBar)progressBar).setMaximum(max);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  This sets the value to display in the progress bar.
	 */

	public void setProgressBarValue(Component progressBar, int value)
	{
		((JProgressBar)progressBar).setValue(value);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  This makes a text field. If a text listener is given, it
	 *  is told about every change to the text of the field.
	 */

	public Component makeTextField(String text, int columns, TextListener listener)
	{
		JTextField textField = new JTextField(text, columns);
		if (listener != null) {
			Document doc = textField.getDocument();
			// One text change can fire several document events; setText usually fires a remove and
			// then an insert, which gives two TextEvents.
			doc.addDocumentListener(new TextDocListener(textField, listener));
		}
		return textField;	
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Will allow you to set if the text in a text field
	 *  is editable by the user.
	 */

	public void setEditable(Component textField, boolean editable)
	{
		((JTextField)textField).setEditable(editable);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Will get the text from a textfield.
	 */

	public String getText(Component textField)
	{
		return ((JTextField)textField).getText();
	}

	protected Component makeCheckBoxImpl(String label, ItemListener listener)
	{
		JCheckBox checkBox = new JCheckBox(label);
		if (listener != null) {
			checkBox.addItemListener(listener);
		}
		return checkBox;
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Will get whether the checkbox is ticked or not.
	 */

	public boolean getCheckBoxState(Component checkBox)
	{
		return ((JCheckBox)checkBox).isSelected();
	}

	public void setCheckBoxState(Component checkBox, boolean state)
	{
		((JCheckBox)checkBox).setSelected(state);
	}

	/** Overriding method from {@link JPLToolkit}.
	 *  Says whether folders can be chosen; always true here.
	 */

	public boolean canChooseFolders()
	{
		return true;
	}

	private JFileChooser chooseFolder = null;
	private JFileChooser saveFile = null;
	private JFileChooser openFile = null;

	protected File chooseFolderImp(Frame parent, String title)
	{
		// Always true here; the check applies only when a subclass overrides canChooseFolders.
		if (canChooseFolders()) {
			if (chooseFolder == null) {
				// Choosers are made once and reused, so each dialog reopens in the folder last
				// used.
				chooseFolder = new JFileChooser();
				chooseFolder.setApproveButtonText(Resources.translate("@res:button:select"));
				chooseFolder.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			}
			chooseFolder.setDialogTitle(title);
			// Rescans so that files changed since the last showing are listed.
			chooseFolder.rescanCurrentDirectory();
			if (chooseFolder.showDialog(parent, Resources.translate("@res:button:select")) == JFileChooser.APPROVE_OPTION)
			{
				File folder = chooseFolder.getSelectedFile();
				chooseFolder.setCurrentDirectory(chooseFolder.getCurrentDirectory());
				return folder;
			}
		}
		return null;
	}

	protected File chooseSaveFileImp(Frame parent, String title, String fileName)
	{
		if (saveFile == null) {
			// Subclassed only to ask before an existing file is replaced.
			saveFile = new JFileChooser() {
				private Frame getFrame()
				{
					// Walks up the parents to the enclosing Frame for the query dialog, and
					// returns null if none is found.
					Component parent = this;
					do {
						parent = parent.getParent();
					} while (parent != null && (!(parent instanceof Frame)));
					return (Frame)parent;	
				}
				// Asks before overwriting an existing file.
				public void approveSelection()
				{
					// saveFile is this same chooser, assigned before the dialog can be shown.
					File file = saveFile.getSelectedFile();
					// Asks only when the file exists; declining leaves the dialog open.
					if (!file.exists() || doQueryDialog(getFrame(), "@res:title:replaceFile", Resources.translate("@res:message:replaceFile", new Object[] {file.getName(), file.getPath()}))) {
						super.approveSelection();
					}
				}
			};
		}
		saveFile.setDialogTitle(title);
		saveFile.rescanCurrentDirectory();
		// Proposes the given name in the folder the chooser is currently in.
		saveFile.setSelectedFile(new File(saveFile.getCurrentDirectory(), fileName));
		if (saveFile.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			File save = saveFile.getSelectedFile();
			saveFile.setCurrentDirectory(saveFile.getCurrentDirectory());
			return save;
		}
		return null;
	}

	protected File chooseOpenFileImp(Frame parent, String title)
	{
		if (openFile == null) {
			openFile = new JFileChooser();
		}
		openFile.setDialogTitle(title);
		openFile.rescanCurrentDirectory();
		if (openFile.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			File open = openFile.getSelectedFile();
			openFile.setCurrentDirectory(openFile.getCurrentDirectory());
			return open;
		}
		return null;
	}

	public static class TextDocListener implements DocumentListener
	{
		private JTextComponent textComponent = null;
		private TextListener textListener = null;

		public TextDocListener(JTextComponent textComponent, TextListener textListener)
		{
			this.textComponent = textComponent;
			this.textListener = textListener;
		}

		public void changedUpdate(DocumentEvent de)
		{
			// All three document event kinds become the same TEXT_VALUE_CHANGED event, with the
			// text field as its source.
			textListener.textValueChanged(new TextEvent(textComponent, TextEvent.TEXT_VALUE_CHANGED));
		}
		
		public void insertUpdate(DocumentEvent de)
		{
			textListener.textValueChanged(new TextEvent(textComponent, TextEvent.TEXT_VALUE_CHANGED));
		}
		
		public void removeUpdate(DocumentEvent de)
		{
			textListener.textValueChanged(new TextEvent(textComponent, TextEvent.TEXT_VALUE_CHANGED));
		}
	}

	public static class JPLList extends JList implements ItemSelectable, ListSelectionListener
	{
		private ItemListener listener = null;

		public JPLList(String[] data)
		{
			super(data);
			// Listens to its own selection changes and passes them on as ItemEvents.
			addListSelectionListener(this);
		}

		public void addItemListener(ItemListener listener)
		{
			// The first listener is held directly; further ones are chained through
			// AWTEventMulticaster.
			if (this.listener == null) {
				this.listener = listener;
			} else {
				this.listener = AWTEventMulticaster.add(this.listener, listener);
			}
		}

		public Object[] getSelectedObjects()
		{
			return getSelectedValues();
		}

		public void removeItemListener(ItemListener listener)
		{
			// Removing the only listener clears it; otherwise the multicaster unlinks it from the
			// chain.
			if (this.listener == listener) {
				this.listener = null;
			} else {
				this.listener = AWTEventMulticaster.remove(this.listener, listener);
			}
		}

		public void valueChanged(ListSelectionEvent lse)
		{
			if (listener != null) {
				// Not filtered on getValueIsAdjusting, so a mouse drag can fire several events. A
				// cleared selection is still reported as SELECTED, with a null item.
				listener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getSelectedValue(), ItemEvent.SELECTED));
			}
		}
	}

	/**
	 * Open frames made by makeFrameImp; only changed while holding the toolkit's lock.
	 */
	private int windowCount = 0;
}
