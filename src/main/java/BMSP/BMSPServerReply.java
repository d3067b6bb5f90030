package BMSP;

/* BMSPServerReply
 *
 * One reply line of the mail server: two digits of status code, one flag
 * character ('*' while new mail or notices wait for the user, else a space) and
 * the text of the reply.
 */

public class BMSPServerReply {

	public int code;
	public String text;
	public boolean newInfo;

	public BMSPServerReply(String line) {
		// e.g. "12*hello" gives code 12, newInfo true and text "hello".
		code = Integer.parseInt(line.substring(0, 2));
		newInfo = (line.length() > 2 && line.charAt(2) == '*');
		text = (line.length() > 3) ? line.substring(3) : "";
	}
}
