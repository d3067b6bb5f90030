/*
 * Shows one stored message in a window and drives the actions on it. Each load selects the message
 * in BMStatics.bm with SetMessage, builds a BMMessage from the MIME catalog, then calls ClearAll.
 * The fields msgID, folderNum and MIMEmessage hold the current message, and every menu action
 * works from them. Moving, deleting and removing enclosures go through the Folder entries in
 * folderList. changeID swaps in a new message ID after a rewrite, and each enclosure save runs on
 * its own thread with a ProgressDialog.
 */
package talroDex;

import talroDex.MIME.BMMessage;
import talroDex.MIME.Encoding;
import talroDex.MIME.Node;

import java.awt.Choice;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import sun.io.CharToByteConverter;

public class MessageWin extends ReadingWin implements Folders {
	/**
	 * The only value equals compares, so any two windows for the same ID count as equal.
	 */
	long msgID;
	BMMessage MIMEmessage;
	/**
	 * Folder number; 0 is treated as the trash by the delete and move code.
	 */
	int folderNum;

	private MenuItem replyToAll, forwardNoChange, delete, saveEncMenu,
		  		 removeEncMenu, LookUpSender, AddressSender;
	private final Label folderLabel = new Label("Folder: ", Label.CENTER);
	private Choice folder;
	private List encs;

	/**
	 * Builds the components only; the public constructor calls it and then loads the message.
	 */
	private MessageWin(int where) {
		Panel p = new Panel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		p.add(folderLabel);
		p.add(folder = new Choice());
		// The chooser uses 5/6 of the reading font size, so a 12 point reading font gives 10 point
		// here.
		folder.setFont(new Font("Dialog", Font.PLAIN, READING_FONT.getSize()*5/6));
		body.add("South", p);

		MenuBar mb = getMenuBar();
		Menu menu = mb.getMenu(0);
		// Each insert at index 0 goes above the earlier ones, so the menu starts Save, Remove,
		// separator.
		menu.insertSeparator(0);
		menu.insert(removeEncMenu = new MenuItem("Remove Enclosure(s)..."), 0);
		removeEncMenu.setEnabled(false);
		menu.insert(saveEncMenu = new
						  MenuItem("Save Enclosure(s)...",
										   new MenuShortcut(KeyEvent.VK_E, false)),
						  0);
		saveEncMenu.setEnabled(false);
		menu.addSeparator();
		menu.add(delete = new
					  MenuItem("Delete",
								  new MenuShortcut(KeyEvent.VK_D, false)));
		Menu m = mb.getMenu(2);
		m.add(replyToAll = new
					  MenuItem("Reply to Recipients",
								  new MenuShortcut(KeyEvent.VK_R, true)));
		m.add(forward);
		m.add(forwardNoChange = new MenuItem("Forward without change"));
		m = mb.getMenu(3);
		m.addSeparator();
		m.add(LookUpSender = new MenuItem("Look up Sender"));
		m.add(AddressSender = new
					   MenuItem("Add Sender to Address Book"));

		folder.addItemListener(this);
		replyToAll.addActionListener(this);
		forwardNoChange.addActionListener(this);
		delete.addActionListener(this);
		saveEncMenu.addActionListener(this);
		removeEncMenu.addActionListener(this);
		LookUpSender.addActionListener(this);
		AddressSender.addActionListener(this);

		// Must be set before refreshChoices, which selects this folder in the chooser.
		folderNum = where;
		refreshChoices();
		pack();
		minimumSize = this.getSize();
		addComponentListener(new ReadingWin.Resizer(this));
		msg.requestFocus();
	}

	/**
	 * Builds no components and records only the ID, which is all equals needs.
	 */
	MessageWin(long ID) {
		msgID = ID;
	}

