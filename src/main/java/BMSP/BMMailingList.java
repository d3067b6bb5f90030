package BMSP;

/* BMMailingList
 *
 * One mailing list as the server lists it (LSTS). A personal list's line begins
 * with a field of fixed width (the number of members, right-aligned) before the
 * list name; a group list's line is the list name alone. A line that names no
 * list leaves name null.
 */

public class BMMailingList {

	public String name;

	/** A personal list: the name follows a field of width characters. */
	public BMMailingList(String text, int width) {
		// e.g. width 4 and "  12 Friends" give "Friends". A line no longer than width gives null.
		name = (text.length() > width) ? text.substring(width).trim() : null;
		// A line with only the count field also names no list.
		if (name != null && name.length() == 0)
			name = null;
	}

	/** A group list: the line is the name. */
	public BMMailingList(String text) {
		name = text.trim();
		if (name.length() == 0)
			name = null;
	}
}
