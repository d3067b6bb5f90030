package BMSP;

import DND.dnd_encrypt;

import talroDex.ConfirmDialog;
import talroDex.ToolBar;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

/* BMConnection
 *
 * BMConnection encapsulates a Blitzmail connection.
 *
 * Options include connecting to the host specified with the "server" property
 * directly or connecting through a proxy, which is asked to forward the
 * connection to the server.
 */

public class BMConnection {

	/**
	 * When true, commands and replies are echoed to stderr, the UID and PASE lines included.
	 */
	public static boolean DEBUG = false;

	/**
	 * The status entry checkNewMail puts first when the server had nothing more to report.
	 */
	private static final int ALL = -1;

	// BMServer Status Codes
	public static final int STATOK = 0;
	/**
	 * Data codes 0 to 4 are the only ones at or below DATALASTBUTMORE. The reply loops test r.code
	 * > DATAMORECOMING or > DATALASTBUTMORE, so this numbering must hold.
	 */
	public static final int DATALASTLINE = 0;
	public static final int DATAMORECOMING = 1;
	public static final int DATANONEHERE = 2;
	public static final int DATABADBUTMORE = 3;
	public static final int DATALASTBUTMORE = 4;
	public static final int COMMOK = 10;
	public static final int COMMUNKNOWN = 11;
	public static final int COMMBADARG = 12;
	public static final int COMMMISSINGARG = 13;
	public static final int COMMSERVERR = 14;
	public static final int COMMWARNPENDING = 16;
	public static final int COMMNODND = 17;
	public static final int SEQNOTVALID = 21;
	public static final int SEQNOUSER = 22;
	public static final int SEQNOMBOX = 23;
	public static final int SEQNOMSG = 24;
	public static final int SEQNORECIPS = 25;
	public static final int SEQTOOMANYRECIPS = 26;
	public static final int SEQTOOMANYENCLS = 27;
	public static final int SEQMAILLISTLOOP = 28;
	public static final int SEQMAILLISTLOOPMOREDATA = 29;
	public static final int VALOK = 30;
	public static final int VALNOSUCHUSER = 31;
	public static final int VALERR = 32;
	public static final int VALINTERMED = 33;
	public static final int VALLOGGEDON = 34;
	public static final int VALAMBIGNAME = 35;
	public static final int VALWRONGSERVER = 36;
	public static final int RECOK = 40;
	public static final int RECNOACCESS = 41;
	public static final int RECNOEXIST = 42;
	public static final int RECAMBIG = 43;
	public static final int RECOKMOREDATA = 44;
	public static final int RECNOACCESSMOREDATA = 45;
	public static final int RECNOEXISTMOREDATA = 46;
	public static final int RECAMBIGMOREDATA = 47;
	public static final int RECNODND = 48;
	public static final int RECNODNDMOREDATA = 49;
	public static final int INTOK = 50;
	public static final int MSGNOMORE = 60;
	public static final int MSGNEWMAIL = 61;
	public static final int MSGFORUSER = 62;
	public static final int MSGSHUTDOWN = 63;
	public static final int MSGDEACTIVATE = 64;
	public static final int MSGREACTIVATE = 65;
	public static final int MSGINSERT = 66;
	public static final int TRANSBRKACK = 70;
	/**
	 * OKLASTCOPY and MSGREAD share 80, so a switch cannot list both.
	 */
	public static final int OKLASTCOPY = 80;
	public static final int MSGREAD = 80;

	// BM Constants
	public static final int LOCALLIST = 1;
	public static final int GLOBALLIST = 2;

	/**
	 * Sent with VERSIONNUMBER in the VERS command on every connect.
	 */
	static final String VERSIONSTRING = "talroDex";
	public static final String VERSIONNUMBER = "v1.0.7.19";
	public static final String JBLITZADDRESS = "talrodex-support@mail.example";

	//protocol constants
	static final int MAXPASSWDLEN = 8;
	/**
	 * The length limit SetPrefs tests when batching PDEF pairs.
	 */
	static final int MAXCOMMANDLEN = 250;
	/**
	 * Size of the ListFolders buffer; more folders than this throw.
	 */
	static final int MAXFOLDERCOUNT = 256;
	/**
	 * Used for direct connections and named in the proxy request.
	 */
	static final int BMSERVERPORT = 2151;

	//foldermove constant
	static final int MAX_TO_MOVE = 10;

	//networking components
	Socket skt;
	DataInputStream inStream;
	DataOutputStream outStream;
	String server = "";
	/**
	 * Empty means connect directly to the server.
	 */
	String proxy = "";
	/**
	 * Only read when proxy is non-empty.
	 */
	int proxyport;
	boolean isConnected = false;

	//user information
	private ToolBar TBar;
	private PollingThread poller;
	public String msgToUser;
	public String UID, username;
	public String password, dndServer;
	public int dndPort;

	/**
	 * No socket opens until connect.
	 */
	public BMConnection(String server) {
		specifyServer(server);
	}

	public BMConnection(String server, String proxy, int proxyPort) {
		if (DEBUG)
			System.err.println(
				"BMConnection initialized with proxy " + proxy + " and proxyport " + proxyPort);
		this.proxy = proxy;
		this.proxyport = proxyPort;
		specifyServer(server);
	}

	/** Disconnect from BlitzMail server. */
	protected void finalize() throws Throwable {
		// Runs when the object is collected; anything thrown from finalize is ignored by the
		// runtime.
		disconnect();
		super.finalize();
	}

	/** Connect to BlitzMail server. */
	public synchronized void connect() throws IOException, Exception
	{
		// With no server set, nothing is opened.
		if (server.length() <= 0){
			throw new Exception("No BlitzMail server specified.");
		}
		// Reconnecting closes the old socket first.
		if (isConnected)
			skt.close();
		//Connect to either the server directly or the proxy
		if (proxy.length() > 0) {
			if (DEBUG)
				System.err.println("Connecting to proxy " + proxy + " at port " + proxyport);
			skt = new Socket(proxy, proxyport);
		} else {
			skt = new Socket(server, BMSERVERPORT);
		}

		//set up the data streams
		inStream = new DataInputStream(new BufferedInputStream(skt.getInputStream()));
		outStream = new DataOutputStream(new BufferedOutputStream(skt.getOutputStream()));

		// The proxy is told the real server and port in one bracketed line, before any protocol
		// command.
		if (proxy.length() > 0) {
			//communicate with the proxy requesting the real server and port
			sendBytes("[" + server + " " + BMSERVERPORT + "]\n");
		}
		// Must be true before Version(), since sendCmd refuses to send otherwise.
		isConnected = true;
		// The thread starts itself in its constructor; every connect makes a new one.
		poller = new PollingThread(this);
		Version();
	}

	/** Disconnect from BlitzMail server. */
	public synchronized void disconnect() throws IOException {
		// Does nothing when not connected. If QUIT cannot be sent, sendBytes closes the socket and
		// this throws before the close below.
		if (!isConnected)
			return;
		sendCmd("QUIT");
		getReply();
		skt.close();
		isConnected = false;

		if (poller != null) {
			// Dropping the reference does not stop the thread. It leaves its loop after its next
			// wake-up, once isConnected is false.
			poller = null;
		}
	}

	/** Directly send an unthreaded command */
	public void sendCmd(String req) throws BMNotConnectedException {
		if (!isConnected) {
			if (DEBUG)
				System.err.println("Disconnected from mail server.");
			throw new BMNotConnectedException("Not connected to BlitzMail server.");
		}
		if (DEBUG)
			System.err.println(req);
		synchronized (this) {
			// CRLF ends every command.
			sendBytes(req.concat("\r\n"));
		}
	}