	public MessageWin(int where, long ID) {
		this(where);
		setCursor(BMStatics.WAIT_CURSOR);
		msgID = ID;
		// folder 0 is the trash
		if (folderNum == 0) {
			delete.setLabel("Undelete");
			delete.deleteShortcut();
		}
		try {
			// The message must be selected in bm before its MIME catalog can be read.
			BMStatics.bm.SetMessage(where, ID);

			MIMEmessage = new BMMessage(BMStatics.bm.GetMimeCatalog());
			if (MIMEmessage.numAttachments > 0) {
				// Four visible rows with multiple selection, so several enclosures can be saved or
				// removed at once.
				encs = new List(4, true);
				for (int i = 0; i < MIMEmessage.numAttachments; i++)
					encs.add(MIMEmessage.attachments[i]);
				encs.setFont(READING_FONT);
				encs.setCursor(BMStatics.DEFAULT_CURSOR);
				body.add("North", encs);
				saveEncMenu.setEnabled(true);
				removeEncMenu.setEnabled(true);
				encs.addActionListener(this);
			}

			this.setTitle(MIMEmessage.subject);
			msg.setText(MIMEmessage.msgText);
			header.setText(MIMEmessage.parseHeader(false));

			BMStatics.bm.ClearAll();
			setCursor(BMStatics.DEFAULT_CURSOR);
		}
		catch(Exception e) {
			BMStatics.bm.handleException(this, e);
		}
	}

