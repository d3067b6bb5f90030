package DND;

/**
   * returns field info
   */

public class DNDFieldInfoReply {
	public int code;
	public String text;
	public DNDFieldInfo [] fields;

	DNDFieldInfoReply (int returnCode, String returnText, DNDFieldInfo [] f) {
		code = returnCode;
		text = returnText;
		fields = f;
	}
}
