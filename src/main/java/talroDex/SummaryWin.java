package talroDex;

import java.awt.AWTEventMulticaster;
import java.awt.CheckboxMenuItem;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;

/**
 * Parent class for mail folder teasers\summaries.
 */
public abstract class SummaryWin extends SearchableFrame implements ItemListener {

  /**
   * Number of Summary objects currently open.
   */
  static int summariesOpen=0;
  
  /**
   * Entry in "Window" menu.
   */
  private MenuItem thisWindow; 

  /**
   * Name of current mailbox.
   */
  public String name;							 // name of current mbox

  /**
   * File > New menu item
   */
  protected MenuItem New;
  /**
   * File > Open menu item
   */
  protected MenuItem Open;
  /**
   * File > Save menu item
   */
  protected MenuItem Save;
  /**
   * File > Append menu item
   */
  protected MenuItem Append;
  /**
   * File > Print menu item
   */
  protected MenuItem Print;
  /**
   * File > Close menu item
   */
  protected MenuItem Close;
  /**
   * Composing > Reply menu item
   */
  protected MenuItem Reply;
  /**
   * Composing > Forward menu item
   */
  protected MenuItem Forward;
  /**
   * Edit > Select/Deselect All menu item
   */
  protected MenuItem SelectAll;
  /**
   * Edit > Find menu item
   */
  protected MenuItem Find;
  /**
   * Edit > Find again menu item
   */
  protected MenuItem FindAgain;
  /**
   * Edit > Mark Read/Unread menu item
   */
  protected MenuItem Mark;
  /**
   * Sort by read status menu item
   */
  protected CheckboxMenuItem byRead;
  /**
   * Sort by date menu item
   */
  protected CheckboxMenuItem byDate=new CheckboxMenuItem("by Date",false); 
  /**
   * Sort by sender menu item
   */
  protected CheckboxMenuItem bySender;
  /**
   * Sort by subject menu item
   */
  protected CheckboxMenuItem bySubject;
  /**
   * Sort in descending order menu item
   */
  protected CheckboxMenuItem Descend;

  /**
   * Currently selected sort order menu item
   */
  protected CheckboxMenuItem currentSort = byDate;   

  /**
   * The actual contents of the teaser.
   */
  protected MultiList Summaries;

  /**
   * The SummaryWin window font.
   */
  static Font SUMMARY_FONT = new Font("SansSerif",Font.PLAIN,11);

