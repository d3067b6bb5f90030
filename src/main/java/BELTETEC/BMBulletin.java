package BELTETEC;

import talroDex.Comparator;
import talroDex.TokenizeStringOnChar;
import talroDex.sortedVector;

import java.util.Enumeration;
import java.util.Vector;

/**
     * Objects of this class represent server-side BlitzMail Bulletins.
     * BlitzMail bulletins contain summaries of articles.
     */
public class BMBulletin
{
     /** Constant indicating that this Bulletin is sorted by read status.
     * 
	 * @see #setSorting(int)
     */
    public static final int SORTBYREAD = 1;

     /** Constant indicating that this Bulletin is sorted by article date.
     * 
	 * @see #setSorting(int)
     */
    public static final int SORTBYDATE = 2;

     /** Constant indicating that this Bulletin is sorted by poster.
     * 
	 * @see #setSorting(int)
     */
    public static final int SORTBYPOSTER = 3;

     /** Constant indicating that this Bulletin is sorted by subject.
     * 
	 * @see #setSorting(int)
     */
    public static final int SORTBYSUBJECT = 4;

     /** Constant indicating that this Bulletin is sorted by expiration date.
     * 
	 * @see #setSorting(int)
     */
    public static final int SORTBYEXP = 5;

     /** Constant indicating that this Bulletin is sorted by article number.
     * 
	 * @see #setSorting(int)
     */
    public static final int SORTBYNUMBER = 6;
    
    /** the list of BMBArticleSummary's currently in the Bulletin. */
    protected sortedVector articles;
    /** the number of articles in the Bulletin. */
    public int articleCount;
    /** a sorting protcol for the Bulletin.  Defaults to SORTBYDATE.
     * 
	 * @see #setSorting(int)
     */
    public int sortingProtocol = SORTBYDATE;
    /** UseNet name of this Bulletin */
    public String usenetName;
    /** "friendly" topic name of this Bulletin */
    public String topic;

    /* is the user subscribed to this Bulletin? */
    public boolean subscribed;
    /* may the user post to this Bulletin? */
    public boolean poster;

    /* first and last valid articles for this bulletin*/
    int first;
    int last;

    /** Highest article number seen so far. */
    public int lastSeen;
    public boolean newLastSeen = false;    
    public String clientInfo;

    public BMBulletin(String bulletinData)
    {
	   // parse our data

       int comma = bulletinData.indexOf(',',0);
       // The record is comma-separated: name, quoted topic, Y/N subscribed, Y/N may post,
       // "first-last" range, last seen number, quoted client info.
       usenetName = bulletinData.substring(0,comma);
	   // Skips the comma and the one character after it, which is taken to be a separator before
	   // the opening quote of the topic.
	   bulletinData = bulletinData.substring(comma+2,bulletinData.length()).trim();

	   // A doubled quote ("") inside the topic is an escaped quote, so the scan keeps going past
	   // each pair until it finds a single closing quote.
	   comma = bulletinData.indexOf('"',0);
	   while (bulletinData.charAt(comma+1) == '"')
	   comma = bulletinData.indexOf('"',comma+2);
	   // The closing quote is kept in the substring so unquote can strip it; comma is then moved
	   // past it.
	   topic = unquote(bulletinData.substring(0,comma++));
	   bulletinData = bulletinData.substring(comma+1,bulletinData.length()).trim();

	   comma = bulletinData.indexOf(',',0);
	   subscribed = bulletinData.substring(0,comma).equals("Y");
	   bulletinData = bulletinData.substring(comma+1,bulletinData.length()).trim();

	   comma = bulletinData.indexOf(',',0);
	   poster = bulletinData.substring(0,comma).equals("Y");
	   bulletinData = bulletinData.substring(comma+1,bulletinData.length()).trim();

	   comma = bulletinData.indexOf(',',0);
	   String range = bulletinData.substring(0,comma);
	   int hyphen = range.indexOf('-',0);
	   // The range has the form "first-last", e.g. "12-40" gives first 12 and last 40. A range
	   // with no hyphen throws here.
	   first = Integer.parseInt(range.substring(0,hyphen++));
	   last = Integer.parseInt(range.substring(hyphen));
	   bulletinData = bulletinData.substring(comma+1,bulletinData.length()).trim();

	   comma = bulletinData.indexOf(',',0);
	   lastSeen = Integer.parseInt(bulletinData.substring(0,comma));
	   bulletinData = bulletinData.substring(comma+1,bulletinData.length()).trim();

	   // Whatever follows the last seen number is client info, e.g. a read list such as "3-7,9"
	   // optionally ending in ";-2".
	   clientInfo = unquote(bulletinData);
    }

