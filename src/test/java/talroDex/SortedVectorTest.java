/*
 * Sorts 2000 Integers in descending order while the comparator counts its calls. The multiples of
 * ten keep their value, 200 of them, and the other 1800 all equal 7. The test checks both the
 * order and the number of comparisons.
 */
package talroDex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SortedVectorTest {

	/** A descending sort on a key most elements share, as a bulletin sorted by author. */
	@Test
	public void descendingSortOfManyEqualKeysIsOrderedInFewComparisons() {
		final int[] comparisons = new int[1];
		sortedVector v = new sortedVector(2000, 3, new Comparator() {
			public boolean isGreater(Object a, Object b) {
				comparisons[0]++;
				return ((Integer) a).intValue() > ((Integer) b).intValue();
			}
		});
		for (int i = 0; i < 2000; i++)
			v.addElement(Integer.valueOf(i % 10 == 0 ? i : 7));
		v.setDescending(true);
		v.sort();
		for (int i = 1; i < v.size(); i++)
			assertTrue("at " + i, ((Integer) v.elementAt(i - 1)).intValue() >= ((Integer) v.elementAt(i)).intValue());
		// A sort comparing every pair would make about 2 million comparisons.
		assertTrue("comparisons: " + comparisons[0], comparisons[0] < 200000);
	}
}
