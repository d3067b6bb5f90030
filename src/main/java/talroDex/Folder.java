/*
 * Shows one mail folder's message summaries in a seven-column list window inherited from
 * SummaryWin, and carries out menu commands on the selected rows. A BMFolder built from the folder
 * summary holds the summaries and their sort order. Each change to that model is followed either
 * by refresh(), which rebuilds every row from the model, or by direct cell updates for a single
 * row. The hidden column 0 stores each message number, which actionPerformed parses back to find
 * the messages behind the selected rows. Move, copy and delete locate the destination Folder in
 * Folders.folderList by its number and add the summaries there; open() loads summaries and sort
 * preferences only on its first call after setFolder.
 */
package talroDex;

import BMSP.BMFolder;
import BMSP.BMFolderSummary;
import BMSP.BMMessageSummary;

import talroDex.MIME.BMMessage;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.FileOutputStream;

/* Window that displays the status of messages in a folder.
   The basic methods of which consist of constructing the window and the 
   Status List derived from SummaryWin and implementing the Folders interface,
   opening the window and displaying a new message.
 */
public class Folder extends SummaryWin implements BMStatics, Folders {
    static final int SUBJECTLENGTH = 25;  // max length of subjects in the status list
    static final int ALL = -1;  // parameter used in the refresh() method
    //----------------------------------------------------------------------
    private    static final int[]    colSizes = { 
		  0,  13, 100, 100, 94, 122,  65       };
    /**
     * One entry per list column, in the same order as colSizes and colAlignments: index 0 is the
     * message-number column, which has width 0 and so stays hidden, and index 1 holds the
     * read-status mark.
     */
    private    static final String[] colHeadings = { 
                  "", " ", "Sender", "Subject", "Recipient", "Date",   "Size" };
    private    static final String[] colAlignments = { 
                 "Left", "Left", "Left", "Left", "Left", "Center", "Right" };
    private    MenuItem thisWindow;
	    /**
	     * Stays -1 until setFolder copies the folder number. Move and copy compare it with the
	     * destination, and it is appended to the "Descending" and "ViewBy" preference keys so each
	     * folder keeps its own sort settings.
	     */
	    public int number = -1;             // folder number
    /**
     * Replaced on each setFolder call; every list refresh reads its rows from here.
     */
    public   BMFolder     folder;              // keeps track of the status of each message in a folder
    /**
     * Set by open() after the first load and cleared by setFolder. While it is true, open() only
     * raises or reshows the window and does not reload.
     */
    private boolean         folderOpened = false;
    //----------------------------------------------------------------------
    private    MenuItem RemoveEnclosures;
    /**
     * Protected, unlike the other added items, so code outside this class can reach the Delete
     * item.
     */
    protected  MenuItem Delete;
    private    MenuItem Move;
    private    MenuItem Copy;
    private    MenuItem ReplyToAll;
    private    MenuItem ForwardNoChange;
    private    CheckboxMenuItem bySize;
    private    CheckboxMenuItem byRecipient;
	