	/** Directly send an unthreaded command encoded in a single StringBuffer */
	public void sendCmd(StringBuffer req) throws BMNotConnectedException {
		if (!isConnected) {
			if (DEBUG)
				System.err.println("Disconnected from mail server.");
			throw new BMNotConnectedException("Not connected to BlitzMail server.");
		}
		if (DEBUG)
			System.err.println(req);
		synchronized (this) {
			// Appends CRLF to the caller's buffer itself, so that buffer now carries the line
			// ending.
			sendBytes(new String(req.append("\r\n")));
		}
	}

	/** Get Reply to last command sent to server. */
	public BMSPServerReply getReply() throws BMNotConnectedException {
		String input;
		synchronized (this) {
			try {
				// A read failure closes the socket and clears isConnected. The finally block then
				// throws BMNotConnectedException in place of the IOException.
				input = readLine();
			} catch (IOException e) {
				try {
					skt.close();
				} catch (IOException f) {
				} finally {
					isConnected = false;
					if (DEBUG)
						System.err.println("Disconnected from mail server.");
					throw new BMNotConnectedException();
				}
			}
		}
		if (DEBUG)
			System.err.println(input);
		return new BMSPServerReply(input);
	}

	/** Set server to connect to */
	public void specifyServer(String server) {
		// only act when the server actually changes
		if (!this.server.equals(server)) {
			this.server = server;
			try {
				// Changing the server while connected disconnects, and the next connect uses the
				// new host. When not connected, only the field changes.
				if (!isConnected)
					return;
				disconnect(); //this will close the connection and force reconnection
			} catch (IOException e) {
				// TBar must be set; a null TBar makes handleException throw NullPointerException.
				handleException(TBar, e);
			}
		}
	}
	/** Set TBar */
	public void setTBar(ToolBar tBar) {
		this.TBar = tBar;
	}
	/** Return whether connected to server or not. */
	public boolean connected() {
		return isConnected;
	}
	// New Mail Polling Method
	// returns a status entry (-1 when the server reports nothing more) followed by
	// the ids of messages inserted since the last check
	public long[] checkNewMail() throws BMNotConnectedException {
		// Cleared here; Warn refills it from a MSGFORUSER reply.
		msgToUser = "";

		long[] msgs = null;

		Vector v = null;
		try {
			v = Warn();
		} catch (IllegalArgumentException e) {
			// A WARN reply of COMMSERVERR or SEQNOTVALID yields null instead of an array.
			return null;
		}
		int replyCount = v.size();
		int j = 0;
		// One slot per reply is enough: one status entry plus at most one id per remaining reply.
		// The array is trimmed to j below.
		msgs = new long[replyCount];
		// Warn always puts the closing MSGNOMORE reply in the vector, so element 0 exists. If that
		// first reply is MSGNOMORE, the status entry is ALL (-1); otherwise it is LOCALLIST (1).
		if (((BMSPServerReply) v.elementAt(0)).code == MSGNOMORE) {
			msgs[j++] = ALL;
		}
		else
			msgs[j++] = LOCALLIST;
		for (int i = 1; i < replyCount; i++) {
			BMSPServerReply r = (BMSPServerReply) v.elementAt(i);
			// Only MSGINSERT lines give an id, the number before the first space. Text with no
			// space makes substring throw.
			if (r.code == MSGINSERT)
				msgs[j++] = Long.parseLong(r.text.substring(0, r.text.indexOf(' ', 0)));
		}
		long[] z = new long[j];
		System.arraycopy(msgs, 0, z, 0, j);
		return z;
	}
	//SERVER REQUESTS

	byte[] passwordBytes(String password) {
		// Fixed 8-byte key. Shorter passwords are padded with zero bytes and longer ones are cut.
		// Example: "abc" gives a, b, c and five zero bytes.
		byte[] retval = new byte[MAXPASSWDLEN];
		byte[] pBytes = password.getBytes();
		int passLen = password.length();
		System.arraycopy(
			pBytes,
			0,
			retval,
			0,
			(passLen > MAXPASSWDLEN) ? MAXPASSWDLEN : passLen);
		return retval;
	}

	/**
	 * Login to server.
	 * @param UID username
	 * @param password password
	 */
	public synchronized BMSPServerReply Login(String UID, String password)
		throws BMNotConnectedException {
		BMSPServerReply reply;
		// Credentials are stored before the exchange, even if the login then fails.
		this.UID = UID;
		this.password = password;
		sendCmd(new StringBuffer("UID# ").append(UID).toString());
		reply = getReply();
		// VALINTERMED carries a challenge in octal. It is encrypted under the password key and
		// returned in octal with PASE.
		if (reply.code == VALINTERMED) {
			// the server has requested password authentication
			dnd_encrypt crypto = new dnd_encrypt();
			byte[] pass = passwordBytes(password);
			crypto.dnd_set_key(pass);
			byte[] bytes = dnd_encrypt.bytes_from_octal(reply.text);
			byte[] encryptedData = crypto.dnd_encrypt(bytes);

			String passAuth =
				new StringBuffer("PASE ")
					.append(dnd_encrypt.bytes_to_octal(encryptedData))
					.toString();

			sendCmd(passAuth);
			reply = getReply();
			if (reply.code == VALOK) {
				// VALOK is mapped to STATOK so callers test one success value. Any other reply,
				// including one that asked for no password, comes back unchanged.
				reply.code = STATOK;
			}
		}
		return reply;
	}

	/**
	 * Sends the PUSH command to the BlitzMail server.
	 */
	public synchronized void LoginPush() throws BMNotConnectedException {
		sendCmd("PUSH");
		getReply();
	}

	/**
	 * Copy given messages from one folder to another.
	 * @param folder_src index of the folder to copy from
	 * @param folder_dst index of the folder to copy to
	 * @param messagenos array of message ids
	 * @return ids reported by the server for the copied messages, or null if the list is empty
	 */
	public long[] Copy(int folder_src, int folder_dst, long[] messagenos)
		throws BMNotConnectedException, Exception {
		BMSPServerReply r;
		//don't copy more than 10 messages at once
		if (messagenos.length > MAX_TO_MOVE) {
			//copy 10 at a time until they're all finished
			long[] temp = new long[MAX_TO_MOVE];
			// Takes the first MAX_TO_MOVE ids and recurses on the rest, so 25 ids go as 10, 10 and
			// 5. The results are joined in request order.
			System.arraycopy(messagenos, 0, temp, 0, MAX_TO_MOVE);
			long[] first = Copy(folder_src, folder_dst, temp);
			temp = new long[messagenos.length - MAX_TO_MOVE];
			System.arraycopy(messagenos, MAX_TO_MOVE, temp, 0, temp.length);

			long[] second = Copy(folder_src, folder_dst, temp);
			// An empty half returns null, so the other half is returned alone.
			if (second == null)
				return first;
			if (first == null)
				return second;
			//join the arrays
			temp = new long[first.length + second.length];
			System.arraycopy(first, 0, temp, 0, first.length);
			System.arraycopy(second, 0, temp, first.length, second.length);
			return temp;

		} else if (messagenos.length > 0) {
			//copy them all at once (syntax: "COPY folder_src folder_dst id1,id2,id3"
			StringBuffer cmd = new StringBuffer();
			cmd.append("COPY ");

			cmd.append(String.valueOf(folder_src));
			cmd.append(' ');
			cmd.append(String.valueOf(folder_dst));
			cmd.append(' ');

			for (int i = 0; i < messagenos.length; i++) {
				cmd.append(messagenos[i]);
				if (i < messagenos.length - 1)
					cmd.append(',');
			}

			synchronized (this) {
				// One slot per requested id. Slots the server does not fill stay 0; more id lines
				// than ids throw ArrayIndexOutOfBoundsException.
				long[] newlist = new long[messagenos.length];
				int i = 0;

				sendCmd(cmd);

				//get the first OK reply and add ids to the list
				r = getReply();
				// The first reply must be DATAMORECOMING. Each later line starts with the new id
				// before its first space, and the first DATALASTLINE reply ends the list. Codes
				// above DATAMORECOMING throw.
				if (r.code == DATAMORECOMING) {
					while (true) {
						r = getReply();
						if (r.code > DATAMORECOMING)
							throw new Exception(
									"COPY protocol error: " + r.code + ' ' + r.text);

						newlist[i++] = Long.parseLong(r.text.substring(0, r.text.indexOf(' ', 0)));

						//if this was the last message in this update get out of here
						if (r.code != DATAMORECOMING)
							break;
					}
				} else
					throw new Exception(
						"COPY protocol error: " + r.code + ' ' + r.text);

				// A reply flagged newInfo wakes the poller, so mail is checked now instead of at
				// the next minute.
				if (r.newInfo && poller != null)
					poller.Notify();

				return newlist;
			}
		}
		//do nothing if the list is empty
		return null;
	}

