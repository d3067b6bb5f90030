package BELTETEC;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The signed-on session with the bulletin server. It keeps NNTPConnection's socket,
 * connect and QUIT, and uses standard NNTP where a command exists (AUTHINFO, GROUP, XOVER,
 * ARTICLE, POST, DATE). The per-user layer has commands of its own:
 * <pre>
 *   XTOPICS                      215, then one topic record a line, ended by "."
 *   XNEWBULLS                    215, the records of monitored topics with articles above lastSeen
 *   XABOUT name                  215, then the topic's description, ended by "."
 *   XSUBSCRIBE name              290 when done
 *   XUNSUBSCRIBE name            290 when done
 *   XREADSTATE name lastSeen clientInfo   290 when stored
 * </pre>
 * A topic record is what BMBulletin(String) parses: name,"topic",Y|N,Y|N,first-last,lastSeen,"clientInfo".
 * AUTHINFO PASS is answered 281 when accepted, 481 when refused and 023 when the user is signed
 * on to the server from another place.
 */
public class BMBConnection extends NNTPConnection
{
    // reply codes of the server that this class checks
    static final int AUTHOK      = 281;
    static final int PASSWORD    = 381;
    static final int GROUPOK     = 211;
    static final int LISTFOLLOWS = 215;
    static final int ARTICLEOK   = 220;
    static final int OVERVIEWOK  = 224;
    static final int DATEOK      = 111;
    static final int DONE        = 290;

    /** The form of the dates in the overview and in getTOD. */
    static final String DATEFORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

    public String UID = "";
    public String userName = "";
    public String emailAddr = "";
    public String password = "";
    public String replyTo = "";

    public BMBConnection()
    {
	// the server is given at sign-on; NNTPConnection's constructor sets DEBUG, so it is passed on
	super("", NNTPConnection.DEBUG);
    }

    public void specifyServer(String theServer)
    { super.specifyServer(theServer); }

    /**
     * A session that is still open is ended with QUIT first, so the server has let the user go
     * before the next Login.
     */
    public synchronized void connect() throws IOException, Exception
    {
	disconnect();
	super.connect();
    }

    public synchronized void disconnect() throws IOException
    { super.disconnect(); }

    public boolean connected()
    { return isConnected; }

    /**
     * Logs in with UID and password.
     * @return code 0 when accepted, 23 when the user is using the server from another place, or
     * the server's refusal.
     */
    public synchronized BELTETECServerReply Login() throws BMBNotConnectedException
    {
	// A first reply other than 381 skips PASS. 281 here still counts as accepted, and anything
	// else is returned unchanged.
	BELTETECServerReply rep = command("AUTHINFO USER " + UID);
	if (rep.code == PASSWORD)
	    rep = command("AUTHINFO PASS " + password);
	// 0 marks success for the caller. 481 and "023" (read as 23) pass through as they are.
	if (rep.code == AUTHOK)
	    rep.code = 0;
	// Fills the read list and sorting from the server text.
	return rep;
    }

    /**
     * @return every topic, with the user's subscription and read state, or null when there is no
     * session with the server.
     */
    public synchronized BMBulletin[] getBulletins() throws Exception
    {
	// Only a missing or lost session becomes null. A wrong reply code still throws from expect.
	try
	{ return readBulletins(command("XTOPICS")); }
	catch (BMBNotConnectedException bnce)
	{ return null; }
    }

    /**
     * @return the monitored topics that have articles above their lastSeen, or null when there
     * are none.
     */
    public synchronized BMBulletin[] checkNewBull() throws BMBNotConnectedException, Exception
    {
	BMBulletin[] news = readBulletins(command("XNEWBULLS"));
	// An empty list is turned into null, so callers test for null, not length.
	if (news.length == 0)
	    return null;
	return news;
    }

    public synchronized String getAbout(String usenetName) throws Exception
    {
	return readText(expect(command("XABOUT " + usenetName), LISTFOLLOWS));
    }

    public synchronized void subscribe(String usenetName) throws Exception
    { expect(command("XSUBSCRIBE " + usenetName), DONE); }

    public synchronized void unsubscribe(String usenetName) throws Exception
    { expect(command("XUNSUBSCRIBE " + usenetName), DONE); }

    /**
     * Stores a topic's read state for the user: the highest article number seen and the client
     * info (the read list and the sorting, e.g. "3-7,9;-2").
     */
    public synchronized void setReadState(String usenetName, int lastSeen, String clientInfo)
	throws Exception
    {
	// The command is one line with clientInfo as its last word, so a line break in clientInfo
	// would end the command early.
	expect(command("XREADSTATE " + usenetName + ' ' + lastSeen + ' ' + clientInfo), DONE);
    }

    /**
     * Makes the topic the current one.
     * @return the words of the GROUP reply: count, first, last and name.
     */
    public synchronized String[] selectTopic(String usenetName) throws Exception
    {
	// e.g. text "3 1 3 name" gives {"3", "1", "3", "name"}.
	String text = expect(command("GROUP " + usenetName), GROUPOK).text;
	java.util.StringTokenizer st = new java.util.StringTokenizer(text, " ");
	String[] words = new String[st.countTokens()];
	for (int i = 0; i < words.length; i++)
	    words[i] = st.nextToken();
	return words;
    }

