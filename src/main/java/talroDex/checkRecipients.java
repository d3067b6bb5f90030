package talroDex;

import BMSP.BMConnection;
import BMSP.BMSPServerReply;

import DND.DNDConnection;
import DND.DNDLookupReply;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Checks recipient names against the mail server and either collects the resolved names in a
 * dialog or, while sending, leaves them registered with the server. The bm connection comes from
 * BMStatics.
 */
public class checkRecipients extends Thread implements BMStatics, ActionListener {

	public static final int TO = 0, CC = 1, BCC = 2;

	private static final int RECHECK = -1;

	boolean cancelled = false;

	String names;                    // space-separated list of the checked names
	String[] people;                 // list of individual names
	Frame parent;                    // owning window
	checkWin checker;                // dialog window
	int mode;                        // what type of recipients
	boolean sending;                 // whether a send is in progress

	/**
	 * Each name is checked as a TO recipient. When sending, the check runs on the caller's thread.
	 * Otherwise it runs on a new thread while the modal dialog blocks the caller. An empty array
	 * does nothing.
	 */
	checkRecipients(Frame parent, String[] people, boolean sending) {
		this.parent = parent;
		this.sending = sending;
		this.mode = TO;
		this.people = people;
		if (people.length > 0)
			if (sending) run(); else {
				checker = new checkWin(this, parent, this.people.length);
				checker.Continue.addActionListener(this);
				this.start();
				checker.setVisible(true);
			}
	}

	/**
	 * An empty address string still parses to one empty name, so the early return only fires when
	 * parsing yields nothing.
	 */
	checkRecipients(Frame parent, String addresses, int mode, boolean sending) {
		this.parent = parent;
		this.sending = sending;
		this.mode = mode;

		people = parseAddresses(addresses);
		if (people.length == 0) return;

		if (sending) run(); else {
			checker = new checkWin(this, parent, people.length);
			checker.Continue.addActionListener(this);
			this.start();
			if (this.mode == TO)
				checker.setTitle("To:");
			else if (this.mode == CC)
				checker.setTitle("CC:");
			else if (this.mode == BCC)
				checker.setTitle("BCC:");
			checker.setVisible(true);
		}
	}