    /** Returns the BMBArticleSummary at the specified index in the current sorted order.
     * @param bulletinIndex the index of the desired BMBArticleSummary.
     * @return the BMBArticleSummary at the specified index.
     */
    public BMBArticleSummary selectIndex (int bulletinIndex) 
	{ return (BMBArticleSummary) articles.elementAt(bulletinIndex); }

    /** Returns the BMBArticleSummary with the specified article number.
     * @param number the article number of the desired BMBArticleSummary.
     * @return the BMBArticleSummary with the specified article number.
     */
    public BMBArticleSummary select (int number)
    {
	// This is a linear scan in sorted order, so cost grows with bulletin size. Null entries are
	// skipped, and the first match wins if numbers repeat.
	int i = 0;
	BMBArticleSummary thisArticle = null;
	for ( ; i < articles.size(); i++)
	{
	    thisArticle = (BMBArticleSummary) articles.elementAt(i);
	    if (thisArticle != null && thisArticle.number == number)
		break;
	}
	// When the loop runs out, thisArticle holds the last element checked, so the index test (not a
	// null test) decides whether a match was found.
	if (i >= articles.size())
	    return null;
	return thisArticle;
    }

    /** Marks an article's summary as read or unread.
     * 
     * @param number the mark number of the target article.
     * @param readStatus the new read status of the article.
     * @exception Exception If the target BMBArticleSummary cannot be found.
     */
    public void markRead (int number, boolean readStatus)
	throws Exception
    {
	int i = 0;
        BMBArticleSummary thisArticle = null;

        for ( ; i < articles.size(); i++)
        {
            thisArticle = (BMBArticleSummary) articles.elementAt(i);
	    if (thisArticle != null && thisArticle.number == number)
	    {
		thisArticle.readStatus = readStatus;
		break;	
	    }
        }
        // A missing number is reported only by the index test; a match at the last position still
        // breaks with i below size.
        if (i >= articles.size())
	    throw new Exception("Message Summary not found!");
	return;  	       
    }

