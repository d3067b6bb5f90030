/*
 * Exercises the mail operations of BMConnection against a MailServer that is started once for the
 * class on BMConnection.BMSERVERPORT. signOn reads the user's mail host, logs in, and calls
 * LoginPush when the reply says the user is already logged on; it then lists the folders and
 * checks for new mail. mail clears the draft, sets the recipients, subject and text, sends the
 * message and clears the draft again. The tests cover delivery and MIME reading, moving and
 * deleting, folders, preferences and vacation, mailing lists, and login and recipient errors.
 */
package BMSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MailServer;
import standin.Users;
import talroDex.BMStatics;
import talroDex.MIME.BMMessage;

/** Mail jobs through BMConnection against the mail stand-in on the client's port. */
public class BMConnectionTest {

	/**
	 * Kept so that signOn can read each user's BLITZSERV entry.
	 */
	static Users users;
	static MailServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		users = new Users(Users.DEFAULT_FILE);
		server = new MailServer(users, BMConnection.BMSERVERPORT);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	/** Sign on as SignOn.connect and ToolBar.login do: mail host from the user's entry, PUSH on 34. */
	static BMConnection signOn(BMConnection bm, String uid, String password) throws Exception {
		String host = users.get(uid, "BLITZSERV");
		// The server name is the text before the first '@' of the entry, so "a@b" gives "a".
		bm.specifyServer(host.substring(0, host.indexOf('@')));
		bm.connect();
		BMSPServerReply r = bm.Login(uid, password);
		// Any reply other than VALLOGGEDON must be STATOK, or the test fails.
		if (r.code == BMConnection.VALLOGGEDON)
			bm.LoginPush();
		else
			assertEquals(BMConnection.STATOK, r.code);
		bm.ListFolders();
		bm.checkNewMail();
		return bm;
	}

	static void mail(BMConnection bm, String to, String subject, String text) throws Exception {
		// Clearing both before and after sending keeps recipients and text from one message out of
		// the next.
		bm.ClearAll();
		assertEquals(BMConnection.RECOK, bm.SetRecipients(to).code);
		bm.SetMessageSubject(subject);
		bm.SetMessageText(text);
		bm.SendMessage();
		bm.ClearAll();
	}

	/**
	 * Headers for a plain-text body; lines end in CR, and an empty line ends the headers.
	 */
	static final String PLAIN = "MIME-Version: 1.0\rContent-Type: text/plain; charset=ISO-8859-1\r"
		+ "Content-Disposition: inline\r\r";

	static boolean hasList(BMMailingList[] lists, String name) {
		for (int i = 0; i < lists.length; i++)
			if (name.equals(lists[i].name))
				return true;
		return false;
	}

	/**
	 * Fetches the folder list again on every call; null when no folder has the id, which the
	 * deletion checks rely on.
	 */
	static BMFolderSummary folder(BMConnection bm, int id) throws Exception {
		BMFolderSummary[] f = bm.ListFolders();
		for (int i = 0; i < f.length; i++)
			if (f[i].folderNumber == id)
				return f[i];
		return null;
	}

	@Test
	public void messageIsDeliveredAndReadBackThroughCatalogAndText() throws Exception {
		BMConnection alice = signOn(new BMConnection(""), "1001", "alice1");
		// BMMessage reads the parts through BMStatics.bm, as the reading window does
		BMConnection bob = signOn(BMStatics.bm, "1003", "bob3");
		String b = "--jBltz=_test\r";
		mail(alice, "Bob Jones", "Lunch", "MIME-Version: 1.0\rContent-Type: multipart/mixed; boundary=jBltz=_test\r\r"
			+ b + "Content-Description: Lunch? :-(\r"
			+ "Content-Type: text/plain; charset=ISO-8859-1\rContent-Disposition: inline\r\rNoon at the cafe?\r"
			+ b + "Content-Type: application/octet-stream\rContent-Transfer-Encoding: Base64\r"
			+ "Content-Description: Menu :-) (today)\r"
			+ "Content-Disposition: attachment; filename=\"menu.txt\"\r\rU291cA==\r" + b);

		// Two values come back, and the second is used as the id of the delivered message.
		long[] news = bob.checkNewMail();
		assertEquals(2, news.length);
		BMMessageSummary s = bob.getMessageSummary(new long[] { news[1] })[0];
		assertEquals("Alice Smith", s.sender);
		assertEquals("Lunch", s.subject);
		assertEquals(1, s.readStatus);

		bob.SetMessage(2, news[1]);
		BMMessage m = new BMMessage(bob.GetMimeCatalog());
		assertEquals("Noon at the cafe?", m.msgText.trim());
		assertEquals(1, m.numAttachments);
		assertEquals("menu.txt", m.attachments[0]);
		assertTrue(bob.GetMessageHeader().indexOf("\rSubject: Lunch\r") > 0);

		// remove the enclosure: the message gets a new id and keeps its text
		long newId = bob.removeEnclosures(m.offsets[0] + "-" + (m.offsets[0] + m.lengths[0] - 1));
		bob.SetMessage(2, newId);
		m = new BMMessage(bob.GetMimeCatalog());
		assertEquals(0, m.numAttachments);
		assertEquals("Noon at the cafe?", m.msgText.trim());

		// The sender's folder 1 is expected to hold the sent message as its last summary.
		BMMessageSummary[] sent = alice.FolderSummary(1, 1, -1);
		assertEquals("Lunch", sent[sent.length - 1].subject);
		alice.disconnect();
		bob.disconnect();
	}

