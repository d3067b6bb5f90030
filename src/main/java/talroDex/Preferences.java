package talroDex;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * The user's settings. Local ones (site configurations and window positions) live in a file in
 * PREFSDIR; the mail preferences (BMStatics.prefs) live on the mail server and are read at
 * sign-on. The dialog edits the mail preferences, the vacation message and the fonts.
 */
class Preferences extends Dialog implements BMStatics, ActionListener {

	/**
	 * The user's folder for settings and snapshots, ending in a separator.
	 */
	static String PREFSDIR = new StringBuffer(System.getProperty("user.home"))
		.append(File.separator).append(".talroDex").append(File.separator).toString();

	/**
	 * Saved bounds: 0 tool bar, 1 folders, 2 topics, 3 composing, 4 reading, 5 address book,
	 * 6 bulletins, 7 folders window, 8 look up. A null slot means no saved position.
	 */
	static Rectangle[] windowBounds = new Rectangle[9];

	/**
	 * The site configurations, never empty.
	 */
	static Vector DNDConfigs = new Vector(3);

	static final String LOCALSFILE = "talroDex Settings";

	/**
	 * Server names of the preferences, by BMStatics index; the vacation message has its own
	 * commands.
	 */
	static final String[] PREFNAMES = {
		"CcAlways", "BccAlways", "AutoOpenInBox", "NewMailOpenInBox", "OpenUnread", "OpenNew",
		"SelectInBox", "AutoEmptyTrash", "QuotedPrintable", "ReplyTo", "ForwardTo",
		"VerboseNotify", null, "AudibleNotify", "QuotePrefix", "Signature", "PollBulletins",
		"AutoOpenSnapshots" };

	/**
	 * The preferences as BMStatics.prefs holds them at start, for those the server does not hold.
	 */
	private static final String[] DEFAULTS = prefs.clone();

	/**
	 * SWITCHES and SWITCHLABELS run in the same order and length, and so do TEXTS and TEXTLABELS
	 * below.
	 */
	private static final int[] SWITCHES = {
		CCALWAYS, BCCALWAYS, AUTOOPENINBOX, NEWOPENINBOX, OPENUNREAD, OPENNEW, SELECTINBOX,
		AUTOEMPTYTRASH, USEQUOTEDPRINTABLE, VERBOSENOTIFY, AUDIBLENOTIFY, POLLBULLS, AUTOOPENSNAPS };
	private static final String[] SWITCHLABELS = {
		"Always show the Cc field", "Always show the Bcc field", "Open the In Box at sign on",
		"Open the In Box when new mail arrives", "Open the first unread message when new mail arrives",
		"Open new messages when they arrive", "Bring the In Box to the front when new mail arrives",
		"Empty the trash at sign off", "Send text as quoted-printable",
		"List new messages in a notice", "Beep when new mail or bulletins arrive",
		"Check for new bulletins", "Open snapshots at sign on" };

	private static final int[] TEXTS = { REPLYTO, FORWARDTO, PREFIXQUOTES, SIGNATURE };
	private static final String[] TEXTLABELS = { "Reply to:", "Forward to:", "Quote prefix:", "Signature:" };

	/**
	 * The order here is the order of the fonts slots filled in open(): reading, composing, folder
	 * lists, folders window, mailing lists.
	 */
	private static final String[] FONTLABELS = {
		"Reading:", "Composing:", "Folder lists:", "Folders window:", "Mailing lists:" };
	private static final String[] FAMILIES = { "Dialog", "DialogInput", "Monospaced", "SansSerif", "Serif" };
	private static final String[] SIZES = { "9", "10", "11", "12", "13", "14", "16", "18", "24" };

	static {
		// The folder is made when the class loads, and the list starts with one configuration so
		// it is never empty.
		new File(PREFSDIR).mkdirs();
		DNDConfigs.addElement(defaultConfiguration());
	}