    /** Sets the article summaries in this Bulletin to those specified in the
       parameter ArticleSummary array.  In addition, this information is used to 
       set information about which articles have been previously read.
     * 
     * @param articleSummaries the BMBArticleSummary objects that should be included in
     * this Bulletin.
     */
    public void setSummaries (BMBArticleSummary[] articleSummaries)
    {
	// This replaces the whole article list. Any summaries added earlier through addArticle are
	// dropped.
	articleCount = articleSummaries.length;
	articles = new sortedVector (articleCount, 3, new Comparator()
	    {
		// This comparator reads sortingProtocol on every call, so changing the field changes the
		// order of later inserts and sorts. Null entries always compare as not greater, so they
		// end up first in ascending order.
		public boolean isGreater (Object o1, Object o2)
	    {
		if (o1 == null)
		    return false;
		if (o2 == null)
		    return true;

		BMBArticleSummary as1 = (BMBArticleSummary) o1;
		BMBArticleSummary as2 = (BMBArticleSummary) o2;

		switch (sortingProtocol)
		{
		// Unread articles come before read ones. Articles with the same read status are ordered by
		// date.
		case BMBulletin.SORTBYREAD:
		    if (as1.readStatus != as2.readStatus)
			if (as1.readStatus && !as2.readStatus)
			    return true;
			else
			    return false;
		    else if (as1.date.compareTo(as2.date) <= 0)
			return false;
		    else
			return true;
		    	    
		case BMBulletin.SORTBYSUBJECT:
      		    String subj1 = as1.subject;
		    String subj2 = as2.subject;

		    // A leading "Re:" is removed, and case is ignored, so replies sort next to the thread
		    // they answer. Ties are ordered by date.
		    if (subj1.startsWith("Re:",0))
			subj1 = subj1.substring(3,subj1.length()).trim();
		    if (subj2.startsWith("Re:",0))
			subj2 = subj2.substring(3,subj2.length()).trim();

                    subj1 = subj1.toLowerCase();
                    subj2 = subj2.toLowerCase();

            	    int result = subj1.compareTo(subj2);
            	    if (result == 0)
                        result = as1.date.compareTo(as2.date);
                    if (result <= 0)
                    	return false;
		    return true;

		case BMBulletin.SORTBYDATE:
		    if (as1.date.compareTo(as2.date) <= 0)
			return false;
		    else
			return true;
		 
		case BMBulletin.SORTBYPOSTER:
		    result = as1.poster.toLowerCase().compareTo(
							     as2.poster.toLowerCase());
                    if (result == 0)
                        result = as1.date.compareTo(as2.date);
                    if (result <= 0)
                        return false;
                    return true;

		case BMBulletin.SORTBYEXP:
		    result = as1.expires.compareTo(as2.expires);
            	    if (result == 0)
                        result = as1.date.compareTo(as2.date);
                    if (result <= 0)
                    	return false;
		    return true;

		case BMBulletin.SORTBYNUMBER:
		    // Subtraction is enough here because article numbers are non-negative ints well below
		    // overflow range.
		    result = as1.number - as2.number;
                    if (result == 0)
                        result = as1.date.compareTo(as2.date);
                    if (result <= 0)
                    	return false;
		    return true;

		// An unknown protocol makes every pair compare equal, so the order is left as the vector
		// gives it.
		default:
		    return false;
		}
	    }
	    }
	    );
		
	// First parse our client info string so that we
	// have up-to-date sorting info
	if (clientInfo.length() > 0)
	{
	    // The newer client info ends in ";" followed by a sign and a protocol number, e.g. ";-2"
	    // means descending by date. This must be parsed before the read list is built, because the
	    // suffix is cut off from clientInfo here.
	    int semi = clientInfo.lastIndexOf(';');
	    if (semi >= 0)
	    {
		// new format--parse the prefs
		articles.setDescending(clientInfo.charAt(semi+1) == '-');
		// The character after the sign must be a digit, or parseInt throws.
		sortingProtocol = Integer.parseInt(clientInfo.substring(semi+2));
		clientInfo = clientInfo.substring(0,semi);
	    }
	}

	// build a Vector from our clientInfo
	Vector readNumbers = new Vector(articleSummaries.length);
	// Each token is a single number or an inclusive range, e.g. "3-5,9" marks 3, 4, 5 and 9 as
	// read. A token starting with a hyphen is not treated as a range, because the test below
	// requires a hyphen after position 0.
	TokenizeStringOnChar tsoc = new TokenizeStringOnChar(clientInfo,',');
	while (tsoc.hasMoreTokens())
	{
	    String token = tsoc.nextToken();
	    int hyphen = token.indexOf('-',0);
	    if (hyphen > 0)
	    {
		int low = Integer.parseInt(token.substring(0,hyphen++));
		int high = Integer.parseInt(token.substring(hyphen));
		for (int i = low; i <= high; i++)
		    readNumbers.addElement(new Integer(i));
	    }
	    else
	    	readNumbers.addElement(new Integer(token));
	}

	// add each article to the list	   
	for (int i=0; i < articleCount; i++)
	{
	    // update lastSeen if needed
	    if (articleSummaries[i].number > lastSeen)
	    {
		// newLastSeen records that this list held a number above the stored high-water mark, so
		// callers know lastSeen changed.
		lastSeen = articleSummaries[i].number;
		newLastSeen = true;
	    }
	    // update read status
	    articleSummaries[i].readStatus = readNumbers.contains(new Integer(articleSummaries[i].number));
	    // Read status is set before insertion, so that SORTBYREAD places the article correctly.
	    articles.insertElement(articleSummaries[i]);
	}
    }

