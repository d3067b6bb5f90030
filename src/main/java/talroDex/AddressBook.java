/*
 * Shows a window listing mailing-list names of one kind, chosen by two radio buttons (Personal for
 * LOCALLIST, Group for GLOBALLIST), with buttons to create, open, remove or compose to the
 * selected list. Every reload goes through refreshLists, which reads the selected radio button and
 * rebuilds the list in refresh. Opening a list or pressing New makes a nested listWin editor for
 * its members. Save on an untitled list, or Save As, goes through SetList to the modal saveList
 * naming dialog, and each successful save calls back into refreshLists. setVisible keeps a
 * Window-menu item in step with whether the frame is shown.
 */
package talroDex;

import BMSP.BMConnection;
import BMSP.BMMailingList;
import BMSP.BMNotConnectedException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

public class AddressBook extends SearchableFrame implements BMStatics, ItemListener
{
  /**
   * Entry in ToolBar.WindowMenu that exists only while this frame is shown; choosing it brings the
   * frame to the front, and hiding the frame removes it and sets it back to null.
   */
  private MenuItem thisWindow;	
  private List GroupList;
  private Button New;
  private Button Open;
  private Button Remove;
  private Button Compose;
  private Button Import;
  private Button Export;
  private CheckboxGroup listTypes;
  private Checkbox Personal;
  private Checkbox Group;
  protected String[] codes;
  /**
   * Counter for naming new lists; it is incremented before use, so the first New gives
   * "Untitled-1".
   */
  private int numNews;
  /**
   * Only the most recently made editor is kept here, so setMailingListFont reaches that one editor
   * and no earlier ones.
   */
  listWin newWin;
  protected String listNames;
  protected Label heading;
  /**
   * Set after the first addNotify, so the inset adjustment runs once even if the peer is made
   * again.
   */
  boolean fComponentsAdjusted = false;
  /**
   * Static, so a font change applies to every editor built afterwards, since listWin reads it when
   * it builds its heading and text area.
   */
  static Font MAILING_LIST_FONT = new Font("DialogInput", Font.PLAIN, 11);


