/*
 * Checks two Matrix rules. A second addElement for an occupied cell throws
 * IllegalArgumentException and keeps the first value. removeRow(0) shifts the later rows up by
 * one, even past an empty row, and elements then enumerates the new layout.
 */
package talroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MatrixTest {

	@Test
	public void aSecondElementForACellIsRefused() {
		Matrix m = new Matrix();
		m.addElement(0, 2, "a");
		try {
			m.addElement(0, 2, "b");
			fail("a second element for row 0, column 2 was taken");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("a", m.elementAt(0, 2));
	}

	@Test
	public void removingRowZeroBeforeAnEmptyRowMovesTheLaterRowsUpByOne() {
		Matrix m = new Matrix();
		m.addElement(0, 0, "zero");
		m.addElement(3, 0, "three");
		m.removeRow(0);
		m.addElement(0, 0, "new zero");
		assertEquals("new zero", m.elementAt(0, 0));
		// "three" was added at row 3; once row 0 is removed, it sits at row 2.
		assertEquals("three", m.elementAt(2, 0));
		MatrixEnumeration e = m.elements();
		assertEquals("new zero", e.nextElement());
		assertEquals("three", e.nextElement());
	}
}
