package talroDex;

import java.util.Vector;

/**
 *  Defines a Vector that keeps a sorting order with every insert and change. Sorting is by a QuickSort algorithm.
 *  Sorting is in ascending or descending order on the basis of a comparison.
 */

public class sortedVector extends Vector
{
	/**  the comparison object
	 */
	private Comparator compare;

	/** true=descending, false=ascending
	 */
	private boolean descending = true;

	/**  The index of the first element to be sorted. Elements before this index are ignored.
	 */
	private int firstSortedIndex;

	/**
	 * Constructs a sortedVector with the index of the first sorted element.
	 * @param	initialCapacity	  The initial amount of storage to set aside for the items.
	 * @param	capacityIncrement The amount used to expand storage.
	 * @param	firstSorted		  The index of the first element to participate in the sort
	 */
	public sortedVector(int initialCapacity, int capacityIncrement, int firstSorted)
	{
		super(initialCapacity, capacityIncrement);
		this.firstSortedIndex = firstSorted;
	}

	/**
	 * Constructs a sortedVector with a comparison object.
	 * @param	initialCapacity	  The initial amount of storage to set aside for the items.
	 * @param	capacityIncrement The amount used to expand storage.
	 * @param	comparison		  The comparison object which defines the sorting order
	 */
	public sortedVector(int initialCapacity, int capacityIncrement, Comparator comparison)
	{
		super(initialCapacity, capacityIncrement);
		this.compare = comparison;
	}

	/**
	 * Add an element into the vector at the proper index according to the defined sort order.
	 * @param	aValue	 The object to add to the vector.
	 * @returns The index that it was inserted at.
	 */
	public final synchronized int insertElement(final Object aValue)
	{
		// find insertion point
		int index = firstSortedIndex;

		while (index < elementCount)
		{
			// Scans from firstSortedIndex for the first element the new value should precede.
			// Equal elements stop the scan in ascending order only. Linear cost per insert.
			if (!(compare.isGreater(aValue, elementData[index]) ^ descending))
				break;
			index += 1;
		}

		// make room for insertion
		ensureCapacity(elementCount + 1);
		// Shifts the tail one slot right after capacity is ensured, so slot index is free for the new
		// value.
		System.arraycopy(elementData, index, elementData, index + 1, elementCount - index);
		elementData[index] = aValue;
		elementCount += 1;

		return index;
	}

	/**
	 * Insertion sort of the index range given
	 */
	private final synchronized void InsertionSort(int low, int high)
	{
		for (int i = low + 1; i < high; i += 1)
		{
			Object key = elementData[i];
			int j = i;
			// Ordering follows descending by XOR-ing the comparison result, so one comparison
			// serves both orders.
			while ((j > low) && (compare.isGreater(elementData[j-1], key) ^ descending))
			{
				elementData[j] = elementData[j-1];
				j -= 1;
			}
			elementData[j] = key;
		}
	}

	/**
	 * Recursive Quick Sort of the index range given
	 */
	private final synchronized void QuickSort(int leftIndex, int rightIndex)
	{
		// Ranges of fewer than 13 elements go to insertion sort. high is exclusive there, so
		// rightIndex + 1 is passed.
		if (leftIndex + 12 > rightIndex)
		{
			InsertionSort(leftIndex, rightIndex + 1);
		}
		else
		{
			// middle element is the pivot point of sort
			int centerIndex = (leftIndex + rightIndex) / 2;
			// Median-of-three: after the three swaps, left <= center <= right in the current
			// order, and these act as sentinels for the scans below.
			Object tmp;
			// sort them if they need to be
			if (compare.isGreater(elementData[leftIndex], elementData[centerIndex]) ^ descending)
			{
				tmp = elementData[centerIndex];
				elementData[centerIndex] = elementData[leftIndex];
				elementData[leftIndex] = tmp;
			}
			if (compare.isGreater(elementData[leftIndex], elementData[rightIndex]) ^ descending)
			{
				tmp = elementData[rightIndex];
				elementData[rightIndex] = elementData[leftIndex];
				elementData[leftIndex] = tmp;
			}
			if (compare.isGreater(elementData[centerIndex], elementData[rightIndex]) ^ descending)
			{
				tmp = elementData[rightIndex];
				elementData[rightIndex] = elementData[centerIndex];
				elementData[centerIndex] = tmp;
			}

			// The pivot is parked at rightIndex - 1. The scans then run only between the
			// sentinels.
			int j = rightIndex - 1;
			Object pivotPoint = elementData[centerIndex];
			tmp = elementData[j];
			elementData[j] = elementData[centerIndex];
			elementData[centerIndex] = tmp;
			int i = leftIndex;
			while (true)
			{
				// find bigger. Both scans stop at elements equal to the pivot in either order, so
				// equal keys are swapped across and the partitions stay even.
				while (++i < rightIndex && (descending ? compare.isGreater(elementData[i], pivotPoint) : compare.isGreater(pivotPoint, elementData[i])))
					;
				// find lesser
				while (--j > leftIndex && (descending ? compare.isGreater(pivotPoint, elementData[j]) : compare.isGreater(elementData[j], pivotPoint)))
					;
				if (i >= j)
					break;
				// they must need to be swapped
				tmp = elementData[j];
				elementData[j] = elementData[i];
				elementData[i] = tmp;
			}
			// The pivot is put back at its final slot i. Each recursive call excludes i.
			tmp = elementData[rightIndex-1];
			elementData[rightIndex-1] = elementData[i];
			elementData[i] = tmp;

			// recurse
			this.QuickSort(leftIndex, i - 1);
			this.QuickSort(i + 1, rightIndex);
		}
	}

	/**
	 *  Threadsafe wrapper for QuickSort method.
	 */
	public final synchronized void sort()
	{
		// With fewer than two sortable elements, the range is empty and insertion sort does
		// nothing.
		this.QuickSort(firstSortedIndex, elementCount - 1);
	}

	/**
	 *  Reverse the list order
	 */
	public final synchronized void reverse()
	{
		// The flag is flipped and the elements are mirrored, so the list stays sorted under the
		// new order without re-sorting.
		descending = !descending;
		// reverse the order anyways
		final int max = elementCount;
		// make sure reverse array is same size
		Object[] tmp = new Object[elementData.length];
		// keep the non-participating members at the top
		for (int i = 0; i < firstSortedIndex && i < max; i++)
		{
			tmp[i] = elementData[i];
		}
		// reverse list, minus non-participating members at the top
		for (int i = firstSortedIndex; i < max; i++)
		{
			tmp[i] = elementData[max - 1 - (i - firstSortedIndex)];
		}
		elementData = tmp;
	}

	/**
	 *  Set the member comparison object.
	 */
	public void setComparator(Comparator compare)
	{
		this.compare = compare;
	}

	/**
	 *  Set descending or ascending order property.
	 *  @param	value	True=descending, false=ascending.
	 */
	public final synchronized void setDescending(boolean value)
	{
		descending = value;
	}

	/**
	 *  Get descending or ascending order property
	 */
	public final synchronized boolean getDescending()
	{
		return descending;
	}
}