  public AddressBook()
  {
	super();
	
	setLayout(new GridBagLayout());
    setSize( 430, 270 );
    
    GroupList = new List(12);
    GroupList.setBounds(10, 10, 315, 219);
    {
    	GridBagConstraints gbc = new GridBagConstraints(); 
    	// The name list spans two columns and nine rows, and its .9 weights give it most of any
    	// extra space when the frame is resized.
    	gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2; gbc.gridheight = 9; 
    	gbc.weightx = .9; gbc.weighty = .9; 
    	gbc.anchor = GridBagConstraints.SOUTHEAST; gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(10, 10, 5, 0);
    	((GridBagLayout) getLayout()).setConstraints(GroupList, gbc);
    }
    add(GroupList);
    
    {
    	Panel buttonPanel = new Panel();
    	buttonPanel.setLayout(new GridBagLayout());
    	buttonPanel.setBounds(335, 18, 74, 234);
    	
    	GridBagConstraints gbc = new GridBagConstraints(); 
    	// The button column takes the third grid column with a small horizontal weight, and with
    	// fill NONE it keeps its preferred size, centred in its cell.
    	gbc.gridx = 2; gbc.gridy = 0; gbc.gridwidth = 1; gbc.gridheight = 9; 
    	gbc.weightx = .1; gbc.weighty = .9; 
    	gbc.anchor = GridBagConstraints.CENTER; gbc.fill = GridBagConstraints.NONE;
    	gbc.insets = new Insets(0, 0, 0, 10);
    	((GridBagLayout) getLayout()).setConstraints(buttonPanel, gbc);
    	add(buttonPanel); 

    	 New = new Button("New");
    	 New.setBounds(0, 40, 74, 20);
    	 GridBagConstraints gbc1 = new GridBagConstraints(); 
    	 gbc1.gridx = 0; gbc1.gridy = 1; 
    	 gbc1.fill = GridBagConstraints.HORIZONTAL; gbc1.insets = new Insets(5, 0, 6, 0); gbc1.ipadx = 4;
    	 ((GridBagLayout) buttonPanel.getLayout()).setConstraints(New, gbc1);
    	 buttonPanel.add(New);

         Open = new Button("Open");
  	     Open.setBounds(0, 71, 74, 20);
  	     // RELATIVE puts each following button in the row below the one added before it.
  	     gbc1.gridy = GridBagConstraints.RELATIVE;
 	     ((GridBagLayout) buttonPanel.getLayout()).setConstraints(Open, gbc1);
 	     buttonPanel.add(Open);

  	     Remove = new Button("Remove");
  	     Remove.setBounds(0, 102, 74, 20);
 	     ((GridBagLayout) buttonPanel.getLayout()).setConstraints(Remove, gbc1);
 	     buttonPanel.add(Remove);

 	     Compose = new Button("Compose");
 	     Compose.setBounds(0, 143, 74, 20);
 	     // Compose gets 15-pixel insets to set it apart from the list buttons; the smaller insets
 	     // are restored before Import.
 	     gbc1.insets = new Insets(15, 0, 15, 0); 
  	     ((GridBagLayout) buttonPanel.getLayout()).setConstraints(Compose, gbc1);
  	     buttonPanel.add(Compose);

  	     Import = new Button("Import...");
   	     Import.setEnabled(false);
   	     Import.setBounds(0, 183, 74, 20);
   	     gbc1.insets = new Insets(5, 0, 6, 0); 
   	     ((GridBagLayout) buttonPanel.getLayout()).setConstraints(Import, gbc1);
   	     buttonPanel.add(Import);
   	     Import.setEnabled(false);

   	     Export = new Button("Export...");
   	     Export.setEnabled(false);
     	 Export.setBounds(0, 214, 74, 20);
     	 gbc1.insets = new Insets(5, 0, 0, 0); 
    	 ((GridBagLayout) buttonPanel.getLayout()).setConstraints(Export, gbc1);
    	 buttonPanel.add(Export);
    	 Export.setEnabled(false);

    	 Label fillGap = new Label("");
    	 fillGap.setVisible(false);
    	 fillGap.setBounds(0, 0, 74, 35);
    	 // The hidden label is placed in row 0, above New, which sits in row 1.
    	 gbc1.gridy = 0; gbc1.anchor = GridBagConstraints.NORTHEAST; gbc1.fill = GridBagConstraints.BOTH; gbc1.insets = new Insets(0, 0, 0, 0);
    	 gbc1.ipady = 10;
    	 ((GridBagLayout) buttonPanel.getLayout()).setConstraints(fillGap, gbc1);
    	 buttonPanel.add(fillGap);
    }

    {
    	Panel radioPanel = new Panel();
    	radioPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 5));
    	radioPanel.setBounds(10, 235, 430, 20);

    	GridBagConstraints gbc = new GridBagConstraints(); 
    	// Row 10 sits below the nine rows used by the list and buttons, and width 3 spans all
    	// three columns.
    	gbc.gridx = 0; gbc.gridy = 10; gbc.gridwidth = 3; 
    	gbc.weightx = 1.0; gbc.weighty = .1; 
    	gbc.fill = GridBagConstraints.HORIZONTAL;
    	gbc.insets = new Insets(0, 0, 0, 0);
    	((GridBagLayout) getLayout()).setConstraints(radioPanel, gbc);
    	add(radioPanel);
 
	    listTypes = new CheckboxGroup();
	    	
	    // Personal starts selected, so the first open() loads the personal lists.
	    Personal = new Checkbox("Personal Lists", listTypes, true);
	    Personal.setBounds(-59, 5, 118, 25);
	    radioPanel.add(Personal);
	    
