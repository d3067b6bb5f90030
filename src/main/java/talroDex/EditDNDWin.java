/*
 * Shows a modal dialog for editing the current user's entry in a DND directory. The constructor
 * opens a DNDConnection, looks up the record by "#" plus bm.UID, and builds a labelled control for
 * each recognised attribute. The text and item listeners set one flag per attribute. When OK is
 * pressed, OK_ActionPerformed reads those flags and sends only the changed attributes through the
 * same connection. The nested password dialog reaches that open connection and uid through its
 * reference to this dialog. Cancel, OK and a failed lookup all end in close(), which disconnects
 * before disposing.
 */
package talroDex;

import BMSP.BMConnection;

import DND.DNDConnection;
import DND.DNDLookupReply;
import DND.DNDServerReply;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * The dialog is its own listener for text, item and action events, so each handler tells its
 * sources apart by comparing e.getSource() with the component fields.
 */
public class EditDNDWin extends Dialog implements BMStatics,TextListener,ActionListener,ItemListener
{   private DNDConnection dnd;
    /**
     * Only textValueChanged and itemStateChanged set these flags, and OK_ActionPerformed reads
     * them to decide which attributes to write.
     */
    private boolean nickChanged = false,
    	       HBChanged = false,
    	       phoneChanged = false,
    	       urlChanged = false,
    	       hostChanged = false;
	/**
	 * Starts as the shared DNDConnection.dndFields array. The constructor may point this at a new,
	 * trimmed array, but it never writes into the shared one. OK_ActionPerformed also sizes its
	 * scratch arrays from this length.
	 */
	private String[] dndFields = DNDConnection.dndFields;
	private String uid,
    	           	   email;  // email username up to and including the '@'

	/**
	 * Makes Blitz, Paper and Other mutually exclusive. Other is the only choice whose address
	 * comes from the Host text field.
	 */
	private CheckboxGroup emailaddr;
    private Checkbox Blitz,
    				 Paper,
    				 Other;
	private TextField Nicks,
    	              HB,
    	              Phone,
    	              URL,
    	              Host;
    private Button   ChangePw,
    	             OK;
  	/**
  	 * Set once addNotify has shifted the components by the window insets, so a later addNotify
  	 * does not shift them a second time.
  	 */
  	boolean fComponentsAdjusted = false;

