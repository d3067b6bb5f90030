package talroDex;

import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("deprecation")
public class ComposeArticleWin extends ComposingWin implements Bulletins, ActionListener, FocusListener, MouseListener {

	private static int numBullsComposed;

	private boolean subjGotFocus = false,
									msgGotFocus = false;
	String topic,
				 usenetName;
	private final Label Expiration = new Label(),
											Topic = new Label();
	private final MenuItem Post = new MenuItem("Post Bulletin");

	// the expiration date of the article
	private Calendar exp;

	// a date format
	private static final SimpleDateFormat expirationFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");

	private ComposeArticleWin(String newsgroup, String topic, int days) {
		this.topic = topic;
		usenetName = newsgroup;
		Panel infoPanel = new Panel(new GridLayout(3, 1, 0, 0));
		infoPanel.setFont(COMPOSING_FONT);
		Topic.setText("Bulletin Topic: " + this.topic);
		infoPanel.add(Topic);
		Container subjPanel = new Panel(new BorderLayout());
		subjPanel.add("West", new Label("Subject: "));
		subjPanel.add(Subject);
		infoPanel.add(subjPanel);
		Container expPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		expPanel.add(new Label("Expires on: "));
		exp = Calendar.getInstance();
		exp.add(Calendar.DATE, days);
		Expiration.setText(new String(expirationFormat.format(exp.getTime(),
																		new StringBuffer(), new FieldPosition(0))));
		expPanel.add(Expiration);
		infoPanel.add(expPanel);
		add(BorderLayout.NORTH, infoPanel);
		msg.setRows(15);
		add(BorderLayout.CENTER, msg);
		SaveText.setLabel("Save Bulletin...");
		AppendText.setLabel("Append Bulletin...");
		// This relies on the superclass menu bar having a third menu, at index 2, which is
		// relabelled as the posting menu.
		Menu posting = getMenuBar().getMenu(2);
		posting.setLabel("Posting");
		posting.add(Post);
		super.setMenus();
		// The counter is shared by all windows and gives each window a distinct number in its
		// title.
		setTitle("Bulletin Composing - " + ++numBullsComposed);
		// hookup listeners
		Expiration.addMouseListener(this);
		msg.addFocusListener(this);
		Subject.addFocusListener(this);
		Post.addActionListener(this);
		setComposingFont();
		pack();
		// The packed size becomes the smallest size that Resizer allows.
		minimumSize = getSize();
		addComponentListener(new ComposingWin.Resizer(this));
		msg.requestFocus();
		setVisible(true);
	}

	// constructor
  public ComposeArticleWin(String newsgroup, String topic) {
  	// A new bulletin expires five days from now by default.
  	this(newsgroup, topic, 5);
  }

	/* constructor: create a ComposeArticleWin instance and load
	   contents from a snapshot */
	public ComposeArticleWin(String filename, String board, String topic, String subject, int days, String contents) {
		this(board, topic, days);
		snapshot = filename;
		Subject.setText(subject);
		// Carriage returns in the stored snapshot are turned into newlines for the text area.
		msg.setText(originalText = contents.replace('\015', '\n'));
		DeleteSnapshot.setEnabled(true);
	}

	// set the font for the composition
	public void setComposingFont() {
		msg.setFont(COMPOSING_FONT);
		Subject.setFont(COMPOSING_FONT);
		Expiration.setFont(COMPOSING_FONT);
		Topic.setFont(COMPOSING_FONT);
	}

	public void setConnected(boolean connected) {
		Post.setEnabled(connected);
	}

	protected TextComponent fieldWithFocus() {
		if (subjGotFocus)
			return Subject;
		else if (msgGotFocus)
			return msg;
		else return null;
	}

	// handle action events for ComposeArticleWins
	public void actionPerformed(ActionEvent e) {
		// Posting is ignored when the subject is empty; the event then falls through to the
		// superclass handler.
		if (e.getSource() == Post && (Subject.getText().length() > 0)) {
			setEnabled(false);
			setCursor(BMStatics.WAIT_CURSOR);
			try {
				postArticle();
			}
			catch(Exception ex) {
				BMStatics.bm.handleException(this, ex);
				if (!isVisible()) setVisible(true);
				setEnabled(true);
				setCursor(BMStatics.DEFAULT_CURSOR);
			}
		}
		else super.actionPerformed(e);
	}