	    Group = new Checkbox("Group Lists", listTypes, false);
	    Group.setBounds(-50, 35, 100, 25);
	    radioPanel.add(Group);
    }
    
    setTitle("Address Book");
    
    // Event Listeners
    New.addActionListener(this);
    Remove.addActionListener(this);
    Open.addActionListener(this);
    Compose.addActionListener(this);
    
    // A List fires an action event on a double-click, so double-clicking a name ends up in the
    // Compose branch of actionPerformed.
    GroupList.addActionListener(this);
    Personal.addItemListener(this);
    Group.addItemListener(this);
  }								   
 
  /**
   * Reloads the lists of the selected type each time the window opens, then restores the saved
   * bounds or falls back to 100,100.
   */
  public void open()
  {
	refreshLists();
	
	// A null entry means no bounds were saved, and the frame then opens at 100,100 with its
	// constructor size.
	Rectangle bounds = Preferences.windowBounds[5];
	if( bounds != null ) setBounds(bounds); else setLocation(100, 100);
	setVisible( true );
  }

  /**
   * Returns null while the frame is hidden, so a hidden frame reports no position.
   */
  public java.awt.Rectangle getPosition()
  {
	if( isVisible() ) return super.getBounds();
	else return null;
  }
	
  /**
   * Rebuilds the list from the mailing lists returned for type. It hides the list during the
   * rebuild and shows it again on failure too, so the list is never left hidden. Because removeAll
   * runs first, a failure leaves the list empty or holding only the names added before the error.
   */
  public void refresh(int type) 
  {
    try 
    {
      GroupList.setVisible(false);
      GroupList.removeAll();
      BMMailingList[] mlists = bm.getLists(type);
      for( int i = 0; i < mlists.length; i++ ) GroupList.addItem(mlists[i].name);
      GroupList.setVisible(true);
    }
    catch( Exception e ){ GroupList.setVisible(true); bm.handleException( this, e ); }
  }

  public void setMailingListFont(Font font)
  {
	  MAILING_LIST_FONT = font;
      if (newWin != null) 
      {
      	newWin.heading.setFont(font);
        newWin.listMembers.setFont(font);
      }
  }
  
  public void setType(int type)
  {
	// Only personal lists can be created or removed here; for group lists New and Remove are
	// disabled while Open and Compose stay usable.
	boolean enableAdd = type == BMConnection.LOCALLIST;
	New.setEnabled(enableAdd);
	Remove.setEnabled(enableAdd);
	try
	{
		refresh(type);
	}
	catch (Exception e) { bm.handleException(this, e); }
  }

  /**
   * Showing a frame that is already visible only raises it, so no second menu item is added;
   * showing a hidden frame adds one entry titled with the current title. The null check on hide
   * keeps a second hide from removing an item that is already gone.
   */
  public void setVisible( boolean show )
  {
	if( show )
	{
		if( isVisible() ) super.toFront();
		else
		{		
			thisWindow = new MenuItem(getTitle());
			ToolBar.WindowMenu.add(thisWindow);
			thisWindow.addActionListener(this);
		}
	}
	else if( thisWindow != null )
	{		
		ToolBar.WindowMenu.remove(thisWindow);
		thisWindow = null;
	}
	super.setVisible(show);
  }
  
  public void addNotify() 
  {
	  // The size is read before the peer exists, while the insets are still unknown. The frame
	  // then grows by the insets so the content area keeps that size, and each child is shifted by
	  // the left and top insets. Example: 430x270 with insets left 4, right 4, top 22, bottom 4
	  // becomes 438x296.
	  Dimension size = getSize();
	  super.addNotify();
	  if (fComponentsAdjusted) return;
	  setSize(getInsets().left + getInsets().right + size.width, getInsets().top + getInsets().bottom + size.height);
	  // Adjust components according to Insets
	  Component components[] = getComponents();
	  for (int i = 0; i < components.length; i++) 
	  {
		 Point p = components[i].getLocation();
		 p.translate(getInsets().left, getInsets().top);
		 components[i].setLocation(p);
	  }
	  fComponentsAdjusted = true;
  }
   
  protected void findText(boolean isForwardOnRequest)
  {
	// A fresh find (meta-F) always asks for the text through search(this); a repeat (meta-G) asks
	// only if nothing has been searched for yet, and a null findTxt afterwards ends the find.
	if(isForwardOnRequest || findTxt == null)
	  search(this);
	if( findTxt == null ) return;
	
	// The spaces are added only on a fresh request and are stored back in findTxt, so repeats
	// search for the same padded text without padding it again.
	if( wholeWord && isForwardOnRequest ) findTxt = new String(new StringBuffer(" ").append(findTxt).append(' '));
    int[] Selections = GroupList.getSelectedIndexes();
	int start = 0;
 	// A fresh find starts at the first selected item, or at 0 with nothing selected; a repeat
 	// starts one past it, so the current match is not found again.
 	if( Selections.length > 0 ) start = Selections[0];
 	if( isForwardOnRequest == false ) start++;
 	String[] texts = GroupList.getItems();
 	if( texts.length < 0 ) return;
 	int index = -1;
    String txt = findTxt;
    if( matchCase == false ) txt = txt.toLowerCase();
   	// Scans every item once, wrapping past the end. Example: with 5 items and item 3 selected, a
   	// repeat starts at 4, and l runs 4, 0, 1, 2, 3. The loop stops when index equals l, which is
   	// right after a match.
   	for( int i = 0, l = 0; i < texts.length && index < l; i++ )
    {
      l = i + start;
      if( l >= texts.length ) l -= texts.length;
	  // Without matchCase both the item and the search text are lowercased, so case is ignored on
	  // both sides.
	  if( matchCase == false )
      {
    	String msg = texts[l].toLowerCase();
        if( msg.indexOf(txt, 0) >= 0 ) index = l;
      }
      else if( texts[l].indexOf(txt, 0) >= 0 ) index = l;
    } 
    // No match only beeps and leaves the selection as it was; a match replaces the whole selection
    // with the found item.
    if( index < 0 ) { getToolkit().beep(); return; }
    for( int i = 0; i < Selections.length; i++ ) GroupList.deselect(Selections[i]);
    GroupList.select(index); 
  } 
 
  public void actionPerformed( ActionEvent ae )
  {
    Object source = ae.getSource();
    if( source == New )
    {
      numNews++;
	  newWin = new listWin( this, new StringBuffer("Untitled-").append(numNews).toString(), this );
    }
    else if( source == thisWindow ) super.toFront();
    else
    {
      // Every branch after this point needs a selected, non-empty name, so Remove, Open, Compose
      // and double-click do nothing with no selection.
      String list = GroupList.getSelectedItem();
      if( list != null && list.equals("") == false )
      {
    	if( source == Remove ) removeList(list);
    	else if( source == Open ) openList(list);
        else
	  	{
	      // Reached for the Compose button and for a double-click on the list, which both start a
	      // message addressed to the selected list.
	      new ComposeMessageWin(list);
	    }
      }
    }
  }
  
  public void keyTyped(KeyEvent event)
  {
    // Only meta-key combinations are handled here; keys typed without meta are ignored.
    if( event.isMetaDown() )
    {
      char ch = event.getKeyChar();
      if( ch == 'f' ) findText(true);
      else if( ch == 'g' ) findText(false);
      else if( ch == 'w' ) setVisible(false);
      else super.keyTyped(event);
    }
  }
	
  public void SetList( Frame parent, String name, String list )
  {
	// saveList is modal, so this call blocks until the naming dialog is closed.
	new saveList( this, parent, name, list );
  }

  public void refreshLists()
  {
	Checkbox selected = listTypes.getSelectedCheckbox();
    
	try
	{
	  // Any state other than Personal selected, including none, loads the group lists.
	  if (selected == Personal) refresh(BMConnection.LOCALLIST);
	  else refresh(BMConnection.GLOBALLIST);
	}
	catch( Exception e ){ bm.handleException( this, e ); }
  }

  public void removeList( String name )
  {
	try 
    { 
	  bm.RemoveList( name ); 
	}
	catch( Exception e ){ bm.handleException(this, e); }
	// The list is reloaded even when the removal failed, so it shows what the connection holds at
	// that point.
	refreshLists();
  }

  public void openList( String name )
  {
	try
	{
      // A lost connection goes to the shared handler, and any other failure is reported as "Access
      // Denied." whatever its cause.
      newWin = new listWin(this, name, this, bm.getMailingList(name));
	}
	catch( BMNotConnectedException btce ){ bm.handleException(this, btce); }
    catch( Exception e ){ new Error(this, "Access Denied."); }
  }

  public void itemStateChanged( ItemEvent event )
  {
    Object source = event.getSource();

    if( source == Personal ) setType(BMConnection.LOCALLIST);
    else if( source == Group ) setType(BMConnection.GLOBALLIST);
  }

  /**
   * Editor for the members of one list, entered as free text, with buttons to check the addresses
   * or save them. Its title must keep the "Personal List: " prefix, because both save actions read
   * the list name from the text after ": ".
   */
  private static final class listWin extends ClosableFrame
  {
    private AddressBook owner;
    private Button Check;
    private Button saveAs;
    private Button Save;
    private TextArea listMembers;
    private Label heading;
		
    public listWin(AddressBook parent, String name, AddressBook th)
    {
	  owner = parent;
      setLayout(new BorderLayout(10, 0));
      Panel p = new Panel( new FlowLayout(FlowLayout.RIGHT, 10, 7) );
      p.setBounds( 0, 136, 320, 34 );
      add( "South", p );

      Check = new Button("Check...");
      Check.setBounds( 97, 7, 58, 20 );
      p.add(Check);
	  
      saveAs = new Button("Save As...");
      saveAs.setBounds( 165, 7, 69, 20 );
      p.add( saveAs );
	
      Save = new Button("    Save    ");
	  Save.setBounds( 244, 7, 66, 20 );
      p.add(Save);
    	
      heading = new Label("    Enter the member(s) of the mailing list:");
      heading.setBounds(0, 0, 320, 21);
      heading.setFont(MAILING_LIST_FONT);
      add("North", heading);

      listMembers = new TextArea("", 12, 45, TextArea.SCROLLBARS_VERTICAL_ONLY);
      listMembers.setBounds(24, 21, 272, 114);
      listMembers.setFont(MAILING_LIST_FONT);
      add("Center", listMembers);

      Label spacer = new Label(" ");
      spacer.setBounds(0, 21, 14, 115);
      add("West", spacer);
      Label spacer2 = new Label(" ");
      spacer2.setBounds(306, 21, 14, 115);
      add("East", spacer2);
      
      setTitle(new StringBuffer("Personal List: ").append(name).toString());
      // Event Handling
      Check.addActionListener(this);
      saveAs.addActionListener(this);
      Save.addActionListener(this);
		
      pack();
      setVisible(true);
    }

    public listWin(AddressBook parent, String name, AddressBook th, String text)
    {
	  // The three-argument constructor already shows the window, so the members are filled in
	  // after it appears.
	  this( parent, name, th );
	  listMembers.setText(text);
    }

    public void windowClosing( WindowEvent event )
    {
      setVisible(false);
      dispose();
    }

    public final void close()
    {
      setVisible(false);
      dispose();
    }

    void setMailingListFont(Font font)
    {
      heading.setFont(font);
      listMembers.setFont(font);
    }
 
    public void actionPerformed( ActionEvent event )
    {
      Object source = event.getSource();
      
      if( source == saveAs ) saveAs_ActionPerformed();
      else if( source == Save ) Save_ActionPerformed();
      else if( source == Check ) check();
    }
    
    void check()
    {
      // Newlines become commas, so a member on each line and members split by commas parse the
      // same way.
      char[] c = listMembers.getText().replace('\n', ',').trim().toCharArray();
      int cend = c.length, cstart = 0;
      Vector addr = new Vector();
      int end = 0;
      boolean newStart = true;
      StringBuffer mailingList = new StringBuffer();
      // Each pass skips leading blanks, then scans to the next comma, '(' or '<'. A bracketed run
      // is skipped up to its closing ')' or '>', and only the text before it is kept in
      // mailingList. Example: "joe@x (Joe)" keeps "joe@x " and drops "(Joe)".
      while (cstart < cend) 
      {
        while (cstart < cend && (c[cstart] == ' ' || c[cstart] == '\t')) cstart++;  // Find first non-whitespace character
        int pos = cstart;
        while (pos < cend) 
        {
          end = pos;
          // If comma, a new address starts after it
          if (c[end] == ',') { newStart = true; break; }
          // If left angle bracket, address is enclosed in angle brackets
          else if (c[end] == '<') { newStart = false; while (end < cend && c[end] != '>') end++; break; }
          // If left paren, address is enclosed in parens
          else if (c[end] == '(') { newStart = false; while (end < cend && c[end] != ')') end++; break; }
          pos++;
        }
        if (end < cend) 
        {
          // A comma ends the address, which is the text held so far plus the text up to the comma.
          // After a bracket the text is only held, and the address is ended by the next comma or
          // by the end of the members.
          if (newStart) 
          { 
            addr.addElement(new String(mailingList.append(new String(c, cstart, pos - cstart)))); 
            mailingList = new StringBuffer(); 
          }
		  else mailingList.append(new String(c, cstart, pos - cstart)); 
        }
        else addr.addElement(new String(mailingList.append(new String(c, cstart, pos - cstart))));
        cstart = end + 1;
      }
      // text still held when the members end is the last address
      if (mailingList.length() > 0) addr.addElement(new String(mailingList));
      String[] list = new String[addr.size()];
      addr.copyInto(list);
      new checkRecipients(this, list, false);
    }
    
    void saveAs_ActionPerformed()
    {
	  String title = getTitle();
	  // Takes the list name from after ": " in the title; for "Personal List: Friends" the name is
	  // "Friends".
	  String name = title.substring(title.indexOf(": ", 0) + 2, title.length());
      owner.SetList(this, name, listMembers.getText());
      // Because saveList is modal, SetList returns only after the naming dialog closes, so the
      // editor closes after the dialog, whether it was confirmed or cancelled.
      setVisible(false);
      dispose();
    }

    void Save_ActionPerformed()
    {
	  String title = getTitle();
	  String name = title.substring(title.indexOf(": ", 0) + 2, title.length());
	  // An untitled list has no name to save under yet, so it goes to the naming dialog instead of
	  // being saved directly.
	  if( name.startsWith("Untitled") )
	  {
		owner.SetList( this, name, listMembers.getText() );
      }
      else
      {
        try
        {
          // Each newline becomes '\r', and one more '\r' ends the last member.
          bm.setMailingList(name, listMembers.getText().replace('\n', '\r').concat("\r"));
        }
        // on failure the window stays open with its unsaved members
        catch(Exception e){ bm.handleException(this, e); return; }
        owner.refreshLists();
      }
      setVisible(false);
      dispose();
    }
  }  // end Window

  /**
   * Modal dialog that asks for a name and saves the members it was given under that name. It is
   * centred on the frame that owns it.
   */
  private static final class saveList extends Dialog implements ActionListener
  {
    private AddressBook owner;
    TextField name;
    Button OK;
    protected String list;
    boolean fComponentsAdjusted = false;
	
    public saveList(AddressBook parent, Frame frame, String listName, String members)
    {
      super(frame, true);
      owner = parent;
      setLayout( new BorderLayout(10, 7) );
      setVisible(false);
      name = new TextField(listName);
      name.setBounds( 0, 30, 200, 20 );
      add("Center", name);
      Panel p = new Panel();
      p.setLayout( new FlowLayout(FlowLayout.RIGHT, 10, 7) );
      p.setBounds(0, 55, 298, 34);
      add("South", p);
      Button cancel = new Button("Cancel");
      cancel.setBounds(169, 7, 54, 20);
      p.add(cancel);
      OK = new Button("OK");
      OK.setBounds(233, 7, 55, 20);
      p.add(OK);
      Label label = new Label("   Enter a name for this personal mailing list:");
	  label.setBounds(0, 0, 298, 25);
      add("North", label);
      setTitle("Name List");
      cancel.addActionListener(this);
      OK.addActionListener(this);
      // Under Motif the dialog is made resizable, and a Freezer built from the packed size is
      // attached as a component listener.
      boolean motif = ToolBar.isMotif;
      setResizable(motif);
      pack();
      if (motif)
      {
	     addComponentListener( new Freezer(getSize()) );
      }
      // The members must be stored before setVisible(true), because showing a modal dialog blocks
      // and the OK handler reads them while it is open.
      list = members;
      setVisible(true);
    }

    public void close()
    {
      setVisible(false);
      dispose();
    }

    public void addNotify() 
    {
	  // Same inset adjustment as in AddressBook: the packed size grows by the insets, and each
	  // child moves right and down by the left and top insets, once.
	  Dimension size = getSize();
	  super.addNotify();
	  if (fComponentsAdjusted) return;
	  setSize(getInsets().left + getInsets().right + size.width, getInsets().top + getInsets().bottom + size.height);
	  // Adjust components according to Insets
	  Component components[] = getComponents();
	  for (int i = 0; i < components.length; i++) 
	  {
		 Point p = components[i].getLocation();
		 p.translate(getInsets().left, getInsets().top);
		 components[i].setLocation(p);
	  }
	  fComponentsAdjusted = true;
    }
    
    public void setVisible(boolean show)
    {
	  if( show )
	  {
	    Rectangle b = getParent().getBounds();
	    Rectangle r = getBounds();
	    // Centres the dialog on its owner. Example: an owner at 100,100 sized 500x300 and a
	    // 300x100 dialog gives 200,200.
	    setLocation(b.x + (b.width - r.width) / 2, b.y + (b.height - r.height) / 2);
	  }
	  super.setVisible(show);
    }
    
    public void actionPerformed(ActionEvent event)
    {
      if (event.getSource() == OK)
      {
        try
        {
          // Saved under whatever name is typed, with each newline turned into '\r'.
          bm.setMailingList(name.getText(), list.replace('\n', '\r'));
        }
        catch(BMNotConnectedException btc){ bm.handleException((Frame) getParent(), btc); }
        catch(Exception e){ new Error((Frame) getParent(), e.getMessage()); return; }
        
        owner.refreshLists();
      }
      setVisible(false);
      dispose();
    }
  }
}
