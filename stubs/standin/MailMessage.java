/*
 * Stand-in (part of the mail stand-in server, MailServer): one stored message. It keeps the
 * message text (characters 0-255, CR line ends) and computes from it the summary line of FSUM and
 * MSUM, the header of HEAD, the body of TEXT and the MIME catalog of MCAT.
 *
 * The catalog lists each part's header lines prefixed by its nesting level, the lines of its
 * sub-parts one level deeper, then "<level> X-Part-Bounds: <offset> <length>". Offsets count from
 * the start of the text; the top part's bounds cover its body, a sub-part's bounds its header
 * lines and body (the client skips the header lines itself).
 */
package standin;

import java.util.Calendar;
import java.util.Vector;

class MailMessage
{
	long id;
	String text;
	int status;            // 1 unread, 2 read
	long date;             // delivery time
	String receiptTo;      // uid of a sender who asked for a return receipt, until first read

	MailMessage(long id, String text, long date, int status)
	{
		this.id = id;
		this.text = text;
		this.date = date;
		this.status = status;
	}

	MailMessage copy(long newId)
	{
		return new MailMessage(newId, text, date, status);
	}

	/** Index just past the header lines (the blank line that follows them is not included). */
	int headerEnd()
	{
		return headerBounds(text, 0, text.length())[0];
	}

	/** Index of the first character of the body. */
	int bodyStart()
	{
		return headerBounds(text, 0, text.length())[1];
	}

	/** The unfolded value of the first top-level header with this name, or null. */
	String header(String name)
	{
		return headerValue(headerLines(text, 0, headerEnd()), name);
	}