    /**
     * The summaries of the current topic's articles numbered first to last, from the overview:
     * number, subject, from, date, message-id, references, bytes, lines, then "Expires: date".
     */
    public synchronized BMBArticleSummary[] getArticleSummaries(int first, int last)
	throws Exception
    {
	String overview = readText(expect(command("XOVER " + first + '-' + last), OVERVIEWOK));
	SimpleDateFormat df = dateFormat();
	Vector summaries = new Vector();
	java.util.StringTokenizer lines = new java.util.StringTokenizer(overview, "\n");
	while (lines.hasMoreTokens())
	{
	    // The limit -1 keeps trailing empty fields, so positions stay fixed when references or
	    // later fields are empty.
	    String[] fields = lines.nextToken().split("\t", -1);
	    Date expires = null;
	    // Extra header fields start at index 8. The name is matched ignoring case, and the value
	    // after the 8 characters is parsed in DATEFORMAT.
	    for (int i = 8; i < fields.length; i++)
		if (fields[i].regionMatches(true, 0, "Expires:", 0, 8))
		    expires = df.parse(fields[i].substring(8).trim());
	    // One article without Expires fails the whole listing rather than being skipped.
	    if (expires == null)
		throw new ParseException("No expiration date for article " + fields[0], 0);
	    summaries.addElement(new BMBArticleSummary(Integer.parseInt(fields[0]), fields[1],
		posterName(fields[2]), df.parse(fields[3]), expires));
	}
	BMBArticleSummary[] result = new BMBArticleSummary[summaries.size()];
	summaries.copyInto(result);
	return result;
    }

    /**
     * @return the article of the current topic: header, a blank line and body, lines joined by
     * '\n'.
     */
    public synchronized String getArticle(int number) throws Exception
    {
	return readText(expect(command("ARTICLE " + number), ARTICLEOK));
    }

    /**
     * @return the server's time of day, in the form of a Date header.
     */
    public synchronized String getTOD() throws Exception
    {
	String text = expect(command("DATE"), DATEOK).text.trim();
	// DATE gives 14 digits read as GMT, then written again in DATEFORMAT.
	SimpleDateFormat nntp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	nntp.setTimeZone(TimeZone.getTimeZone("GMT"));
	return dateFormat().format(nntp.parse(text));
    }

    /**
     * Posts an article as ComposeArticleWin writes it, leading dots doubled and ended by the "."
     * line, on the signed-on session (the inherited postArticle opens and closes a session of its
     * own, and does the doubling and the "." line itself).
     */
    public synchronized void postArticle(String newsPosting) throws Exception
    {
	// Nothing is sent until the server invites the text. The second reply tells whether the
	// article was taken.
	expect(command("POST"), SENDPOSTING);
	try
	{ sendBytes(newsPosting); }
	catch (IOException ioe)
	{ throw new BMBNotConnectedException(); }
	// readReply, not command, because no further command line is sent.
	expect(readReply(), POSTINGOK);
    }

    // "alice@host (Alice Smith)" gives "Alice Smith"; an address alone is kept as it is
    private static String posterName(String from)
    {
	// The first '(' and the last ')' are used, so "a@b (Al (Jr))" gives "Al (Jr)".
	int open = from.indexOf('(');
	int close = from.lastIndexOf(')');
	if (open >= 0 && close > open)
	    return from.substring(open + 1, close).trim();
	return from.trim();
    }

    static SimpleDateFormat dateFormat()
    {
	// A new instance each call, since SimpleDateFormat is not safe to share between threads.
	// Locale.US keeps day and month names English under any default locale.
	SimpleDateFormat df = new SimpleDateFormat(DATEFORMAT, Locale.US);
	df.setTimeZone(TimeZone.getTimeZone("GMT"));
	return df;
    }

    private BMBulletin[] readBulletins(BELTETECServerReply rep) throws Exception
    {
	java.util.StringTokenizer lines =
	    new java.util.StringTokenizer(readText(expect(rep, LISTFOLLOWS)), "\n");
	// StringTokenizer skips empty lines, so a blank line yields no record and the count matches
	// the loop.
	BMBulletin[] bulletins = new BMBulletin[lines.countTokens()];
	for (int i = 0; i < bulletins.length; i++)
	    bulletins[i] = new BMBulletin(lines.nextToken());
	return bulletins;
    }

    private BELTETECServerReply expect(BELTETECServerReply rep, int code) throws Exception
    {
	// Any code but the expected one throws, with the server's text as the message.
	if (rep.code != code)
	    throw new Exception("Bulletin server: " + rep.text);
	return rep;
    }

    private BELTETECServerReply command(String cmd) throws BMBNotConnectedException
    {
	// Fails at once without touching the socket once a session has been dropped.
	if (!isConnected)
	    throw new BMBNotConnectedException("Not connected to the bulletin server.");
	try
	{ sendCmd(cmd); }
	catch (IOException ioe)
	{ throw new BMBNotConnectedException(); }
	return readReply();
    }

    private BELTETECServerReply readReply() throws BMBNotConnectedException
    {
	String reply = readLine();
	if (DEBUG)
	    System.err.println(reply);
	return new BELTETECServerReply(reply);
    }

    /**
     * Reads the lines of a multi-line reply up to the "." line, undoing the doubled leading dot;
     * each line ends in '\n', so an article's blank line after the header is kept as "\n\n".
     */
    private String readText(BELTETECServerReply rep) throws BMBNotConnectedException
    {
	StringBuffer text = new StringBuffer();
	String line;
	// A lost session throws from readLine, so the loop never sees null.
	while (!(line = readLine()).equals("."))
	{
	    // Only one dot is removed: "..x" gives ".x" and "..." gives "..".
	    if (line.startsWith(".."))
		line = line.substring(1);
	    text.append(line).append('\n');
	}
	return text.toString();
    }

    private String readLine() throws BMBNotConnectedException
    {
	String line = null;
	try
	{ line = inStream.readLine(); }
	catch (IOException readError) { }
	if (line == null)
	{
	    // the server is gone: drop the session, so connected() tells it
	    try { skt.close(); } catch (IOException discard_me) { }
	    // Every later command now fails fast until connect() is called again.
	    isConnected = false;
	    throw new BMBNotConnectedException();
	}
	return line;
    }
}
