package talroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A composition window: Find again with and without "Case Sensitive", and snapshots saved by the
 * window and opened again by the tool bar (only the signed-on user's).
 */
public class ComposingWinTest {

	/**
	 * Statics the tests change; tearDown puts them back so later test classes see the old values.
	 */
	static String oldPrefsDir, oldUID;
	static File dir;
	Vector opened = new Vector();

	@BeforeClass
	public static void setUp() throws Exception {
		MessageWinTest.loadSystemFolders(0, 0, 0);
		oldPrefsDir = Preferences.PREFSDIR;
		oldUID = BMStatics.bm.UID;
		// A unique temporary name, deleted and made again as a directory, gives the snapshots an
		// empty folder of their own.
		dir = File.createTempFile("snapshots", "");
		dir.delete();
		dir.mkdirs();
		// Snapshots written during these tests land here, which the listing in
		// snapshotOpensForItsOwnerOnly counts on.
		Preferences.PREFSDIR = dir.getPath() + File.separator;
	}

	@AfterClass
	public static void tearDown() {
		Preferences.PREFSDIR = oldPrefsDir;
		BMStatics.bm.UID = oldUID;
		File[] f = dir.listFiles();
		// The directory itself cannot be deleted until it is empty.
		for (int i = 0; i < f.length; i++) f[i].delete();
		dir.delete();
		Folders.folderList.removeAllElements();
	}

	@After
	public void closeWindows() throws Exception {
		// ComposingWin.dispose is synchronized on the window, as the event thread's removeNotify
		// is: call it there
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < opened.size(); i++) ((ComposingWin)opened.elementAt(i)).dispose();
			}
		});
	}

	ComposeMessageWin compose(String to, String subject, String text) {
		ComposeMessageWin w = new ComposeMessageWin(null, to, subject, null, null, text);
		opened.addElement(w);
		return w;
	}

	@Test
	public void findAgainHonoursMatchCase() throws Exception {
		// the search goes to the field with the focus: here the text, as after a click into it
		ComposeMessageWin w = new ComposeMessageWin(null, "bob@localhost", "hi", null, null, "Alpha alpha ALPHA") {
			protected java.awt.TextComponent fieldWithFocus() { return msg; }
		};
		opened.addElement(w);
		SearchableFrame.wholeWord = false;
		SearchableFrame.findTxt = "ALPHA";

		SearchableFrame.matchCase = true;
		w.msg.setCaretPosition(0);
		w.findText(false);
		// Only the upper-case word matches. In "Alpha alpha ALPHA" it starts at 12 (5 + 1 + 5 +
		// 1).
		assertEquals(12, w.msg.getSelectionStart());

		SearchableFrame.matchCase = false;
		// nothing selected: Find again searches from the caret itself
		w.msg.setCaretPosition(0);
		w.findText(false);
		// Without case, the first word, at 0, matches.
		assertEquals(0, w.msg.getSelectionStart());
	}

	@Test
	public void snapshotOpensForItsOwnerOnly() throws Exception {
		BMStatics.bm.UID = "1002";
		compose("carol@localhost", "not mine", "Carol's text").writeMessage(true, false);
		// the snapshot name has the time to the second: move this one aside
		File[] f = dir.listFiles();
		// Exactly one snapshot exists here: Carol's, written before Bob's.
		assertEquals(1, f.length);
		f[0].renameTo(new File(dir, "Snapshot of 1002"));

		BMStatics.bm.UID = "1001";
		compose("bob@localhost", "plans", "Hello Bob\nsecond line").writeMessage(true, false);
		// CompWins is shared, so the windows openSnapshots adds come after this index.
		int before = ToolBar.CompWins.size();
		ToolBar tb = new ToolBar();
		try {
			tb.openSnapshots();
		} finally {
			tb.dispose();
		}
		Vector reopened = new Vector(ToolBar.CompWins.subList(before, ToolBar.CompWins.size()));
		// Kept in opened so that closeWindows disposes them.
		opened.addAll(reopened);
		// Only the snapshot of 1001 opens, and the one of 1002 stays closed.
		assertEquals(1, reopened.size());
		ComposeMessageWin w = (ComposeMessageWin)reopened.elementAt(0);
		assertEquals("bob@localhost", field(w, "To"));
		assertEquals("plans", field(w, "Subject"));
		assertEquals("Hello Bob\nsecond line", w.msg.getText());
	}

	@Test
	public void savedTextKeepsItsEmptyLines() throws Exception {
		File saved = new File(dir, "saved.txt");
		// Started before the save, because the save blocks the event thread while the dialog is
		// up.
		Thread choose = chooseFile(saved);
		final ComposeMessageWin w = compose("bob@localhost", "plans", "First paragraph.\n\nSecond paragraph.");
		try {
			// on the event thread, as the menu saves it: the file dialog waits there
			EventQueue.invokeAndWait(new Runnable() {
				public void run() { w.writeMessage(false, false); }
			});
		} finally {
			choose.interrupt();
		}
		String text = new String(java.nio.file.Files.readAllBytes(saved.toPath()));
		// The body comes after an empty line, keeps its own empty line and ends with one newline.
		assertTrue(text, text.endsWith("\n\nFirst paragraph.\n\nSecond paragraph.\n"));
	}

	/** picks the file in a file dialog once it shows, on the event thread as a user's choice comes */
	static Thread chooseFile(final File saved) {
		Thread choose = new Thread() {
			public void run() {
				// Looks every 100 ms until a file dialog shows or the thread is interrupted.
				while (!isInterrupted()) {
					java.awt.Window[] ws = java.awt.Window.getWindows();
					for (int i = 0; i < ws.length; i++)
						if (ws[i] instanceof java.awt.FileDialog && ws[i].isShowing()) {
							final java.awt.FileDialog fd = (java.awt.FileDialog)ws[i];
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									fd.setDirectory(saved.getParent() + File.separator);
									fd.setFile(saved.getName());
									// Hiding the dialog ends its modal wait with the directory and
									// file already set.
									fd.setVisible(false);
								}
							});
							return;
						}
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				}
			}
		};
		// A daemon thread, so a chooser left waiting cannot keep the virtual machine alive.
		choose.setDaemon(true);
		choose.start();
		return choose;
	}

	static String field(ComposeMessageWin w, String name) throws Exception {
		// The field must be declared in ComposeMessageWin itself, private or not.
		Field f = ComposeMessageWin.class.getDeclaredField(name);
		f.setAccessible(true);
		return ((java.awt.TextField)f.get(w)).getText();
	}
}
