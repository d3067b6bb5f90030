/*
 * Presents a mail composing window with To and Subject rows, optional CC and BCC rows, a body, an
 * enclosure list and a folder choice for keeping a copy. The private constructor builds the layout
 * and menus, and each public constructor fills the fields for a new message, a reopened snapshot,
 * a reply or a forward. One constructor instead forwards a stored message through a modal dialog
 * without building the window. Sending checks recipients, builds a MIME body in a StringBuffer
 * whose charset and transfer encoding come from menus and preferences, and passes headers to
 * BMStatics.bm. It then sends at once, or hands the buffer to a background thread that appends
 * enclosures first.
 */
package talroDex;

import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;

import talroDex.MIME.BMMessage;
import talroDex.MIME.Encoding;
import talroDex.MIME.Node;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The class registers itself as the listener for its own fields, menu items and folder choice, so
 * the action, item and focus handlers below receive all of this window's events.
 */
public class ComposeMessageWin extends ComposingWin implements Folders, FocusListener {
  /**
   * Shared by all instances and incremented only by the private constructor, so each built window
   * gets the next number in its title and the first reads "Composing-1".
   */
  static protected int numComposed = 0;
  
  /**
   * These flags are set by focusGained and cleared by focusLost for permanent focus changes only.
   * fieldWithFocus reads them in the fixed order To, Subject, body, CC, BCC to pick the target of
   * edit commands.
   */
  private boolean ToGotFocus = false;
  private boolean SubjectGotFocus = false;
  private boolean CCGotFocus = false;
  private boolean BCCGotFocus = false;
  protected boolean msgGotFocus = false;
  
  /**
   * head stacks the header rows. CCPanel and BCCPanel are always built, but they are added to head
   * only while their rows are shown.
   */
  private Panel head, CCPanel, BCCPanel;
  private Choice folder;
  private TextField To, Subject, CCField, BCCField;
  /**
   * Rows here match the attachments and files arrays index for index. Multiple selection lets
   * removeEnclosure drop several enclosures at once.
   */
  private List encs;
  private MenuItem AddEnc, RemoveEnc,
                   Send, CheckRecips;
  private CheckboxMenuItem CCMenu, BCCMenu,
                           SendPlainTextMenu, SendUnicodeMenu,
                           ReturnReceiptMenu, HideRecipientsMenu;

  final Label toLabel = new Label("To: "),
  		subjLabel = new Label("Subject: "),
  		ccLabel = new Label("CC: "),
  		bccLabel = new Label("BCC: "),
		auditLabel = new Label("Save a copy in:");
	
  /**
   * Whether the CC and BCC rows are shown. check, sendMessage, writeMessage and printMessage read
   * those fields only when the matching flag is true, so text in a hidden row is ignored.
   */
  public boolean CC = false,
                 BCC = false;

  /**
   * Must equal the number of rows in head: 2 for To and Subject, plus one for each shown CC or BCC
   * row. itemStateChanged adjusts it together with the panel.
   */
  private int headRows = 2;
  /**
   * These arrays run in parallel. attachments holds the full path, or a forwarded part's raw name,
   * and files holds the name shown and sent as the filename. Each addition copies both arrays into
   * arrays one slot longer.
   */
  private String[] attachments = new String[0], files = new String[0];
  /**
   * Holds enclosure objects with the raw bytes of parts copied from a forwarded message, keyed by
   * filename. sendEnclosures reads these entries from a clone of this vector.
   */
  private Vector tmpEncs = new Vector(3, 3);
  
