/*
 * Sends a message, moves every In Box copy of it to folder 0, and opens that folder in the trash
 * window. It then empties the trash. The result is checked three ways: the server's message count,
 * the window's folder count and the window's list.
 */
package talroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import BMSP.BMConnection;
import BMSP.BMMessageSummary;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MailServer;
import standin.Users;

public class TrashCanTest {

	private static MailServer server;
	private static final BMConnection bm = BMStatics.bm;

	@BeforeClass
	public static void signOn() throws Exception {
		server = new MailServer(new Users(Users.DEFAULT_FILE), 2151);
		server.start();
		InBoxTest.signOn("1002", "alan2");
	}

	@AfterClass
	public static void signOff() throws Exception {
		Folders.Trash.setVisible(false);
		bm.disconnect();
		server.close();
	}

	@Test
	public void emptyTrashEmptiesTheServerTrashAndTheWindow() throws Exception {
		bm.ClearAll();
		bm.SetRecipients("Alan Smithee");
		bm.SetMessageSubject("Old news");
		bm.SetMessageText("MIME-Version: 1.0\rContent-Type: text/plain; charset=ISO-8859-1\r\rStale.\r");
		bm.SendMessage();
		bm.ClearAll();
		BMMessageSummary[] inBox = bm.FolderSummary(2, 1, -1);
		// Every message with this subject is moved, so each run leaves none of them in folder 2.
		for (int i = 0; i < inBox.length; i++)
			if ("Old news".equals(inBox[i].subject))
				bm.Move(2, 0, inBox[i].messageNumber);

		TrashCan trash = Folders.Trash;
		// The folder list is read again after the move, so the window opens on the new count.
		trash.setFolder(bm.ListFolders()[0], null);
		trash.open();
		assertTrue(trash.Summaries.getListItems().length > 0);

		trash.empty();
		assertEquals(0, bm.ListFolders()[0].messageCount);
		// The window's own folder must be updated too, not only the server's.
		assertEquals(0, trash.folder.messageCount);
		assertEquals(0, trash.Summaries.getListItems().length);
	}
}
