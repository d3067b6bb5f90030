package BELTETEC;

/**
 * A reply from the bulletin server: a three-digit code, a space and text, e.g. "211 3 1 3 name".
 */
public class BELTETECServerReply
{
    public int code;
    public String text;

    public BELTETECServerReply(String inReply)
    {
	code = Integer.parseInt(inReply.substring(0,3));
	// Three digits and a space come first, so a reply of length 3 or 4 leaves text empty.
	text = (inReply.length() > 4) ? inReply.substring(4) : "";
    }
}