	/**
	 * The connection opened here stays open for the life of the dialog, because both OK and the
	 * password dialog use it. The grid rows are: 0 title, 1 full name, 2 nicknames, 3 to 5 mail
	 * choices, 6 department/class, 7 paper mailbox and phone, 8 URL, 9 buttons.
	 */
	public EditDNDWin(Frame parent)   // DND edit window
	{   super(parent,true);
	    DNDLookupReply reply= null;
		String str;
	    GridBagConstraints gridBagConstraints1;
		setLayout(new GridBagLayout());
	    setVisible(false);
	    setSize(375,289);
	    Label l = new Label (bm.username);
	    gridBagConstraints1 = new GridBagConstraints();
	    gridBagConstraints1.gridx = 2;
	    gridBagConstraints1.gridy = 1;
	    gridBagConstraints1.gridwidth = 3;
	    gridBagConstraints1.anchor = GridBagConstraints.WEST;
	    gridBagConstraints1.fill = GridBagConstraints.NONE;
	    gridBagConstraints1.insets = new Insets (0,0,0,0);
	    ((GridBagLayout)getLayout()).setConstraints(l,gridBagConstraints1);
	    add(l);
	    // The '#' prefix forms the key passed to Lookup, Change and ChangePassword.
	    uid = "#" + bm.UID;
	    /** Fetch DND entry **/
	    dnd = new DNDConnection(bm.dndServer,bm.dndPort,BMConnection.DEBUG);
	    // If connect, FieldInfo or Lookup throws, the error is reported and close() disconnects
	    // and disposes. The constructor then returns before any field rows are built and before
	    // setVisible(true).
	    try
	    {   dnd.connect();
			// if the field list is rejected, trim out attributes for which
			// FieldInfo returns an error
	        if (dnd.FieldInfo(dndFields).code == DNDConnection.UNKNOWNFIELDERR)
	        {   String[] tmp = new String[dndFields.length];
	            // Each attribute is asked about on its own, and j counts those answering code 0.
	            // For example, with five fields where one is rejected, j ends at 4 and the first 4
	            // slots of tmp are kept in their original order.
	            int i,j;
	            for (i = j = 0; i < dndFields.length; i++)
	            	if (dnd.FieldInfo(dndFields[i]).code == 0)
	            		tmp[j++] = dndFields[i];
	           	// Copying into an array of exactly j entries keeps the later loop over reply
	           	// values and the OK arrays in step with the fields actually requested.
	           	dndFields = new String[j];
				System.arraycopy(tmp,0,dndFields,0,j);
	        }
			reply = dnd.Lookup(uid,dndFields);
	    }
	    catch (Exception e)
	    {   bm.handleException(parent,e);
	        // no entry to show: release the connection and go away
	        close();
	        return; }

		// Column i of reply.values[0] matches dndFields[i], because Lookup was given this same
		// array. Attributes not named in the branches below are fetched but get no control.
		for(int i = 0; i < dndFields.length; i++)  //populate with info from fields
		{   str = reply.values[0][i];	//assume only one user -> one record
			// This is the four-character text "null" sent back by the server, not a Java null, and
			// it is shown as an empty field.
			if (str.equals("null"))
			    str = "";  // kill dndism
			if (dndFields[i].equals("NICKNAME"))
			{	Label l2 = new Label ("Nicknames:");
	    		gridBagConstraints1 = new GridBagConstraints();
	    		gridBagConstraints1.gridx = 0;
	    		gridBagConstraints1.gridy = 2;
	    		gridBagConstraints1.gridwidth = 2;
	    		gridBagConstraints1.anchor = GridBagConstraints.WEST;
	    		gridBagConstraints1.fill = gridBagConstraints1.NONE;
	    		gridBagConstraints1.insets = new Insets (0,5,5,0);
	    		((GridBagLayout)getLayout()).setConstraints(l2,gridBagConstraints1);
	    		add(l2);
				Nicks = new TextField(str);
	    		// The same constraints object is reused with gridy still 2.
	    		// GridBagLayout.setConstraints stores a copy, so changing the object afterwards
	    		// does not move Nicks's label.
	    		gridBagConstraints1.gridx = 2;
	    		gridBagConstraints1.gridwidth = 5;
	    		gridBagConstraints1.fill = gridBagConstraints1.HORIZONTAL;
	    		gridBagConstraints1.insets = new Insets(0,0,0,5);
	    		((GridBagLayout)getLayout()).setConstraints(Nicks,gridBagConstraints1);
	    		add(Nicks);
				Nicks.addTextListener(this);
			}
			else if (dndFields[i].equals("HINMANADDR"))
			{	HB = new TextField(str);
	    		gridBagConstraints1 = new GridBagConstraints();
	    		gridBagConstraints1.gridx = 2;
	    		gridBagConstraints1.gridy = 7;
	    		gridBagConstraints1.anchor = GridBagConstraints.WEST;
	    		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
	    		gridBagConstraints1.insets = new Insets (0,0,0,0);
	    		((GridBagLayout)getLayout()).setConstraints(HB,gridBagConstraints1);
	    		add(HB);
				HB.addTextListener(this);
	    		Label l2 = new Label ("Paper Mailbox:");
	    		gridBagConstraints1.gridx = 0;
	    		gridBagConstraints1.gridwidth = 2;
	    		gridBagConstraints1.insets = new Insets (0,5,0,0);   
	    		gridBagConstraints1.fill = GridBagConstraints.NONE;
	    		((GridBagLayout)getLayout()).setConstraints(l2,gridBagConstraints1);
	    		add(l2);
			}
			else if (dndFields[i].equals("DEPTCLASS"))
			{	Label l2 = new Label(str);
	    		gridBagConstraints1 = new GridBagConstraints();
	    		gridBagConstraints1.gridx = 2;
	    		gridBagConstraints1.gridy = 6;
	    		gridBagConstraints1.fill = GridBagConstraints.NONE;
	    		gridBagConstraints1.insets = new Insets (0,0,0,0);   
	    		((GridBagLayout)getLayout()).setConstraints(l2,gridBagConstraints1);
	    		add(l2);
	    		Label l3 = new Label ("Department/Class:");
	    		gridBagConstraints1.gridx = 0;
	    		gridBagConstraints1.insets = new Insets (0,5,0,0);
	    		gridBagConstraints1.gridwidth = 2;
	    		gridBagConstraints1.anchor = GridBagConstraints.WEST;
	    		((GridBagLayout)getLayout()).setConstraints(l3,gridBagConstraints1);
	    		add(l3);
			}
			else if (dndFields[i].equals("PHONE"))
			{	Phone = new TextField(str);
				gridBagConstraints1 = new GridBagConstraints();
	    		gridBagConstraints1.gridx = 4;
	    		gridBagConstraints1.gridy = 7;
	    		gridBagConstraints1.gridwidth = 2;
	    		gridBagConstraints1.anchor = GridBagConstraints.WEST;
	    		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
	    		gridBagConstraints1.insets = new Insets (0,0,0,5);   
	    		((GridBagLayout)getLayout()).setConstraints(Phone,gridBagConstraints1);
	    		add (Phone);
				Phone.addTextListener(this);
				Label l2 = new Label ("  Phone:");
	    		gridBagConstraints1.gridx = 3;
	    		gridBagConstraints1.gridwidth = 1;
	    		gridBagConstraints1.anchor = GridBagConstraints.CENTER;
	    		gridBagConstraints1.fill = GridBagConstraints.NONE;
	    		((GridBagLayout)getLayout()).setConstraints(l2,gridBagConstraints1);
	    		add (l2);
			}
			else if (dndFields[i].equals("URL"))
			{	URL = new TextField(str);
				gridBagConstraints1 = new GridBagConstraints();
	    		gridBagConstraints1.gridx = 1;
	    		gridBagConstraints1.gridy = 8;
	    		gridBagConstraints1.gridwidth = 6;
	    		gridBagConstraints1.anchor = GridBagConstraints.WEST;
	    		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
	    		gridBagConstraints1.insets = new Insets (0,0,0,0);   
	    		((GridBagLayout)getLayout()).setConstraints(URL,gridBagConstraints1);
	    		add(URL);
				URL.addTextListener(this);
				Label l2 = new Label ("URL:");
	    		gridBagConstraints1.gridx = 0;
	    		gridBagConstraints1.gridwidth = 1;
	    		gridBagConstraints1.fill = GridBagConstraints.NONE;
	    		((GridBagLayout)getLayout()).setConstraints(l2,gridBagConstraints1);
	    		add (l2);
			}
			else if (dndFields[i].equals("MAILADDR"))
			{	emailaddr = new CheckboxGroup();
		    	// The three mail choices start unselected. The code after the address is split
		    	// picks which one is selected, or disables all of them.
		    	Blitz = new Checkbox("BlitzMail",emailaddr,false);
	    		gridBagConstraints1 = new GridBagConstraints();
	    		gridBagConstraints1.gridx = 2;
	    		gridBagConstraints1.gridy = 3;
	    		gridBagConstraints1.anchor = GridBagConstraints.WEST;
	    		gridBagConstraints1.fill = GridBagConstraints.NONE;
	    		gridBagConstraints1.insets = new Insets (0,0,0,0);
	    		((GridBagLayout)getLayout()).setConstraints(Blitz,gridBagConstraints1);
	    		add(Blitz);

				Paper = new Checkbox("Paper Mail",emailaddr,false);
	    		gridBagConstraints1.gridy = 4;
	    		((GridBagLayout)getLayout()).setConstraints(Paper,gridBagConstraints1);
	    		add(Paper);
				Other = new Checkbox("Host:",emailaddr,false);
	    		gridBagConstraints1.gridy = 5;
	    		((GridBagLayout)getLayout()).setConstraints(Other,gridBagConstraints1);
	    		add(Other);
				// Host is filled only when the stored address matches neither the BlitzMail nor
				// the paper-mail host name.
				Host = new TextField();     //this TextField left deliberately blank
	    		gridBagConstraints1.gridx = 3;
	    		gridBagConstraints1.insets = new Insets (0,0,0,5);
	    		gridBagConstraints1.gridwidth = 3;
	    		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;   
	    		((GridBagLayout)getLayout()).setConstraints(Host,gridBagConstraints1);
	    		add(Host);
				Host.addTextListener(this);
				Label l3 = new Label ("Preferred");
	    		gridBagConstraints1.gridx = 0;
	    		gridBagConstraints1.gridy = 3;
	    		gridBagConstraints1.gridwidth = 2;
	    		gridBagConstraints1.fill = GridBagConstraints.NONE;
	    		// A negative bottom inset pulls "Preferred" down toward the "E-mail Address:"
	    		// label in the next row.
	    		gridBagConstraints1.insets = new Insets (0,5,-6,0);   // negative inset pulls the two label lines together
	    		((GridBagLayout)getLayout()).setConstraints(l3,gridBagConstraints1);
	    		add (l3);
				l3 = new Label ("E-mail Address:");
	    		gridBagConstraints1.gridy = 4;
	    		gridBagConstraints1.insets = new Insets (0,5,0,0);
	    		((GridBagLayout)getLayout()).setConstraints(l3,gridBagConstraints1);
	    		add (l3);
				int atPos = str.indexOf('@',0);
				String host = null; 
				if (atPos >= 0)
				{   email = str.substring (0,++atPos);
				    host = str.substring(atPos);
				}
				else
				    email = str;
				// The two DNDConnection host names are checked for null before comparing. Any
				// other host selects Other and puts the whole stored address into Host.
				if (host != null)
				{   String bmHost = DNDConnection.bmHostName,
				           pmHost = DNDConnection.pmHostName;
				    if (bmHost != null && host.equals (bmHost))
				    {   emailaddr.setSelectedCheckbox (Blitz);
				    	Host.setEnabled(false);
				    }
				    else if (pmHost != null && host.equals (pmHost))
				    {   emailaddr.setSelectedCheckbox (Paper);
				    	Host.setEnabled(false);
				    }
				    else
				    {   emailaddr.setSelectedCheckbox (Other);
				    	Host.setEnabled(true);
						Host.setText (str);
				    }
				}
				else
				{
				    // With no '@' there is no host to switch, so every mail control is disabled
				    // and email holds the whole value.
				    Blitz.setEnabled (false);
				    Paper.setEnabled (false);
				    Other.setEnabled (false);
				    Host.setEnabled (false);
				}
				// The item listeners are added only after the initial selection is made. From here
				// on, any checkbox event marks MAILADDR as changed.
				Blitz.addItemListener(this);
				Paper.addItemListener(this);
				Other.addItemListener(this);
			}
		}

		ChangePw = new Button ("Change Password");
    	gridBagConstraints1 = new GridBagConstraints();
    	gridBagConstraints1.gridx = 0;
    	gridBagConstraints1.gridy = 9;
    	gridBagConstraints1.gridwidth = 2;
    	gridBagConstraints1.fill = GridBagConstraints.NONE;
    	gridBagConstraints1.insets = new Insets (10,10,10,5);   
    	gridBagConstraints1.ipadx = 9;
    	((GridBagLayout)getLayout()).setConstraints(ChangePw,gridBagConstraints1);
    	add(ChangePw);
	
	    // Cancel is a local variable, not a field. That is why actionPerformed treats any source
	    // other than OK and ChangePw as Cancel.
	    Button cancel = new Button ("Cancel");
    	gridBagConstraints1.gridx = 4;
    	gridBagConstraints1.gridwidth = 1;
    	gridBagConstraints1.insets = new Insets (10,0,10,7);   
    	gridBagConstraints1.ipadx = 2;
    	((GridBagLayout)getLayout()).setConstraints(cancel,gridBagConstraints1);
    	add(cancel);
			
		OK = new Button ("    OK    ");
    	gridBagConstraints1.gridx = 5;
    	gridBagConstraints1.insets = new Insets (10,7,10,10);   
    	gridBagConstraints1.ipadx = 4;
    	((GridBagLayout)getLayout()).setConstraints(OK,gridBagConstraints1);
    	add(OK);

		Label l4 = new Label ("DND Directory Entry:");
   		// A fresh constraints object is used so the ipadx left on the shared one by the buttons
   		// does not carry over to the title labels.
   		GridBagConstraints topLabel = new GridBagConstraints();
    	topLabel.gridx = 0;
    	topLabel.gridy = 0;
    	topLabel.gridwidth = 3;
    	topLabel.anchor = GridBagConstraints.WEST;
    	topLabel.insets = new Insets (5,5,10,0);   
    	topLabel.ipadx = 0;
    	((GridBagLayout)getLayout()).setConstraints(l4,topLabel);
    	add(l4);
    	l4 = new Label ("Full Name:");
    	topLabel.gridy = 1;
    	topLabel.insets = new Insets (0,5,0,0);   
    	topLabel.gridwidth = 2;
    	((GridBagLayout)getLayout()).setConstraints(l4,topLabel);
    	add(l4);
		
		setTitle("Edit DND Entry");
		cancel.addActionListener(this);
		OK.addActionListener(this);
		ChangePw.addActionListener(this);
		// Under Motif the dialog stays resizable and gets a Freezer built from its packed size.
		// Otherwise resizing is turned off.
		boolean fMotif = ToolBar.isMotif;
		setResizable(fMotif);
		pack();
		if (fMotif)
			addComponentListener(new Freezer(getSize()));
		// This is a modal Dialog, so this call shows it at 150,150 through the overridden
		// setVisible. Input to the parent frame stays blocked until the dialog is disposed.
		setVisible(true);
	}
  /**
   * A modal password dialog over the same frame. It holds the outer dialog so it can use outer.dnd
   * and outer.uid, which means the outer connection must still be open while this dialog is shown.
   */
  private static final class ChangePWWin extends Dialog implements ActionListener,FocusListener
  {   private EditDNDWin outer;
      TextArea label;
      TextField current,newPW,newPW2;
      Button cancel,change;
      Frame parent;
      boolean fComponentsAdjusted;

