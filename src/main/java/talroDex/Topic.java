package talroDex;

import BELTETEC.BMBArticleSummary;
import BELTETEC.BMBulletin;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Vector;

/* Window that lists the articles of one bulletin topic: number, read status,
   subject, poster, date and expiration.  The articles and the user's read state
   come from the BMBulletin, which BullWin has filled from the server; marking
   read, opening and sorting are saved back as the topic's read state.
 */
public class Topic extends SummaryWin implements BMStatics, Bulletins {
    static Rectangle bounds;  // position of the first topic window, from the preferences
    //----------------------------------------------------------------------
    private    static final int[]    colSizes = { 
		 40,  13, 180, 110, 110,  80       };
    /**
     * The three column arrays are index-aligned: entry i of sizes, headings and alignments belongs
     * to column i, so each must keep six entries to match setNumberOfCols(6) and COLUMN_SORTS.
     */
    private    static final String[] colHeadings = { 
                 "#", " ", "Subject", "Poster", "Date", "Expires" };
    private    static final String[] colAlignments = { 
                 "Right", "Left", "Left", "Left", "Center", "Center" };
    public     BMBulletin   bulletin;
    //----------------------------------------------------------------------
    private    CheckboxMenuItem byExpires;
    private    CheckboxMenuItem byNumber;
    /** The sorting protocol of each column: number, read status, subject, poster, date, expiration. */
    private static final int[] COLUMN_SORTS = { BMBulletin.SORTBYNUMBER, BMBulletin.SORTBYREAD,
        BMBulletin.SORTBYSUBJECT, BMBulletin.SORTBYPOSTER, BMBulletin.SORTBYDATE, BMBulletin.SORTBYEXP };