    public Folder() {
        // Rebuilds the list's column structure only when it does not already have seven headings.
        // It then forces a column size recalculation and either redraws now or records that the
        // redraw was suppressed.
        if ( (Summaries.headings.length != 7) ) {
            Summaries.internalCreateColumns(0);
            Summaries.resizeHeadings(7);
            Summaries.forceColumnSizeRecalc = true;
            if (!Summaries.isSuppressRedraw) {
                Summaries.forceRedraw = true;
                Summaries.repaint();
            } else
                Summaries.redrawWasSupressed = true;
        }

        // The three arrays must match the seven columns set up above, index for index.
        Summaries.setColumnAlignments(colAlignments);
        Summaries.setColumnSizes(colSizes);
        Summaries.setHeadings(colHeadings);

        // Items go in at fixed positions in menus the superclass built: menu 0 here, menu 2 for
        // view and menu 3 for message. Copy, Move and Delete are each inserted at position 5, so
        // each one pushes the earlier one down and they end in the order Delete, Move, Copy.
        Menu fileMenu = getMenuBar().getMenu(0);
        fileMenu.insert(Copy = new MenuItem("Copy", new MenuShortcut(KeyEvent.VK_C, false)), 5);
        fileMenu.insert(Move = new MenuItem("Move", new MenuShortcut(KeyEvent.VK_M, false)), 5);
        fileMenu.insert(Delete = new MenuItem("Delete", new MenuShortcut(KeyEvent.VK_D, false)), 5);
        fileMenu.insert(RemoveEnclosures = new MenuItem("Remove Enclosures..."), 4);

        Menu viewMenu = getMenuBar().getMenu(2);
        // byRecipient goes in at 4 first; inserting bySize at 3 then pushes byRecipient to 5.
        viewMenu.insert(byRecipient = new CheckboxMenuItem("by Recipient", false), 4);
    	viewMenu.insert(bySize = new CheckboxMenuItem("by Size", false), 3);

        Menu messageMenu = getMenuBar().getMenu(3);
        // The true argument makes this shortcut require Shift together with R.
        messageMenu.insert(ReplyToAll = new MenuItem("Reply to Recipients",
            new MenuShortcut(KeyEvent.VK_R, true)), 1);
        messageMenu.add(ForwardNoChange = new MenuItem("Forward without change"));

        // All new items report to this window, so itemStateChanged and actionPerformed must
        // recognise each of them by identity.
        bySize.addItemListener(this);
        byRecipient.addItemListener(this);
        Delete.addActionListener(this);
        Move.addActionListener(this);
        Copy.addActionListener(this);
        ReplyToAll.addActionListener(this);
        ForwardNoChange.addActionListener(this);
        RemoveEnclosures.addActionListener(this);
    }
    //_________________________________________________________________________
    public Folder(BMFolderSummary summary) {
        this();
        // Runs only after this() has built the menus and list columns.
        setFolder(summary);
    }
    //_________________________________________________________________________
    public void setFolder(BMFolderSummary summary) {
        // Swaps in a new BMFolder built from the summary and clears folderOpened, so the next
        // open() loads the message list again from scratch.
        name   = summary.folderName;
        number = summary.folderNumber;
        setTitle(name);
        folder = new BMFolder(summary);
        folderOpened = false;
    }
    //_________________________________________________________________________
    public void openMessage(long messageNumber, int row) {
        setCursor(BMStatics.WAIT_CURSOR);
        // A MessageWin holding only the message number is used as a probe: indexOf compares it
        // against the open windows to find one already showing this message.
        MessageWin testWindow = new MessageWin(messageNumber);
        int i = ToolBar.MessageWins.indexOf(testWindow, 0);
		     // Only a newly created window marks the message read; an existing window is just made
		     // visible again.
		     if  (i < 0) {
            MessageWin readingMessage = new MessageWin(number, messageNumber);
            ToolBar.MessageWins.addElement(readingMessage);
            readingMessage.open();
			//  Now Mark the message read:
			try {
                  BMMessageSummary current = folder.select(messageNumber);
                  // Status 2 is the value refresh shows as a blank mark; Mark sets it for "R" and
                  // sets 1 for "U".
                  if ( (current.readStatus != 2) ) {
                      current.readStatus = 2;
                      // Under protocol 1, the by-read sort, a row's position depends on its
                      // status, so the summary is removed and reinserted to land in its new place.
                      // Under any other protocol only the status cell in the given row is changed
                      // in place.
                      if ( (folder.sortingProtocol == 1)) {
                          removeMessage(current);
                          addMessage(current);
                      } else
                          Summaries.cells.updateElement(row,1," ");
                  }
              }
              catch (Exception e) {
                  bm.handleException(this,e);
              }
    	    // The window's Mark command now offers the opposite action.
    	    Mark.setLabel("Mark Unread");
        } else {
            ((MessageWin) ToolBar.MessageWins.elementAt(i)).setVisible(true);
        }
        // Reached on both branches, including after a handled exception.
        setCursor(BMStatics.DEFAULT_CURSOR);
    }
    //_________________________________________________________________________
    public synchronized void addMessage(BMMessageSummary message) {
        // folder.insert places the summary in sorted order. The rows are rebuilt only while the
        // window is visible; open() refreshes a hidden window when it is shown again.
        folder.insert(message);
	    if (isVisible())
            refresh();
    }
	//_________________________________________________________________________
    public synchronized int[] addMessages(BMMessageSummary[] messages) {
        // Returns whatever positions folder.insert reports for the batch; the list is refreshed
        // once for the whole batch rather than per message.
        int[] positions = folder.insert(messages);
	    if (isVisible())
		    refresh();
        return positions;
	}
    //_________________________________________________________________________
    public synchronized void replaceMessage(long OID, long newOID) {
        // Replaces the summary for OID with a freshly fetched one for newOID while keeping its
        // row. Only two cells change: the size cell (column 6) if the length differs, and the
        // hidden number cell (column 0), so later commands on that row use newOID.
        try {
            BMMessageSummary oldMessage = folder.select(OID);
            long[] newOIDs = {newOID};
        	long oldLength = oldMessage.messageLength;
        	BMMessageSummary newMessage = bm.getMessageSummary(newOIDs)[0];
        	long newLength = newMessage.messageLength;
            // The row is read before replace, while OID is still in the folder.
            int row = folder.indexOf(OID);
            folder.replace(oldMessage,newMessage);

        	if ( (oldLength != newLength) )
            	Summaries.cells.updateElement(row,6,Long.toString(newLength));
			Summaries.cells.updateElement(row,0,Long.toString(newOID));
        }
        catch (Exception e) {
            bm.handleException(this,e);
        }
    }
    //_________________________________________________________________________
    public synchronized void removeMessage(BMMessageSummary message) {
        try {
            // The row is looked up before the model entry is removed. The list row is then deleted
            // directly instead of rebuilding every row.
            int row = folder.indexOf(message.messageNumber);
            folder.remove(message);
            Summaries.removeRow(row);
        }
        catch (Exception e) {
            bm.handleException(this,e);
        }
    }
    //_________________________________________________________________________
    public synchronized void moveMessage(int destFolder, long messageNumber) {
        // Moving into the current folder does nothing.
        if ( (destFolder == number)) return;
            setCursor(BMStatics.WAIT_CURSOR);
        // The window stays disabled during the move and is re-enabled after the catch, so it comes
        // back even when the move fails.
        this.setEnabled(false);
        try {
            bm.Move(number, destFolder, messageNumber);
            BMMessageSummary message = folder.select(messageNumber);
            // find the folder to which to append the message:
            int n;
            // Linear search for the destination Folder by number. If no folder matches, n ends
            // equal to the size, elementAt(n) throws, and the exception reaches handleException
            // after bm.Move has already been called.
            for (n = 0; n < Folders.folderList.size(); n++) {
                if (((Folder) Folders.folderList.elementAt(n)).number == destFolder) break;
            }
            ((Folder) Folders.folderList.elementAt(n)).addMessage(message);
            removeMessage(message);
        // If a window is showing this message, it is pointed at the destination folder number.
        MessageWin testWindow    = new MessageWin(messageNumber);

        int     wID               = ToolBar.MessageWins.indexOf(testWindow, 0);
        if (wID >= 0) {
            MessageWin moved = ((MessageWin) ToolBar.MessageWins.elementAt(wID));
            moved.select(destFolder);
        }
        }
        catch (Exception e) {
            bm.handleException(this,e);
        }
        this.setEnabled(true);
        this.setCursor(BMStatics.DEFAULT_CURSOR);
        // Folder 0 is the one Delete moves to, so Trash is updated after any move there.
        if ( (destFolder == 0) )
            Trash.updateStatus();
    }
	//_________________________________________________________________________
    public synchronized void moveMessages(int destFolder, long[] messages) {
        // The same flow as moveMessage, with a single bm.Move call for the whole array and then a
        // per-message update of both lists.
        if ( (destFolder == number)) return;
            setCursor(BMStatics.WAIT_CURSOR);
        this.setEnabled(false);
        try {
            bm.Move(number, destFolder, messages);
			// find the folder to which to append the messages:
			int n;
            for (n = 0; n < Folders.folderList.size(); n++) {
                if (((Folder) Folders.folderList.elementAt(n)).number == destFolder) break;
            }
			// The destination is found once and reused for every message.
			Folder destinationFolder = (Folder) Folders.folderList.elementAt(n);
			for (int i = 0; i < messages.length; i++) {
            	BMMessageSummary message = folder.select(messages[i]);
            	destinationFolder.addMessage(message);
            	removeMessage(message);
                MessageWin testWindow    = new MessageWin(messages[i]);

                int     wID               = ToolBar.MessageWins.indexOf(testWindow, 0);
                if (wID >= 0) {
                    MessageWin moved = ((MessageWin) ToolBar.MessageWins.elementAt(wID));
                    moved.select(destFolder);
                    // Windows of messages moved to folder 0 are also disposed after being
                    // repointed, which moveMessage does not do.
                    if ( (destFolder == 0) )
                        moved.dispose();
                }
            }
        }
        catch (Exception e) {
            bm.handleException(this,e);
        }
        this.setEnabled(true);
        this.setCursor(BMStatics.DEFAULT_CURSOR);
        if ( (destFolder == 0) )
            Trash.updateStatus();
    }
    //_________________________________________________________________________
    public synchronized void copyMessages(int destFolder, long[] messages) {
        if ( (destFolder == number)) return;
            setCursor(BMStatics.WAIT_CURSOR);
        this.setEnabled(false);
        try {
            // The loop below pairs newOIDs[i] with messages[i], taking each copy's number from the
            // same index as its source.
            long[] newOIDs = bm.Copy(number, destFolder, messages);
			int n;
            for (n = 0; n < Folders.folderList.size(); n++) {
                if (((Folder) Folders.folderList.elementAt(n)).number == destFolder) break;
            }
			Folder destinationFolder = (Folder) Folders.folderList.elementAt(n);
			for (int i = 0; i < newOIDs.length; i++) {
            	// Each copy's summary is built from the source summary with the new number. The
            	// source folder is left unchanged, so no row is removed here.
            	BMMessageSummary newMessage = new BMMessageSummary(
					folder.select(messages[i]),newOIDs[i]);
            	destinationFolder.addMessage(newMessage);
            }
        }
        catch (Exception e) {
            bm.handleException(this,e);
        }
        this.setEnabled(true);
        this.setCursor(BMStatics.DEFAULT_CURSOR);
    }
 //_________________________________________________________________________
	public synchronized void writeMessage(long messageNumber, boolean concatenate) {
        // The SAVE dialog is shown first. The message is still fetched and converted when the user
        // cancels; in that case getFile returns null and nothing is written.
        FileDialog choose = new FileDialog(this,
            (concatenate) ? "Append Message Text" : "Save Message Text",FileDialog.SAVE);
        choose.setVisible(true);
        setCursor(BMStatics.WAIT_CURSOR);
        try {
            bm.SetMessage(number, messageNumber);
            // Builds the parsed message from the MIME catalog of the message just set by
            // bm.SetMessage.
            BMMessage message = new BMMessage(bm.GetMimeCatalog());

            int i = 0;
        String msgText = message.msgText;
        StringBuffer buf = new StringBuffer();
        // Rewrites each '\n' as LINESEPARATOR: "a\nb" becomes "a" + LINESEPARATOR + "b", and the
        // text after the last newline is appended unchanged.
        while ( (i = msgText.indexOf('\n', 0)) >= 0) {
            buf.append(msgText.substring(0, i++)).append(LINESEPARATOR);
            msgText = msgText.substring(i);
        }
        String body = new String(buf.append(msgText));

            buf = new StringBuffer();
            // The header gets the same newline conversion as the body.
            msgText = message.parseHeader(false);
            while ( (i = msgText.indexOf('\n', 0)) >= 0) {
                buf.append(msgText.substring(0, i++)).append(LINESEPARATOR);
                msgText = msgText.substring(i);
            }
            String header = new String(buf.append(msgText));

        String filename = null;
        // getFile is null when the dialog was cancelled.
        if ( (  ( (filename = choose.getFile()) != null))) {
            StringBuffer pathName = new StringBuffer(String.valueOf(choose.getDirectory()));
            pathName.append(filename);
    		// When concatenate is true the file opens in append mode, which serves the Append
    		// command; otherwise any existing file is overwritten.
    		FileOutputStream output = new FileOutputStream(pathName.toString(),concatenate);
            try {
                // Writes the header, one empty line and then the body, encoded with the platform
                // default charset by getBytes().
                output.write((new String(new StringBuffer(header).append(LINESEPARATOR).append(body))).getBytes());
            } finally {
                output.close();
            }
        }
        // Reached only when every step above succeeded.
        bm.ClearAll();
        } catch (Exception e) {
            bm.handleException(this,e);
        } finally {
            setCursor(BMStatics.DEFAULT_CURSOR);
            // The dialog is disposed whether or not saving succeeded.
            choose.dispose();
        }
    }
	//_________________________________________________________________________
    public synchronized void printMessage(long messageNumber) {
        setCursor(BMStatics.WAIT_CURSOR);
        try {
            bm.SetMessage(number, messageNumber);
            BMMessage message = new BMMessage(bm.GetMimeCatalog());
            // The message is fully parsed before ClearAll, so printing does not depend on the
            // server's current message.
            bm.ClearAll();

            try {
                // The print font size follows the size of ReadingWin.READING_FONT.
                HardcopyWriter writer = new HardcopyWriter(this,"talroDex",
						ReadingWin.READING_FONT.getSize());
                // Write it!
                writer.write(new String(new StringBuffer(
					message.parseHeader(false)).append("\n\n").append(message.msgText)));
                writer.flush();
                writer.close();
            } catch (HardcopyWriter.PrintCanceledException pce) {}

        } catch (Exception e) {
            bm.handleException(this,e);
        }
        setCursor(BMStatics.DEFAULT_CURSOR);
    }
	//_________________________________________________________________________
    public synchronized void removeEnclosures(long[] messages) {
        // The confirmation result is read right after construction, and cd is closed whether or
        // not OK was pressed.
        ConfirmDialog cd = new ConfirmDialog(this,"Are you sure you want to permanently remove\n all enclosures from the selected messages?");

        if (cd.OKpressed) {
            setCursor(BMStatics.WAIT_CURSOR);

            // Each message is handled in its own try block, so a failure on one message does not
            // stop the others.
            for (int i = 0; i < messages.length; i++) {
                long messageNumber = messages[i];
                StringBuffer ranges = new StringBuffer();
                try {
                    bm.SetMessage(number, messageNumber);
                    BMMessage message = new BMMessage(bm.GetMimeCatalog());

                    // Builds a comma-separated list of inclusive byte ranges, one per attachment:
                    // an offset of 100 with length 50 gives "100-149,".
                    for (int n = 0; n < message.numAttachments; n++) {
                        long startFrom = message.offsets[n];
                        ranges.append(Long.toString(startFrom)).append("-").append(
                            Long.toString(startFrom + message.lengths[n] - 1)).append(",");
                    }

                    // substring drops the trailing comma. With no attachments the buffer is empty,
                    // so substring(0, -1) throws and that message goes to handleException.
                    long newOID = bm.removeEnclosures(new String(ranges).substring(0, ranges.length() - 1));

                    //  See if the newly edited message is being read; if so, change
                    //  the OID in MessageWin
                    int     wID               = ToolBar.MessageWins.indexOf(new MessageWin(messageNumber), 0);
                    if (wID >= 0)
                        ((MessageWin) ToolBar.MessageWins.elementAt(wID)).changeID(newOID);
                    replaceMessage(messageNumber, newOID);

                }
				catch (Exception e) {
					bm.handleException(this,e);
				}
            }
            this.setCursor(BMStatics.DEFAULT_CURSOR);
        }
        cd.close();
    }
	//_________________________________________________________________________
    public void refresh() {
		// An empty folder returns before any change, so the list keeps the rows it already had.
		if (folder.messageCount <= 0) return;  // folder is empty!
        setCursor(BMStatics.WAIT_CURSOR);
        setEnabled(false);
        int messageCount = folder.messageCount;
        // One row of seven cells per folder position. Positions where select returns null are left
        // as null rows.
        String[][] listElements = new String[messageCount][7];
        String[] columns = null;
		for (int current = 0; current < messageCount; current++) {
			BMMessageSummary message = folder.select(current);
			if (message == null) continue;
			columns = listElements[current];
			columns[0] = String.valueOf(message.messageNumber);
			// Maps status to a mark: 2 gives " ", 1 gives "*", and any other value gives "@".
			String readStatus = "@";
			if (message.readStatus == 2)
				readStatus = " ";
			else if (message.readStatus == 1)
				readStatus = "*";
			columns[1] = readStatus;
			columns[2] = BMMessage.decodeMIMEHeader(message.sender);
			columns[3] = BMMessage.decodeMIMEHeader(message.subject);

			//  first recipient of the message
			columns[4] = BMMessage.decodeMIMEHeader(message.firstRecipient);

			// converts 'small integers' (0-9) to 2 digits
			String month = String.valueOf(message.deliveryMonth);
			// Zero-pads month, day, hour and minute: month 3, day 7, hour 9, minute 5 give
			// "03/07/", then the year as stored, three spaces, and "09:05".
			StringBuffer d = new StringBuffer(
				(month.length() == 1) ? new StringBuffer("0").append(month).toString() : month);
			d.append("/");
			String day = String.valueOf(message.deliveryDay);
			d.append((day.length() == 1) ? new StringBuffer("0").append(day).toString() : day);
			d.append("/").append(message.deliveryYear).append("   ");
			String hour = String.valueOf(message.deliveryHour);
			d.append((hour.length() == 1) ? new StringBuffer("0").append(hour).toString() : hour);
			d.append(":");
			String minute = String.valueOf(message.deliveryMinute);
			d.append((minute.length() == 1) ? new StringBuffer("0").append(minute).toString() : minute);
			columns[5] = new String(d);
			long length = message.messageLength;
			String messageLength;
			// Sizes above 50000 are shown in whole thousands: 123456 becomes "123K" and 50001
			// becomes "50K"; 50000 itself stays "50000".
			if  (length > 50000)
				messageLength = new String(new StringBuffer(Long.toString(length/1000)).append('K'));
			else
				messageLength = Long.toString(length);
			columns[6] = messageLength;
		}
        try {
		 // Replaces every row in the list at once.
		 Summaries.setListItems(listElements);
        }
	catch (Exception e) {
		bm.handleException(this,e);
	} finally {
            setCursor(BMStatics.DEFAULT_CURSOR);
	}
		// Re-enabled after the finally block, so this runs only if setListItems returned normally
		// or its exception was handled.
		this.setEnabled(true);
	}
//_________________________________________________________________________
    static final String adjustDigit(String digit) {
		// Left-pads a single character with '0', so "7" becomes "07"; longer strings are returned
		// unchanged.
		return (digit.length() == 1) ? new StringBuffer("0").append(digit).toString() : digit;
	}
    //_________________________________________________________________________
    public void open() {
        if (!folderOpened) {
            // The count comes from the folder summary and must be read before empty() clears the
            // model.
            boolean fillList = (folder.messageCount > 0);
            BMMessageSummary[] messages = null;
            // Clearing first keeps a reload from adding the same summaries twice.
            folder.empty();
            try {
                if (fillList) messages = bm.FolderSummary(number, 1, -1);   //  Load the list!

                //  Retrieve the sort preference for this folder:
                String descending = bm.getPref(new StringBuffer("Descending").append(number).toString());
                String sort = bm.getPref(new StringBuffer("ViewBy").append(number).toString());
                folder.setSorting(sort, descending);
                //  and set the menu items accordingly
                switch (folder.sortingProtocol) {
                    case 1:
                        byRead.setState(true);
                        currentSort = byRead;
                    	Summaries.lastColumnClicked = 1;
                        break;

                    case 4:
                    	bySize.setState(true);
                    	currentSort = bySize;
                    	Summaries.lastColumnClicked = 6;
                    	break;

                    case 3:
                        bySender.setState(true);
                        currentSort = bySender;
                    	Summaries.lastColumnClicked = 2;
                    	break;

                    case 5:
                        bySubject.setState(true);
                        currentSort = bySubject;
                    	Summaries.lastColumnClicked = 3;
                        break;

                    case 8:
                    	byRecipient.setState(true);
                    	currentSort = byRecipient;
                    	Summaries.lastColumnClicked = 4;
                    	break;

					default:
                        byDate.setState(true);
                        currentSort = byDate;
                    	Summaries.lastColumnClicked = 5;
				}
                Descend.setState(folder.getDescending());
            } catch (Exception e) {
                bm.handleException(this,e);
            }
            // The summaries are inserted only after the sort settings are applied, so they arrive
            // in the stored order.
            if (fillList) {
                folder.insert(messages);
                refresh();
            }
            // The window is packed before the position is set, so the saved or default location
            // overrides where pack leaves it.
            pack();
            folderOpened = true;
            Rectangle window = Preferences.windowBounds[1];
            if (window != null) {
                // Rectangle.getBounds returns a copy, so shifting it leaves the stored preference
                // unchanged. With summariesOpen = 2 the window moves 40 pixels right and down.
                Rectangle bounds = window.getBounds();
                if (bounds != null) {
                    bounds.x += 20 * summariesOpen;
                    bounds.y += 20 * summariesOpen;
                    setBounds(bounds);
                }
            }
            else {
                // Used when no bounds were saved: x = 20 per open summary window, and y starts at
                // 190.
                setLocation(20 * summariesOpen, 190 + 20 * summariesOpen);
            }
            setVisible(true);
        }
        else if (isVisible()) {
            // Opened and visible: the window is only brought to the front.
            toFront();
        }
        else {
            // Mail added while the window was hidden is not listed yet.
            refresh();
            setVisible(true);
        }
    }
    //_________________________________________________________________________
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        //  A new message is possible
		if (source == New) {
            new ComposeMessageWin("");
            return;
		}
        // With no rows selected, every other command is passed to the superclass.
        int[] selectedRows = Summaries.getSelectedRows();
        if (selectedRows.length <= 0) {
            super.actionPerformed(event);
            return;
		}
		//----------------------------------------------------------------------
		//  operations on several messages are now handled here:
		if (    (source == Delete) || (source == Move) ||
				(source == Copy)   || (source == RemoveEnclosures) ||
				(source == Mark)  ) {
			// Multi-message commands read the message numbers from hidden column 0 of each
			// selected row.
			long[] messages = new long[selectedRows.length];
			for (int row = 0; row < selectedRows.length; row++)
				messages[row] = Long.parseLong(Summaries.getCellText(selectedRows[row],0));
			// Delete is a move to folder 0.
			if (source == Delete)
				moveMessages(0,messages);
			else if (source == RemoveEnclosures)
				removeEnclosures(messages);
			else if ((source == Move) || (source == Copy)) {
				// The dialog is shown inside its constructor; the selection is read and the dialog
				// disposed afterwards. A result equal to this folder's number, from Cancel or the
				// separator, ends the command.
				ChooseFolder chooser = new ChooseFolder(this,this);
				int destination = chooser.getSelectedFolder();
				chooser.dispose();
				if (destination == number)
					return;
				if (source == Move)
					moveMessages(destination,messages);
				else
					copyMessages(destination,messages);
			} else { // source == Mark
				try {
                      for (int row = 0; row < selectedRows.length; row++) {
					  	int listRow = selectedRows[row];
						// Each row is toggled independently: a blank mark (read) becomes "*"
						// through "U", and any other mark, "@" included, becomes read through "R".
						if (Summaries.getCellText(listRow,1).equals(" ")) {
							bm.Mark("U",number,Summaries.getCellText(listRow,0));
						 	folder.select(messages[row]).readStatus = 1;
							Summaries.cells.updateElement(listRow,1,"*");
						} else {
							bm.Mark("R",number,Summaries.getCellText(listRow,0));
						  	folder.select(messages[row]).readStatus = 2;
							Summaries.cells.updateElement(listRow,1," ");
						}
                      }
                      // Under the by-read sort, every changed summary is removed first and then
                      // reinserted as one batch, so the list is rebuilt once.
                      if ( (folder.sortingProtocol == 1)) {
                          BMMessageSummary[] summaries = new BMMessageSummary[messages.length];
                          for (int i = 0; i < messages.length; i++) {
                              summaries[i] = folder.select(messages[i]);
                              removeMessage(summaries[i]);
                      	  }
                      	  addMessages(summaries);
                      }
                }
                catch (Exception e) {
                    bm.handleException(this,e);
                }
          	}
			return;
		}
		//----------------------------------------------------------------------
		//  All operations below are only permitted on selected messages,
		//  for each processing takes place for each one selected in turn.
		// The numbers are read first: marking a message read re-sorts the rows by read status.
		long[] messages = new long[selectedRows.length];
		for (int row = 0; row < selectedRows.length; row++)
			messages[row] = Long.parseLong(Summaries.getCellText(selectedRows[row],0));
		// Walks the selection from the last row to the first and runs the command for each
		// selected message.
		for (int i = selectedRows.length - 1; i >= 0; i--) {
			int row = selectedRows[i];
            long messageNumber = messages[i];
			// A list event from Summaries is handled the same way as the Open command.
			if ((source == Summaries) || (source == Open)) {
				openMessage(messageNumber,row);
            } else if (source == Reply) {
        		// The boolean chooses between a plain reply (false) and Reply to Recipients
        		// (true).
        		new ComposeMessageWin("",number,messageNumber,false);
        	} else if (source == ReplyToAll) {
        		new ComposeMessageWin("",number,messageNumber,true);
        	} else if (source == Forward) {
        		// Forwarding marks the message read, in the same way as openMessage.
        		new ComposeMessageWin(number,messageNumber);
                try {
                    BMMessageSummary current = folder.select(messageNumber);
                    if ( (current.readStatus != 2) ) {
                        current.readStatus = 2;
                        if ( (folder.sortingProtocol == 1)) {
                            removeMessage(current);
                            addMessage(current);
                        } else
                            Summaries.cells.updateElement(row,1," ");
                    }
                }
                catch (Exception e) {
                    bm.handleException(this,e);
                }
        	    Mark.setLabel("Mark Unread");
        	} else if (source == ForwardNoChange) {
        		// The arguments are in the reverse order from Forward's (long, int instead of int,
        		// long), which selects the other constructor overload.
        		new ComposeMessageWin(messageNumber,number);
			} else if ( (source == Save) || (source == Append) ) {
                writeMessage(messageNumber, (source == Append));
            } else if (source == Print) {
                printMessage(messageNumber);
            } else {
            	// An unrecognised command goes to the superclass once and ends the loop.
            	super.actionPerformed(event);
            	return;
            }
        }
    }
	//_________________________________________________________________________
    public void itemStateChanged(ItemEvent event) {
       Object source = event.getSource();
        // Only checkbox items are handled here; all other items go to the superclass.
        if ( !(source instanceof CheckboxMenuItem) ) {
            super.itemStateChanged(event);
            return;
		}
        // Descend flips the current order in place and stores "1" or "0" under the per-folder key.
        if (source == Descend) {  //  Change the order (descending or not) as desired:
            String descending;
            if (Descend.getState())
				descending = "1";
            else
				descending = "0";
			// folder.reverse() inverts the existing order without re-sorting.
			folder.reverse();
			try {
				bm.setPref(new StringBuffer("Descending").append(number).toString(),descending);
			} catch (Exception e) {
				bm.handleException(this,e);
			}
			refresh();
			return;
        }
		// The sort items act like radio buttons: the old item is unchecked and the new one
		// checked.
		if (source != currentSort) {  //  Change the view by protocol
            currentSort.setState(false);
            currentSort = (CheckboxMenuItem) source;
            currentSort.setState(true);
            // Each sort item sets both the protocol number and the column marked as the sort
            // column.
            int sortMethod = -1;
            if (source == byRead) {
                sortMethod = 1;
            	Summaries.lastColumnClicked = 1;
        	} else if (source == byDate) {
                sortMethod = 2;
            	Summaries.lastColumnClicked = 5;
			} else if (source == bySender) {
                sortMethod = 3;
            	Summaries.lastColumnClicked = 2;
			} else if (source == bySize) {
                sortMethod = 4;
            	Summaries.lastColumnClicked = 6;
			} else if (source == bySubject) {
                sortMethod = 5;
            	Summaries.lastColumnClicked = 3;
			} else if (source == byRecipient) {
                sortMethod = 8;
            	Summaries.lastColumnClicked = 4;
            }
            setCursor(BMStatics.WAIT_CURSOR);
            // The sort is applied before the preference is saved, so a failed save still leaves
            // the new order on screen.
            folder.setSorting(sortMethod);
            try {
                bm.setPref(new StringBuffer("ViewBy").append(number).toString(), String.valueOf(sortMethod));
            }
            catch (Exception e) {
                bm.handleException(this,e);
            }
            refresh();
        } else
            currentSort.setState(true);
    }
    //_________________________________________________________________________
    public void setSorting(int column, boolean reverse) {
		//  sorts by the given column, reversing the order if reverse is set
		boolean   descending = folder.getDescending();
		// reverse toggles the direction; the new direction is applied by the setSorting call
		// below.
		if (reverse) {
			// Toggles the direction, ticks the Descend item to match, and saves it under the
			// per-folder key.
			descending = !descending;
			Descend.setState(descending);
            String desc = (descending) ? "1" : "0";
			try {
                bm.setPref(new StringBuffer("Descending").append(number).toString(),desc);
			} catch (Exception e) {
				bm.handleException(this,e);
			}
		}
    	currentSort.setState(false);
    	int sortMethod = folder.sortingProtocol;
        // List columns 1 to 6 map to protocols 1, 3, 5, 8, 2 and 4. Any other column keeps the
        // current protocol and menu item.
        switch (column) {
			case 1:
 				currentSort = byRead;
				sortMethod = 1;
				break;
			case 2:
 				currentSort = bySender;
				sortMethod = 3;
				break;
			case 3:
 				currentSort = bySubject;
				sortMethod = 5;
        		break;
			case 4:
 				currentSort = byRecipient;
				sortMethod = 8;
        		break;
			case 5:
 				currentSort = byDate;
				sortMethod = 2;
        		break;
			case 6:
 				currentSort = bySize;
				sortMethod = 4;
        		break;
		}
        currentSort.setState(true);
		// The preference is written only when the protocol actually changes.
		if ((sortMethod != folder.sortingProtocol)) {
            try {
                bm.setPref(new StringBuffer("ViewBy").append(number).toString(),String.valueOf(sortMethod));
            }
            catch (Exception e) {
                bm.handleException(this,e);
            }
        }
		//  Finally, change the list itself!
		this.setCursor(BMStatics.WAIT_CURSOR);
		this.setEnabled(false);
        // Applies protocol and direction together; refresh then rebuilds the rows.
        folder.setSorting(sortMethod, descending);
		this.setEnabled(true);
		refresh();
    }
    //_________________________________________________________________________
	public boolean isInside(int screenX, int screenY) {
		// The test uses screen coordinates with edges inclusive. It is guarded by isShowing
		// because getLocationOnScreen throws for a component that is not on screen.
		if (this.isShowing()) {
			Rectangle r = this.getBounds();
			Point p = this.getLocationOnScreen();
			if ((screenX >= p.x) && (screenX <= p.x + r.width) &&
				 (screenY >= p.y) && (screenY <= p.y + r.height))
				return true;
		}
		return false;
	}
    //==========================================================================
	private static class ChooseFolder extends Dialog implements ActionListener {
		private Folder owner;
		private Button OK, Cancel;
		private Choice folder;

		ChooseFolder(Folder folder, Frame parent) {
      		//  displays a list of folders to choose from as a destination
      		//  for a move or copy
			super(parent,true);
			this.owner = folder;
			setLayout(new BorderLayout());
   			Panel description = new Panel(new FlowLayout(FlowLayout.LEFT, 10, 10));
			description.add(new Label("Choose destination folder:"));

   			this.folder = new Choice();
			description.add(this.folder);
   			Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT, 15, 10));

   			Cancel = new Button("Cancel");
    		buttons.add(Cancel);
   			OK     = new Button("     OK     ");
    		buttons.add(OK);

    		add("North", description);
    		add("Center", buttons);

			OK.addActionListener(this);
			Cancel.addActionListener(this);

			// populate the choice menu with Folder names
			int n = Folders.folderList.size();
			String choice;
			// Names are added from the last folder to the first, and folders with a null name are
			// skipped.
			for (int i = n-1; i >= 0; i--)
				if ((choice = ((Folder) Folders.folderList.elementAt(i)).name) != null)
					this.folder.add(choice);
			// The separator goes in at index n - 3 and shifts every later entry down by one.
			this.folder.insert("-----------", n - 3);
			// The initial selection is the owner's own entry. Numbers below 3 use n - number,
			// which places folder k as if it sat at folderList position k: with n = 6, folder 1 is
			// first listed at index 4 and moves to 5 after the separator goes in at 3. Other
			// folders use their folderList position m, listed at n - m - 1, which lies before the
			// separator.
			if (folder.number < 3)
				this.folder.select(n - folder.number);
			else {
				int m;
				for (m = 0; m < Folders.folderList.size(); m++) {
					if ((((Folder) Folders.folderList.elementAt(m)).number) == folder.number)
						break;
				}
				this.folder.select(n - m - 1);
			}
		    //  On Motif the dialog is resizable, so its packed size is held
		    //  by a Freezer.
			boolean isMotif = ToolBar.isMotif;
			this.setResizable(isMotif);
    		this.pack();
			if (isMotif)
	   		 	this.addComponentListener(new Freezer(this.getSize()));
   			// Centred over the parent window's bounds.
   			this.setVisible(parent.getBounds());
		}
		//_________________________________________________________________________
   		public void setVisible(Rectangle over) {
			Rectangle r2 = this.getBounds();
       		// For example, a parent at x = 100 with width 400 and a dialog 200 wide give x = 100 +
       		// 100 = 200; y is computed the same way.
       		this.setLocation(over.x + (over.width - r2.width)/2, over.y + (over.height - r2.height)/2);
       		setVisible(true);
   		}
   		//_________________________________________________________________________
		public int getSelectedFolder() {
			String copyTo = folder.getSelectedItem();

			// The separator maps to the owner's number, which callers treat as no destination.
			if (copyTo.equals("-----------"))
				return owner.number;
			int n;
			// The first folder whose name matches is chosen.
			for (n = 0; n < Folders.folderList.size(); n++) {
				if (((Folder) Folders.folderList.elementAt(n)).name.equals(copyTo))
					break;
			}
			return ((Folder) Folders.folderList.elementAt(n)).number;
		}
  		//_________________________________________________________________________
		public void actionPerformed(ActionEvent event) {
    		// Cancel puts the owner's entry back, using the same index rule as the constructor, so
    		// getSelectedFolder then returns owner.number.
    		if (event.getSource() == Cancel) {
 				int n = Folders.folderList.size();
				if (owner.number < 3)
					this.folder.select(n - owner.number);
				else {
					int m;
					for (m = 0; m < Folders.folderList.size(); m++) {
						if ((((Folder) Folders.folderList.elementAt(m)).number) == owner.number)
							break;
					}
					folder.select(n - m - 1);
				}
      		}
			// Both buttons only hide the dialog; the caller reads the selection and then disposes
			// it.
			this.setVisible(false);
		}
	}
}