      public ChangePWWin (EditDNDWin parentDNDWin,Frame p)  // change password window
      {   super(p,true);
          outer = parentDNDWin;
          fComponentsAdjusted = false;
          parent = p;
          GridBagConstraints gridBagConstraints1;
          setLayout(new GridBagLayout());
          setSize(255,212);
          // A read-only TextArea with no scrollbars serves as a wrapped prompt. focusGained passes
          // focus on so the user cannot park the cursor in it.
          label = new TextArea ("",3,0,TextArea.SCROLLBARS_NONE);
          label.setText ("Enter your current password and your " +
              "new password (twice, to ensure there's no mistake):");
          label.setEditable (false);
          gridBagConstraints1 = new GridBagConstraints();
          gridBagConstraints1.gridx = 0;
          gridBagConstraints1.gridy = 0;
          gridBagConstraints1.gridwidth = 4;
          gridBagConstraints1.gridheight = 2;
          gridBagConstraints1.weightx = 1;
          gridBagConstraints1.weighty = 0.4;
          gridBagConstraints1.fill = GridBagConstraints.BOTH;
          gridBagConstraints1.insets = new Insets (10,10,5,10);
          ((GridBagLayout)getLayout()).setConstraints(label,gridBagConstraints1);
          add(label);

          Label currentLabel = new Label ("Current:");
          gridBagConstraints1 = new GridBagConstraints();
          gridBagConstraints1.gridx = 0;
          gridBagConstraints1.gridy = 2;
          gridBagConstraints1.anchor = GridBagConstraints.WEST;
          gridBagConstraints1.fill = GridBagConstraints.NONE;
          gridBagConstraints1.insets = new Insets (5,10,0,0);
          ((GridBagLayout)getLayout()).setConstraints(currentLabel,gridBagConstraints1);
          add(currentLabel);
          current = new TextField();
          current.setEchoChar('*');
          gridBagConstraints1.gridx = 1;
          gridBagConstraints1.gridwidth = 3;
          gridBagConstraints1.anchor = GridBagConstraints.EAST;
          gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
          gridBagConstraints1.insets = new Insets (5,0,0,10);
          ((GridBagLayout)getLayout()).setConstraints(current,gridBagConstraints1);
          add(current);
          Label newPWLabel = new Label ("New:");
          gridBagConstraints1.gridx = 0;
          gridBagConstraints1.gridy = 3;
          gridBagConstraints1.gridwidth = 1;
          gridBagConstraints1.anchor = GridBagConstraints.WEST;
          gridBagConstraints1.fill = GridBagConstraints.NONE;
          gridBagConstraints1.insets = new Insets (5,10,0,0);
          ((GridBagLayout)getLayout()).setConstraints(newPWLabel,gridBagConstraints1);
          add(newPWLabel);
          newPW = new TextField();
          newPW.setEchoChar('*');
          gridBagConstraints1.gridx = 1;
          gridBagConstraints1.gridwidth = 3;
          gridBagConstraints1.anchor = GridBagConstraints.EAST;
          gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
          gridBagConstraints1.insets = new Insets (5,0,0,10);
          ((GridBagLayout)getLayout()).setConstraints(newPW,gridBagConstraints1);
          add(newPW);
          Label newPW2Label = new Label ("New #2:");
          gridBagConstraints1.gridx = 0;
          gridBagConstraints1.gridy = 4;
          gridBagConstraints1.gridwidth = 1;
          gridBagConstraints1.anchor = GridBagConstraints.WEST;
          gridBagConstraints1.fill = GridBagConstraints.NONE;
          gridBagConstraints1.insets = new Insets (5,10,0,0);
          ((GridBagLayout)getLayout()).setConstraints(newPW2Label,gridBagConstraints1);
          add(newPW2Label);
          newPW2 = new TextField();
          newPW2.setEchoChar('*');
          gridBagConstraints1.gridx = 1;
          gridBagConstraints1.gridwidth = 3;
          gridBagConstraints1.anchor = GridBagConstraints.EAST;
          gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
          gridBagConstraints1.insets = new Insets (5,0,0,10);
          ((GridBagLayout)getLayout()).setConstraints(newPW2,gridBagConstraints1);
          add(newPW2);
          Panel buttonRow = new Panel(new FlowLayout(FlowLayout.RIGHT,10,5));
          gridBagConstraints1.gridx = 0;
          gridBagConstraints1.gridy = 5;
          gridBagConstraints1.gridwidth = 4;
          gridBagConstraints1.weightx = 1;
          gridBagConstraints1.insets = new Insets (0,10,5,5);
          ((GridBagLayout)getLayout()).setConstraints(buttonRow,gridBagConstraints1);
          add (buttonRow);
          cancel = new Button ("Cancel");
          buttonRow.add (cancel);
          change = new Button ("Change Now");
          buttonRow.add (change);
          cancel.addActionListener(this);
          change.addActionListener(this);
		  // Pressing Enter in any password field moves focus onward until all three are non-empty,
		  // and only then attempts the change.
		  current.addActionListener(this);
		  newPW.addActionListener(this);
		  newPW2.addActionListener(this);
		  label.addFocusListener (this);
		  current.addFocusListener (this);
		  newPW.addFocusListener (this);
		  newPW2.addFocusListener (this);
						
	    boolean fMotif = ToolBar.isMotif;
		setResizable(fMotif);
		pack();
		if (fMotif)
			addComponentListener(new Freezer(getSize()));
		setVisible(true);
      }

