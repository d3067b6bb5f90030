/*
 * Stand-in for the mail server, for running and testing the client (BMSP.BMConnection) on
 * this machine. It serves the users of the shared user table (Users) on port 2151: sign-on with
 * the DES challenge against the user's password, folders, messages and their MIME catalogs,
 * delivery between the users of the table with a copy in Sent, preferences, vacation text and
 * mailing lists (personal ones, and one group list for each DEPTCLASS of the table). Everything is
 * kept in memory while it runs; mail for addresses outside the table is kept in a queue, since no
 * mail leaves this machine.
 *
 * Reply lines are "CC" + flag + text + CRLF: CC the status code, flag '*' while new mail or
 * notices wait for the user, else a space. Counted data go as "50 <n>", n bytes, then one more
 * reply line; the client sends counted data after the server's "50".
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;

public class MailServer extends StandInServer
{
	private Hashtable boxes = new Hashtable();   // uid -> MailBox
	private long nextMessage = 1;
	/** Mail for addresses outside the user table: {address, text} pairs. */
	Vector outgoing = new Vector();

	public MailServer(Users users, int port) throws IOException
	{
		super("Mail stand-in", users, port);
	}

	void serve(Socket s)
	{
		try {
			new Session(s).run();
		} catch (IOException e) {
			// the client went away
		}
	}

	synchronized MailBox box(String uid)
	{
		MailBox box = (MailBox) boxes.get(uid);
		if (box == null) {
			box = new MailBox(uid);
			boxes.put(uid, box);
		}
		return box;
	}

	/** The group lists: the DEPTCLASS values of the table, in table order. */
	private Vector groupLists()
	{
		Vector v = new Vector();
		Vector uids = users.uids();
		for (int i = 0; i < uids.size(); i++) {
			String g = users.get((String) uids.elementAt(i), "DEPTCLASS");
			if (g != null && g.trim().length() > 0 && groupNamed(v, g.trim()) == null)
				v.addElement(g.trim());
		}
		return v;
	}

	private static String groupNamed(Vector groups, String name)
	{
		for (int i = 0; i < groups.size(); i++)
			if (((String) groups.elementAt(i)).equalsIgnoreCase(name))
				return (String) groups.elementAt(i);
		return null;
	}

	private Vector groupMembers(String group)
	{
		Vector v = new Vector();
		Vector uids = users.uids();
		for (int i = 0; i < uids.size(); i++) {
			String uid = (String) uids.elementAt(i);
			if (group.equalsIgnoreCase(users.get(uid, "DEPTCLASS").trim()))
				v.addElement(users.get(uid, "NAME"));
		}
		return v;
	}

	private String address(String uid)
	{
		return users.get(uid, "NAME") + " <" + users.get(uid, "EMAIL") + ">";
	}

	private static String rfcDate(long when)
	{
		return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(when));
	}

	/** File a new message in a user's In Box as new mail. */
	private MailMessage deliver(String uid, String text, long when)
	{
		MailBox box = box(uid);
		MailMessage m = new MailMessage(nextMessage++, text, when, 1);
		box.folder(2).messages.addElement(m);
		box.newMail.addElement(Long.valueOf(m.id));
		return m;
	}

	/** The vacation text of the recipient, sent once to each sender while it is set. */
	private void answerVacation(String recipient, String sender, String subject)
	{
		MailBox box = box(recipient);
		if (box.vacation == null || recipient.equals(sender) || box.answered.contains(sender))
			return;
		box.answered.addElement(sender);
		long now = System.currentTimeMillis();
		String text = "Date: " + rfcDate(now) + "\rFrom: " + address(recipient) + "\rSubject: Re: "
			+ (subject == null ? "" : subject) + "\rTo: " + address(sender)
			+ "\rMIME-Version: 1.0\rContent-Type: text/plain; charset=ISO-8859-1\r\r"
			+ box.vacation.replace("\r\n", "\r").replace('\n', '\r');
		deliver(sender, text, now);
	}

	/** One connection: a client's session. */
	class Session
	{
		private Socket socket;
		private InputStream in;
		private OutputStream out;
		private boolean closed = false;

		// sign-on
		private String uid, askedUid;
		private byte[] challenge;
		private boolean signedOn = false, waitingPush = false;
		private MailBox box;

		// the open message and the message being composed
		private MailMessage current;
		private String composed, topic, replyTo, listData;
		private Vector recipients = new Vector();   // of String[] {kind, uid or address, shown name}
		private boolean hide, receipt;
		private int audit = -1;

		Session(Socket socket) throws IOException
		{
			this.socket = socket;
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
		}

		public void run()
		{
			try {
				String line;
				while (!closed && (line = readLine()) != null) {
					String cmd = (line.length() >= 4) ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
					String args = (line.length() > 5) ? line.substring(5) : "";
					if (cmd.equals("MDAT") || cmd.equals("VDAT") || cmd.equals("LDAT"))
						receiveData(cmd, args);
					else
						synchronized (MailServer.this) {
							command(cmd, args);
						}
					out.flush();
				}
			} catch (IOException e) {
			} finally {
				end();
			}
		}

		void end()
		{
			synchronized (MailServer.this) {
				closed = true;
				if (box != null && box.session == this)
					box.session = null;
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		private String readLine() throws IOException
		{
			StringBuffer b = new StringBuffer();
			int c;
			while ((c = in.read()) != '\n') {
				if (c < 0)
					return (b.length() > 0) ? b.toString() : null;
				b.append((char) c);
			}
			if (b.length() > 0 && b.charAt(b.length() - 1) == '\r')
				b.setLength(b.length() - 1);
			return b.toString();
		}

		private void reply(int code, String text) throws IOException
		{
			boolean flag = signedOn && box.pending();
			String line = ((code < 10) ? "0" : "") + code + (flag ? '*' : ' ') + text + "\r\n";
			out.write(line.getBytes("ISO-8859-1"));
		}

		private void reply(int code) throws IOException
		{
			reply(code, "");
		}

		/** "50 <n>", the bytes, then "10". */
		private void sendData(String data) throws IOException
		{
			reply(50, String.valueOf(data.length()));
			out.write(data.getBytes("ISO-8859-1"));
			reply(10);
		}

		private void command(String cmd, String args) throws IOException
		{
			if (cmd.equals("QUIT")) {
				reply(10, "Goodbye");
				out.flush();
				closed = true;
			} else if (cmd.equals("NOOP") || cmd.equals("VERS"))
				reply(0, "talroDex mail stand-in");
			else if (cmd.equals("UID#"))
				uid(args.trim());
			else if (cmd.equals("PASE"))
				pase(args.trim());
			else if (cmd.equals("PUSH"))
				push();
			else if (!signedOn)
				reply(21, "Not signed on");
			else if (cmd.equals("FLIS"))
				folderList();
			else if (cmd.equals("FSUM"))
				folderSummary(args);
			else if (cmd.equals("MSUM"))
				messageSummaries(args);
			else if (cmd.equals("FDEF"))
				defineFolder(unquote(args.trim()));
			else if (cmd.equals("FNAM"))
				renameFolder(args.trim());
			else if (cmd.equals("FREM"))
				removeFolder(args.trim());
			else if (cmd.equals("PDEF"))
				definePrefs(args);
			else if (cmd.equals("PREF"))
				readPrefs(args);
			else if (cmd.equals("PREM"))
				removePrefs(args);
			else if (cmd.equals("MESS"))
				setMessage(args.trim());
			else if (cmd.equals("HEAD") || cmd.equals("MCAT") || cmd.equals("TEXT") || cmd.equals("TDEL"))
				readMessage(cmd, args.trim());
			else if (cmd.equals("MARK"))
				mark(args.trim());
			else if (cmd.equals("MOVE") || cmd.equals("COPY"))
				moveOrCopy(cmd.equals("COPY"), args.trim());
			else if (cmd.equals("TRSH")) {
				box.folder(0).messages.removeAllElements();
				reply(10);
			} else if (cmd.equals("CLEA")) {
				current = null;
				clearMessage();
				reply(10);
			} else if (cmd.equals("CLER")) {
				recipients.removeAllElements();
				reply(10);
			} else if (cmd.equals("CLEM")) {
				composed = null;
				reply(10);
			} else if (cmd.equals("HIDE")) {
				hide = true;
				reply(10);
			} else if (cmd.equals("RTRN")) {
				receipt = true;
				reply(10);
			} else if (cmd.equals("RPL2")) {
				replyTo = args.trim();
				reply(10);
			} else if (cmd.equals("TOPC")) {
				topic = args.trim();
				reply(10);
			} else if (cmd.equals("AUDT"))
				auditFolder(args.trim());
			else if (cmd.equals("RCPT") || cmd.equals("RCCC") || cmd.equals("RBCC"))
				recipient(cmd.equals("RCPT") ? "To" : cmd.equals("RCCC") ? "Cc" : "Bcc", args);
			else if (cmd.equals("SEND"))
				send();
			else if (cmd.equals("VTXT")) {
				if (box.vacation == null)
					reply(2, "No vacation message");
				else
					sendData(box.vacation);
			} else if (cmd.equals("VREM")) {
				box.vacation = null;
				box.answered.removeAllElements();
				reply(10);
			} else if (cmd.equals("WARN"))
				warn();
			else if (cmd.equals("LSTS"))
				lists(args.trim());
			else if (cmd.equals("LIST"))
				list(args.trim());
			else if (cmd.equals("LDEF"))
				defineList(args.trim());
			else if (cmd.equals("LREM")) {
				String name = box.listNamed(args.trim());
				if (name == null)
					reply(12, "No such list");
				else {
					box.listNames.removeElement(name);
					box.lists.remove(name);
					reply(10);
				}
			} else
				reply(11, "Unknown command");
		}

		// ---------------------------------------------------------------- sign-on

		private void uid(String id) throws IOException
		{
			signedOn = waitingPush = false;
			if (id.length() == 0 || users.get(id, "UID") == null) {
				askedUid = null;
				reply(31, "No such user");
				return;
			}
			askedUid = id;
			challenge = challenge();
			reply(33, toOctal(challenge));
		}

		private void pase(String octal) throws IOException
		{
			if (askedUid == null || challenge == null) {
				reply(21, "Send UID# first");
				return;
			}
			byte[] answer = fromOctal(octal);
			byte[] expected = des(Cipher.ENCRYPT_MODE, users.key(askedUid), challenge);
			challenge = null;
			if (answer == null || !java.util.Arrays.equals(answer, expected)) {
				askedUid = null;
				reply(32, "Incorrect password");
				return;
			}
			uid = askedUid;
			MailBox b = box(uid);
			if (b.session != null && b.session != this && !b.session.closed) {
				waitingPush = true;
				reply(34, "already signed on from " + b.session.socket.getInetAddress().getHostAddress());
				return;
			}
			signOn(b);
		}

		private void push() throws IOException
		{
			if (!waitingPush) {
				reply(21, "Nothing to push");
				return;
			}
			MailBox b = box(uid);
			if (b.session != null && b.session != this) {
				Session other = b.session;
				other.closed = true;
				try {
					other.socket.close();
				} catch (IOException e) {
				}
			}
			signOn(b);
		}

		private void signOn(MailBox b) throws IOException
		{
			box = b;
			box.session = this;
			waitingPush = false;
			signedOn = true;
			reply(30, "Signed on as " + users.get(uid, "NAME"));
		}

		// ---------------------------------------------------------------- folders

		private void folderList() throws IOException
		{
			for (int i = 0; i < box.folders.size(); i++)
				reply(i < box.folders.size() - 1 ? 1 : 0, ((MailBox.Folder) box.folders.elementAt(i)).line());
		}

		private void folderSummary(String args) throws IOException
		{
			StringTokenizer st = new StringTokenizer(args, " -");
			MailBox.Folder f = null;
			int first, last;
			try {
				f = box.folder(Integer.parseInt(st.nextToken()));
				first = Math.max(1, Integer.parseInt(st.nextToken()));
				String l = st.nextToken();
				last = l.equals("$") ? Integer.MAX_VALUE : Integer.parseInt(l);
			} catch (RuntimeException e) {
				reply(12, "Usage: FSUM <folder> <first>-<last or $>");
				return;
			}
			if (f == null) {
				reply(23, "No such folder");
				return;
			}
			last = Math.min(last, f.messages.size());
			if (first > last) {
				reply(24, "No messages in that range");
				return;
			}
			for (int i = first; i <= last; i++)
				reply(i < last ? 1 : 0, ((MailMessage) f.messages.elementAt(i - 1)).summary());
		}

		private void messageSummaries(String args) throws IOException
		{
			Vector found = new Vector();
			StringTokenizer st = new StringTokenizer(args, ", ");
			while (st.hasMoreTokens()) {
				String id = st.nextToken();
				MailMessage m = null;
				try {
					m = box.find(Long.parseLong(id));
				} catch (NumberFormatException e) {
				}
				if (m == null) {
					reply(24, "No such message " + id);
					return;
				}
				found.addElement(m);
			}
			if (found.size() == 0) {
				reply(13, "No message ids");
				return;
			}
			for (int i = 0; i < found.size(); i++)
				reply(i < found.size() - 1 ? 1 : 0, ((MailMessage) found.elementAt(i)).summary());
		}

		private void defineFolder(String name) throws IOException
		{
			if (name.trim().length() == 0)
				reply(12, "No folder name");
			else if (box.folderNamed(name) != null)
				reply(12, "A folder named " + name + " already exists");
			else {
				MailBox.Folder f = new MailBox.Folder(box.nextFolder++, name);
				box.folders.addElement(f);
				reply(0, String.valueOf(f.id));
			}
		}

		/** A user folder (not Trash, Sent or In Box) by the number at the start of args. */
		private MailBox.Folder userFolder(String args) throws IOException
		{
			int space = args.indexOf(' ');
			MailBox.Folder f = null;
			try {
				f = box.folder(Integer.parseInt(space < 0 ? args : args.substring(0, space)));
			} catch (NumberFormatException e) {
			}
			if (f == null || f.id < 3) {
				reply(23, "No such folder of yours");
				return null;
			}
			return f;
		}

		private void renameFolder(String args) throws IOException
		{
			MailBox.Folder f = userFolder(args);
			if (f == null)
				return;
			String name = unquote(args.substring(args.indexOf(' ') + 1).trim());
			MailBox.Folder other = box.folderNamed(name);
			if (name.trim().length() == 0 || args.indexOf(' ') < 0)
				reply(12, "No folder name");
			else if (other != null && other != f)
				reply(12, "A folder named " + name + " already exists");
			else {
				f.name = name;
				reply(10);
			}
		}

		private void removeFolder(String args) throws IOException
		{
			MailBox.Folder f = userFolder(args);
			if (f != null) {
				box.folders.removeElement(f);
				reply(10);
			}
		}

		// ---------------------------------------------------------------- preferences

		/** PDEF name "value" name "value" ... (pairs are separated by spaces) */
		private void definePrefs(String args) throws IOException
		{
			Hashtable set = new Hashtable();
			int p = 0, n = args.length();
			while (true) {
				while (p < n && args.charAt(p) == ' ')
					p++;
				if (p >= n)
					break;
				int e = args.indexOf(' ', p);
				if (e < 0 || e + 1 >= n) {
					reply(12, "Usage: PDEF <name> \"<value>\" ...");
					return;
				}
				String name = args.substring(p, e);
				p = e;
				while (p < n && args.charAt(p) == ' ')
					p++;
				if (p >= n || args.charAt(p) != '"') {
					reply(12, "Usage: PDEF <name> \"<value>\" ...");
					return;
				}
				StringBuffer value = new StringBuffer();
				for (p++; p < n; p++) {
					char c = args.charAt(p);
					if (c == '"') {
						if (p + 1 < n && args.charAt(p + 1) == '"')
							p++;
						else
							break;
					}
					value.append(c);
				}
				if (p >= n) {
					reply(12, "Unbalanced quotes");
					return;
				}
				p++;
				if (p < n && args.charAt(p) != ' ') {
					reply(12, "Usage: PDEF <name> \"<value>\" ...");
					return;
				}
				set.put(name, value.toString());
			}
			box.prefs.putAll(set);
			reply(10);
		}

		private void readPrefs(String args) throws IOException
		{
			Vector names = words(args);
			if (names.size() == 0) {
				reply(13, "No preference names");
				return;
			}
			for (int i = 0; i < names.size(); i++) {
				String value = (String) box.prefs.get(names.elementAt(i));
				boolean last = (i == names.size() - 1);
				if (value == null)
					reply(last ? 2 : 3, "");
				else
					reply(last ? 0 : 1, MailMessage.quote(value));
			}
		}

		private void removePrefs(String args) throws IOException
		{
			Vector names = words(args);
			if (names.size() == 0) {
				reply(13, "No preference names");
				return;
			}
			for (int i = 0; i < names.size(); i++) {
				boolean had = box.prefs.remove(names.elementAt(i)) != null;
				boolean last = (i == names.size() - 1);
				reply(had ? (last ? 0 : 1) : (last ? 2 : 3), "");
			}
		}

		// ---------------------------------------------------------------- messages

		/** args "<folder>/<id>" -> the message, or null after an error reply. */
		private MailMessage message(String args) throws IOException
		{
			int slash = args.indexOf('/');
			MailBox.Folder f = null;
			MailMessage m = null;
			try {
				f = box.folder(Integer.parseInt(args.substring(0, slash).trim()));
				if (f != null)
					m = f.get(Long.parseLong(args.substring(slash + 1).trim()));
			} catch (RuntimeException e) {
				reply(12, "Usage: <folder>/<message>");
				return null;
			}
			if (f == null)
				reply(23, "No such folder");
			else if (m == null)
				reply(24, "No such message");
			return m;
		}

		private void setMessage(String args) throws IOException
		{
			MailMessage m = message(args);
			if (m == null)
				return;
			current = m;
			if (m.status != 2) {
				m.status = 2;
				if (m.receiptTo != null) {
					String subject = m.header("Subject");
					box(m.receiptTo).notices.addElement(users.get(uid, "NAME") + " read your message \""
						+ (subject == null ? "" : subject) + "\" on " + rfcDate(System.currentTimeMillis()) + ".");
					m.receiptTo = null;
				}
			}
			reply(10);
		}

		private void mark(String args) throws IOException
		{
			int space = args.indexOf(' ');
			String how = (space < 0) ? "" : args.substring(0, space).toUpperCase();
			if (!how.equals("R") && !how.equals("U")) {
				reply(12, "Usage: MARK R|U <folder>/<message>");
				return;
			}
			MailMessage m = message(args.substring(space + 1).trim());
			if (m != null) {
				m.status = how.equals("R") ? 2 : 1;
				reply(10);
			}
		}

		private void readMessage(String cmd, String args) throws IOException
		{
			if (current == null) {
				reply(24, "No current message");
				return;
			}
			String text = current.text;
			if (cmd.equals("HEAD"))
				sendData(text.substring(0, current.headerEnd()));
			else if (cmd.equals("MCAT")) {
				Vector lines = current.catalog();
				for (int i = 0; i < lines.size(); i++)
					reply(i < lines.size() - 1 ? 1 : 0, (String) lines.elementAt(i));
			} else if (cmd.equals("TEXT")) {
				if (args.length() == 0) {
					sendData(text.substring(current.bodyStart()));
					return;
				}
				StringTokenizer st = new StringTokenizer(args);
				long offset, length;
				try {
					offset = Long.parseLong(st.nextToken());
					length = Long.parseLong(st.nextToken());
				} catch (RuntimeException e) {
					reply(12, "Usage: TEXT [<offset> <length>]");
					return;
				}
				int from = (int) Math.max(0, Math.min(offset, text.length()));
				int to = (int) Math.max(from, Math.min(offset + Math.max(0, length), text.length()));
				sendData(text.substring(from, to));
			} else
				removeParts(args);
		}

		/** TDEL s-e,s-e: take enclosures out; the message gets a new id in the same place. */
		private void removeParts(String args) throws IOException
		{
			Vector parts = current.parts();
			Vector cuts = new Vector();
			StringTokenizer st = new StringTokenizer(args, ",");
			while (st.hasMoreTokens()) {
				String range = st.nextToken().trim();
				int[] cut = null;
				try {
					int dash = range.indexOf('-');
					long s = Long.parseLong(range.substring(0, dash).trim());
					long e = Long.parseLong(range.substring(dash + 1).trim());
					for (int i = 0; i < parts.size(); i++) {
						int[] p = (int[]) parts.elementAt(i);
						if (p[0] == s && p[0] + p[1] - 1 == e)
							cut = p;
					}
				} catch (RuntimeException x) {
				}
				if (cut == null) {
					reply(12, "No enclosure at " + range);
					return;
				}
				cuts.addElement(cut);
			}
			if (cuts.size() == 0) {
				reply(13, "No ranges");
				return;
			}
			// from the end of the text backwards, so earlier cuts keep their offsets
			StringBuffer text = new StringBuffer(current.text);
			int below = text.length() + 1;
			while (cuts.size() > 0) {
				int best = 0;
				for (int i = 1; i < cuts.size(); i++)
					if (((int[]) cuts.elementAt(i))[2] > ((int[]) cuts.elementAt(best))[2])
						best = i;
				int[] c = (int[]) cuts.elementAt(best);
				cuts.removeElementAt(best);
				if (c[3] > below) {
					reply(12, "Overlapping ranges");
					return;
				}
				text.delete(c[2], c[3]);
				below = c[2];
			}
			MailBox.Folder f = null;
			for (int i = 0; i < box.folders.size() && f == null; i++)
				if (((MailBox.Folder) box.folders.elementAt(i)).messages.contains(current))
					f = (MailBox.Folder) box.folders.elementAt(i);
			MailMessage m = new MailMessage(nextMessage++, text.toString(), current.date, current.status);
			if (f != null)
				f.messages.setElementAt(m, f.messages.indexOf(current));
			current = m;
			reply(0, String.valueOf(m.id));
		}

		private void moveOrCopy(boolean copy, String args) throws IOException
		{
			StringTokenizer st = new StringTokenizer(args, " ,");
			MailBox.Folder src, dst;
			Vector ids = new Vector();
			try {
				src = box.folder(Integer.parseInt(st.nextToken()));
				dst = box.folder(Integer.parseInt(st.nextToken()));
				while (st.hasMoreTokens())
					ids.addElement(Long.valueOf(st.nextToken()));
			} catch (RuntimeException e) {
				reply(12, "Usage: " + (copy ? "COPY" : "MOVE") + " <from> <to> <id>,<id>...");
				return;
			}
			if (src == null || dst == null) {
				reply(23, "No such folder");
				return;
			}
			if (ids.size() == 0) {
				reply(13, "No message ids");
				return;
			}
			Vector found = new Vector();
			for (int i = 0; i < ids.size(); i++) {
				MailMessage m = src.get(((Long) ids.elementAt(i)).longValue());
				if (m == null) {
					reply(24, "No such message " + ids.elementAt(i));
					return;
				}
				found.addElement(m);
			}
			if (copy)
				reply(1, String.valueOf(found.size()));
			for (int i = 0; i < found.size(); i++) {
				MailMessage m = (MailMessage) found.elementAt(i);
				int code = (i < found.size() - 1) ? 1 : 0;
				if (copy) {
					MailMessage c = m.copy(nextMessage++);
					dst.messages.addElement(c);
					reply(code, c.id + " " + m.id);
				} else {
					src.messages.removeElement(m);
					dst.messages.addElement(m);
					reply(code, String.valueOf(m.id));
				}
			}
		}

		// ---------------------------------------------------------------- sending

		private void clearMessage()
		{
			composed = topic = replyTo = null;
			recipients.removeAllElements();
			hide = receipt = false;
			audit = -1;
		}

		private void auditFolder(String args) throws IOException
		{
			MailBox.Folder f = null;
			try {
				f = box.folder(Integer.parseInt(args));
			} catch (NumberFormatException e) {
			}
			if (f == null)
				reply(23, "No such folder");
			else {
				audit = f.id;
				reply(10);
			}
		}

		/** RCPT/RCCC/RBCC: a user of the table, a list, or an address outside the table. */
		private void recipient(String kind, String name) throws IOException
		{
			name = name.trim();
			while (name.endsWith(","))
				name = name.substring(0, name.length() - 1).trim();
			String personal = box.listNamed(name), group = groupNamed(groupLists(), name);
			if (name.length() > 0 && (personal != null || group != null)) {
				Vector members = (personal != null) ? (Vector) box.lists.get(personal) : groupMembers(group);
				if (members.size() == 0) {
					reply(42, name);
					return;
				}
				for (int i = 0; i < members.size(); i++) {
					String[] r = resolve((String) members.elementAt(i));
					int code = Integer.parseInt(r[0]);
					if (code == 40)
						recipients.addElement(new String[] { kind, r[2], r[1] });
					// every line but the last says more lines follow (44-47)
					reply(i < members.size() - 1 ? code + 4 : code, r[1]);
				}
				return;
			}
			String[] r = resolve(name);
			if (r[0].equals("40"))
				recipients.addElement(new String[] { kind, r[2], r[1] });
			reply(Integer.parseInt(r[0]), r[1]);
		}

		/** {code, text, uid or address}: 40 found, 42 no such name, 43 more than one. */
		private String[] resolve(String name)
		{
			name = name.trim();
			int lt = name.indexOf('<'), gt = name.indexOf('>', lt + 1);
			if (lt >= 0 && gt > lt)
				name = name.substring(lt + 1, gt).trim();
			if (name.length() == 0)
				return new String[] { "42", name, null };
			Vector uids = users.uids();
			if (name.indexOf('@') > 0) {
				for (int i = 0; i < uids.size(); i++) {
					String u = (String) uids.elementAt(i);
					if (name.equalsIgnoreCase(users.get(u, "EMAIL")))
						return new String[] { "40", users.get(u, "NAME"), u };
				}
				String host = name.substring(name.lastIndexOf('@') + 1);
				for (int i = 0; i < uids.size(); i++) {
					String email = users.get((String) uids.elementAt(i), "EMAIL");
					if (email != null && email.toLowerCase().endsWith("@" + host.toLowerCase()))
						return new String[] { "42", name, null };   // a local address nobody has
				}
				return new String[] { "40", name, name };           // mail for outside
			}
			Vector found = users.lookup(name);
			// a full name picks its user even when it is also the start of another's name
			for (int i = 0; found.size() > 1 && i < found.size(); i++)
				if (name.equalsIgnoreCase(users.get((String) found.elementAt(i), "NAME")))
					return new String[] { "40", users.get((String) found.elementAt(i), "NAME"), (String) found.elementAt(i) };
			if (found.size() == 0)
				return new String[] { "42", name, null };
			if (found.size() > 1)
				return new String[] { "43", name, null };
			String u = (String) found.elementAt(0);
			return new String[] { "40", users.get(u, "NAME"), u };
		}

		private void send() throws IOException
		{
			if (recipients.size() == 0) {
				reply(25, "No recipients");
				return;
			}
			String content = composed;
			if (content == null && current != null)
				content = current.text.substring(mimeHeaderLines(current), current.text.length());
			if (content == null) {
				reply(24, "No message text");
				return;
			}
			long now = System.currentTimeMillis();
			StringBuffer to = new StringBuffer(), cc = new StringBuffer();
			Vector uids = new Vector(), outside = new Vector();
			for (int i = 0; i < recipients.size(); i++) {
				String[] r = (String[]) recipients.elementAt(i);
				boolean local = r[1].indexOf('@') < 0;
				String shown = local ? address(r[1]) : r[1];
				if (r[0].equals("To"))
					to.append(to.length() > 0 ? ", " : "").append(shown);
				else if (r[0].equals("Cc"))
					cc.append(cc.length() > 0 ? ", " : "").append(shown);
				Vector v = local ? uids : outside;
				if (!v.contains(r[1]))
					v.addElement(r[1]);
			}
			StringBuffer text = new StringBuffer("Date: ").append(rfcDate(now)).append('\r')
				.append("From: ").append(address(uid)).append('\r')
				.append("Subject: ").append(topic == null ? "" : topic).append('\r')
				.append("To: ").append(hide || to.length() == 0 ? "undisclosed-recipients:;" : to.toString()).append('\r');
			if (!hide && cc.length() > 0)
				text.append("Cc: ").append(cc).append('\r');
			if (replyTo != null && replyTo.length() > 0)
				text.append("Reply-To: ").append(replyTo).append('\r');
			// content without header lines of its own gets the blank line after the header
			int first = MailMessage.lineEnd(content, 0, content.length());
			if (first > 0 && !MailMessage.isHeaderLine(content.substring(0, first)))
				text.append('\r');
			text.append(content);
			String message = text.toString();

			for (int i = 0; i < uids.size(); i++) {
				String u = (String) uids.elementAt(i);
				MailMessage m = deliver(u, message, now);
				if (receipt && !u.equals(uid))
					m.receiptTo = uid;
				answerVacation(u, uid, topic);
			}
			for (int i = 0; i < outside.size(); i++) {
				outgoing.addElement(new String[] { (String) outside.elementAt(i), message });
				System.out.println("mail stand-in: mail for " + outside.elementAt(i)
					+ " kept here (no mail leaves this machine)");
			}
			box.folder(1).messages.addElement(new MailMessage(nextMessage++, message, now, 2));
			MailBox.Folder audited = (audit >= 0) ? box.folder(audit) : null;
			if (audited != null)
				audited.messages.addElement(new MailMessage(nextMessage++, message, now, 2));
			clearMessage();
			reply(10);
		}

		/** Where a stored message's own MIME header lines start (its other header lines are left behind). */
		private int mimeHeaderLines(MailMessage m)
		{
			// The resent message keeps the MIME-Version and Content- lines and the body.
			Vector lines = MailMessage.headerLines(m.text, 0, m.headerEnd());
			int p = 0;
			for (int i = 0; i < lines.size(); i++) {
				String l = ((String) lines.elementAt(i)).toLowerCase();
				if (l.startsWith("mime-version:") || l.startsWith("content-"))
					return p;
				p = MailMessage.nextLine(m.text, MailMessage.lineEnd(m.text, p, m.text.length()), m.text.length());
			}
			return m.headerEnd();
		}

		// ---------------------------------------------------------------- new mail

		private void warn() throws IOException
		{
			Vector ids = box.newMail, notices = box.notices;
			box.newMail = new Vector();
			box.notices = new Vector();
			for (int i = 0; i < notices.size(); i++)
				reply(62, (String) notices.elementAt(i));
			// only messages still in the In Box are reported
			Vector still = new Vector();
			for (int i = 0; i < ids.size(); i++)
				if (box.folder(2).get(((Long) ids.elementAt(i)).longValue()) != null)
					still.addElement(ids.elementAt(i));
			if (still.size() > 0) {
				reply(61, still.size() + " new");
				for (int i = 0; i < still.size(); i++)
					reply(66, still.elementAt(i) + " 2");
			}
			reply(60);
		}

		// ---------------------------------------------------------------- lists

		private void lists(String which) throws IOException
		{
			Vector lines = new Vector();
			if (which.equals("1"))
				for (int i = 0; i < box.listNames.size(); i++) {
					String name = (String) box.listNames.elementAt(i);
					String count = String.valueOf(((Vector) box.lists.get(name)).size());
					while (count.length() < 6)
						count = " " + count;
					lines.addElement(count + " " + name);
				}
			else if (which.equals("2"))
				lines = groupLists();
			else {
				reply(12, "Usage: LSTS 1|2");
				return;
			}
			if (lines.size() == 0)
				reply(2, "");
			for (int i = 0; i < lines.size(); i++)
				reply(i < lines.size() - 1 ? 1 : 0, (String) lines.elementAt(i));
		}

		private void list(String name) throws IOException
		{
			String personal = box.listNamed(name), group = groupNamed(groupLists(), name);
			if (personal == null && group == null) {
				reply(12, "No such list");
				return;
			}
			Vector members = (personal != null) ? (Vector) box.lists.get(personal) : groupMembers(group);
			if (members.size() == 0)
				reply(2, "");
			for (int i = 0; i < members.size(); i++)
				reply(i < members.size() - 1 ? 1 : 0, (String) members.elementAt(i));
		}

		private void defineList(String name) throws IOException
		{
			if (listData == null)
				reply(13, "Send the list with LDAT first");
			else if (name.length() == 0)
				reply(12, "No list name");
			else if (groupNamed(groupLists(), name) != null)
				reply(12, name + " is a group list");
			else {
				Vector members = new Vector();
				StringTokenizer st = new StringTokenizer(listData, "\r\n");
				while (st.hasMoreTokens()) {
					String m = st.nextToken().trim();
					if (m.length() > 0)
						members.addElement(m);
				}
				String old = box.listNamed(name);
				if (old != null) {
					box.listNames.removeElement(old);
					box.lists.remove(old);
				}
				box.listNames.addElement(name);
				box.lists.put(name, members);
				listData = null;
				reply(10);
			}
		}

		// ---------------------------------------------------------------- counted data

		/** MDAT <n> <type>, VDAT <n>, LDAT <n>: "50", n bytes from the client, then "10". */
		private void receiveData(String cmd, String args) throws IOException
		{
			int n;
			synchronized (MailServer.this) {
				if (!signedOn) {
					reply(21, "Not signed on");
					return;
				}
				try {
					n = Integer.parseInt(new StringTokenizer(args).nextToken());
				} catch (RuntimeException e) {
					reply(12, "Usage: " + cmd + " <length>");
					return;
				}
				if (n < 0) {
					reply(12, "Bad length");
					return;
				}
				reply(50, "Send " + n + " bytes");
			}
			out.flush();
			byte[] data = new byte[n];
			int got = 0;
			while (got < n) {
				int r = in.read(data, got, n - got);
				if (r < 0)
					throw new IOException("connection closed in data");
				got += r;
			}
			String s = new String(data, "ISO-8859-1");
			synchronized (MailServer.this) {
				if (cmd.equals("MDAT"))
					composed = s;
				else if (cmd.equals("VDAT")) {
					box.vacation = s;
					box.answered.removeAllElements();
				} else
					listData = s;
				reply(10);
			}
		}
	}

	// -------------------------------------------------------------------- helpers

	private static Vector words(String s)
	{
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(s);
		while (st.hasMoreTokens())
			v.addElement(st.nextToken());
		return v;
	}

	/**
	 * "text" with doubled quotes -> text, ended by the first lone quote as PDEF values are; an
	 * unquoted argument is taken as it is.
	 */
	static String unquote(String s)
	{
		if (s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"')
			return s;
		StringBuffer b = new StringBuffer();
		for (int i = 1; i < s.length() - 1; i++) {
			if (s.charAt(i) == '"' && s.charAt(++i) != '"')
				break;
			b.append(s.charAt(i));
		}
		return b.toString();
	}

}
