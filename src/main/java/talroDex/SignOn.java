/*
 * A modal sign-on dialog collects a name, password and site, then signs the user on in two stages.
 * First it looks the name up on the site's DND server to get a UID, a BlitzMail server and, when
 * bulletins are enabled, a bulletin server and email address. Then it connects to that BlitzMail
 * server and logs in with the UID and password. Both setVisible(true) and login rebuild the site
 * choice and serverList from Preferences.DNDConfigs and clear earlier results, and connect relies
 * on that list. A nested modal prompt handles a user who is already logged on elsewhere.
 */
package talroDex;

import BMSP.BMConnection;
import BMSP.BMSPServerReply;

import DND.DNDConnection;
import DND.DNDLookupReply;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.UnknownHostException;
import java.util.Vector;

public class SignOn extends Dialog implements BMStatics, ActionListener, FocusListener {
	
	/**
	 * These hold the field text that connect reads at its start; getPassword returns pword, and
	 * both become null whenever the dialog is shown or login begins.
	 */
	protected String name = "";
	protected String pword = "";

	protected String dndServer;
	protected String blitzServer;
	protected String bullServer;
	protected String UID;
	protected String emailAddr;
	/**
	 * Holds DND host names parallel to the site choice, so entry i belongs to
	 * Preferences.DNDConfigs element i and connect reads both with one selected index.
	 */
	protected String[] serverList;

	private Frame parent;

	private TextField username;
	private TextField password;
	private Button cancel;
	private Button OK;
	private Choice server;
	
	/**
	 * Set after the first addNotify so the components are shifted by the dialog insets only once,
	 * even if the peer is created again.
	 */
	boolean fComponentsAdjusted = false;