	/** id,status,month/day/year,hour:minute,length,"sender","subject","first recipient" */
	String summary()
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		int minute = c.get(Calendar.MINUTE);
		String subject = header("Subject");
		return new StringBuffer().append(id).append(',').append(status).append(',')
			.append(c.get(Calendar.MONTH) + 1).append('/').append(c.get(Calendar.DAY_OF_MONTH)).append('/')
			.append(c.get(Calendar.YEAR)).append(',').append(c.get(Calendar.HOUR_OF_DAY)).append(':')
			.append(minute < 10 ? "0" : "").append(minute).append(',').append(text.length()).append(',')
			.append(quote(displayName(header("From")))).append(',')
			.append(quote(subject == null ? "" : subject)).append(',')
			.append(quote(displayName(firstAddress(header("To"))))).toString();
	}

	/** The MCAT lines. */
	Vector catalog()
	{
		Vector lines = new Vector();
		part(0, text.length(), 1, 0, lines, new Vector());
		return lines;
	}

	/**
	 * Each part as {offset, length, cut start, cut end}: offset and length as the catalog gives
	 * them, and the span that removing the part takes out of the text (for a sub-part its
	 * boundary line too, so no empty part is left behind).
	 */
	Vector parts()
	{
		Vector parts = new Vector();
		part(0, text.length(), 1, 0, new Vector(), parts);
		return parts;
	}

	private void part(int start, int end, int level, int cutStart, Vector lines, Vector parts)
	{
		int[] b = headerBounds(text, start, end);
		Vector hdr = headerLines(text, start, b[0]);
		for (int i = 0; i < hdr.size(); i++)
			lines.addElement(level + " " + hdr.elementAt(i));
		String type = headerValue(hdr, "Content-Type");
		String boundary = (type != null && type.toLowerCase().startsWith("multipart/")) ? parameter(type, "boundary") : null;
		if (boundary != null && boundary.length() > 0) {
			String delimiter = "--" + boundary;
			int p = b[1], partStart = -1, partCut = 0;
			while (p < end) {
				int e = lineEnd(text, p, end);
				String line = text.substring(p, e).trim();
				if (line.equals(delimiter) || line.equals(delimiter + "--")) {
					if (partStart >= 0)
						part(partStart, Math.max(partStart, terminatorBefore(p, b[1])), level + 1, partCut, lines, parts);
					partCut = terminatorBefore(p, start);
					partStart = line.equals(delimiter) ? nextLine(text, e, end) : -1;
					if (partStart < 0)
						break;
				}
				p = nextLine(text, e, end);
			}
			// after a last boundary with no closing "--", anything but blank lines is one more part
			if (partStart >= 0 && text.substring(partStart, end).trim().length() > 0)
				part(partStart, end, level + 1, partCut, lines, parts);
		}
		int offset = (level == 1) ? b[1] : start;
		lines.addElement(level + " X-Part-Bounds: " + offset + " " + (end - offset));
		parts.addElement(new int[] { offset, end - offset, (level == 1) ? b[1] : cutStart, end });
	}

	// the start of the line end in front of position p (not before floor)
	private int terminatorBefore(int p, int floor)
	{
		if (p - 2 >= floor && text.charAt(p - 1) == '\n' && text.charAt(p - 2) == '\r')
			return p - 2;
		if (p - 1 >= floor && (text.charAt(p - 1) == '\r' || text.charAt(p - 1) == '\n'))
			return p - 1;
		return p;
	}

	/** {end of the header lines, start of the body} of the part text[start, end). */
	static int[] headerBounds(String t, int start, int end)
	{
		int p = start;
		while (p < end) {
			int e = lineEnd(t, p, end);
			if (e == p)
				return new int[] { p, nextLine(t, e, end) };
			boolean continued = (t.charAt(p) == ' ' || t.charAt(p) == '\t') && p > start;
			if (!continued && !isHeaderLine(t.substring(p, e)))
				return new int[] { p, p };
			p = nextLine(t, e, end);
		}
		return new int[] { end, end };
	}

	static boolean isHeaderLine(String line)
	{
		int colon = line.indexOf(':');
		if (colon <= 0)
			return false;
		for (int i = 0; i < colon; i++)
			if (line.charAt(i) <= ' ' || line.charAt(i) > '~')
				return false;
		return true;
	}

	static Vector headerLines(String t, int start, int end)
	{
		Vector v = new Vector();
		int p = start;
		while (p < end) {
			int e = lineEnd(t, p, end);
			v.addElement(t.substring(p, e));
			p = nextLine(t, e, end);
		}
		return v;
	}

	static String headerValue(Vector lines, String name)
	{
		String key = name.toLowerCase() + ":";
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (line.toLowerCase().startsWith(key)) {
				StringBuffer v = new StringBuffer(line.substring(key.length()).trim());
				for (int j = i + 1; j < lines.size(); j++) {
					String next = (String) lines.elementAt(j);
					if (next.length() == 0 || (next.charAt(0) != ' ' && next.charAt(0) != '\t'))
						break;
					v.append(' ').append(next.trim());
				}
				return v.toString();
			}
		}
		return null;
	}

	static String parameter(String value, String name)
	{
		int i = value.toLowerCase().indexOf(name.toLowerCase() + "=");
		if (i < 0)
			return null;
		String v = value.substring(i + name.length() + 1);
		if (v.startsWith("\"")) {
			int q = v.indexOf('"', 1);
			return (q < 0) ? v.substring(1) : v.substring(1, q);
		}
		int semi = v.indexOf(';');
		return ((semi < 0) ? v : v.substring(0, semi)).trim();
	}

	static int lineEnd(String t, int p, int end)
	{
		while (p < end && t.charAt(p) != '\r' && t.charAt(p) != '\n')
			p++;
		return p;
	}

	static int nextLine(String t, int e, int end)
	{
		if (e < end && t.charAt(e) == '\r') {
			e++;
			if (e < end && t.charAt(e) == '\n')
				e++;
		} else if (e < end && t.charAt(e) == '\n')
			e++;
		return e;
	}

	/** "Name <address>" -> Name, "<address>" or "address" -> address, "group:;" -> group. */
	static String displayName(String address)
	{
		if (address == null)
			return "";
		String a = address.trim();
		int lt = a.indexOf('<');
		if (lt > 0)
			a = a.substring(0, lt).trim();
		else if (lt == 0)
			a = a.substring(1, a.indexOf('>') > 0 ? a.indexOf('>') : a.length());
		if (a.endsWith(":;"))
			a = a.substring(0, a.length() - 2);
		if (a.length() > 1 && a.startsWith("\"") && a.endsWith("\""))
			a = a.substring(1, a.length() - 1);
		return a.trim();
	}

	/** The first address of an address list. */
	static String firstAddress(String list)
	{
		if (list == null)
			return null;
		boolean quoted = false;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (c == ',' && !quoted)
				return list.substring(0, i);
		}
		return list;
	}

	static String quote(String s)
	{
		StringBuffer b = new StringBuffer("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"')
				b.append('"');
			b.append(c);
		}
		return b.append('"').toString();
	}
}
