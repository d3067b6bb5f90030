/*
 * Carries a FIELDS result: the final reply code and text, plus the parsed field descriptions.
 */
package DND;

/**
   * returns field info
   */

public class DNDFieldInfoReply {
	/**
	 * Zero when the server's last reply was OKDONE; otherwise that last reply's code.
	 */
	public int code;
	public String text;
	/**
	 * DNDConnection sizes this from the OKNFIELDS count, or leaves it empty if no count line
	 * arrives.
	 */
	public DNDFieldInfo [] fields;

	DNDFieldInfoReply (int returnCode, String returnText, DNDFieldInfo [] returnFields) {
		code = returnCode;
		text = returnText;
		fields = returnFields;
	}
}