  /**
   * Creates a new SummaryWin.
   */
  public SummaryWin() {

    // Single-cell grid so the summary list fills the window.
    setLayout(new GridLayout(1, 1, 0, 0));
    Summaries = new MultiList(true, SUMMARY_FONT);
    Summaries.setBounds(0, 0, 499, 181);
    Summaries.setFirstResizableColumn(3);
    add(Summaries);
    MenuBar mb = new MenuBar();

    Menu m = new Menu("File");
    m.add(New = new MenuItem("New Message", new MenuShortcut('N', false)));
    m.add(Open = new MenuItem("Open Selected", new MenuShortcut('O', false)));
    m.add(Save = new MenuItem("Save Message..."));
    m.add(Append = new MenuItem("Append Message...")); 
    m.addSeparator();
    m.add(Print = new MenuItem("Print", new MenuShortcut('P', false)));
    m.addSeparator();
    // Close item exists only on Motif; elsewhere Close stays null and actionPerformed never
    // matches it.
    if (ToolBar.isMotif) {
      m.addSeparator();
      m.add(Close = new MenuItem("Close", new MenuShortcut('W', false)));
      // The File menu is added to the bar here and again below.
      mb.add(m);
      Close.addActionListener(this);
    }
    mb.add(m);

    m = new Menu("Edit");
    m.add(SelectAll = new MenuItem("Select All", new MenuShortcut('A', false)));
    m.addSeparator();
    m.add(Find = new MenuItem("Find", new MenuShortcut('F', false)));
    m.add(FindAgain = new MenuItem("Find again", new MenuShortcut('G', false)));
    FindAgain.setEnabled(findTxt != null);
    m.addSeparator();
    m.add(Mark = new MenuItem("Mark Read"));
    mb.add(m);

    m = new Menu("View");
    m.add(byRead = new CheckboxMenuItem("by Read Status", false));
    m.add(byDate);
    m.add(bySender = new CheckboxMenuItem("by Sender", false));
    m.add(bySubject = new CheckboxMenuItem("by Subject", false));
    m.addSeparator();
    m.add(Descend = new CheckboxMenuItem("Descending Order", false));
    mb.add(m);

    m = new Menu("Composing");
    m.add(Reply = new MenuItem("Reply to Sender", new MenuShortcut('R', false)));
    m.add(Forward = new MenuItem("Forward Message", new MenuShortcut('F', true)));
    mb.add(m);

    setMenuBar(mb);

    // MultiList exposes its listener fields directly, so this window is chained in with
    // AWTEventMulticaster instead of an add method.
    Summaries.actionListener = AWTEventMulticaster.add(Summaries.actionListener, this);
    Summaries.itemListener = AWTEventMulticaster.add(Summaries.itemListener, this);

    byRead.addItemListener(this);
    byDate.addItemListener(this);
    bySender.addItemListener(this);
    bySubject.addItemListener(this);
    Descend.addItemListener(this);

    New.addActionListener(this);
    Save.addActionListener(this);
    Append.addActionListener(this);
    Open.addActionListener(this);
    Print.addActionListener(this);
    Reply.addActionListener(this);
    Forward.addActionListener(this);
    Mark.addActionListener(this);
    SelectAll.addActionListener(this);
    Find.addActionListener(this);
    FindAgain.addActionListener(this);

  } //end SummaryWin constructor

  /**
   * Removes itself from the "Window" menu and decreases by one
   * the static <code>summariesOpen</code> count of currently
   * open <code>SummaryWin</code>s.
   */
  public void dispose() {
    // Goes through setVisible(false) so the Window menu entry and summariesOpen are undone before
    // disposal.
    setVisible(false);
    super.dispose();
  }

  /**
   * Makes the teaser visible or invisible.  If not already visible,
   * adds itself to the "Window" menu and increases by one
   * the static <code>summariesOpen</code> count of currently
   * open <code>SummaryWin</code>s.
   * If already visible, brings it to the front.
   */
  public void setVisible(boolean visibility) {
    if (visibility) {
      if (isVisible())
        toFront();
      else {
        // The count and menu entry change only on a real hidden-to-visible change; a second show
        // just brings the window to front.
        summariesOpen++;
        thisWindow = new MenuItem(getTitle());
        ToolBar.WindowMenu.add(thisWindow);
        thisWindow.addActionListener(this);
      }
    } else {
      // thisWindow being non-null marks the window as counted, so repeated hides decrement only
      // once.
      if (thisWindow != null) {
        summariesOpen--;
        ToolBar.WindowMenu.remove(thisWindow);
        thisWindow = null;
      }
    }
    super.setVisible(visibility);
  }

  /**
   * The list follows the frame's cursor only while it has the default cursor, so a cursor the list
   * set itself is kept.
   */
  public void setCursor(Cursor cursor) {
    super.setCursor(cursor);

    Cursor listCursor = Summaries.getCursor();

    if (listCursor != null)
      if (listCursor.getType() == Cursor.DEFAULT_CURSOR)
        Summaries.setCursor(cursor);
  }

  /**
   * Refresh the SummaryWin display
   */
  public abstract void refresh();

  /**
   * Determine how SummaryWin display is sorted
   * @param sortBy				The sort key
   * @param reverse		Whether to reverse the current order
   */
  public abstract void setSorting(int sortBy, boolean reverse);