	/**
	 * Move given messages from one folder to another.
	 * @param folder_src id of the folder to move from
	 * @param folder_dst id of the folder to move to
	 * @param messagenos array of message ids
	 */
	public void Move(int folder_src, int folder_dst, long[] messagenos)
		throws BMNotConnectedException, Exception {
		BMSPServerReply r;
		//don't move more than 10 messages at once
		if (messagenos.length > MAX_TO_MOVE) {
			//move 10 at a time until they're all finished
			long[] temp = new long[MAX_TO_MOVE];
			System.arraycopy(messagenos, 0, temp, 0, MAX_TO_MOVE);
			// Same split as Copy, in batches of MAX_TO_MOVE. A failing batch throws and leaves
			// later ones unsent.
			Move(folder_src, folder_dst, temp);
			temp = new long[messagenos.length - MAX_TO_MOVE];
			System.arraycopy(messagenos, MAX_TO_MOVE, temp, 0, temp.length);
			Move(folder_src, folder_dst, temp);
		} else if (messagenos.length > 0) {
			//move them all at once (syntax: "MOVE folder_src folder_dst id1,id2,id3"
			StringBuffer cmd = new StringBuffer();
			cmd.append("MOVE ");

			cmd.append(String.valueOf(folder_src));
			cmd.append(' ');
			cmd.append(String.valueOf(folder_dst));
			cmd.append(' ');

			for (int i = 0; i < messagenos.length; i++) {
				cmd.append(messagenos[i]);
				if (i < messagenos.length - 1)
					cmd.append(',');
			}

			synchronized (this) {
				//get the status code
				sendCmd(cmd);
				//get the first OK reply
				while (true) {
					// DATAMORECOMING keeps reading until a DATALASTLINE reply. Codes above
					// DATAMORECOMING throw.
					r = getReply();
					if (r.code > DATAMORECOMING)
						throw new Exception(
								"MOVE protocol error: " + r.code + ' ' + r.text);

					//if this was the last message either we will exit or get another status code
					if (r.code != DATAMORECOMING)
						break;
				}

			}
			if (r.newInfo && poller != null)
				poller.Notify();
		}
		//do nothing if the list is empty
	}

	/** Move given message from one folder to another. */
	public void Move(int folder_src, int folder_dst, long messageno)
		throws BMNotConnectedException, Exception {
		BMSPServerReply r;

		//move the message
		synchronized (this) {
			//get the status code
			sendCmd(
				new StringBuffer("MOVE ").append(folder_src).append(' ').append(folder_dst).append(
					' ').append(
					messageno));

			// Same reply rules as the array form of Move.
			while (true) {
				r = getReply();
				if (r.code > DATAMORECOMING)
					throw new Exception(
							"MOVE protocol error: " + r.code + ' ' + r.text);

				//if this was the last message either we will exit or get another status code
				if (r.code != DATAMORECOMING)
					break;
			}
		}
		if (r.newInfo && poller != null)
			poller.Notify();
	}

	/**
	 * Set the expiration of a message.
	 * @param messageno id of the message
	 * @param expires expiration value sent to the server
	 */
	public synchronized void Expire(long messageno, long expires)
		throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		//set the expiration date
		sendCmd(new StringBuffer("EXPR ").append(messageno).append(' ').append(expires));
		r = getReply();