	/**
	 * Every component shares one GridBagConstraints object, so each block changes only the
	 * settings that differ from the block before it; moving a block changes the constraints the
	 * following components inherit.
	 */
	public SignOn(Frame frame) {
		super(frame, true);
		parent = frame;
		Component c;

		GridBagConstraints gc;
		GridBagLayout gbl;
		
		gbl = new GridBagLayout();
		gc = new GridBagConstraints();
		
		setLayout(gbl);
		c = new Label("Name:");
		gc.gridx = 0;
		gc.gridy = 1;
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.NONE;
		gc.insets = new Insets(0, 10, 5, 0);
		gbl.setConstraints(c, gc);
		add(c);

		c = new Label("Password:");
		gc.gridy = 2;
		gbl.setConstraints(c, gc);
		add(c);

		c = new Label("Site:");
		gc.gridy = 3;
		gc.insets = new Insets(0, 10, 0, 0);
		gbl.setConstraints(c, gc);
		add(c);

		c = new Label("Please sign on to BlitzMail:");
		gc.gridy = 0;
		gc.gridwidth = 3;
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.insets = new Insets(0, 10, 10, 0);
		gbl.setConstraints(c, gc);
		add(c);

		username = new TextField();
		gc.gridx = 1;
		gc.gridy = 1;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(0, 5, 5, 10);
		gbl.setConstraints(username, gc);
		add(username);

		c = new Label("(Hidden)");
		gc.gridx = 3;
		gc.gridy = 2;
		gc.gridwidth = 1;
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.NONE;
		gc.insets = new Insets(0, 5, 5, 20);
		gbl.setConstraints(c, gc);
		add(c);

		password = new TextField();
		password.setEchoChar('*');
		gc.gridx = 1;
		gc.gridwidth = 2;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(0, 5, 5, 5);
		gbl.setConstraints(password, gc);
		add(password);

		gc.gridwidth = 1;
		gc.gridy = 5;

		cancel = new Button("Cancel");
		gc.gridx = 2;
		gc.insets = new Insets(22, 6, 10, 8);
		gbl.setConstraints(cancel, gc);
		add(cancel);

		OK = new Button("  OK  ");
		gc.gridx = 3;
		gc.insets = new Insets(22, 5, 10, 10);
		gbl.setConstraints(OK, gc);
		add(OK);
		
		c = new Label("v1.0.7.19");
		c.setFont(new Font("Dialog", Font.PLAIN, 10));
		gc.gridx = 0;
		gc.anchor = GridBagConstraints.SOUTHWEST;
		gc.fill = GridBagConstraints.NONE;
		gc.insets = new Insets(0, 10, 0, 0);
		gbl.setConstraints(c, gc);
		add(c);
		
		// The choice is filled here so pack can size it; setVisible and login empty and refill it
		// together with serverList.
		server = new Choice();
		Vector DNDConfigs = Preferences.DNDConfigs;
		for (int i = 0; i < DNDConfigs.size(); i++)
			server.add(((Configuration) DNDConfigs.elementAt(i)).site);
		gc.gridx = 1;
		gc.gridy = 3;
		gc.gridwidth = 3;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(0, 5, 0, 10);
		gbl.setConstraints(server, gc);
		add(server);
		
		setTitle("Sign On");
		OK.addActionListener(this);
		cancel.addActionListener(this);
		username.addActionListener(this);
		password.addActionListener(this);
		username.addFocusListener(this);
		password.addFocusListener(this);
		// On Motif the dialog is left resizable and a Freezer listener is given the packed size;
		// on other platforms it cannot be resized.
		boolean fMotif = ToolBar.isMotif;
		setResizable(fMotif);
		pack();
		if (fMotif) addComponentListener(new Freezer(getSize()));
	}
	
	
	/**
	 * Returns true only when the lookup finds exactly one entry and the login is accepted, or when
	 * the user chooses to interrupt another session and LoginPush does not throw. Every return
	 * restores the default cursor but leaves the text fields locked, so each caller runs reset
	 * afterwards.
	 */
	public boolean connect() {

		BMSPServerReply loginReply = null;
		DNDLookupReply dndLookupReply;
		boolean recognized, success;
		DNDConnection DNDserver;
		Configuration DNDServerInfo;
		int index, port;
		String[] queryFields;

		/*
		 * Block the text fields from accepting input while trying to
		 * connect, then get the password and DND server and lookup
		 * this user to get their UID and Blitz server.
		 */

		setCursor(WAIT_CURSOR);
		username.setEditable(false);
		password.setEditable(false);
		name = username.getText();
		pword = password.getText();

		// An empty name or password returns false with no message and no network traffic.
		if (name.equals("") || pword.equals("")) {
			setCursor(DEFAULT_CURSOR);
			return false;
		}

		// The selected index picks both the host in serverList and its Configuration, so
		// serverList must have been filled since the choice was last rebuilt. The Configuration's
		// field and host names are copied into static fields of DNDConnection before the
		// connection is built.
		bm.dndServer = dndServer = serverList[index = server.getSelectedIndex()];
		DNDServerInfo = (Configuration) Preferences.DNDConfigs.elementAt(index);
		port = bm.dndPort = Integer.parseInt(DNDServerInfo.dndPort);
		boolean fEnableBulletins = DNDServerInfo.enableBulletins;
		DNDConnection.fieldNames = DNDServerInfo.fieldNames;
		DNDConnection.dndFields = DNDServerInfo.dndFields;
		DNDConnection.bmHostName = DNDServerInfo.bmHostName;
		DNDConnection.pmHostName = DNDServerInfo.pmHostName;
		
		DNDserver = new DNDConnection(dndServer, port, BMConnection.DEBUG);

		// Only if connection is successful...
		
		try {
			DNDserver.connect();
			dndLookupReply = null;
		} catch (Exception ex) {
			if (ex instanceof UnknownHostException) new Error(parent, "Network error: DND server " + ex.getMessage() + " not found.", getBounds());
			else bm.handleException(parent, ex);
			setCursor(DEFAULT_CURSOR);
			return false;
		}
		
		try {
			// The reply columns follow the order of queryFields. With bulletins on, values[0] is
			// [UID, BLITZSERV, BULLSERV, NAME, EMAIL] and index reaches 4. With bulletins off, it
			// is [UID, BLITZSERV, NAME], so NAME is read at index 2 and no email is read.
			String[] fields = {"UID", "BLITZSERV", "BULLSERV", "NAME", "EMAIL"};
			if (!fEnableBulletins) {
				queryFields = new String[3];
				queryFields[0] = "UID";
				queryFields[1] = "BLITZSERV";
				queryFields[2] = "NAME";
			}
			else queryFields = fields;
			dndLookupReply = DNDserver.Lookup(name, queryFields);
		} catch (Exception ex) {
			// When the lookup throws, dndLookupReply stays null and the name is treated as not
			// recognized below, after the error has been reported here.
			bm.handleException(parent, ex);
		}
		// Lookup closes the connection itself unless it threw.
		dnddisconnect(DNDserver);
		
		recognized = false;
		if (dndLookupReply != null) {
			if (dndLookupReply.code == DNDConnection.NOSUCHUSER) {
				new Error(parent, "That name does not match any name in the DND.  Please try again.", getBounds());
			} else if (dndLookupReply.values.length > 1) {
				new Error(parent, "That username matches more than one entry in the DND.  Please be more specific.", getBounds());
			} else {
				index = 0;
				UID = dndLookupReply.values[0][index++];
				blitzServer = dndLookupReply.values[0][index++];
				// port is reused here to hold the position of '@', and everything from '@' onward
				// is dropped: "mail1@x" becomes "mail1".
				if ((port = blitzServer.indexOf('@', 0)) >= 0) blitzServer = blitzServer.substring(0,port);
				if (fEnableBulletins) {
					bullServer = dndLookupReply.values[0][index++];
					if ((port = bullServer.indexOf('@', 0)) >= 0) bullServer = bullServer.substring(0,port);
				} else bullServer = null;
				bm.username = dndLookupReply.values[0][index++];
				// The name field is replaced with the directory's NAME value, so the user sees the
				// name as it was resolved.
				username.setText(bm.username);
				if (fEnableBulletins) emailAddr = dndLookupReply.values[0][index];
				recognized = true;
			}
		}
		
		if (!recognized) {
			setCursor(DEFAULT_CURSOR);
			return false;
		}
			
		// Connect to BlitzMail server
		
		bm.specifyServer(blitzServer);
		try {
			bm.connect();
		} catch (Exception ex) {
			if (ex instanceof UnknownHostException) new Error(parent, "Network error: BlitzMail server " + ex.getMessage() + " not found.", getBounds());
			else bm.handleException(parent, ex);
			setCursor(DEFAULT_CURSOR);
			return false;
		}

		try {
			loginReply = bm.Login(UID, pword);
		} catch (Exception ex) {
			bm.handleException(parent, ex);
		}

		// A login that threw leaves no reply and counts as a failure.
		success = loginReply != null;
		if (loginReply != null) {
			if (loginReply.code == BMConnection.VALERR) {
				new Error(parent, "Incorrect Password.", getBounds());
				success = false;
			} else if (loginReply.code == BMConnection.VALLOGGEDON) {
				// Already signed on elsewhere: ask whether to interrupt that session
				loggedOn dialog = new loggedOn(this, parent, loginReply.text);
				// The loggedOn constructor shows a modal dialog and returns only after it has been
				// answered, so kill already holds the user's choice here.
				if (dialog.kill()) {
					try {
						bm.LoginPush();
					} catch (Exception ex) {
						bm.handleException(parent, ex);
						success = false;
					}
				} else success = false;
				dialog.dispose();
			}
		}
		// Any failure after the BlitzMail connection was opened closes it again, and errors from
		// closing are ignored.
		if (!success) try {
			bm.disconnect();
		} catch (Exception ex) {
		}
		setCursor(DEFAULT_CURSOR);
		return success;
	}
	
