package talroDex;

import static org.junit.Assert.assertEquals;

import BMSP.BMConnection;
import BMSP.BMMessageSummary;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MailServer;
import standin.Users;

public class InBoxTest {

	private static MailServer server;
	private static final BMConnection bm = BMStatics.bm;

	@BeforeClass
	public static void signOn() throws Exception {
		server = new MailServer(new Users(Users.DEFAULT_FILE), 2151);
		server.start();
		bm.disconnect();
		bm.specifyServer("localhost");
		bm.connect();
		assertEquals(0, bm.Login("1001", "alice1").code);
	}

	@AfterClass
	public static void signOff() throws Exception {
		Folders.InBox.setVisible(false);
		bm.disconnect();
		server.close();
	}

	static void mailToSelf(String subject) throws Exception {
		bm.ClearAll();
		bm.SetRecipients("Alice Smith");
		bm.SetMessageSubject(subject);
		bm.SetMessageText("MIME-Version: 1.0\rContent-Type: text/plain; charset=ISO-8859-1\r\rSee you.\r");
		bm.SendMessage();
		bm.ClearAll();
	}

	private static int countSubject(InBox inBox, String subject) {
		int n = 0;
		for (int i = 0; i < inBox.folder.messageCount; i++) {
			BMMessageSummary m = inBox.folder.select(i);
			if (m != null && subject.equals(m.subject))
				n++;
		}
		return n;
	}

	@Test
	public void newMailCheckAddsTheNewSummaries() throws Exception {
		InBox inBox = Folders.InBox;
		inBox.setFolder(bm.ListFolders()[2]);
		inBox.checkNewMail();
		int before = inBox.folder.messageCount;

		mailToSelf("Lunch on Friday");
		inBox.checkNewMail();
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
		inBox.setFolder(bm.ListFolders()[2]);
		inBox.open();
		inBox.checkNewMail();
		assertEquals(1, countSubject(inBox, "Minutes of Monday"));
	}
}