	private ToolBar toolBar;
	private Checkbox[] switches = new Checkbox[SWITCHES.length];
	private TextField[] texts = new TextField[TEXTS.length];
	private TextArea vacation;
	private Choice[] families = new Choice[FONTLABELS.length], sizes = new Choice[FONTLABELS.length];
	private Font[] fonts = new Font[FONTLABELS.length];
	private Font foldersFont;
	private Button OK, Cancel;

	Preferences(ToolBar toolBar) {
		super(toolBar, "Preferences", false);
		this.toolBar = toolBar;
		setLayout(new GridBagLayout());
		setBackground(Color.white);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 10, 0, 10);

		Panel panel = new Panel(new GridBagLayout());
		GridBagConstraints pc = new GridBagConstraints();
		pc.anchor = GridBagConstraints.WEST;
		pc.insets = new Insets(0, 0, 0, 10);
		// Rounded up so the first column is the longer one: 13 switches give 7 rows, 0..6 on the
		// left and 7..12 on the right.
		int half = (SWITCHES.length + 1) / 2;
		for (int i = 0; i < SWITCHES.length; i++) {
			pc.gridx = i / half;
			pc.gridy = i % half;
			panel.add(switches[i] = new Checkbox(SWITCHLABELS[i]), pc);
		}
		add(panel, c);

		panel = new Panel(new GridBagLayout());
		pc = new GridBagConstraints();
		pc.anchor = GridBagConstraints.WEST;
		for (int i = 0; i < TEXTS.length; i++) {
			pc.gridy = i;
			pc.gridx = 0;
			pc.fill = GridBagConstraints.NONE;
			pc.weightx = 0;
			panel.add(new Label(TEXTLABELS[i]), pc);
			pc.gridx = 1;
			pc.fill = GridBagConstraints.HORIZONTAL;
			pc.weightx = 1;
			panel.add(texts[i] = new TextField(40), pc);
		}
		add(panel, c);

		add(new Label("Vacation message (empty for none):"), c);
		c.insets = new Insets(0, 10, 0, 10);
		add(vacation = new TextArea("", 4, 50, TextArea.SCROLLBARS_VERTICAL_ONLY), c);

		c.insets = new Insets(5, 10, 0, 10);
		add(new Label("Fonts:"), c);
		// Each font takes a label and two choices, so the six columns hold two fonts per row.
		panel = new Panel(new GridLayout(0, 6, 5, 2));
		for (int i = 0; i < FONTLABELS.length; i++) {
			panel.add(new Label(FONTLABELS[i]));
			panel.add(families[i] = new Choice());
			for (int f = 0; f < FAMILIES.length; f++)
				families[i].add(FAMILIES[f]);
			panel.add(sizes[i] = new Choice());
			for (int s = 0; s < SIZES.length; s++)
				sizes[i].add(SIZES[s]);
		}
		add(panel, c);

		panel = new Panel(new FlowLayout(FlowLayout.RIGHT, 15, 0));
		panel.add(Cancel = new Button("Cancel"));
		panel.add(OK = new Button("    OK    "));
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(15, 10, 10, 10);
		add(panel, c);