	@Test
	public void messagesMoveCopyDeleteAndUndelete() throws Exception {
		BMConnection dave = signOn(new BMConnection(""), "1005", "dave5");
		BMConnection carol = signOn(new BMConnection(""), "1004", "carol4");
		mail(dave, "Carol White", "Minutes", PLAIN + "Notes of the meeting.\r");
		long id = carol.checkNewMail()[1];

		// DefineFolder returns the number of the new folder, which Copy, FolderSummary and folder
		// then use.
		int archive = carol.DefineFolder("Archive");
		long[] copies = carol.Copy(2, archive, new long[] { id });
		assertEquals(1, copies.length);
		assertTrue(copies[0] != id);
		assertEquals(copies[0], carol.FolderSummary(archive, 1, -1)[0].messageNumber);

		carol.Move(2, 0, new long[] { id });      // delete
		assertEquals(0, folder(carol, 2).messageCount);
		assertEquals(id, carol.FolderSummary(0, 1, -1)[0].messageNumber);
		// The single-id overload of Move takes the message back out of folder 0.
		carol.Move(0, 2, id);                      // undelete
		assertEquals(id, carol.FolderSummary(2, 1, -1)[0].messageNumber);

		carol.Move(2, 0, id);
		// Emptying folder 0 must leave the copy in the archive folder untouched.
		carol.EmptyTrash();
		assertEquals(0, folder(carol, 0).messageCount);
		assertEquals(1, folder(carol, archive).messageCount);
		carol.disconnect();
		dave.disconnect();
	}

	@Test
	public void folderIsCreatedRenamedAndRemovedWithItsExpiration() throws Exception {
		BMConnection alan = signOn(new BMConnection(""), "1002", "alan2");
		int id = alan.DefineFolder("Projects");
		// The expiration is kept as the preference "AutoExp" plus the folder number, and deleting
		// the folder removes it.
		alan.setFolderExpiration(id, "14");
		alan.RenameFolder(id, "Old Projects");
		assertEquals("Old Projects", folder(alan, id).folderName);
		assertEquals("14", alan.getPref("AutoExp" + id));

		alan.DeleteFolder(id);
		assertNull(folder(alan, id));
		assertNull(alan.getPref("AutoExp" + id));
		alan.disconnect();
	}

	@Test
	public void preferencesAndVacationAreKeptOnTheServer() throws Exception {
		BMConnection alice = signOn(new BMConnection(""), "1001", "alice1");
		// Quotes inside a value survive the round trip; a key that was never set reads back as
		// null.
		alice.SetPrefs(new String[] { "Sig", "Quote" }, new String[] { "Say \"hi\"", "> " });
		String[] p = alice.GetPrefs(new String[] { "Sig", "Missing", "Quote" });
		assertEquals("Say \"hi\"", p[0]);
		assertNull(p[1]);
		assertEquals("> ", p[2]);
		alice.RemovePrefs(new String[] { "Sig" });
		assertNull(alice.getPref("Sig"));

		alice.SetVacation("Away until Monday.\r");
		assertEquals("Away until Monday.\r", alice.GetVacation());
		// Setting empty vacation text is expected to leave none, so GetVacation returns null.
		alice.SetVacation("");
		assertNull(alice.GetVacation());
		alice.disconnect();
	}

	@Test
	public void mailingListIsSavedOpenedAndRemoved() throws Exception {
		BMConnection bob = signOn(new BMConnection(""), "1003", "bob3");
		// Members are sent separated by CR and come back separated by LF.
		bob.setMailingList("Friends", "Alice Smith\rCarol White\r");
		assertTrue(hasList(bob.getLists(BMConnection.LOCALLIST), "Friends"));
		assertEquals("Alice Smith\nCarol White\n", bob.getMailingList("Friends"));
		assertTrue(hasList(bob.getLists(BMConnection.GLOBALLIST), "Staff"));
		assertTrue(bob.getMailingList("Staff").indexOf("Bob Jones\n") >= 0);

		bob.RemoveList("Friends");
		assertFalse(hasList(bob.getLists(BMConnection.LOCALLIST), "Friends"));
		bob.disconnect();
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		BMConnection bm = new BMConnection("localhost");
		bm.connect();
		assertEquals(BMConnection.VALERR, bm.Login("1003", "bob4").code);
		bm.disconnect();
	}

	@Test
	public void unknownAndAmbiguousRecipientsAreReported() throws Exception {
		BMConnection alan = signOn(new BMConnection(""), "1002", "alan2");
		alan.ClearAll();
		// An unknown name gets RECNOEXIST, with the name echoed in the reply text.
		BMSPServerReply r = alan.SetRecipients("Nobody Here");
		assertEquals(BMConnection.RECNOEXIST, r.code);
		assertEquals("Nobody Here", r.text);
		// A name that is too short to pick out one user is reported as RECAMBIG.
		assertEquals(BMConnection.RECAMBIG, alan.SetCarbonCopy("Al").code);
		alan.ClearRecip();
		alan.disconnect();
	}

	@Test
	public void secondSignOnPushesTheFirstSessionOut() throws Exception {
		BMConnection first = signOn(new BMConnection(""), "1005", "dave5");
		BMConnection second = new BMConnection("localhost");
		second.connect();
		// The second login sees the first session and takes over with LoginPush.
		assertEquals(BMConnection.VALLOGGEDON, second.Login("1005", "dave5").code);
		second.LoginPush();
		assertEquals(3, second.ListFolders().length);
		try {
			// The pushed-out connection must throw BMNotConnectedException instead of answering.
			first.ListFolders();
			fail("the pushed-out session still answers");
		} catch (BMNotConnectedException e) {
		}
		second.disconnect();
	}
}