  /**
   * Mirror the return-receipt and private-recipient menu items. When a flag is true, sendMessage
   * asks the session for that option before sending.
   */
  public boolean RTRN = false,
                 HIDE = false;

/* constructors */
  private ComposeMessageWin() {
    // CCALWAYS and BCCALWAYS decide whether the CC and BCC rows appear. The header grid has 2
    // rows, plus one for each of these.
    CC = BMStatics.prefs[CCALWAYS].equals("1");
    BCC = BMStatics.prefs[BCCALWAYS].equals("1");
    if (CC) headRows++;
    if (BCC) headRows++;
    // The GridLayout row count comes from headRows as computed above, so it matches the rows added
    // to head further down.
    add("North", head = new Panel(new GridLayout(headRows, 1, 5, 0)));
    Container msgPane = new Panel(new BorderLayout(0, 0));
    msg.setFont(ComposingWin.COMPOSING_FONT);
    msgPane.add("Center", msg);
    // The list starts disabled and is enabled by the first enclosure added.
    encs = new List(4, true);
    encs.setEnabled(false);

    msgPane.add("North", encs);
    add("Center", msgPane);
    
    Container bottomPane = new Panel(new FlowLayout(FlowLayout.LEFT, 5, 5));
    add("South", bottomPane);
    // Labels and the folder choice use the Dialog face at the composing font's size, so they scale
    // along with the text fields.
    Font dialogFont = new Font("Dialog", Font.PLAIN, ComposingWin.COMPOSING_FONT.getSize());
    auditLabel.setFont(dialogFont);
    bottomPane.add(auditLabel);

    folder = new Choice();
    folder.setFont(dialogFont);
    bottomPane.add(folder);
    
    // Each header row is its own GridBagLayout panel. The label keeps its natural size at column
    // 0, and the field at column 1 fills the rest of the width (weightx 0.8). The Subject, CC and
    // BCC rows repeat this pattern.
    Panel toPane = new Panel(new GridBagLayout());
    toPane.setFont(ComposingWin.COMPOSING_FONT);
    head.add(toPane);
    toLabel.setFont(dialogFont);
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 5, 0, 0);
    ((GridBagLayout)toPane.getLayout()).setConstraints(toLabel, c);
    toPane.add(toLabel);
    To = new TextField(10);
    To.setFont(ComposingWin.COMPOSING_FONT);
    c = new GridBagConstraints();
    c.gridx = 1;
    c.gridy = 0;
    c.weightx = 0.8;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 0, 5);
    ((GridBagLayout)toPane.getLayout()).setConstraints(To, c);
    toPane.add(To);
    // Pressing Enter in a header field fires an action event, which actionPerformed turns into a
    // move to the next focusable component.
    To.addActionListener(this);

    Panel subjPane = new Panel(new GridBagLayout());
    subjPane.setFont(ComposingWin.COMPOSING_FONT);
    head.add(subjPane);
    subjLabel.setFont(dialogFont);
    c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 5, 0, 0);
    ((GridBagLayout)subjPane.getLayout()).setConstraints(subjLabel, c);
    subjPane.add(subjLabel);
    Subject = new TextField(10);
    Subject.setFont(ComposingWin.COMPOSING_FONT);
    c = new GridBagConstraints();
    c.gridx = 1;
    c.gridy = 0;
    c.weightx = 0.8;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 0, 5);
    ((GridBagLayout)subjPane.getLayout()).setConstraints(Subject, c);
    subjPane.add(Subject);
    Subject.addActionListener(this);
    
    // The CC and BCC rows are built even when hidden, so itemStateChanged can add or remove the
    // ready-made panels later.
    CCPanel = new Panel(new GridBagLayout());
    CCPanel.setFont(dialogFont);
    ccLabel.setFont(dialogFont);
    c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 5, 0, 0);
    ((GridBagLayout)CCPanel.getLayout()).setConstraints(ccLabel, c);
    CCPanel.add(ccLabel);
    CCField = new TextField(10);
    CCField.setFont(ComposingWin.COMPOSING_FONT);
    c = new GridBagConstraints();
    c.gridx = 1;
    c.gridy = 0;
    c.weightx = 0.8;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 0, 5);
    ((GridBagLayout)CCPanel.getLayout()).setConstraints(CCField, c);
    CCPanel.add(CCField);
    CCField.addActionListener(this);

    BCCPanel = new Panel(new GridBagLayout());
    BCCPanel.setFont(dialogFont);
    bccLabel.setFont(dialogFont);
    c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 5, 0, 0);
    ((GridBagLayout)BCCPanel.getLayout()).setConstraints(bccLabel, c);
    BCCPanel.add(bccLabel);
    BCCField = new TextField(10);
    BCCField.setFont(ComposingWin.COMPOSING_FONT);
    c = new GridBagConstraints();
    c.gridx = 1;
    c.gridy = 0;
    c.weightx = 0.8;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 0, 5);
    ((GridBagLayout)BCCPanel.getLayout()).setConstraints(BCCField, c);
    BCCPanel.add(BCCField);
    BCCField.addActionListener(this);

    // These rows are added after To and Subject, so CC lands at index 2 and BCC follows it.
    // itemStateChanged inserts at the same positions.
    if (CC) {
      head.add(CCPanel);
    }
    if (BCC) {
      head.add(BCCPanel);
    }

    // Menu 0 is the inherited File menu and takes the enclosure commands. Menu 2 takes Mail
    // Message.
    MenuBar mb = getMenuBar();
    Menu fileMenu = mb.getMenu(0);
    
    fileMenu.add(AddEnc = new MenuItem("Add Enclosure...", new MenuShortcut('E')));
    fileMenu.add(RemoveEnc = new MenuItem("Remove Enclosure(s)"));
    fileMenu.addSeparator();
    RemoveEnc.setEnabled(false);
    mb.getMenu(2).add(Send = new MenuItem("Mail Message", new MenuShortcut('M')));

    Menu opt;
    // On Motif the options go into existing menu 3. Elsewhere a new Options menu is appended to
    // the bar.
    if (ToolBar.isMotif) {
      opt = mb.getMenu(3);
	} else {
	  opt = new Menu("Options");
	  mb.add(opt);
	}

    opt.add(CheckRecips = new MenuItem("Check Recipients", new MenuShortcut('K')));
    opt.addSeparator();
    opt.add(CCMenu = new CheckboxMenuItem("Carbon Copy", CC));
    opt.add(BCCMenu = new CheckboxMenuItem("Blind Carbon Copy", BCC));
    opt.addSeparator();
    opt.add(SendPlainTextMenu = new CheckboxMenuItem("Send as Plain Text"));
    opt.add(SendUnicodeMenu = new CheckboxMenuItem("Send as Unicode"));
    // RTRN and HIDE are still at their false initial values here, so both items start unchecked.
    opt.add(ReturnReceiptMenu = new CheckboxMenuItem("Request Return Receipt", RTRN));
    opt.add(HideRecipientsMenu = new CheckboxMenuItem("Keep Recipient List Private", HIDE));

    super.setMenus();
    
    AddEnc.addActionListener(this);
    RemoveEnc.addActionListener(this);
    Send.addActionListener(this);
    CheckRecips.addActionListener(this);
    folder.addItemListener(this);
    CCMenu.addItemListener(this);
    BCCMenu.addItemListener(this);
    SendPlainTextMenu.addItemListener(this);
    SendUnicodeMenu.addItemListener(this);
    ReturnReceiptMenu.addItemListener(this);
    HideRecipientsMenu.addItemListener(this);
    To.addFocusListener(this);
    Subject.addFocusListener(this);
    CCField.addFocusListener(this);
    BCCField.addFocusListener(this);
    msg.addFocusListener(this);
    // The title takes the next shared count, e.g. the third window built reads "Composing-3".
    setTitle(new StringBuffer("Composing-").append(++numComposed).toString());
    setComposingFont();
    // The folder choice is filled before pack, so the packed size includes it. That size is stored
    // in ComposingWin.minimumSize, which each new window overwrites.
    refreshChoices();
    pack();
    ComposingWin.minimumSize = getSize();
    addComponentListener(new Resizer(this));
  }

// constructor for a new message to the given recipients
  public ComposeMessageWin(String to) {
    // The private constructor first builds the whole window. setConnected then enables sending to
    // match the session's connection.
    this();
    To.setText(to);
    setConnected(BMStatics.bm.connected());
    setVisible(true);
    To.requestFocus();
  }

/* constructor for reopening snapshots */
  public ComposeMessageWin(String snapshot, String to, String subj,
                           String cc, String bcc, String text) {
    this();
    // Keeping the snapshot path lets writeMessage reuse the same file, and lets a successful send
    // delete it. originalText keeps the text as loaded.
    this.snapshot = snapshot;
    To.setText(to);
    Subject.setText(subj);
    // CC and BCC text is loaded even if those rows are hidden. It is only used once the row is
    // shown.
    if (cc != null) CCField.setText(cc);
    if (bcc != null) BCCField.setText(bcc);
    this.originalText = text;
    msg.setText(text);
    setConnected(BMStatics.bm.connected());
    DeleteSnapshot.setEnabled(true);
    setVisible(true);
    To.requestFocus();
  }

