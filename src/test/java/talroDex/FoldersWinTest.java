package talroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.junit.After;
import org.junit.Test;

import BMSP.BMFolderSummary;
import standin.MailServer;
import standin.Users;

/**
 * The Folders window's size column (K of 1000 bytes, rounded) and its total in the same unit;
 * its New Folder and Rename dialogs.
 */
public class FoldersWinTest {

	@After
	public void clearFolders() {
		// loadSystemFolders and the tests fill this shared list.
		Folders.folderList.removeAllElements();
	}

	@Test
	public void expiryFieldTakesDigitsAndBackspaceOnly() throws Exception {
		// digitListener is an inner class, so its constructor takes the FoldersWin, null here.
		java.lang.reflect.Constructor c = Class.forName("talroDex.FoldersWin$digitListener")
				.getDeclaredConstructor(FoldersWin.class);
		c.setAccessible(true);
		java.awt.event.KeyListener digits = (java.awt.event.KeyListener)c.newInstance(new Object[] { null });
		java.awt.TextField f = new java.awt.TextField();
		char[] keys = { '7', '\b', 'x' };
		for (int i = 0; i < keys.length; i++) {
			java.awt.event.KeyEvent e = new java.awt.event.KeyEvent(f, java.awt.event.KeyEvent.KEY_TYPED, 0, 0,
					java.awt.event.KeyEvent.VK_UNDEFINED, keys[i]);
			digits.keyTyped(e);
			// Only 'x' is consumed; the digit and the backspace pass through.
			assertEquals("key " + (int)keys[i], keys[i] == 'x', e.isConsumed());
		}
	}

	@Test
	public void sizesAndTotalAreInRoundedThousands() {
		// Byte sizes are Trash 12499, Sent 12500 and In Box 0.
		MessageWinTest.loadSystemFolders(12499, 12500, 0);
		Folders.folderList.addElement(new Folder(new BMFolderSummary("5,4,\"Work\",2560000", 3)));
		FoldersWin w = new FoldersWin(null);
		try {
			w.refresh();
			// rows: In Box, Sent, Trash, then the user folders
			assertEquals("0K", w.folders.getCellText(0, 2));
			// 12500 rounds up to 13K, and 12499 rounds down to 12K.
			assertEquals("13K", w.folders.getCellText(1, 2));
			assertEquals("12K", w.folders.getCellText(2, 2));
			assertEquals("2560K", w.folders.getCellText(3, 2));
			// 10 is the sum of the second fields, 1 + 2 + 3 + 4. The bytes add up to 0 + 12500 +
			// 12499 + 2560000 = 2584999, shown as 2585K.
			assertEquals("Total: 10  2585K", w.total.getText());
		} finally {
			w.dispose();
		}
	}