	// create a bulletin from the window contents
	public void writeMessage(boolean toSnapshot, boolean appending) {
		// write the composition to a file (snapshot)
		// files are saved using the date_time as unique identification
		// date and time
		Date dateNow = new Date();
		// Only the millisecond part is compared with the previous save. On a match the time moves
		// forward one second, so the hex-named Windows snapshot file gets a different name.
		if ((dateNow.getTime() % 1000) == lastTime)
			dateNow = new Date(dateNow.getTime() + 1000);
		StringBuffer textHeaderBuf = new StringBuffer("From: ???@??? ");
		new SimpleDateFormat("EEE MMM dd H:mm:ss yyyy").format(dateNow,
																												textHeaderBuf, new FieldPosition(0));
		// bulletin specific header info follows:
		textHeaderBuf.append("\nBulletin Topic: ").append(topic).
									append("\nSubject: ").append(Subject.getText()).
									append("\nExpires in: ").append(Math.round((exp.getTime().getTime() - dateNow.getTime()) / 86400000.0)).append(" days").
									append("\nUsenet Newsgroup: ").append(usenetName).
									append("\nDate: ");
		String textHeader = new String(new SimpleDateFormat("EEE, MMM dd, h:mm a").format(dateNow,
																											textHeaderBuf, new FieldPosition(0)).
																											append("\n\n").
																											append(msg.getText()));
		String fileName = null;
		if (toSnapshot) {
			if (OS.isWindows()) {
				if (snapshot == null)
					snapshot = Preferences.PREFSDIR +
										Integer.toHexString(new Long(dateNow.getTime()).intValue()) +
										".snp";
			}
			else {
				if (OS.isMacintosh()) {
					// set the default type and creator for file dialogs on Mac OS
					MRJFileUtils.setDefaultFileType(new MRJOSType("BlzB"));
					MRJFileUtils.setDefaultFileCreator(new MRJOSType("Bltz"));
				}
				if (snapshot == null)
					snapshot = new String(new SimpleDateFormat("M-d-yy h.m.s a").
																format(dateNow,
																new StringBuffer(Preferences.PREFSDIR).append("Snapshot "),
																new FieldPosition(0)));
			}
			fileName = snapshot;
		}
		writeMessage(textHeader, fileName, appending);
		// This records the millisecond part that the next writeMessage call compares against.
		lastTime = dateNow.getTime() % 1000;
	}

	public void printMessage() {
		super.printMessage(new String(new StringBuffer("Bulletin Topic: ").
										append(topic).append("\nSubject: ").
										append(Subject.getText()).
										append("\nExpires on: ").
										append(Expiration.getText()).append("\n\n").
										append(msg.getText())));
	}

	/* Post the article to newsgroups */
	private void postArticle() throws Exception {
		// compose the article headers
		StringBuffer artHeaders = new StringBuffer("From: ").append(bull.emailAddr).
							append(" (").append(bull.userName).
							append(")\r\nDate: ").append(bull.getTOD()).
							append("\r\nNewsgroups: ").append(usenetName).
							append("\r\nSubject: ").append(Subject.getText());
		// add a Reply-To header only if there is a reply-to address
		if (bull.replyTo.length() > 0) artHeaders.append("\r\nReply-To: ").
																						append(bull.replyTo);
		artHeaders.append("\r\nApproved: ").append(bull.emailAddr).
							append("\r\nExpires: ");
		// put header of expiration date, in English with hours 00-23 as a server reads dates
		new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", java.util.Locale.US).
												format(exp.getTime(), artHeaders, new FieldPosition(0));
		// The blank CRLF line ends the header block, and the body follows it.
		artHeaders.append("\r\nXDBWordWrapping: On\r\n\r\n");
		// call the post routine
		bull.postArticle(new String(artHeaders.append(wordWrap(msg.getText())).
																			append(".\r\n")));
		if (snapshot != null) {
			// remove the snapshot
			deleteSnapshot();
		}
		dispose();
	}