	/**
	 * Errors on close go to handleException instead of being thrown, so connect goes on to examine
	 * the lookup reply.
	 */
	public void dnddisconnect(DNDConnection dndserver) {
		try {
			dndserver.disconnect();
		} catch (Exception ex) {
			bm.handleException(parent, ex);
		}
	}

	public String getBullServer() {
		return bullServer;
	}

	public String getEmail() {
		return emailAddr;
	}

	public String getUID() {
		return UID;
	}

	public String getPassword() {
		return pword;
	}

	/**
	 * Undoes what connect does to the text fields and cursor; every caller of connect runs this
	 * afterwards, whether or not the sign-on succeeded.
	 */
	public void reset() {
		username.setEditable(true);
		password.setEditable(true);
		setCursor(DEFAULT_CURSOR);
	}

	/**
	 * On hiding, only the password field is cleared, so the name is still filled in the next time
	 * the dialog opens.
	 */
	public void setVisible(boolean tf) {
		if (tf) {
			if (username.getText().length() == 0) username.requestFocus();

			// Centre horizontally over the parent, a little below its top edge.
			Rectangle parentBounds = parent.getBounds();
			Rectangle bounds = getBounds();
			// For example, a parent at x=100 with width 800 and a dialog of width 300 gives x =
			// 100 + (800 - 300)/2 = 350, and y = parent y + 90.
			setLocation(parentBounds.x + ((parentBounds.width-bounds.width)/2), parentBounds.y + 90);

			Vector configs = Preferences.DNDConfigs;
			int size = configs.size();
			serverList = new String[size];
			
			this.server.removeAll();
			for (int index = 0; index < size; index++) {
				Configuration DNDServerInfo = (Configuration) configs.elementAt(index);
				this.server.add(DNDServerInfo.site);
				serverList[index] = DNDServerInfo.dndServer;
			}
			
			// Clearing these means getUID, getEmail, getBullServer and getPassword return null
			// rather than stale values until a later connect fills them.
			dndServer = blitzServer = name = pword = UID = emailAddr = bullServer = null;

		} else password.setText("");

		super.setVisible(tf);
	}
	