		OK.addActionListener(this);
		Cancel.addActionListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});

		boolean motif = ToolBar.isMotif;
		setResizable(motif);
		pack();
		if (motif)
			addComponentListener(new Freezer(getSize()));
	}

	/**
	 * A new site configuration as the configuration editor fills it in.
	 */
	static Configuration defaultConfiguration() {
		return new Configuration("Default Configuration", "dnd.domain.com", "902", "localhost", "",
								 false, new String[0], new String[0]);
	}

	/**
	 * Reads the site configurations and window positions saved by saveLocals. Without a saved
	 * file (a first run) the default configuration stays and no window has a saved position.
	 */
	void loadLocals() {
		File file = new File(PREFSDIR, LOCALSFILE);
		if (!file.exists())
			return;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				Vector configs = (Vector) in.readObject();
				Rectangle[] bounds = (Rectangle[]) in.readObject();
				// Old entries are removed only after both objects have been read, so a bad file
				// leaves the current settings.
				DNDConfigs.removeAllElements();
				for (int i = 0; i < configs.size(); i++)
					DNDConfigs.addElement(configs.elementAt(i));
				if (DNDConfigs.size() == 0)
					DNDConfigs.addElement(defaultConfiguration());
				windowBounds = new Rectangle[9];
				// At most 9 bounds are kept; a shorter saved array leaves the rest null.
				System.arraycopy(bounds, 0, windowBounds, 0, Math.min(bounds.length, 9));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// An unreadable file leaves the defaults; the next save writes a good one.
			e.printStackTrace();
		}
	}

	/**
	 * Writes the site configurations and window positions to the settings file in PREFSDIR.
	 */
	void saveLocals() {
		// Keeps the never-empty rule before writing.
		if (DNDConfigs.size() == 0)
			DNDConfigs.addElement(defaultConfiguration());
		try {
			new File(PREFSDIR).mkdirs();
			ObjectOutputStream out = new ObjectOutputStream(
				new FileOutputStream(new File(PREFSDIR, LOCALSFILE)));
			try {
				out.writeObject(DNDConfigs);
				out.writeObject(windowBounds);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			new Error(toolBar, new StringBuffer("Could not save the settings in ")
				.append(PREFSDIR).append(": ").append(e.getMessage()).toString());
		}
	}

	/**
	 * Reads the mail preferences and the vacation message from the server, called at sign-on.
	 * A preference the server does not hold keeps its default.
	 */
	void loadServerPrefs() {
		try {
			// The VACATION slot has no preference name, so names is one shorter and n falls one
			// behind i after that slot.
			String[] names = new String[PREFNAMES.length - 1];
			for (int i = 0, n = 0; i < PREFNAMES.length; i++)
				if (i != VACATION)
					names[n++] = PREFNAMES[i];
			String[] values = bm.GetPrefs(names);
			for (int i = 0, n = 0; i < PREFNAMES.length; i++)
				if (i != VACATION) {
					// A null from the server means it does not hold that preference, so the start
					// value is used.
					prefs[i] = (values[n] != null) ? values[n] : DEFAULTS[i];
					n++;
				}
			prefs[VACATION] = bm.GetVacation();
		} catch (Exception e) {
			bm.handleException(toolBar, e);
		}
		// Also runs after a failed read, with whatever prefs then hold.
		applyPrefs();
	}

	/**
	 * Hands the preferences that other classes keep in their own fields to them.
	 */
	private void applyPrefs() {
		// An empty prefix or signature is stored as null.
		ComposingWin.quotePrefix = (prefs[PREFIXQUOTES].length() > 0) ? prefs[PREFIXQUOTES] : null;
		ComposingWin.signature = (prefs[SIGNATURE].length() > 0) ? prefs[SIGNATURE] : null;
		// The rest needs the tool bar.
		if (toolBar == null)
			return;
		toolBar.bulletins.setAudibleNotify(prefs[AUDIBLENOTIFY].equals("1"));
		if (toolBar.enableBulletins) {
			toolBar.bulletins.setPolling(prefs[POLLBULLS].equals("1"));
			Bulletins.bull.replyTo = prefs[REPLYTO];
		}
	}

	/**
	 * Shows the dialog filled in with the current preferences and fonts.
	 */
	public void open() {
		for (int i = 0; i < SWITCHES.length; i++)
			switches[i].setState("1".equals(prefs[SWITCHES[i]]));
		for (int i = 0; i < TEXTS.length; i++)
			texts[i].setText(prefs[TEXTS[i]] == null ? "" : prefs[TEXTS[i]]);
		vacation.setText(prefs[VACATION] == null ? "" : prefs[VACATION]);

		fonts[0] = ReadingWin.READING_FONT;
		fonts[1] = ComposingWin.COMPOSING_FONT;
		fonts[2] = SummaryWin.SUMMARY_FONT;
		// The folders window's list does not report its font, so the last one set is kept here.
		if (foldersFont == null)
			foldersFont = toolBar.folders.FOLDERS_FONT;
		fonts[3] = foldersFont;
		fonts[4] = AddressBook.MAILING_LIST_FONT;
		for (int i = 0; i < fonts.length; i++) {
			families[i].select(fonts[i].getName());
			sizes[i].select(String.valueOf(fonts[i].getSize()));
		}

		if (!isVisible()) {
			// Below the tool bar, moved up as far as needed to fit on the screen.
			Rectangle r = toolBar.getBounds();
			// With the tool bar at y 0 and 40 high, y is 50. A dialog taller than the screen makes
			// room negative, so it goes to 0.
			int y = r.y + r.height + 10, room = getToolkit().getScreenSize().height - getSize().height;
			setLocation(r.x, Math.max(0, Math.min(y, room)));
		}
		setVisible(true);
		toFront();
	}

	public void actionPerformed(ActionEvent evt) {
		// A failed save keeps the dialog open; Cancel and a good save both hide it.
		if (evt.getSource() == OK && !save())
			return;
		setVisible(false);
	}

	/**
	 * Saves the edited preferences on the server and applies them and the fonts. False when the
	 * server refused, so the dialog stays open.
	 */
	private boolean save() {
		String[] values = new String[PREFNAMES.length];
		for (int i = 0; i < SWITCHES.length; i++)
			values[SWITCHES[i]] = switches[i].getState() ? "1" : "0";
		for (int i = 0; i < TEXTS.length; i++)
			values[TEXTS[i]] = texts[i].getText();
		String message = vacation.getText();
		// An empty text field means no vacation message.
		values[VACATION] = (message.length() > 0) ? message : null;

		setCursor(BMStatics.WAIT_CURSOR);
		try {
			String[] names = new String[PREFNAMES.length - 1], tags = new String[PREFNAMES.length - 1];
			for (int i = 0, n = 0; i < PREFNAMES.length; i++)
				if (i != VACATION) {
					names[n] = PREFNAMES[i];
					tags[n++] = values[i];
				}
			bm.SetPrefs(names, tags);
			// An empty message removes the vacation message; an unchanged one is not sent again.
			if (values[VACATION] == null) {
				if (prefs[VACATION] != null)
					bm.SetVacation("");
			} else if (!values[VACATION].equals(prefs[VACATION]))
				bm.SetVacation(values[VACATION]);
		} catch (Exception e) {
			// The cursor is reset before the error is shown.
			setCursor(BMStatics.DEFAULT_CURSOR);
			bm.handleException(toolBar, e);
			return false;
		}
		// prefs changes only after the server has taken every value, the vacation slot included.
		System.arraycopy(values, 0, prefs, 0, values.length);
		applyPrefs();

		Font[] chosen = new Font[fonts.length];
		for (int i = 0; i < fonts.length; i++) {
			// Only family and size can be chosen; the style of the current font is kept.
			chosen[i] = new Font(families[i].getSelectedItem(), fonts[i].getStyle(),
								 Integer.parseInt(sizes[i].getSelectedItem()));
		}
		// Only a font that changed is applied.
		if (!chosen[0].equals(fonts[0]))
			toolBar.setReadingFont(chosen[0]);
		if (!chosen[1].equals(fonts[1]))
			toolBar.setComposingFont(chosen[1]);
		if (!chosen[2].equals(fonts[2]))
			toolBar.setSummaryFont(chosen[2]);
		if (!chosen[3].equals(fonts[3]))
			toolBar.folders.setFoldersFont(foldersFont = chosen[3]);
		if (!chosen[4].equals(fonts[4]))
			ToolBar.aliases.setMailingListFont(chosen[4]);
		setCursor(BMStatics.DEFAULT_CURSOR);
		return true;
	}
}
