package talroDex;

import BMSP.BMFolderSummary;
import BMSP.BMNotConnectedException;

import java.awt.AWTEventMulticaster;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The Folders Window displays a list of all of the user's message folders.
 * This window controls all folder manipulation.
 */
public class FoldersWin extends SearchableFrame
		implements BMStatics, Folders, ItemListener {

	private MenuItem thisWindow;

	Label total;
	Panel panel1;
	Button newFolder;
	Button open, remove;
	Button rename, expiration;

	MultiList folders;

	ToolBar TBar;

	final Font FOLDERS_FONT = new Font("SansSerif", Font.PLAIN, 11);

	/**
	 * Set by refresh and refreshList, and used as the bound for name lookups over folderList.
	 */
	protected int numFolders;

	boolean fComponentsAdjusted = false;

	/**
	 * Constructs a new Folders Window.
	 * Places all buttons, lists, and labels in their appropriate places.  To
	 * prevent flickering this window is not drawn until a setVisible(TRUE)
	 * message is received.
	 * 
	 * @param TBar  a reference to the ToolBar
	 * 
	 * @see MultiList
	 * @see SearchableFrame
	 *
	 */
	public FoldersWin(ToolBar TBar) {
		this.TBar = TBar;

		setLayout(new GridBagLayout());
		setSize(430, 270);
		total = new Label("Total:  ", Label.CENTER);
		total.setBounds(9, 236, 300, 23);
		total.setFont(new Font("Serif", Font.PLAIN, 14));
		GridBagConstraints limit = new GridBagConstraints();
		limit.gridx = 0;
		limit.gridy = 1;
		limit.gridwidth = 2;
		limit.weightx = .9;
		limit.weighty = .1;
		limit.fill = GridBagConstraints.HORIZONTAL;
		limit.insets = new Insets(5, 5, 5, 5);
		((GridBagLayout) getLayout()).setConstraints(total, limit);
		add(total);

		panel1 = new Panel(new GridLayout(10, 1, 0, 5));
		panel1.setBounds(319, 12, 101, 245);

		limit.gridx = 2;
		limit.gridy = 0;
		limit.gridheight = 2;
		limit.gridwidth = 1;
		limit.weightx = .1;
		limit.weighty = 1;
		limit.fill = GridBagConstraints.NONE;
		limit.insets = new Insets(0, 5, 0, 5);
		limit.ipadx = 10;
		((GridBagLayout) getLayout()).setConstraints(panel1, limit);
		add(panel1);

		// Hidden labels act as spacers in the 10-row grid, separating the button groups.
		Label label1 = new Label("");
		label1.setVisible(false);
		label1.setBounds(0, 0, 101, 20);
		panel1.add(label1);

		newFolder = new Button("New Folder...");
		newFolder.setBounds(0, 25, 101, 20);
		panel1.add(newFolder);

		open = new Button("Open");
		open.setEnabled(false);
		open.setBounds(0, 50, 101, 20);
		panel1.add(open);

		remove = new Button("Remove");
		remove.setEnabled(false);
		remove.setBounds(0, 75, 101, 20);
		panel1.add(remove);

		Label label2 = new Label("");
		label2.setVisible(false);
		label2.setBounds(0, 100, 101, 20);
		panel1.add(label2);

		rename = new Button("Rename...");
		rename.setEnabled(false);
		rename.setBounds(0, 125, 101, 20);
		panel1.add(rename);

		expiration = new Button("Expiration...");
		expiration.setEnabled(false);
		expiration.setBounds(0, 150, 101, 20);
		panel1.add(expiration);

		Label label3 = new Label("");
		label3.setVisible(false);
		label3.setBounds(0, 175, 101, 20);
		panel1.add(label3);

		Label label4 = new Label("");
		label4.setVisible(false);
		label4.setBounds(0, 200, 101, 20);
		panel1.add(label4);

		folders = new MultiList(FOLDERS_FONT);

		String columns[] = {
				"Left", "Right", "Right"
		};
		folders.setColumnAlignments(columns);

		int sizes[] = {
				150, 50, 75
		};
		folders.setColumnSizes(sizes);

		// Sorting and dragging are turned off so rows keep the order refresh builds, with the
		// special folders in rows 0 to 2.
		if (folders.allowSorting)
			folders.allowSorting = false;

		columns[0] = "Name";
		columns[1] = "Msgs";
		columns[2] = "Size";
		folders.setHeadings(columns);

		if (folders.allowDragging) {
			folders.msgDragging = false;
			folders.allowDragging = false;
		}

		folders.setBounds(9, 6, 300, 225);
		folders.setBackground(new Color(0xffffff));

		limit.gridx = 0;
		limit.gridwidth = 2;
		limit.gridheight = 1;
		limit.weightx = .9;
		limit.weighty = .9;
		limit.anchor = GridBagConstraints.SOUTHEAST;
		limit.fill = GridBagConstraints.BOTH;
		limit.insets = new Insets(5, 5, 0, 0);
		limit.ipadx = 0;
		((GridBagLayout) getLayout()).setConstraints(folders, limit);
		add(folders);

		this.setTitle("BlitzMail Folders");

		folders.actionListener = AWTEventMulticaster.add(folders.actionListener, this);

		open.addActionListener(this);
		newFolder.addActionListener(this);
		remove.addActionListener(this);
		rename.addActionListener(this);
		expiration.addActionListener(this);
		folders.itemListener = AWTEventMulticaster.add(folders.itemListener, this);
	}

	/**
	 * method that finds the next occurance of the desired text. The next
	 * occurance is found after the initially selected folder.
	 */
	protected void findText(boolean fFirst) {
		if (fFirst || findTxt == null) {
			search(this);
		}

		if (findTxt == null)
			return;

		// wholeWord is kinda complicated - it now means "find instances
		// where findTxt is not adjacent to another alphabetic character.
		// We'll implement this by having findTxt itself include the
		// spaces before and after the string.
		if (wholeWord && fFirst) {
			// This is done only on a new search, so repeated finds do not keep adding spaces.
			findTxt = new String(new StringBuffer().append(' ').append(findTxt).append(' '));
		}

		int selected[] = folders.getSelectedRows();
		int start;
		if (selected.length > 0)
			start = selected[0];
		else
			start = 0;

		// we want to find occurrences after start so if we are not
		// starting a new search bump the initial start.
		if (!fFirst)
			start++;
		String foldItems[] = folders.getListItems();
		if (foldItems.length < 0)
			return;
		int found = -1;

		int i;
		for (i = 0; i < foldItems.length; i++) {

			// we will search for text starting after start
			int row = i + start;
			// The search wraps round to the top. start is at most the row count, so one subtraction
			// always brings row back in range.
			if (row >= foldItems.length)
				row -= foldItems.length;

			// matchCase controls whether we pay attention
			// to case in the search.
			if (!matchCase) {
				found = foldItems[row].toLowerCase().indexOf(findTxt.toLowerCase(), 0);
			} else {
				found = foldItems[row].indexOf(findTxt, 0);
			}

			// a non-negative entry in the index indicates a match
			if (found >= 0) {
				found = row;
				break;
			}

		}

		if (found < 0) { // nothing left to select so beep
			getToolkit().beep();
			return;
		}

		folders.changeSelection(found, 0);
	}

	/**
	 * setVisible shows or hides the window. it needs to overide the
	 * setVisible method in a newly created instance of SearchableFrame
	 * 
	 * @param fVisible  A boolean to indicate setting the windows visibility
	 */
	@Override
	public void setVisible(boolean fVisible) {
		// Each show adds a Window menu item that routes back to actionPerformed and brings this
		// window to the front; hiding removes it.
		if (fVisible) {
			thisWindow = new MenuItem(getTitle());
			ToolBar.WindowMenu.add(thisWindow);
			thisWindow.addActionListener(this);
		} else if (thisWindow != null) {
			ToolBar.WindowMenu.remove(thisWindow);
			thisWindow = null;
		}
		super.setVisible(fVisible);
	}

	/**
	 * Refresh reloads the folder list, the number of messages, the number of
	 * folders, the size of each folder, and the total size
	 */
	public void refresh() {
		int i;
		// Message and compose windows rebuild their folder choices first, so they match the list
		// rebuilt below.
		for (i = 0; i < ToolBar.MessageWins.size(); i++) {
			((MessageWin) (ToolBar.MessageWins.elementAt(i))).refreshChoices();
		}

		for (i = 0; i < ToolBar.CompWins.size(); i++) {
			ComposingWin w = (ComposingWin) ToolBar.CompWins.elementAt(i);
			if (w instanceof ComposeMessageWin) {
				((ComposeMessageWin) w).refreshChoices();
			}
		}

		try {
			this.numFolders = folderList.size();
			String list[] = new String[numFolders];

			int systemMessages = 0, userMessages = 0;

			long totKb = 0;

			int msgs = 0;
			long size = 0;
			String szStr;
			// the first three entries are the special folders, listed in reverse order
			for (i = 2; i >= 0; i--) {
				msgs = ((Folder) folderList.elementAt(i)).folder.messageCount;
				size = ((Folder) folderList.elementAt(i)).folder.folderSize;

				// Sizes are shown in whole K of 1000 bytes, rounding up once the remainder reaches
				// 500. So 12499 shows as 12K and 12500 as 13K.
				if (size % 1000 < 500) {
					szStr = String.valueOf(size / 1000);
				} else {
					szStr = String.valueOf(size / 1000 + 1);
				}

				// The loop runs backward, so row 0 gets folderList entry 2 and row 2 gets entry 0.
				// updateButtons relies on these three staying in rows 0 to 2.
				list[2 - i] = new String(
						new StringBuffer(((Folder) folderList.elementAt(i)).name).append(';').append(msgs)
								.append(';').append(szStr).append('K'));
				totKb += size;
				systemMessages += msgs;
			}

			for (i = numFolders - 1; i > 2; i--) {
				msgs = ((Folder) folderList.elementAt(i)).folder.messageCount;
				size = ((Folder) folderList.elementAt(i)).folder.folderSize;

				if (size % 1000 < 500) {
					szStr = String.valueOf(size / 1000);
				} else {
					szStr = String.valueOf(size / 1000 + 1);
				}

				// Folders after the three special ones are listed in reverse order of folderList.
				// With numFolders 10, entry 9 lands in row 3 and entry 3 in row 9.
				list[numFolders - i + 2] = new String(
						new StringBuffer(((Folder) folderList.elementAt(i)).name).append(';').append(msgs)
								.append(';').append(szStr).append('K'));
				totKb += size;
				userMessages += msgs;
			}

			folders.setListItems(list);
			// The total is in the rows' K of 1000 bytes, rounded the same way.
			totKb = (totKb + 500) / 1000;

			total.setText(new String(new StringBuffer("Total: ").append(Integer.toString(
					userMessages + systemMessages)).append("  ").append(Long.toString(totKb)).append('K')));
			this.repaint();
		} catch (Exception e) {
			BMStatics.bm.handleException(this, e);
		}
	}

	void setFoldersFont(Font newFont) {
		try {
			// Font errors are printed and otherwise ignored, so the list keeps its old font.
			folders.setFont(newFont);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Open brings the Folders Window to the front, or if the window is not yet
	 * visible, it is oppened at the location specified in preferances. otherwise
	 * it is opened at 100,100
	 */
	public void open() {
		// refresh runs first, so the list is current whether the window is newly shown or only
		// brought forward.
		refresh();
		if (isVisible()) {
			toFront();
		} else {
			Rectangle p;
			// The saved bounds are used when preferences hold them; otherwise the window opens at
			// 100,100 with its current size.
			p = Preferences.windowBounds[7];
			if (p != null) {
				setBounds(p);
			} else {
				setLocation(100, 100);
			}
			setVisible(true);
		}
	}

	/**
	 * Returns the bounds of the window, or null if it is not visible
	 * 
	 * @return r a rectangle with the location and size of the window
	 */
	public Rectangle getPosition() {
		if (isVisible()) {
			return super.getBounds();
		} else {
			return null;
		}
	}

	/**
	 * openFolder opens the Folder that corresponds to the selected folder
	 * 
	 * @param index  an int holding the value of the folder selected from the list
	 */
	public void openFolder(int index) {
		setCursor(BMStatics.WAIT_CURSOR);
		String name;
		name = folders.getCellText(index, 0);

		int which;
		// This finds the folder by the name in column 0; the first matching name wins.
		for (which = 0; which < numFolders; which++)
			if (((Folder) folderList.elementAt(which)).name.equals(name))
				break;

		((Folder) folderList.elementAt(which)).open();
		setCursor(BMStatics.DEFAULT_CURSOR);
	}

	/**
	 * refreshList instantiates new folders based on the infomation provided in the
	 * BMFolderSummary object
	 * 
	 * @param summary  a BMFolderSummary array
	 * @param p  a ProgressDialog associated with  this window
	 * 
	 * @see    BMFolderSummary
	 */
	public void refreshList(BMFolderSummary[] summary, ProgressDialog p) {
		// The first three summaries are skipped; only entries from index 3 on are inserted.
		// Progress is a percentage, so entry 3 of 20 reports 15.
		int i = 3;

		numFolders = summary.length;
		try {
			for (; i < numFolders; i++) {
				folderList.insertElement(new Folder(summary[i]));
				p.updateProgress(100 * i / numFolders);
			}
		} catch (Exception e) {
			BMStatics.bm.handleException(this, e);
		}
	}

	/**
	 * required for the setResizable() function to work in Motif
	 */
	@Override
	public void addNotify() {
		// The size is read before the peer exists. The sizes and positions set earlier describe
		// the client area, so once the insets are known the window grows by them and every child
		// shifts by them. The flag keeps this to one pass if addNotify runs again.
		Dimension d = getSize();
		super.addNotify();
		if (fComponentsAdjusted)
			return;
		// Adjust components according to the insets
		setSize(getInsets().left + getInsets().right + d.width,
				getInsets().top + getInsets().bottom + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++) {
			Point p = components[i].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	/**
	 * Listens For Action Events
	 * Action Event listener, controlls all button events.  the correct method is
	 * called for the button pressed.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		Object obj = e.getSource();
		setCursor(BMStatics.WAIT_CURSOR);
		if (obj == newFolder) {
			new createFolder(this, this);
			panel1.repaint();
		} else if (obj == thisWindow) {
			this.toFront();
		} else {
			int index;
			index = folders.getSelectedRow();
			// Actions on a folder are ignored when no row is selected.
			if (index >= 0) {
				if (obj == folders || obj == open)
					openFolder(index);
				else if (obj == remove)
					remove_ActionPerformed(index);
				else if (obj == rename)
					rename_ActionPerformed(index);
				else if (obj == expiration)
					expiration_ActionPerformed(index);
			}
		}

		setCursor(BMStatics.DEFAULT_CURSOR);
	}

	void remove_ActionPerformed(int index) {
		String name;
		name = folders.getCellText(index, 0);

		int which;
		for (which = 0; which < numFolders; which++)
			if (((Folder) folderList.elementAt(which)).name.equals(name))
				break;

		boolean confirmed = true;

		// Only a non-empty folder asks for confirmation. The dialog is modal, so its constructor
		// returns only after it closes, and kill then holds the choice. An empty folder is removed
		// at once.
		if (((Folder) folderList.elementAt(which)).folder.folderSize > 0) {
			removeFolder dialog;
			dialog = new removeFolder(this, this, name);
			confirmed = dialog.kill;
			dialog.dispose();
		}

		if (confirmed) {
			try {
				Folder f = (Folder) folderList.elementAt(which);
				// The server delete comes first; if it throws, the folder stays in folderList and
				// in the menu.
				bm.DeleteFolder(f.number);
				f.setVisible(false);
				folderList.removeElementAt(which);
				// The folder menu runs in reverse order of folderList. After the removal, size()
				// is one less, so this index is the old size minus 1 minus which. With 10 folders
				// and which 4, menu item 5 goes.
				TBar.FolderMenu.remove(folderList.size() - which);
				refresh();
			} catch (Exception e) {
				bm.handleException(this, e);
			}

		}
		updateButtons();
	}

	void rename_ActionPerformed(int index) {
		String name;
		name = folders.getCellText(index, 0);

		renameFolder dialog = new renameFolder(this, this, name);

		int which;
		for (which = 0; which < numFolders; which++)
			if (((Folder) folderList.elementAt(which)).name.equals(name))
				break;

		String newname = dialog.name;

		dialog.dispose();

		// An empty name means the dialog was cancelled.
		if (newname.length() > 0) {
			try {
				Folder f = (Folder) folderList.elementAt(which);
				bm.RenameFolder(f.number, newname);
				f.name = newname;
				f.setTitle(newname);
				// The folder is taken out and inserted again so insertElement can place it under
				// its new name. Its menu item goes the same way: the old index is computed while
				// it is out, giving the reversed slot it held, and the new one as New Folder does.
				folderList.removeElementAt(which);
				TBar.FolderMenu.remove(folderList.size() - which);
				int at = folderList.insertElement(f);
				TBar.FolderMenu.insert(newname, folderList.size() - 1 - at);
				refresh();
			} catch (Exception e) {
				bm.handleException(this, e);
			}
		}
		panel1.repaint();
	}

	void expiration_ActionPerformed(int index) {
		String name;
		name = folders.getCellText(index, 0);

		int which; // which currently holds index corresponding
		for (which = 0; which < numFolders; which++)// to name.
			if (((Folder) folderList.elementAt(which)).name.equals(name))
				break;

		int folderID = ((Folder) folderList.elementAt(which)).number;

		String time = null;
		try {
			// The current expiration is read from the "AutoExp" preference followed by the
			// folder's number. If the read fails, time stays null and the dialog shows its
			// default.
			time = bm.getPref(new StringBuffer("AutoExp").append(folderID).toString());
		} catch (Exception e) {
			bm.handleException(this, e);
		}

		folderExpire fe = new folderExpire(this, this, name, time);
		time = fe.time;
		// An empty time means the dialog was cancelled, so the server is left unchanged.
		if (!time.equals("")) {

			// change expiration on server
			try {
				bm.setFolderExpiration(folderID, time);
			} catch (Exception e) {
				bm.handleException(this, e);
			}
		}
		fe.dispose();

		panel1.repaint();
	}

	private static final class createFolder extends Dialog implements ActionListener {
		private FoldersWin owner;

		TextField folderName;
		TextField num;
		Choice period;
		Button cancel;
		Button OK;
		public String name, time;

		boolean fComponentsAdjusted;

		public createFolder(FoldersWin owner, Frame parent) {
			super(parent, true);

			this.owner = owner;
			name = "";
			time = "";

			fComponentsAdjusted = false;

			setLayout(new GridLayout(3, 1, 0, 0));

			Panel p1 = new Panel(new FlowLayout(FlowLayout.LEFT));
			add(p1);

			Label l1 = new Label("Folder Name:");
			p1.add(l1);

			folderName = new TextField(31);
			folderName.setFont(new Font("SansSerif", Font.PLAIN, 10));
			p1.add(folderName);

			Panel p2 = new Panel(new FlowLayout(FlowLayout.LEFT));
			add(p2);

			Label l2 = new Label("Expire messages after ");
			p2.add(l2);

			num = new TextField("6", 5);
			num.setFont(new Font("SansSerif", Font.PLAIN, 10));
			num.addKeyListener(new digitListener(owner));
			p2.add(num);

			period = new Choice();
			period.addItem("days.");
			period.addItem("weeks.");
			period.addItem("months.");
			period.addItem("years.");

			try {
				period.select(2);
			} catch (IllegalArgumentException ie) {
			}

			period.setBounds(250, 13, 95, 19);
			p2.add(period);

			Panel p3 = new Panel(new FlowLayout(FlowLayout.RIGHT, 15, 10));
			p3.setBounds(0, 82, 357, 41);
			add(p3);

			cancel = new Button(" Cancel ");
			cancel.setBounds(206, 10, 60, 20);
			p3.add(cancel);

			OK = new Button("     OK      ");
			OK.setBounds(281, 10, 61, 20);
			p3.add(OK);

			setTitle("New Folder");

			cancel.addActionListener(this);
			OK.addActionListener(this);
			folderName.addActionListener(this);
			num.addActionListener(this);

			SymFocus aSymFocus = new SymFocus(this);
			num.addFocusListener(aSymFocus);
			folderName.addFocusListener(aSymFocus);

			boolean rsz;
			// Resizing is enabled only on Motif, and then the Freezer is given the packed size.
			if (ToolBar.isMotif) {
				setResizable(true);
				rsz = true;
			} else {
				setResizable(false);
				rsz = false;
			}

			this.pack();
			if (rsz) {
				this.addComponentListener(new Freezer(this.getSize()));
			}

			setVisible(true);
		}

		@Override
		public void addNotify() {
			Dimension d = getSize();
			super.addNotify();
			if (fComponentsAdjusted)
				return;
			setSize(getInsets().left + getInsets().right + d.width,
					getInsets().top + getInsets().bottom + d.height);
			Component components[] = getComponents();
			for (int i = 0; i < components.length; i++) {
				Point p = components[i].getLocation();
				p.translate(getInsets().left, getInsets().top);
				components[i].setLocation(p);
			}
			fComponentsAdjusted = true;
		}

		@Override
		public void setVisible(boolean fVisible) {
			if (fVisible) {
				Rectangle rParent = getParent().getBounds();
				Rectangle rMine = getBounds();
				// This centres the dialog over its parent window each time it is shown.
				setLocation(rParent.x + (rParent.width - rMine.width) / 2,
						rParent.y + (rParent.height - rMine.height) / 2);
			}
			super.setVisible(fVisible);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (obj == cancel) {
				name = "";
				time = "";
				setVisible(false);
			} else if (obj == OK) {
				OK();
			} else if (obj == folderName) {
				// Enter in either field moves focus on while the other field is empty, and runs OK
				// once both are filled.
				if (!folderName.getText().equals("")) {
					if (num.getText().equals(""))
						transferFocus();
					else
						OK();
				}
			} else if (obj == num && !num.getText().equals("")) {
				if (folderName.getText().equals(""))
					transferFocus();
				else
					OK();
			}
		}

		void OK() {
			name = folderName.getText();
			// OK waits while either field is empty, as in the Expiration dialog.
			if (!name.equals("") && !num.getText().equals("")) {
				time = num.getText();
				int i = Integer.parseInt(time);
				int p = period.getSelectedIndex();

				// Expiration is sent as a day count, or as a month count with an "M" suffix. So 2
				// weeks becomes "14", 6 months "6M" and 1 year "12M".
				if (p == 1) {
					i *= 7;
				} else if (p == 3) { // we allow only 30 day mthes
					i *= 12;
				}
				time = Integer.toString(i);

				if (p > 1) {
					time = time.concat("M");
				}

				if (!time.equals("")) {
					setVisible(false);

					// Failures after DefineFolder succeeds are reported, and the dialog is still
					// disposed. A DefineFolder failure other than not-connected shows an Error and
					// returns, leaving the dialog hidden but not disposed.
					try {
						int folderID = bm.DefineFolder(name);

						try {
							bm.setFolderExpiration(folderID, time);
							// The summary string is the folder id, 0, the quoted name and 0, with
							// folderList.size() as the second argument. The name's quotes are
							// doubled, as the server lists them, so the folder keeps the name typed.
							BMFolderSummary bmFolder = new BMFolderSummary(
									new String(new StringBuffer().append(folderID).append(",0,\"")
											.append(name.replace("\"", "\"\"")).append("\",0")),
									folderList.size());

							Folder folder = new Folder(bmFolder);
							int f = folderList.insertElement(folder);
							// insertElement returns the folderList position, and the menu is
							// reversed. With 8 folders and position 5, the name goes in at menu
							// index 2.
							f = (folderList.size() - 1 - f);
							owner.TBar.FolderMenu.insert(name, f);

							owner.refresh();
						} catch (Exception e) {
							bm.handleException((Frame) (this.getParent()), e, this.getBounds());
						}
					} catch (BMNotConnectedException ne) {
						BMStatics.bm.handleException((Frame) (this.getParent()), ne, this.getBounds());
					} catch (Exception e) {
						new Error((Frame) (this.getParent()), e.getMessage());
						return;
					}

					this.dispose();
				}
			}
		}

		private static final class SymFocus extends FocusAdapter {
			@Override
			public void focusGained(FocusEvent event) {
				Object obj = event.getSource();
				if (obj instanceof TextComponent)
					((TextComponent) obj).selectAll();
				return;
			}

			private createFolder adaptee;

			SymFocus(createFolder adaptee) {
				this.adaptee = adaptee;
			}
		}
	}

	private static final class renameFolder extends Dialog implements ActionListener {
		private FoldersWin owner;

		TextField folderName;
		Button cancel;
		Button OK;
		public String name;

		renameFolder(FoldersWin owner, Frame parent, String oldName) {
			super(parent, true);

			this.owner = owner;
			name = "";

			setLayout(new GridLayout(3, 1, 0, 0));

			Label l = new Label("Enter a new name for this folder:");
			add(l);

			Panel p1 = new Panel(new FlowLayout(FlowLayout.CENTER, 5, 5));
			add(p1);

			folderName = new TextField(oldName, 31);
			p1.add(folderName);

			Panel p2 = new Panel(new FlowLayout(FlowLayout.RIGHT, 15, 5));
			add(p2);

			cancel = new Button(" Cancel ");
			p2.add(cancel);

			OK = new Button("     OK      ");
			p2.add(OK);

			cancel.addActionListener(this);
			OK.addActionListener(this);
			folderName.addActionListener(this);

			SymMouse aSymMouse = new SymMouse(this);
			folderName.addMouseListener(aSymMouse);

			SymFocus aSymFocus = new SymFocus(this);
			this.addFocusListener(aSymFocus);
			folderName.addFocusListener(aSymFocus);

			// resize handler

			boolean rsz;
			if (ToolBar.isMotif) {
				setResizable(true);
				rsz = true;
			} else {
				setResizable(false);
				rsz = false;
			}

			this.pack();
			if (rsz) {
				this.addComponentListener(new Freezer(this.getSize()));
			}

			setVisible(true);
		}

		@Override
		public void setVisible(boolean fVisible) {
			if (fVisible) {
				Rectangle rParent = getParent().getBounds();
				Rectangle rMine = getBounds();
				setLocation(rParent.x + (rParent.width - rMine.width) / 2,
						rParent.y + (rParent.height - rMine.height) / 2);
			}
			super.setVisible(fVisible);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (obj == cancel) {
				name = "";
				setVisible(false);
			} else if (obj == OK || obj == folderName) {
				name = folderName.getText();
				// An empty name keeps the dialog open.
				if (!name.equals(""))
					setVisible(false);
			}
		}

		private static final class SymMouse extends MouseAdapter {
			@Override
			public void mouseClicked(MouseEvent event) {
				adaptee.folderName.selectAll();
				return;
			}

			private renameFolder adaptee;

			SymMouse(renameFolder adaptee) {
				this.adaptee = adaptee;
			}
		}

		private static final class SymFocus extends FocusAdapter {
			@Override
			public void focusGained(FocusEvent event) {
				adaptee.folderName.selectAll();
				return;
			}

			private renameFolder adaptee;

			SymFocus(renameFolder adaptee) {
				this.adaptee = adaptee;
			}
		}
	}

	private static final class removeFolder extends Dialog implements ActionListener {
		private FoldersWin owner;

		Button cancel;
		Button OK;
		boolean kill;

		removeFolder(FoldersWin owner, Frame parent, String name) {
			super(parent, true);

			this.owner = owner;
			// kill starts true and becomes false only when Cancel is pressed.
			kill = true;

			setLayout(new GridLayout(3, 1, 0, 0));

			setSize(375, 121);

			Panel p1 = new Panel(new FlowLayout(FlowLayout.CENTER, 5, 20));
			p1.setBounds(0, 0, 375, 40);
			add(p1);

			Label l1 = new Label("Are you sure you want to remove the folder");
			l1.setBounds(43, 20, 288, 25);
			p1.add(l1);

			Panel p2 = new Panel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			p2.setBounds(0, 40, 375, 40);
			add(p2);

			Label l2 = new Label(new String(new StringBuffer("\"").append(name).append('"')));
			l2.setBounds(76, 0, 95, 25);
			p2.add(l2);

			Label l3 = new Label("and its contents?");
			l3.setBounds(176, 0, 122, 25);
			p2.add(l3);

			Panel p3 = new Panel(new FlowLayout(FlowLayout.RIGHT, 15, 10));
			p3.setBounds(0, 80, 375, 40);
			add(p3);

			cancel = new Button(" Cancel ");
			cancel.setBounds(224, 10, 60, 20);
			p3.add(cancel);

			OK = new Button(" Remove ");
			OK.setBounds(299, 10, 60, 20);
			p3.add(OK);

			cancel.addActionListener(this);
			OK.addActionListener(this);

			boolean rsz;
			if (ToolBar.isMotif) {
				setResizable(true);
				rsz = true;
			} else {
				setResizable(false);
				rsz = false;
			}

			this.pack();
			if (rsz) {
				this.addComponentListener(new Freezer(this.getSize()));
			}

			setVisible(true);
		}

		@Override
		public void setVisible(boolean fVisible) {
			if (fVisible) {
				Rectangle rParent = getParent().getBounds();
				Rectangle rMine = getBounds();
				setLocation(rParent.x + (rParent.width - rMine.width) / 2,
						rParent.y + (rParent.height - rMine.height) / 2);
			}
			super.setVisible(fVisible);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (obj == cancel) {
				kill = false;
				setVisible(false);
			} else if (obj == OK) {
				kill = true;
				setVisible(false);
			}
		}
	}

	private static final class folderExpire extends Dialog implements ActionListener {
		private FoldersWin owner;

		Label name;
		TextField num;
		Choice period;
		Button cancel;
		Button OK;
		public String time;

		boolean fComponentsAdjusted;

		public folderExpire(final FoldersWin owner, Frame parent) {
			super(parent, true);
			this.owner = owner;

			time = "";

			fComponentsAdjusted = false;

			setLayout(new GridLayout(4, 1, 0, 0));

			Panel p1 = new Panel(new FlowLayout(FlowLayout.LEFT, 5, 5));
			add(p1);

			Label l1 = new Label("  Folder");
			p1.add(l1);

			name = new Label("\"                              \":");
			p1.add(name);

			Panel p2 = new Panel(new FlowLayout(FlowLayout.LEFT, 10, 5));
			add(p2);

			Label l2 = new Label("Added messages will expire after:");
			p2.add(l2);

			num = new TextField(5);
			num.setText("6");
			num.addKeyListener(new digitListener(this.owner));
			p2.add(num);

			period = new Choice();
			period.addItem("days.");
			period.addItem("weeks.");
			period.addItem("months.");
			period.addItem("years.");

			try {
				period.select(2);
			} catch (IllegalArgumentException ie) {
			}

			p2.add(period);

			Panel p3 = new Panel(null);
			p3.setBounds(0, 60, 400, 30);
			add(p3);

			Panel p4 = new Panel(new FlowLayout(FlowLayout.RIGHT, 15, 0));
			add(p4);

			cancel = new Button(" Cancel ");
			p4.add(cancel);

			OK = new Button("    OK     ");
			p4.add(OK);

			cancel.addActionListener(this);
			OK.addActionListener(this);

			this.setTitle("Folder Expiration");
		}

		public folderExpire(final FoldersWin owner, Frame parent, String fName, String fExp) {
			this(owner, parent);

			name.setText(new String(new StringBuffer("\"").append(fName).append("\":")));
			int time, unit = 0;
			// With no stored expiration the dialog shows 6 months, the same as the fields'
			// defaults.
			if (fExp == null) {
				time = 6;
				unit = 2;
			} else if (fExp.endsWith("M")) {
				time = Integer.parseInt(fExp.substring(0, fExp.indexOf('M', 0)));
				if (time % 12 == 0) {
					time = time / 12;
					unit = 3;
				} else
					unit = 2;
			} else {
				time = Integer.parseInt(fExp);
				if (time % 7 == 0) {
					time = time / 7;
					unit = 1;
				}
			}

			num.setText(String.valueOf(time));
			try {
				period.select(unit);
			} catch (IllegalArgumentException ie) {
			}

			boolean rsz;
			if (ToolBar.isMotif) {
				setResizable(true);
				rsz = true;
			} else {
				setResizable(false);
				rsz = false;
			}

			this.pack();
			if (rsz) {
				this.addComponentListener(new Freezer(this.getSize()));
			}

			setVisible(true);
		}

		@Override
		public void addNotify() {
			Dimension d = getSize();
			super.addNotify();
			if (fComponentsAdjusted)
				return;
			setSize(getInsets().left + getInsets().right + d.width,
					getInsets().top + getInsets().bottom + d.height);
			Component components[] = getComponents();
			for (int i = 0; i < components.length; i++) {
				Point p = components[i].getLocation();
				p.translate(getInsets().left, getInsets().top);
				components[i].setLocation(p);
			}
			fComponentsAdjusted = true;
		}

		@Override
		public void setVisible(boolean fVisible) {
			if (fVisible) {
				Rectangle rParent = getParent().getBounds();
				Rectangle rMine = getBounds();
				setLocation(rParent.x + (rParent.width - rMine.width) / 2,
						rParent.y + (rParent.height - rMine.height) / 2);
			}
			super.setVisible(fVisible);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (obj == cancel) {
				time = "";
				setVisible(false);
			} else if (obj == OK) {
				int p;
				time = num.getText();
				if (time.length() > 0) {
					int i = Integer.parseInt(time);
					p = period.getSelectedIndex();
					// Same encoding as createFolder: weeks become days, years become months, and
					// months and years get the "M" suffix.
					if (p == 1) {
						i *= 7;
					} else if (p == 3) { // we allow only 30 day mthes
						i *= 12;
					}
					time = Integer.toString(i);

					if (p > 1) {
						time = time.concat("M");
					}
					setVisible(false);
				}
			}
		}
	}

	/**
	 * used to prevent the user from typing any non-numeric text in the
	 * fold-expiration fields
	 */
	private static final class digitListener extends KeyAdapter {
		private FoldersWin owner;

		@Override
		public void keyTyped(KeyEvent e) {
			// Only typed digits and editing keys (Backspace, Delete) get through. The field can
			// still be left empty, which the handlers check for.
			char c = e.getKeyChar();
			if ((c < '0' || c > '9') && !Character.isISOControl(c))
				e.consume();
		}

		digitListener(FoldersWin owner) {
			this.owner = owner;
		}
	}

	/**
	 * handles key listened events
	 * 
	 * @param event
	 */
	@Override
	public void keyTyped(KeyEvent event) {
		// Only meta-key combinations are handled: f starts a new search, g finds the next match,
		// and w hides the window.
		if (event.isMetaDown()) {
			char key = event.getKeyChar();
			if (key == 'f') {
				findText(true);
				return;
			} else if (key == 'g') {
				findText(false);
				return;
			} else if (key == 'w') {
				setVisible(false);
				return;
			}
			super.keyTyped(event); // let the SearchableFrame handle other meta keys
		}
	}

	/**
	 * handles  Item events
	 * @param e  the ItemEvent that occured
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		updateButtons();
		panel1.repaint();
	}

	void updateButtons() {
		int index = folders.getSelectedRow();
		open.setEnabled(index >= 0);
		// Row 0's expiration cannot be changed. Rows 1 and 2 can have theirs changed, although,
		// like row 0, they cannot be removed or renamed.
		expiration.setEnabled(index > 0);

		// the first three rows are special folders that can't be removed or renamed
		boolean userFolder = index > 2;
		remove.setEnabled(userFolder);
		rename.setEnabled(userFolder);
	}
}