/* constructor for replying to messages */
  public ComposeMessageWin(String quotedMsg, int folderNum, long messageNum,
                           boolean all) {
    this();
    try {
      setCursor(BMStatics.WAIT_CURSOR);
      BMStatics.bm.SetMessage(folderNum, messageNum);
      String h = BMStatics.bm.GetMessageHeader();
      // Fields are found by substring search in the raw header, whose lines end in '\r'. A value
      // runs from the first ':' after the match to the next '\r' and is trimmed. For example,
      // "\rFrom: a@b\r" gives n = 1 and the value "a@b". The n > 0 test skips a match at index 0,
      // leaving the value empty.
      int n = h.indexOf("eply-To", 0);
      String replyTo = "";
      if (n > 0) replyTo = h.substring(h.indexOf(':', n)+1,
                                       h.indexOf('\r', n+1)).trim();
      n = h.indexOf("From", 0);
      String from = "";
      if (n > 0) from = h.substring(h.indexOf(':', n)+1,
                                    h.indexOf('\r', n+1)).trim();
      // A non-empty Reply-To value takes priority over From as the reply address.
      String reply = (replyTo.length() == 0) ? from : replyTo;
      n = h.indexOf("Subject", 0);
      String subj = "";
      if (n > 0) subj = h.substring(h.indexOf(':', n)+1, h.indexOf('\r', n)).trim();
      // A subject that already starts with "re:" in any letter case is kept. Otherwise "Re: " is
      // prefixed, so "Lunch" becomes "Re: Lunch".
      if (!subj.toLowerCase().startsWith("re:")) subj = new StringBuffer("Re: ")
                                                          .append(subj).toString();
      Subject.setText(subj);
      // Reply-to-all searches for "\rTo" so the match starts a line. It sets To to the reply
      // address, then ", ", then the original To value.
      if (all) {
        n = h.indexOf("\rTo", 0);
        String to = h.substring(h.indexOf(':', n)+1, h.indexOf('\r', n+2)).trim();
        To.setText(new String(new StringBuffer(reply).append(", ").append(to)));
      } else {
          To.setText(reply);
      }
      // The quote attribution names the original sender for reply-to-all and reads "You"
      // otherwise.
      if (quotedMsg.length() > 0) {
        setQuote(new StringBuffer("--- ").append(all ? from : "You")
                                            .append(" wrote:\n"), quotedMsg);
      }
      setVisible(true);
      msg.requestFocus();
      setCursor(BMStatics.DEFAULT_CURSOR);
    } catch (Exception e) {
      BMStatics.bm.handleException(this, e);
    }
  }


/* constructor for replying with a given sender, subject and quote */
  public ComposeMessageWin(String from, String subject, String quotedMsg) {
    this();
    setCursor(BMStatics.WAIT_CURSOR);
    // The given sender becomes the only recipient, and the quote attribution always reads "You
    // wrote".
    To.setText(from);
    if (!subject.toLowerCase().startsWith("re:")) subject = new StringBuffer("Re: ")
                                                                .append(subject).toString();
    Subject.setText(subject);
    if (quotedMsg.length() > 0) {
      setQuote(new StringBuffer("--- You wrote:\n"), quotedMsg);
    }
    setVisible(true);
    msg.requestFocus();
    setCursor(BMStatics.DEFAULT_CURSOR);
  }

/* constructor for replying to BMmessages */
  public ComposeMessageWin(BMMessage original, String quotedMsg, boolean all) {
    this();
    setCursor(BMStatics.WAIT_CURSOR);
    String from = "";
    // The reply goes to replyto when it is non-empty, and to sender otherwise.
    if (original.replyto.length() == 0) {
      from = original.sender;
    } else {
      from = original.replyto;
    }
    String subject  = original.subject;
    if (!subject.toLowerCase().startsWith("re:")) subject = new StringBuffer("Re: ")
                                                                .append(subject).toString();
    Subject.setText(subject);
    // Reply-to-all joins the reply address and the original To list with ", ".
    if (all) {
      To.setText(new String(new StringBuffer(from).append(", ").append(original.to)));
    } else {
      To.setText(from);
    }
    if (quotedMsg.length() > 0) {
      setQuote(new StringBuffer("--- ").append(all ? original.sender : "You")
                                          .append(" wrote:\n"), quotedMsg);
    }
    setVisible(true);
    msg.requestFocus();
    setCursor(BMStatics.DEFAULT_CURSOR);
  }

/* constructor for forwarding-no-change */
  public ComposeMessageWin(long messageNum, int folderNum) {
    // This constructor never calls this(), so no layout, menus or title number are created. The
    // object only serves as the owner frame of the modal dialog.
    try {
      BMStatics.bm.SetMessage(folderNum, messageNum);
      String h = BMStatics.bm.GetMessageHeader();
      // from is the raw text after the first ':' following "From", up to the next '\r', and is not
      // trimmed. n is then reused to find the Subject value that pre-fills the dialog.
      int n = h.indexOf(':', h.indexOf("From", 0));
      String from = h.substring(n+1, h.indexOf('\r', n+1));
      n = h.indexOf(':', h.indexOf("Subject", 0));
      int m = h.indexOf('\r', n+1);
      // The position shifts 10 pixels per open composing window. With 2 open, it is (170, 70).
      setLocation(150+compsOpen*10, 50+compsOpen*10);
      forwardNoChangeWin f = new forwardNoChangeWin(this, this, h.substring(n+1, m).trim());
      String to = f.recips;
      // Sends only if the dialog was not cancelled and some recipient text came back. The subject
      // gets " (forwarded from " plus from plus ")" appended.
      if (!f.cancelled && to != null && to.length() > 0) {
        String subj = f.subj;
        f.dispose();
        BMStatics.bm.ClearRecip();
        BMStatics.bm.SetRecipients(to);
        BMStatics.bm.SetMessageSubject(new String(new StringBuffer(subj)
                                                 .append(" (forwarded from ")
												 .append(from).append(")")));
        BMStatics.bm.SendMessage();
      }
      f.dispose();
    } catch (Exception e) {
      BMStatics.bm.handleException(this, e);
    }
  }

  /**
   * A modal dialog that asks for recipients and subject. Its constructor blocks in setVisible
   * until the dialog is hidden, and the caller then reads recips, subj and cancelled.
   */
  private static final class forwardNoChangeWin extends Dialog implements ActionListener {
    private ComposeMessageWin composer;
    String recips, subj;
    boolean cancelled;
    
    private TextArea To, Subj;
    private Button Cancel;

    forwardNoChangeWin(ComposeMessageWin c, Frame f, String s) {
      super(f, true);
      composer = c;
      recips = "";
      subj = "";
      cancelled = false;
      setLayout(new GridBagLayout());

      Label l = new Label("Enter the subject and recipients: ");
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 3;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(5, 5, 5, 5);
      ((GridBagLayout)getLayout()).setConstraints(l, gbc);
      add(l);

      l = new Label("To: ");
      gbc.gridy = 1;
      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.NONE;
      ((GridBagLayout)getLayout()).setConstraints(l, gbc);
      add(l);
      // To and Subj both carry weighty 0.45, so they share any extra height equally.
      To = new TextArea("", 2, 35, TextArea.SCROLLBARS_VERTICAL_ONLY);
      gbc.gridx = 1;
      gbc.gridwidth = 3;
      gbc.weightx = 0.85;
      gbc.weighty = 0.45;
      gbc.fill = GridBagConstraints.BOTH;
      ((GridBagLayout)getLayout()).setConstraints(To, gbc);
      add(To);

      l = new Label("Subject: ");
      gbc.gridx = 0;
      gbc.gridy = 2;
      gbc.gridwidth = 1;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      ((GridBagLayout)getLayout()).setConstraints(l, gbc);
      add(l);
      Subj = new TextArea(s, 3, 35, TextArea.SCROLLBARS_VERTICAL_ONLY);
      gbc.gridx = 1;
      gbc.gridwidth = 3;
      gbc.weightx = 0.85;
      gbc.weighty = 0.45;
      gbc.fill = GridBagConstraints.BOTH;
      ((GridBagLayout)getLayout()).setConstraints(Subj, gbc);
      add(Subj);

      // OK goes at column 2 and Cancel at column 3 on row 3, which places Cancel to the right of
      // OK.
      Cancel = new Button("Cancel");
      gbc.gridx = 3;
      gbc.gridy = 3;
      gbc.gridwidth = 1;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.CENTER;
      ((GridBagLayout)getLayout()).setConstraints(Cancel, gbc);
      add(Cancel);
      Button OK = new Button("   OK   ");
      gbc.gridx = 2;
      ((GridBagLayout)getLayout()).setConstraints(OK, gbc);
      add(OK);
      OK.addActionListener(this);
      Cancel.addActionListener(this);
      pack();
      setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
      // Any source other than Cancel counts as OK. OK runs a recipient check. If that check is
      // cancelled, the dialog stays open with recips still holding the typed text. Otherwise
      // recips takes the checked names and the dialog closes.
      cancelled = e.getSource() == Cancel;
      if (cancelled) {
        setVisible(false);
      } else {
        recips = To.getText();
        subj = Subj.getText();
        checkRecipients t = new checkRecipients((Frame)getParent(), recips, checkRecipients.TO, true);
        if (t.cancelled) return;
        recips = t.names;
        setVisible(false);
      }
    }
  }

