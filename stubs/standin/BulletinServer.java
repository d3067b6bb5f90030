/*
 * Stand-in for the bulletin (news) server, for running and testing the client here. It speaks
 * NNTP as BELTETEC.BMBConnection uses it, port 119 unless another is given, with the shared user
 * table (Users) for logging in, and keeps topics, articles, subscriptions and read state in
 * memory while it runs. A few topics and articles are made at start.
 *
 * Replies: a three digit code, a space, text; multi-line replies end with a "." line, and a line
 * starting with "." is sent with the dot doubled. Commands end in CRLF.
 *   AUTHINFO USER <uid>, AUTHINFO PASS <password>   381, then 281 accepted, 481 refused,
 *                                  023 the user is signed on from another place
 *   GROUP <name>                   211 <count> <first> <last> <name>; 411 no such topic
 *   XOVER [first[-[last]]]         224, overview lines of the current topic (number, subject,
 *                                  from, date, message-id, references, bytes, lines, "Expires: date")
 *   ARTICLE <number>               220, header, blank line, body; 423 no such article
 *   POST                           340, then the article up to "."; 240 posted, 441 refused
 *   DATE                           111 yyyyMMddHHmmss (GMT)
 *   XTOPICS                        215, one record a topic: name,"title",Y|N subscribed,Y|N may
 *                                  post,first-last,lastSeen,"clientInfo"
 *   XNEWBULLS                      215, the records of subscribed topics with articles above lastSeen
 *   XABOUT <name>                  215, the topic's description
 *   XSUBSCRIBE / XUNSUBSCRIBE <name>          290
 *   XREADSTATE <name> <lastSeen> [clientInfo] 290
 *   QUIT                           205
 * All but AUTHINFO, DATE and QUIT need a login (480). Expired articles are left out of every
 * answer; an article posted without Expires is kept five days; a past expiration is refused.
 * Staff (DEPTCLASS) may post to the announcements, everyone to the other topics.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class BulletinServer extends StandInServer
{
	public static final int DEFAULT_PORT = 119;
	static final long DAY = 24L * 60 * 60 * 1000;

	private Vector topics = new Vector();
	/** uid -> the socket of the session the user is logged in on */
	private Hashtable sessions = new Hashtable();

	public BulletinServer(Users users, int port) throws IOException
	{
		super("BulletinServer:" + port, users, port);
		seed();
	}

	/** The topics and articles the server starts with; every user monitors the announcements. */
	private void seed()
	{
		Vector staff = new Vector(), uids = users.uids();
		for (int i = 0; i < uids.size(); i++)
			if ("Staff".equalsIgnoreCase(users.get((String) uids.elementAt(i), "DEPTCLASS")))
				staff.addElement(uids.elementAt(i));
		BulletinTopic announce = new BulletinTopic("campus.announce", "Campus Announcements",
			"Notices from the college offices: closings, deadlines and changes of hours.\nOnly staff may post here.", staff);
		announce.subscribers = (Vector) uids.clone();
		BulletinTopic events = new BulletinTopic("campus.events", "Events",
			"Talks, club meetings, concerts and films open to everyone on campus.", null);
		BulletinTopic forsale = new BulletinTopic("campus.forsale", "For Sale",
			"Things for sale or wanted. Give a price and a way to reach you.", null);
		BulletinTopic lost = new BulletinTopic("campus.lostfound", "Lost and Found",
			"Things lost and found on campus.", null);
		topics.addElement(announce);
		topics.addElement(events);
		topics.addElement(forsale);
		topics.addElement(lost);
		long now = System.currentTimeMillis();
		seed(announce, "1001", "Library hours over the break", now - 3 * DAY, 10,
			"The library closes at 5 pm from Friday until the first day of classes.\nBook returns go in the drop box by the main door.");
		seed(announce, "1003", "Parking lot C closed Tuesday", now - DAY, 4,
			"Lot C is being repaved on Tuesday. Please park in lot D.");
		seed(events, "1004", "Chess club meets Thursday", now - 2 * DAY, 6,
			"The chess club meets Thursday at 7 pm in room 210.\nBeginners are welcome; boards are provided.");
		seed(events, "1002", "Film night: silent comedies", now - 5 * HOURS, 9,
			"Three short silent comedies, Saturday at 8 pm in the main hall.\nLive piano.");
		seed(forsale, "1005", "Desk lamp, $10", now - 4 * DAY, 3,
			"Black desk lamp, works fine. Ask for Dave at HB 1005.");
		seed(lost, "1002", "Found: blue umbrella in room 105", now - 6 * HOURS, 7,
			"A blue umbrella was left in room 105 on Monday. It is at the front desk.");
	}

	static final long HOURS = 60L * 60 * 1000;

	private void seed(BulletinTopic topic, String uid, String subject, long date, int days, String text)
	{
		Vector header = new Vector(), body = new Vector();
		header.addElement("From: " + users.get(uid, "EMAIL") + " (" + users.get(uid, "NAME") + ")");
		header.addElement("Newsgroups: " + topic.name);
		header.addElement("Subject: " + subject);
		header.addElement("Date: " + BulletinArticle.format(new Date(date)));
		header.addElement("Expires: " + BulletinArticle.format(new Date(date + days * DAY)));
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) body.addElement(lines[i]);
		try {
			topic.add(header, body, new Date(date));
		} catch (ParseException pe) {
			throw new IllegalStateException(pe.getMessage());
		}
	}

	private BulletinTopic topic(String name)
	{
		for (int i = 0; i < topics.size(); i++)
			if (((BulletinTopic) topics.elementAt(i)).name.equals(name))
				return (BulletinTopic) topics.elementAt(i);
		return null;
	}

	/** One client: the session's user and current topic live here. */
	void serve(Socket s)
	{
		String uid = null, pending = null;
		BulletinTopic group = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), "ISO-8859-1"));
			reply(out, "200 Bulletin stand-in ready, posting allowed");
			String line;
			while ((line = in.readLine()) != null) {
				String[] words = line.trim().split(" +", 2);
				String cmd = words[0].toUpperCase(), arg = words.length > 1 ? words[1].trim() : "";
				Date now = new Date();
				if (cmd.equals("QUIT")) {
					// the user is let go before the reply, so a new session may log in at once
					release(uid, s);
					reply(out, "205 Goodbye");
					break;
				} else if (cmd.equals("DATE")) {
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					df.setTimeZone(TimeZone.getTimeZone("GMT"));
					reply(out, "111 " + df.format(now));
				} else if (cmd.equals("AUTHINFO")) {
					String[] argWords = arg.split(" +", 2);
					if (argWords[0].equalsIgnoreCase("USER") && argWords.length > 1) {
						pending = argWords[1].trim();
						reply(out, "381 Password required");
					} else if (argWords[0].equalsIgnoreCase("PASS") && pending != null) {
						String password = users.get(pending, "PASSWORD");
						if (password == null || argWords.length < 2 || !password.equals(argWords[1].trim())) {
							reply(out, "481 Authentication failed");
						} else synchronized (this) {
							Socket other = (Socket) sessions.get(pending);
							if (other != null && other != s) {
								reply(out, "023 You are using the bulletin server from another place");
							} else {
								if (uid != null && !uid.equals(pending)) sessions.remove(uid);
								uid = pending;
								sessions.put(uid, s);
								reply(out, "281 Authentication accepted");
							}
						}
					} else
						reply(out, "482 Authentication commands issued out of sequence");
				} else if (uid == null) {
					reply(out, "480 Authentication required");
				} else if (cmd.equals("POST")) {
					reply(out, "340 Send article to be posted. End with <CR-LF>.<CR-LF>");
					Vector text = readText(in);
					if (text == null) break;
					synchronized (this) { reply(out, post(uid, text, now)); }
				} else synchronized (this) {
					if (cmd.equals("GROUP")) {
						BulletinTopic t = topic(arg);
						if (t == null) reply(out, "411 No such group " + arg);
						else {
							group = t;
							reply(out, "211 " + t.range(now) + " " + t.name);
						}
					} else if (cmd.equals("XOVER")) {
						if (group == null) { reply(out, "412 No newsgroup selected"); continue; }
						int first = 0, last = Integer.MAX_VALUE;
						try {
							if (arg.length() > 0) {
								int dash = arg.indexOf('-');
								first = Integer.parseInt(dash < 0 ? arg : arg.substring(0, dash));
								if (dash < 0) last = first;
								else if (dash < arg.length() - 1) last = Integer.parseInt(arg.substring(dash + 1));
							}
						} catch (NumberFormatException nfe) {
							reply(out, "501 Bad article range");
							continue;
						}
						Vector current = group.current(now), lines = new Vector();
						for (int i = 0; i < current.size(); i++) {
							BulletinArticle article = (BulletinArticle) current.elementAt(i);
							if (article.number >= first && article.number <= last) lines.addElement(article.overview());
						}
						reply(out, "224 Overview information follows", lines);
					} else if (cmd.equals("ARTICLE")) {
						if (group == null) { reply(out, "412 No newsgroup selected"); continue; }
						BulletinArticle article = null;
						try {
							article = group.article(Integer.parseInt(arg), now);
						} catch (NumberFormatException nfe) { }
						if (article == null) { reply(out, "423 No such article number in this group"); continue; }
						Vector lines = (Vector) article.header.clone();
						lines.addElement("");
						for (int i = 0; i < article.body.size(); i++) lines.addElement(article.body.elementAt(i));
						reply(out, "220 " + article.number + " " + article.get("Message-ID") + " article", lines);
					} else if (cmd.equals("XTOPICS") || cmd.equals("XNEWBULLS")) {
						// Sent in descending order of title: the client lists them in reverse.
						Vector sorted = new Vector();
						for (int i = 0; i < topics.size(); i++) {
							BulletinTopic t = (BulletinTopic) topics.elementAt(i);
							if (cmd.equals("XNEWBULLS") && !(t.subscribers.contains(uid) && t.last(now) > t.lastSeen(uid)))
								continue;
							int j = 0;
							while (j < sorted.size() && ((BulletinTopic) sorted.elementAt(j)).title.compareTo(t.title) > 0) j++;
							sorted.insertElementAt(t, j);
						}
						Vector lines = new Vector();
						for (int i = 0; i < sorted.size(); i++) lines.addElement(((BulletinTopic) sorted.elementAt(i)).record(uid, now));
						reply(out, "215 Topics follow", lines);
					} else if (cmd.equals("XABOUT") || cmd.equals("XSUBSCRIBE") || cmd.equals("XUNSUBSCRIBE")
							|| cmd.equals("XREADSTATE")) {
						String[] argWords = arg.split(" ", 3);
						BulletinTopic t = topic(argWords[0]);
						if (t == null) {
							reply(out, "411 No such group " + argWords[0]);
						} else if (cmd.equals("XABOUT")) {
							Vector lines = new Vector();
							String[] about = t.about.split("\n");
							for (int i = 0; i < about.length; i++) lines.addElement(about[i]);
							reply(out, "215 About " + t.title, lines);
						} else if (cmd.equals("XSUBSCRIBE")) {
							if (!t.subscribers.contains(uid)) t.subscribers.addElement(uid);
							reply(out, "290 Monitoring " + t.name);
						} else if (cmd.equals("XUNSUBSCRIBE")) {
							t.subscribers.removeElement(uid);
							reply(out, "290 No longer monitoring " + t.name);
						} else {
							try {
								t.lastSeen.put(uid, Integer.valueOf(argWords[1]));
								t.clientInfo.put(uid, argWords.length > 2 ? argWords[2].trim() : "");
								reply(out, "290 Read state kept");
							} catch (RuntimeException re) {
								reply(out, "501 Syntax: XREADSTATE name lastSeen clientInfo");
							}
						}
					} else
						reply(out, "500 Command not recognized");
				}
			}
		} catch (IOException e) {
			// the client is gone
		} finally {
			release(uid, s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private synchronized void release(String uid, Socket s)
	{
		if (uid != null && sessions.get(uid) == s) sessions.remove(uid);
	}

	/** Reads an article up to the "." line, undoing the doubled leading dot; null at end of input. */
	private Vector readText(BufferedReader in) throws IOException
	{
		Vector lines = new Vector();
		String line;
		while ((line = in.readLine()) != null) {
			if (line.equals(".")) return lines;
			lines.addElement(line.startsWith("..") ? line.substring(1) : line);
		}
		return null;
	}

	/** Files a posted article in each topic of its Newsgroups header; the reply to POST. */
	private String post(String uid, Vector text, Date now)
	{
		Vector header = new Vector(), body = new Vector();
		int i = 0;
		for (; i < text.size() && ((String) text.elementAt(i)).length() > 0; i++) {
			String line = (String) text.elementAt(i);
			// a line starting with white space continues the header line before it
			if ((line.startsWith(" ") || line.startsWith("\t")) && header.size() > 0)
				header.setElementAt(header.lastElement() + " " + line.trim(), header.size() - 1);
			else
				header.addElement(line);
		}
		for (i++; i < text.size(); i++) body.addElement(text.elementAt(i));
		BulletinArticle check;
		try {
			check = new BulletinArticle(0, "", (Vector) header.clone(), body, now);
		} catch (ParseException pe) {
			return "441 Posting failed: unreadable date " + pe.getMessage();
		}
		String groups = check.get("Newsgroups");
		if (groups == null || check.get("Subject") == null || check.get("From") == null)
			return "441 Posting failed: From, Newsgroups and Subject are required";
		if (check.expired(now))
			return "441 Posting failed: the expiration date has passed";
		String[] names = groups.split(",");
		Vector targets = new Vector();
		for (int n = 0; n < names.length; n++) {
			BulletinTopic t = topic(names[n].trim());
			if (t == null) return "441 Posting failed: no such topic " + names[n].trim();
			if (!t.mayPost(uid)) return "441 Posting failed: you may not post to " + t.title;
			targets.addElement(t);
		}
		String id = null;
		for (int n = 0; n < targets.size(); n++) {
			try {
				BulletinArticle article = ((BulletinTopic) targets.elementAt(n)).add((Vector) header.clone(), body, now);
				if (id == null) id = article.get("Message-ID");
			} catch (ParseException pe) {
				return "441 Posting failed: unreadable date " + pe.getMessage();
			}
		}
		return "240 Article received " + id;
	}

	private static void reply(PrintWriter out, String line)
	{
		out.print(line + "\r\n");
		out.flush();
	}

	private static void reply(PrintWriter out, String line, Vector lines)
	{
		out.print(line + "\r\n");
		for (int i = 0; i < lines.size(); i++) {
			String l = (String) lines.elementAt(i);
			out.print((l.startsWith(".") ? "." + l : l) + "\r\n");
		}
		out.print(".\r\n");
		out.flush();
	}
}
