/*
 * Stand-in for the bulletin server (see BulletinServer): one article of a topic, its header
 * lines and body lines as posted.
 */
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

class BulletinArticle
{
	/** How long an article posted without an Expires header is kept: the client's default. */
	static final long DEFAULT_LIFE = 5 * BulletinServer.DAY;

	int number;
	Vector header; // "Name: value" lines
	Vector body;
	Date date, expires;

	/**
	 * @param header the header lines; Message-ID and Date are added when missing.
	 * @throws ParseException when the Date or Expires header cannot be read.
	 */
	BulletinArticle(int number, String topic, Vector header, Vector body, Date arrival)
		throws ParseException
	{
		this.number = number;
		this.header = header;
		this.body = body;
		if (get("Message-ID") == null)
			header.addElement("Message-ID: <" + number + "." + topic + "@bulletins.localhost>");
		if (get("Date") == null)
			header.addElement("Date: " + format(arrival));
		date = parse(get("Date"));
		String exp = get("Expires");
		expires = exp == null ? new Date(arrival.getTime() + DEFAULT_LIFE) : parse(exp);
	}

	/** The value of a header, or null when the article has none. */
	String get(String name)
	{
		for (int i = 0; i < header.size(); i++) {
			String line = (String) header.elementAt(i);
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
				return line.substring(name.length() + 1).trim();
		}
		return null;
	}

	boolean expired(Date now)
	{
		return !expires.after(now);
	}

	/**
	 * The overview line: number, subject, from, date, message-id, references, bytes, lines, then
	 * "Expires: date".
	 */
	String overview()
	{
		int bytes = 0;
		for (int i = 0; i < body.size(); i++) bytes += ((String) body.elementAt(i)).length() + 2;
		return number + "\t" + field("Subject") + "\t" + field("From") + "\t" + format(date) + "\t"
			+ field("Message-ID") + "\t" + field("References") + "\t" + bytes + "\t" + body.size()
			+ "\tExpires: " + format(expires);
	}

	private String field(String name)
	{
		String value = get(name);
		return value == null ? "" : value.replace('\t', ' ');
	}

	/** Dates go out in one form: "EEE, dd MMM yyyy HH:mm:ss z", in English and GMT. */
	static String format(Date date)
	{
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(date);
	}

	/** Reads a header date, in English with hours 00-23, as the client writes Date and Expires. */
	static Date parse(String value) throws ParseException
	{
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(value);
	}
}
