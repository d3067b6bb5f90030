/*
 * Shows one message for reading: a read-only header area above a read-only body area in a
 * SplitterPanel, with File, Edit, Compose and Options menus whose items report to this frame's
 * actionPerformed or itemStateChanged. Static state shared by all reading windows counts how many
 * are shown, so open() can cascade each new window 20 pixels from a stored base rectangle, and
 * each shown window adds its own entry to the shared window menu. Focus events record whether the
 * header or the body last held focus, which decides where Copy and Find act. Subclasses supply
 * parseHeader, which the Verbose Header toggle uses to refill the header.
 */
package talroDex;

import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class ReadingWin extends SearchableFrame implements BMStatics, ItemListener, FocusListener {
    /**
     * Raised when a hidden window becomes visible and lowered when a window with a menu entry is
     * hidden; open() multiplies it by 20 to offset each new window.
     */
    static int readingWinsOpen = 0;
    /**
     * Base rectangle from setBaseBounds; open() shifts a copy taken with getBounds, so the stored
     * rectangle keeps its value, and uses a fixed location while this is null.
     */
    static Rectangle bounds = null;
    /**
     * Read by Resizer on every resize, so it must be set before a Resizer is attached.
     */
    protected static Dimension minimumSize;

    /**
     * This window's entry in the shared window menu, non-null only while shown; actionPerformed
     * also compares against it to spot clicks on that entry.
     */
    private MenuItem thisWindow;

    /**
     * Set by the focus listeners; Copy and findText use them to choose between header and body.
     */
    boolean msgGotFocus = false, headerGotFocus = false;

    protected MenuItem Copy;
    protected MenuItem saveTextMenu;
    protected MenuItem appendTextMenu;
    protected MenuItem reply;
    protected MenuItem forward;
    protected MenuItem Print;
    protected MenuItem SelectAll;
    protected MenuItem Find;
    protected MenuItem FindAgain;
    protected MenuItem Close;

    protected CheckboxMenuItem VerboseHeader;

    protected Panel body;

    protected TextArea header;
    protected TextArea msg;
    /**
     * Shared by all windows; printing takes its point size even after setReadingFont changes the
     * text areas.
     */
    static Font READING_FONT = new Font("Dialog", Font.PLAIN, 12);

    public ReadingWin() {
        // header on top, message body below, separated by a splitter
        setLayout(new GridLayout(1, 1, 0, 0));
        Container panel = new Panel(new GridLayout(1, 1, 0, 0));
        header = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
        header.setFont(READING_FONT);
        header.setBounds(0, 0, 250, 50);
        header.setEditable(false);
        panel.add(header);

        body = new Panel(new BorderLayout(0, 0));
        msg = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);

        msg.setFont(READING_FONT);
        msg.setEditable(false);
        body.add("Center", msg);

        // Header panel goes on top and the body panel below; setTopPanelHeight later sizes the top
        // part from the header's line count.
        Component pane = new SplitterPanel(panel, body);
        pane.setBounds(0, 0, 250, 275);
        add(pane);

        // MENU BAR
        MenuBar mb = new MenuBar();
        Menu file = new Menu("File");

        saveTextMenu = new MenuItem("Save Text...");
        file.add(saveTextMenu);

        appendTextMenu = new MenuItem("Append Text...");
        file.add(appendTextMenu);

        file.addSeparator();

        Print = new MenuItem("Print", new MenuShortcut(KeyEvent.VK_P)); // menu shortcut accell
        file.add(Print);

        // Close exists only on Motif, so elsewhere it stays null and no event source in
        // actionPerformed can equal it.
        if (ToolBar.isMotif) {
            file.addSeparator();

            Close = new MenuItem("Close", new MenuShortcut(KeyEvent.VK_W));
            file.add(Close);
            Close.addActionListener(this);
        }
        mb.add(file);

        Menu edit = new Menu("Edit");

        MenuItem cut = new MenuItem("Cut", new MenuShortcut(KeyEvent.VK_X));
        edit.add(cut);

        Copy = new MenuItem("Copy", new MenuShortcut(KeyEvent.VK_C));
        edit.add(Copy);

        MenuItem paste = new MenuItem("Paste", new MenuShortcut(KeyEvent.VK_V));
        edit.add(paste);

        MenuItem clear = new MenuItem("Clear", new MenuShortcut(KeyEvent.VK_CLEAR));
        edit.add(clear);

        // Only Copy is ever re-enabled, by focusGained; the other three have no listeners here and
        // the text areas are read-only.
        cut.setEnabled(false);
        Copy.setEnabled(false);
        paste.setEnabled(false);
        clear.setEnabled(false);

        edit.addSeparator();

        SelectAll = new MenuItem("SelectAll", new MenuShortcut(KeyEvent.VK_A));
        edit.add(SelectAll);

        edit.addSeparator();

        Find = new MenuItem("Find", new MenuShortcut(KeyEvent.VK_F));
        edit.add(Find);

        FindAgain = new MenuItem("Find again", new MenuShortcut(KeyEvent.VK_G));
        edit.add(FindAgain);

        // findTxt is static, so a search string left by another window already enables Find again
        // here.
        FindAgain.setEnabled(findTxt != null);

        mb.add(edit);

        Menu compose = new Menu("Compose");

        reply = new MenuItem("Reply to Sender", new MenuShortcut(KeyEvent.VK_R));
        compose.add(reply);

        // The shift modifier keeps this shortcut apart from Find, which uses F without shift.
        forward = new MenuItem("Forward Message", new MenuShortcut(KeyEvent.VK_F, true));
        compose.add(forward);

        mb.add(compose);

        Menu options = new Menu("Options");

        VerboseHeader = new CheckboxMenuItem("Verbose Header", false);
        options.add(VerboseHeader);

        mb.add(options);

        setMenuBar(mb);

        URLClickable ma = new URLClickable(this);
        msg.addMouseListener(ma);
        header.addMouseListener(ma);

        msg.addFocusListener(this);
        header.addFocusListener(this);

        VerboseHeader.addItemListener(this);

        reply.addActionListener(this);
        forward.addActionListener(this);
        Print.addActionListener(this);
        SelectAll.addActionListener(this);
        saveTextMenu.addActionListener(this);
        appendTextMenu.addActionListener(this);
        Copy.addActionListener(this);
        Find.addActionListener(this);
        FindAgain.addActionListener(this);
    }

    /**
     * Sizes the header pane before showing. Example: with one window already open and base bounds
     * at (100, 50), the new window lands at (120, 70); with no base bounds it goes to 100+20,
     * 50+20, the same point.
     */
    public void open() {
        setTopPanelHeight();
        Rectangle r = bounds != null ? bounds.getBounds() : null;
        if (r != null) {
            r.x += readingWinsOpen * 20;
            r.y += readingWinsOpen * 20;
            setBounds(r);
        } else {
            setLocation(100 + readingWinsOpen * 20, 50 + readingWinsOpen * 20);
        }
        setVisible(true);
    }

    boolean fComponentsAdjusted = false;

    /**
     * The size is read before super.addNotify, since insets are known only once the peer exists;
     * the frame then grows by the insets so the content keeps its size, e.g. 250x275 with insets
     * 4, 4, 22, 4 becomes 258x301, and each direct child is shifted right and down by the left and
     * top insets.
     */
    public void addNotify() {
        Dimension d = getSize();
        super.addNotify();
        if (fComponentsAdjusted) {
            return;
        }
        setSize(getInsets().left + getInsets().right + d.width,
                getInsets().top + getInsets().bottom + d.height);
        // Shift all contained components by the frame insets...
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++) {
            Point p = components[i].getLocation();
            p.translate(getInsets().left, getInsets().top);
            components[i].setLocation(p);
        }
        fComponentsAdjusted = true;     // prevent re-entry
    }

    /**
     * Only the hidden-to-visible change counts the window and adds its menu entry; showing an
     * already visible window just raises it. Hiding decrements the count only when an entry
     * exists, so repeated hides cannot lower it twice, and it also removes the window from
     * ToolBar.MessageWins and disposes it.
     */
    public void setVisible(boolean fVisible) {
        if (fVisible) {
            if (isVisible()) {
                toFront();
            } else {
                readingWinsOpen++;
                thisWindow = new MenuItem(getTitle());
                ToolBar.WindowMenu.add(thisWindow);
                thisWindow.addActionListener(this);
            }
        } else {
            if (thisWindow != null) {
                readingWinsOpen--;
                ToolBar.WindowMenu.remove(thisWindow);
                thisWindow = null;
            }
            ToolBar.MessageWins.removeElement(this);
            super.dispose();
        }
        super.setVisible(fVisible);
    }

    /**
     * Snaps the owner back to minimumSize, clamping each dimension on its own: with a minimum of
     * 200x150, a resize to 180x300 becomes 200x300.
     */
    protected static class Resizer extends ComponentAdapter {
        private ReadingWin owner;

        public void componentResized(ComponentEvent e) {
            Dimension dim = owner.getSize();
            if (dim.height < minimumSize.height || dim.width < minimumSize.width) {
                owner.setSize(dim.width < minimumSize.width ? minimumSize.width : dim.width,
                        dim.height < minimumSize.height ? minimumSize.height : dim.height);
            }
        }

        protected Resizer(ReadingWin owner) {
            this.owner = owner;
        }
    }

    /**
     * The loop counts lines by following newlines from pos+1 until indexOf returns -1, stopping at
     * 50. Trace for "a\nb": pos 0 gives pos 1 and nLines 1, then pos -1 and nLines 2, so two
     * lines; an empty header counts as one line. The top pane height is the font's line height
     * times that count.
     */
    protected void setTopPanelHeight() {
        String hdr = header.getText();
        int nLines = 0;

        // count the header lines, at most 50
        for (int pos = 0; pos >= 0 && nLines < 50; pos = hdr.indexOf('\n', pos + 1), nLines++) {
        }
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++) {
            // Every SplitterPanel among the frame's direct children gets the height.
            if (components[i] instanceof SplitterPanel) {
                SplitterPanel splitter = (SplitterPanel) components[i];
                splitter.setTopPanelHeight(getFontMetrics(header.getFont()).getHeight() * nLines);
            }
        }
    }

    /**
     * Returns the header text to show, the full form when verbose is true.
     */
    protected abstract String parseHeader(boolean verbose);

    /**
     * Stores the caller's rectangle itself; open() copies it before shifting.
     */
    static void setBaseBounds(Rectangle bounds) {
        ReadingWin.bounds = bounds;
    }

    void setReadingFont(Font readingFont) {
        header.setFont(readingFont);
        msg.setFont(readingFont);
    }

    /**
     * Find (fStart true) always opens the modal dialog; Find again opens it only when no search
     * text exists. After the dialog closes, findText reads the static text and options it set.
     */
    protected void findText(boolean fStart) {

        if (fStart || findTxt == null) {
            search(this);
        }

        FindAgain.setEnabled(findTxt != null);

        if (findTxt == null) {
            return;
        }

        int i = -1;
        TextComponent pane = null;

        // The header is searched only if it last held focus; otherwise the body is, even when
        // neither has focus.
        if (headerGotFocus) {
            pane = header;
        } else {
            pane = msg;
        }

        // Padding happens only on a fresh Find because findTxt is static and stays padded for Find
        // again; "cat" becomes " cat ", so a match needs a space on each side.
        if (wholeWord && fStart) {
            findTxt = new String(new StringBuffer(" ").append(findTxt).append(' '));
        }
        // search from the caret, so that repeated finds move on to the next match
        i = pane.getCaretPosition();
        // Starting one past the caret keeps Find again from matching the same place twice; with
        // nothing selected (after a miss) the search starts at the caret, so a wrap finds index 0.
        if (!fStart && pane.getSelectionEnd() > pane.getSelectionStart()) {
            i++;    // skip past the current match
        }
        // Case-insensitive search lowercases both the text and the search string, keeping indexes
        // aligned for ASCII text.
        i = matchCase ? pane.getText().indexOf(findTxt, i)
                : pane.getText().toLowerCase().indexOf(findTxt.toLowerCase(), i);
        // On a miss the selection is cleared; for Find again the caret also returns to 0, so the
        // next Find again starts from the top.
        if (i < 0) {
            getToolkit().beep();
            pane.select(0, 0);
            if (!fStart) {
                pane.setCaretPosition(0);
            }
        } else {
            int endIndex = i + findTxt.length();
            // The padding spaces are dropped from the selection: in "a cat sat", " cat " is found
            // at 1 with end 6, and 2 to 5 selects "cat".
            if (wholeWord) {
                i++;
                endIndex--;
            }
            pane.select(i, endIndex);
        }
    }

    /**
     * The header is refilled from parseHeader with the checkbox state, then the pane height is
     * recomputed because the line count changes.
     */
    public void itemStateChanged(ItemEvent e) {
        Object cb = e.getSource();
        if (cb == VerboseHeader) {
            header.setText(parseHeader(VerboseHeader.getState()));
        }
        setTopPanelHeight();
    }

    /**
     * Picks the branch by comparing the event source with each stored menu item; every branch
     * returns after handling.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == Close) {
            // A WINDOW_CLOSING event is dispatched so the menu item goes through the same window
            // listeners as closing the frame itself.
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
            return;
        }

        if (source == SelectAll) {
            // The label starts as "SelectAll", so the first choice selects; only the body is
            // affected.
            if (SelectAll.getLabel().startsWith("De")) {
                msg.select(0, 0);
                SelectAll.setLabel("Select All");
            } else {
                msg.selectAll();
                SelectAll.setLabel("Deselect All");
            }
            return;
        }

        if ((source == saveTextMenu) || (source == appendTextMenu)) {
            boolean fAppend = source == appendTextMenu;
            // Append uses a LOAD dialog so an existing file is picked; the call blocks until the
            // user chooses or cancels, and getFile is null on cancel.
            FileDialog saveDlg = new FileDialog(this, fAppend ? "Append Message Text" : "Save Message Text",
                    fAppend ? FileDialog.LOAD : FileDialog.SAVE);
            saveDlg.setVisible(true);

            String txt = msg.getText();
            int i = -1;

            StringBuffer sbmsg = new StringBuffer();
            // Each '\n' is replaced by LINESEPARATOR, first for the body and then for the header.
            while ((i = txt.indexOf('\n', 0)) >= 0) {
                sbmsg.append(txt.substring(0, i)).append(LINESEPARATOR);
                txt = txt.substring(i + 1);
            }

            String msg = new String(sbmsg.append(txt));  // "\n" -> platform end-of-line
            txt = header.getText();     // header is never wrapped, unlike the body
            sbmsg = new StringBuffer();   // reuse var
            while ((i = txt.indexOf('\n', 0)) >= 0) {
                sbmsg.append(txt.substring(0, i)).append(LINESEPARATOR);
                txt = txt.substring(i + 1);
            }

            String hdr = new String(sbmsg.append(txt));
            String file = saveDlg.getFile();

            if (file != null) {
                String path = saveDlg.getDirectory() + file;

                // split treats LINESEPARATOR as a regex. Each line over 76 characters is scanned
                // back from index 76 for whitespace; the piece before it (at most 76 characters)
                // is written and the rest, starting with that whitespace, is scanned again.
                // Whitespace at index 0 is never used as a break, so a line starting with a space
                // cannot give an empty piece and loop forever.
                if (!OS.isMacintosh()) {
                    // wrap body lines longer than 76 characters at whitespace
                    // empty lines are kept; those at the end are dropped
                    String[] lines = msg.split(LINESEPARATOR);
                    sbmsg = new StringBuffer("");     // reuse var
                    for (int n = 0; n < lines.length; n++) {
                        txt = lines[n];
                        while (txt.length() > 76) {
                            i = 76;
                            char c = txt.charAt(i--);
                            while ((i >= 0) && !Character.isWhitespace(c)) {
                                c = txt.charAt(i--);
                            }
                            if (i < 0) {
                                break;  // nowhere to break the line
                            }
                            sbmsg.append(txt.substring(0, i + 1)).append(LINESEPARATOR);
                            txt = txt.substring(i + 1);
                        }

                        sbmsg.append(txt).append(LINESEPARATOR);
                    }
                    msg = new String(sbmsg);
                }
                try {
                    // The append flag adds to the chosen file; Save overwrites it. The header is
                    // written, then a line separator, then the body.
                    FileOutputStream out = new FileOutputStream(path, fAppend);
                    try {
                        out.write(new String(new StringBuffer(hdr).append(LINESEPARATOR).append(msg)).getBytes());   // default character encoding
                    } finally {
                        out.close();
                    }
                } catch (IOException ie) {
                    new Error(this, ie.getMessage());
                } catch (Exception ex) {
                    bm.handleException(this, ex);
                }
            }
            // Disposed whether or not a file was chosen.
            saveDlg.dispose();
            return;
        }

        if (source == Copy) {
            // The body's selection is copied if it last held focus, otherwise the header's.
            String selectedTxt = msgGotFocus ? msg.getSelectedText() : header.getSelectedText();
            if (selectedTxt.length() > 0) {
                getToolkit().getSystemClipboard().setContents(new StringSelection(selectedTxt), null);
            }
            return;
        }

        if (source == Print) {

            // Exceptions are caught inside, so the default cursor is always restored; a canceled
            // print dialog is ignored silently.
            setCursor(BMStatics.WAIT_CURSOR);
            try {
                HardcopyWriter cw = new HardcopyWriter(this, "talroDex", READING_FONT.getSize());
                // Header and body are separated by a blank line.
                cw.write(new String(new StringBuffer(header.getText()).append("\n\n").append(msg.getText())));
                cw.flush();
                cw.close();
            } catch (HardcopyWriter.PrintCanceledException pce) {
            } catch (Exception ex) {
                bm.handleException(this, ex);
            }
            setCursor(BMStatics.DEFAULT_CURSOR);
            return;
        }

        if (source == Find) {
            findText(true);
            return;
        }
        if (source == FindAgain) {
            findText(false);
            return;
        }

        // Clicking this window's entry in the window menu raises it.
        if (source == thisWindow) {
            toFront();
        }
    }

    /**
     * Temporary focus changes, such as opening a menu, are ignored so the flags keep the last
     * permanent focus owner; focus on either area enables Copy.
     */
    public void focusGained(FocusEvent fe) {

        if (fe.isTemporary()) {
            return;
        }

        msgGotFocus = fe.getSource() == msg;
        headerGotFocus = !msgGotFocus;
        Copy.setEnabled(true);
    }

    /**
     * Copy is disabled only once neither area holds focus.
     */
    public void focusLost(FocusEvent fe) {

        if (fe.isTemporary()) {
            return;
        }

        if (fe.getSource() == msg) {
            msgGotFocus = false;
        } else {
            headerGotFocus = false;
        }

        if (!msgGotFocus && !headerGotFocus) {
            Copy.setEnabled(false);
        }
    }
}
