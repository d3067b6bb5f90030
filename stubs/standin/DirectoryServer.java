/*
 * Stand-in for the directory (DND) server, for running and testing the client here. It speaks the
 * line protocol that DND.DNDConnection uses (LOOKUP, FIELDS, CHANGE with a challenge answered by
 * PASE, CHPW) over TCP, port 902 unless another is given, and serves the shared user table
 * (Users), keeping changes in memory while it runs.
 *
 * Replies: a three digit code, a space, text. The client follows each command with an empty
 * line, so blank lines are ignored.
 *   LOOKUP <search>,F1 F2 ...      101 <matches> <fields>, one "110 <value>" per field of each
 *                                  match (row by row), 200; 520 no match; 501 unknown field
 *   FIELDS F1 F2 ...               102 <n>, one "120 <name> <write> <read>" per field, 200;
 *                                  501 unknown field
 *   CHANGE <user>,<FIELD> "<value>"  300 <challenge>; then PASE <E_key(challenge)> gives 200,
 *                                  530 bad password, 521 a field the user may not write
 *   CHPW <user>,<E_new(old)>,<E_old(new)>  200 (new password stored) or 530
 * <user> is "#uid" or a name that matches one user. Keys are the password's bytes zero-filled to
 * 8; the cipher is single-block DES; blocks travel as three octal digits a byte. PASSWORD is never
 * listed or returned.
 * Access flags: write U = the user may change it, N = no one; read A = anyone.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;

public class DirectoryServer extends StandInServer
{
	public static final int DEFAULT_PORT = 902;

	/** The fields a user may change in his own entry. */
	static final String[] WRITABLE = { "NICKNAME", "HINMANADDR", "PHONE", "URL", "MAILADDR" };


	public DirectoryServer(Users users, int port) throws IOException
	{
		super("DirectoryServer:" + port, users, port);
	}

	void serve(Socket s)
	{
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			out.println("220 Directory stand-in ready");
			String line;
			while ((line = readCommand(in)) != null) {
				String cmd = line, arg = "";
				int sp = line.indexOf(' ');
				if (sp >= 0) {
					cmd = line.substring(0, sp);
					arg = line.substring(sp + 1);
				}
				cmd = cmd.toUpperCase();
				try {
					if (cmd.equals("LOOKUP")) lookup(arg, out);
					else if (cmd.equals("FIELDS")) fields(arg, out);
					else if (cmd.equals("CHANGE")) change(arg, in, out);
					else if (cmd.equals("CHPW")) chpw(arg, out);
					else out.println("500 Unknown command " + cmd);
				} catch (RuntimeException e) {
					out.println("504 Bad argument: " + e.getMessage());
				}
			}
			s.close();
		} catch (IOException e) {
			// the client went away
		}
	}

	/** The next non-blank line, without its line end; null at end of input. */
	static String readCommand(BufferedReader in) throws IOException
	{
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() > 0) return line;
		}
		return null;
	}

	/** Field names of a list, upper case; null if one is unknown (PASSWORD counts as unknown). */
	String[] fieldList(String list)
	{
		StringTokenizer st = new StringTokenizer(list);
		String[] f = new String[st.countTokens()];
		for (int i = 0; i < f.length; i++) {
			f[i] = st.nextToken().toUpperCase();
			if (!users.hasField(f[i]) || f[i].equals("PASSWORD")) return null;
		}
		return f;
	}

	void lookup(String arg, PrintWriter out)
	{
		int comma = arg.indexOf(',');
		String[] f = fieldList(comma < 0 ? "" : arg.substring(comma + 1));
		if (f == null) {
			out.println("501 Unknown field");
			return;
		}
		Vector found = users.lookup(comma < 0 ? arg : arg.substring(0, comma));
		if (found.size() == 0) {
			out.println("520 No such name");
			return;
		}
		out.println("101 " + found.size() + " " + f.length);
		for (int i = 0; i < found.size(); i++)
			for (int j = 0; j < f.length; j++)
				out.println("110 " + users.get((String) found.elementAt(i), f[j]));
		out.println("200 Done");
	}

	void fields(String arg, PrintWriter out)
	{
		String[] f = fieldList(arg);
		if (f == null) {
			out.println("501 Unknown field");
			return;
		}
		out.println("102 " + f.length);
		for (int i = 0; i < f.length; i++)
			out.println("120 " + f[i] + " " + (writable(f[i]) ? 'U' : 'N') + " A");
		out.println("200 Done");
	}

	static boolean writable(String field)
	{
		return Arrays.asList(WRITABLE).contains(field);
	}

	/** The one UID that a "#uid" or a name names; else null, having answered 520 or 522. */
	String user(String name, PrintWriter out)
	{
		Vector found = users.lookup(name);
		if (found.size() == 1) return (String) found.elementAt(0);
		out.println(found.size() == 0 ? "520 No such name" : "522 Ambiguous name");
		return null;
	}

	void change(String arg, BufferedReader in, PrintWriter out) throws IOException
	{
		int comma = arg.indexOf(',');
		if (comma < 0) {
			out.println("503 Missing argument");
			return;
		}
		String uid = user(arg.substring(0, comma), out);
		if (uid == null) return;
		String rest = arg.substring(comma + 1).trim();
		int sp = rest.indexOf(' ');
		String field = (sp < 0 ? rest : rest.substring(0, sp)).toUpperCase();
		String value = sp < 0 ? "" : rest.substring(sp + 1).trim();
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1);
		value = value.replaceAll("\"\"", "\"");
		if (field.length() == 0 || fieldList(field) == null) {
			out.println("501 Unknown field");
			return;
		}
		if (!challenge(uid, in, out)) {
			out.println("530 Bad password");
			return;
		}
		if (!writable(field)) {
			out.println("521 Access denied");
			return;
		}
		users.set(uid, field, value);
		out.println("200 Done");
	}

	/** Sends a random challenge and reads the PASE answer: true if it is E_key(challenge). */
	boolean challenge(String uid, BufferedReader in, PrintWriter out) throws IOException
	{
		byte[] chal = challenge();
		out.println("300 " + toOctal(chal));
		String line = readCommand(in);
		if (line == null || !line.toUpperCase().startsWith("PASE ")) return false;
		return line.substring(5).trim().equals(toOctal(des(Cipher.ENCRYPT_MODE, users.key(uid), chal)));
	}

	void chpw(String arg, PrintWriter out)
	{
		StringTokenizer st = new StringTokenizer(arg, ",");
		if (st.countTokens() != 3) {
			out.println("503 Missing argument");
			return;
		}
		String uid = user(st.nextToken(), out);
		if (uid == null) return;
		byte[] oldUnderNew = fromOctal(st.nextToken().trim());
		byte[] newUnderOld = fromOctal(st.nextToken().trim());
		byte[] oldKey = users.key(uid);
		byte[] newKey = des(Cipher.DECRYPT_MODE, oldKey, newUnderOld);
		if (!Arrays.equals(des(Cipher.ENCRYPT_MODE, newKey, oldKey), oldUnderNew)) {
			out.println("530 Bad password");
			return;
		}
		int len = newKey.length;
		while (len > 0 && newKey[len - 1] == 0) len--;
		users.set(uid, "PASSWORD", new String(newKey, 0, len));
		out.println("200 Password changed");
	}

}
