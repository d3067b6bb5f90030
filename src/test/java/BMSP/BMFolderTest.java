/*
 * Checks that setSorting(5) orders a folder by its subjects as decoded. Raw, message 2's subject
 * starts with "=", which sorts before "A" and would come first; decoded, it begins "Gr" and falls
 * between "Apples" and "Zebra crossing".
 */
package BMSP;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A folder's list as View › by Subject orders it. */
public class BMFolderTest {

	@Test
	public void subjectsAreSortedAsTheyAreShownDecoded() {
		BMFolder folder = new BMFolder(new BMFolderSummary("2,0,\"In Box\",0", 2));
		folder.insert(new BMMessageSummary[] {
			new BMMessageSummary("1,1,12/12/2026,14:00,100,\"Bob\",\"Zebra crossing\",\"Alice\""),
			new BMMessageSummary("2,1,12/12/2026,14:01,100,\"Bob\",\"=?ISO-8859-1?Q?Gr=FC=DFe?=\",\"Alice\""),
			new BMMessageSummary("3,1,12/12/2026,14:02,100,\"Bob\",\"Apples\",\"Alice\"") });
		folder.setSorting(5);
		// Expected order is 3, 2, 1: Apples, then the decoded subject, then Zebra crossing.
		assertEquals(3, folder.select(0).messageNumber);
		assertEquals(2, folder.select(1).messageNumber);
		assertEquals(1, folder.select(2).messageNumber);
	}
}