	/**
	 * Once the peer exists, each component is moved right and down by the dialog insets.
	 */
	public void addNotify() {
		super.addNotify();
		if (fComponentsAdjusted) return;
		Component components[] = getComponents();
		for (int x = 0 ; x < components.length ; x++) {
			Point p = components[x].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[x].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	/**
	 * Enter in either text field moves focus to the other field when that one is empty; otherwise
	 * it signs on the same way as OK. Cancel hides the dialog without connecting.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o;
		o = e.getSource();
		if (o == OK) {
			if (connect()) setVisible(false);
			reset();
		}
		else if (o == cancel) setVisible(false);
		else if (o == username) {
			if (password.getText().equals("")) password.requestFocus();
			else {
				if (connect()) setVisible(false);
				reset();
			}
		} else if (o == password) {
			if (username.getText().equals("")) username.requestFocus();
			else {
				if (connect()) setVisible(false);
				reset();
			}
		}
	}

	/**
	 * Runs the same connect, hide and reset sequence as the OK branch.
	 */
	private void OK_ActionPerformed() {
		if (connect()) setVisible(false);
		reset();
	}

	/**
	 * Because the choice is rebuilt from empty, its first item added becomes selected, so this
	 * sign-on uses the first configuration in Preferences.DNDConfigs.
	 */
	public void login(String name, String pword) {

		this.username.setText(name);
		this.password.setText(pword);
		Vector configs = Preferences.DNDConfigs;
		int size = configs.size();
		serverList = new String[size];
		
		this.server.removeAll();
		for (int index = 0; index < size; index++) {
			Configuration DNDServerInfo = (Configuration) configs.elementAt(index);
			this.server.add(DNDServerInfo.site);
			serverList[index] = DNDServerInfo.dndServer;
		}
		
		dndServer = blitzServer = null;
		name = pword = UID = emailAddr = bullServer = null;		

		// This tries to sign on without showing the dialog and shows it only if that fails,
		// with the fields made editable again first.
		if (!connect()) {
			reset();
			// The dialog is modal, so login waits here until the user signs on or cancels; showing
			// it rebuilds the site list and clears the results again.
			setVisible(true);
		}
		
		// On other platforms the password passed in stays in its field until the dialog is next
		// hidden.
		if (ToolBar.isMotif) this.password.setText("");
		reset();
	}

	// FOCUS LISTENER METHODS.

	public void focusGained(FocusEvent event) {
		// Selecting all the text lets typing replace it; a focus event from any other source sends
		// focus to the password field.
		Object o = event.getSource();
		if (o == username) username.selectAll();
		else if (o == password) password.selectAll();
		else password.requestFocus();
	}

	public void focusLost(FocusEvent event) {
	}

	/**
	 * A modal yes/no prompt that opens inside its own constructor; terminate records the answer,
	 * and kill reads it.
	 */
	private static final class loggedOn extends Dialog implements ActionListener, KeyListener {
	
		private SignOn signOn;
		Button interrupt;
		Button cancel;
		protected boolean terminate;
		boolean fComponentsAdjusted;

		public loggedOn(SignOn parent, Frame frame, String text) {

			super(frame, true);
			signOn = parent;

			terminate = false;
			fComponentsAdjusted = false;
			setLayout(new GridLayout(3, 1));
			setBackground(Color.white);

			Container c;

			c = new Panel(new FlowLayout(FlowLayout.LEFT));
			// The server's reply text loses its first character and gets a trailing period before
			// it is shown.
			c.add(new Label("User is a" + text.substring(1) + '.'));
			add(c);

			c = new Panel(new FlowLayout(FlowLayout.LEFT));
			c.add(new Label(" Would you like to interrupt the other connection?"));
			add(c);

			c = new Panel(new FlowLayout(FlowLayout.RIGHT, 15, 10));
			c.add(cancel = new Button("Cancel"));
			c.add(interrupt = new Button("Interrupt"));
			add(c);

			interrupt.addActionListener(this);
			cancel.addActionListener(this);
			// The key listener goes on the dialog and on every nested component, so a key typed in
			// whichever one has focus answers the prompt.
			addGlobalKeyListener(this);
			boolean fMotif = ToolBar.isMotif;
			setResizable(fMotif);
			pack();
			if (fMotif) addComponentListener(new Freezer(getSize()));
			setVisible(frame.getBounds());
		}

		public void addGlobalKeyListener(Component component) {
			if (component instanceof Container) {
				Component components[] = ((Container) component).getComponents();
				int index = components.length;
				while (--index >= 0) {
					// The walk goes depth first, registering children before the container that
					// holds them.
					addGlobalKeyListener(components[index]);
				}
			}
			component.addKeyListener(this);
		}

		protected void finalize() throws Throwable {
			super.finalize();
			this.dispose();
		}

		public boolean kill() {
			return terminate;
		}

		public void addNotify() {
			// The size is taken before the peer exists, then grown by the insets so the packed
			// content area keeps its size once the frame decorations are added.
			Dimension realsize = getSize();
			super.addNotify();
			if (fComponentsAdjusted) return;
			setSize(getInsets().left + getInsets().right + realsize.width,
					getInsets().top + getInsets().bottom + realsize.height);
			Component components[] = getComponents();
			for (int x = 0 ; x < components.length ; x++) {
				Point p = components[x].getLocation();
				p.translate(getInsets().left, getInsets().top);
				components[x].setLocation(p);
			}
			fComponentsAdjusted = true;
		}

		public void setVisible(Rectangle parentBounds) {

			Rectangle bounds = getBounds();
			// Uses the same placement as SignOn.setVisible: centred horizontally, 90 pixels below
			// the parent's top.
			setLocation(parentBounds.x + ((parentBounds.width-bounds.width)/2), parentBounds.y + 90);
			super.setVisible(true);

		}

		public void actionPerformed(ActionEvent e) {
			// Any source other than Interrupt, that is Cancel, answers no.
			terminate = e.getSource() == interrupt;
			setVisible(false);
			this.dispose();
		}

		public void keyPressed(KeyEvent e) {
		}
		
		public void keyReleased(KeyEvent e) {
		}
		
		public void keyTyped(KeyEvent e) {
			// Backspace or Escape answers no, and Enter or Space answers yes. Any other typed key
			// also closes the prompt, and terminate then keeps the false it was given in the
			// constructor.
			switch (e.getKeyChar()) {
				case KeyEvent.VK_BACK_SPACE:
				case KeyEvent.VK_ESCAPE:
					terminate = false;
					break;
				case KeyEvent.VK_ENTER:
				case KeyEvent.VK_SPACE:
					terminate = true;
					break;
				default:
					break;
			}
			setVisible(false);
			this.dispose();
		}
	}
}