/* constructor for forwarding messages */
  public ComposeMessageWin(int folderNum, long messageNum) {
    this();
    try {
      setCursor(BMStatics.WAIT_CURSOR);
      BMStatics.bm.SetMessage(folderNum, messageNum);
      // The message is parsed from the session's MIME catalog for the message selected just above.
      // Its header lines are quoted with ">" and its text follows after a blank line.
      BMMessage msg = new BMMessage(BMStatics.bm.GetMimeCatalog());
      long offset = 0;
      Subject.setText(msg.subject);
      StringBuffer msgtxt = new StringBuffer();
      msgtxt.append("\n\n--- Forwarded Message from ")
         .append(msg.sender).append(" ---\n");
      TokenizeStringOnChar tsoc  = new TokenizeStringOnChar(msg.parseHeader(false), '\n');
      while (tsoc.hasMoreTokens()) {
        msgtxt.append("\n>").append(tsoc.nextToken());
      }

      this.msg.setText(originalText = new String(msgtxt.append("\n\n").append(msg.msgText)));

      String tmpdir = System.getProperty("user.home", ".");
      // Each attachment's node gives an offset and length. Those bytes are fetched raw from the
      // session and listed under the node's filename.
      for (int i=0; i<msg.numAttachments; i++) {
        offset = msg.offsets[i];
        Node n = msg.getNode(offset);
        long len = n.length;
        try {
          byte[] data = BMStatics.bm.GetMessageBytes(offset, len);
          String rawName = n.filename;
          // Raw part bytes are kept in this window's tmpEncs, keyed by filename, for sendEnclosures
          // to send.
          tmpEncs.addElement(new enclosure(rawName, data));
          String[] a, f;
          // Both arrays grow by one, and both get the raw name. That name matches the key stored
          // in tmpEncs, so sendEnclosures can find the bytes again.
          a = new String[attachments.length+1];
          System.arraycopy(attachments, 0, a, 0, attachments.length);
          attachments = a;
          f = new String[files.length+1];
          System.arraycopy(files, 0, f, 0, files.length);
          files = f;
          if (attachments[attachments.length-1] == null) {
			attachments[attachments.length-1] = rawName;
			files[files.length-1] = rawName;
		  }
          // The first enclosure enables Remove and the list, and sets the list's font. Later ones
          // are only appended.
          if (attachments.length == 1) {
            RemoveEnc.setEnabled(true);
            encs.add(rawName);
            encs.setEnabled(true);
            encs.setFont(ComposingWin.COMPOSING_FONT);
          } else {
            encs.add(rawName);
          }
        } catch (Exception e) {
          BMStatics.bm.handleException(this, e);
        }
      }
      BMStatics.bm.ClearAll();

      setCursor(BMStatics.DEFAULT_CURSOR);
      // The caret goes to the start, so the view opens at the top of the forwarded text.
      this.msg.setCaretPosition(0);
      setVisible(true);
      To.requestFocus();
    } catch (Exception e) {
      BMStatics.bm.handleException(this, e);
    }
  }

