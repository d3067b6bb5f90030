package BELTETEC;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * NNTP Connection class. This object makes connections to the NNTP server
 * and executes NNTP functions.
 */

public class NNTPConnection 
{
    // Flag indicating that NNTPConnection issues will be logged
    static public boolean DEBUG = false;

    // NNTP server return codes that we care about
    static final short WELCOME     = 200;
    /**
     * 240 and 340 are the standard NNTP replies for an accepted article and for a request to send
     * the article text.
     */
    static final short POSTINGOK   = 240;
    static final short SENDPOSTING = 340;

    static final int NNTPSERVERPORT = 119;

    // Connection variables
    Socket			skt;
    BufferedReader	inStream;
    DataOutputStream 	outStream;
    String			server = "";
    String			proxy = "";
    int			proxyport;

    boolean isConnected = false;

    // Constructor
    public NNTPConnection (String theServer, boolean isDebug) 
    {
	super();
    
	// DEBUG is static, so this constructor switches logging for every connection.
	NNTPConnection.DEBUG = isDebug;

	specifyServer(theServer);
    }

    // Constructor with proxy info
    public NNTPConnection (String theServer, String theProxy, int theProxyPort) 
    {
	super();
    
	if (NNTPConnection.DEBUG)
	    System.err.println("NNTP initialized with proxy "+theProxy+" and proxyport "+theProxyPort);

	proxy = theProxy;
	proxyport = theProxyPort;
	specifyServer(theServer);
    }

    /**
     * Finalization makes sure an open socket sends QUIT and is closed if the object is dropped
     * while still connected.
     */
    protected void finalize() throws Throwable
    { disconnect(); super.finalize(); }
    
    // sendBytes
    // Send bytes to the current server... raise an exception if trouble occurs.
    //
    // Input: inBytes = string to write
    // Output: none
    //
    protected synchronized void sendBytes(String inBytes) 
	throws NNTPNotConnectedException
    {
	try
	{
	    // writeBytes keeps only the low byte of each char, so the text has to be ASCII or Latin-1.
	    outStream.writeBytes(inBytes);
	    outStream.flush();
	}
	catch (IOException outError)
	{
	    // Any write failure closes the socket and marks the connection down, so the next command
	    // fails quickly instead of writing to a dead stream.
	    try 
	    { try { skt.close(); } catch (IOException discard_me) { }
	    }
	    catch (Throwable discard_me) { }
	    isConnected = false;
	    if (NNTPConnection.DEBUG)
		System.err.println("Disconnected from news server.");

	    throw new NNTPNotConnectedException(this);
	}
    }

    // connection handling
    protected synchronized void connect() throws IOException, Exception
    {
	if (server.length() <= 0)
	    throw new Exception ("No NNTP server specified.");	

	// Reconnecting closes the old socket first, so each connect starts a fresh NNTP session.
	if (isConnected)
	    skt.close();
	
	if (proxy.length() > 0)
	{
	    if (DEBUG)
		System.err.println("Connecting to proxy "+proxy+" at port "+proxyport);
	    skt = new Socket (proxy,proxyport);
	}
	else
	    skt = new Socket (server,NNTPSERVERPORT);

	inStream = new BufferedReader (
				       new InputStreamReader (skt.getInputStream()));
	outStream = new DataOutputStream (
					  new BufferedOutputStream (skt.getOutputStream()));

	// Through the proxy, the real server and port are sent in brackets before the NNTP greeting is
	// read.
	if (proxy.length() > 0)
	    sendBytes("["+server+' '+NNTPSERVERPORT+"]\n");

	// look for the connection welcome code; another greeting closes the socket
	NNTPServerReply srvReply = getReply();
	if (srvReply.code != WELCOME)
	{
	    skt.close();
	    throw new Exception ("Error connecting to BlitzMail Bulletins server: "+srvReply.text);
	}

	isConnected = true;
    }

    protected synchronized void disconnect() throws IOException
    {				 
	if (!isConnected)
	    return;

	try
	{
	    sendCmd("QUIT");
	    getReply();
	}
	catch (Exception discard_me) { }
	skt.close();
	isConnected = false;
    }