      /** Returns the sort order of this Bulletin.
     * 
     * @return true, if <B>articles </B> is sorted in descending order, false, otherwise.
     */
    public boolean getDescending()
    {
	return articles.getDescending();
    }

      /** Forces a Bulletin sort.
     */
    public void sort()
    {
	articles.sort();
    }
    /** Returns an enumeration of this Bulletin's contents, in its current sort order.
     * 
     * @return An enumeration of this Bulletin's contents, in its current sort order.
     */
    public Enumeration elements()
    { return articles.elements(); }

     /** Sorts this Bulletin by the specified protocol.
     * If the specified protcol is not positive or is already in use, no action will be taken.
     * 
     * @param sortProtocol an int specifying the desired sorting protcol.
     * 
     * @see #sortingProtocol
     */
    public void setSorting(int sortProtocol) 
    {
	// Because of the early return, calling this with the current protocol will not re-sort after
	// the articles change; use sort() for that.
	if (sortProtocol <=0 || sortProtocol == sortingProtocol)
	    return;	    
	synchronized (this)
	{
	    sortingProtocol = sortProtocol;
	    if (articles.size() > 1)
		articles.sort();
	}
    }

    /** Sorts this Bulletin by the specified protocol and sort order.
     * If <B>sortProtocol </B> is already in use, only the sort order is adjusted.
     * 
     * @param sortProtocol an int specifying the desired sorting protcol.
     * @param descend true for descending sort, false for ascending.
     */
    public void setSorting(int sortProtocol, boolean descend) 
    {
	// The order is flipped in place without re-sorting, because the protocol is unchanged and the
	// list is assumed to be already sorted.
	if (sortProtocol == sortingProtocol)
	{
	    // handle case where only the sort order has changed
	    if (articles.getDescending() != descend)
		articles.reverse();
	    return;
	}
	synchronized (this)
	{
	    articles.setDescending(descend);
	    sortingProtocol = sortProtocol;
	    if (articles.size() > 1)
		articles.sort();
	}
    }
    public void reverse()
    { articles.reverse(); }

    /** Returns the vector index of the article in this Bulletin with the specified mark
       number.
     * 
     * @param messageNum the mark number of the target BMBArticleSummary.
     * @return the vector index of the target BMBArticleSummary.
     * @exception Exception if the target article is not found in this Bulletin.
     */
    public int indexOf (int messageNum) throws Exception
    {
	// look for requested msg
        int i = 0;
        BMBArticleSummary thisArticle = null;

        for ( ; i < articles.size(); i++)
        {
            thisArticle = (BMBArticleSummary) articles.elementAt(i);
	    if (thisArticle != null && thisArticle.number == messageNum)
		break;	
        }
        if (i >= articles.size())
            throw new Exception("Article Summary not found!");
	return i;
    }

       /** Removes the article summary with the specified mark number from this Bulletin.
     * 
     * @param messageNum the mark number of the target BMBArticleSummary.
     * @exception Exception if the target article is not found in this Bulletin.
     */
    public synchronized void remove (int messageNum) throws Exception
    {
	// Finding the index and removing the element happen under one lock, so the index cannot go
	// stale in between while other synchronized methods run.
	articles.removeElementAt(indexOf(messageNum));
	articleCount--;
    }

      /** Adds a BMBArticleSummary to this Bulletin.
     * 
     * @param newArticle the BMBArticleSummary object to be added to this Bulletin.
     */
    public void addArticle (BMBArticleSummary newArticle)
    {
	articles.insertElement(newArticle);
	articleCount++;
    }

    /**
     * This removes every quote character, e.g. "a""b" becomes a"b, because after one quote is
     * dropped the search resumes just past the character that followed it. The exact input ""
     * gives an empty string.
     */
    private String unquote (String in)
    {
	if (in.equals("\"\""))
	    return "";

	int offset = in.indexOf('"',0);
	while (offset >= 0)
	{
	    in = (new StringBuffer(in.substring(0,offset))).append(in.substring(++offset)).toString();
	    offset = in.indexOf('"',offset);
	}

	return in;
    }

}