	// wrap lines longer than 76 characters at whitespace, ending each line with CRLF
	private String wordWrap(String text) {
		// go through the string slicing it into lines; empty lines are kept, those at the end dropped
		String[] lines = text.split("\015\012|\015|\012");
		StringBuffer finalText = new StringBuffer("");
		for (int n = 0; n < lines.length; n++) {
			String oneLine = lines[n];
			// double a leading '.', here and on each wrapped piece, so that no line of the text is
			// taken for the "." line that ends the article
			if (oneLine.length() > 0 && oneLine.charAt(0) == '.')
				oneLine = "." + oneLine;
			int index = 76;
			// Each pass cuts the line at the last whitespace at or before position 76, or at 76
			// characters when there is none, and appends " CRLF". A 100-character line with a
			// space at index 60 becomes 61 characters, then the remaining 39.
			while (oneLine.length() > 76) {
				index = 76;
				char chAtIndex = oneLine.charAt(index--);
				while ((index >= 0) && !Character.isWhitespace(chAtIndex))
					chAtIndex = oneLine.charAt(index--);
				// no whitespace to break at: break the line at 76 characters
				if (index < 0)
					index = 75;
				finalText.append(oneLine.substring(0, index + 1)).append(" \015\012");
				oneLine = oneLine.substring(index + 1);
				if (oneLine.startsWith(".")) oneLine = "." + oneLine;
			}
			finalText.append(oneLine).append("\015\012");
		}
		return new String(finalText);
	}

	// listeners
	public void focusGained(FocusEvent e) {
		// Temporary focus changes, such as opening a menu, leave the focus flags untouched.
		if (!e.isTemporary()) {
			Object source = e.getSource();
			if (source == msg) msgGotFocus = true;
			else if (source == Subject) subjGotFocus = true;
			Cut.setEnabled(true);
			Copy.setEnabled(true);
			Paste.setEnabled(true);
			Clear.setEnabled(true);
			SelectAll.setEnabled(true);
		}
	}

	public void focusLost(FocusEvent e) {
		if (!e.isTemporary()) {
			Object source = e.getSource();
			if (source == msg) msgGotFocus = false;
			else if (source == Subject) subjGotFocus = false;
			// The edit items are disabled only when neither text field holds focus.
			if (!msgGotFocus && !subjGotFocus) {
			Copy.setEnabled(false);
			Cut.setEnabled(false);
			Paste.setEnabled(false);
			Clear.setEnabled(false);
			SelectAll.setEnabled(false);
			}
		}
	}

	public void mouseClicked(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {
		if (e.getSource() != Expiration)
			return;
		// The dialog is modal, so the constructor blocks until OK or Cancel hides it. The dialog
		// edits a copy of exp, so Cancel or a rejected date leaves the window's exp as it was.
		setExpirationWin expWin = new setExpirationWin(this, this, exp);
		if (expWin.OKPressed) {
			// A date earlier than now is rejected with a beep, and the previous expiration is
			// kept.
			if (expWin.expiration.before(Calendar.getInstance())) {
				getToolkit().beep();
			}
			else {
				exp = expWin.expiration;
				Expiration.setText(new String(expirationFormat.format(exp.getTime(),
																							new StringBuffer(),
																							new FieldPosition(0))));
			}
		}
	}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	/* A modal dialog to set the expiration date.
		 Uses a GridLayout with 3 rows, 1 column. Title label will be in row
		 one, scrollbars for month, date, year in row 2, Button panel (cancel, OK)
		 in row 3. */
	private static class setExpirationWin extends Dialog
																			implements AdjustmentListener, ActionListener {

		// the owner of this dialog: passed by reference in constructor
		private ComposeArticleWin owner;

		private Scrollbar Month,
											Date,
											Year;
		private Label MonthLbl,
									DateLbl,
									YearLbl;

		private Button Cancel,
									 OK;

		// the expiration date set
		Calendar expiration;

		// whether the OK button was pressed
		boolean OKPressed;

		// constructor
		setExpirationWin(ComposeArticleWin ow, Frame parentWin, Calendar exp) {
			super(parentWin, true);
			owner = ow;
			OKPressed = false;
			setLayout(new GridLayout(3, 1, 0, 0));
			setBackground(Color.white);
			add(new Label("   Set the expiration date:\t"));
			Container dayPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 7, 0));
			add(dayPanel);
			Container buttonsPanel = new Panel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
			Cancel = new Button("Cancel");
			Cancel.addActionListener(this);
			buttonsPanel.add(Cancel);
			OK = new Button("OK");
			OK.addActionListener(this);
			buttonsPanel.add(OK);
			add(buttonsPanel);
			this.expiration = (Calendar) exp.clone();
			int mth = expiration.get(Calendar.MONTH);
			MonthLbl = new Label(String.valueOf(mth + 1));
			dayPanel.add(MonthLbl);
			pack();
			// The first pack gives the labels a height, and the widths are then set to fit "00"
			// and later "0000".
			Dimension d = MonthLbl.getSize();
			d.width = getFontMetrics(MonthLbl.getFont()).stringWidth("00");
			MonthLbl.setSize(d);
			// The Month scrollbar holds the zero-based Calendar month in the range 0..11, while
			// the label shows month + 1.
			Month = new Scrollbar(Scrollbar.VERTICAL, mth, 1, 0, 12);
			dayPanel.add(Month);
			Month.addAdjustmentListener(this);
			int date = expiration.get(Calendar.DATE);
			DateLbl = new Label(String.valueOf(date));
			DateLbl.setSize(d);
			dayPanel.add(DateLbl);
			// The Date scrollbar covers days 1..31, and update() narrows the maximum to the
			// current month.
			Date = new Scrollbar(Scrollbar.VERTICAL, date, 1, 1, 32);
			Date.setBlockIncrement(2);
			dayPanel.add(Date);
			Date.addAdjustmentListener(this);
			int yr = expiration.get(Calendar.YEAR);
			YearLbl = new Label(String.valueOf(yr));
			dayPanel.add(YearLbl);
			pack();
			d.width = getFontMetrics(YearLbl.getFont()).stringWidth("0000");
			YearLbl.setSize(d);
			// The years range from the current year to 50 years past the starting expiration year.
			Year = new Scrollbar(Scrollbar.VERTICAL, yr, 1,
								 Calendar.getInstance().get(Calendar.YEAR), yr + 51);
			Year.setBlockIncrement(5);
			dayPanel.add(Year);
			Year.addAdjustmentListener(this);
			boolean resizable = ToolBar.isMotif;
			setResizable(resizable);
			pack();
			// on Motif, keep the dialog at its packed size
			if (resizable)
				addComponentListener(new Freezer(getSize()));
			// This centres the dialog over the parent window.
			Rectangle parentRect = parentWin.getBounds();
			Rectangle dlgRect = getBounds();
			setLocation(parentRect.x + (parentRect.width - dlgRect.width) / 2,
									parentRect.y + (parentRect.height - dlgRect.height) / 2);
			setVisible(true);
		}

