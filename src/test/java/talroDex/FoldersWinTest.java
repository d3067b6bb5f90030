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