    public Topic(BMBulletin bulletin) {
        this.bulletin = bulletin;
        name = bulletin.topic;
        setTitle(name);
        Summaries.setNumberOfCols(6);

        Summaries.setColumnAlignments(colAlignments);
        Summaries.setColumnSizes(colSizes);
        Summaries.setHeadings(colHeadings);

        // New posts to this topic; the saving, printing and mail items of the
        // SummaryWin menus act on mail messages and have no bulletin meaning here.
        New.setLabel("New Bulletin");
        New.setEnabled(bulletin.poster);
        Open.setLabel("Open Bulletin");
        Save.setEnabled(false);
        Append.setEnabled(false);
        Print.setEnabled(false);
        Reply.setEnabled(false);
        Forward.setEnabled(false);

        bySender.setLabel("by Poster");
        Menu viewMenu = getMenuBar().getMenu(2);
        // both go in above the separator: by Expiration, then by Number
        viewMenu.insert(byNumber = new CheckboxMenuItem("by Number", false), 4);
        // Inserted second at the same index 4, so it ends up above by Number.
        viewMenu.insert(byExpires = new CheckboxMenuItem("by Expiration", false), 4);
        byExpires.addItemListener(this);
        byNumber.addItemListener(this);
    }
    //_________________________________________________________________________
    /**
     * Shows the topic's articles.
     * @param unreadOnly when true the window opens only if an article is unread.
     * @return whether the window was opened.
     */
    public boolean open(boolean unreadOnly) {
        if (unreadOnly) {
            boolean unread = false;
            // The loop stops at the first unread article. An empty bulletin counts as all read, so
            // the window stays closed.
            for (Enumeration e = bulletin.elements(); e.hasMoreElements() && !unread; )
                unread = !((BMBArticleSummary) e.nextElement()).readStatus;
            if (!unread) return false;
        }
        // The old item is unchecked before currentSort is replaced, so exactly one sort item stays
        // checked.
        currentSort.setState(false);
        currentSort = sortItem(bulletin.sortingProtocol);
        currentSort.setState(true);
        // column() gives 4, the date column, for an unknown protocol, which matches the byDate
        // item that sortItem returns for it.
        Summaries.lastColumnClicked = column(bulletin.sortingProtocol);
        Descend.setState(bulletin.getDescending());
        refresh();
        pack();
        if (bounds != null) {
            // Each window opened so far shifts the saved bounds 20 pixels right and down.
            Rectangle r = bounds.getBounds();
            // With two summaries open, the window lands 40 pixels right and 40 down from the saved
            // bounds.
            r.x += 20 * summariesOpen;
            r.y += 20 * summariesOpen;
            setBounds(r);
        }
        else {
            // Without saved bounds the position is (20n, 190 + 20n). For example, with two open
            // the window is at (40, 230).
            setLocation(20 * summariesOpen, 190 + 20 * summariesOpen);
        }
        setVisible(true);
        // The list now shows articles above the stored lastSeen: they are no longer new.
        if (bulletin.newLastSeen)
            saveReadState();
        return true;
    }
    //_________________________________________________________________________
    public void close() {
        dispose();
    }
    /**
     * A closed topic window is not shown again: BullWin drops it and opens a new one.
     */
    public void windowClosing(WindowEvent evt) {
        close();
    }
    //_________________________________________________________________________
    /**
     * Two topic windows are equal when they show the same topic.
     */
    public boolean equals(Object other) {
        // Windows are matched by usenetName, not by the displayed topic name.
        return (other instanceof Topic) && ((Topic) other).bulletin.usenetName.equals(bulletin.usenetName);
    }
    public int hashCode() {
        // This must agree with equals, so both use usenetName.
        return bulletin.usenetName.hashCode();
    }
    //_________________________________________________________________________
    public void openArticle(int articleNumber) {
        setCursor(BMStatics.WAIT_CURSOR);
        // As in Folder.openMessage, an open window is found through a temporary
        // ArticleWin built from the number, and is only brought to the front.
        ArticleWin probe = new ArticleWin(articleNumber);
        int i = ToolBar.MessageWins.indexOf(probe, 0);
        // the same number in another topic is another article
        while (i >= 0 && !bulletin.usenetName.equals(((ArticleWin) ToolBar.MessageWins.elementAt(i)).group))
            i = ToolBar.MessageWins.indexOf(probe, i + 1);
        if (i < 0) {
            ArticleWin reading = new ArticleWin(bulletin.usenetName, bulletin.topic, articleNumber);
            // a bulletin that could not be read has been reported and its window disposed
            if (!reading.isDisplayable()) {
                setCursor(BMStatics.DEFAULT_CURSOR);
                return;
            }
            ToolBar.MessageWins.addElement(reading);
            reading.open();
            //  Now mark the article read:
            if (!bulletin.select(articleNumber).readStatus) {
                markRead(articleNumber, true);
                marked();
            }
            Mark.setLabel("Mark Unread");
        } else {
            ((ArticleWin) ToolBar.MessageWins.elementAt(i)).setVisible(true);
        }
        setCursor(BMStatics.DEFAULT_CURSOR);
    }
    //_________________________________________________________________________
    /**
     * Marks one article read or unread in the bulletin and in its status cell.
     */
    private void markRead(int articleNumber, boolean readStatus) {
        try {
            bulletin.markRead(articleNumber, readStatus);
            // If bulletin.markRead throws, the cell is not updated and the failure is reported.
            // The row index is the article's place in the bulletin's order, which is also the
            // order refresh builds the rows in.
            Summaries.cells.updateElement(bulletin.indexOf(articleNumber), 1, readStatus ? " " : "*");
        }
        catch (Exception e) {
            bm.handleException(this,e);
        }
    }
    //_________________________________________________________________________
    /**
     * After marking: under the read-status sort the rows are sorted again,
     * otherwise only the status cells are redrawn; the read state is saved.
     */
    private void marked() {
        // Under the read-status sort a status change moves rows, so the list is rebuilt. Under any
        // other sort only the status cells change.
        if (bulletin.sortingProtocol == BMBulletin.SORTBYREAD) {
            bulletin.sort();
            refresh();
        } else
            Summaries.repaint();
        saveReadState();
    }
    //_________________________________________________________________________
    /**
     * Saves lastSeen and the client info: the read articles as ranges, e.g.
     * "3-5,9", then ';', '-' or '+' for descending or ascending, and the sort.
     */
    void saveReadState() {
        Vector read = new Vector();
        for (Enumeration e = bulletin.elements(); e.hasMoreElements(); ) {
            BMBArticleSummary article = (BMBArticleSummary) e.nextElement();
            if (article != null && article.readStatus) {
                // kept in ascending order of number
                int i = 0;
                while (i < read.size() && ((Integer) read.elementAt(i)).intValue() < article.number) i++;
                // This is an insertion into a sorted Vector. For example, read numbers 9, 3, 5, 4
                // become 3, 4, 5, 9.
                read.insertElementAt(new Integer(article.number), i);
            }
        }
        StringBuffer info = new StringBuffer();
        for (int i = 0; i < read.size(); ) {
            int low = ((Integer) read.elementAt(i)).intValue(), high = low;
            while (++i < read.size() && ((Integer) read.elementAt(i)).intValue() == high + 1) high++;
            if (info.length() > 0) info.append(',');
            info.append(low);
            if (high > low) info.append('-').append(high);
        }
        // With no read articles, info is only ";" plus the order sign and the protocol.
        info.append(';').append(bulletin.getDescending() ? '-' : '+').append(bulletin.sortingProtocol);
        // BMBulletin.setSummaries reads the same form again when the topic is reopened.
        bulletin.clientInfo = info.toString();
        try {
            bull.setReadState(bulletin.usenetName, bulletin.lastSeen, bulletin.clientInfo);
            // This is cleared only after the server accepts the state. After a failure it stays
            // set, so the next open saves again.
            bulletin.newLastSeen = false;
        }
        catch (Exception e) {
            bm.handleException(this,e);
        }
    }
    //_________________________________________________________________________
    public void refresh() {
        setCursor(BMStatics.WAIT_CURSOR);
        setEnabled(false);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy   HH:mm");
        SimpleDateFormat expFormat = new SimpleDateFormat("MM/dd/yyyy");
        Vector rows = new Vector();
        for (Enumeration e = bulletin.elements(); e.hasMoreElements(); ) {
            BMBArticleSummary article = (BMBArticleSummary) e.nextElement();
            // Null entries get no row.
            if (article == null) continue;
            String[] columns = new String[6];
            // Column 0 holds the article number; actionPerformed reads it back.
            columns[0] = String.valueOf(article.number);
            // Column 1 is blank for a read article and "*" for an unread one, as
            // SummaryWin.itemStateChanged expects.
            columns[1] = article.readStatus ? " " : "*";
            columns[2] = article.subject;
            columns[3] = article.poster;
            columns[4] = dateFormat.format(article.date);
            columns[5] = expFormat.format(article.expires);
            rows.addElement(columns);
        }
        String[][] listElements = new String[rows.size()][];
        rows.copyInto(listElements);
        try {
            Summaries.setListItems(listElements);
        }
        catch (Exception e) {
            bm.handleException(this,e);
        } finally {
            setCursor(BMStatics.DEFAULT_CURSOR);
        }
        this.setEnabled(true);
    }
    //_________________________________________________________________________
    public void actionPerformed(ActionEvent nextEvent) {
        Object source = nextEvent.getSource();
        if (source == New) {
            new ComposeArticleWin(bulletin.usenetName, bulletin.topic);
            return;
        }
        int[] selectedRows = Summaries.getSelectedRows();
        // Without a selection, or for a source other than the list, Open or Mark, the event goes
        // to SummaryWin.
        if (selectedRows.length <= 0 || ((source != Summaries) && (source != Open) && (source != Mark))) {
            super.actionPerformed(nextEvent);
            return;
        }
        // Numbers are read from the rows first, because marking may move the rows.
        int[] numbers = new int[selectedRows.length];
        for (int row = 0; row < selectedRows.length; row++)
            numbers[row] = Integer.parseInt(Summaries.getCellText(selectedRows[row],0));
        if (source == Mark) {
            // Each row is toggled by its shown status: a blank (read) cell is
            // marked unread as "*", anything else is marked read.
            for (int row = 0; row < selectedRows.length; row++)
                markRead(numbers[row], !Summaries.getCellText(selectedRows[row],1).equals(" "));
            marked();
        } else {
            // Articles are opened from the last selected row to the first.
            for (int i = numbers.length - 1; i >= 0; i--)
                openArticle(numbers[i]);
        }
    }
	//_________________________________________________________________________
    public void itemStateChanged(ItemEvent event) {
        Object source = event.getSource();
        if ( !(source instanceof CheckboxMenuItem) ) {
            super.itemStateChanged(event);
            return;
        }
        if (source == Descend) {
            // The current order is reversed and then saved, because the order is part of the
            // stored read state.
            bulletin.reverse();
            refresh();
            saveReadState();
            return;
        }
        if (source != currentSort) {
            // This stays the date sort if no COLUMN_SORTS item matches the source.
            int sortMethod = BMBulletin.SORTBYDATE;
            for (int i = 0; i < COLUMN_SORTS.length; i++)
                if (sortItem(COLUMN_SORTS[i]) == source) sortMethod = COLUMN_SORTS[i];
            setSorting(column(sortMethod), false);
        } else
            currentSort.setState(true);
    }
    //_________________________________________________________________________
    public void setSorting(int column, boolean reverse) {
		//  sorts by the given column, reversing the order if reverse is set
		boolean   descending = bulletin.getDescending();
		if (reverse) {
			// Only a reverse request flips the direction. A new column keeps the current
			// direction.
			descending = !descending;
			Descend.setState(descending);
		}
    	currentSort.setState(false);
    	int sortMethod = bulletin.sortingProtocol;
        // Any other column keeps the current sort.
        if (column >= 0 && column < COLUMN_SORTS.length)
            sortMethod = COLUMN_SORTS[column];
        currentSort = sortItem(sortMethod);
        currentSort.setState(true);
        Summaries.lastColumnClicked = column(sortMethod);
		this.setCursor(BMStatics.WAIT_CURSOR);
		this.setEnabled(false);
        bulletin.setSorting(sortMethod, descending);
		this.setEnabled(true);
		refresh();
		// The sort is part of the read state kept on the server.
		saveReadState();
    }
    //_________________________________________________________________________
    private CheckboxMenuItem sortItem(int sortMethod) {
        switch (sortMethod) {
            case BMBulletin.SORTBYREAD:    return byRead;
            case BMBulletin.SORTBYPOSTER:  return bySender;
            case BMBulletin.SORTBYSUBJECT: return bySubject;
            case BMBulletin.SORTBYEXP:     return byExpires;
            case BMBulletin.SORTBYNUMBER:  return byNumber;
            default:                       return byDate;
        }
    }
    /** The column a sorting protocol sorts by; the date column for any other protocol. */
    private static int column(int sortMethod) {
        for (int column = 0; column < COLUMN_SORTS.length; column++)
            if (COLUMN_SORTS[column] == sortMethod) return column;
        // This is the date column, matching the byDate default of sortItem.
        return 4;
    }
}
