/*
 * Checks how a message window handles one two-part MIME message. The class setup starts the mail
 * server, signs on and sends a multipart/mixed message: a UTF-8 quoted-printable text part, then a
 * 7bit text part marked as an attachment. It then opens the last In Box summary in one MessageWin
 * that every test shares. The tests check the decoded body text, what Save Text... writes, and the
 * bytes an enclosure save writes. They also check that a save the server gives no bytes for leaves
 * no file.
 */
package talroDex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;

import BMSP.BMConnection;
import BMSP.BMMessageSummary;
import talroDex.MIME.Node;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MailServer;
import standin.Users;

/**
 * A multipart message read in a message window from the mail stand-in: a UTF-8 quoted-printable
 * text part, its text saved with Save Text..., and a 7bit text enclosure saved with Save
 * Enclosure(s)....
 */
public class MultipartTest {

	/**
	 * The enclosure's exact content, with CR line ends like the rest of the message. It is
	 * compared as ISO-8859-1 bytes, one byte per character, so its 18 characters must come back as
	 * 18 bytes.
	 */
	static final String FILE = "Line one\rLine two\r";

	private static MailServer server;
	private static final BMConnection bm = BMStatics.bm;
	/**
	 * Opened once in receive() and disposed in signOff(), so every test reads the same window.
	 */
	private static MessageWin win;

	@BeforeClass
	public static void receive() throws Exception {
		server = new MailServer(new Users(Users.DEFAULT_FILE), 2151);
		server.start();
		InBoxTest.signOn("1005", "dave5");
		MessageWinTest.loadSystemFolders(0, 0, 0);
		bm.ClearAll();
		bm.SetRecipients("Dave Brown");
		bm.SetMessageSubject("Parts");
		// Lines end in CR; the part delimiter is "--b1" and the closing one is "--b1--".
		bm.SetMessageText("MIME-Version: 1.0\rContent-Type: multipart/mixed; boundary=b1\r\r--b1\r"
			+ "Content-Type: text/plain; charset=UTF-8\rContent-Transfer-Encoding: quoted-printable\r\r"
			+ "=C3=9Cn=C3=AFc=C3=B6d=C3=A9\r\rsecond line\r--b1\r"
			+ "Content-Type: text/plain\rContent-Transfer-Encoding: 7bit\r"
			+ "Content-Disposition: attachment; filename=\"notes.txt\"\r\r" + FILE + "\r--b1--\r");
		bm.SendMessage();
		bm.ClearAll();
		BMMessageSummary[] inBox = bm.FolderSummary(2, 1, -1);
		// The message just sent is taken to be the last summary of folder 2.
		win = new MessageWin(2, inBox[inBox.length - 1].messageNumber);
	}

	@AfterClass
	public static void signOff() throws Exception {
		win.dispose();
		bm.disconnect();
		server.close();
		Folders.folderList.removeAllElements();
	}

	@Test
	public void aQuotedPrintableTextPartIsShownInItsCharsetFromItsFirstLine() {
		// The CR before "--b1" belongs to the delimiter, so the text ends at "second line" with no
		// newline. The empty line is kept, and CR ends become "\n".
		assertEquals("\u00dcn\u00efc\u00f6d\u00e9\n\nsecond line", win.MIMEmessage.msgText);
	}

	@Test
	public void savedMessageTextKeepsItsEmptyLines() throws Exception {
		File saved = File.createTempFile("message", ".txt");
		saved.deleteOnExit();
		// The chooser thread is interrupted in finally, so it stops even when the action throws.
		Thread choose = ComposingWinTest.chooseFile(saved);
		try {
			MessageWinTest.onEventThread(win, new ActionEvent(win.saveTextMenu, ActionEvent.ACTION_PERFORMED, ""));
		} finally {
			choose.interrupt();
		}
		String text = new String(Files.readAllBytes(saved.toPath()));
		// The saved text ends with a newline, and the empty line survives as "\n\n".
		assertTrue(text, text.endsWith("\n\nsecond line\n"));
	}

	@Test
	public void aSavedTextEnclosureHasTheBytesSent() throws Exception {
		assertEquals("notes.txt", win.MIMEmessage.attachments[0]);
		Node part = win.MIMEmessage.getNode(win.MIMEmessage.offsets[0]);
		File saved = File.createTempFile("notes", ".txt");
		saved.deleteOnExit();
		// The save reads the part's bytes from the server, so the message is chosen on the
		// connection first; compare the ClearAll below.
		bm.SetMessage(2, win.msgID);
		save(part, saved);
		assertArrayEquals(FILE.getBytes("ISO-8859-1"), Files.readAllBytes(saved.toPath()));
	}

	@Test(timeout = 20000)
	public void savingWithNothingSelectedSavesEveryEnclosure() throws Exception {
		File saved = File.createTempFile("every", ".txt");
		saved.deleteOnExit();
		// saveEncMenu is private, so it is read by reflection.
		Field menu = MessageWin.class.getDeclaredField("saveEncMenu");
		menu.setAccessible(true);
		Thread choose = ComposingWinTest.chooseFile(saved);
		try {
			MessageWinTest.onEventThread(win, new ActionEvent(menu.get(win), ActionEvent.ACTION_PERFORMED, ""));
		} finally {
			choose.interrupt();
		}
		// Polls until the file holds as many bytes as FILE; the 20 second timeout ends the test if
		// it never fills.
		while (saved.length() < FILE.length())
			Thread.sleep(50);		// the save runs on its own thread
		assertArrayEquals(FILE.getBytes("ISO-8859-1"), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void anEnclosureTheServerDoesNotGiveWritesNoFile() throws Exception {
		Node part = win.MIMEmessage.getNode(win.MIMEmessage.offsets[0]);
		// The name is unique and the file is never created, so exists() afterwards shows that the
		// save wrote nothing.
		File none = new File(System.getProperty("java.io.tmpdir"), "unsent" + System.nanoTime() + ".txt");
		bm.ClearAll(); // no message chosen, so the server refuses the bytes
		// Answers the error dialog the failed save shows; without it the save would wait on it.
		Thread answer = MessageWinTest.answerDialogs();
		try {
			save(part, none);
		} finally {
			answer.interrupt();
			none.deleteOnExit();
		}
		assertFalse(none.exists());
	}

	/** runs the save as Save Enclosure(s)... starts it, once the file is chosen */
	static void save(Node part, File file) throws Exception {
		// The constructor of a nested class takes the outer MessageWin first, then the part, its
		// offset and length, the path and a progress dialog. run() is called directly, so the save
		// ends before the assertions.
		Constructor save = Class.forName("talroDex.MessageWin$saveEnclosures").getDeclaredConstructor(
			MessageWin.class, Node.class, long.class, long.class, String.class, ProgressDialog.class);
		save.setAccessible(true);
		((Runnable) save.newInstance(win, part, part.offset, part.length, file.getPath(),
			new ProgressDialog(win))).run();
	}
}