      /**
       * The size is read before super.addNotify, when insets are not yet known. It is then grown
       * by the insets and every child is shifted by the left and top inset. For example, insets
       * 4,22,4,4 turn 255x212 into 263x238. The flag limits this to the first call.
       */
      public void addNotify()
      {
    	Dimension d = getSize();
     	super.addNotify();
     	if (fComponentsAdjusted)
    	    return;
    	// Adjust components according to the insets
    	setSize(getInsets().left + getInsets().right + d.width, getInsets().top + getInsets().bottom + d.height);
    	Component components[] = getComponents();
    	for (int i = 0; i < components.length; i++) {
    	    Point p = components[i].getLocation();
    	    p.translate(getInsets().left, getInsets().top);
    	    components[i].setLocation(p);
    	}
    	fComponentsAdjusted = true;
	  }

    /**
     * Every time the dialog is shown it is placed at the fixed screen point 200,200, whatever the
     * parent's position.
     */
    public void setVisible (boolean b)    // ChangePasswordWindow --- make object visible
    {      if (b) setLocation (200,200);
           super.setVisible(b);
    }   // end of ChangePasswordWindow.setVisible

    public void close()    // ChangePasswordWindow --- get rid of object
    {      this.dispose();
    }   // end of ChangePasswordWindow.close

