/*
 * Stand-in for the bulletin server (see BulletinServer): one topic (a newsgroup), its articles,
 * who may post to it, and each user's subscription and read state.
 */
package standin;

import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

class BulletinTopic
{
	String name, title, about;
	/** The UIDs that may post, or null when everyone may. */
	Vector posters;
	Vector articles = new Vector();
	int next = 1;
	Vector subscribers = new Vector();
	Hashtable lastSeen = new Hashtable();   // uid -> Integer
	Hashtable clientInfo = new Hashtable(); // uid -> String

	BulletinTopic(String name, String title, String about, Vector posters)
	{
		this.name = name;
		this.title = title;
		this.about = about;
		this.posters = posters;
	}

	boolean mayPost(String uid)
	{
		return posters == null || posters.contains(uid);
	}

	BulletinArticle add(Vector header, Vector body, Date arrival) throws ParseException
	{
		BulletinArticle article = new BulletinArticle(next, name, header, body, arrival);
		next++;
		articles.addElement(article);
		return article;
	}

	/** The articles that have not expired, in order of number. */
	Vector current(Date now)
	{
		Vector current = new Vector();
		for (int i = 0; i < articles.size(); i++) {
			BulletinArticle article = (BulletinArticle) articles.elementAt(i);
			if (!article.expired(now)) current.addElement(article);
		}
		return current;
	}

	BulletinArticle article(int number, Date now)
	{
		Vector current = current(now);
		for (int i = 0; i < current.size(); i++)
			if (((BulletinArticle) current.elementAt(i)).number == number)
				return (BulletinArticle) current.elementAt(i);
		return null;
	}

	/** "count first last": with no article, first is the next number and last the one before. */
	String range(Date now)
	{
		Vector current = current(now);
		if (current.size() == 0) return "0 " + next + " " + (next - 1);
		return current.size() + " " + ((BulletinArticle) current.firstElement()).number + " "
			+ ((BulletinArticle) current.lastElement()).number;
	}

	/** The number of the last article that has not expired; 0 when none is left, so nothing is new. */
	int last(Date now)
	{
		Vector current = current(now);
		return current.size() == 0 ? 0 : ((BulletinArticle) current.lastElement()).number;
	}

	int lastSeen(String uid)
	{
		Integer seen = (Integer) lastSeen.get(uid);
		return seen == null ? 0 : seen.intValue();
	}

	/** The user's topic record: name,"title",subscribed,may post,first-last,lastSeen,"clientInfo". */
	String record(String uid, Date now)
	{
		String[] range = range(now).split(" ");
		String info = (String) clientInfo.get(uid);
		return name + ",\"" + title.replace("\"", "\"\"") + "\"," + (subscribers.contains(uid) ? "Y" : "N")
			+ "," + (mayPost(uid) ? "Y" : "N") + "," + range[1] + "-" + range[2] + "," + lastSeen(uid)
			+ ",\"" + (info == null ? "" : info) + "\"";
	}
}
