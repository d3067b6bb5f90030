package DND;

/**
   * returns value from a DND Lookup(), Validate(), GetGroup()
   */

public class DNDLookupReply {
	public int code;
	public String text;
	/**
	 * The constructor always replaces this. Lookup passes null for 520.
	 */
	public String[][] values = new String[][] { new String[0], new String[0] };

	DNDLookupReply(int returnCode, String returnText, String[][] returnValues) {
		code = returnCode;
		text = returnText;
		values = returnValues;
	}
}
