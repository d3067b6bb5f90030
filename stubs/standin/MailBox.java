/*
 * Stand-in (part of the mail stand-in server, MailServer): one user's mail as the stand-in keeps
 * it in memory: the folders Trash (0), Sent (1), In Box (2) and the user's own, the server
 * preferences, the vacation text, the personal mailing lists, and the new mail and notices that
 * WARN has not reported yet.
 */
package standin;

import java.util.Hashtable;
import java.util.Vector;

class MailBox
{
	final String uid;
	Vector folders = new Vector();          // of MailBox.Folder, in listing order
	int nextFolder = 3;
	Hashtable prefs = new Hashtable();      // name -> value
	String vacation;                        // null when none is set
	Vector answered = new Vector();         // uids already sent the vacation text
	Vector listNames = new Vector();        // personal lists, in the order they were made
	Hashtable lists = new Hashtable();      // list name -> Vector of member lines
	Vector newMail = new Vector();          // ids (Long) delivered to the In Box since the last WARN
	Vector notices = new Vector();          // texts for the user not yet reported
	MailServer.Session session;             // the signed-on session, if any

	MailBox(String uid)
	{
		this.uid = uid;
		folders.addElement(new Folder(0, "Trash"));
		folders.addElement(new Folder(1, "Sent"));
		folders.addElement(new Folder(2, "In Box"));
	}

	Folder folder(int id)
	{
		for (int i = 0; i < folders.size(); i++)
			if (((Folder) folders.elementAt(i)).id == id)
				return (Folder) folders.elementAt(i);
		return null;
	}

	Folder folderNamed(String name)
	{
		for (int i = 0; i < folders.size(); i++)
			if (((Folder) folders.elementAt(i)).name.equalsIgnoreCase(name))
				return (Folder) folders.elementAt(i);
		return null;
	}

	/** A message of any folder. */
	MailMessage find(long id)
	{
		for (int i = 0; i < folders.size(); i++) {
			MailMessage m = ((Folder) folders.elementAt(i)).get(id);
			if (m != null)
				return m;
		}
		return null;
	}

	/** The personal list of that name, in the case it was saved with; null if none. */
	String listNamed(String name)
	{
		for (int i = 0; i < listNames.size(); i++)
			if (((String) listNames.elementAt(i)).equalsIgnoreCase(name))
				return (String) listNames.elementAt(i);
		return null;
	}

	boolean pending()
	{
		return newMail.size() > 0 || notices.size() > 0;
	}

	static class Folder
	{
		int id;
		String name;
		Vector messages = new Vector();     // of MailMessage, in arrival order

		Folder(int id, String name)
		{
			this.id = id;
			this.name = name;
		}

		MailMessage get(long messageId)
		{
			for (int i = 0; i < messages.size(); i++)
				if (((MailMessage) messages.elementAt(i)).id == messageId)
					return (MailMessage) messages.elementAt(i);
			return null;
		}

		long bytes()
		{
			long n = 0;
			for (int i = 0; i < messages.size(); i++)
				n += ((MailMessage) messages.elementAt(i)).text.length();
			return n;
		}

		/** The FLIS line: id,count,"name",bytes */
		String line()
		{
			return id + "," + messages.size() + "," + MailMessage.quote(name) + "," + bytes();
		}
	}
}