  /**
   * Refreshes the font.
   */
  public void setSummaryFont() {
    Summaries.setFont(SUMMARY_FONT);
  }

  /**
   * Searches for the <code>findTxt</code>, starting from either the selected line
   * (if <code>newSearch=true</code>) or the line after it (if <code>=false</code>),
   * and select the line containing the match.
   * @param newSearch Whether to display the "Find" dialog to get new search parameters.
   * @see #findTxt
   */
  protected void findText(boolean newSearch) {

    if (newSearch || findTxt == null) {
      search(this);
    }

    // findTxt stays null if the find dialog was cancelled; Find again is then disabled.
    FindAgain.setEnabled(findTxt != null);

    if (findTxt == null) {
      return;
    }

    // if whole words only option, pad with spaces to
    //  isolate search target as a word
    //  (header area buffer of single spaces throws off findTxt)
    if (wholeWord && newSearch) {
      // Only a new search pads, so Find again reuses the padded text without padding twice.
      findTxt = new String(new StringBuffer(" ").append(findTxt).append(' ')); 
    }

    int[] listSelectedI = Summaries.getSelectedRows();

    int i = 0;

    if (listSelectedI.length > 0)
      i = listSelectedI[0];

    // Find again starts one row after the selection so it does not stop at the current match.
    if (!newSearch)
      i++;

    String[] lines = Summaries.getListItems();
    int firstMatch = -1;
    int index = -1;

    if (lines.length == 0) {
      return;
    }

    // find first and 2nd semi-colons:  Only look for findTxt after those positions.
    //  (so we don't match sender, etc. fields that may be off-screen, too
    int firSemi = lines[0].indexOf(';', 0);
    int secSemi;
    secSemi = lines[0].indexOf(';', ++firSemi);
    secSemi += 1;

    for (int j = 0; j < lines.length; j++) {
      // Wraps past the last row to row 0, so each row is tried once starting from i.
      int k = j + i;

      if (k >= lines.length) {
        k -= lines.length;
      }

      if (!matchCase) {
        index = lines[k].toLowerCase().indexOf(findTxt.toLowerCase(),
                                               secSemi);
      } else {
        index = lines[k].indexOf(findTxt, secSemi);
      }

      // A match at index 0 is not counted.
      if (index > 0) {
        firstMatch = k;
        break;
      }
    }

    if (firstMatch < 0) {
      getToolkit().beep();
      return;
    }

    Summaries.changeSelection(firstMatch, 0);

  } //end findText

  public void actionPerformed(ActionEvent ae) {
    Object source = ae.getSource();
    if (source == Close) {						/* Close window */
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    } else if (source == SelectAll) {                                            /* Select/deselect all */
      // The label doubles as the toggle state: a label starting with "De" means everything is
      // selected.
      if ((SelectAll.getLabel()).startsWith("De")) {
        Summaries.deselectAll();
        SelectAll.setLabel("Select All");
      } else {
        Summaries.selectAll();
        SelectAll.setLabel("Deselect All");
      }
    } else if (source == thisWindow) {     /* Bring this window to the front */
      toFront();
    } else if (source == Find) {
      findText(true);
    } else if (source == FindAgain) {
      findText(false);
    } //end if
  } //end actionPerformed

  /**
   * When an item in the list is selected, set the Mark menu item label
   * accordingly.
   *
   */
  public void itemStateChanged(ItemEvent ie) {

    if (ie.getSource() == Summaries) {
      int row = Summaries.getSelectedRow();

      // Column 1 holding a single space marks a read message, so the item offers Unread; with no
      // selection the label covers both.
      if (row < 0)
        Mark.setLabel("Mark Un/Read");
      else if ((Summaries.getCellText(row,1)).equals(" "))
        Mark.setLabel("Mark Unread");
      else
        Mark.setLabel("Mark Read");
    }

  } //end itemStateChanged

} //SummaryWin