    // command handling
    protected void sendCmd (String cmd) throws NNTPNotConnectedException
    {
	// Commands before a successful connect, or after a lost connection, fail here without touching
	// the stream.
	if (!isConnected)
	{
	    if (NNTPConnection.DEBUG)
		System.err.println("Disconnected from bulletin server.");
	    throw new NNTPNotConnectedException(this,"Not connected to BlitzMail Bulletin server.");
	}

	if (NNTPConnection.DEBUG)
	    System.err.println(cmd);

	synchronized (this)
	    { sendBytes(cmd.concat("\r\n")); }	    
    }

    protected NNTPServerReply getReply() throws NNTPNotConnectedException
    {
	String reply;
	synchronized (this)
	{
	    try
	    {
		reply = inStream.readLine();
		// Null means the server closed the stream at end of input: the connection is lost.
		if (reply == null)
		    throw new IOException();
	    }
	    catch (IOException readError)
	    {
		try 
		{ try { skt.close(); } catch (IOException discard_me) { }
		}
		catch (Throwable discard_me) { }
		isConnected = false;
		if (NNTPConnection.DEBUG)
		    System.err.println("Disconnected from news server.");

		throw new NNTPNotConnectedException(this);
	    }
	}

	if (NNTPConnection.DEBUG)
	    System.err.println(reply);	

	return new NNTPServerReply(reply);
    }

    // sets us up to connect to a new server
    protected void specifyServer(String theServer)
    {
	// Changing the server drops any current session, so the next connect goes to the new host.
	// Giving the same name keeps the session.
	if (!server.equals(theServer))
	{
	    server = theServer;		    
	    try
		{ if (isConnected) disconnect(); }
	    catch (IOException discard_me) { }
	}
    }

    /** Send a news article to the current NNTP server. An exception is thrown
      * on error.
      * 
      * @param newsPosting the RFC-822-compliant text of the news article to send as posting.
      *
      * @exception Exception if an error occurs with the current NNTP server.
      */
    public synchronized void postArticle(String newsPosting) throws Exception
    {
	// Each posting opens its own session and always closes it in finally, even when the post
	// fails.
	connect();
	try
	{
	    sendCmd("POST");

	    // wait for server to request text
	    NNTPServerReply postResponse = getReply();
	    if (postResponse.code != SENDPOSTING)
		throw new Exception ("Error posting to NNTP server: "+postResponse.text);

	    // send the message text line by line in CRLF, a leading '.' doubled, then the "." line
	    // that ends it
	    String[] lines = newsPosting.split("\r\n|\r|\n");
	    StringBuffer text = new StringBuffer();
	    for (int i = 0; i < lines.length; i++)
		text.append(lines[i].startsWith(".") ? "." : "").append(lines[i]).append("\r\n");
	    sendBytes(text.append(".\r\n").toString());

	    // look for OK
	    postResponse = getReply();

	    if (postResponse.code != POSTINGOK)
		throw new Exception ("Error posting to NNTP server: "+postResponse.text);
	}
	finally
	{ disconnect(); }
    }

    // Private class to handle reply codes from server

    private class NNTPServerReply
    {
	public int code;
	public String text;

	NNTPServerReply(String inReply)
	{
	    // A reply is a three-digit code, a space and then text, e.g. "240 article posted". A reply
	    // shorter than four characters throws here.
	    code = Integer.parseInt(inReply.substring(0,3));
	    text = inReply.substring(4,inReply.length());
	}
    }

    /** An exception indicating a disconnect from the NNTP server.
     */
    private static class NNTPNotConnectedException extends java.io.IOException
	{
	    private NNTPConnection owner;
	    /**
	     * Create an NNTP not connected exception with the default detail message.
	     */

	    public NNTPNotConnectedException(NNTPConnection inOwner)
	    {
		super("Connection to the NNTP server has been lost.");
		owner = inOwner;
	    }

	    /**
	     * Create an NNTP not connected exception with a detail message.
	     * @param s the detail message 
	     */	    
	    public NNTPNotConnectedException(NNTPConnection inOwner, String s)
	    {
		super(s);
		owner = inOwner;
	    }
	}
}
