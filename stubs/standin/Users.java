/*
 * Stand-in: the user table that the directory, mail and bulletin stand-in servers share. It is
 * read from a tab-separated file (stubs/users.txt: a header line of field names, then one user a
 * line) and kept in memory, changes included, while the stand-ins run.
 */
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Users
{
	public static final String DEFAULT_FILE = "stubs/users.txt";

	private Vector fields = new Vector();
	private Vector rows = new Vector(); // of Hashtable, field name -> value

	public Users(String file) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		String line = in.readLine();
		String[] names = line.split("\t");
		for (int i = 0; i < names.length; i++) fields.addElement(names[i].trim().toUpperCase());
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0) continue;
			String[] values = line.split("\t", -1);
			Hashtable row = new Hashtable();
			for (int i = 0; i < names.length; i++)
				row.put(fields.elementAt(i), i < values.length ? values[i] : "");
			rows.addElement(row);
		}
		in.close();
	}

	/** The field names of the table, PASSWORD included. */
	public synchronized String[] fieldNames()
	{
		String[] names = new String[fields.size()];
		fields.copyInto(names);
		return names;
	}

	public synchronized boolean hasField(String field)
	{
		return fields.contains(field.toUpperCase());
	}

	/** The UIDs of every user, in table order. */
	public synchronized Vector uids()
	{
		Vector uids = new Vector();
		for (int i = 0; i < rows.size(); i++) uids.addElement(((Hashtable) rows.elementAt(i)).get("UID"));
		return uids;
	}

	/**
	 * The UIDs that a search names: "#uid" is an exact UID; otherwise each word of the search must
	 * be a case-insensitive prefix of a different word of the user's NAME or NICKNAME.
	 */
	public synchronized Vector lookup(String search)
	{
		Vector found = new Vector();
		search = search.trim();
		for (int i = 0; i < rows.size(); i++) {
			Hashtable row = (Hashtable) rows.elementAt(i);
			if (search.startsWith("#")) {
				if (search.substring(1).trim().equals(row.get("UID"))) found.addElement(row.get("UID"));
			} else if (search.length() > 0 && matches(search, row)) found.addElement(row.get("UID"));
		}
		return found;
	}

	private boolean matches(String search, Hashtable row)
	{
		Vector words = new Vector();
		StringTokenizer st = new StringTokenizer(row.get("NAME") + " " + row.get("NICKNAME"));
		while (st.hasMoreTokens()) words.addElement(st.nextToken().toLowerCase());
		st = new StringTokenizer(search.toLowerCase(), " .,");
		while (st.hasMoreTokens()) {
			String w = st.nextToken();
			int i = 0;
			while (i < words.size() && !((String) words.elementAt(i)).startsWith(w)) i++;
			if (i == words.size()) return false;
			words.removeElementAt(i);
		}
		return true;
	}

	private Hashtable row(String uid)
	{
		for (int i = 0; i < rows.size(); i++) {
			Hashtable row = (Hashtable) rows.elementAt(i);
			if (row.get("UID").equals(uid)) return row;
		}
		return null;
	}

	/** A user's field, or null for an unknown user or field. */
	public synchronized String get(String uid, String field)
	{
		Hashtable row = row(uid);
		return row == null ? null : (String) row.get(field.toUpperCase());
	}

	public synchronized void set(String uid, String field, String value)
	{
		Hashtable row = row(uid);
		if (row != null && hasField(field)) row.put(field.toUpperCase(), value);
	}

	/** The user's key: the password's bytes, at most 8, zero-filled to 8. */
	public synchronized byte[] key(String uid)
	{
		byte[] key = new byte[8];
		String password = get(uid, "PASSWORD");
		if (password == null) return key;
		byte[] b = password.getBytes();
		System.arraycopy(b, 0, key, 0, Math.min(8, b.length));
		return key;
	}
}