		if (r.code != COMMOK)
			throw new Exception(
				"EXPR protocol error: " + r.code + ' ' + r.text);
	}

	/**
	 * Define a new folder.
	 * @param name folder name
	 * @returns the id of the new folder
	 */
	public int DefineFolder(String name) throws Exception, BMNotConnectedException {
		BMSPServerReply r;

		synchronized (this) {
			sendCmd(new StringBuffer("FDEF ").append(enquote(name)));
			r = getReply();
		}

		// The STATOK reply text is the new folder id and must parse as an int.
		if (r.code != STATOK)
			throw new Exception(
				"FDEF protocol error: " + r.code + ' ' + r.text);

		//good result, return the new folder id
		return Integer.parseInt(r.text);
	}

	/**
	 * Set the autoexpiration period of a folder.
	 * @param spec autoexpiration period specifier.
	 */
	public void setFolderExpiration(int folderid, String spec)
		throws Exception, BMNotConnectedException {
		BMSPServerReply r;

		synchronized (this) {
			// The tag is AutoExp plus the folder id, the same tag DeleteFolder removes. spec is
			// put between quotes as given, without enquote.
			sendCmd(
				new StringBuffer("PDEF AutoExp").append(folderid).append(" \"").append(spec).append(
					'"'));
			r = getReply();

			if (r.code != COMMOK)
				throw new Exception(
					"PDEF protocol error: " + r.code + ' ' + r.text);
		}
	}

	/**
	 * Get the names and id's and other info of the folders of the currently logged-in user.
	 * @return summaries of the folders in the order the server lists them.
	 */
	public BMFolderSummary[] ListFolders() throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		int i = 0;

		//create storage
		BMFolderSummary[] ret = new BMFolderSummary[MAXFOLDERCOUNT];

		synchronized (this) {
			//run the command
			sendCmd("FLIS");

			//read response
			while (true) {
				//get a folder summary
				r = getReply();

				if (r.code > DATAMORECOMING)
					throw new Exception(
						"FLIS protocol error: " + r.code + ' ' + r.text);

				// Each summary gets its position i in the server's order. A reply past
				// MAXFOLDERCOUNT (256) throws ArrayIndexOutOfBoundsException.
				ret[i] = new BMFolderSummary(r.text, i);
				i++;

				//if this was the last, exit
				if (r.code != DATAMORECOMING)
					break;
			}
		}//sync block
		//Return array
		BMFolderSummary[] temp = new BMFolderSummary[i];
		// Copies into an array of exactly i entries.
		for (int j = 0; j < i; j++)
			temp[j] = ret[j];
		ret = null;
		return temp;
	}

	/**
	 * Rename folder.
	 * @param folder id of folder to rename.
	 * @param name new name of folder.
	 */
	public synchronized void RenameFolder(int folderID, String name)
		throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		//run the rename command
		sendCmd(new StringBuffer("FNAM ").append(folderID).append(' ').append(enquote(name)));
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
					"FNAM protocol error: " + r.code + ' ' + r.text);
	}

	/**
	 * Delete folder.
	 * @param folder id of folder to delete.
	 */
	public synchronized void DeleteFolder(int folderid)
		throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		String id = String.valueOf(folderid);
		//run the remove command
		sendCmd(new StringBuffer("FREM ").append(id));
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"FREM protocol error: " + r.code + ' ' + r.text);

		//cleanup preferences file
		sendCmd(new StringBuffer("PREM ViewBy").append(id));
		// Per-folder preferences carry the id as a suffix; folder 7 has ViewBy7. Their replies are
		// read but not checked, so a missing preference does not fail the delete. Reading each
		// reply keeps the stream in step for the next command.
		r = getReply();

		sendCmd(new StringBuffer("PREM Descending").append(id));
		r = getReply();

		sendCmd(new StringBuffer("PREM FoldSessionTag").append(id));
		r = getReply();

		sendCmd(new StringBuffer("PREM AutoExp").append(id));
		r = getReply();
	}

	/**
	 * Get summary of the selected folder.
	 * @param folder_num id of folder for which you want info
	 * @param first one-based index of first message (values below 1 mean 1)
	 * @param last one-based index of last message, -1 for the end of the folder; 0 is rejected
	 * @returns the summaries of the messages in the given range.
	 */
	public BMMessageSummary[] FolderSummary(int folder_num, int first, int last)
		throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		// first below 1 becomes 1. A last of 0, or a positive last below first, is rejected before
		// anything is sent.
		first = first < 1 ? 1 : first;
		if (last == 0 || (last > 0 && first > last))
			throw new Exception("Bad folder positions");
		StringBuffer msg =
			new StringBuffer("FSUM ").append(folder_num).append(' ').append(first).append("-");
		// -1 asks for the end of the folder with "$": folder 3, first 1, last -1 sends "FSUM 3
		// 1-$".
		if (last == -1)
			msg.append("$");
		else
			msg.append(String.valueOf(last));

		//get the folder summary
		Vector z = new Vector(10);
		synchronized (this) {
			sendCmd(msg);
			while (true) {

				r = getReply();

				// Codes up to DATALASTBUTMORE are accepted, but only DATAMORECOMING keeps reading.
				// Every accepted line, the last included, becomes a summary.
				if (r.code > DATALASTBUTMORE)
					throw new Exception(
						"FSUM protocol error: " + r.code + ' ' + r.text);

				z.addElement(new BMMessageSummary(r.text));

				//if this was the last, exit
				if (r.code != DATAMORECOMING)
					break;
			}
		}
		BMMessageSummary[] ret = new BMMessageSummary[z.size()];
		z.copyInto(ret);
		if (r.newInfo && poller != null)
			poller.Notify();
		return ret;
	}

	/** Empty Trash Folder */
	public synchronized void EmptyTrash() throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		//empty the trash
		sendCmd("TRSH");
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"TRSH protocol error: " + r.code + ' ' + r.text);
		if (r.newInfo && poller != null)
			poller.Notify();
	}

	/**
	 * Set the selected message as the current message.
	 * @param folder_num index of folder
	 * @param messageno number of message
	 */
	public synchronized void SetMessage(int folder_num, long messageno) throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		// Folder and message are joined with a slash, e.g. "MESS 3/1042".
		sendCmd(new StringBuffer("MESS ").append(folder_num).append("/").append(messageno));
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"MESS protocol error: " + r.code + ' ' + r.text);
	}

	/**
	 * Set the reply-to.
	 * @param addr e-mail address of reply-to.
	 */
	public synchronized void SetReplyTo(String addr)
		throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		sendCmd(new StringBuffer("RPL2 ").append(addr));
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"RPL2 protocol error: " + r.code + ' ' + r.text);
	}

	/** Reset current message, recipient list, and message contents. */
	public synchronized void ClearAll() throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		//send message
		sendCmd("CLEA");
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"CLEA protocol error: " + r.code + ' ' + r.text);
		if (r.newInfo && poller != null)
			poller.Notify();
	}

	/** Clear recipient list. */
	public synchronized void ClearRecip() throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		//send message
		sendCmd("CLER");
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"CLER protocol error: " + r.code + ' ' + r.text);
	}

	/** Clear mail message. */
	public synchronized void ClearMess() throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		//send message
		sendCmd("CLEM");
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"CLEM protocol error: " + r.code + ' ' + r.text);
	}

	/** Set recipients.
	 * @param recips csv string list of recipients */
	public synchronized BMSPServerReply SetRecipients(String recips)
		throws BMNotConnectedException, Exception {
		BMSPServerReply r = null;
		String command = "RCPT ";
		String item = "";
		int i;

		recips = recips.trim();
		// The added comma makes the last name end like the others. "a, b" sends "RCPT a" and "RCPT
		// b", keeping the space after the comma.
		recips = recips.concat(",");
		while ((i = recips.indexOf(',', 0)) >= 0 && recips.length() > 0) {
			item = recips.substring(0, i);
			recips = recips.substring(i + 1);
			sendCmd(command.concat(item));

			while (true) {
				r = getReply();
				switch (r.code) {
					case RECOK :
					case RECOKMOREDATA :
						break;
					case RECNOACCESS :
					case RECNOEXIST :
					case RECAMBIG :
					case RECNOACCESSMOREDATA :
					case RECNOEXISTMOREDATA :
					case RECAMBIGMOREDATA :
						// The first refused name returns its reply at once; names after it are not
						// sent.
						return r;
					default :
						throw new Exception(
							"RCPT protocol error: " + r.code + ' ' + r.text);
				}
				// RECOKMOREDATA means more lines follow for the same name.
				if (r.code == RECOKMOREDATA)
					continue;
				else
					break;
			} //done reading words
		}
		// Returns the last reply read. The loop always sends at least one name, so r is set.
		return r;
	} // SetRecipients
	/**
	 * Set Carbon Copy recipients.
	 * @param recips csv string list of recipients
	 */
	public synchronized BMSPServerReply SetCarbonCopy(String recips)
		throws BMNotConnectedException, Exception {
		BMSPServerReply r = null;
		String command = "RCCC ";
		String item = "";
		int i;

		// Same parsing and reply rules as SetRecipients, with RCCC.
		recips = recips.trim();
		recips = recips.concat(",");
		while ((i = recips.indexOf(',', 0)) >= 0 && recips.length() > 0) {
			item = recips.substring(0, i);
			recips = recips.substring(i + 1);
			sendCmd(command.concat(item));

			while (true) {
				r = getReply();
				switch (r.code) {
					case RECOK :
					case RECOKMOREDATA :
						break;
					case RECNOACCESS :
					case RECNOEXIST :
					case RECAMBIG :
					case RECNOACCESSMOREDATA :
					case RECNOEXISTMOREDATA :
					case RECAMBIGMOREDATA :
						return r;
					default :
						throw new Exception(
							"RCCC protocol error: " + r.code + ' ' + r.text);
				}
				if (r.code == RECOKMOREDATA)
					continue;
				else
					break;
			} //done reading words
		}
		return r;
	} // SetCarbonCopy

	/**
	 * Set Blind Carbon Copy recipients.
	 * @param recips csv string list of recipients
	 */
	public synchronized BMSPServerReply SetBlindCarbonCopy(String recips)
		throws BMNotConnectedException, Exception {
		BMSPServerReply r = null;
		String command = "RBCC ";
		String item = "";
		int i;

		// Same parsing and reply rules as SetRecipients, with RBCC.
		recips = recips.trim();
		recips = recips.concat(",");
		while ((i = recips.indexOf(',', 0)) >= 0 && recips.length() > 0) {
			item = recips.substring(0, i);
			recips = recips.substring(i + 1);
			sendCmd(command.concat(item));

			while (true) {
				r = getReply();
				switch (r.code) {
					case RECOK :
					case RECOKMOREDATA :
						break;
					case RECNOACCESS :
					case RECNOEXIST :
					case RECAMBIG :
					case RECNOACCESSMOREDATA :
					case RECNOEXISTMOREDATA :
					case RECAMBIGMOREDATA :
						return r;
					default :
						throw new Exception(
							"RBCC protocol error: " + r.code + ' ' + r.text);
				}
				if (r.code == RECOKMOREDATA)
					continue;
				else
					break;
			} //done reading words
		}
		return r;
	} // SetBlindCarbonCopy

	/**
	 * Hide recipients when sending message.
	 */
	public synchronized void HideRecipients() throws BMNotConnectedException, Exception {
		BMSPServerReply r;
		sendCmd("HIDE");
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"HIDE protocol error: " + r.code + ' ' + r.text);
	}

	/**
	 * Request return receipt.
	 */
	public synchronized void RequestReturnReceipt() throws BMNotConnectedException, Exception {
		BMSPServerReply r;

		sendCmd("RTRN");
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"RTRN protocol error: " + r.code + ' ' + r.text);
	}

	/**
	 * Set message contents.
	 * @param message bytes containing the contents of the message.
	 */
	public synchronized void SetMessageText(byte[] message)
		throws BMNotConnectedException, Exception {
		// An empty array sends nothing.
		if (message.length > 0) {
			//The text must end with a CR, append one if it is missing
			if (message[message.length - 1] != '\r') {
				byte[] temp = new byte[message.length + 1];
				System.arraycopy(message, 0, temp, 0, message.length);
				temp[message.length] = '\r';
				message = temp;
			}
			// The size includes a CR added above.
			int size = message.length;
			BMSPServerReply r;

			sendCmd(new StringBuffer("MDAT ").append(size).append(" 2"));
			r = getReply();
			// Raw bytes go out only after INTOK; COMMOK then confirms them.
			if (r.code != INTOK)
				throw new Exception(
					"MDAT protocol error: " + r.code + ' ' + r.text);

			//record sent
			sendBytes(message);

			//wait for reply
			r = getReply();
			if (r.code != COMMOK)
				throw new Exception(
					"MDAT protocol error: " + r.code + ' ' + r.text);
		}
	} // SetMessageText

	/**
	 * Set message contents.
	 * @param message String containing the contents of the message.
	 */
	public synchronized void SetMessageText(String message)
		throws BMNotConnectedException, Exception {

		// The length counts chars, and sendBytes writes one byte per char, so the count matches
		// the bytes sent. Unlike the byte[] form, no trailing CR is added.
		int size = message.length();
		BMSPServerReply r;
		sendCmd(new StringBuffer("MDAT ").append(size).append(" 2"));
		r = getReply();
		if (r.code != INTOK)
			throw new Exception(
				"MDAT protocol error: " + r.code + ' ' + r.text);
		//record sent
		sendBytes(message);
		//wait for reply
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"MDAT protocol error: " + r.code + ' ' + r.text);
	} // SetMessageText

	/**
	 * Set contents of subject field.
	 * @param subject subject string.
	 */
	public synchronized void SetMessageSubject(String subject)
		throws BMNotConnectedException, Exception {
		BMSPServerReply r;
		sendCmd(new StringBuffer("TOPC ").append(subject));
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"TOPC protocol error: " + r.code + ' ' + r.text);
	} // SetMessageSubject

	/**
	 * Get 'mail catalog', or MIME types understood by server.
	 */
	public synchronized String GetMimeCatalog()
		throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		//get data from server
		StringBuffer ret = new StringBuffer();
		sendCmd("MCAT");
		while (true) {
			r = getReply();
			if (r.code > DATAMORECOMING)
				throw new Exception(
					"MCAT protocol error: " + r.code + ' ' + r.text);
			// Lines are joined with CR, the last one included.
			ret.append(r.text).append('\r');
			if (r.code != DATAMORECOMING)
				break;
		}
		return new String(ret);
	}

	public synchronized String GetMessageHeader()
		throws BMNotConnectedException, Exception {
		BMSPServerReply r;
		int i;
		sendCmd("HEAD");
		r = getReply();
		if (r.code != INTOK)
			throw new Exception(
				"HEAD protocol error: " + r.code + ' ' + r.text);
		// The INTOK text is the header byte count; the counted block is followed by COMMOK.
		i = Integer.parseInt(r.text);
		byte[] ret = readCountedBytes(i);
		//wait for reply
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"HEAD protocol error: " + r.code + ' ' + r.text);
		return new String(ret);
	} // GetMessageHeader
	/**
	 * Get message contents corresponding to message currently in session,
	 * decoded with the given charset (or the default charset if that fails).
	 * @return String containing the message
	 * @param offset
	 * @param length
	 * @param desiredCharsetString
	 */

	public synchronized String GetMessageText(String offset, String length, String desiredCharsetString)
		throws BMNotConnectedException, Exception {
		BMSPServerReply r;
		int i;

		StringBuffer cmd = new StringBuffer("TEXT ");

		// A negative length sends plain TEXT with no range. length must parse as a long, or
		// NumberFormatException is thrown.
		if (Long.parseLong(length) >= 0)
			cmd.append(offset).append(' ').append(length);

		sendCmd(cmd);
		r = getReply();
		if (r.code != INTOK)
			throw new Exception(
				"TEXT protocol error: " + r.code + ' ' + r.text);
		// The INTOK text is the byte count of the block that follows; COMMOK closes it.
		i = Integer.parseInt(r.text);
		byte[] ret = readCountedBytes(i);
		//wait for reply
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"TEXT protocol error: " + r.code + ' ' + r.text);
		// An unknown charset name falls back to the platform default charset.
		try {
			return new String(ret, desiredCharsetString);
		} catch (Exception e) {
			return new String(ret);  // just ignore it and turn it into a string anyway
		}
	} // GetMessageText

	/**
	 * Get the raw contents of a message.
	 * @param offset where the bytes start in the message text
	 * @param length the number of bytes; if negative, no offset or length is sent
	 * @return a byte array with message contents.
	 */

	public synchronized byte[] GetMessageBytes(long offset, long length)
		throws BMNotConnectedException, Exception {
		BMSPServerReply r;
		int i;

		StringBuffer cmd = new StringBuffer("TEXT ");
		// A negative length sends plain TEXT with no range; the reply follows the same counted
		// pattern as GetMessageText.
		if (length >= 0)
			cmd.append(offset).append(' ').append(length);
		sendCmd(cmd);
		r = getReply();
		if (r.code != INTOK)
			throw new Exception(
				"TEXT protocol error: " + r.code + ' ' + r.text);
		i = Integer.parseInt(r.text);
		byte[] ret = readCountedBytes(i);
		//wait for reply
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"TEXT protocol error: " + r.code + ' ' + r.text);
		return ret;
	} // GetMessageBytes

	/** Send message. */
	public synchronized void SendMessage() throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		sendCmd("SEND");
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"SEND protocol error: " + r.code + ' ' + r.text);
	}

	/**
	 * Audit the transactions occurring in the current server session.
	 * @param flags audit flags sent to the server.
	 */
	public synchronized void Audit(int flags) throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		sendCmd(new StringBuffer("AUDT ").append(flags));
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"AUDT protocol error: " + r.code + ' ' + r.text);
	}

	/** Mark inbox with given mark. */
	public synchronized void Mark(String mark, int folder, String msg)
		throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		// Same folder/message form as MESS, after the mark.
		sendCmd(new StringBuffer("MARK ").append(mark).append(' ').append(folder).append("/").append(msg));
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"MARK protocol error: " + r.code + ' ' + r.text);
		if (r.newInfo && poller != null)
			poller.Notify();
	}

	/**
	 * Remove enclosures from an open message.
	 * @param ranges specification of the enclosures to remove.
	 *<br>
	 * @return number reported by the server.
	 */
	public synchronized long removeEnclosures(String ranges)
		throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		sendCmd(new StringBuffer("TDEL ").append(ranges));
		r = getReply();
		// Only STATOK counts as success, and its text must parse as a long.
		if (r.code == STATOK)
			return Long.parseLong(r.text);
		else
			throw new Exception(
				"TDEL protocol error: " + r.code + ' ' + r.text);
	}

	/** Create MailingList list. */
	public synchronized void setMailingList(
		String listname,
		String listcontent)
		throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		// Counted exchange: LDAT with the char count, then the text after INTOK, then LDEF names
		// the list once COMMOK confirms the data.
		sendCmd(new StringBuffer("LDAT ").append(listcontent.length()));
		r = getReply();
		if (r.code == INTOK) {
			sendBytes(listcontent);
			r = getReply();
			if (r.code == COMMOK) {
				sendCmd(new StringBuffer("LDEF ").append(listname));
				r = getReply();
				if (r.code != COMMOK)
					throw new Exception(
						"LDEF protocol error: " + r.code + ' ' + r.text);
			} else
				throw new Exception(
					"LDAT protocol error: " + r.code + ' ' + r.text);
		} else
			throw new Exception(
				"LDAT protocol error: " + r.code + ' ' + r.text);
	}

	/** Get MailingList list. */
	public synchronized String getMailingList(String listname)
		throws Exception, BMNotConnectedException {
		BMSPServerReply r;
		StringBuffer tmp;
		sendCmd(new StringBuffer("LIST ").append(listname));
		r = getReply();
		// Codes below DATANONEHERE are DATALASTLINE and DATAMORECOMING; their lines are joined
		// with '\n'. COMMBADARG throws with the server text. DATANONEHERE or any other code
		// returns null.
		if (r.code < DATANONEHERE) {
			tmp = new StringBuffer(r.text).append('\n');
			while (r.code == DATAMORECOMING) {
				r = getReply();
				tmp.append(r.text).append('\n');
			}
		} else if (r.code == COMMBADARG)
			throw new Exception(r.text);
		else
			tmp = null;
		if (tmp == null)
			return null;
		return new String(tmp);
	}

	/** Get MailingList lists. */
	public synchronized BMMailingList[] getLists(int listloc)
		throws Exception, BMNotConnectedException {
		Vector z;
		BMSPServerReply r;
		sendCmd(new StringBuffer("LSTS ").append(listloc));
		// Local lists keep every entry; other lists drop entries whose parsed name is null. No
		// reply code is checked here.
		if (listloc == LOCALLIST) {
			z = new Vector(20, 5);
			while (true) {
				r = getReply();
				z.addElement(new BMMailingList(r.text, 7));
				if (r.code != DATAMORECOMING)
					break;
			}
		} else {
			z = new Vector(250, 10);
			BMMailingList ml;
			while (true) {
				r = getReply();
				ml = new BMMailingList(r.text);
				if (ml.name != null)
					z.addElement(ml);
				if (r.code != DATAMORECOMING)
					break;
			}
		}
		BMMailingList[] ret = new BMMailingList[z.size()];
		z.copyInto(ret);
		return ret;
	}

	/**
	 * Get one preference line from Blitzmail server.
	 * @param tag name of preference.
	 */
	public String getPref(String pref) throws Exception, BMNotConnectedException {
		// Returns null when the server answers DATANONEHERE.
		return GetPrefs(new String[] { pref })[0];
	}

	/**
	 * Get preference lines from Blitzmail server.
	 * @param tag name of preference.
	 */
	public String[] GetPrefs(String pref[]) throws BMNotConnectedException, Exception {
		BMSPServerReply r;
		StringBuffer m = new StringBuffer("PREF ");
		int i, j = pref.length;
		for (i = 0; i < pref.length; i++)
			m.append(pref[i]).append(' ');

		// One slot per requested tag, in request order; a slot with no reply stays null.
		String[] ret = new String[j];
		synchronized (this) {
			sendCmd(m);
			i = 0;
			do {
				r = getReply();
				switch (r.code) {
					case DATALASTLINE :
						// DATALASTLINE is stored only if a slot is left.
						if (i < j)
							ret[i++] = unquote(r.text);
						break;
					case DATAMORECOMING :
						ret[i++] = unquote(r.text);
						break;
					case DATANONEHERE :
						break;
					// Leaves null for that tag and keeps reading.
					case DATABADBUTMORE :
						ret[i++] = null;
						break;
					default :
						throw new Exception(
							"PREF protocol error: " + r.code + ' ' + r.text);
				}
			} while (r.code == DATAMORECOMING || r.code == DATABADBUTMORE);
		}
		return ret;
	}
	/**
	 * Set preference lines in the Blitzmail server, batching as many as fit in one command.
	 * @param tags names of preference.
	 * @param values values of corresponding preferences.
	 */
	public void SetPrefs(String tags[], String values[])
		throws BMNotConnectedException, Exception {
		// Tags and values pair up by index.
		if (tags.length != values.length)
			throw new Exception("SetPrefs: parameter arrays must be of equal length!");
		int i = 0;
		while (i < tags.length) {
			BMSPServerReply r;
			StringBuffer m = new StringBuffer("PDEF ");
			// The next value is quoted before the test, so its quoted length is what gets
			// measured.
			String val = enquote(values[i]);
			while (i < tags.length
				&& (m.length() == 5 || (m.length() + 1 + tags[i].length() + val.length()) < MAXCOMMANDLEN)) {
				if (m.length() > 5)
					m.append(' ');
				m.append(tags[i]).append(' ').append(val);
				i++;
				if (i < tags.length)
					val = enquote(values[i]);
			}
			synchronized (this) {
				sendCmd(m);
				r = getReply();
			}
			// A failing batch throws; batches before it have already been sent.
			if (r.code != COMMOK)
				throw new Exception(
					"PDEF protocol error: " + r.code + ' ' + r.text);
		}
	}

	/**
	 * Set one preference line in the Blitzmail server.
	 * @param tag name of preference.
	 * @param value value of preference.
	 */
	public void setPref(String tag, String value)
		throws BMNotConnectedException, Exception {
		BMSPServerReply r;

		synchronized (this) {
			sendCmd(new StringBuffer("PDEF ").append(tag).append(" \"").append(value).append('"'));
			r = getReply();
		}
		if (r.code != COMMOK)
			throw new Exception(
				"PDEF protocol error: " + r.code + ' ' + r.text);
		if (r.newInfo && poller != null)
			poller.Notify();
	}
	/**
	 * Delete the given preferences line(s) from server.
	 * @param tags vector of names of preferences.
	 */
	public void RemovePrefs(String pref[]) throws BMNotConnectedException, Exception {
		StringBuffer m = new StringBuffer("PREM ");
		int i;
		BMSPServerReply r;
		for (i = 0; i < pref.length; i++) {
			m.append(pref[i]).append(' ');
		}
		synchronized (this) {
			sendCmd(m);
			while (true) {
				r = getReply();
				if (r.code > DATALASTBUTMORE)
					throw new Exception(
						"PREM protocol error: " + r.code + ' ' + r.text);
				// Keeps reading while DATAMORECOMING or DATABADBUTMORE. Codes above
				// DATALASTBUTMORE throw.
				if (r.code != DATAMORECOMING && r.code != DATABADBUTMORE)
					break;
			}
		}
	}
	// *************** VACATION ********************* //

	/** Get vacation 'preferences'. */
	public synchronized String GetVacation() throws BMNotConnectedException, Exception {
		BMSPServerReply r;
		sendCmd("VTXT");
		r = getReply();
		// DATANONEHERE means no vacation text and is returned as null.
		if (r.code == DATANONEHERE)
			return null;
		else if (r.code != INTOK)
			throw new Exception(
				"VTXT protocol error: " + r.code + ' ' + r.text);
		int len = Integer.parseInt(r.text);
		byte[] ret = readCountedBytes(len);
		//wait for reply
		r = getReply();
		if (r.code == COMMOK)
			return new String(ret);
		throw new Exception(
			"VTXT protocol error: " + r.code + ' ' + r.text);
	}

	/** Set vacation mode. */
	public synchronized void SetVacation(String value)
		throws BMNotConnectedException, Exception {
		BMSPServerReply r;
		// An empty value removes the vacation text with VREM instead of sending zero bytes.
		if (value.length() == 0) {
			sendCmd("VREM");
			r = getReply();
			if (r.code != COMMOK)
				throw new Exception(
					"VREM protocol error: " + r.code + ' ' + r.text);
		} else {
			sendCmd(new StringBuffer("VDAT ").append(value.length()));
			r = getReply();
			if (r.code == INTOK) {
				//record sent
				sendBytes(value);
				//wait for reply
				r = getReply();
				if (r.code == COMMOK)
					return;
				throw new Exception(
					"VDAT protocol error: " + r.code + ' ' + r.text);
			} else
				throw new Exception(
					"VDAT protocol error: " + r.code + ' ' + r.text);
		}
	}

	/**
	 * Checks for, and retrieves, any pending alerts from the server.
	 * Replies are collected until the server reports that nothing more is pending.
	 */
	public Vector Warn() throws IllegalArgumentException, BMNotConnectedException {
		BMSPServerReply r;
		Vector z = new Vector();
		synchronized (this) {
			sendCmd("WARN");
			// Reads until MSGNOMORE; that reply is itself added to the vector.
			for (r = getReply();; r = getReply()) {
				switch (r.code) {
					// checkNewMail catches this IllegalArgumentException and returns null.
					case COMMSERVERR :
					case SEQNOTVALID :
						throw new IllegalArgumentException(
								"WARN protocol error: " + r.code + ' ' + r.text);
					case MSGFORUSER :
						// The text goes to msgToUser, not the vector. A later MSGFORUSER replaces
						// an earlier one.
						msgToUser = r.text;
						break;
					default :
						z.addElement(r);
				}
				if (r.code == MSGNOMORE)
					break;
			}
		}
		return z;
	}
	/**
	 * The NOOP command does nothing; it is used to maintain the connection between
	 * the client and the server when no other communication needs to take place.
	 */
	public synchronized void NoOp() throws BMNotConnectedException {
		sendCmd("NOOP");
		// The reply is read and ignored to keep commands and replies paired.
		getReply();
	}
	// ___________________ private __________________

	final String enquote(String s) {

		// A null string ends up as a pair of empty quotes.
		if (s == null)
			s = "\"";
		else
			s = "\"".concat(s);

		// Starts just after the opening quote added above. Each embedded quote is doubled, and i
		// jumps past both copies so it is not found again. Example: a"b becomes "a""b".
		for (int i = 1; (i = s.indexOf('"', i)) >= 0; i += 2) {
			s = new StringBuffer(s.substring(0, i + 1)).append(s.substring(i)).toString();
		}
		return s.concat("\"");
	}
	static String unquote(String input) {
		// Keeps the text between the first and the last quote. Input with fewer than two quote
		// characters makes substring throw StringIndexOutOfBoundsException.
		String s = input.substring(input.indexOf('"', 0) + 1, input.lastIndexOf('"'));
		int i;
		// collapse each doubled quote into a single one
		for (i = 0; (i = s.indexOf("\"\"", i)) >= 0; i++) {
			// The first quote of each pair is dropped, then i++ steps past the kept one. So "a""b"
			// yields a"b, and four quotes collapse to two rather than one.
			s = new StringBuffer(s.substring(0, i)).append(s.substring(i + 1)).toString();
		}
		return s;
	}
	/** Notify server of existence and version number of client program being communicated with. */
	public synchronized void Version() throws BMNotConnectedException {
		sendCmd(new StringBuffer("VERS ").append(VERSIONSTRING).append(' ').append(VERSIONNUMBER));
		// The reply is read and ignored so the next command's reply is the one read next.
		getReply();
	}

	// sendBytes: sends a string's bytes to the server
	public synchronized void sendBytes(String str) throws BMNotConnectedException {
		try {
			// writeBytes writes only the low eight bits of each char, one byte per char; chars
			// above 255 do not survive.
			outStream.writeBytes(str);
			outStream.flush();
		} catch (IOException e) {
			try {
				skt.close();
			} catch (IOException f) {
			} finally {
				isConnected = false;
				if (DEBUG)
					System.err.println("Disconnected from mail server.");
				throw new BMNotConnectedException();
			}
		}
	}
	public synchronized void sendBytes(byte[] the_bytes) throws BMNotConnectedException {
		try {
			outStream.write(the_bytes);
			outStream.flush();
		} catch (IOException e) {
			try {
				skt.close();
			} catch (IOException f) {
			} finally {
				isConnected = false;
				if (DEBUG)
					System.err.println("Disconnected from mail server.");
				throw new BMNotConnectedException();
			}
		}
	}
	//Synchronized read line and handle connecting in/out
	synchronized String readLine() throws IOException {
		StringBuffer str = new StringBuffer();
		int c;
		// Reply lines end at CR. Each byte becomes one char, so only the 0-255 range comes
		// through.
		while ((c = inStream.read()) != '\r' && c != -1) {
			str.append((char) c);
		}
		// End of stream before a CR throws. getReply turns that into a closed socket and
		// BMNotConnectedException.
		if (c == -1)
			throw new IOException("Not Connected to Server");
		// Discards the byte after the CR, taken as the LF of the line ending. It is not checked.
		inStream.read();
		return new String(str);
	}

	//Synchronized read bytes
	synchronized void readBytes(byte[] bytes, int len) throws IOException {
		// readFully blocks until len bytes arrive and throws EOFException if the stream ends
		// first.
		inStream.readFully(bytes, 0, len);
	}

	//Read a counted block announced by the server, growing the buffer as data arrives
	private synchronized byte[] readCountedBytes(int len) throws IOException {
		// A negative count from the server is rejected before any read.
		if (len < 0)
			throw new IOException("Invalid data length: " + len);
		// Reads in chunks of at most 8192 bytes, so the buffer grows with data that actually
		// arrives instead of one allocation of the announced count. Example: len 20000 reads 8192,
		// 8192 and 3616. A count of 0 returns an empty array without reading.
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			readBytes(chunk, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
	public BMMessageSummary[] getMessageSummary(long[] msgIDs)
		throws Exception, BMNotConnectedException {
		int size = msgIDs.length;
		BMMessageSummary msgs[] = new BMMessageSummary[size];

		// An empty id list sends nothing and returns an empty array.
		if (size > 0) {
			StringBuffer ids = new StringBuffer();
			for (int i = 0; i < size; i++) {
				ids.append(msgIDs[i]).append(',');
			}
			BMSPServerReply r;
			int j = 0;
			synchronized (this) {
				// Drops the trailing comma, so ids 5 and 9 send "MSUM 5,9".
				ids.setLength(ids.length() - 1); //get rid of the last comma
				ids.insert(0, "MSUM ");
				sendCmd(ids);
				while (true) {
					r = getReply();
					if (r.code > DATAMORECOMING)
						throw new Exception(
							"MSUM protocol error: " + r.code + ' ' + r.text);
					// One summary per reply line. Fewer lines leave trailing nulls; more throw
					// ArrayIndexOutOfBoundsException.
					msgs[j++] = new BMMessageSummary(r.text);
					if (r.code != DATAMORECOMING)
						break;
				}
			} // synchronized
		} //if
		return msgs;
	} //getMessageSummary

	public synchronized void RemoveList(String list_name)
		throws BMNotConnectedException, Exception {
		BMSPServerReply r;
		sendCmd(
			"LREM ".concat(list_name));
		r = getReply();
		if (r.code != COMMOK)
			throw new Exception(
				"LREM protocol error: " + r.code + ' ' + r.text);
	}

	/**
	 * Handle exceptions and offer to send the MIME-encoded
	 * exception message to the developer via e-mail.
	 * @param e The exception we wish to handle
	 */

	public void handleException(Exception e) {
		// Requires setTBar first, since TBar.getBounds() is called here.
		handleException(TBar, e, TBar.getBounds());
	} //handleException

	/**
	 * Handle exceptions and offer to send the MIME-encoded
	 * exception message to the developer via e-mail.
	 * @param parent The parent Frame of the error dialog that appears
	 * @param e The exception we wish to handle
	 */

	public void handleException(Frame parent, Exception e) {
		handleException(parent, e, parent.getBounds());
	}

	/**
	 * Handle exceptions and offer to send the MIME-encoded
	 * exception message to the developer via e-mail.
	 * @param parent The parent Frame of the error dialog that appears
	 * @param e The exception we wish to handle
	 * @param bounds The bounds of the dialog which will appear
	 */

	public void handleException(Frame parent, Exception e, Rectangle bounds) {
		// A lost connection only reports and resets the toolbar; no report is offered.
		if (e instanceof BMNotConnectedException) {
			new talroDex.Error(TBar, "Connection to the BlitzMail server has been lost.");
			TBar.reset();
			return;
		}
		if (isConnected) {
			ConfirmDialog cd =
				new ConfirmDialog(
					parent,
						"An error has occured.  Please press OK to send an automatic email to "
							+ JBLITZADDRESS
							+ " or Cancel without sending a bug-report.");
			if (cd.OKpressed) {
				String m = createErrorMessage(e);
				try {
					// only synchronize here so as not to keep others waiting
					synchronized (this) {
						// ClearAll runs first and last, so the report neither picks up nor leaves
						// behind a half-built message. The held lock keeps other commands from
						// running between these steps.
						ClearAll();
						SetMessageText(m);
						SetRecipients(JBLITZADDRESS);
						SetMessageSubject("EXCEPTION");
						SendMessage();
						ClearAll();
					}

				} catch (Exception f) {
					// If any step fails, the report is printed to stderr instead.
					System.err.println("An Error occured and the message was NOT sent");
					System.err.println("The message follows: ");
					System.err.println(m);
				} // exception in here yields no email!
			} // if (cd.OKPressed)
			cd.close();
		} // if (isConnected)
		else {
			// While disconnected, the report text is shown in the dialog.
			new talroDex.Error(
				parent,
					"An error has occured while disconnected.  Please send an email to "
						+ JBLITZADDRESS
						+ "\nwith the following information along with a description of\nwhat happened and how to duplicate the problem.\n"
						+ createErrorMessage(e),
				bounds);
		}
	}
	/**
	 *  Create a MIME-message from the exception message and the printed
	 *  stack trace.  Line feeds in the exception message and the stack trace
	 *  are converted to CR's.
	 &nbsp;
	 *  @param e Exception we are building message from.
	 &nbsp;
	 *  @return String containing all the exception information including
	 *          system information, exception message and the stack trace.
	 */

	private String createErrorMessage(Exception e) {
		CharArrayWriter trace = new CharArrayWriter(350);
		PrintWriter pw = new PrintWriter(trace);
		e.printStackTrace(pw);
		String message = e.getMessage();
		// A null exception message becomes empty; newlines become CR.
		if (message == null)
			message = "";
		else
			message = message.replace('\n', '\r');
		// Lines end in CR, and two CRs separate the MIME headers from the body.
		String retval =
				"MIME-Version: 1.0\rContent-Type: text/plain; charset=ISO-8859-1\rContent-Disposition: inline\r\r"
					+ message
					+ '\r'
					+ trace.toString().replace('\n', '\r')
					+ "\rtalroDex version="
					+ VERSIONNUMBER
					+ "\rjava.vendor="
					+ System.getProperty("java.vendor")
					+ "\rjava.version="
					+ System.getProperty("java.version")
					+ "\rjava.compiler="
					+ System.getProperty("java.compiler")
					+ "\rawt.toolkit="
					+ System.getProperty("awt.toolkit")
					+ "\ros.name="
					+ System.getProperty("os.name")
					+ "\ros.version="
					+ System.getProperty("os.version")
					+ "\ros.arch="
					+ System.getProperty("os.arch")
					+ '\r';
		// toString has already captured the trace before these closes.
		pw.close();
		trace.close();
		return retval;
	}

	//Inner Class for the polling thread.
	//Asks the toolbar to check for new mail every 60 seconds while connected
	private static final class PollingThread extends Thread {
		private BMConnection bmConnection;

		PollingThread(final BMConnection bmConnection) {
			super("BlitzMail Polling Thread");
			this.bmConnection = bmConnection;
			// start() runs in the constructor, so the thread is live as soon as connect creates
			// it.
			start();
			if (DEBUG)
				System.err.println("BlitzMail Polling Thread started...");
		}
		public void run() {
			// The loop ends only after a cycle in which isConnected turned false, so one check
			// still runs after a disconnect.
			do {
				try {
					// The monitor is held for the wait alone: the check may wait for the event
					// thread, which may be calling Notify.
					synchronized (this) {
						// Waits at most 60 000 ms; Notify ends the wait early.
						wait(1000 * 60);
					}
					// TBar must be set by the first wake-up, or this throws NullPointerException
					// and ends the thread.
					bmConnection.TBar.checkNewMail();
				} catch (InterruptedException e) {
					System.err.println(e.getMessage());
					e.printStackTrace();
					// An interrupt ends the whole program, not just this thread.
					System.exit(1);
				}
			} while (bmConnection.isConnected);
			if (DEBUG)
				System.err.println("BlitzMail Polling Thread killed...");
		}

		public synchronized void Notify() {
			// notify needs this thread's monitor, which the synchronized method holds.
			this.notify();
		}

	}

}