		private void update() {
			int mon = expiration.get(Calendar.MONTH);
			Month.setValue(mon);
			MonthLbl.setText(String.valueOf(mon + 1));
			int yr = expiration.get(Calendar.YEAR);
			// scrollbar maximum: one past the last day of the month
			int dmax = 0;
			switch (mon) {
				default:
				case Calendar.JANUARY:
				case Calendar.MARCH:
				case Calendar.MAY:
				case Calendar.JULY:
				case Calendar.AUGUST:
				case Calendar.OCTOBER:
				case Calendar.DECEMBER:
					dmax = 32;
					break;
				case Calendar.FEBRUARY:
					if (yr % 4 > 0)
						dmax = 29;
					else dmax = 30;
					break;
				case Calendar.APRIL:
				case Calendar.JUNE:
				case Calendar.SEPTEMBER:
				case Calendar.NOVEMBER:
					dmax = 31;
					break;
			}
			int day = expiration.get(Calendar.DATE);
			Date.setValue(day);
			Date.setMaximum(dmax);
			DateLbl.setText(String.valueOf(day));
			// This clamps the displayed year to the current year, which is the scrollbar minimum.
			int min = Year.getMinimum();
			if (yr < min) yr = min;
			Year.setValue(yr);
			YearLbl.setText(String.valueOf(yr));
		}

		// handle buttons
		public void actionPerformed(ActionEvent e) {
			OKPressed = (e.getSource() == OK);
			setVisible(false);
		}

		// handle scrollbar adjustments
		public void adjustmentValueChanged(AdjustmentEvent e) {
			Object source = e.getSource();
			// Events from any other source leave the field at -1.
			int calendarField = -1;
			if (source == Date) calendarField = Calendar.DATE;
			else if (source == Month) calendarField = Calendar.MONTH;
			else if (source == Year) calendarField = Calendar.YEAR;
			switch (e.getAdjustmentType()) {
				default:
				case AdjustmentEvent.TRACK:
				case AdjustmentEvent.BLOCK_DECREMENT:
				case AdjustmentEvent.BLOCK_INCREMENT:
					// Track and block moves set the field to the scrollbar value. A Calendar that
					// is lenient may carry an overflow into the next field, for example February
					// 31 becomes early March. Unit steps roll the field instead, which leaves the
					// larger fields unchanged.
					expiration.set(calendarField, e.getValue());
					break;
				case AdjustmentEvent.UNIT_DECREMENT:
					expiration.roll(calendarField, false);
					break;
				case AdjustmentEvent.UNIT_INCREMENT:
					expiration.roll(calendarField, true);
					break;
			}
			update();
		}
	} // class setExpirationWin
}
