/*
 * Runs the bulletin protocol end to end against a BulletinServer that is built from the Users file
 * and listens on port 119 for the whole class. Each test signs on through signOn, which fails at
 * once unless Login returns code 0. The helpers find and open look up a topic in the list from
 * getBulletins, then load its summaries using the numbers that selectTopic replies with. The tests
 * cover subscribing and reading, posting with an expiry, keeping read state between sessions,
 * refusing a second sign-on, and saving a compose draft; the last one needs a display.
 */
package BELTETEC;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BulletinServer;
import standin.Users;

/**
 * The bulletin jobs through BMBConnection and BMBulletin, called as BullWin, Topic, ArticleWin
 * and ComposeArticleWin call them, against the bulletin stand-in on NNTP's port.
 */
public class BMBConnectionTest
{
	/**
	 * One server for the whole class, so whatever one test posts or saves stays on it for the
	 * tests that run after.
	 */
	static BulletinServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new BulletinServer(new Users(Users.DEFAULT_FILE), 119);
		server.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.close();
	}

	public static BMBConnection signOn(String uid, String password) throws Exception
	{
		// UID and password are set as fields before connect, because Login takes no arguments.
		BMBConnection bull = new BMBConnection();
		bull.UID = uid;
		bull.password = password;
		bull.specifyServer("localhost");
		bull.connect();
		assertEquals(0, bull.Login().code);
		return bull;
	}

	static BMBulletin find(BMBulletin[] bulletins, String usenetName)
	{
		// Returns the first bulletin whose usenetName matches, or null.
		for (int i = 0; i < bulletins.length; i++)
			if (bulletins[i].usenetName.equals(usenetName)) return bulletins[i];
		return null;
	}

	/** As BullWin.openBulletin: select the topic and fill the bulletin with its summaries. */
	static BMBulletin open(BMBConnection bull, String usenetName) throws Exception
	{
		BMBulletin bulletin = find(bull.getBulletins(), usenetName);
		// The second and third fields of the reply are parsed as integers and passed to
		// getArticleSummaries.
		String[] rep = bull.selectTopic(usenetName);
		bulletin.setSummaries(bull.getArticleSummaries(Integer.parseInt(rep[1]), Integer.parseInt(rep[2])));
		return bulletin;
	}

	@Test
	public void listMonitorAndReadATopic() throws Exception
	{
		BMBConnection bull = signOn("1003", "bob3");
		BMBulletin events = find(bull.getBulletins(), "campus.events");
		assertEquals("Events", events.topic);
		assertFalse(events.subscribed);
		assertTrue(bull.getAbout("campus.events").length() > 0);

		// The list is fetched again after subscribing, so the check reads the flag the server
		// reports, not the old BMBulletin.
		bull.subscribe("campus.events");
		assertTrue(find(bull.getBulletins(), "campus.events").subscribed);

		events = open(bull, "campus.events");
		assertEquals(2, events.articleCount);
		BMBArticleSummary first = events.selectIndex(0);
		assertFalse(first.readStatus);
		assertTrue(first.expires.after(first.date));

		// as ArticleWin: header, blank line, body
		bull.selectTopic("campus.events");
		String text = bull.getArticle(first.number);
		// The first blank line divides the header from the body: the subject must appear in the
		// header, and the body must hold some non-blank text.
		int headEnd = text.indexOf("\n\n");
		assertTrue(text.substring(0, headEnd).indexOf("Subject: " + first.subject) >= 0);
		assertTrue(text.substring(headEnd).trim().length() > 0);

		bull.unsubscribe("campus.events");
		assertFalse(find(bull.getBulletins(), "campus.events").subscribed);
		bull.disconnect();
		assertFalse(bull.connected());
	}

	@Test
	public void postedArticleComesBackWithItsExpiry() throws Exception
	{
		BMBConnection bull = signOn("1004", "carol4");
		// The expiry is eight days ahead with milliseconds cleared, because the Expires header
		// carries whole seconds and the parsed date is later compared for equality.
		Calendar exp = Calendar.getInstance();
		exp.add(Calendar.DATE, 8);
		exp.set(Calendar.MILLISECOND, 0);
		// the article as ComposeArticleWin.postArticle builds it
		StringBuffer article = new StringBuffer("From: carol.white@localhost (Carol White)\r\nDate: ")
			.append(bull.getTOD()).append("\r\nNewsgroups: campus.forsale\r\nSubject: Bicycle, $40")
			.append("\r\nApproved: carol.white@localhost\r\nExpires: ");
		// The US locale keeps the day and month names in English inside the header.
		new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", java.util.Locale.US).format(exp.getTime(), article, new java.text.FieldPosition(0));
		// The body line ".. and a bell" is dot-stuffed as NNTP requires, and the lone "." ends the
		// article; read back, it has one dot and CRLF line ends have become LF.
		article.append("\r\nXDBWordWrapping: On\r\n\r\nRed, three speeds.\r\n.. and a bell\r\n.\r\n");
		bull.postArticle(article.toString());

		// the session is still signed on after posting
		BMBulletin forsale = open(bull, "campus.forsale");
		// The posted article is found by its subject, and the poster is expected to be the name in
		// the From comment.
		BMBArticleSummary posted = null;
		for (Enumeration e = forsale.elements(); e.hasMoreElements(); ) {
			BMBArticleSummary s = (BMBArticleSummary) e.nextElement();
			if (s.subject.equals("Bicycle, $40")) posted = s;
		}
		assertNotNull(posted);
		assertEquals("Carol White", posted.poster);
		assertEquals(exp.getTime(), posted.expires);
		String text = bull.getArticle(posted.number);
		assertTrue(text.endsWith("\n\nRed, three speeds.\n. and a bell\n"));
		bull.disconnect();
	}

	@Test
	public void readStateIsKeptForTheNextSession() throws Exception
	{
		BMBConnection bull = signOn("1005", "dave5");
		BMBulletin[] news = bull.checkNewBull();
		assertNotNull(news);
		assertNotNull(find(news, "campus.announce"));

		BMBulletin announce = open(bull, "campus.announce");
		// newLastSeen is expected to be true for a topic this user has not yet seen.
		assertTrue(announce.newLastSeen);
		int read = announce.selectIndex(0).number;
		announce.markRead(read, true);
		// what Topic saves: the read list, then the order and the sort
		bull.setReadState("campus.announce", announce.lastSeen, read + ";+" + BMBulletin.SORTBYPOSTER);
		bull.disconnect();

		// In a new session, checkNewBull is expected to return null now that lastSeen was saved,
		// and reopening must bring back the sort, the ascending order and the read flags.
		bull = signOn("1005", "dave5");
		assertNull(bull.checkNewBull());
		announce = open(bull, "campus.announce");
		assertFalse(announce.newLastSeen);
		assertEquals(BMBulletin.SORTBYPOSTER, announce.sortingProtocol);
		assertFalse(announce.getDescending());
		assertTrue(announce.select(read).readStatus);
		for (Enumeration e = announce.elements(); e.hasMoreElements(); ) {
			BMBArticleSummary s = (BMBArticleSummary) e.nextElement();
			assertEquals(s.number == read, s.readStatus);
		}
		bull.disconnect();
	}

	@Test
	public void aUserSignedOnElsewhereIsRefused() throws Exception
	{
		BMBConnection first = signOn("1001", "alice1");
		BMBConnection second = new BMBConnection();
		second.UID = "1001";
		second.password = "alice1";
		second.specifyServer("localhost");
		second.connect();
		// While 1001 is signed on through the first connection, a login on another connection is
		// answered with code 23.
		assertEquals(23, second.Login().code);

		// signing on again on the first connection lets the user go first
		first.connect();
		assertEquals(0, first.Login().code);
		first.disconnect();
		// Once the first session has disconnected, the second connection can sign on.
		second.connect();
		assertEquals(0, second.Login().code);
		second.disconnect();
	}

	@Test
	public void aSavedDraftKeepsItsExpiry() throws Exception
	{
		// The test builds AWT windows, so it is skipped when there is no display.
		Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		talroDex.BMStatics.bm.UID = "1004";
		File file = File.createTempFile("bulletin", ".snp");
		file.deleteOnExit();
		// A one-element array lets the lambda hand back the window, since a lambda can only
		// capture effectively final locals.
		final talroDex.ComposeArticleWin[] opened = new talroDex.ComposeArticleWin[1];
		// the user's steps on the event thread, as the program takes them, not beside the windows' painting
		java.awt.EventQueue.invokeAndWait(() -> opened[0] = new talroDex.ComposeArticleWin(file.getPath(),
			"campus.forsale", "For Sale", "Bicycle", 9, "Red, three speeds."));
		final talroDex.ComposeArticleWin draft = opened[0];
		// a click on the date opens the modal expiry dialog; a day moved there and Cancel
		// leave the expiry as it was
		java.lang.reflect.Field label = talroDex.ComposeArticleWin.class.getDeclaredField("Expiration");
		label.setAccessible(true);
		final java.awt.Component date = (java.awt.Component) label.get(draft);
		// invokeLater rather than invokeAndWait: the press opens a modal dialog, so waiting for
		// the handler to return would block this thread until the dialog closed.
		java.awt.EventQueue.invokeLater(() -> draft.mousePressed(new java.awt.event.MouseEvent(date,
			java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false)));
		java.awt.Dialog dialog = null;
		// Polls every 100 ms for a visible Dialog owned by the draft, and waits as long as that
		// takes.
		while (dialog == null) {
			Thread.sleep(100);
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof java.awt.Dialog && w.getOwner() == draft && w.isVisible()) dialog = (java.awt.Dialog) w;
		}
		java.lang.reflect.Field day = dialog.getClass().getDeclaredField("Date");
		day.setAccessible(true);
		final java.awt.Scrollbar days = (java.awt.Scrollbar) day.get(dialog);
		final java.awt.Dialog expiry = dialog;
		// The day scrollbar is raised by one unit and then Cancel is sent, both within one
		// event-thread task.
		java.awt.EventQueue.invokeAndWait(() -> {
			days.dispatchEvent(new java.awt.event.AdjustmentEvent(days, java.awt.event.AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
				java.awt.event.AdjustmentEvent.UNIT_INCREMENT, days.getValue() + 1));
			((java.awt.event.ActionListener) expiry).actionPerformed(new java.awt.event.ActionEvent(expiry, 0, "Cancel"));
		});
		java.awt.EventQueue.invokeAndWait(() -> { });	// the click's handler has returned
		draft.writeMessage(true, false);
		// ComposingWin.dispose is synchronized: run it on the event thread, as the program does
		java.awt.EventQueue.invokeAndWait(draft::dispose);

		FileInputStream in = new FileInputStream(file);
		byte[] buffer = new byte[(int) file.length()];
		in.read(buffer);
		in.close();
		// read back as ToolBar.parseSnapshot does: "Expires in: <days> days"
		String data = new String(buffer, 4, buffer.length - 4);
		int line = data.indexOf("Expires in: ");
		assertTrue(line >= 0);
		// line + 12 skips "Expires in: "; the text up to "days" is trimmed and must parse to 9,
		// the days given when the window was built.
		assertEquals(9, Integer.parseInt(data.substring(line + 12, data.indexOf("days", line + 12)).trim()));
	}
}