/* constructor for forwarding a given header and text */
  public ComposeMessageWin(String from, String subj, String header, String text) {
    // Builds the same quoted-header layout as the forwarding constructor, but from the given
    // strings and with no enclosures.
    this();
    setCursor(BMStatics.WAIT_CURSOR);
    Subject.setText(subj);
    TokenizeStringOnChar tsoc  = new TokenizeStringOnChar(header, '\n');
    StringBuffer msgtxt = new StringBuffer();
    msgtxt.append("\n\n--- Forwarded Message from ").append(from).append(" ---\n");
    while (tsoc.hasMoreTokens()) msgtxt.append("\n>").append(tsoc.nextToken());
    msg.setText(originalText = msgtxt.append("\n\n").append(text).toString());
    setCursor(BMStatics.DEFAULT_CURSOR);
    msg.setCaretPosition(0);
    setVisible(true);
    To.requestFocus();
  }

  /**
   * Sets the body to buf followed by the quote, stores it as originalText, and moves the caret to
   * the end. With a quotePrefix, each line is cut into prefixed 80-character pieces, so a
   * 170-character line gives pieces of 80, 80 and 10. A line of exactly 80 is followed by a line
   * holding only the prefix. Empty lines vanish because the tokenizer skips runs of delimiters.
   * Without a prefix, the trimmed text is followed by an end-of-quote line.
   */
  private final void setQuote(StringBuffer buf, String quotetxt) {
    if (quotePrefix != null) {
      StringTokenizer tok = new StringTokenizer(quotetxt, "\r\n");
      while (tok.hasMoreTokens()) {
        String s = tok.nextToken(); // wrap long lines every 80 characters
        int i=0;
        while (i + 80 <= s.length()) buf.append(quotePrefix).append(s.substring(i, i+=80)).append('\n');
        buf.append(quotePrefix).append(s.substring(i)).append('\n');
      }
      quotetxt = new String(buf);
    } else {
        quotetxt = new String(buf.append(quotetxt.trim())
                                         .append("\n--- end of quote ---\n"));
    }
    msg.setText(originalText = quotetxt);
    msg.setCaretPosition(quotetxt.length());
  }

  /**
   * Reapplies the shared composing font to every text field. It also gives the labels and folder
   * choice the Dialog face at the same size.
   */
  public void setComposingFont() {
    msg.setFont(ComposingWin.COMPOSING_FONT);
    To.setFont(ComposingWin.COMPOSING_FONT);
    Subject.setFont(ComposingWin.COMPOSING_FONT);
    CCField.setFont(ComposingWin.COMPOSING_FONT);
    BCCField.setFont(ComposingWin.COMPOSING_FONT);
	Font dialogFont = new Font("Dialog", Font.PLAIN, ComposingWin.COMPOSING_FONT.getSize());
	folder.setFont(dialogFont);
    auditLabel.setFont(dialogFont);
    toLabel.setFont(dialogFont);
    subjLabel.setFont(dialogFont);
    ccLabel.setFont(dialogFont);
    bccLabel.setFont(dialogFont);
    }

  /**
   * Send, Check Recipients and the folder choice are usable only while connected. Reconnecting
   * rebuilds the folder list from folderList.
   */
  public void setConnected(boolean connected) {
    Send.setEnabled(connected);
    CheckRecips.setEnabled(connected);
    folder.setEnabled(connected);
    if (connected) refreshChoices();
  }

  /**
   * Returns the first field whose flag is set, checked in the order To, Subject, body, CC, BCC.
   * Returns null when none is set.
   */
  protected TextComponent fieldWithFocus() {
    if (ToGotFocus) {
        return To;
    } else if (SubjectGotFocus) {
        return Subject;
    } else if (msgGotFocus) {
        return msg;
    } else if (CCGotFocus) {
        return CCField;
    } else if (BCCGotFocus){
        return BCCField;
    } else {
        return null;
    }
  }

  /**
   * Send does nothing while To is empty or the session is offline. A double-click in encs also
   * opens the add dialog. Enter in a header field moves focus on, and any other source goes to the
   * superclass.
   */
  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    if (src == Send) {
      if ((To.getText().length() > 0) && BMStatics.bm.connected()) {
        sendMessage();
      }
    } else if (src == CheckRecips && BMStatics.bm.connected()) {
      check();
    } else if (src == AddEnc || src == encs) {
      addEnclosure();
    } else if (src == RemoveEnc) {
      removeEnclosure();
    } else if (src == To) {
      To.transferFocus();
	} else if (src == Subject) {
	  Subject.transferFocus();
	} else if (src == CCField) {
	  CCField.transferFocus();
	} else if (src == BCCField) {
	  BCCField.transferFocus();
    } else {
      super.actionPerformed(e);
    }
  }

  /**
   * Folders are listed from the end of folderList down to index 3, so entries 0 to 2 are never
   * offered. With 5 folders, indexes 4 and then 3 appear. Fixed entries follow, and "None" is
   * selected, so no copy is kept unless the user chooses one.
   */
  public void refreshChoices() {
    folder.removeAll();
    for (int i=folderList.size()-1; i>2; i--) {
      String n = ((Folder)folderList.elementAt(i)).name;
      if (n != null) folder.add(n);
    }
    folder.add("-----------");
    folder.add("In Box");
    folder.add("-----------");
    folder.add("None");
    folder.select("None");
  }

  /**
   * Shows a modal file dialog. On cancel getFile returns null and nothing changes. Otherwise
   * attachments gets directory plus name and files gets the bare name, both at the new index i.
   */
  void addEnclosure() {
    FileDialog fd = new FileDialog(this, "Add Enclosure", FileDialog.LOAD);
    int i = attachments.length;
    fd.setVisible(true);
    String f = fd.getFile();
    if (f != null) {
      String[] a, f2;
      a = new String[i+1];
      System.arraycopy(attachments, 0, a, 0, attachments.length);
      a[i] = new StringBuffer(String.valueOf(fd.getDirectory())).append(f).toString();
      attachments = a;
      f2 = new String[files.length+1];
      System.arraycopy(files, 0, f2, 0, files.length);
      f2[i] = f;
      files = f2;
      if (i == 0) {
         RemoveEnc.setEnabled(true);
         encs.add(f);
         encs.setEnabled(true);
         encs.setFont(ComposingWin.COMPOSING_FONT);
      } else {
         encs.add(f);
      }
    }
    fd.dispose();
  }

  /**
   * With a single enclosure, everything is cleared whatever the selection. Otherwise each selected
   * index is cut from both arrays, highest first, by copying the slices before and after it into
   * arrays one slot shorter. i is the current length minus one and drops after each cut. For
   * example, with 3 enclosures and index 1 selected: i = 2, slot 0 and then slot 2 go into a
   * 2-slot array.
   */
  void removeEnclosure() {
    int[] a = encs.getSelectedIndexes();
    int i = attachments.length-1;
    if (i == 0) {
      RemoveEnc.setEnabled(false);
      attachments = files = new String[0];
      encs.removeAll();
    } else {
        // remove from the end so earlier selected indexes stay valid
        for (int k=a.length-1; k>=0; k--) {
          int j = a[k]+1;
          String[] tmp = new String[i];
          System.arraycopy(attachments, 0, tmp, 0, a[k]);
          System.arraycopy(attachments, j, tmp, a[k], i-a[k]);
          attachments = tmp;
          tmp = new String[i];
          System.arraycopy(files, 0, tmp, 0, a[k]);
          System.arraycopy(files, j, tmp, a[k], i-- - a[k]);
          files = tmp;
          encs.remove(a[k]);
        }
    }
  }

  /**
   * Checks To, then CC and BCC only when the row is shown and non-empty, writing the checked names
   * back into each field. The flag here is false, where sendMessage passes true.
   */
  void check() {
    checkRecipients ct = new checkRecipients(this, To.getText(), checkRecipients.TO, false);
    To.setText(ct.names);
    String rcps;
    if (CC && (rcps = CCField.getText()).length() > 0) {
      ct = new checkRecipients(this, rcps, checkRecipients.CC, false);
      CCField.setText(ct.names);
    }
    if (BCC && (rcps = BCCField.getText()).length() > 0) {
      ct = new checkRecipients(this, rcps, checkRecipients.BCC, false);
      BCCField.setText(ct.names);
    }
  }

  /**
   * Returns s unchanged when every character is 7-bit. Otherwise it Q-encodes s with ISO-8859-1,
   * or with unicodeEncoding if any character above 255 appears. The second scan starts where the
   * first stopped, because all earlier characters are at most 127. If encoding throws, the error
   * is reported and the raw s is returned.
   */
  String encodeMIMEHeader(String s, String unicodeEncoding) {
    boolean encode = false;
    int i=0;
    
    /* see if we need to encode */
    for (i=0; i<s.length(); i++) {
      if (s.charAt(i) > 127) {
        encode = true;
        break;
      }
    }

    if (encode) {
      /* we need to encode */

      /* see if ISO-8859-1 is not enough */
      boolean useUTF7 = false;
      for (; i<s.length(); i++) {
        if (s.charAt(i) > 255) {
          useUTF7 = true;
          break;
        }
      }

      String charset = "ISO-8859-1";
      if (useUTF7) charset = unicodeEncoding;
      
      try {
        return Encoding.encodeQ(s, charset);
      } catch (Exception ex) {
          BMStatics.bm.handleException(this, ex);
      }
    }
    
    return s;
  }

  /**
   * Pairs a name with raw bytes. Equality uses filename alone, so a probe built with the
   * one-argument constructor finds the stored entry through Vector.indexOf.
   */
  private class enclosure {
    String filename;
    byte[] data;
    enclosure(String filename) {
      this.filename = filename;
    }
    enclosure(String filename, byte[] data) {
      this.filename = filename;
      this.data = data;
    }
    public boolean equals(Object o) {
      if (o != null && o instanceof enclosure)
        return filename.equals(((enclosure)o).filename);
      else return false;
    }
  }

  /**
   * Runs on its own thread while the progress dialog is open. It appends each enclosure as a MIME
   * part to the shared message buffer, closes the multipart body and sends. sent reports to
   * sendMessage whether it got that far.
   */
  private class sendEnclosures implements Runnable {
    private StringBuffer msg;
    private String boundary;
    private ProgressDialog status;
    /**
     * This clone is taken at construction, so removing matched entries leaves tmpEncs intact, and
     * a later send attempt starts with every forwarded part again.
     */
    private Vector forwarded = (Vector)tmpEncs.clone();
    boolean sent = false;
    public sendEnclosures (StringBuffer msg, String boundary, ProgressDialog pd) {
      status = pd;
      this.msg = msg;
      this.boundary = boundary;
    }

    public void run() {
      try {
        byte[] data;
        // Progress advances by 37 divided by the enclosure count: two steps per file read and one
        // before sending. With 3 enclosures each step is 12, and the first update shows 0. The
        // caller creates this only when at least one enclosure exists, so the divisor is never
        // zero.
        int increment = 37/attachments.length;
        int count = -increment;

        int ptr = -1;
        for (int i=0; i<attachments.length; i++) {
          String name = attachments[i];
          // Enclosures are equal by filename only. An attachment that was copied from a forwarded
          // message is found here by its raw name. Its stored bytes are appended as they are, and
          // then it is dropped from this send's copy of the list so it is sent only once.
          if ((ptr = forwarded.indexOf(new enclosure(name))) >= 0) {
            msg.append(boundary)
			   .append(new String(((enclosure)forwarded.elementAt(ptr)).data))
			   .append('\r');
            System.gc();
            forwarded.removeElementAt(ptr);
          } else {
			// The file is read whole into a buffer sized by available() and filled by one read
			// call, then Base64-encoded into an attachment part named with files[i].
			FileInputStream input = new FileInputStream(name);
            data = new byte[input.available()];
            status.updateProgress(new StringBuffer("Reading ").append(name)
								                              .append("...").toString(),
                                  count+=increment);
            input.read(data);
            input.close();
			status.updateProgress("Encoding data...", count+=increment);
            System.gc();
            msg.append(boundary).append("Content-Type: application/octet-stream\r")
               .append("Content-Transfer-Encoding: Base64\r")
               .append("Content-Disposition: attachment; filename=\"")
               .append(files[i]).append("\"\r\r")
			   .append(Encoding.encodeBase64(data))
			   .append('\r');
		  }
        }
        status.updateProgress(new StringBuffer("Sending message...\t").append(msg.length())
		                                                              .append(" bytes").toString(),
                              count+=increment);
        // The message is closed by the boundary line once more after the last part, with "--"
        // after the token.
        BMStatics.bm.SetMessageText(new String(msg.append(boundary, 0, boundary.length()-1)
                                                  .append("--\r")));
        BMStatics.bm.SendMessage();
        sent = true;
        status.updateProgress("Message sent.", 100);
      } catch (IOException e) {
          new Error(ComposeMessageWin.this, e.getMessage());
      } catch (Exception e) {
          BMStatics.bm.handleException(ComposeMessageWin.this, e);
      } finally {
          status.close();
      }
    }
  }

  /**
   * Disables the window while it works. To is always checked, while CC and BCC are checked only
   * when shown and non-empty. If any check is cancelled, or To checks out blank, the window is
   * re-enabled and nothing is sent.
   */
  void sendMessage() {
    setCursor(BMStatics.WAIT_CURSOR);
    setEnabled(false);
    checkRecipients ct = new checkRecipients(this, To.getText(), checkRecipients.TO, true);
    String recip = ct.names;
    if (ct.cancelled || recip.trim().length() == 0) {
        setEnabled(true);
        setCursor(BMStatics.DEFAULT_CURSOR);
    } else {
        try {
          To.setText(recip);
          String rcps;
          if (CC && (rcps = CCField.getText()).length() > 0) {
            ct = new checkRecipients(this, rcps, checkRecipients.CC, true);
            recip = ct.names;
            if (ct.cancelled) {
              setEnabled(true);
              setCursor(BMStatics.DEFAULT_CURSOR);
              return;
            } else {
              CCField.setText(recip);
            }
          }
          if (BCC && (rcps = BCCField.getText()).length() > 0) {
            ct = new checkRecipients(this, rcps, checkRecipients.BCC, true);
            recip = ct.names;
            if (ct.cancelled) {
              setEnabled(true);
              setCursor(BMStatics.DEFAULT_CURSOR);
              return;
            } else {
              BCCField.setText(recip);
            }
          }

          /* code for MIME */
          String msgtxt = msg.getText().replace('\n', '\r');
		  StringBuffer message = new StringBuffer();
		  message.append("MIME-Version: 1.0\r");
          String boundary = "";
		  // The boundary token is a fixed prefix followed by hex of the day of week, day of month,
		  // month, year, the current time in milliseconds and a random long, ending in '\r'. The
		  // header line carries the token, and the separator gets "--" in front. Without
		  // enclosures boundary stays empty, so the later appends of it add nothing.
		  if (attachments.length > 0) {
			Calendar now = Calendar.getInstance();
			StringBuffer hexTime = new StringBuffer("jBltz=_")
			                               .append(Integer.toHexString(now.get(Calendar.DAY_OF_WEEK)))
										   .append(Integer.toHexString(now.get(Calendar.DAY_OF_MONTH)))
										   .append(Integer.toHexString(now.get(Calendar.MONTH)))
										   .append(Integer.toHexString(now.get(Calendar.YEAR)))
										   .append(Long.toHexString(now.getTime().getTime()))
										   .append(Long.toHexString(new Random().nextLong()))
										   .append('\r');
			message.append("Content-Type: multipart/mixed; boundary=")
			                         .append(hexTime)
									 .append('\r');
			boundary = new String(hexTime.insert(0, "--"));
		  }

		  // charset also encodes the subject later, so it must end up naming the body's actual
		  // encoding.
		  String charset = "ISO-8859-1";
		  // Send as Unicode forces a UTF-7 body whatever characters the text contains.
		  if (SendUnicodeMenu.getState()) {
			charset = "UTF-7";
			message.append(boundary).append("Content-Type: text/plain; charset=")
					  .append("UTF-7").append("\r\r")
					  .append(Encoding.encodeUTF7(msgtxt))
					  .append('\r');
		  } else {
			// Any character above 255 means ISO-8859-1 cannot carry the text, so an encoding is
			// asked for through a dialog. A null result ends the send with the window re-enabled.
			boolean needsUnicode = false;
			for (int i=0; i<msgtxt.length(); i++) {
			  if (msgtxt.charAt(i) > 255) {
				needsUnicode = true;
				break;
			  }
			}

			if (needsUnicode) {
			  /* the text needs a Unicode encoding */
			  charset = new Encoding.getEncoding(ComposeMessageWin.this, true).open();
			  if (charset == null) {
			    BMStatics.bm.ClearRecip(); // the recipients checked above are not kept
			    setEnabled(true);
				setCursor(BMStatics.DEFAULT_CURSOR);
				return;
			  } else {
			    message.append(boundary).append("Content-Type: text/plain; charset=").append(charset);
			    if (charset.equals("UTF-7")) {
				    message.append("\r\r").append(Encoding.encodeUTF7(msgtxt)).append('\r');
			    } else {
				    // USEQUOTEDPRINTABLE enables quoted-printable bodies unless plain text was
				    // chosen.
				    boolean QP = BMStatics.prefs[USEQUOTEDPRINTABLE].equals("1");
				    if (QP && !SendPlainTextMenu.getState()) {
					    if (QP) {
						    message.append("\rContent-Transfer-Encoding: quoted-printable\r")
							          .append("Content-Disposition: inline\r\r")
							          .append(Encoding.encodeQP(msgtxt, charset)).append('\r');
                        } else {
					        message.append("\r\r").append(boundary).append(msgtxt);
					    }
				    } else {
					    message.append("\rContent-Disposition: inline\r\r")
							      .append(Encoding.encodePlain(msgtxt, charset)).append('\r');
                    }
                }
			  }
			} else {
			  /* the text fits in ISO-8859-1 */
			  boolean QP = BMStatics.prefs[USEQUOTEDPRINTABLE].equals("1");
				// Text that fits in ISO-8859-1 is sent quoted-printable when the preference is on
				// and Plain Text is off. Otherwise it goes as an inline part encoded by
				// encodePlain.
				if (QP && !SendPlainTextMenu.getState()) {
					if (QP) {
						message.append(boundary).append("Content-Type: text/plain; charset=")
						          .append(charset).append("\rContent-Transfer-Encoding: quoted-printable\r")
						          .append("Content-Disposition: inline\r\r")
						          .append(Encoding.encodeQP(msgtxt, charset)).append('\r');
                    } else {
						message.append(boundary).append("Content-Type: text/plain; charset=")
						          .append(charset).append("\r\r").append(boundary).append(msgtxt);
				    }
				} else {
					message.append(boundary).append("Content-Type: text/plain; charset=")
						        .append(charset).append("\rContent-Disposition: inline\r\r")
						        .append(Encoding.encodePlain(msgtxt, charset)).append('\r');
                }
			}
		  }
			
		  // The signature, with its line breaks converted, follows the last body part.
		  if (signature != null) message.append('\r').append(signature.replace('\n', '\r'));

		  // Header settings go to the session before any body text: reply-to from preferences, the
		  // subject encoded with the body's charset, and the hide and receipt options.
		  BMStatics.bm.SetReplyTo(BMStatics.prefs[REPLYTO]);
          BMStatics.bm.SetMessageSubject(encodeMIMEHeader(Subject.getText(), charset));
          if (HIDE) BMStatics.bm.HideRecipients();
          if (RTRN) BMStatics.bm.RequestReturnReceipt();

          // A folder other than "None" is looked up by name in folderList, and its number is
          // passed to Audit. The same folder's list is refreshed after sending.
          boolean audit = !folder.getSelectedItem().equals("None");
          Folder auditFolder = null;
          int fnum = -1;
          if (audit) {
            String fold = folder.getSelectedItem();
            int i = 0;
            while (i<folderList.size() &&
                   !((Folder)folderList.elementAt(i)).name.equals(fold)) i++;
            auditFolder = (Folder)folderList.elementAt(i);
            fnum = auditFolder.number;
            BMStatics.bm.Audit(fnum);
          }

          // With enclosures, the buffer built so far goes to sendEnclosures on a new thread, and
          // pd.open shows progress. sent is read once open returns.
          if (attachments.length > 0) {
            ProgressDialog pd = new ProgressDialog(ComposeMessageWin.this);
            sendEnclosures s = new sendEnclosures(message, boundary, pd);
            Thread attached = new Thread(s, "Send Enclosures");
            attached.start();
            pd.open("Sending enclosures...");
            // The thread has reported a failure; the window stays, to be sent again.
            if (!s.sent) {
              BMStatics.bm.ClearAll();
              setEnabled(true);
              setCursor(BMStatics.DEFAULT_CURSOR);
              return;
            }
          } else {
              // Without enclosures boundary is empty, so the buffer is sent exactly as built.
              BMStatics.bm.SetMessageText(new String(message.append(boundary)));
              BMStatics.bm.SendMessage();
          }
          // After sending, the session is cleared and the window hidden. The Sent list, and the
          // audit folder's list if one was chosen, get summaries starting one past their old
          // message counts.
          BMStatics.bm.ClearAll();
          setVisible(false);
          Sent.addMessages(BMStatics.bm.FolderSummary(1, Sent.folder.messageCount+1, -1));
          if (audit)
            auditFolder.addMessages(BMStatics.bm.FolderSummary(fnum,
                                                               auditFolder.folder.messageCount+1,
                                                               -1));
          // A draft reopened from a snapshot has that file deleted once it is sent, then the
          // window is disposed.
          if (snapshot != null) deleteSnapshot();
          dispose();
        } catch (Exception x) {
            BMStatics.bm.handleException(this, x);
            if (!isVisible()) setVisible(true);
            setEnabled(true);
            setCursor(BMStatics.DEFAULT_CURSOR);
        }
    }
  }

  /**
   * Builds a text with a first line carrying the date, the To, Subject and shown CC/BCC headers, a
   * Date line and the body, then passes it with a file name to the superclass writer. When the
   * milliseconds part of now equals the one stored by the previous call, now is moved one second
   * ahead.
   */
  public void writeMessage(boolean makeSnapshot, boolean prompt) {
    Date today = new Date();
    if ((today.getTime()%1000) == lastTime)
          today = new Date(today.getTime()+1000);
    
	StringBuffer head =
	       (new SimpleDateFormat("EEE MMM dd H:mm:ss yyyy"))
		                       .format(today, new StringBuffer("From: ???@??? "),
                                      new FieldPosition(0))
		                       .append("\nTo: ").append(To.getText())
		                       .append("\nSubject: ").append(Subject.getText()).append('\n');
    // Cc and Bcc lines are written only while their rows are shown.
    if (CC) head.append("Cc: ").append(CCField.getText()).append('\n');
    if (BCC) head.append("Bcc: ").append(BCCField.getText()).append('\n');

	String msgtxt = new String((new SimpleDateFormat("EEE, MMM dd, h:mm a"))
		              .format(today, head.append("Date: "), new FieldPosition(0))
					  .append("\n\n").append(msg.getText()));

    // With makeSnapshot, the name is kept in snapshot, so later saves of this draft reuse it. On
    // Windows the name is PREFSDIR plus hex of the low 32 bits of the time plus ".snp". Elsewhere
    // it is PREFSDIR plus "Snapshot " and a formatted date and time. Without makeSnapshot, f stays
    // null.
    String f = null;
    if (makeSnapshot) {
      if (OS.isWindows()) {
        if (snapshot == null) snapshot =
                      new String(new StringBuffer(Preferences.PREFSDIR)
                            .append(Integer.toHexString((new Long(today.getTime())).intValue()))
                            .append(".snp"));
      } else {
        if (OS.isMacintosh()) {
          // On Macintosh, default file type and creator codes are set before the file is written.
          MRJFileUtils.setDefaultFileType(new MRJOSType("TEXT")); 
          MRJFileUtils.setDefaultFileCreator(new MRJOSType("Bltz"));
        }
        if (snapshot == null) {
		    snapshot =
			         new String((new SimpleDateFormat("M-d-yy h.m.s a"))
				                        .format(today, new StringBuffer(Preferences.PREFSDIR).append("Snapshot "),
                                               new FieldPosition(0)));
        }
      }
      f = snapshot;
    }
    writeMessage(msgtxt, f, prompt);
    // Stores the milliseconds part of the time used, for the comparison at the next call.
    lastTime = today.getTime()%1000;
  }

  /**
   * Prints a block that starts with "Printed on" and the current date in long date and short time
   * form in the default zone. It then gives From with the session's user name, To, the shown CC
   * and BCC, Subject and the body. insert(0, ...) puts the "Printed on" line ahead of From.
   */
  public void printMessage () {
    StringBuffer head = new StringBuffer("From: ").append(BMStatics.bm.username)
                                                  .append("\nTo: ").append(To.getText())
                                                  .append('\n');
    if (CC) head.append("CC: ").append(CCField.getText()).append('\n');
    if (BCC) head.append("BCC: ").append(BCCField.getText()).append('\n');
	DateFormat dftd = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
	dftd.setTimeZone(TimeZone.getDefault());
    super.printMessage(new String(head.insert(0, new StringBuffer("Printed on ")
                                                .append(dftd.format(new Date())).append("\n\n"))
						.append("Subject: ").append(Subject.getText()).append("\n\n")
						.append(msg.getText())));
  }
  
  public void focusGained(FocusEvent e) {
    // Only permanent focus changes update the flags. A gain in any of the five tracked fields also
    // enables Cut, Copy, Paste and Clear.
    if (!e.isTemporary()) {
      Object src = e.getSource();
      if (src == To) {
        ToGotFocus = true;
      } else if (src == Subject) {
          SubjectGotFocus = true;
      } else if (src == msg) {
          msgGotFocus = true;
      } else if (src == CCField) {
          CCGotFocus = true;
      } else if (src == BCCField) {
          BCCGotFocus = true;
      }
      Cut.setEnabled(true);
      Copy.setEnabled(true);
      Paste.setEnabled(true);
      Clear.setEnabled(true);
    }
  }
  
  public void focusLost(FocusEvent e) {
    // Clears the flag of the field that lost focus. The edit items are disabled only when no flag
    // is left set.
    if (!e.isTemporary()) {
      Object src = e.getSource();
      if (src == To) {
          ToGotFocus = false;
      } else if (src == Subject) {
          SubjectGotFocus = false;
      } else if (src == msg) {
          msgGotFocus = false;
      } else if (src == CCField) {
          CCGotFocus = false;
      } else if (src == BCCField) {
          BCCGotFocus = false;
      }
      if (!(ToGotFocus || SubjectGotFocus || msgGotFocus || CCGotFocus || BCCGotFocus)) {
        Cut.setEnabled(false);
        Copy.setEnabled(false);
        Paste.setEnabled(false);
        Clear.setEnabled(false);
      }
    }
  }

  public void itemStateChanged(ItemEvent e) {
    Object src = e.getSource();
    // A state equal to the current flag returns at once. Otherwise headRows moves by one and the
    // CC row is inserted at index 2, right after Subject, or removed. A new grid with the new row
    // count replaces the old one and the window is laid out again.
    if (src == CCMenu) {
      boolean stat = CCMenu.getState();
      if (CC == stat) return;
      CC = stat;
      if (stat) {
        headRows++;
        head.add(CCPanel, 2);
      } else {
          headRows--;
          head.remove(CCPanel);
      }
      head.setLayout(new GridLayout(headRows, 1, 5, 0));
      invalidate();
      validate();
    } else if (src == BCCMenu) {
      boolean stat = BCCMenu.getState();
      if (BCC == stat) return;
      BCC = stat;
      if (stat) {
        headRows++;
        // BCC goes at the last index, so the row order stays To, Subject, CC, BCC whichever row
        // was shown first.
        head.add(BCCPanel, headRows-1);
      } else {
          headRows--;
          head.remove(BCCPanel);
      }
      head.setLayout(new GridLayout(headRows, 1, 5, 0));
      invalidate();
      validate();
    } else if (src == HideRecipientsMenu) {
        // These items only record their state. sendMessage reads it when sending.
        HIDE = HideRecipientsMenu.getState();
        return;
    } else if (src == ReturnReceiptMenu) {
        RTRN = ReturnReceiptMenu.getState();
        return;
    } else if (src == folder) {
        if (folder.getSelectedItem().equals("-----------"))
          folder.select(folderList.size());
        return;
    } else if (src == SendUnicodeMenu) {
        // Plain Text and Unicode exclude each other: checking one unchecks the other.
        if (SendUnicodeMenu.getState()) SendPlainTextMenu.setState(false);
        return;
    } else if (src == SendPlainTextMenu) {
        if (SendPlainTextMenu.getState()) SendUnicodeMenu.setState(false);
        return;
    } else {
        super.itemStateChanged(e);
    }
  }
}