	/**
	 * Afterwards, names holds the possibly corrected entries joined by commas. For example,
	 * {"ann", "bob"} gives "ann, bob". The join at the end needs at least one entry in people.
	 */
	public void run() {

		BMSPServerReply[] reply;
		String checkCmd = null;
		Vector tmp;

		// A mode other than TO, CC or BCC leaves checkCmd null, so every command would begin with
		// "null".
		switch (this.mode) {
			case TO:  checkCmd = "RCPT "; break;
			case CC:  checkCmd = "RCCC "; break;
			case BCC: checkCmd = "RBCC "; break;
		}

		int plen = people.length;

		//make sure no one else can get to the BM connection while we're using it
		synchronized(bm) {

			// a connection error leaves this block without clearing the recipients
			check: {
				for (int i = 0; i < plen; i++) {
					// Empty entries are skipped without contacting the server.
					if (people[i].length() > 0) {

						tmp = new Vector(10);	// realistically we shouldn't get many replies...
						try {
							bm.sendCmd(checkCmd + people[i]);
							// codes above 43 other than 48 are followed by more replies
							do {
								tmp.addElement(bm.getReply());
							} while (((BMSPServerReply)tmp.lastElement()).code > BMConnection.RECAMBIG &&
									 ((BMSPServerReply)tmp.lastElement()).code != BMConnection.RECNODND);
						} catch(Exception e) {
							bm.handleException(parent, e);
							break check;
						}
						reply = new BMSPServerReply[tmp.size()];
						tmp.copyInto(reply);

						// Dialog answers rewrite reply[j] as RECHECK and then step j back, so the
						// next pass over the same slot resends the corrected name.
						for (int j = 0; j < reply.length; j++)
							switch (reply[j].code) {

								//resend names corrected in a dialog so they are examined again
								case RECHECK:
									try {
										bm.sendCmd(checkCmd + reply[j].text);
										// all the new replies are read, as above, and take the
										// place of the corrected one
										tmp = new Vector(10);
										do {
											tmp.addElement(bm.getReply());
										} while (((BMSPServerReply)tmp.lastElement()).code > BMConnection.RECAMBIG &&
												 ((BMSPServerReply)tmp.lastElement()).code != BMConnection.RECNODND);
									}
									catch(Exception e)
									{
										bm.handleException(parent, e);
										break check;
									}
									for (int k = 0; k < j; k++) tmp.insertElementAt(reply[k], k);
									for (int k = j + 1; k < reply.length; k++) tmp.addElement(reply[k]);
									reply = new BMSPServerReply[tmp.size()];
									tmp.copyInto(reply);
									// j steps back, so the fresh codes are examined by this
									// switch again.
									j--;
									break;

								//ambiguous name
								case BMConnection.RECAMBIG:
								case BMConnection.RECAMBIGMOREDATA:
									{
										// look up the name in the directory to fill in the dialog
										DNDConnection dnd = new DNDConnection(bm.dndServer, bm.dndPort, BMConnection.DEBUG);
										DNDLookupReply dndReply = null;
										// Entries of fieldNames are nulled in place when fields are
										// dropped, so the dnd.fieldNames array itself is changed.
										// Later lookups see the reduced list.
										String [] fields = dnd.dndFields, fieldNames = dnd.fieldNames;

										try {
											dnd.connect();

											//if the field list is rejected, keep only the fields the server knows
											if (dnd.FieldInfo(fields).code == DNDConnection.UNKNOWNFIELDERR) {
												String[] newFields = new String [fields.length];
												int kept = 0;
												for (int n = 0; n < fields.length; n++)
													if (dnd.FieldInfo(fields[n]).code == 0)
														newFields[kept++] = fields[n];
													else
														fieldNames[n] = null;
												fields = new String [kept];
												System.arraycopy(newFields, 0, fields, 0, kept);
											}

											//remove any null names from dnd.fieldNames
											int size = fields.length;
											// A directory rejection makes fields shorter than
											// fieldNames. This squeezes out the nulled slots so column
											// headings line up with the fields that remain.
											if (size < fieldNames.length) {
												String[] newNames = new String [size];
												int kept = 0;
												for (int n = 0; n < fieldNames.length; n++)
													if (fieldNames[n] != null)
														newNames[kept++] = fieldNames[n];
												fieldNames = new String [size];
												System.arraycopy(newNames, 0, fieldNames, 0, kept);
											}

											dndReply = dnd.Lookup(reply[j].text, fields);
										} catch(Exception e) {
											bm.handleException(parent, e);
										}
										// If connecting or the lookup threw, or the directory
										// knows no such name, the dialog lists no matches.
										ambigMatch resp = new ambigMatch(this, parent, reply[j].text, fieldNames,
											(dndReply == null || dndReply.values == null)? new String[0][] : dndReply.values, sending);
										switch(resp.response) {
											case 0:	// OK
												reply[j].code = RECHECK;
												String[] newName = parseAddresses(resp.newName.getText());
												// Only the first parsed address of the corrected
												// text is used. Any others in the text field are
												// dropped.
												reply[j--].text = newName[0];
												people[i] = newName[0];
												break;
											case 2:	// CANCEL
												cancelled = true;
												// Pushing i to plen and j to the end of the replies
												// ends both loops, so no further dialog shows.
												i = plen;
												j = reply.length;
												break;
										}
										resp.dispose();
										break;
									}

								//handle cases where no matches are found for a name
								case BMConnection.RECNOEXIST:
								case BMConnection.RECNOEXISTMOREDATA:
									noMatch resp = new noMatch(this, parent, reply[j].text, sending);
									switch(resp.response) {
										case 0:	// OK
											reply[j].code = RECHECK;
											String[] newName = parseAddresses(resp.newName.getText());
											reply[j--].text = newName[0];
											people[i] = newName[0];
											break;
										case 2:	// CANCEL
											cancelled = true;
											i = plen;
											j = reply.length;
											break;
									}
									resp.dispose();
									break;

								//name resolved
								case BMConnection.RECOK:
								case BMConnection.RECOKMOREDATA:
									// Only the first reply of a batch shows the entered name.
									// Later lines for the same name get a blank left column.
									if (!sending) checker.recipients.add((j>0)? "" : people[i], reply[j].text);
							}
					}
				}

				// A check-only run always clears the recipients on the server, and a cancelled
				// send does too. A successful send keeps them registered.
				if (!sending || cancelled) try {
					bm.ClearRecip(); //abort all recipients
				} catch(Exception e) {
					bm.handleException(parent, e);
				}
			}

			// Continue stays disabled until checking has finished, so the dialog cannot be
			// closed mid-check. After a connection error the block is left early, and the
			// button is enabled all the same.
			if (checker != null)
				checker.Continue.setEnabled(true);
		}

		StringBuffer joined = new StringBuffer();
		int next = 0;
		while (next < (plen-1)) joined.append(people[next++]).append(", ");
		joined.append(people[next]);
		names = new String(joined);
	}

