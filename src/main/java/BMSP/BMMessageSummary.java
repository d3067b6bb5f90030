package BMSP;

import java.util.Vector;

/* BMMessageSummary
 *
 * The summary of one message as the server sends it (FSUM, MSUM):
 *   id,status,month/day/year,hour:minute,length,"sender","subject","first recipient"
 * status is 1 for unread and 2 for read; doubled quotes in a quoted field stand
 * for one quote.
 */

public class BMMessageSummary {

	public long messageNumber;
	public int readStatus;
	public String sender, subject, firstRecipient;
	public int deliveryMonth, deliveryDay, deliveryYear, deliveryHour, deliveryMinute;
	public long messageLength;

	public BMMessageSummary(String text) {
		Vector f = fields(text);
		// Fewer than 8 fields are rejected, and fields past the eighth are ignored.
		if (f.size() < 8)
			throw new IllegalArgumentException("Bad message summary: " + text);
		messageNumber = Long.parseLong(((String) f.elementAt(0)).trim());
		readStatus = Integer.parseInt(((String) f.elementAt(1)).trim());
		String date = ((String) f.elementAt(2)).trim();
		// month/day/year, split at the two slashes. The year is kept as written.
		int a = date.indexOf('/'), b = date.indexOf('/', a + 1);
		deliveryMonth = Integer.parseInt(date.substring(0, a));
		deliveryDay = Integer.parseInt(date.substring(a + 1, b));
		deliveryYear = Integer.parseInt(date.substring(b + 1));
		String time = ((String) f.elementAt(3)).trim();
		// hour:minute, split at the colon.
		a = time.indexOf(':');
		deliveryHour = Integer.parseInt(time.substring(0, a));
		deliveryMinute = Integer.parseInt(time.substring(a + 1));
		messageLength = Long.parseLong(((String) f.elementAt(4)).trim());
		// Quoted fields keep their inner spaces, unlike the trimmed numeric fields.
		sender = (String) f.elementAt(5);
		subject = (String) f.elementAt(6);
		firstRecipient = (String) f.elementAt(7);
	}

	/** A copy of src under another message id. */
	public BMMessageSummary(BMMessageSummary src, long newId) {
		// The strings are shared with src. Everything but the id is the same.
		messageNumber = newId;
		readStatus = src.readStatus;
		sender = src.sender;
		subject = src.subject;
		firstRecipient = src.firstRecipient;
		deliveryMonth = src.deliveryMonth;
		deliveryDay = src.deliveryDay;
		deliveryYear = src.deliveryYear;
		deliveryHour = src.deliveryHour;
		deliveryMinute = src.deliveryMinute;
		messageLength = src.messageLength;
	}

	// split at the commas outside quotes; quoted fields lose their quotes
	private static Vector fields(String text) {
		Vector v = new Vector(8);
		StringBuffer cur = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"') {
					// A doubled quote inside quotes is one quote: "a""b" gives a"b.
					if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
						cur.append('"');
						i++;
					} else
						quoted = false;
				} else
					cur.append(c);
			} else if (c == '"')
				quoted = true;
			else if (c == ',') {
				v.addElement(cur.toString());
				cur = new StringBuffer();
			} else
				cur.append(c);
		}
		// The last field has no comma after it. Empty text gives one empty field.
		v.addElement(cur.toString());
		return v;
	}
}