	@Test
	public void newFolderWithTheExpirationLeftEmptyWaitsForANumber() throws Exception {
		final FoldersWin w = new FoldersWin(null);
		// on the event thread, as the button runs it: the dialog waits there, so its buttons act once it waits
		EventQueue.invokeLater(new Runnable() {
			public void run() { w.actionPerformed(new ActionEvent(w.newFolder, ActionEvent.ACTION_PERFORMED, "")); }
		});
		final Dialog d = showing("createFolder");
		// Component 1 holds the fields and component 2 the buttons, with Cancel at 0 and OK at 1.
		final Container fields = (Container)d.getComponent(1), buttons = (Container)d.getComponent(2);
		try {
			// typed on the event thread, as the program takes typing, in the same step as OK
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					((TextField)MessageWinTest.find(d, TextField.class)).setText("Projects");
					((TextField)MessageWinTest.find(fields, TextField.class)).setText("");
					((ActionListener)d).actionPerformed(new ActionEvent(buttons.getComponent(1), ActionEvent.ACTION_PERFORMED, ""));	// OK
				}
			});
			// Still showing, because OK with the empty field did not close it.
			assertTrue(d.isShowing());
		} finally {
			press(d, buttons.getComponent(0));	// Cancel
			// Waits for the action that showed the dialog to return before the window is disposed.
			returned();
			w.dispose();
		}
	}

	@Test
	public void theFoldersMenuFindsARenamedFolderAndANewOneNamedWithQuotes() throws Exception {
		MailServer server = new MailServer(new Users(Users.DEFAULT_FILE), 2151);
		server.start();
		final ToolBar tb = new ToolBar();
		try {
			InBoxTest.signOn("1003", "bob3");
			MessageWinTest.loadSystemFolders(0, 0, 0);
			String[] names = { "Apples", "Bananas" };
			// Each summary is built from the id DefineFolder returns, with 0 for the other
			// numbers.
			for (int i = 0; i < names.length; i++)
				Folders.folderList.insertElement(new Folder(new BMFolderSummary(
						BMStatics.bm.DefineFolder(names[i]) + ",0,\"" + names[i] + "\",0", 3)));
			tb.refreshFolderMenu();
			tb.folders.refresh();
			enterName(new Runnable() {
				public void run() { tb.folders.rename_ActionPerformed(3); }	// the row of Apples
			}, "renameFolder", "Zebra");
			// The menu is in name order: Bananas, then the renamed Zebra.
			assertEquals("Bananas", tb.FolderMenu.getItem(0).getLabel());
			assertEquals("Zebra", tb.FolderMenu.getItem(1).getLabel());
			// The renamed folder keeps its place in the list.
			assertEquals("Zebra", ((Folder)Folders.folderList.elementAt(3)).getTitle());

			enterName(new Runnable() {
				public void run() { tb.folders.actionPerformed(new ActionEvent(tb.folders.newFolder, ActionEvent.ACTION_PERFORMED, "")); }
			}, "createFolder", "a\"\"b");
			Folder folder = (Folder)Folders.folderList.elementAt(5);	// last, and first in the menu
			assertEquals("a\"\"b", folder.name);
			tb.actionPerformed(new ActionEvent(tb.FolderMenu, ActionEvent.ACTION_PERFORMED, tb.FolderMenu.getItem(0).getLabel()));
			assertTrue(folder.isShowing());
			folder.dispose();
		} finally {
			tb.dispose();
			BMStatics.bm.disconnect();
			server.close();
		}
	}

	/** the name typed into the dialog that the action opens, then Enter; the action runs on the event thread, as its menu runs it, and so do the typing and Enter */
	static void enterName(Runnable action, String dialog, final String text) throws Exception {
		// invokeLater, because the dialog is modal and the action does not return until it closes.
		EventQueue.invokeLater(action);
		final Dialog d = showing(dialog);
		final TextField name = (TextField)MessageWinTest.find(d, TextField.class);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				name.setText(text);
				((ActionListener)d).actionPerformed(new ActionEvent(name, ActionEvent.ACTION_PERFORMED, ""));
			}
		});
		returned();
	}

	/** until the action that showed the dialog has returned: it comes back on the event thread before what is queued after */
	static void returned() throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			// An empty task; once it has run, everything queued before it has run too.
			public void run() { }
		});
	}

	/** the dialog of the named class once it shows */
	static Dialog showing(String type) throws InterruptedException {
		// At most 100 looks, 50 ms apart, which is about 5 seconds. endsWith also matches nested
		// class names after the $.
		for (int n = 0; n < 100; n++, Thread.sleep(50)) {
			Window[] ws = Window.getWindows();
			for (int i = 0; i < ws.length; i++)
				if (ws[i].isShowing() && ws[i].getClass().getName().endsWith(type))
					return (Dialog)ws[i];
		}
		throw new AssertionError(type + " not shown");
	}

	/** an action from the source, on the event thread */
	static void press(final Dialog d, final Object source) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				((ActionListener)d).actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
			}
		});
	}
}