	void setReadingFont(Font f) {
		super.setReadingFont(f);
		if (encs != null)
			encs.setFont(f);
		folder.setFont(new Font("Dialog", Font.PLAIN, f.getSize()*5/6));
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MessageWin)
			if (((MessageWin)o).msgID != msgID)
				return false;
			else
				return true;
		return false;
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == folder) {
			String s = folder.getSelectedItem();

			// The separator is not a folder, so picking it just reselects the current one.
			if (s.equals("-----------")) {
				select(folderNum);
				return;
			}

			int i, num;
			// The chosen name is matched against folderList to get the target folder number.
			for (i = 0; i < folderList.size(); i++)
				if (((Folder)folderList.elementAt(i)).name.equals(s))
					break;
			num = ((Folder)folderList.elementAt(i)).number;
			if (num != folderNum) {
				setCursor(BMStatics.WAIT_CURSOR);
				setEnabled(false);
				// The move is made through the Folder whose number is the current folderNum.
				for (i = 0; i < folderList.size(); i++)
					if (((Folder)folderList.elementAt(i)).number == folderNum)
						break;
				((Folder)folderList.elementAt(i)).moveMessage(num, msgID);
				// The delete item follows folderNum: Undelete with no shortcut for folder 0,
				// Delete with the D shortcut otherwise.
				if (folderNum == 0) {
					delete.setLabel("Undelete");
					delete.deleteShortcut();
				}
				else {
					delete.setLabel("Delete");
					delete.setShortcut(new
											 MenuShortcut(KeyEvent.VK_D, false));
				}
				setEnabled(true);
				setCursor(BMStatics.DEFAULT_CURSOR);
			}
		}
		else
			super.itemStateChanged(e);
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();

		// Every branch, including the one passed to super, ends at the cursor reset at the bottom.
		setCursor(BMStatics.WAIT_CURSOR);
		// The two forward constructors differ only in argument order, (int, long) against (long,
		// int), and that order picks the overload.
		if (o == reply)
			new ComposeMessageWin(MIMEmessage, msg.getSelectedText(), false);
		else if (o == replyToAll)
			new ComposeMessageWin(MIMEmessage, msg.getSelectedText(), true);
		else if (o == forward)
			new ComposeMessageWin(folderNum, msgID);
		else if (o == forwardNoChange)
			new ComposeMessageWin(msgID, folderNum);
		else if (o == delete) {
			int i;
			// Outside the trash the message goes to folder 0 and the window closes; inside it, the
			// message goes to folder 2 and the window stays open.
			if (folderNum != 0) {
				for (i = 0; i < folderList.size(); i++)
					if (((Folder)folderList.elementAt(i)).number == folderNum)
						break;
				((Folder)folderList.elementAt(i)).moveMessage(0, msgID);
				this.dispose();
			}
			else
				Trash.moveMessage(2, msgID);
		}
		else if (o == LookUpSender)
			ToolBar.lookup.LookUpName(MIMEmessage.sender);
		else if (o == AddressSender) {
			String user = MIMEmessage.replyto,
					 address = MIMEmessage.sender;
			// A non-empty replyto is passed together with the sender; otherwise an empty string
			// and the sender are passed.
			if (user.length() > 0)
				ToolBar.aliases.SetList(this, address, user);
			else
				ToolBar.aliases.SetList(this, "", address);
		}
		else if (o == removeEncMenu) {
			int[] a = encs.getSelectedIndexes();

			if (a.length > 0) {
				ConfirmDialog confirm =
						new
						ConfirmDialog(this, "Are you sure you want to permanently remove\n the selected enclosures?");
				if (confirm.OKpressed) {
					// Builds inclusive byte ranges, e.g. offset 1000 and length 200 give
					// "1000-1199,", and two picks give "1000-1199,1500-1549," before the trailing
					// comma is cut.
					StringBuffer s = new StringBuffer();
					long oldID, newID;
					setCursor(BMStatics.WAIT_CURSOR);
					for (int i = 0; i < a.length; i++) {
						// Offsets are read from the current MIMEmessage before changeID replaces
						// it.
						long start = MIMEmessage.offsets[a[i]];
						s.append(start).append('-').append(start + MIMEmessage.lengths[a[i]]-1).
							append(',');
						// The indexes ascend, so each earlier removal has moved this entry up by one.
						encs.remove(a[i] - i);
					}
					try {
						BMStatics.bm.SetMessage(folderNum, msgID);
						oldID = msgID;
						// removeEnclosures returns the ID of the rewritten message; the window
						// reloads under it and the folder swaps the old ID for the new.
						newID = BMStatics.bm.removeEnclosures(new String(s).
																			   substring(0, s.length()-1));
						changeID(newID);
						int i = 0;
						while(((Folder)folderList.elementAt(i)).number
								!= folderNum)
							i++;
						((Folder)folderList.elementAt(i)).replaceMessage(oldID, newID);
					}
					catch(Exception e2) {
						BMStatics.bm.handleException(this, e2);
					}
					setCursor(BMStatics.DEFAULT_CURSOR);
				}
				// The dialog is closed whether or not OK was pressed.
				confirm.close();
				// After changeID the menus are enabled again only if the reloaded message still
				// has enclosures.
				if (MIMEmessage.numAttachments > 0) {
					saveEncMenu.setEnabled(true);
					removeEncMenu.setEnabled(true);
				}
			}
		}
		else if ((o == saveEncMenu) || (o == encs)) {
			int[] a = encs.getSelectedIndexes();

			// With nothing selected, every enclosure is taken.
			if (a.length <= 0) {
				a = new int[encs.getItemCount()];
				for (int i = 0; i < a.length; i++)
					a[i] = i;
			}
			// Still empty when the list has no items, and then nothing is saved.
			if (a.length > 0) {
				try {
					BMStatics.bm.SetMessage(folderNum, msgID);
				}
				catch(Exception e2) {
					BMStatics.bm.handleException(this, e2);
				}
				FileDialog fd = new FileDialog(this, "Save Enclosure", FileDialog.SAVE);
				String fileName;
				Node node;
				long offset, length;
				ProgressDialog sD;
				for (int i = 0; i < a.length; i++) {
					offset = MIMEmessage.offsets[a[i]];
					node = MIMEmessage.getNode(offset);
					// The node's length includes its header part, which the saving thread skips
					// using headLength.
					length = node.length;
					// A leading '%' is dropped from the suggested file name.
					if (node.filename.charAt(0) == '%')
						fd.setFile(node.filename.substring(1));
					else
						fd.setFile(node.filename);
					fd.setVisible(true);
					fileName = fd.getFile();
					// Cancelling the file dialog stops the remaining enclosures too.
					if (fileName == null)
						break;
					fileName = fd.getDirectory()+fileName;
					sD = new ProgressDialog(this);
					new Thread(new
								  saveEnclosures(node, offset, length, fileName, sD),
									 "Save Enclosures").start();
					// Over 50000 bytes the modal progress dialog is shown, which holds this loop
					// until the thread closes it; smaller saves run without showing it.
					if (length > 50000)
						sD.open("Choosing path and filename.");
				}
				fd.dispose();
			}
		}
		else
			super.actionPerformed(e);
		setCursor(BMStatics.DEFAULT_CURSOR);
	}

	void changeID(long newID) {
		// The list and body are taken out so that only the message body is re-added before the
		// enclosure list is rebuilt.
		body.remove(encs);
		body.remove(msg);
		body.add("Center", msg);
		msgID = newID;
		try {
			BMStatics.bm.SetMessage(folderNum, newID);
			MIMEmessage = new BMMessage(BMStatics.bm.GetMimeCatalog());
			// The list is rebuilt only when enclosures remain.
			if (MIMEmessage.numAttachments > 0) {
				encs = new List(4, true);
				for (int i = 0; i < MIMEmessage.numAttachments; i++)
					encs.add(MIMEmessage.attachments[i]);
				encs.setFont(READING_FONT);
				encs.setCursor(BMStatics.DEFAULT_CURSOR);
				body.add("North", encs);
				encs.addActionListener(this);
			}
			msg.setText(MIMEmessage.msgText);
			BMStatics.bm.ClearAll();
		}
		catch(Exception e) {
			BMStatics.bm.handleException(this, e);
		}
		this.validate();
		this.repaint();
	}

	public void refreshChoices() {
		folder.removeAll();
		String name;
		int i, k = folderList.size();
		// Folders go into the chooser in reverse folderList order, skipping null names, and the
		// separator is inserted at k-3.
		for (i = k-1; i >= 0; i--)
			if ((name = ((Folder)folderList.elementAt(i)).name) != null)
				folder.add(name);
		folder.insert("-----------", k-3);
		select(folderNum);
	}

	protected void select(int where) {
		int k = folderList.size();
		// folders below 3 are the special folders
		if (where < 3)
			folder.select(k-where);
		else {
			int i = 0;
			while(i < folderList.size()
					&& ((Folder)folderList.elementAt(i)).number != where)
				i++;
			folder.select(k-i-1);
		}
		folderNum = where;
	}

	protected String parseHeader(boolean verbose) {
		// Ignores its argument and uses the VerboseHeader checkbox state instead.
		return MIMEmessage.parseHeader(VerboseHeader.getState());
	}

	/**
	 * Copies one enclosure to a file off the event thread, reporting steps at 5, 34, 50, 67 and
	 * 100 percent.
	 */
	private class saveEnclosures implements Runnable {
		Node enclosure;
		long offset, length;
		String fileName;
		ProgressDialog sD;

		saveEnclosures(Node node, long file_offset, long data_length,
								String file_name, ProgressDialog s) {
			this.enclosure = node;
			this.offset = file_offset;
			this.length = data_length;
			this.fileName = file_name;
			this.sD = s;
		}

		public void run() {
			sD.updateProgress(new String(new StringBuffer("Downloading data...\t").
												 append(Long.toString(length)).
												 append(" bytes")), 5);
			byte[] data;
			try {
				// Reads only the part body, skipping headLength bytes of part headers.
				data = BMStatics.bm.GetMessageBytes(offset+enclosure.headLength,
																		length-enclosure.headLength);
			}
			catch(Exception e) {
				data = null;
				BMStatics.bm.handleException(MessageWin.this, e);
				// Without the bytes there is nothing to decode or write.
				sD.close();
				return;
			}
			sD.updateProgress("Decoding data...", 34);
			String encoding = enclosure.encoding, s,
					 charset = enclosure.charset;
			if (!encoding.equals("none")) {
				if (encoding.equals("base64"))
					data = Encoding.decodeBase64(data);
				else if (encoding.equals("quoted-printable")) {
					try {
						// Quoted-printable text is re-encoded in the part's charset, or the
						// platform default if that charset fails.
						s = Encoding.decodeQP(new String(data));
						try {
							data = s.getBytes(charset);
						}
						catch(Exception e) {
							data = s.getBytes();
						}
					}
					catch(Exception e) {
						BMStatics.bm.handleException(MessageWin.this, e);
					}
				}
			}
			sD.updateProgress(50);
			// Enriched text is converted with decodeEnriched and then encoded in the part's
			// charset, or ISO-8859-1 if that charset is unsupported.
			if (enclosure.subtype.equals("enriched")) {
				s = new String(data);
				char[] t = new char[s.length()];
				s.getChars(0, t.length, t, 0);
				t = Encoding.decodeEnriched(t, false);
				try {
					CharToByteConverter c = CharToByteConverter.getConverter(charset);
					data = c.convertAll(t);
				}
				catch(UnsupportedEncodingException e) {
					try {
						CharToByteConverter c =
								CharToByteConverter.getConverter("ISO-8859-1");
						data = c.convertAll(t);
					}
					catch(Exception e2) {
						BMStatics.bm.handleException(MessageWin.this, e2);
					}
				}
				catch(Exception e) {
					BMStatics.bm.handleException(MessageWin.this, e);
				}
			}
			sD.updateProgress("Writing file...", 67);
			try {
				FileOutputStream out = new FileOutputStream(fileName);
				out.write(data);
				out.close();
			}
			catch(IOException e) {
				// Write failures show an Error window with the exception message.
				new Error(MessageWin.this, e.getMessage());
			}
			catch(Exception e) {
				BMStatics.bm.handleException(MessageWin.this, e);
			}
			sD.updateProgress("Enclosure saved.", 100);
			sD.close();
		}
	}

}
