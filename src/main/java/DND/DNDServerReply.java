package DND;

/**
   * class to hold reply text and reply code
   *
   */

public class DNDServerReply {
	public int code;
	public String text;

	DNDServerReply (String reply) {
		// Expects a three-digit code, one separator, then text: "220 ready" gives 220 and "ready".
		code=Integer.parseInt(reply.substring(0,3));
		text = reply.substring(4);
	}

	DNDServerReply (int returnCode, String returnText) {
		code = returnCode;
		text = new String(returnText);
	}
}
