package talroDex;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import BMSP.BMFolderSummary;

/**
 * The Folders window's size column (K of 1000 bytes, rounded) and its total in the same unit.
 */
public class FoldersWinTest {

	@After
	public void clearFolders() {
		Folders.folderList.removeAllElements();
	}

	@Test
	public void expiryFieldTakesDigitsAndBackspaceOnly() throws Exception {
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
			assertEquals("key " + (int)keys[i], keys[i] == 'x', e.isConsumed());
		}
	}

	@Test
	public void sizesAndTotalAreInRoundedThousands() {
		MessageWinTest.loadSystemFolders(12499, 12500, 0);
		Folders.folderList.addElement(new Folder(new BMFolderSummary("5,4,\"Work\",2560000", 3)));
		FoldersWin w = new FoldersWin(null);
		try {
			w.refresh();
			// rows: In Box, Sent, Trash, then the user folders
			assertEquals("0K", w.folders.getCellText(0, 2));
			assertEquals("13K", w.folders.getCellText(1, 2));
			assertEquals("12K", w.folders.getCellText(2, 2));
			assertEquals("2560K", w.folders.getCellText(3, 2));
			assertEquals("Total: 10  2585K", w.total.getText());
		} finally {
			w.dispose();
		}
	}
}