    /**
     * Enter in a field falls through to change_ActionPerformed only when the other two fields are
     * already filled. Otherwise focus just moves to the next component.
     */
    public void actionPerformed (ActionEvent e)    // ChangePasswordWindow --- see what user wants to do; ok?
    {   Object source = e.getSource();
        if (source == cancel)
            close();
        else
        if (source == change)
            change_ActionPerformed();
		else
		if (source == current)
		{	if (newPW.getText().length() < 1 || newPW2.getText().length() < 1)
				current.transferFocus();
			else
				change_ActionPerformed();
		}
		else
		if (source == newPW)
		{	if (newPW2.getText().length() < 1 || current.getText().length() < 1)
				newPW.transferFocus();
			else
				change_ActionPerformed();
		}
		else
		if (source == newPW2)
		{	if (current.getText().length() < 1 || newPW.getText().length() < 1)
				newPW2.transferFocus();
			else
				change_ActionPerformed();
		}
	}

    /**
     * Any new password shorter than 2 characters is rejected, so one-character entries get the
     * "empty" message too. The dialog stays open after that message.
     */
    void change_ActionPerformed()   // ChangePasswordWindow --- really change password!
	{	String pw = newPW.getText();
		String pw2 = newPW2.getText();
		if (pw.length() < 2 || pw2.length() < 2)
		{	new Error (parent,"Empty passwords are not allowed.",getBounds());
			return;
		}
		// When the two new entries differ, the error is shown and the dialog stays open with its
		// text, so the user can retype.
		if (!pw.equals(pw2))
		{	new Error (parent,"There is a discrepancy between the two new password fields -- please retype both.",getBounds());
		}
		else
		{	try
			{	DNDServerReply reply = outer.dnd.ChangePassword(outer.uid,current.getText(),pw);
				if (reply.code == DNDConnection.BADPASSWORD)   // no---bad password
				{	new Error (parent,"That password is incorrect.",getBounds());
					return;
				}
				else
				if (reply.code != 0)   // no---refused for another reason
				{	new Error (parent,"The password was not changed: " + reply.text,getBounds());
					return;
				}
				else
					bm.password = pw;  // yes--change was successful
			}
			catch (Exception e)
				{	bm.handleException(parent,e); }
			// Reached after a successful change or after an exception has been reported, but not
			// after the early error returns above.
			dispose();
		}
	}

