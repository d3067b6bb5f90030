/*
 * Tests message windows against a fake mail server bound to port 2151. The server answers each
 * command line by its prefix and records every line, and every MDAT block, in commands.
 * startServer binds the port (with retries), serves on a daemon thread, connects BMStatics.bm and
 * loads the three system folders. Sends and menu actions run on the event thread through
 * invokeAndWait, so modal dialogs wait there while the polling thread from answerDialogs answers
 * them. Tests clear commands just before the step whose commands they check. The cancelCharset and
 * text fields change how the answers and the server behave for a single test.
 */
package talroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import BMSP.BMFolderSummary;
import talroDex.MIME.BMMessage;
import talroDex.MIME.Encoding;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Message windows against a small fake mail server on the client's port that serves one message
 * with three enclosures and records the commands (and message data) it gets: Remove
 * Enclosure(s)... in a reading window, and mailing a composition that needs a Unicode charset.
 */
public class MessageWinTest {

	/**
	 * This is the MCAT answer. Each X-Part-Bounds line gives a part's start and length, so b.bin's
	 * "300 60" covers bytes 300 to 359 and c.bin's "400 70" covers 400 to 469.
	 */
	static final String[] CATALOG = {
		"1 From: alice@localhost", "1 Subject: parts", "1 MIME-Version: 1.0",
		"1 Content-Type: text/plain", "1 X-Part-Bounds: 100 5",
		"1 Content-Type: application/octet-stream",
		"1 Content-Disposition: attachment; filename=\"a.bin\"", "1 X-Part-Bounds: 200 50",
		"1 Content-Type: application/octet-stream",
		"1 Content-Disposition: attachment; filename=\"b.bin\"", "1 X-Part-Bounds: 300 60",
		"1 Content-Type: application/octet-stream",
		"1 Content-Disposition: attachment; filename=\"c.bin\"", "1 X-Part-Bounds: 400 70" };