	//parse addresses out
	private static String[] parseAddresses(String addr) {
		if (addr.length() == 0)
			return (new String[] {""});
		StringTokenizer tokens = new StringTokenizer(addr.replace('\n', ','), ",\"()", true);
		addr = null;
		Vector addrVec = new Vector(tokens.countTokens());
		boolean inQuotes = false; int inParens = 0;
		StringBuffer curAdd;
		for (curAdd = new StringBuffer(); tokens.hasMoreTokens();) {
			String curTok = tokens.nextToken();
			curAdd.append(curTok);
			if (curTok.equals("(")) {
				inParens++; continue;
			} else if (curTok.equals(")")) {
				inParens--; continue;
			} else if (curTok.equals("\"")) {
				inQuotes = !inQuotes; continue;
			} else if (inParens == 0 && !inQuotes) {
				if (curTok.equals(",")) {
					// The comma only ends an address. Quoted or parenthesised text before it is
					// glued onto the previous address, or stands alone when there is none yet, as
					// when the text starts with a comma.
					curAdd.setLength(curAdd.length()-1);
					int back = addrVec.size()-1;
					if (back < 0)
						addrVec.addElement(new String(curAdd).trim());
					else if (curAdd.length() > 0)
						addrVec.setElementAt(((String) addrVec.elementAt(back)).concat(new String(curAdd)), back);
				} else {
					addr = new String(curAdd);
					int curIndex = addr.indexOf('<', 0) +1;
					if (curIndex > 0) {
						int curEnd = addr.indexOf('>', curIndex);
						if (curEnd > 0 && addr.indexOf('@', curIndex) > 0)
							addr = addr.substring(curIndex, curEnd);
					}
					addrVec.addElement(addr.trim());
				}
				curAdd = new StringBuffer();
			}
		}
		int xlen = addrVec.size();
		String[] addresses = new String[xlen--];
		addrVec.copyInto(addresses);
		addr = null;
		// Quoted or parenthesised text with nothing after it is glued onto the last address, or is
		// the one address when no other was produced.
		if (curAdd.length() > 0)
			if (xlen < 0)
				addresses = new String[] {new String(curAdd).trim()};
			else
				addresses[xlen] = addresses[xlen].concat(new String(curAdd));
		return (addresses);
	}

	public void actionPerformed(ActionEvent event) {
		// Continue only closes the dialog once the checking thread has ended. The short join lets
		// the thread finish without blocking the event thread for long.
		if (!this.isAlive() && event.getSource() == checker.Continue) {
			checker.setVisible(false);
			checker.dispose();
			try {
				join(200);
			} catch(Exception e) {
				bm.handleException(parent, e);
			};
		}
	}