	/**
	 * Selecting the whole field on focus means typed text replaces what was there, for example
	 * after a mismatch.
	 */
	public void focusGained (FocusEvent e)
	{	Object source = e.getSource();
		if (source == label)
			label.transferFocus();
		else
		if (source == current)
			current.selectAll();
		else
		if (source == newPW)
			newPW.selectAll();
		else
		if (source == newPW2)
			newPW2.selectAll();
	}

	public void focusLost (FocusEvent e)
	{
	}
}   // end of ChangePasswordWindow

	/**
	 * Same insets correction as in ChangePWWin, applied once to this dialog using the size set by
	 * pack.
	 */
	public void addNotify()
	{
	  Dimension d = getSize();
      super.addNotify();
      if (fComponentsAdjusted)
    	 return;
      // Adjust components according to the insets
      setSize(getInsets().left + getInsets().right + d.width, getInsets().top + getInsets().bottom + d.height);
      Component components[] = getComponents();
      for (int i = 0; i < components.length; i++) {
    	Point p = components[i].getLocation();
    	p.translate(getInsets().left, getInsets().top);
    	components[i].setLocation(p);
      }
      fComponentsAdjusted = true;
	}

    /**
     * Every time the dialog is shown it is placed at the fixed screen point 150,150.
     */
    public void setVisible(boolean b)    // EditDNDWin --- position and show or hide the window
    {   if (b)
        	setLocation (150,150);
        super.setVisible(b);
    }   // end of EditDNDWin.setVisible

