/*
 * Shows a window for searching a directory server by name and listing the matching entries in a
 * table. The constructor lays out the site choice, name field, status line and result list. open
 * shows the window and calls refresh, which connects to the selected site's server, works out
 * which fields it supports and rebuilds the table columns. doLookup queries over that connection,
 * so refresh must have run before any lookup. Changing the site reconnects through refresh, and
 * double-clicking a row opens a message window addressed to the entry's hidden first column.
 */
package talroDex;

import BMSP.BMConnection;

import DND.DNDConnection;
import DND.DNDLookupReply;

import java.awt.AWTEventMulticaster;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

/** Window for look up of a name in a DNDServer.
 */

public class LookUp extends ClosableFrame implements BMStatics, ItemListener {
  /**
   * Text shown in place of a value in the last result column when that value ends with the site's
   * mail host name.
   */
  private static final String BM = "BlitzMail";
  // instance vars
  private MenuItem thisWindow;
  private String uid;
  /**
   * Requested directory fields. refresh replaces this default with the site's configured fields,
   * drops those the server rejects and puts EMAIL in front.
   */
  private String fields[] = { "NAME", "NICKNAME", "DEPTCLASS",
			      "HINMANADDR", "PHONE", "EMAIL" };
  private String bmHostName;
  /**
   * Server host for each site, in the same order as the entries of Site, so one selected index
   * picks both.
   */
  private String serverList[];
  /**
   * Connection opened by refresh and used by doLookup; each refresh replaces it.
   */
  private DNDConnection dnd;
  private Choice Site;
  private Button Lookup;
  private TextField Name;
  private Label Status;
  private MultiList Matches;

  LookUp () {
    int n;

    setLayout(new GridBagLayout());

    this.uid = new StringBuffer("#").append(bm.UID).toString();
    // Site
    Label siteLbl = new Label("Site:   ");
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0; gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(10, 10, 0, 0);
    ((GridBagLayout)getLayout()).setConstraints(siteLbl, gbc);
    add(siteLbl);
    Site = new Choice();
    // Each configuration adds one site entry and one server host at the same index, so this order
    // fixes what getSelectedIndex means in refresh.
    Vector configs = Preferences.DNDConfigs;
    n = configs.size();
    serverList = new String[n];
    for (int i = 0; i < n; i++) {
      Configuration cfg = (Configuration)configs.elementAt(i);
      Site.add(cfg.site);
      serverList[i] = cfg.dndServer;
    }
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.insets = new Insets(0, 0, 0, 0);
    ((GridBagLayout)getLayout()).setConstraints(Site, gbc);
    add(Site);

    // Name
    Label lbl = new Label ("Name:  ");
    gbc.gridx = 0; gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.insets = new Insets(0, 10, 0, 0);
    ((GridBagLayout)getLayout()).setConstraints(lbl, gbc);
    add (lbl);
    Name = new TextField(30);
    gbc.gridx = 1;
    gbc.gridwidth = 4;
    gbc.weightx = 0.67;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(0, 0, 0, 0);
    ((GridBagLayout)getLayout()).setConstraints(Name, gbc);
    add (Name);

    Lookup = new Button("Look Up");
    gbc.gridx = 5;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets = new Insets(0, 10, 0, 10);
    ((GridBagLayout)getLayout()).setConstraints(Lookup, gbc);
    add(Lookup);

    // Status
    Label statusLbl = new Label ("Status: ");
    gbc.gridx = 0; gbc.gridy = 2;
    gbc.weightx = 0.0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 10, 0, 0);
    ((GridBagLayout)getLayout()).setConstraints(statusLbl, gbc);
    add (statusLbl);
    Status = new Label ("     ");
    gbc.gridx = 1;
    gbc.gridwidth = 5;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(0, 0, 0, 0);
    ((GridBagLayout)getLayout()).setConstraints(Status, gbc);
    add (Status);

    Matches = new MultiList(new Font("SansSerif", Font.PLAIN, 9));
    // Sorting is switched off so rows keep the order they were set in.
    if (Matches.allowSorting) Matches.allowSorting = false;
    if (Matches.allowDragging) {
      Matches.msgDragging = false;
      Matches.allowDragging = false;
    }
    gbc.gridx = 0; gbc.gridy = 3;
    gbc.gridheight = 6; gbc.gridwidth = 6;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1.0; gbc.weighty = 0.6;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets = new Insets(0, 10, 0, 10);
    ((GridBagLayout)getLayout()).setConstraints(Matches, gbc);
    add (Matches);