	static class checkWin extends Dialog {
		private checkRecipients owner;

		doubleList recipients;
		Button Continue;

		public checkWin(checkRecipients Owner, Frame parent, int numNames)
		{
			super(parent, true);
			owner = Owner;
			this.setLayout(new BorderLayout(5, 5));
			Container tmp = new Panel(new GridLayout(1, 2, 5, 0));
			tmp.add(new Label("Name Entered:          ", Label.LEFT));
			tmp.add(new Label("Resolved To:          ", Label.LEFT));
			this.add("North", tmp);
			recipients = new doubleList(this, numNames);
			tmp = new ScrollPane();
			tmp.add(recipients);
			this.add("Center", tmp);
			tmp = new Panel(new FlowLayout(FlowLayout.RIGHT));
			Continue = new Button("Continue");
			tmp.add(Continue);
			this.add("South", tmp);
			Continue.setEnabled(false);
			this.setResizable(false);
			this.setSize(400, 250);
			// The dialog is centred on the parent after the fixed 400x250 size is set, so the
			// bounds used here are final.
			Rectangle parentBounds = parent.getBounds(), area = this.getBounds();
			this.setLocation(parentBounds.x + (parentBounds.width - area.width)/2, parentBounds.y + (parentBounds.height - area.height)/2);
		}

		static class doubleList extends Panel {
			private checkWin owner;

			int index, numRows;

			doubleList(checkWin checker, int numRows) {
				owner = checker;
				this.numRows = numRows;
				// The rows are pre-filled with blank labels so the grid has its full height before
				// any replies arrive.
				this.setLayout(new GridLayout(this.numRows, 2, 0, 0));
				for (int i = 0; i < this.numRows; i++) {
					super.add(new Label("            "));
					super.add(new Label("            "));
				}
			}

			/**
			 * Each pair replaces the next blank row. When the rows run out, the grid grows by one
			 * row and new labels are appended. index always points at the next cell.
			 */
			public void add(String name, String resolved) {
				if (index >=  numRows) {
					GridLayout tmpLayout = (GridLayout) this.getLayout();
					tmpLayout.setRows(++this.numRows);
					super.add(new Label(name), index++);
				} else {
					this.remove(index);
					super.add(new Label(name), index++);
					this.remove(index);
				}
				super.add(new Label(resolved), index++);
				this.invalidate();
				this.validate();
			}

			public Insets getInsets() {
				return (new Insets(0, 10, 0, 0));
			}
		}
	}

	private static class noMatch extends Dialog implements ActionListener {

		private checkRecipients owner;

		/**
		 * OK is never assigned and defaults to 0, the value the caller tests for. Closing by
		 * Cancel or any other source leaves response at CANCEL.
		 */
		public final int CANCEL = 2, SKIP = 1;
		public int OK;

		int response = CANCEL;
		TextField newName;
		Button Cancel, Skip, Ok;

		noMatch(checkRecipients Owner, Frame parent, String oldName, boolean sending) {
			//put it in modal mode and in the center of the parent window
			super(parent, true);
			owner = Owner;
			this.setLayout(new BorderLayout(5, 5));

			Container tmp;
			tmp = new Panel(new GridLayout(2, 1, 5, 0));
			tmp.add(new Label("There is no match for this name -- you may", Label.LEFT));
			tmp.add(new Label("attempt to correct it, skip it, or cancel.", Label.LEFT));
			this.add("North", tmp);

			newName = new TextField(oldName, 40);
			this.add("Center", newName);

			tmp = new Panel(new FlowLayout(FlowLayout.RIGHT));
			Cancel = new Button("Cancel"); tmp.add(Cancel);
			Skip = new Button("  Skip  "); tmp.add(Skip);
			// Skip is disabled while sending.
			if (sending) Skip.setEnabled(false);
			Ok = new Button("     OK     "); tmp.add(Ok);
			this.add("South", tmp);

			Cancel.addActionListener(this);
			Skip.addActionListener(this);
			Ok.addActionListener(this);

			this.setResizable(ToolBar.isMotif);

			//freeze size of the dialog for Motif
			this.pack();
			if (ToolBar.isMotif) this.addComponentListener(new Freezer(this.getSize()));

			Rectangle parentBounds = parent.getBounds(), area = this.getBounds();
			this.setLocation(parentBounds.x + (parentBounds.width - area.width)/2, parentBounds.y + (parentBounds.height - area.height)/2);
			// The dialog is modal, so setVisible blocks until a button hides it. The caller then
			// reads response.
			this.setVisible(true);
		}