    /**
     * If disconnect throws, the error is reported and the dialog is still disposed.
     */
    public void close()    // EditDNDWin --- disconnect, clean up, go away
    {   try
        { dnd.disconnect(); }
	    catch (Exception e)
	    { bm.handleException((Frame)getParent(),e); }
        this.dispose();
	}   // end of EditDNDWin.close

    /**
     * ChangePw opens the password dialog modally over the parent frame, while this dialog stays
     * open and connected underneath.
     */
    public void actionPerformed (ActionEvent e)    // EditDNDWin --- see what user wants to do
    {   Object source = e.getSource();
        if (source == OK)
            OK_ActionPerformed();
        else
        if (source == ChangePw)
            new ChangePWWin(this,(Frame) getParent());
        else                      // remaining option is "Cancel" button
            close();
    }   // end of EditDNDWin.actionPerformed

    /**
     * Input is disabled and a wait cursor is shown while the server call runs. A flag can only be
     * set by a control built from an entry of dndFields, so i never goes past the array length.
     */
    void OK_ActionPerformed()    // EditDNDWin --- write the changed attributes (if any)
    {
      setEnabled (false);
      setCursor (BMStatics.WAIT_CURSOR);
  	  String[] fields = new String[dndFields.length];
  	  String[] values = new String[dndFields.length];
  	  int i = 0;
  	  if (nickChanged)
  	  {	fields[i] = "NICKNAME";
  	  	values[i++] = Nicks.getText().trim();
  	  }
  	  if (HBChanged)
  	  {	fields[i] = "HINMANADDR";
  	  	values[i++] = HB.getText().trim();
  	  }
  	  if (phoneChanged)
  	  {	fields[i] = "PHONE";
  	  	values[i++] = Phone.getText().trim();
  	  }
  	  if (urlChanged)
  	  {	fields[i] = "URL";
  	  	values[i++] = URL.getText().trim();
  	  }
  	  // BlitzMail and Paper Mail rebuild the address from the saved user part, for example "jdoe@"
  	  // plus bmHostName. Under Other, the Host text is used as typed only if it contains '@'.
  	  // Otherwise i-- and the i++ below cancel out, and the slot is reused or dropped.
  	  if (hostChanged)
  	  { fields[i] = "MAILADDR";
  	  	Checkbox selected = emailaddr.getSelectedCheckbox();
  	  	if (selected == Blitz)
	  	{
  	     	values[i] = email + DNDConnection.bmHostName;
  	  	}
  	    else
  	    if (selected == Paper)
	  	{
  	     	values[i] = email + DNDConnection.pmHostName;
  	  	}
  	  	else
  	  	{	String host = Host.getText();
  	  		if (host.indexOf('@',0) >= 0)
  	  			values[i] = host;
	  	  	else
		  		i--;  // no '@' in the host address: leave MAILADDR out
  	  	}
  	  	i++;
  	  }
  	  // Both arrays are cut to exactly i entries. f is first a copy of fields, fields is rebuilt
  	  // from f, and then f is reused to hold the values. No server call is made when nothing
  	  // changed.
  	  if (i > 0)    // don't bother with access if no changes
  	  { String f[];
  	    f = new String[i];
  	    System.arraycopy(fields,0,f,0,i);
  	    fields = new String[i];
  	    System.arraycopy(f,0,fields,0,i);
  	    System.arraycopy(values,0,f,0,i);
  	    values = f;
	    // Change uses bm.password, which may have just been updated by the password dialog. The
	    // dialog closes whether or not the call throws.
	    try
    	{ dnd.Change(uid,bm.password, fields, values); } // put the changes out the door
	    catch (Exception e)
	    { bm.handleException((Frame) this.getParent(),e); }
  	  }
  	close();
    }   // end of EditDNDWin.OK_ActionPerformed

    /**
     * Events arriving while the dialog is hidden are ignored, so the text set during construction
     * does not count as an edit.
     */
    public void textValueChanged (TextEvent e)    // EditDNDWin --- see which field changed, note change
    {   if (isVisible())
    	{	Object source = e.getSource();
    		if (source == Nicks)
    			nickChanged = true;
    		else
    		if (source == HB)
    			HBChanged = true;
    		else
    		if (source == Phone)
    			phoneChanged = true;
    		else
    		if (source == URL)
    			urlChanged = true;
    		else
    		if (source == Host)
    		{	emailaddr.setSelectedCheckbox(Other);
    			hostChanged = true;
			}
		}
	}   // end of EditDNDWin.textValueChanged

	/**
	 * Any choice among the mail checkboxes marks MAILADDR as changed, even when it leads back to
	 * the original choice.
	 */
	public void itemStateChanged (ItemEvent e)   //  EditDNDWin --- MAILADDR attributes changed
	{	hostChanged = true;
		// only the Host: choice takes an address of its own
		Host.setEnabled(emailaddr.getSelectedCheckbox() == Other);
	}
	
}   // end of EditDNDWin
