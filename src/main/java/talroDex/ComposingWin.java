/*
 * Provides the abstract AWT frame behind each message-composing window: it builds the Edit menu
 * and the empty File, Composing and (on Motif) Options menus, places new windows in a cascade, and
 * handles snapshots, saving, inserting, printing, searching and clipboard editing for the text
 * area msg. Subclasses supply fieldWithFocus, printMessage(), writeMessage(boolean,boolean) and
 * the font and connection hooks, then call setMenus after construction to fill the File and
 * Options menus. The static bounds and compsOpen are shared by every composing window, and each
 * visible window adds itself to ToolBar.WindowMenu and ToolBar.CompWins until it is hidden or
 * disposed. Closing with edited text first asks through the modal SnapshotWin whether to save a
 * snapshot.
 */
package talroDex;

import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class ComposingWin extends SearchableFrame
    implements BMStatics, ItemListener {

    /**
     * Base rectangle set through setBaseBounds; when null, setVisible places windows from a fixed
     * origin instead.
     */
    static Rectangle bounds;  // location of newly opened windows

    // number of open composing windows, used to cascade new ones
    static int compsOpen;

    protected static Font COMPOSING_FONT = new Font("DialogInput",Font.PLAIN,12);

    protected static String quotePrefix = null;
    protected static String signature = null;

    protected static long lastTime = -1;

    /**
     * Path of the saved snapshot file; deleteSnapshot removes that file and resets this to null.
     */
    protected String snapshot;
    /**
     * Set from the bugFix checkbox; the key handlers only act while it is true.
     */
    private boolean adjustForMotifBug = false;

    /**
     * Text as of opening or of the last Save Snapshot; close compares msg against it to decide
     * whether to prompt.
     */
    protected String originalText = "";  // for snapshots
    protected static Dimension minimumSize;   // minimum window size of
                                              // resizable windows

    protected final TextField Subject =
	new TextField(25);

    private MenuItem thisWindow;

    protected final MenuItem
	SaveSnapshot = new MenuItem("Save Snapshot",
				    new MenuShortcut(KeyEvent.VK_S,false)),
	    DeleteSnapshot = new MenuItem("Delete Snapshot"),
	    SaveText = new MenuItem("Save Text..."),
	    AppendText = new MenuItem("Append Text..."),
	    InsertText = new MenuItem("Insert TEXT File...",
				      new MenuShortcut(KeyEvent.VK_I,false)),
	    Print = new MenuItem("Print", new MenuShortcut(KeyEvent.VK_P,false)),
            SelectAll = new MenuItem("SelectAll",
                                     new MenuShortcut(KeyEvent.VK_A,false)),
	    Cut = new MenuItem("Cut", new MenuShortcut(KeyEvent.VK_X,false)),
	    Copy = new MenuItem("Copy", new MenuShortcut(KeyEvent.VK_C,false)),
	    Paste = new MenuItem("Paste", new MenuShortcut(KeyEvent.VK_V,false)),
	    Clear = new MenuItem("Clear", new MenuShortcut(KeyEvent.VK_CLEAR,false)),
	    Find = new MenuItem("Find", new MenuShortcut(KeyEvent.VK_F,false)),
	    FindAgain = new MenuItem("Find again",
				     new MenuShortcut(KeyEvent.VK_G,false)),
	    Close = new MenuItem("Close",new MenuShortcut(KeyEvent.VK_W,false));

    protected final TextArea msg = new TextArea("",10,25,TextArea.SCROLLBARS_VERTICAL_ONLY);


    protected CheckboxMenuItem bugFix; // for Motifkeypress bug
    protected MenuItem bugHelp;

    /**
     * Only the Edit menu is filled here; File and Options stay empty until setMenus runs, so the
     * menu indexes used there depend on this order.
     */
    public ComposingWin() {
	setLayout(new BorderLayout(0,0));
	MenuBar m = new MenuBar();
	m.add(new Menu("File"));

	Menu em = new Menu("Edit");
	em.add(Cut);em.add(Copy);em.add(Paste);em.add(Clear);
	em.addSeparator();em.add(SelectAll);
	em.addSeparator();em.add(Find);em.add(FindAgain);
	// A search string left from an earlier search makes Find again usable at once.
	FindAgain.setEnabled(findTxt != null);
	m.add(em);
	m.add(new Menu("Composing"));

	if (ToolBar.isMotif) {
	    m.add(new Menu("Options"));
	}

	this.setMenuBar(m);

	// register listeners
	URLClickable u = new URLClickable(this);

	msg.addMouseListener(u);
	Subject.addMouseListener(u);

	SaveSnapshot.addActionListener(this);
	DeleteSnapshot.addActionListener(this);
	Print.addActionListener(this);
        SelectAll.addActionListener(this);
	SaveText.addActionListener(this);
	AppendText.addActionListener(this);
	InsertText.addActionListener(this);
	Cut.addActionListener(this);
	Copy.addActionListener(this);
	Paste.addActionListener(this);
	Clear.addActionListener(this);
	Find.addActionListener(this);
	FindAgain.addActionListener(this);
    }

    /**
     * Must run after the constructor; index 3 is the Options menu, which exists only when
     * ToolBar.isMotif added it.
     */
    protected void setMenus() {
	MenuBar m = this.getMenuBar();

	Menu fm;
	fm = m.getMenu(0);      // File Menu
	fm.add(SaveSnapshot);
	// Stays disabled until a snapshot is saved in this window.
	fm.add(DeleteSnapshot); DeleteSnapshot.setEnabled(false);
	fm.addSeparator();
	fm.add(SaveText);
	fm.add(AppendText);
	fm.add(InsertText);
	fm.addSeparator();
	fm.add(Print);


	if (ToolBar.isMotif) {
	    fm.addSeparator();
	    fm.add(Close);
	    Close.addActionListener(this);

	    Menu om = m.getMenu(3);
	    om.addSeparator();
	    om.add(bugFix = new CheckboxMenuItem("Adjust for Motif bug"));
	    om.add(bugHelp = new MenuItem("About this bug-fix"));
	    bugFix.addItemListener(this);
	    bugHelp.addActionListener(this);
	}
    }

    /**
     * Positions a newly opened window.
     * @param b True if the window should surface, otherwise the window
     *		is hidden.
     */
    public void setVisible(boolean b) {
	// Already visible windows are only raised, so repeated calls neither shift the cascade nor
	// register the window twice.
	if (b) {
	    if (isVisible()) {
		toFront();
	    }
	    else {
		Rectangle r = null;

		if (bounds != null) r = bounds.getBounds();

		// With compsOpen at 2 and no base bounds the window lands at (190, 90); with base bounds
		// their x and y shift by 40 instead.
		if (r == null) setLocation(150 + compsOpen*20,50+compsOpen*20);
		else {
		    r.x += compsOpen*20; r.y += compsOpen*20;
		    this.setBounds(r);
		}

		compsOpen++;
		// A freshly shown window counts as unchanged, so close does not prompt unless the user
		// edits it.
		originalText = msg.getText();

		thisWindow = new MenuItem(this.getTitle());
		ToolBar.WindowMenu.add(thisWindow);
		thisWindow.addActionListener(this);
		ToolBar.CompWins.addElement(this);
	    }
	}
	else if (thisWindow != null) {
	    compsOpen--;
	    ToolBar.WindowMenu.remove(thisWindow);
	    thisWindow = null;
	}

	super.setVisible(b);
     }

    /**
     * If the text has changed since the window was opened or the last
     * snapshot was saved, lets the user save a snapshot, close anyway,
     * or cancel the operation.
     */
    public void close() {
	// SnapshotWin is modal, so its constructor returns only after the user has chosen; Yes saves a
	// snapshot, No closes without saving, Cancel keeps the window open.
	if (!msg.getText().equals(originalText)) {
	    SnapshotWin s = new SnapshotWin(this,this);

	    if (s.Yes) writeMessage(true,false);
	    if (!s.Cancel) this.dispose();
	}
	else this.dispose();
    }


    public void windowClosing(WindowEvent e) {
	close();
    }

    /**
     * Hides first so the cascade count and Window menu entry are released before the frame is
     * destroyed.
     */
    public synchronized void dispose() {
	setVisible(false);
	ToolBar.CompWins.removeElement(this);
	super.dispose();
    }

    void deleteSnapshot() {
	new File(snapshot).delete();
	DeleteSnapshot.setEnabled(false);
	snapshot = null;
    }

    /**
     * Sets the base rectangle for newly created message windows.
     */
    static void setBaseBounds(Rectangle r) {
	bounds = r;
    }

    public abstract void setComposingFont();

    public abstract void setConnected(boolean connected);

    /**
     * A search prompt that sets no string leaves findTxt null, and the method stops before
     * touching the text.
     */
    protected void findText(boolean newSearch) {
	// Find (newSearch) always prompts. Find again prompts only when there is no search string yet.
	if (newSearch || findTxt == null) search(this);

	FindAgain.setEnabled(findTxt != null);
	if (findTxt == null) return;

	TextComponent selectedT = fieldWithFocus();

	if (selectedT == null) return;

	// for a new search, surround the text with spaces
	// (if 'Whole word' is set)
	if (wholeWord && newSearch) findTxt = new String(new
	    StringBuffer(" ").append(findTxt).append(' '));

	int pos = selectedT.getCaretPosition();

	// Starting one past the caret skips a match that begins exactly at the caret; with nothing
	// selected (after a miss) the search starts at the caret, so a wrap finds index 0.
	if (!newSearch && selectedT.getSelectionEnd() > selectedT.getSelectionStart()) pos++;

	// Without matchCase both the text and the pattern are lowercased, so match offsets still point
	// into the original text.
	String s = (!matchCase) ? selectedT.getText().toLowerCase()
	    : selectedT.getText();
	String t = (!matchCase) ? findTxt.toLowerCase() : findTxt;

	int loc = s.indexOf(t,pos);
	
	if (loc < 0) {
	    getToolkit().beep();
	    selectedT.select(0,0);
	    // Resetting the caret to 0 makes the next Find again start from the top, giving a
	    // wrap-around.
	    if (!newSearch) selectedT.setCaretPosition(0);
	}
	else {
	    // With findTxt " cat " in "a cat sat", loc is 1 and endloc 6; the whole-word step narrows
	    // this to 2..5, selecting just "cat".
	    int endloc = loc + findTxt.length();
	    if (wholeWord) {
		++loc; --endloc; // compensate for the surrounding spaces
	    }
	    selectedT.select(loc,endloc);
	}
    }

    /**
     * Returns text component which currently has the keyboard focus.
     */
    protected abstract TextComponent fieldWithFocus();

    protected abstract void printMessage();

    /**
     * Prints the specified text.
     * @param t The text to print.
     */
    protected final void printMessage(String t) {
	// The writer is sized by the composing font; a canceled print dialog returns quietly while any
	// other failure goes to bm.handleException.
	try {
	    HardcopyWriter pout =
                new HardcopyWriter(this, "talroDex",COMPOSING_FONT.getSize());
	    pout.write(t);
	    pout.flush(); pout.close();
	}
	catch (HardcopyWriter.PrintCanceledException ex) { return; } // aborted
	catch (Exception ex) { bm.handleException(this,ex); }
    }

    protected abstract void writeMessage(boolean snapshot, boolean append);

    /**
     * Writes message text to a file.
     * If <code>file</code> is null, the user is asked for the file.
     * @param msgText The text to write.
     * @param file The pathname of the file, or null.
     * @param append Indicates whether to append or open and overwrite
     * the contents of the file.
     */
    protected final void writeMessage(String msgText, String file, boolean append) {
	// Normalize text
	final char LINEFEED = '\n'; // Internal line-separator
	int lfPos = -1;
	StringBuffer sb = new StringBuffer();

	// Each '\n' is replaced by LINESEPARATOR, so "a\nb" becomes "a", LINESEPARATOR, "b".
	while ((lfPos = msgText.indexOf(LINEFEED,0)) >= 0) {
	    sb.append(msgText.substring(0,lfPos)).append(LINESEPARATOR);
            msgText = msgText.substring(lfPos+1); // LINESEPARATOR already added
	}

	// add remaining text ...
	msgText = new String(sb.append(msgText));

	// If a filename wasn't provided, get a file handle ...
	boolean silent = (file != null);

	if (!silent) {
	    FileDialog s =
		new FileDialog(this,
			       (append)
			       ? "Append Message Text"
			       : "Save Message Text",
			       (append)
			       ? FileDialog.LOAD
			       : FileDialog.SAVE);
	    s.setVisible(true);

	    String saveFile = s.getFile();

	    // A canceled dialog returns null, and nothing is written.
	    if (saveFile == null) return;
	    file = s.getDirectory() + saveFile;
	    s.dispose();
	}

	/*
	 * Text saved to a file chosen by the user is wrapped at 76
	 * columns; silent writes instead get a 4-byte UID header.
	 */
	if (!silent && !OS.isMacintosh()) {

	    // empty lines are kept; those at the end are dropped
	    String[] lines = msgText.split(BMStatics.LINESEPARATOR);
	    StringBuffer layedText = new StringBuffer("");
	    final int LW = 76; // layed line length

	    for (int n = 0; n < lines.length; n++) {
		String line = lines[n];
		int lineLength = line.length();

		// The scan walks back from column 76 to the nearest whitespace; for a 100-character line
		// with its last space before 76 at index 70, characters 0..69 form one line and the
		// remaining 30, starting with that space, are wrapped again.
		while (lineLength > LW) {
		    int naturalBreak = LW;
		    char c = line.charAt(naturalBreak--);

		    while (naturalBreak >= 0 && !Character.isWhitespace(c)) {
			c = line.charAt(naturalBreak--);
		    }
		    // Falling below 0 means no usable whitespace, so exactly 76 characters are cut.
		    if (naturalBreak < 0) naturalBreak = LW - 1; // no whitespace: hard break
		    layedText.append(line.substring(0,naturalBreak+1)).append(LINESEPARATOR);
		    line = line.substring(naturalBreak+1);
                    lineLength = line.length();
		}

		layedText.append(line).append(LINESEPARATOR);
            }

	   msgText = new String(layedText);
        }

	try {
	    // The append flag keeps existing contents; otherwise the file is overwritten.
	    FileOutputStream fout = new FileOutputStream(file,append);

	    try {
	    if (silent && !OS.isMacintosh()) {
		// 4-byte UID header, most significant byte first
		int UID = Integer.parseInt(bm.UID);
		fout.write((UID >>> 24) & 0xff);
		fout.write((UID >>> 16) & 0xff);
		fout.write((UID >>> 8) & 0xff);
		fout.write(UID & 0xff);
	    }
	    fout.write(msgText.getBytes());
	    } finally {
		// The inner finally closes the stream even when a write fails, before the IOException
		// reaches the outer handler.
		fout.close();
	    }
	}
	catch (IOException e) { e.printStackTrace();
	    new Error(this,e.getMessage());
	}
	finally {
	    // Runs whether or not the write succeeded, resetting the MRJ default file type and
	    // creator.
	    if (OS.isMacintosh()) {
		MRJFileUtils.setDefaultFileType(new MRJOSType("????"));
		MRJFileUtils.setDefaultFileCreator(new MRJOSType("????"));
	    }
	}
    }

    // handler for window menu item events, print,save,save as ...
    public void actionPerformed(ActionEvent e) {
	// Commands that need no focused field are handled first; only Cut, Copy, Paste and Clear fall
	// through to the focus lookup.
	Object o = e.getSource();

	if (o == Close) { close(); return; }
	else if (o == SelectAll) {
            // The label itself holds the toggle state: a label beginning with "De" means
            // everything is currently selected.
            if (SelectAll.getLabel().startsWith("De")) {
                msg.select(0,0); SelectAll.setLabel("Select All");
            }
            else {
                msg.selectAll(); SelectAll.setLabel("Deselect All");
            }
            return;
        }
	else if (o == Find) {
	    findText(true); return;
	}
	else if (o == FindAgain) {
	    findText(false); return;
	}
	else if (o == thisWindow) { toFront(); return; }
	else if (o == bugHelp) {
	    new Error(this,"" +
		      "Some implementations of Java that rely on Motif have a bug that prevents key-presses from being registered.  If you suddenly cannot type capital letters or certain characters, try toggling 'Adjust for Motif bug.'");
	    return;
	}

	// saving is done by the subclass
	if (o == SaveText || o == AppendText) {
	    writeMessage(false, o == AppendText);
	    return;
	}
	else if (o == InsertText) {
	    // same mechanism as append/save text
	    FileDialog s = new FileDialog(this,
					  "Insert Text file",
					  FileDialog.LOAD);
	    s.setVisible(true);

	    String saveFile = s.getFile();

	    if (saveFile != null) {

		String file = s.getDirectory() + saveFile;

		try {
		    FileInputStream fin = new FileInputStream(file);
		    // Reads as many bytes as available() reports in one read, and inserts them at the
		    // caret of msg whatever field has focus.
		    byte[] b = new byte[fin.available()];
		    fin.read(b);

		    msg.insert(new String(b),msg.getCaretPosition());
		    fin.close();
		}
		catch (IOException ex) {
		    new Error(this,ex.getMessage());
		}
		catch (Exception ex) {
		    bm.handleException(this,ex);
		}
	    }
	    s.dispose();
	    return;
	}
	else if (o == Print) {
	    printMessage();
	    return;
	}
	else if (o == SaveSnapshot) {
	    setCursor(BMStatics.WAIT_CURSOR);
	    writeMessage(true,false);
	    // After a snapshot the current text becomes the new baseline, so close prompts only for
	    // later edits.
	    DeleteSnapshot.setEnabled(true);
	    originalText = msg.getText();
	    setCursor(BMStatics.DEFAULT_CURSOR);
	    return;
	}
	else if (o == DeleteSnapshot) {
	    deleteSnapshot();
	    return;
	}

	TextComponent focusedTxt = fieldWithFocus();

	// With no focused text component the edit commands do nothing.
	if (focusedTxt == null) return;

        if (o == Cut) {
            Clipboard c = getToolkit().getSystemClipboard();
            c.setContents(new StringSelection(focusedTxt.getSelectedText()),
			  null);

	    // remove selected text
	    String s = focusedTxt.getText();
	    int removedTxtStart = focusedTxt.getSelectionStart();

	    // The text is rebuilt without the selection range, and the caret is put where the
	    // selection began.
	    focusedTxt.setText(new StringBuffer(s.substring(0,removedTxtStart)).append(s.substring(focusedTxt.getSelectionEnd())).toString());
	    focusedTxt.setCaretPosition(removedTxtStart);
        }
	else if (o == Copy) {
	    String selectedText = focusedTxt.getSelectedText();

	    // Nothing is placed on the clipboard when the selection is empty.
	    if (selectedText.length() > 0) {
		Clipboard c = getToolkit().getSystemClipboard();
		c.setContents(new StringSelection(selectedText),null);
	    }
	}
	else if (o == Paste) {
	    Clipboard c = getToolkit().getSystemClipboard();
	    String s = focusedTxt.getText();
	    int pos = focusedTxt.getCaretPosition();
	    String pasteText;

	    // The clipboard text is inserted at the caret and the caret moves past it; on any failure
	    // pos keeps its old value, so the caret is restored.
	    try {
		pasteText = (String)
	    	    c.getContents(focusedTxt).
		    getTransferData(DataFlavor.stringFlavor);

		focusedTxt.setText(new StringBuffer(s.substring(0,pos)).
				   append(pasteText).append(s.substring(pos)).
				   toString());
		pos += pasteText.length();
	    }
	    catch (IOException ex) { }
	    catch (Exception ex) {
		bm.handleException(this,ex);
	    }
	    focusedTxt.setCaretPosition(pos);
	}
	else if (o == Clear) {
	    // Removes the selection like Cut but leaves the clipboard untouched.
	    String s = focusedTxt.getText();
	    if (s.length() > 0) {
		int removedTxtStart = focusedTxt.getSelectionStart();
		focusedTxt.setText(new StringBuffer(s.substring(0,removedTxtStart)).append(s.substring(focusedTxt.getSelectionEnd())).toString());
		focusedTxt.setCaretPosition(removedTxtStart);
	    }
	}
    }


    public void itemStateChanged(ItemEvent e) {
	adjustForMotifBug = bugFix.getState();
    }

    /**
     * While the workaround is on, shifted keys and '-' are consumed on press and on type, and
     * keyReleased inserts the character itself.
     */
    public void keyPressed(KeyEvent e) {
	if (adjustForMotifBug && (e.isShiftDown() || e.getKeyChar() == '-'))
	    e.consume();
    }

    public void keyReleased(KeyEvent e) {
	if (adjustForMotifBug && (e.isShiftDown() || e.getKeyChar() == '-')) {
	    char c = e.getKeyChar();

	    // A character code of 0 is skipped, so nothing is inserted for it.
	    if (c > 0) {
		Object o = e.getSource();

		// A TextField source gets the character at its caret; any other source sends it to msg.
		if (o instanceof TextField) {
		    TextField t = (TextField) o;
		    String s = t.getText();
		    int pos = t.getCaretPosition();
		    // A caret past the end of the text appends instead of inserting.
		    if (pos <= s.length()) s = new String(new
			StringBuffer(s.substring(0,pos)).
			append(c).append(s.substring(pos)));
		    else s = new String(new StringBuffer(s).append(c));

		    t.setText(s);
		}
		else {
		    int pos = msg.getCaretPosition();
		    if (pos > msg.getText().length()) msg.append(String.valueOf(c));
		    else msg.insert(String.valueOf(c),pos);
		}
	    }
	}
    }

    public void keyTyped(KeyEvent e) {
	if (adjustForMotifBug && (e.isShiftDown() || e.getKeyChar() == '-')) {
	    e.consume();
	}

	// The event still reaches SearchableFrame's handler even when consumed here.
	super.keyTyped(e);
    }

    /**
     * Keeps the window from being resized below minimumSize.
     */
    static class Resizer extends ComponentAdapter {
	/**
	 * Precondition: minimumSize must be set before any resize event, since componentResized reads
	 * it directly.
	 */
	private ComposingWin owner;

	public void componentResized(ComponentEvent e) {
	    Dimension d = owner.getSize();

	    if (d.height < minimumSize.height ||
		d.width < minimumSize.width) {

		// Each dimension is clamped on its own: with a 300x200 minimum, a 250x400 resize becomes
		// 300x400.
		owner.setSize((d.width < minimumSize.width)
			? minimumSize.width
			: d.width,
			(d.height < minimumSize.height)
			? minimumSize.height
			: d.height);
	    }
	}

	Resizer(ComposingWin w) {
	    this.owner = w;
	}
    }

    /**
     * Sub-class that represents dialog box for saving snapshot
     */
    private static class SnapshotWin extends Dialog
	implements ActionListener, KeyListener {

	private ComposingWin owner; // the window being closed
	/**
	 * Both stay false when No is chosen, which close treats as closing without saving.
	 */
	boolean Yes,Cancel;         // users decision
	private Button YesButton,CancelButton;

	/**
	 * @param win The parent window -- the one being closed ...
	 */
	SnapshotWin(ComposingWin win, Frame owner) {
	    super(owner,true);

	    this.owner = win;
	    Yes = false;
	    Cancel = false;

	    this.setLayout(new BorderLayout(5,10));

	    Panel p = new Panel(new GridLayout(3,1,5,0));
	    p.add(new Label("This message has not been sent or"));
	    p.add(new Label("saved.  Would you like to save a"));
	    p.add(new Label("snapshot before closing it?"));
	    this.add(p,BorderLayout.CENTER);

	    p = new Panel(new GridLayout(2,2,25,12));
	    p.add(YesButton = new Button("Yes"));
	    p.add(new Label());
	    Button b = new Button("No");
	    p.add(b);
	    p.add(CancelButton = new Button("Cancel"));

	    this.add(p,BorderLayout.SOUTH);

	    YesButton.addActionListener(this);
	    CancelButton.addActionListener(this);
	    b.addActionListener(this);

	    // Registering through the composing window lets keys typed there answer this dialog.
	    win.addGlobalKeyListener(this);

	    final boolean forMotif = ToolBar.isMotif;

	    // Resizable only under Motif, where the packed size is passed to Freezer.
	    this.setResizable(forMotif);
	    this.pack();

	    if (forMotif) {
		this.addComponentListener(new Freezer(this.getSize()));
	    }

	    this.setVisible(owner.getBounds());
	}

	public void setVisible(Rectangle r) {
	    Rectangle me = this.getBounds();
	    // Centres the dialog horizontally over the owner and places its top 90 pixels below the
	    // owner's top edge.
	    this.setLocation(r.x + (r.width - me.width)/2,r.y + 90);
	    super.setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
	    Object o = e.getSource();

	    Yes = (o == YesButton);
	    Cancel = (o == CancelButton);
	    setVisible(false);
	    dispose();
	}

	/**
	 * Enter or Space means Yes, Backspace or Escape means Cancel; any other key closes the dialog
	 * as No.
	 */
	public void keyTyped(KeyEvent e) {
	    switch (e.getKeyChar()) {
		case KeyEvent.VK_ENTER:
		case KeyEvent.VK_SPACE:
		    Yes = true;
		    break;
		case KeyEvent.VK_BACK_SPACE:
		case KeyEvent.VK_ESCAPE:
		    Cancel = true;
		    break;
	    }
	    setVisible(false);
	    dispose();
	}

	public void keyPressed(KeyEvent e) { }
	public void keyReleased(KeyEvent e) { }
    }
}