		public void actionPerformed(ActionEvent event) {
			if (event.getSource() == Skip) {
				response = SKIP;
			}
			else if (event.getSource() == Ok) {
				response = OK;
			}
			this.setVisible(false);
		}

	}

	private static class ambigMatch extends Dialog implements ActionListener, ItemListener {

		private checkRecipients owner;

		final int CANCEL = 2, SKIP = 1;
		int OK;

		int response = CANCEL;
		TextField newName;
		Button Cancel, Skip, Ok;
		MultiList matches;

		ambigMatch(checkRecipients Owner, Frame parent, String oldName, String[] headings, String[][] values, boolean sending) {
			//put it in modal mode and in the center of the parent window
			super(parent, true);
			owner = Owner;
			this.setLayout(new BorderLayout(5, 5));

			Container tmp;
			tmp = new Panel(new GridLayout(3, 1, 0, 0));
			tmp.add(new Label("More than one name matches \"" + oldName + "\".  You can choose one of the", Label.LEFT));
			tmp.add(new Label("names listed below or type a more specific name and press OK,", Label.LEFT));
			tmp.add(new Label("skip this name, or cancel the operation.", Label.LEFT));
			this.add("North", tmp);

			matches = new MultiList(headings.length, false, new Font("SansSerif", Font.PLAIN, 9));
			matches.setHeadings(headings);
			if (matches.allowSorting) matches.allowSorting = false;
			// Sorting and dragging are turned off on the match list, and msgDragging is cleared
			// along with allowDragging.
			if (matches.allowDragging) matches.msgDragging = matches.allowDragging = false;
			matches.setListItems(values);
			matches.setFont(new Font("SansSerif", Font.PLAIN, 9));
			this.add("Center", matches);

			tmp = new Panel(new FlowLayout(FlowLayout.RIGHT, 10, 5));
			newName = new TextField(oldName, 30); tmp.add(newName);
			Cancel = new Button("Cancel"); tmp.add(Cancel);
			Skip = new Button("  Skip  "); tmp.add(Skip);
			if (sending) Skip.setEnabled(false);
			Ok = new Button("     OK     "); tmp.add(Ok);
			this.add("South", tmp);
			newName.selectAll();

			matches.itemListener = AWTEventMulticaster.add(matches.itemListener, this);
			matches.actionListener = AWTEventMulticaster.add(matches.actionListener, this);
			Cancel.addActionListener(this);
			Skip.addActionListener(this);
			Ok.addActionListener(this);

			this.setTitle("Ambiguous Name");
			this.setResizable(true);
			this.pack();
			Rectangle parentBounds = parent.getBounds(), area = this.getBounds();
			this.setLocation(parentBounds.x + (parentBounds.width - area.width)/2, parentBounds.y + (parentBounds.height - area.height)/2);
			this.setVisible(true);
		}

		public void actionPerformed(ActionEvent event) {
			Object source = event.getSource();
			if (source == Skip) {
				response = SKIP;
			}
			else if (source == matches || source == Ok) {
				response = OK;
			}
			this.setVisible(false);
		}

		public void itemStateChanged(ItemEvent event) {
			if (event.getSource() == matches) {
				// Selecting a row copies its first column into the text field. That text is what
				// OK resends.
				newName.setText(matches.getCellText(matches.getSelectedRow(), 0));
				newName.selectAll();
			}
		}

	}

}