    Label fyiLbl = new Label("Double-click on a name to compose a message to that person.");
    fyiLbl.setFont(new Font("SansSerif", Font.PLAIN, 9));
    gbc.gridx = 0; gbc.gridy = 9;
    gbc.gridheight = 1;
    gbc.gridwidth = 6;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(0, 10, 0, 10);
    ((GridBagLayout)getLayout()).setConstraints(fyiLbl, gbc);
    add (fyiLbl);

    // Event hookup
    Lookup.addActionListener(this);
    Name.addActionListener(this);
    // MultiList keeps its listener in a public field, so this window is chained onto it with the
    // multicaster. actionPerformed then sees double-clicks with Matches as the source.
    Matches.actionListener = AWTEventMulticaster.add(Matches.actionListener, this);
    Site.addItemListener(this);

    setTitle("Look up a Name");
    this.pack();
  }

  public void open () {
    // Saved bounds are restored when there are any, else a fixed spot is used. refresh runs after
    // showing so the connection and columns match the selected site.
    Rectangle r = Preferences.windowBounds[8];

    if (r != null) this.setBounds(r);
    else this.setLocation(100, 100);

    this.setVisible(true);
    refresh();
  }

  public Rectangle getPosition () {
    // Returns null while hidden, so a caller gets bounds only for a showing window.
    if (isVisible()) {
      return super.getBounds();
    } else {
      return null;
    }
  }

  public void setVisible (boolean yes) {
    if (yes) {
      // A Window menu entry exists only while the window is visible. Choosing it reaches
      // actionPerformed, which brings the window to the front.
      thisWindow = new MenuItem(this.getTitle());
      ToolBar.WindowMenu.add(thisWindow);

      // in Open Windows section
      thisWindow.addActionListener(this);
    } else if (thisWindow!=null) {
      ToolBar.WindowMenu.remove(thisWindow);
      thisWindow = null;
    }
    super.setVisible(yes);
  }

  void refresh () {
    this.setCursor(BMStatics.WAIT_CURSOR);
    Status.setText("Checking Fields...");

    int whichSite = Site.getSelectedIndex();
    Configuration config = (Configuration)Preferences.DNDConfigs.elementAt(whichSite);
    // The port is kept as text in the configuration and parsed here.
    int port = Integer.parseInt(config.dndPort);
    String fieldNames[] = config.fieldNames;
    fields = config.dndFields;
    bmHostName = config.bmHostName;

    // A new connection is opened on every refresh, that is on every open and every site change;
    // doLookup uses it. The previous one is closed first.
    if (dnd != null) try { dnd.disconnect(); } catch (Exception e) { }
    dnd = new DNDConnection(serverList[whichSite], port, 
			    BMConnection.DEBUG /*debug flag*/);
    try {
      int n;

      dnd.connect();
      // Test if new or old DNDServer; on 501 check each field separately.
      if (dnd.FieldInfo(fields).code==DNDConnection.UNKNOWNFIELDERR) {
	// The server rejected the whole list with 501, so each field is probed alone. A field that
	// fails is dropped, and the display name at the same index is set to null. fieldNames is
	// config.fieldNames itself, so that name stays null for later refreshes of this site. Names
	// and fields must be parallel arrays.
	String fldcpy[] = new String[fields.length];
	n=0;
	for (int i=0; i<fields.length; i++) {
	  if (dnd.FieldInfo(fields[i]).code==0) fldcpy[n++] = fields[i];
          else fieldNames[i] = null;
	}
	fields = new String[n];
	System.arraycopy(fldcpy, 0, fields, 0, n);
      }

      // EMAIL goes into column 0, which is given zero width
      n = fields.length;
      String displayHeaders[] = new String[n+1];
      // n is compared before it is incremented. Fewer fields than names means some were dropped,
      // so the remaining non-null names are packed from index 1 in order; otherwise all names are
      // copied. Either way n ends as fields.length+1. Example: six names and one field rejected
      // give five fields, six headers with names in 1..5, and n=6.
      if (n++<fieldNames.length) {
	int h=1;
	for (int i=0; i<fieldNames.length; i++) {
	  if (fieldNames[i]!=null) {
	    displayHeaders[h++] = fieldNames[i];
	  }
	}
      } else {
	System.arraycopy(fieldNames, 0, displayHeaders, 1, fieldNames.length);
      }

      // Fields shift right by one so index 0 holds EMAIL, matching the blank header at
      // displayHeaders[0]. Result column k then lines up with header k.
      String allFields[] = new String[n];
      System.arraycopy(fields, 0, allFields, 1, fields.length);
      fields = allFields;
      fields[0] = "EMAIL";
      int colsizes[];

      // The table is rebuilt only when the column count changes. A redraw is either forced now or
      // flagged for when redrawing resumes.
      if (n!=Matches.headings.length) {
	Matches.internalCreateColumns(0);
	Matches.resizeHeadings(n);
	Matches.forceColumnSizeRecalc = true;
	if (!Matches.isSuppressRedraw) {
	  Matches.forceRedraw = true;
	  Matches.repaint();
	} else {
	  Matches.redrawWasSupressed = true;
	}
      }
      colsizes = new int[displayHeaders.length];
      // Column 0 gets width 0 so the address used for composing stays hidden. The others start at
      // 50, and only columns from 1 on can be resized.
      colsizes[0] = 0;
      for (n=1; n<colsizes.length; n++) {
	colsizes[n] = 50;
      }
      Matches.setColumnSizes(colsizes);
      Matches.setFirstResizableColumn(1);
      Matches.setHeadings(displayHeaders);
      // A synthetic resize event makes the list lay out its new columns.
      Matches.dispatchEvent(new ComponentEvent(Matches, ComponentEvent.COMPONENT_RESIZED));

      Status.setText("");

    } catch (Exception e) {
      Status.setText(new StringBuffer("Error: ").append(e.getMessage()).toString());
    }

    this.setCursor(BMStatics.DEFAULT_CURSOR);
  }

  public void actionPerformed(ActionEvent a) {
    Object source = a.getSource();
    
    if (source==Lookup || source==Name) {
      doLookup();
    } else if (source==Matches) { // double-clicked on row of Matches
      // Column 0 holds the EMAIL value, which is the address the message is composed to.
      String address = Matches.getCellText(Matches.getSelectedRow(), 0);
      new ComposeMessageWin(address);
    } else if (source==thisWindow) {
      this.toFront();
    }
  }

  /** Look up a name, opening the window if it is not showing. */
  public void LookUpName (String partialName) {
    // The text is set first. If the window isn't showing, open runs refresh to make the connection
    // that doLookup needs.
    Name.setText(partialName);
    if (!isShowing()) {
      open();
    }
    Name.selectAll();
    doLookup();
  }

  private void doLookup () {
    Matches.clear();

    String lookupName = Name.getText().trim();
    // A trimmed name of one character or less is refused with a beep and no query.
    if (lookupName.length()>1) {
      this.setCursor(BMStatics.WAIT_CURSOR);

      Status.setText("Parsing Name...");
      // An address is turned into a name: the part before '@' (after any '<') with dots as
      // spaces, so "a.b@x" and a sender's "A B <a.b@x>" become "a b".
      int i = lookupName.indexOf('@', 0);
      if (i>=0) {
	// With no '<' before the '@', lastIndexOf returns -1 and the start is 0. Example: "a.b@x"
	// gives i=3, substring "a.b", then "a b".
	lookupName = lookupName.substring(lookupName.lastIndexOf('<', i) + 1, i).replace('.', ' ');
	Name.setText(lookupName);
	Name.selectAll();
      }

      Status.setText("Searching...");

      try {
	int n;
	DNDLookupReply answer = dnd.Lookup(lookupName, fields);
	// A single row reports Ok whatever the code; otherwise the code picks the message. Any other
	// code shows the server's text and returns early, resetting the cursor itself because the end
	// of the method is skipped.
	if (answer.code==DNDConnection.NOSUCHUSER) {
	  Status.setText("No matches were found.");
	} else {
	  if (answer.values.length==1) {
	    Status.setText("Ok.");
	  } else if (answer.code==DNDConnection.OKOTHERMATCHES) {
	    Status.setText("Too many matches - only some are shown.");
	  } else if (answer.code==0 || answer.code==DNDConnection.OKDONE) {
	    Status.setText(new String(new StringBuffer("More than one names matches ").append(lookupName).append('.')));
          } else {
	    Status.setText(answer.text);
	    this.setCursor(BMStatics.DEFAULT_CURSOR);
	    return;
	  }

	  String addrList[][] = answer.values;
	  // n is the last column index, taken from the first row. Values in that column ending with
	  // the site's mail host are shown as BM.
	  n=addrList[0].length-1;
	  for (int j=0; j<addrList.length; j++) {
            // substitute BlitzMail address with "BlitzMail"
	    if (addrList[j][n].endsWith(bmHostName)) addrList[j][n]=BM;
	  }
	  Matches.setListItems(addrList);
	}

      } catch (Exception e) {
	Status.setText(new StringBuffer("Error: ").append(e.getMessage()).toString());
      }
      // The name is selected again so typing a new name replaces it.
      Name.selectAll();
      this.setCursor(BMStatics.DEFAULT_CURSOR);

    } else {
      getToolkit().beep();
      Status.setText("Need at least one multi-letter word to match.");
    }
  }

  public void itemStateChanged (ItemEvent e) {
    // A new site means a new server and field set, so refresh reconnects and rebuilds the columns.
    refresh();
  }
}
