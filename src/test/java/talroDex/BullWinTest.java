/*
 * Exercises BullWin's buttons, its list and focus handling and its polling for new bulletins
 * against a bulletin server on localhost, signed on as user 1002. Each user step is delivered as a
 * synthetic event through EventQueue.invokeAndWait, so it runs on the event thread beside the
 * window's own focus events and has finished before the next assertion. Private members are read
 * by reflection through field(). Each test builds its own window and the @After hook signs it off
 * and disposes it, while the server and the sign-on settings on Bulletins.bull are shared by all
 * tests.
 */
package talroDex;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import BELTETEC.BMBConnection;
import BELTETEC.BMBConnectionTest;
import standin.BulletinServer;
import standin.Users;

/**
 * BullWin's jobs as its buttons and its poller run them, against the bulletin stand-in.
 */
public class BullWinTest
{
	static BulletinServer server;
	BullWin win;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Skips the whole class when there is no display, since the tests create windows.
		Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		// Listens on 119, the standard NNTP port.
		server = new BulletinServer(new Users(Users.DEFAULT_FILE), 119);
		server.start();
		// Identity and host are set once on the shared Bulletins.bull;
		// inUseFromAnotherPlaceIsReported signs this same user on a second time to cause a
		// conflict.
		Bulletins.bull.UID = "1002";
		Bulletins.bull.password = "alan2";
		Bulletins.bull.specifyServer("localhost");
	}

	@AfterClass
	public static void stopServer()
	{
		if (server != null) server.close();
	}

	@After
	public void signOff() throws Exception
	{
		// win stays null if a test failed before creating its window; otherwise it is signed off
		// before disposal, so the next test's connect starts from a signed-off state.
		if (win != null) {
			reset();
			win.dispose();
		}
	}

	/**
	 * Opens the window on the event thread, as the Bulletins button does: the window's own focus
	 * events come there too, so they fall between the user's steps, not into them.
	 */
	void open() throws Exception
	{
		// run() cannot throw a checked exception, so a failure is carried out in a one-element
		// array and rethrown on the calling thread once invokeAndWait returns.
		final Exception[] failed = new Exception[1];
		java.awt.EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				try {
					win.open();
				} catch (Exception e) {
					failed[0] = e;
				}
			}
		});
		if (failed[0] != null) throw failed[0];
	}

	/** Signs off on the event thread, as the tool bar's sign-off does. */
	void reset() throws Exception
	{
		java.awt.EventQueue.invokeAndWait(new Runnable() {
			public void run() { win.reset(); }
		});
	}

	/**
	 * Reads a private BullWin field of the current window by reflection.
	 */
	Object field(String name) throws Exception
	{
		java.lang.reflect.Field f = BullWin.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(win);
	}

	/** A press of the button, on the event thread as the program takes it. */
	void click(String button) throws Exception
	{
		// The button object itself is the event source and its field name is the command.
		final ActionEvent press = new ActionEvent(field(button), ActionEvent.ACTION_PERFORMED, button);
		java.awt.EventQueue.invokeAndWait(new Runnable() {
			public void run() { win.actionPerformed(press); }
		});
	}

	/**
	 * Finds the open Topic window for a newsgroup by a linear scan of topicWins; returns null when
	 * none is open.
	 */
	Topic topicWin(String usenetName)
	{
		for (int i = 0; i < win.topicWins.size(); i++)
			if (((Topic) win.topicWins.elementAt(i)).bulletin.usenetName.equals(usenetName))
				return (Topic) win.topicWins.elementAt(i);
		return null;
	}

	/** As a click on a topic of the list: its selection, the list's focus and the item event. */
	void pick(String list, String topic, boolean selected) throws Exception
	{
		pick(list, topic, selected, list);
	}

	/**
	 * As a click whose item event comes before its focus event: the focus is still on the list
	 * focused, or none. On the event thread, as the program takes it.
	 */
	void pick(String list, final String topic, final boolean selected, String focused) throws Exception
	{
		final java.awt.List topics = (java.awt.List) field(list);
		final int index = java.util.Arrays.asList(topics.getItems()).indexOf(topic);
		// A null focused list sends no focus event at all, as for a click whose focus event has
		// not arrived yet.
		final FocusEvent focus = focused == null ? null : new FocusEvent((java.awt.List) field(focused), FocusEvent.FOCUS_GAINED);
		java.awt.EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				// The order is the selection change, then the focus, then the item event, all in
				// one event-thread task.
				if (selected) topics.select(index);
				else topics.deselect(index);
				if (focus != null) win.focusGained(focus);
				win.itemStateChanged(new ItemEvent(topics, ItemEvent.ITEM_STATE_CHANGED, topic,
					selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			}
		});
	}

	@Test
	public void aTopicJustMonitoredOpensWithOpenUnread() throws Exception
	{
		win = new BullWin();
		win.connect();
		open();
		// Events starts in the unmonitored list; once it is monitored, OpenUnread must open a
		// Topic window for campus.events.
		pick("UnsubscribedList", "Events", true);
		click("Monitor");
		click("OpenUnread");
		assertNotNull(topicWin("campus.events"));
	}

	@Test
	public void composeIsOffOnceTheTopicIsDeselected() throws Exception
	{
		win = new BullWin();
		win.connect();
		open();
		pick("UnsubscribedList", "For Sale", true);
		// Compose follows the selection: on while For Sale is selected, off once it is deselected.
		assertTrue(((java.awt.Button) field("Compose")).isEnabled());
		pick("UnsubscribedList", "For Sale", false);
		assertFalse(((java.awt.Button) field("Compose")).isEnabled());
		// selected at sign-off: the lists come back at the next sign-on with nothing selected
		pick("UnsubscribedList", "For Sale", true);
		reset();
		win.connect();
		open();
		// Both buttons must be off even though For Sale was selected when reset ran.
		assertFalse(((java.awt.Button) field("Compose")).isEnabled());
		assertFalse(((java.awt.Button) field("Open")).isEnabled());
	}

	String selectedTopic() throws Exception
	{
		// Topic of the bulletin at selectedBulletin; this fails when the index is -1, the value
		// monitorPressedTwiceListsTheTopicOnce expects once nothing is selected.
		return ((BELTETEC.BMBulletin[]) field("bulletins"))[((Integer) field("selectedBulletin")).intValue()].topic;
	}

	@Test
	public void aClickActsOnItsOwnListWhereverTheFocusIs() throws Exception
	{
		win = new BullWin();
		win.connect();
		open();
		// An item event with no focus event: the selection still takes effect and enables Open.
		pick("UnsubscribedList", "For Sale", true, null);
		assertTrue(((java.awt.Button) field("Open")).isEnabled());
		assertEquals("For Sale", selectedTopic());
		pick("SubscribedList", "Campus Announcements", true);
		// The focus stays on SubscribedList while the click lands in UnsubscribedList; the
		// selection must come from the item event's list, and Monitor keeps its label for the
		// unmonitored topic.
		pick("UnsubscribedList", "For Sale", true, "SubscribedList");
		assertEquals("For Sale", selectedTopic());
		assertEquals("Monitor", ((java.awt.Button) field("Monitor")).getLabel());
	}

	@Test
	public void monitorActsOnTheSelectionOfTheListThatGainsTheFocus() throws Exception
	{
		win = new BullWin();
		win.connect();
		open();
		final java.awt.List monitored = (java.awt.List) field("SubscribedList"), unmonitored = (java.awt.List) field("UnsubscribedList");
		final java.awt.Button[] buttons = { (java.awt.Button) field("About"), (java.awt.Button) field("Open"),
			(java.awt.Button) field("Monitor"), (java.awt.Button) field("Compose") };
		final boolean[] enabled = new boolean[buttons.length];
		// the user's steps on the event thread, where the window's own focus events come too
		java.awt.EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				unmonitored.select(java.util.Arrays.asList(unmonitored.getItems()).indexOf("For Sale"));
				win.focusGained(new FocusEvent(unmonitored, FocusEvent.FOCUS_GAINED));
				win.itemStateChanged(new ItemEvent(unmonitored, ItemEvent.ITEM_STATE_CHANGED, "For Sale", ItemEvent.SELECTED));
				// a click on the empty area below the monitored topics: nothing is selected there
				win.focusGained(new FocusEvent(monitored, FocusEvent.FOCUS_GAINED));
				// The button states are read while the focused monitored list has nothing
				// selected; every one of them must be off, which is checked after the task.
				for (int i = 0; i < buttons.length; i++) enabled[i] = buttons[i].isEnabled();
				// This press comes while the focused list has nothing selected; the second press,
				// after the focus returns, must move For Sale exactly once.
				win.actionPerformed(new ActionEvent(buttons[2], ActionEvent.ACTION_PERFORMED, "Monitor"));
				// back to the unmonitored topics, where For Sale is still selected
				win.focusGained(new FocusEvent(unmonitored, FocusEvent.FOCUS_GAINED));
				win.actionPerformed(new ActionEvent(buttons[2], ActionEvent.ACTION_PERFORMED, "Monitor"));
			}
		});
		// Puts the server back so For Sale starts unmonitored in other tests; the assertions below
		// read the window's own lists.
		Bulletins.bull.unsubscribe("campus.forsale");
		for (int i = 0; i < buttons.length; i++)
			assertFalse(buttons[i].getLabel(), enabled[i]);
		assertEquals(1, java.util.Collections.frequency(java.util.Arrays.asList(monitored.getItems()), "For Sale"));
		assertFalse(java.util.Arrays.asList(unmonitored.getItems()).contains("For Sale"));
	}

	@Test
	public void monitorPressedTwiceListsTheTopicOnce() throws Exception
	{
		win = new BullWin();
		win.connect();
		// aPollShowsTheNewBulletinInTheOpenTopic subscribes campus.lostfound, so it is
		// unsubscribed before open so that it starts in the unmonitored list.
		Bulletins.bull.unsubscribe("campus.lostfound");
		open();
		pick("UnsubscribedList", "Lost and Found", true);
		click("Monitor");
		click("Monitor");
		// unmonitored again on the server, for the tests that open every monitored topic
		Bulletins.bull.unsubscribe("campus.lostfound");
		String[] monitored = ((java.awt.List) field("SubscribedList")).getItems();
		assertEquals(1, java.util.Collections.frequency(java.util.Arrays.asList(monitored), "Lost and Found"));
		assertEquals(-1, ((Integer) field("selectedBulletin")).intValue());
		String[] buttons = { "About", "Open", "Monitor", "Compose" };
		for (int i = 0; i < buttons.length; i++)
			assertFalse(buttons[i], ((java.awt.Button) field(buttons[i])).isEnabled());
	}

	@Test
	public void aPollShowsTheNewBulletinInTheOpenTopic() throws Exception
	{
		win = new BullWin();
		win.connect();
		// Subscribed before open, so openNewBulls opens campus.lostfound as a monitored topic.
		Bulletins.bull.subscribe("campus.lostfound");
		open();
		win.openNewBulls();
		Topic lost = topicWin("campus.lostfound");
		assertEquals(1, lost.bulletin.articleCount);

		// Bob posts through a second connection; the next poll must raise the count from 1 to 2 in
		// the same Topic window, not in a new one.
		BMBConnection bob = BMBConnectionTest.signOn("1003", "bob3");
		bob.postArticle("From: bob.jones@localhost (Bob Jones)\r\nNewsgroups: campus.lostfound\r\n"
			+ "Subject: Lost: red scarf\r\n\r\nNear the library.\r\n.\r\n");
		bob.disconnect();

		win.openNewBulls();
		assertSame(lost, topicWin("campus.lostfound"));
		assertEquals(2, lost.bulletin.articleCount);
		// the new lastSeen is kept, so the next poll finds nothing
		assertNull(Bulletins.bull.checkNewBull());
	}

	@Test
	public void theSameNumberInAnotherTopicIsAnotherArticle() throws Exception
	{
		win = new BullWin();
		win.connect();
		open();
		BELTETEC.BMBulletin[] bulletins = (BELTETEC.BMBulletin[]) field("bulletins");
		for (int i = 0; i < bulletins.length; i++)
			if (bulletins[i].usenetName.equals("campus.announce") || bulletins[i].usenetName.equals("campus.events"))
				win.openBulletin(bulletins[i], false);
		// Both topics hold an article numbered 1; the events window must show its own article, not
		// the one just opened from announce.
		topicWin("campus.announce").openArticle(1);
		topicWin("campus.events").openArticle(1);
		String title = null;
		// Each article window is disposed and the shared MessageWins list emptied, so later tests
		// start with none.
		for (int i = 0; i < ToolBar.MessageWins.size(); i++) {
			ArticleWin article = (ArticleWin) ToolBar.MessageWins.elementAt(i);
			if ("campus.events".equals(article.group)) title = article.getTitle();
			article.dispose();
		}
		ToolBar.MessageWins.removeAllElements();
		assertEquals("Chess club meets Thursday", title);
	}

	@Test
	public void anArticleEndingInItsSubjectRepliesToItsPoster() throws Exception
	{
		BMBConnection bob = BMBConnectionTest.signOn("1003", "bob3");
		// The header block ends with Subject and carries an In-Reply-To header; the reply address
		// must still be the From line's.
		bob.postArticle("From: bob.jones@localhost (Bob Jones)\r\nNewsgroups: campus.forsale\r\nDate: " + bob.getTOD()
			+ "\r\nMessage-ID: <chair@localhost>\r\nIn-Reply-To: <lamp@localhost>\r\nSubject: Chair, $5\r\n\r\nRed.\r\n.\r\n");
		bob.disconnect();
		win = new BullWin();
		win.connect();
		open();
		BELTETEC.BMBulletin[] bulletins = (BELTETEC.BMBulletin[]) field("bulletins");
		for (int i = 0; i < bulletins.length; i++)
			if (bulletins[i].usenetName.equals("campus.forsale")) win.openBulletin(bulletins[i], false);
		// Element 2 of selectTopic's reply is parsed as the number of the article to open, here
		// the one just posted.
		topicWin("campus.forsale").openArticle(Integer.parseInt(Bulletins.bull.selectTopic("campus.forsale")[2]));
		ArticleWin article = (ArticleWin) ToolBar.MessageWins.lastElement();
		// Cleared before the assertions, so a failure leaves no window in the shared list.
		ToolBar.MessageWins.removeAllElements();
		article.dispose();
		assertEquals("Chair, $5", article.getTitle());
		assertEquals("bob.jones@localhost (Bob Jones)", article.replyto);
	}

	@Test
	public void aPostedBulletinKeepsItsEmptyLines() throws Exception
	{
		win = new BullWin();
		win.connect();
		final ComposeArticleWin[] draft = new ComposeArticleWin[1];
		// opened on the event thread, as the menu opens a saved draft, not beside the window's painting
		java.awt.EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// The body separates its lines with \r and holds an empty line and a line of two
				// dots; both must read back unchanged, with \n as the separator.
				draft[0] = new ComposeArticleWin(null, "campus.lostfound", "Lost and Found",
					"Found: keys", 5, "Found at the gym.\r\r..\rAsk at the desk.");
			}
		});
		final ComposeArticleWin compose = draft[0];
		java.lang.reflect.Field post = ComposeArticleWin.class.getDeclaredField("Post");
		post.setAccessible(true);
		final ActionEvent click = new ActionEvent(post.get(compose), ActionEvent.ACTION_PERFORMED, "Post Bulletin");
		// from the event thread, as the menu posts it: the window disposes itself
		java.awt.EventQueue.invokeAndWait(new Runnable() {
			public void run() { compose.actionPerformed(click); }
		});
		String last = Bulletins.bull.selectTopic("campus.lostfound")[2];
		String article = Bulletins.bull.getArticle(Integer.parseInt(last));
		assertTrue(article, article.endsWith("\n\nFound at the gym.\n\n..\nAsk at the desk.\n"));
	}

	@Test
	public void inUseFromAnotherPlaceIsReported() throws Exception
	{
		// The same user signs on through another connection first, so BullWin's sign-on finds the
		// account already in use.
		BMBConnection other = BMBConnectionTest.signOn("1002", "alan2");
		win = new BullWin();
		// connect runs on its own thread so the test thread can look for the Error window while
		// the sign-on is under way.
		Thread signOn = new Thread() {
			public void run() {
				try { win.connect(); } catch (Exception e) { }
			}
		};
		signOn.start();
		Window shown = null;
		// Polls every 100 ms, at most 50 times, about 5 seconds, until a visible Error window
		// appears or the sign-on thread ends.
		for (int i = 0; i < 50 && shown == null && signOn.isAlive(); i++) {
			Thread.sleep(100);
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++)
				if (windows[w] instanceof Error && windows[w].isVisible()) shown = windows[w];
		}
		if (shown != null) shown.dispose();
		signOn.join(5000);
		other.disconnect();
		assertNotNull(shown);
		// The refused sign-on must leave Bulletins.bull disconnected.
		assertFalse(Bulletins.bull.connected());
	}
}
