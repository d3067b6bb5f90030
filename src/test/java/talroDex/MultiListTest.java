package talroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import BMSP.BMConnection;
import BMSP.BMFolderSummary;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MailServer;
import standin.Users;

/** The In Box's summary list as a user moves in it with the keys while messages are deleted. */
public class MultiListTest {

	/**
	 * Every test class here starts its server on port 2151, so signOff must close it before the
	 * next class can bind that port.
	 */
	private static MailServer server;
	private static final BMConnection bm = BMStatics.bm;

	@BeforeClass
	public static void openInBoxWithMail() throws Exception {
		server = new MailServer(new Users(Users.DEFAULT_FILE), 2151);
		server.start();
		InBoxTest.signOn("1003", "bob3");		// Bob mails Alice
		// Thirty messages give the list more rows than the window shows at once, which the Page
		// Down test needs.
		for (int i = 0; i < 30; i++)
			InBoxTest.mailToSelf("Item " + i);
		InBoxTest.signOn("1001", "alice1");
		BMFolderSummary[] folders = bm.ListFolders();
		// ListFolders gives the Trash, the Sent folder and the In Box at indexes 0, 1 and 2; the
		// In Box is folder 2 wherever folder numbers are used.
		Folders.Trash.setFolder(folders[0], null);
		Folders.Sent.setFolder(folders[1]);
		Folders.InBox.setFolder(folders[2]);
		Folders.folderList.removeAllElements();
		Folders.folderList.addElement(Folders.Trash);
		Folders.folderList.addElement(Folders.Sent);
		Folders.folderList.addElement(Folders.InBox);
		// A fixed saved size makes the number of visible rows the same on every run; signOff
		// clears it again.
		Preferences.windowBounds[1] = new java.awt.Rectangle(0, 190, 509, 186);	// a saved window position
		InBoxTest.open(Folders.InBox);
		// The rows and the visible count are read right after this, so they must wait until the
		// list has been drawn.
		InBoxTest.untilDrawn(Folders.InBox.Summaries);
	}

	@AfterClass
	public static void signOff() throws Exception {
		Folders.InBox.setVisible(false);
		Preferences.windowBounds[1] = null;
		Folders.folderList.removeAllElements();
		bm.disconnect();
		server.close();
	}

	/** Runs a user's step on the event thread, as the window's own events are, not beside its painting. */
	private static void onEventThread(Runnable step) throws Exception {
		java.awt.EventQueue.invokeAndWait(step);
	}

	private static void press(MultiList list, int key) {
		list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key,
				KeyEvent.CHAR_UNDEFINED));
	}

	@Test
	public void pageDownShowsTheNewlySelectedRow() throws Exception {
		MultiList list = Folders.InBox.Summaries;
		onEventThread(() -> list.changeSelection(2, 0));		// a click on the third row
		int[] visible = new int[1];
		onEventThread(() -> {
			// This is read in the same event-thread step as the press, so it is the count Page
			// Down works with.
			visible[0] = list.getNumVisibleRows();		// as the press finds the window
			press(list, KeyEvent.VK_PAGE_DOWN);
		});
		int row = list.getSelectedRow();
		// Page Down moves the selection by a whole page: from row 2 with 8 rows showing, it lands
		// on row 10.
		assertEquals(2 + visible[0], row);
		assertTrue("top row " + list.topRow, row < list.topRow + visible[0]);
	}

	@Test
	public void deletingAMessageAboveTheFocusKeepsTheArrowKeysOnIt() throws Exception {
		MultiList list = Folders.InBox.Summaries;
		onEventThread(() -> list.changeSelection(4, 0));
		// Row 5 follows the focused row 4. Once row 1 is deleted, the focus moves to row 3, and
		// Down must land on this message, now at row 4.
		String following = list.getCellText(5, 3);
		// as the Delete of the second message's own window does
		onEventThread(() -> Folders.InBox.moveMessage(0, Long.parseLong(list.getCellText(1, 0))));
		onEventThread(() -> press(list, KeyEvent.VK_DOWN));
		assertEquals(following, list.getCellText(list.getSelectedRow(), 3));
	}
}
