/*
 * Builds the main tool-bar frame of six image buttons and a menu bar, and sends every button and
 * menu action through actionPerformed to open a window or change the sign-on state. Signing on
 * runs login, which lists the server folders, loads them on a background thread behind a progress
 * dialog, then applies server preferences, bulletins and saved snapshot drafts. reset and quit
 * undo this by disposing windows, clearing the shared folder list and disconnecting. Static
 * vectors of composing and reading windows let font changes, menu enabling and position saving
 * reach every open window. Window bounds kept in Preferences are read at construction and written
 * by saveWindowPositions.
 */
package talroDex;

import BELTETEC.BMBConnection;
import BELTETEC.BMBNotConnectedException;

import BMSP.BMConnection;
import BMSP.BMFolderSummary;

import java.awt.AWTEventMulticaster;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The frame is also the listener for its own buttons, menu items, debug checkbox and keys, so
 * actionPerformed, itemStateChanged and keyTyped see every user action.
 */
public final class ToolBar extends Frame
							implements BMStatics, Bulletins, Folders, ActionListener, 
										ItemListener, KeyListener
{
	/**
	 * Platforms that are neither Macintosh nor Windows get resizable windows, held at their packed
	 * size by a Freezer component listener; elsewhere the windows are not resizable.
	 */
	public static final boolean isMotif = (!OS.isMacintosh() && !OS.isWindows());

	/**
	 * Set at the end of login from the connection state and cleared by reset; it drives
	 * enableMenus, the early path of signOn() and whether checkNewMail does anything.
	 */
	protected boolean signedOn = false;
	/**
	 * True only when the sign-on dialog gave a bulletin server name, and set back to false if that
	 * server cannot be routed to.
	 */
	boolean enableBulletins = false;
	
	/**
	 * Open composing windows: enableMenus tells each one the connection state, and quit closes
	 * them all and does not exit while any remain.
	 */
	static Vector CompWins = new Vector(5);
	/**
	 * Open reading windows: reset disposes them all, and setReadingFont updates each one.
	 */
	static Vector MessageWins = new Vector(10);
	
	FoldersWin folders;
	static AddressBook aliases = null;
	/**
	 * Created last in the constructor; login reads the UID, email, password and bulletin server
	 * from it.
	 */
	static SignOn loginWin = null;
	Preferences preferences;
	/**
	 * Replaced by a new LookUp after every sign-on attempt and disposed by reset.
	 */
	static LookUp lookup = null;
	BullWin bulletins;
		
	ImageButton inboxButton,composeButton,foldersButton,addressButton,
				bulletinsButton,trashButton;

	// menu bar items
	static Menu WindowMenu = new Menu("Windows",true); 
	/**
	 * FolderMenu holds one item per named folder, rebuilt by refreshFolderMenu; a chosen item's
	 * action command is the folder name.
	 */
	Menu BlitzMail,FolderMenu;
	MenuItem New, OpenSnap, SignonToggle, Quit, EditDND, EditConfigs,
		PreferencesMenu, LookUp, EmptyTrash, About, Bugs, saveWindows;
	CheckboxMenuItem Debug;


	public ToolBar()
	{
		// tool bar buttons
		setLayout(new GridLayout(1,6,0,0));
		// Only the compose button starts enabled. signOn re-enables the inbox button after login,
		// and login enables folders, address, trash and, when a bulletin server was given,
		// bulletins.
		inboxButton =  new ImageButton(getClass().getResource("images/inbox.gif"));
		add(inboxButton);
		inboxButton.setEnabled(false);
		composeButton = new ImageButton(getClass().getResource("images/compose.gif"));
		add(composeButton);
		foldersButton =  new ImageButton(getClass().getResource("images/folders.gif"));
		add(foldersButton);
		foldersButton.setEnabled(false);
		addressButton = new ImageButton(getClass().getResource("images/address.gif"));
		add(addressButton);
		addressButton.setEnabled(false);
		bulletinsButton = new ImageButton(getClass().getResource("images/bulletin.gif"));
		add(bulletinsButton);
		bulletinsButton.setEnabled(false);
		trashButton = new ImageButton(getClass().getResource("images/trash_empty.gif"));
		add(trashButton);
		trashButton.setEnabled(false);
		
		// Each button keeps its listener in a public actionListener field, so this frame is
		// chained onto whatever listener is already there.
		foldersButton.actionListener = AWTEventMulticaster.add(foldersButton.actionListener, this);
		addressButton.actionListener = AWTEventMulticaster.add(addressButton.actionListener, this);
		trashButton.actionListener = AWTEventMulticaster.add(trashButton.actionListener, this);
		inboxButton.actionListener = AWTEventMulticaster.add(inboxButton.actionListener, this);
		composeButton.actionListener = AWTEventMulticaster.add(composeButton.actionListener, this);
		bulletinsButton.actionListener = AWTEventMulticaster.add(bulletinsButton.actionListener, this);

		// INITIALIZE MENU BAR
		MenuBar bar = new MenuBar();
	
		// FILE MENU ---------------------------------------------------------------
		Menu file_mn = new Menu("File",true); //tear off submenu
		New= new MenuItem("New Message",new MenuShortcut(KeyEvent.VK_N));
		file_mn.add(New);
		OpenSnap = new MenuItem("Open Snapshots");
		file_mn.add(OpenSnap);		
		file_mn.addSeparator();
		SignonToggle= new MenuItem("Sign On",new MenuShortcut(KeyEvent.VK_BACK_SLASH));
		file_mn.add(SignonToggle);
		file_mn.addSeparator();
		EditConfigs= new MenuItem("Edit Configurations...");
		file_mn.add(EditConfigs);
		file_mn.addSeparator();
		Quit= new MenuItem("Quit",new MenuShortcut(KeyEvent.VK_Q));
		file_mn.add(Quit);
		file_mn.addSeparator();
		// The checkbox starts in the BMConnection.DEBUG state; itemStateChanged then toggles the
		// flags without reading the checkbox.
		Debug = new CheckboxMenuItem("Debug Window",BMConnection.DEBUG);
		Debug.setShortcut(new MenuShortcut(KeyEvent.VK_Z,true));
		file_mn.add(Debug);
		Quit.addActionListener(this);
		New.addActionListener(this);
		OpenSnap.addActionListener(this);
		SignonToggle.addActionListener(this);
		Debug.addItemListener(this);
		EditConfigs.addActionListener(this);
		bar.add(file_mn);
	
		// BLITZMAIL MENU ---------------------------------------------------------------
		BlitzMail=new Menu("BlitzMail");
		EditDND= new MenuItem("Edit DND Entry...");
		BlitzMail.add(EditDND);
		PreferencesMenu = new MenuItem("Preferences...");
		BlitzMail.add(PreferencesMenu);
		LookUp = new MenuItem("Look up a Name...",new MenuShortcut(KeyEvent.VK_L));
		BlitzMail.add(LookUp);
		LookUp.addActionListener(this);
		BlitzMail.addSeparator();
		EmptyTrash = new MenuItem("Empty BlitzMail Trash");
		BlitzMail.add(EmptyTrash);
		EditDND.addActionListener(this);
		PreferencesMenu.addActionListener(this);
		EmptyTrash.addActionListener(this);
		bar.add(BlitzMail);
	
		// FOLDER MENU ---------------------------------------------------------------
			// filled in by refreshFolderMenu after the folders are loaded
		FolderMenu = new Menu("Folders",true); // torn off
		bar.add(FolderMenu);
		// actionPerformed treats an event whose source is this menu as a folder choice and matches
		// its action command against folder names.
		FolderMenu.addActionListener(this);

		// WINDOW MENU ---------------------------------------------------------------
		WindowMenu.add(saveWindows = new MenuItem("Save Window Positions"));
		saveWindows.addActionListener(this);
		WindowMenu.addSeparator();
		WindowMenu.add(new MenuItem("talroDex"));
		// WindowMenu is static, so the same menu object is shared by every ToolBar.
		bar.add(WindowMenu); // static
	
		// HELP MENU ---------------------------------------------------------------
		Menu help_menu = new Menu("Help",false);
		About = new MenuItem("About talroDex...");
		help_menu.add(About);
		Bugs = new MenuItem("Reporting bugs...");
		help_menu.add(Bugs);
		About.addActionListener(this);
		Bugs.addActionListener(this);
		bar.add(help_menu);
		
		bar.setHelpMenu(help_menu); // system defines the preferred menu location
			
		setMenuBar(bar);
		// signedOn is still false here, so the menus start in their signed-off state.
		enableMenus();
	
		setTitle("talroDex");
		setResizable(isMotif);
		pack();
		// On Motif-like platforms the frame stays resizable, but the Freezer is given the packed
		// size.
		if (isMotif) addComponentListener(new Freezer(getSize()));


		// INITIALIZE WINDOWS
		preferences=new Preferences(this);
		folders=new FoldersWin(this);
		aliases = new AddressBook();
		bulletins=new BullWin();

		// loadLocals fills the static Preferences.windowBounds: index 0 is this tool bar, 2 topic
		// windows, 3 composing windows, 4 reading windows and 6 the bulletins window, the same
		// slots that saveWindowPositions writes along with 1, 5, 7 and 8.
		preferences.loadLocals();
		Rectangle[] windowBounds = Preferences.windowBounds;
		if(windowBounds != null && windowBounds[0] != null)
			setLocation(windowBounds[0].getLocation());
		else setLocation(50,50);

		// Registered after all buttons are added, so a key typed in any child reaches keyTyped.
		addGlobalKeyListener(this);
		setVisible(true);
		if (windowBounds != null) {
			Topic.bounds = windowBounds[2];
			ComposingWin.bounds = windowBounds[3];
			ReadingWin.bounds = windowBounds[4];
		}
		BullWin.bounds = windowBounds[6];

		// isGreater is true only when the first window's name, in lower case, sorts strictly after
		// the second's; equal names count as not greater, so "inbox" against "Archive" gives true,
		// but "Sent" against "sent" gives false.
		Folders.folderList.setComparator(
			new Comparator() {
				public boolean isGreater(Object o1, Object o2) {
					String name1 = ((SummaryWin) o1).name.toLowerCase();
					String name2 = ((SummaryWin) o2).name.toLowerCase();
					if ( name1.compareTo(name2) <= 0) return false;
					else return true;
					}
				}
		);

		// Hands this frame to the shared connection object before the sign-on window is created.
		BMStatics.bm.setTBar(this);
		// create sign on window last
		loginWin = new SignOn(this);
	}

	/**
	 * Walks the component tree depth first, children from last to first, adding this frame as key
	 * listener to every child before the container itself.
	 */
	public void addGlobalKeyListener (Component c) {
		if (c instanceof Container) {
		Component[] children = ((Container)c).getComponents();
		for (int x = children.length - 1; x >= 0; x --) {
		   addGlobalKeyListener (children[x]);
		}
		}
		c.addKeyListener(this);
	}

	/**
	 * Finalization signs off, closes composing windows and exits through quit.
	 */
	protected void finalize() throws Throwable {
		quit();
		super.finalize();
	}

	/**
	 * Reads the connection state after the sign-on dialog or a direct login, and only when
	 * connected sets up bulletins, loads folders, applies server preferences and opens snapshots;
	 * the signedOn flag is updated at the very end.
	 */
	public void login() {
		setCursor(BMStatics.WAIT_CURSOR);
		
		// When not connected, everything below is skipped: the cursor is reset, signedOn becomes
		// false, and checkNewMail then does nothing.
		boolean isSignedOn = bm.connected();
		if(isSignedOn) {
			String serverName = loginWin.getBullServer();
			enableBulletins = serverName!= null;
			if( enableBulletins ) {
				Bulletins.bull.UID = loginWin.getUID();
				Bulletins.bull.userName = bm.username;
				Bulletins.bull.emailAddr = loginWin.getEmail();
				Bulletins.bull.password = loginWin.getPassword();
				Bulletins.bull.specifyServer(serverName);
			}
			// signOn disables the frame before calling login; this enables it again once the
			// connection is known.
			setEnabled(true);


			BMFolderSummary[] folderSummaries = null;
			try {
				folderSummaries = bm.ListFolders();
			} catch (Exception e) {
				// On a listing failure the exception goes to bm and login returns at once, leaving
				// signedOn as it was before this call.
				bm.handleException(this, e);
				return;
			}

			// The loading thread is started once the dialog shows, so it can update and close it.
			ProgressDialog loadProgress = new ProgressDialog(this);
			// The loader holds the folder summaries and the dialog, so it can advance the dialog
			// and close it when loading ends.
			final Thread loader = new Thread(new loadFolders(folderSummaries, loadProgress),
					"Load Folders");
			loadProgress.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowOpened(java.awt.event.WindowEvent e) { loader.start(); }
			});
			loadProgress.open("Loading folders...");
				// loadFolders updates loadProgress and closes it when done

			preferences.loadServerPrefs();
			// AUTOOPENINBOX equal to "1" opens the InBox on sign-on. A command-line sign-on comes
			// here on the main thread: the window is opened on the event thread, as its button
			// opens it, since a first pack beside the event thread could meet the layout that the
			// new window posts there while still 0 wide, and leave the list and the window 0 wide.
			if (prefs[AUTOOPENINBOX].equals("1")) {
				Runnable openInBox = new Runnable() {
					public void run() { Folders.InBox.open(); }
				};
				// invokeAndWait throws when called on the event thread itself, so the InBox opens
				// directly when already there.
				if (java.awt.EventQueue.isDispatchThread()) openInBox.run();
				else try {
					java.awt.EventQueue.invokeAndWait(openInBox);
				} catch (Exception e) {
					bm.handleException(this, e);
				}
			}
			addressButton.setEnabled(true);
			trashButton.setEnabled(true);
			foldersButton.setEnabled(true);

			if (enableBulletins) {
				Bulletins.bull.replyTo = prefs[REPLYTO];
				try {
					// A NoRouteToHostException turns bulletins off without a message, any other
					// exception is reported with bulletins left on, and finally sets the button to
					// match either way.
					if (bulletins.isPolling())
						bulletins.connect();
				} catch (NoRouteToHostException nrthe) {
					enableBulletins = false;
				} catch (Exception e) {
					bm.handleException(this, e);
				} finally {
					bulletinsButton.setEnabled(enableBulletins);
				}
			}
		
			// A missing AUTOOPENSNAPS counts as "1", so snapshots open by default.
			if (prefs[AUTOOPENSNAPS] == null || prefs[AUTOOPENSNAPS].equals("1"))
				openSnapshots();
		}
		setCursor(BMStatics.DEFAULT_CURSOR);
		// Set last, so checkNewMail below only acts after a successful connection.
		signedOn = isSignedOn;
		checkNewMail();		
	}
	
	/**
	 * Lists the preferences directory and parses each regular file named as a snapshot: on Windows
	 * the name must end with ".snp", elsewhere it must start with "snapshot", both
	 * case-insensitive. Each parsed file opens its own compose window, and paths are joined with
	 * '/'.
	 */
	void openSnapshots () {
		// get directory name
		String dirName =  Preferences.PREFSDIR;
		File dir = new File(dirName);
		String fileNames[] = dir.list();
		
		if (OS.isMacintosh()) {
			for (int f = 0; f < fileNames.length; f++) {
				String fileName = fileNames[f];
				if (fileName.toLowerCase().startsWith("snapshot")) {
					String pathName = new String(new StringBuffer(dirName).append('/').append(fileName));
					File file = new File(pathName);
					if (file.isFile()) parseSnapshot(file);
				}
			}
		} else if (OS.isWindows()){
			for (int f = 0; f < fileNames.length; f++) {
				String fileName = fileNames[f];
				if (fileName.toLowerCase().endsWith(".snp")) {
					String pathName = new String(new StringBuffer(dirName).append('/').append(fileName));
					File file = new File(pathName);
					if (file.isFile()) parseSnapshot(file);
				}
			}
		} else {
			for (int f = 0; f < fileNames.length; f++) {
				String fileName = fileNames[f];
				if (fileName.toLowerCase().startsWith("snapshot")) {
					String pathName = new String(new StringBuffer(dirName).append('/').append(fileName));
					File file = new File(pathName);
					if (file.isFile()) parseSnapshot(file);				
				}
			}
		} 
	}
	/**
	 * Reads the whole file, strips an optional user stamp, then rebuilds either a bulletin or a
	 * mail draft from its header lines and opens the matching compose window with the file path as
	 * its id.
	 */
	private void parseSnapshot (File file) {
		String data = null;
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
				// if encrypted, first 4 bytes = UID, then the "From: " line
			if (buffer[4] == 'F') {
				int uid = ((buffer[0] & 0xff) << 24) + ((buffer[1] & 0xff) << 16) + 
							((buffer[2] & 0xff) << 8) + (buffer[3] & 0xff);
				// A snapshot stamped for another user is skipped.
				if (uid != Integer.parseInt(bm.UID))
					return;
				data = new String(buffer, 4, buffer.length - 4);
			} else data = new String(buffer, 0, buffer.length);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Tokens split on any character of LINESEPARATOR, so blank lines never appear as tokens;
		// that is why the body is found later by searching data instead of by token.
		StringTokenizer st = new StringTokenizer(data, LINESEPARATOR);
		st.nextToken();	// From: ???@??? <date>
		String str = st.nextToken();
		try {
			if (str.startsWith("Bulletin")) {
				// line 1: Bulletin Topic: <topic>
				String topic = str.substring(16);
				// line 2: Subject: <subject>
				String subject = st.nextToken().substring(9);
				// line 3: Expires in: 5 days
				str = st.nextToken();
				// "Expires in: " is 12 characters, so "Expires in: 5 days" takes the text from
				// index 12 up to "days", which is "5 ", and trims it to 5.
				int days = Integer.parseInt(str.substring(12, str.indexOf("days", 12) ).trim() );
				// line 4: Usenet Newsgroup: <newsgroup>
				String newsgroup = st.nextToken().substring(18);
				// line 5: Date: <date>, the last header line
				str = st.nextToken();
				// The body starts after the last header line plus two line separators, its own
				// line end and one blank line; the search for that line starts at offset 61.
				int start = data.indexOf(str, 61) + str.length() + 2 * LINESEPARATOR.length();
				String body = data.substring(start);
				new ComposeArticleWin(file.getPath() /* id */,
					newsgroup, topic, subject, days, body);
			} else {
				// line 1: To: <recipients>, line 2: Subject: <subject>
				String to = str.substring(4);
				String subject = st.nextToken().substring(9);
				
				// optional cc and bcc lines
				String cc=null;
				String bcc=null;
				str=st.nextToken();
				// The tests ignore case, but the cuts assume "cc: " of 4 characters and "bcc: " of
				// 5.
				if(str.toLowerCase().startsWith("cc")){
					cc=str.substring(4);
					str=st.nextToken();
				}
				if(str.toLowerCase().startsWith("bcc")){
					bcc=str.substring(5);
					str=st.nextToken();
				}
				// str is last token
				int start = data.indexOf(str, 13) + str.length() + 2 * LINESEPARATOR.length();
				String body = data.substring(start);
				new ComposeMessageWin(file.getPath() /* id */,
					to, subject, cc, bcc, body);
			}
		} catch (NoSuchElementException nsee) {
			// A file with too few lines opens no window.
			return;
		}
	}
	/**
	 * Rebuilds the menu from the shared folder list, from the last entry to the first, skipping
	 * entries with a null name, then puts a separator at position size-3. For example, six named
	 * folders are added as entries 5 down to 0, and the separator falls between the first three
	 * items and the last three.
	 */
	public void refreshFolderMenu() {
		FolderMenu.removeAll();
		int size = Folders.folderList.size();
		// note: folders always in Trash, Sent, Inbox order, but skip system folders
		for (int i = size-1; i >= 0; i--) {
			String folderName = ((Folder)Folders.folderList.elementAt(i)).name;
			if (folderName != null) // else system folder, skip it
				FolderMenu.add(folderName);
		}
		FolderMenu.insertSeparator(size-3);
	}
	/**
	 * Picks from the visible frames the one nearest the screen origin, but a frame replaces the
	 * current pick only when it is closer and also neither to the right of it nor below it. Frames
	 * at (100,50) then (40,80): the second is closer, 8000 against 12500, but lower, so the first
	 * is kept.
	 */
	private static Rectangle findUpperLeft(Vector windows) {
		if (windows == null) return null;
		int minY=0, minX=0, minDistance=0, X, Y;
		Rectangle position = null, bounds;
		Enumeration winEnum = windows.elements();
		minX = minDistance = minY = Integer.MAX_VALUE;
		while (winEnum.hasMoreElements()) {
			Frame win = (Frame)winEnum.nextElement();
			if (win != null && win.isVisible()) {
				bounds = win.getBounds();
				X = bounds.x; Y = bounds.y;
				int distance = X * X + Y * Y;
				if (distance < minDistance && X <= minX && Y <= minY) {
					position = bounds;
					minX = X; minY = Y;
					minDistance = distance;
				}
			}
		}
		// minX is still MAX_VALUE only when no frame was picked, which includes a null or empty
		// vector and one holding no visible frames.
		if (minX == Integer.MAX_VALUE) return null;
		return position;
	}
	/**
	 * Records the tool bar and the upper-left window of each kind into Preferences.windowBounds,
	 * then saves the local preferences; the static bounds of topic, composing, reading and
	 * bulletins windows are updated too, so new windows of those kinds open there.
	 */
	public void saveWindowPositions() {
		setCursor(BMStatics.WAIT_CURSOR);
		Preferences.windowBounds[0] = getBounds();

		Rectangle position;
		if ((position = findUpperLeft(Folders.folderList)) != null)
			Preferences.windowBounds[1] = position;
			
		position = findUpperLeft(bulletins.topicWins);
		if (position != null) {
			Preferences.windowBounds[2] = position;
			Topic.bounds = position;
		}

		position = findUpperLeft(CompWins);
		if (position != null) {
			Preferences.windowBounds[3] = position;
			ComposingWin.bounds = position;
		}
		
		position = findUpperLeft(MessageWins);
		if (position != null) {
			Preferences.windowBounds[4] = position;
			ReadingWin.bounds = position;
		}

		position = aliases.getPosition();
		if (position != null)
			Preferences.windowBounds[5] = position;
			
		position = bulletins.getPosition();
		if (position != null) {
			Preferences.windowBounds[6] = position;
			BullWin.bounds = position;
		}
		
		position = folders.getPosition();
		if (position != null) Preferences.windowBounds[7] = position;
		
		position = lookup.getPosition();
		if (position != null) Preferences.windowBounds[8] = position;
		
		preferences.saveLocals();
		setCursor(BMStatics.DEFAULT_CURSOR);
	}

	/**
	 * Only when signed on: asks the InBox to check for mail, then shows any message from the
	 * server in an Error window placed over the InBox bounds, parented on the InBox when it is
	 * visible and on the tool bar otherwise.
	 */
	public void checkNewMail(){
		if(signedOn) {
			try {
				Folders.InBox.checkNewMail();
				String msg = BMStatics.bm.msgToUser;
				// An empty message shows nothing.
				if (msg.length() <= 0) return;
				new Error(Folders.InBox.isVisible() ? Folders.InBox : this,
								msg, Folders.InBox.getBounds() );
			} catch (Exception e) {
				BMStatics.bm.handleException(this, e);
			}
		}
	}

	// called when the connection breaks.
	public final void disconnected() {
		// The message is shown before reset, which disables this frame while it closes windows and
		// disconnects.
		new Error(this, "Connection to the BlitzMail server has been lost.");
		reset();
	}


	/**
	 * Since every child has this listener, Meta-b typed anywhere in the tool bar sends it behind
	 * other windows.
	 */
	public void keyTyped(KeyEvent e) {
		if (e.isMetaDown() && e.getKeyChar() == 'b')
			toBack();
	}
	public void keyPressed(KeyEvent e) { }
	public void keyReleased(KeyEvent e) { }
	
	/**
	 * Every checkbox change toggles both debug flags.
	 */
	public void itemStateChanged (ItemEvent e) {
		BMConnection.DEBUG = !BMConnection.DEBUG;
		BMBConnection.DEBUG = !BMBConnection.DEBUG;
	}
	/**
	 * Dispatches on the identity of the event source; each branch returns, and an unmatched source
	 * is ignored.
	 */
	public void actionPerformed(ActionEvent e){
		Object o=e.getSource();
	
		// TOOLBAR
		if(o==foldersButton){
			folders.open();
			return;
		}
		if(o==addressButton){
			aliases.open();
			return;
		}
		if(o==trashButton){
			setCursor(BMStatics.WAIT_CURSOR);
			Folders.Trash.open();
			setCursor(BMStatics.DEFAULT_CURSOR);
			return;
		}
		if(o==inboxButton){
			// The inbox button goes through signOn, which opens the InBox after a mail check when
			// already signed on and runs a sign-on otherwise.
			signOn();
			return;
		}
		if(o==composeButton || o==New) {
			new ComposeMessageWin("");
			return;
		}
		if(o==bulletinsButton){
			setCursor(BMStatics.WAIT_CURSOR);
			try {
				bulletins.open();
			} catch (BMBNotConnectedException bmbnce) {
				new Error(this,
					"Error: Cannot connect to the Bulletins server.");
			} catch (Exception ex) {
				bm.handleException(ex);
			}
			setCursor(BMStatics.DEFAULT_CURSOR);
			return;
		}


		// MENU BAR
		// Folder menu
		if (o == FolderMenu) {
			setCursor(BMStatics.WAIT_CURSOR);
			int nItems = Folders.folderList.size();
			int i;
			// The first folder whose name equals the item label is the one opened.
			String desiredLabel = e.getActionCommand();
			for (i = 0; i < nItems; i++)
				if (desiredLabel.equals(((Folder)Folders.folderList.elementAt(i)).name))
					break;
			((Folder)Folders.folderList.elementAt(i)).open();
			setCursor(BMStatics.DEFAULT_CURSOR);
			return;
		} 
		if( o==PreferencesMenu ){
			preferences.open();
			return;
		}
		if (o == SignonToggle) {
			if (signedOn)
				signOff();
			else signOn();
			return;
		}
		if( o==LookUp ){
			setCursor(BMStatics.WAIT_CURSOR);
			lookup.open();
			setCursor(BMStatics.DEFAULT_CURSOR);
			return;
		}
		if( o==EmptyTrash ){
			Folders.Trash.empty();
			return;
		}
		if(o==EditDND){
			setCursor(BMStatics.WAIT_CURSOR);
			// The item is disabled only while the EditDNDWin constructor runs.
			EditDND.setEnabled(false);
			new EditDNDWin(this);
			EditDND.setEnabled(true);
			setCursor(BMStatics.DEFAULT_CURSOR);
			return;
		}
		if (o == OpenSnap) {
			openSnapshots();
			return;
		}
		if (o == saveWindows) {
			saveWindowPositions();
			return;
		}
		if (o == EditConfigs) {
			setCursor(BMStatics.WAIT_CURSOR);
			// enableMenus allows this item only while signed off; the local preferences are saved
			// once the configuration window's constructor returns.
			new EditConfigWin(this);
			preferences.saveLocals();
			setCursor(BMStatics.DEFAULT_CURSOR);
			return;
		}
		// Help menu
		if (o == About) {
			new AboutDialog(this, this);
			return;
		}
		if (o == Bugs) {
			new BugsDialog(this, this);
			return;
		}
		if (o == Quit) {
			quit();
			return;
		}
		return;
	}
	
	public void setReadingFont(Font font) {
		// Both the static font and each open reading window are updated, so windows already open
		// and those made later agree.
		ReadingWin.READING_FONT = font; // for subsequent ReadingWins

		for (int i = 0; i < MessageWins.size(); i++) {
			((ReadingWin) MessageWins.elementAt(i)).setReadingFont(font);
		}
	}
	public void setComposingFont(Font font) {
		ComposingWin.COMPOSING_FONT = font; // for subsequent ComposingWins
		
		for (int i = 0; i < CompWins.size(); i++) {
			((ComposingWin) CompWins.elementAt(i)).setComposingFont();
		}
	}
	public void setSummaryFont(Font font) {
		// Besides each summary window in the folder list, the bulletins window is also told to
		// update its summary font.
		SummaryWin.SUMMARY_FONT = font; // for subsequent SummaryWins
		for (int i = 0; i < Folders.folderList.size(); i++)
			((SummaryWin) Folders.folderList.elementAt(i)).setSummaryFont();
		bulletins.setSummaryFont();
	}
	/**
	 * Used by main for a command-line sign-on: the dialog is filled and logged in directly instead
	 * of being shown, and the same disable, login, new LookUp, re-enable sequence as signOn()
	 * follows.
	 */
	public void signOn(String uid, String password){
		// automatically connect using SignOn dialog with uid and password
		setCursor(BMStatics.WAIT_CURSOR);
		inboxButton.setEnabled(false);
		loginWin.login(uid,password);
		setEnabled(false);
		login();
		lookup=new LookUp();
		inboxButton.setEnabled(true);
		setEnabled(true);
		enableMenus();
		setCursor(BMStatics.DEFAULT_CURSOR);
	}
	public void signOn(){
		// Already signed on: this acts as the inbox button, checking for mail and then opening the
		// InBox if still signed on.
		if(signedOn) {
			setCursor(BMStatics.WAIT_CURSOR);
			checkNewMail();
			if (signedOn) Folders.InBox.open();
			setCursor(BMStatics.DEFAULT_CURSOR);
			return;
		}
		setCursor(BMStatics.WAIT_CURSOR);
		inboxButton.setEnabled(false);
		loginWin.setVisible(true);
		setEnabled(false);
		login();
		lookup=new LookUp();
		inboxButton.setEnabled(true);
		setEnabled(true);
		enableMenus();
		setCursor(BMStatics.DEFAULT_CURSOR);
	}
	
	/**
	 * AUTOEMPTYTRASH equal to "1" empties the trash on sign-off.
	 */
	void signOff(){
		// When not signed on, only the cursor changes; otherwise the trash is emptied while still
		// connected, before reset disconnects.
		setCursor(BMStatics.WAIT_CURSOR);
		if (signedOn){
			if (prefs[AUTOEMPTYTRASH].equals("1")) {
				// empty trash
				Folders.Trash.empty();
			}		
			reset();
		}
		setCursor(BMStatics.DEFAULT_CURSOR);
	}
	
	/**
	 * Sets the sign-on item's label from signedOn, allows configuration editing only while signed
	 * off and the server-dependent items only while signed on, then passes the state to every
	 * composing window.
	 */
	void enableMenus() {
		// menu bar items
		if(signedOn)
			SignonToggle.setLabel("Sign Off");
		else SignonToggle.setLabel("Sign On");
		EditConfigs.setEnabled(!signedOn); // menu
		EditDND.setEnabled(signedOn); // menu
		PreferencesMenu.setEnabled(signedOn);
		EmptyTrash.setEnabled(signedOn); // menu
		FolderMenu.setEnabled(signedOn); // menu
		saveWindows.setEnabled(signedOn);
	
		// composing windows
		for (int i = 0; i < CompWins.size(); i++)
			((ComposingWin) CompWins.elementAt(i)).setConnected(signedOn);
	}

	/**
	 * Disables the frame, disposes the reading windows and the folders past the first three, hides
	 * and clears the InBox, Trash and Sent, empties the folder list, disconnects, and returns the
	 * menus and buttons to their signed-off state. Any exception is passed to bm, and the frame is
	 * enabled again either way.
	 */
	public void reset(){
		setEnabled(false);
		try {
			// Disposal works from a copied array, then the vector is cleared.
			Frame[] windows = new Frame[MessageWins.size()];
			MessageWins.copyInto(windows);
			for (int i = 0; i < windows.length; i++)
				windows[i].dispose();
			MessageWins.removeAllElements();
			// loadFolders adds Trash, Sent and InBox as entries 0 to 2; those three are hidden and
			// cleared below instead of disposed.
			for (int i = 3; i < Folders.folderList.size(); i++)
				((Folder) Folders.folderList.elementAt(i)).dispose();
	
			Folders.InBox.setVisible(false);
			Folders.InBox.Summaries.clear();
			Folders.Trash.setVisible(false);
			Folders.Trash.Summaries.clear();
			Folders.Trash.folder.empty();
			Folders.Trash.updateStatus();
			Folders.Sent.setVisible(false);
			Folders.Sent.Summaries.clear();
			Folders.folderList.removeAllElements();
		
			bm.disconnect();
			// Cleared before enableMenus so the menus show the signed-off state.
			signedOn=false;
	
			FolderMenu.removeAll();
			enableMenus();
			addressButton.setEnabled(false);
			trashButton.setEnabled(false);
			foldersButton.setEnabled(false);
			if( enableBulletins )
				bulletinsButton.setEnabled(false);
			folders.setVisible(false);
			aliases.setVisible(false);
			bulletins.reset();
			preferences.setVisible(false);
			lookup.dispose();
		} catch (Exception e ) {
			bm.handleException(this, e);
		}
		setEnabled(true);
	}
	/**
	 * Signs off, then closes each composing window from a copied array; if any composing window is
	 * still listed afterwards, quit returns and the program keeps running.
	 */
	public void quit (){
		signOff();
		ComposingWin[] windows = new ComposingWin[CompWins.size()];
		CompWins.copyInto(windows);
		for (int i = 0; i < windows.length; i++)
			windows[i].close();
		
		if( CompWins.size()>0 )
			return;
	
		setVisible(false);
		// XToolkit can refuse to dispose a dialog whose text field last had focus; quit anyway.
		try {
			dispose();
		} finally {
			// Inside finally, so the process exits even if dispose throws.
			System.exit(0);
		}
	}
	/**
	 * Same toggle as the Sign On / Sign Off menu item.
	 */
	void signOnToggle() {
		if (signedOn)
			signOff();
		else signOn();
	}


	/**
	 * Runs on the "Load Folders" thread started when the progress dialog opens. The summaries are
	 * taken as Trash at 0, Sent at 1 and InBox at 2; the progress steps 100/n, 200/n and 300/n
	 * with integer division, so six summaries give 16, 33 and 50.
	 */
	private class loadFolders implements Runnable {
		BMFolderSummary[] folderSummaries;
		ProgressDialog loadProgress;

		loadFolders(BMFolderSummary[] folderSummaries,
				ProgressDialog loadProgress) {
			this.folderSummaries = folderSummaries;
			this.loadProgress = loadProgress;
		}
		public void run() {
			int nProgressSteps = folderSummaries.length;
			Folders.InBox.setFolder(folderSummaries[2]);
			loadProgress.updateProgress(100 / nProgressSteps);
			Folders.Trash.setFolder(folderSummaries[0], ToolBar.this);
			loadProgress.updateProgress(200 / nProgressSteps);
			Folders.Sent.setFolder(folderSummaries[1]);
			loadProgress.updateProgress(300 / nProgressSteps);
	
			// This order is what reset relies on when it skips the first three entries.
			Folders.folderList.addElement(Folders.Trash);
			Folders.folderList.addElement(Folders.Sent);
			Folders.folderList.addElement(Folders.InBox);
	
			// folders window item fills in folder summary stuff
			folders.refreshList(folderSummaries, loadProgress);
			loadProgress.close();
			
			// Runs after the dialog closes, when the folder list is complete.
			refreshFolderMenu();

		}
	}

	/**
	 * Modal dialog titled "About talroDex": a read-only text area three columns wide and four rows
	 * high, with the OK button in the middle column below it.
	 */
	private static class AboutDialog extends Dialog implements ActionListener {
		private ToolBar toolBar;
	
		/**
		 * Guards addNotify so the inset adjustment happens only once.
		 */
		boolean fComponentsAdjusted;
	
		AboutDialog(ToolBar toolBar, Frame parent) {
			super(parent, "About talroDex", true);
			this.toolBar = toolBar;
	
			fComponentsAdjusted = false;
	
			GridBagLayout       gridbag = new GridBagLayout();
			setLayout(gridbag);
			GridBagConstraints  c = new GridBagConstraints();
	
			TextArea ta = new TextArea(
								"talroDex " + "v1.0.7.19" +
								" by Alex Romer\n\n" +
								"Thanks to Pat Lindqvist, Sam Okafor, Robin K. Halvorsen, and Casey Moreau.\n\n"+
								"Copyright 1999 Northfield Institute.", 8, 30, TextArea.SCROLLBARS_VERTICAL_ONLY);
			ta.setEditable(false);
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 3;
			c.gridheight = 4;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(5, 5, 5, 5);
			gridbag.setConstraints(ta, c);
			add(ta);
	
			Button OKayButton = new Button("  OK  ");
			c.gridx = 1;
			c.gridy = 4;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.fill = GridBagConstraints.NONE;
			gridbag.setConstraints(OKayButton, c);
			add(OKayButton);
			
	
			OKayButton.addActionListener(this);
	
			setResizable(isMotif);
			pack();
			if (isMotif) addComponentListener(new Freezer(getSize()));
			setVisible(true);
		}
	
		/**
		 * Takes the size before the peer exists, then grows the dialog by its insets and shifts
		 * each component by the left and top insets. With insets of 20 on top and 4 elsewhere,
		 * 300x200 becomes 308x224.
		 */
		public void addNotify() {
			Dimension size = getSize();
	
			super.addNotify();		// Complete peer creation first.
	
			if (fComponentsAdjusted)
				return;
	
			// Adjust components according to the insets
			setSize(getInsets().left + getInsets().right + size.width,
					getInsets().top + getInsets().bottom + size.height);
			Component components[] = getComponents();
			for (int i = 0; i < components.length; i++) {
				Point p = components[i].getLocation();
				p.translate(getInsets().left, getInsets().top);
				components[i].setLocation(p);
			}
	
			fComponentsAdjusted = true;
		}
	
		/**
		 * The only listener is the OK button, so any action closes and disposes the dialog.
		 */
		public void actionPerformed(ActionEvent evt) {
			// OK was hit
			setVisible(false);
		    dispose();
		}
	}

	/**
	 * Untitled dialog that is not modal, laid out like the about dialog with a text area of 10
	 * rows by 80 columns and no scroll bars.
	 */
	private static class BugsDialog extends Dialog implements ActionListener {
		private ToolBar toolBar;
	
		boolean fComponentsAdjusted;
	
		BugsDialog(ToolBar toolBar, Frame parent) {
			super(parent, false);
			this.toolBar = toolBar;
	
			fComponentsAdjusted = false;
	
			GridBagLayout       gridbag = new GridBagLayout();
			setLayout(gridbag);
			GridBagConstraints  c = new GridBagConstraints();
	
			TextArea ta = new TextArea(
								"Please email any comments, suggestions, and bug reports to "
									+ "bugs@mailhost.example.\n\n"
									+ " With bug reports, please include:\n"
									+ "    OS name and version\n"
									+ "    Java version (MRJ on MacOS)\n"
									+ "    Stack trace if one was output\n"
									+ "    Description of what happened and how to duplicate the problem",
								10, 80, TextArea.SCROLLBARS_NONE);
			ta.setEditable(false);
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 3;
			c.gridheight = 4;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(5, 5, 5, 5);
			gridbag.setConstraints(ta, c);
			add(ta);
	
			Button OKayButton = new Button("  OK  ");
			c.gridx = 1;
			c.gridy = 4;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.fill = GridBagConstraints.NONE;
			gridbag.setConstraints(OKayButton, c);
			add(OKayButton);
	
			OKayButton.addActionListener(this);
	
			setResizable(isMotif);
			pack();
			if (isMotif) addComponentListener(new Freezer(getSize()));
			setVisible(true);
		}
	
		/**
		 * Same one-time inset adjustment as in the about dialog.
		 */
		public void addNotify() {
			Dimension size = getSize();
	
			super.addNotify();		// Complete peer creation first.
	
			if (fComponentsAdjusted)
				return;
	
			// Adjust components according to the insets
			setSize(getInsets().left + getInsets().right + size.width,
					getInsets().top + getInsets().bottom + size.height);
			Component components[] = getComponents();
			for (int i = 0; i < components.length; i++) {
				Point p = components[i].getLocation();
				p.translate(getInsets().left, getInsets().top);
				components[i].setLocation(p);
			}
	
			fComponentsAdjusted = true;
		}
	
		/**
		 * Only the OK button reports here; it closes and disposes the dialog.
		 */
		public void actionPerformed(ActionEvent evt) {
			// OK was hit
			setVisible(false);
		    dispose();
		}
	}


	/**
	 * Starts the program: the tool bar, then the sign-on dialog, or a direct sign-on when a user
	 * name and a password are given on the command line.
	 */
	public static void main(String[] args) {
		// The constructor shows the tool bar and creates the sign-on window before either sign-on
		// path runs.
		ToolBar toolBar = new ToolBar();
		// With two or more arguments the first is the user and the second the password; further
		// arguments are ignored.
		if (args.length >= 2) toolBar.signOn(args[0], args[1]);
		else toolBar.signOn();
	}
}
