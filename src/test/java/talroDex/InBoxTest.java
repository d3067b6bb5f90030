/*
 * Tests the In Box and Sent windows against a local mail server on port 2151, with users from the
 * default file, through the shared BMStatics.bm connection. Every test signs on as 1001 first.
 * Tests put new mail into the In Box with mailToSelf, then drive checkNewMail, open and refresh
 * and read either the folder's messageCount or the window's listed rows. Window work goes to the
 * event thread through open or invokeAndWait. In the folder list from ListFolders, index 0 serves
 * as Trash, 1 as Sent and 2 as the In Box. signOn is also called from FoldersWinTest, and open
 * from this file's own tests.
 */
package talroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;

import BMSP.BMConnection;
import BMSP.BMFolderSummary;
import BMSP.BMMessageSummary;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MailServer;
import standin.Users;

public class InBoxTest {

	/**
	 * Started once for the class and closed in signOff.
	 */
	private static MailServer server;
	/**
	 * This is the connection object the code under test uses, so signing on here signs those
	 * windows on as well.
	 */
	private static final BMConnection bm = BMStatics.bm;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MailServer(new Users(Users.DEFAULT_FILE), 2151);
		server.start();
	}

	@Before
	public void signOnAsAlice() throws Exception {
		// Runs before every test, so each one starts with a fresh session as 1001.
		signOn("1001", "alice1");
	}

	/** Signs on to the mail stand-in on this machine as the user. */
	static void signOn(String uid, String password) throws Exception {
		// Disconnecting first drops any earlier session; the order is disconnect, specifyServer,
		// connect, then Login, whose code must be 0.
		bm.disconnect();
		bm.specifyServer("localhost");
		bm.connect();
		assertEquals(0, bm.Login(uid, password).code);
	}

	@AfterClass
	public static void signOff() throws Exception {
		// Hides the In Box, which tests may leave shown.
		Folders.InBox.setVisible(false);
		bm.disconnect();
		server.close();
	}

	static void mailToSelf(String subject) throws Exception {
		// Clearing before and after keeps the connection's draft empty around the send.
		bm.ClearAll();
		// Addressed by name; the tests expect the message in the signed-on user's In Box.
		bm.SetRecipients("Alice Smith");
		bm.SetMessageSubject(subject);
		// Headers and body use CR line ends, with an empty line between them.
		bm.SetMessageText("MIME-Version: 1.0\rContent-Type: text/plain; charset=ISO-8859-1\r\rSee you.\r");
		bm.SendMessage();
		bm.ClearAll();
	}

	/**
	 * Walks every summary up to messageCount, skips null ones from select, and counts exact
	 * subject matches.
	 */
	private static int countSubject(InBox inBox, String subject) {
		int n = 0;
		for (int i = 0; i < inBox.folder.messageCount; i++) {
			BMMessageSummary m = inBox.folder.select(i);
			if (m != null && subject.equals(m.subject))
				n++;
		}
		return n;
	}

	/** Opens the folder's window as its tool bar button does: on the event thread, not beside the list's painting. */
	static void open(Folder window) throws Exception {
		java.awt.EventQueue.invokeAndWait(window::open);
	}

	/** Waits, with no count to run out, until the list is drawn, as it is before a user can click it. */
	static void untilDrawn(MultiList list) throws Exception {
		// A one-element array lets the lambda on the event thread hand the result back.
		boolean[] drawn = { false };
		while (!drawn[0]) {
			Thread.sleep(50);
			// The list counts as drawn once its offscreen graphics exist and have a clip; this is
			// checked on the event thread, between paints.
			java.awt.EventQueue.invokeAndWait(() -> drawn[0] = list.offscreenImageGraphics != null
					&& list.offscreenImageGraphics.getClipBounds() != null);
		}
	}

	private static boolean listed(Folder window, String subject) {
		// A row's fields are separated by ';', so searching for ";subject;" matches only a whole
		// field.
		String[] rows = window.Summaries.getListItems();
		for (int i = 0; i < rows.length; i++)
			if (rows[i].indexOf(";" + subject + ";") >= 0)
				return true;
		return false;
	}

	@Test
	public void newMailCheckAddsTheNewSummaries() throws Exception {
		InBox inBox = Folders.InBox;
		inBox.setFolder(bm.ListFolders()[2]);
		// The first check brings the count up to date, so that before leaves out mail from earlier
		// tests.
		inBox.checkNewMail();
		int before = inBox.folder.messageCount;

		mailToSelf("Lunch on Friday");
		inBox.checkNewMail();
		// Exactly one more message: the new mail is added once.
		assertEquals(before + 1, inBox.folder.messageCount);
		assertEquals(1, countSubject(inBox, "Lunch on Friday"));
	}

	@Test
	public void mailAlreadyLoadedInTheOpenInBoxIsNotAddedTwice() throws Exception {
		InBox inBox = Folders.InBox;
		inBox.setFolder(bm.ListFolders()[2]);
		inBox.checkNewMail();

		// As at sign-on: the folders are listed and the In Box loaded before the first check.
		mailToSelf("Minutes of Monday");
		// Listing again puts the new mail in the summary before the check, as at sign-on; the
		// check must not add it a second time.
		inBox.setFolder(bm.ListFolders()[2]);
		open(inBox);
		inBox.checkNewMail();
		assertEquals(1, countSubject(inBox, "Minutes of Monday"));
	}

	@Test
	public void newMailIsListedWhenAClosedInBoxIsOpenedAgain() throws Exception {
		InBox inBox = Folders.InBox;
		inBox.setFolder(bm.ListFolders()[2]);
		open(inBox);
		// The window is hidden again, so the check below happens while the In Box is closed.
		inBox.setVisible(false);

		mailToSelf("Tea at four");
		inBox.checkNewMail();
		open(inBox);
		// Reopening must list the mail found while the window was hidden.
		assertTrue(listed(inBox, "Tea at four"));
	}

	@Test
	public void openingUnreadMessagesSortedByReadStatusOpensTheSelectedOnes() throws Exception {
		java.util.List subjects = java.util.Arrays.asList(new String[] { "Pears", "Plums", "Figs" });
		for (int i = 0; i < subjects.size(); i++)
			mailToSelf((String)subjects.get(i));
		// Resets Trash, Sent and In Box as the three folders in the list.
		MessageWinTest.loadSystemFolders(0, 0, 0);	// for the message windows' folder choice
		InBox inBox = Folders.InBox;
		BMFolderSummary summary = bm.ListFolders()[2];
		java.awt.EventQueue.invokeAndWait(() -> {
			inBox.setFolder(summary);
			inBox.open();
		});
		// Rows are selected only after the list has been painted once, as for a user's click.
		untilDrawn(inBox.Summaries);
		// Only windows opened after this count are disposed below.
		int before = ToolBar.MessageWins.size();
		// on the event thread, as the user's clicks, not beside the list's painting
		java.awt.EventQueue.invokeAndWait(() -> {
			// by read status, descending: a message marked read moves up among the read ones
			inBox.folder.setSorting(1, true);
			// Refreshing reorders the rows, so the folder's row r and the list's row r refer to
			// the same message while selecting.
			inBox.refresh();
			for (int r = 0; r < inBox.folder.messageCount; r++)
				if (subjects.contains(inBox.folder.select(r).subject))
					inBox.Summaries.selectRow(r);
			inBox.actionPerformed(new ActionEvent(inBox.Open, ActionEvent.ACTION_PERFORMED, ""));
		});
		// Walks from the end down to before, so removing an element does not move those still to
		// be visited.
		for (int w = ToolBar.MessageWins.size() - 1; w >= before; w--) {
			((Window)ToolBar.MessageWins.elementAt(w)).dispose();
			ToolBar.MessageWins.removeElementAt(w);
		}
		for (int r = 0; r < inBox.folder.messageCount; r++)
			if (subjects.contains(inBox.folder.select(r).subject))
				assertEquals(inBox.folder.select(r).subject, 2, inBox.folder.select(r).readStatus);
		inBox.setVisible(false);
		// Clears the folders set up by loadSystemFolders.
		Folders.folderList.removeAllElements();
	}

	@Test
	public void signOffClearsTheInBoxAndSentForTheNextUser() throws Exception {
		mailToSelf("For Alice only");
		Folders.Trash.setFolder(bm.ListFolders()[0], null);
		Folders.Sent.setFolder(bm.ListFolders()[1]);
		Folders.InBox.setFolder(bm.ListFolders()[2]);
		open(Folders.Sent);
		open(Folders.InBox);
		assertTrue(listed(Folders.InBox, "For Alice only"));
		assertTrue(listed(Folders.Sent, "For Alice only"));
		ToolBar toolBar = new ToolBar();
		ToolBar.lookup = new LookUp();		// as sign-on makes it
		try {
			// This is the sign-off path under test; it runs with the LookUp set above and the
			// window is disposed after it.
			toolBar.reset();
		} finally {
			toolBar.dispose();
		}

		// Signs on as another user, whose In Box and Sent must show nothing of Alice's.
		signOn("1004", "carol4");
		Folders.Sent.setFolder(bm.ListFolders()[1]);
		Folders.InBox.setFolder(bm.ListFolders()[2]);
		open(Folders.Sent);
		open(Folders.InBox);
		assertEquals(0, Folders.InBox.Summaries.getListItems().length);
		assertEquals(0, Folders.Sent.Summaries.getListItems().length);
		// The In Box is hidden in signOff; Sent is hidden here.
		Folders.Sent.setVisible(false);
	}
}