	static ServerSocket server;
	/**
	 * When true, the charset question is answered with a source other than OK, which counts as
	 * Cancel.
	 */
	static boolean cancelCharset;
	/**
	 * The body for TEXT commands; one test switches it to "World" and puts it back in finally.
	 */
	static String text = "Hello";
	/**
	 * Every received line in order, plus MDAT data; the serving thread appends while tests read.
	 */
	static final Vector commands = new Vector();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ServerSocket();
		// Address reuse lets the port be bound again soon after an earlier server on it has
		// closed.
		server.setReuseAddress(true);
		// Tries once a second, up to 62 times, in case another test's server on this port is still
		// closing.
		for (int tries = 0; ; tries++) {
			try {
				server.bind(new InetSocketAddress(2151));
				break;
			} catch (java.net.BindException busy) {
				if (tries > 60) throw busy;
				Thread.sleep(1000);
			}
		}
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) serve(server.accept());
				} catch (Exception closed) {}
			}
		};
		t.setDaemon(true);
		t.start();
		BMStatics.bm.specifyServer("localhost");
		BMStatics.bm.connect();
		// Zero sizes; the folder objects are needed by the message windows.
		loadSystemFolders(0, 0, 0);
	}

	/** the three system folders as ToolBar's loadFolders sets them up, with their byte sizes */
	static void loadSystemFolders(long trash, long sent, long inbox) {
		Folders.Trash.setFolder(new BMFolderSummary("0,1,\"Trash\"," + trash, 0), null);
		Folders.Sent.setFolder(new BMFolderSummary("1,2,\"Sent\"," + sent, 1));
		Folders.InBox.setFolder(new BMFolderSummary("2,3,\"In Box\"," + inbox, 2));
		// Cleared and refilled, so Trash, Sent and In Box sit at indices 0, 1 and 2.
		Folders.folderList.removeAllElements();
		Folders.folderList.addElement(Folders.Trash);
		Folders.folderList.addElement(Folders.Sent);
		Folders.folderList.addElement(Folders.InBox);
	}

	static void serve(Socket s) throws Exception {
		// ISO-8859-1 maps each byte to one char, so the MDAT length counts chars and bytes alike.
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		OutputStream out = s.getOutputStream();
		String line;
		// One reply per line, until the client closes the stream or the QUIT reply is sent.
		while ((line = in.readLine()) != null) {
			commands.addElement(line);
			StringBuffer r = new StringBuffer();
			if (line.startsWith("MCAT")) {
				// All 14 catalog lines except the last are prefixed "01 "; the last gets "00 ".
				for (int i = 0; i < CATALOG.length; i++)
					r.append(i < CATALOG.length - 1 ? "01 " : "00 ").append(CATALOG[i]).append("\r\n");
			}
			else if (line.equals("TEXT 600 8")) r.append("50 8\r\nSGVsbG8=10 \r\n");
			else if (line.startsWith("TEXT")) r.append("50 " + text.length() + "\r\n" + text + "10 \r\n");
			else if (line.startsWith("TDEL")) r.append("00 999\r\n");
			else if (line.startsWith("RCPT")) r.append("40 ").append(line.substring(5)).append("\r\n");
			else if (line.startsWith("FSUM"))
				r.append("00 500,2,12/12/2026,14:00,100,\"me\",\"s\",\"bob@localhost\"\r\n");
			else if (line.startsWith("MDAT")) {
				// The go-ahead is sent first, and only then does the message data come.
				out.write("50 \r\n".getBytes("ISO-8859-1"));
				out.flush();
				char[] data = new char[Integer.parseInt(line.split(" ")[1])];
				// read may return fewer chars than asked for, so the loop continues until the
				// whole count is in.
				for (int n = 0; n < data.length; ) n += in.read(data, n, data.length - n);
				// The data is recorded as one entry, right after its MDAT line.
				commands.addElement(new String(data));
				r.append("10 \r\n");
			}
			else r.append("10 \r\n");
			out.write(r.toString().getBytes("ISO-8859-1"));
			out.flush();
			// The QUIT reply has been sent, so the connection closes.
			if (line.startsWith("QUIT")) break;
		}
		s.close();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		BMStatics.bm.disconnect();
		server.close();
		Folders.folderList.removeAllElements();
	}

	/**
	 * Answers the dialogs as they show: Enter for the first confirmation, Escape for any later one
	 * (the error report offered on a failure) or error box, UTF-7 for the charset question.
	 */
	static Thread answerDialogs() {
		Thread answer = new Thread() {
			public void run() {
				// The first confirmation gets Enter; once any confirmation or error box has been
				// seen, every later one gets Escape.
				char key = '\n';
				while (!isInterrupted()) {
					Window[] ws = Window.getWindows();
					for (int i = 0; i < ws.length; i++) {
						if (!ws[i].isShowing()) continue;
						if (ws[i] instanceof ConfirmDialog || ws[i] instanceof Error) {
							final Window d = ws[i];
							// Copied before key changes, because the Runnable runs later.
							final char k = key;
							// The poll repeats every 100 ms, so a dialog still showing on the next
							// pass gets a second key, and that key is Escape.
							key = (char)KeyEvent.VK_ESCAPE;
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									((KeyListener)d).keyTyped(new KeyEvent(d, KeyEvent.KEY_TYPED, 0, 0,
												KeyEvent.VK_UNDEFINED, k));
								}
							});
						}
						else if (ws[i] instanceof Encoding.getEncoding) {
							final Encoding.getEncoding d = (Encoding.getEncoding)ws[i];
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									Choice c = (Choice)find(d, Choice.class);
									// UTF-7 is chosen before OK is pressed.
									c.select("UTF-7");
									Button ok = (Button)find(d, Button.class);
									// any source but OK answers as Cancel
									d.actionPerformed(new ActionEvent(cancelCharset ? (Object)d : ok,
											ActionEvent.ACTION_PERFORMED, "OK"));
								}
							});
						}
					}
					// An interrupt during the sleep ends the thread; an interrupt at another point
					// is seen by the loop test.
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				}
			}
		};
		answer.setDaemon(true);
		answer.start();
		return answer;
	}

	/** the first component of a class in a container, depth first */
	static Component find(Container c, Class type) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (type.isInstance(cs[i])) return cs[i];
			// The array slot is reused for the nested result, so a match deep in an earlier child
			// wins over later siblings.
			if (cs[i] instanceof Container && (cs[i] = find((Container)cs[i], type)) != null)
				return cs[i];
		}
		return null;
	}

	/** Sends from the event thread, as the Send button does, with the dialogs answered. */
	static void send(final ComposeMessageWin w) throws Exception {
		// Started before the send, so dialogs that sendMessage shows are answered while the event
		// thread waits in them.
		Thread answer = answerDialogs();
		// Cleared, so commands holds only this send's lines.
		commands.removeAllElements();
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() { w.sendMessage(); }
			});
		} finally {
			answer.interrupt();
		}
	}

	/**
	 * A menu's action on the event thread, as the menu runs it: a dialog it shows waits there, so
	 * that its answer comes once it waits.
	 */
	static void onEventThread(final java.awt.event.ActionListener w, final ActionEvent e) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() { w.actionPerformed(e); }
		});
	}

	/** on the event thread, where ComposingWin.dispose can take the window's lock */
	static void dispose(final Window w) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() { w.dispose(); }
		});
	}

	@Test
	public void bodyAboveLatin1IsSentInTheChosenUTF7() throws Exception {
		ComposingWin.signature = null; // another test may have set one
		final ComposeMessageWin w = new ComposeMessageWin(null, "bob@localhost",
				"Gr\u00fc\u00dfe", null, null, "\u65e5\u672c\u8a9e text");
		// The body has characters beyond Latin-1, so the charset question comes up and is answered
		// with UTF-7.
		send(w);
		// The subject fits Latin-1 and goes out with TOPC as a Q-encoded ISO-8859-1 word.
		assertTrue(commands.toString(), commands.contains("TOPC =?ISO-8859-1?Q?Gr=FC=DFe?="));
		assertTrue(commands.toString(), commands.contains(
				"MIME-Version: 1.0\rContent-Type: text/plain; charset=UTF-7\r\r+ZeVnLIqe- text\r"));
	}

	@Test
	public void cancellingTheCharsetClearsTheCheckedRecipients() throws Exception {
		ComposingWin.signature = null;
		final ComposeMessageWin w = new ComposeMessageWin(null, "bob@localhost", "s", null, null, "\u65e5 text");
		cancelCharset = true;
		try {
			send(w);
		} finally {
			// Reset even on failure, so other sends get OK.
			cancelCharset = false;
		}
		// Exactly two commands: the recipient was checked and then cleared, and nothing of the
		// message was sent.
		assertEquals("[RCPT bob@localhost, CLER]", commands.toString());
	}

	@Test
	public void base64TextPartIsShownDecoded() {
		// One base64 text part, bounds 600 8; the server answers "TEXT 600 8" with a fixed body
		// that must show as Hello.
		BMMessage m = new BMMessage("1 From: bob@localhost\r1 MIME-Version: 1.0\r"
				+ "1 Content-Type: text/plain\r1 Content-Transfer-Encoding: base64\r1 X-Part-Bounds: 600 8\r");
		assertEquals("Hello", m.msgText);
	}

	@Test
	public void removingTwoEnclosuresSendsTheirByteRanges() throws Exception {
		final MessageWin w = new MessageWin(2, 77L);
		Thread answer = answerDialogs();
		try {
			// The three enclosures come from the server's catalog.
			assertEquals(3, w.MIMEmessage.numAttachments);
			java.awt.List encs = (java.awt.List)find(w.body, java.awt.List.class);
			// Rows 1 and 2 are selected, whose bounds give the ranges 300-359 and 400-469.
			encs.select(1);
			encs.select(2);
			MenuItem remove = w.getMenuBar().getMenu(0).getItem(1);
			assertTrue(remove.getLabel().startsWith("Remove Enclosure"));
			commands.removeAllElements();
			// The confirmation is answered with Enter by the polling thread.
			onEventThread(w, new ActionEvent(remove, ActionEvent.ACTION_PERFORMED, remove.getLabel()));
			assertTrue(commands.toString(), commands.contains("TDEL 300-359,400-469"));
			// The message takes the number from the "00 999" reply to TDEL.
			assertEquals(999L, w.msgID);
		} finally {
			answer.interrupt();
			w.dispose();
		}
	}

	@Test
	public void aMessageWhoseEnclosureCannotBeReadStaysToBeSentAgain() throws Exception {
		ComposingWin.signature = null;
		File snapshot = File.createTempFile("snapshot", ".snp");
		snapshot.deleteOnExit();
		final ComposeMessageWin w = new ComposeMessageWin(snapshot.getPath(), "bob@localhost", "s", null, null, "text");
		// The file dialog is answered with a name that does not exist, so the enclosure cannot be
		// read when sending.
		Thread choose = ComposingWinTest.chooseFile(new File(snapshot.getPath() + ".gone"));
		try {
			// on the event thread, as the menu adds it: the file dialog waits there
			EventQueue.invokeAndWait(new Runnable() {
				public void run() { w.addEnclosure(); }
			});
		} finally {
			choose.interrupt();
		}
		send(w);
		// Read before disposing: the window must still be open after the failed send.
		boolean open = w.isDisplayable();
		dispose(w);
		assertTrue(open);
		// The snapshot is kept, so the message can be sent again.
		assertTrue(snapshot.exists());
	}

	@Test
	public void forwardedEnclosuresOfTheSameNameKeepTheirOwnBytes() throws Exception {
		ComposingWin.signature = null;
		// Both windows come from the same catalog, so their enclosures share names; text changes
		// to "World" before the second one reads its bodies.
		ComposeMessageWin first = new ComposeMessageWin(2, 77L), second;
		text = "World";
		try {
			second = new ComposeMessageWin(2, 78L);
		} finally {
			text = "Hello";
			// The first window is closed before the second sends, which leaves only one set of
			// enclosure bytes to mail.
			dispose(first);
		}
		Field to = ComposeMessageWin.class.getDeclaredField("To");
		to.setAccessible(true);
		// The window is showing, so the address is typed into the To field.
		AddressBookTest.type((java.awt.TextField)to.get(second), "bob@localhost");	// the window is showing
		send(second);
		dispose(second);
		String sent = commands.toString();
		// Only the second message's bytes were sent.
		assertTrue(sent, sent.contains("World") && !sent.contains("Hello"));
		// the send's own thread ends once it has closed its progress dialog
		boolean running = true;
		// Polls up to 50 times, 100 ms apart, for a thread named "Send Enclosures".
		for (int i = 0; i < 50 && running; i++) {
			Thread.sleep(100);
			running = false;
			java.util.Iterator threads = Thread.getAllStackTraces().keySet().iterator();
			while (threads.hasNext())
				running |= ((Thread)threads.next()).getName().equals("Send Enclosures");
		}
		assertFalse(running);
	}
}
