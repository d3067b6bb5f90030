package BELTETEC;

import java.util.Date;

/**
 * The summary of one article of a Bulletin, as the server's overview gives it; readStatus is set
 * from the user's read list by BMBulletin.setSummaries.
 */
public class BMBArticleSummary
{
    public int number;
    public boolean readStatus;
    public String subject;
    public String poster;
    public Date date;
    /**
     * getArticleSummaries never builds a summary with expires null; it throws instead.
     */
    public Date expires;

    public BMBArticleSummary(int number, String subject, String poster, Date date, Date expires)
    {
	this.number = number;
	this.subject = subject;
	this.poster = poster;
	this.date = date;
	this.expires = expires;
    }
}
