package DND;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

/*********************************************************************/
/*                              DNDConnection.java
 * 
 *	DNDConnection() - represents state of curent DND server conection
 *
 *	specifyServer() - choose a server to use
 *	connect() - open connection to the server, reads welcoming message
 *
 *	Lookup() - does a DND Lookup() and returns a Lookup Reply object
 *	Change() - does a DND Change() and returns a Server Reply object
 *	FieldInfo() - does a DND FieldInfo() and returns a FieldInfo Reply object
 *	GetGroup() - does a DND GetGroup() and returns a Lookup Reply object
 *	GroupAddRemove() - adds or removes a person from a group and returns a Server Reply
 *
 *	disconnect() - close connection to the server.
 *	finalize() - close connection on GC.
 *
 ********************************************************************/

public class DNDConnection {
	// preset parameters
	public static boolean DEBUG = false;

	// globals related to parameters
	final static int MAXPASSWDLEN = 8;

	// DND return codes (successes)
	public final static int OKNMATCHES = 101;
	public final static int OKNFIELDS = 102;
	public final static int DATALINE = 110;
	public final static int FIELDLINE = 120;
	public final static int OKDONE = 200;
	public final static int OKOTHERMATCHES = 201;
	public final static int WELCOME = 220;
	public final static int RANDOMNUM = 300;

	// DND return codes (failures)
	public final static int UNKNOWNFIELDERR = 501;
	public final static int MISSINGARGUMENT = 503;
	public final static int BADARGUMENT = 504;
	public final static int NOSUCHUSER = 520;
	public final static int ACCESSDENIED = 521;
	public final static int AMBIGUSERNAME = 522;
	public final static int BADPASSWORD = 530;

	// DND information exported to clients
	public static String [] dndFields = { "NAME", "NICKNAME", "DEPTCLASS",
			"HINMANADDR", "PHONE", "EMAIL" };
     
	public static String [] fieldNames;

	// DND server information
	public static String bmHostName = null;
	public static String pmHostName = null;

	// private member data
	Socket skt;
	BufferedReader inStream;
	PrintWriter outStream;

	// public member data
	public String server = "";
	/**
	 * Used only when no proxy is set. With a proxy, it is sent in the setup line instead.
	 */
	int port = 902;
	String proxy = "";
	int proxyport;
	boolean isConnected = false;

	// public functions -- constructors, et .al..
	// default constructo does nothing
	public DNDConnection() {
	}

	// sets the server to use
	public DNDConnection(String newServer) {
		specifyServer(newServer);
	}

	// use server with customized port
	// debugMode controls on-stderr logging of messages to server, replies
	public DNDConnection(String newServer, int newPort, boolean debugMode) {
		specifyServer(newServer);
		port = newPort;
		DEBUG = debugMode;
	}
	
	public DNDConnection(String newServer, String newProxy, int newProxyport, boolean debugMode) {
		proxy = newProxy;
		proxyport = newProxyport;
		specifyServer(newServer);
		DEBUG = debugMode;
	}

	/**
	 * Closes the socket if the caller never called disconnect(). Does nothing when already
	 * disconnected.
	 */
	protected void finalize() throws Throwable {
		disconnect();
		super.finalize();
	}

	// choose the server to connect to
	public void specifyServer(String newServer) {
		server = new String(newServer);
	}

	//check if we're connected
	public boolean connected() {
		return isConnected;
	}

	// write a DND command to a socket (low-level interface, programs
	// should use DND-specific routines
	public void sendCmd(String s) throws IOException {
		if(DEBUG) System.err.println(s);
		// PrintWriter adds its own line separator after the CRLF.
		outStream.println(s + "\r\n");
		// PrintWriter hides write failures. checkError() flushes and reports them, so they become
		// an IOException here.
		if (outStream.checkError()) {
			System.err.println("sendCmd() writeBytes() exception: ");
			throw new IOException();
		}
	}

	// write a DND command to a socket (low-level interface, programs
	// should use DND-specific routines
	public void sendCmd(StringBuffer s) throws IOException {
		if(DEBUG) System.err.println(s);
		// The caller's buffer is changed: CRLF is appended to it.
		outStream.println(s.append("\r\n"));
		if (outStream.checkError()) {
			System.err.println("sendCmd() writeBytes() exception: ");
			throw new IOException();
		}
	}

	// get a reply from a DND server.
	// allows programs to speak to the server directly if desired.
	public DNDServerReply getReply() throws IOException {
		String reply;

		// readLine() gives null at end of stream, and DNDServerReply then fails while parsing it.
		reply = inStream.readLine();
		if(DEBUG) System.err.println(reply);
		return new DNDServerReply(reply);
	}

	// add quoting to a field with quotation marks.
	// protect embedded quotes with an addition quote.
	final String enquote(String unquotedField) {
		// Example: ab"c becomes "ab""c". The opening quote goes on first, then every quote in the
		// value is doubled, then the closing quote is added.
		String quotedField = new StringBuffer(String.valueOf('"')).append(unquotedField).toString();
		// Starting at 1 skips the opening quote just added.
		int i = 1;

		while ((i = quotedField.indexOf('"',i)) >= 0) {
			quotedField = new StringBuffer(quotedField.substring(0,i+1)).append(quotedField.substring(i)).toString();
			// Skip past both copies of the quote so it is not doubled again.
			i += 2;
		}

		quotedField = new StringBuffer(quotedField).append('"').toString();

		return quotedField;
	}

	// extract the bytes out of a password string.
	// note this is *not* converted to octal right now -- clients must
	// do that if they want it in octal
	byte[] passwordBytes(String password) {
		// Always 8 bytes. Example: "abc" gives a,b,c followed by five zero bytes. Longer passwords
		// are cut to 8.
		byte[] bytes = new byte[MAXPASSWDLEN];
		// Bytes come from the platform default charset.
		byte[] passwordBytes = password.getBytes();
		int len = password.length();

		if (len > MAXPASSWDLEN)
			len = MAXPASSWDLEN;

		// any unused array entries stay zero..
		System.arraycopy(passwordBytes,0,bytes,0,len);
		return bytes;
	}

	// connect to server...
	// any exception should result in entire call failing
	// but the caller should noy have to explicitly dissconnect.
	public void connect() throws IOException, Exception {
		DNDServerReply reply;

		if (server.length() <= 0) throw new Exception("No DND server specified.");
		// Reconnecting drops the old socket first.
		if (connected()) skt.close();

		try {
			// connect through a proxy rather than directly to DND server
			if (proxy.length() > 0)
				skt = new Socket(proxy, proxyport);
			else
				skt = new Socket(server, port);
		} catch (IOException e) {
			throw e;
		}
		
		// Autoflush is on, so each println is sent at once. With a proxy, the first line sent is
		// "[server port]", for example "[host 902]". It goes out before the welcome is read.
		outStream = new PrintWriter(skt.getOutputStream(), true);
		inStream = new BufferedReader(new InputStreamReader(skt.getInputStream()));

		// send the proxy setup
		if (proxy.length() > 0)
			outStream.println(new StringBuffer("[").append(server).append(" ").append(port).append("]"));

		//get the first server reply (may be one of many
        // lines of initial info from the server)
		try {
			// Only a 220 reply counts as connected. Anything else, including a closed stream, ends
			// up in the catch below.
			reply = getReply();
			if (reply.code != WELCOME)
				throw new Exception(new StringBuffer("DND Protocol Error: ").append(reply.text).toString());
		} catch (Exception e) {
			// not yet marked connected, so disconnect() would leave the socket open
			skt.close();
			throw e;
		}
		// Set only after the welcome, so disconnect() ignores a half-open connection.
		isConnected = true;
	}


	// disconnect from a DND server.  May be called implicitly or explicitly
	// generally it's cleaner to call connect() and disconnect() around
	// any individual command.
	public void disconnect() throws IOException {

		if (!connected()) return;
		skt.close();
		isConnected = false;
	}

	// generic DND lookup (search, also grabs fields)
	public DNDLookupReply Lookup(String searchStr, String[] fields) throws Exception {
		StringBuffer sb;
		DNDServerReply reply;
		// Two empty rows. Callers get this back only if no match count arrives.
		String[][] fieldValueArray = new String[][] { new String[0], new String[0] };
		int cursor = 0;			// for filling fieldValueArray
		int strline = 0;		// for filling fieldValueArray

		// Opens a connection if needed. Every normal exit below calls disconnect(), so each
		// command runs on its own connection.
		if (!connected()) this.connect();

		// do search command
		sb = new StringBuffer("LOOKUP ").append(searchStr.replace(',',' ')).append(",");

		// process remaining strings as fields to get with the search
		for (int i=0; i < fields.length; i++) {
			sb.append(fields[i]).append(' ');
		}
		// build the string and ask the DND server to do a lookup.
		sendCmd(sb);
         
		// wait for and parse data coming back from the server
		while (true) {
			reply = getReply();

			switch(reply.code) {
				case OKNMATCHES:
					// The match count must be followed by a space. With no space, substring
					// throws.
					int spaceIndex = reply.text.indexOf(' ', 0);		// look for space
					int matches = Integer.parseInt(reply.text.substring(0, spaceIndex));
					// Example: 3 matches asking for NAME and EMAIL gives a 3 by 2 array. Its
					// values fill row by row.
					fieldValueArray = new String[matches][fields.length];
					break;
				case DATALINE:
					// build 2D array of "Field":(row):(col)="Value"...
					try {
						// More data lines than the count allows, or data before the count, throws
						// here.
						fieldValueArray[strline][cursor++] = reply.text;
						if (cursor >= fields.length) {
							strline = strline + 1;
							cursor = 0;
						}
					} catch (Exception e) {
						System.err.println(new StringBuffer("DATALINE exception values[").append(strline).append("][").append(cursor).append("]: ").append(e.getMessage()));
						throw e;
					}
					break;
				case OKDONE:
				// IF return data is ONLY from other DND servers, return immediately
				case OKOTHERMATCHES:
					break;
				case NOSUCHUSER:
					// A caller sees null values with code 520.
					fieldValueArray = null;
					break;
				// Throwing skips the disconnect below, so this connection stays marked connected.
				default:
					// unexpected reply from the server
					throw new Exception(new StringBuffer("DND Protocol Error: ").append(reply.text).toString());
			}
			// The loop ends at the first reply that is neither a count nor a data line.
			if (reply.code != OKNMATCHES && reply.code != DATALINE)
				break;
		}
		// ok done - the last reply is no longer a match count or data line.

		if (reply.code == OKDONE)
			// denote there is no error to return
			reply.code = 0;

		// Success comes back as code 0. 201, 520 and other final codes pass through unchanged.
		disconnect();

		// return record found to user
		return new DNDLookupReply(reply.code, reply.text, fieldValueArray);
	}

	// do DND VALIDATE command
	public DNDLookupReply Validate(String name, String password, String[] fields) throws Exception {
		StringBuffer sb;
		String[][] fieldValueArray = new String[][] { new String[0], new String[0] };
		DNDServerReply reply;

		if (!connected()) this.connect();

		// do validate  command
		sb = new StringBuffer("VALIDATE ").append(name.replace(',',' ')).append(',');

		// process remaining strings as fields to get with the search
		for (int i=0; i < fields.length; i++) {
			sb.append(fields[i]).append(' ');
		}
		sendCmd(sb);

		reply = getReply();
		// A protected command gets a 300 challenge. Its text is decoded, encrypted with the
		// password as key, re-encoded and returned with PASE.
		if (reply.code == RANDOMNUM) {
			dnd_encrypt encrypt = new dnd_encrypt();
			encrypt.dnd_set_key(passwordBytes(password));
			sendCmd(new StringBuffer("PASE ").append(dnd_encrypt.bytes_to_octal(encrypt.dnd_encrypt(dnd_encrypt.bytes_from_octal(reply.text)))).toString());
		} else {
			// failure of some kind (incorrect username, etc.)
			disconnect();
			// Here the values are the two-empty-row default, with the server's code.
			return new DNDLookupReply(reply.code, reply.text, fieldValueArray);
		}

		// wait for and parse data coming back from the server
		int field = 0;
		while (true) {
			reply = getReply();

			switch(reply.code) {
				case OKNMATCHES:
					// Validate always expects one record. The count text is ignored.
					fieldValueArray = new String[1][fields.length];
					break;
				case DATALINE:
					// build 2D array of "Field":(row):(col)="Value"...
					try {
						fieldValueArray[0][field++] = reply.text;
					} catch (Exception e) {
						System.err.println(new StringBuffer("DATALINE exception values[0][").append(field-1).append("] = ").append(reply.text).append(": ").append(e.getMessage()));
						throw e;
					}
                    break;

				case OKOTHERMATCHES:
					break;

				// Unlike Lookup, unknown codes just end the loop and are returned as is.
				default:
					break;
			}
			if (reply.code != OKNMATCHES && reply.code != DATALINE)
				break;
		}
		// ok done - the last reply is no longer a match count or data line.

		if (reply.code == OKDONE)
			// denote there is no error to return
			reply.code = 0;

		disconnect();

		// return record found to user
		return new DNDLookupReply(reply.code, reply.text, fieldValueArray);
	}

	// DND change: issues one CHANGE per field; if an error occurs
	// this returns the reply of the first field change in error.
	public DNDServerReply Change(String name, String password, String[] fields, String[] values) throws Exception {
		StringBuffer sb;
		DNDServerReply reply;

		// fields and values are parallel arrays: values[i] is written to fields[i].
		if (fields.length != values.length)
			throw new Exception("DNDConnection.Change() Error: field and value arrays do not match");

		// make a connection to the server if we don't already have one
		if (!connected()) this.connect();

		// do change operations, one field at a time
		for( int i=0; i < fields.length; i++) {
			// Each field is sent as its own CHANGE and answered with its own challenge.
			sb = new StringBuffer("CHANGE ").append(name.replace(',',' ')).append(',').append(fields[i]).append(' ').append(enquote(values[i]));
			sendCmd(sb);

			reply = getReply();
			if (reply.code == RANDOMNUM) {
				dnd_encrypt encrypt = new dnd_encrypt();
				encrypt.dnd_set_key(passwordBytes(password));
				sendCmd(new StringBuffer("PASE ").append(dnd_encrypt.bytes_to_octal(encrypt.dnd_encrypt(dnd_encrypt.bytes_from_octal(reply.text)))).toString());
			} else {
				// failure of some kind (incorrect username, etc.)
				disconnect();
				return reply;
			}
			// The reply after PASE must be 200. The first other reply stops the loop, and later
			// fields are not sent.
			reply = getReply();
			if (reply.code != OKDONE) {
				// authorization or error condition
				disconnect();
				return reply;
			}
		}

		disconnect();
		// Success has code 0 and empty text.
		return new DNDServerReply(0, "");
	}

	// do DND FIELD command and return info to user
	public DNDFieldInfoReply FieldInfo(String fieldList) throws Exception {
		DNDServerReply reply;
		DNDFieldInfo[] fieldInfo;

		if (!connected()) this.connect();

		// fieldList is sent as given.
		sendCmd(new StringBuffer("FIELDS ").append(fieldList).toString());

		fieldInfo = new DNDFieldInfo[0];
		// wait for and parse data coming back from the server
		int fieldline = 0;
		while (true) {
			reply = getReply();

			switch(reply.code) {
				case OKNFIELDS:
					// The OKNFIELDS text is the bare count. If fewer field lines arrive, the
					// remaining array slots stay null.
					fieldInfo = new DNDFieldInfo[Integer.parseInt(reply.text)];
					break;
				case FIELDLINE:
					try {
						// line ends with the write and read access characters
						int rl = reply.text.length();
						// Example: "PHONE U A" gives name "PHONE", write 'U' and read 'A'. Lines
						// shorter than 4 characters throw.
						fieldInfo[fieldline++] = new DNDFieldInfo(reply.text.substring(0, rl - 4), reply.text.charAt(rl-1), reply.text.charAt(rl-3));
					} catch (Exception e) {
						System.err.println(new StringBuffer("FIELDLINE exception fieldInfo[").append(fieldline).append("]: ").append(e.getMessage()));
						throw e;
					}
					break;
			}
			if (reply.code != OKNFIELDS && reply.code != FIELDLINE)
				break;
		}
		// ok done - the last reply is no longer a field count or field line.

		if (reply.code == OKDONE)
			// denote there is no error to return
			reply.code = 0;

		// No disconnect here, so the connection stays open after FieldInfo.
		return new DNDFieldInfoReply(reply.code, reply.text, fieldInfo);
	}

	// do DND FIELD command and return info to user
	public DNDFieldInfoReply FieldInfo(String[] fields) throws Exception {
		DNDServerReply reply;
		StringBuffer sb;
		DNDFieldInfo[] fieldInfo;

		if (!connected()) this.connect();

		// do search command
		sb = new StringBuffer("FIELDS ");

		// process remaining strings as fields to get with the search
		for (int i=0; i < fields.length; i++) {
			sb.append(fields[i]).append(' ');
		}
		sendCmd(sb);

		fieldInfo = new DNDFieldInfo[0];
		// wait for and parse data coming back from the server
		int fieldline = 0;
		while (true) {
			reply = getReply();

			switch(reply.code) {
				case OKNFIELDS:
					fieldInfo = new DNDFieldInfo[Integer.parseInt(reply.text)];
					break;
				case FIELDLINE:
					try {
						// line ends with the write and read access characters
						int rl = reply.text.length();
						fieldInfo[fieldline++] = new DNDFieldInfo(reply.text.substring(0, rl - 4), reply.text.charAt(rl-1), reply.text.charAt(rl-3));
					} catch (Exception e) {
						System.err.println(new StringBuffer("FIELDLINE exception fieldInfo[").append(fieldline).append("]: ").append(e.getMessage()));
						throw e;
					}
					break;
			}
			if (reply.code != OKNFIELDS && reply.code != FIELDLINE)
				break;
		}
		// ok done - the last reply is no longer a field count or field line.

		if (reply.code == OKDONE)
			// denote there is no error to return
			reply.code = 0;

		return new DNDFieldInfoReply(reply.code, reply.text, fieldInfo);
	}

	// do a group get (returns all members of a group)
	public DNDLookupReply GetGroup(String group, String password, String[] fields) throws Exception {
		DNDServerReply reply;
		StringBuffer sb;
		String[][] fieldValueArray = new String[][] { new String [0], new String [0] };

		if (!connected()) this.connect();

		// do group get command
		sb = new StringBuffer("GROUP ").append(group.replace(',',' ')).append(',');

		// process remaining strings as fields to get with the search
		for (int i=0; i < fields.length; i++) {
			sb.append(fields[i]).append(' ');
		}
		// build the string and ask the DND server for the group.
		sendCmd(sb);
         
		reply = getReply();

		if (reply.code == RANDOMNUM) {
			dnd_encrypt encrypt = new dnd_encrypt();
			encrypt.dnd_set_key(passwordBytes(password));
			sendCmd(new StringBuffer("PASE ").append(dnd_encrypt.bytes_to_octal(encrypt.dnd_encrypt(dnd_encrypt.bytes_from_octal(reply.text)))).toString());
		} else {
			// failure of some kind (incorrect username, etc.)
			disconnect();
			return new DNDLookupReply(reply.code, reply.text, fieldValueArray);
		}

		// wait for and parse data coming back from the server
		Vector v = new Vector();
 		// Any reply other than 110 ends the loop, even before a match count.
 		while (true) {
			reply = getReply();

			switch(reply.code) {
				case DATALINE:
					// collect values; the 2D array is built after the loop
					try {
						v.addElement(reply.text);
					} catch (Exception e) {
						System.err.println(new StringBuffer("DATALINE exception: ").append(e.getMessage()));
						throw e;
					}
					break;
			}
			if (reply.code != DATALINE)
				break;
		}
		// ok done - the last reply is no longer a data line.

		if (reply.code == OKDONE)
			// denote there is no error to return
			reply.code = 0;

		// now translate vector into string[][] array
		disconnect();

		// With no fields requested, the values stay the two-empty-row default.
		if (fields.length > 0) {
			int j = 0;
			// Integer division drops a trailing partial row. Example: 7 values and 3 fields give 2
			// rows, and the 7th value is not returned.
			int rows = v.size()/fields.length;

			fieldValueArray = new String[rows][fields.length];

			for (int i=0; i < rows; i++) {
				for (int k=0; k<fields.length; k++) {
					fieldValueArray[i][k] = (String) v.elementAt(j++);
				}
			}
		}

		return new DNDLookupReply(reply.code, reply.text, fieldValueArray);
	}


	// do a group add or remove
	public DNDServerReply GroupAddRemove(String user, String password, String group, boolean add) throws Exception {
		StringBuffer sb;
		DNDServerReply reply;

		if (!connected()) this.connect();

		// build command string - all on one line for groups
		sb = new StringBuffer(add ? "GROUPADD " : "GROUPDEL ").append(group.replace(',',' ')).append(',').append(user);
		// ask the DND server to change the group.
		sendCmd(sb);
         
		// The command names the group, then a comma, then the user. Only the group has its commas
		// replaced.
		reply = getReply();

		if (reply.code == RANDOMNUM) {
			dnd_encrypt encrypt = new dnd_encrypt();
			encrypt.dnd_set_key(passwordBytes(password));
			sendCmd(new StringBuffer("PASE ").append(dnd_encrypt.bytes_to_octal(encrypt.dnd_encrypt(dnd_encrypt.bytes_from_octal(reply.text)))).toString());
		} else {
			// failure of some kind (incorrect username, etc.)
			disconnect();
			return reply;
		}

		// wait for and parse data coming back from the server
		reply = getReply();

		if (reply.code == OKDONE)
			// denote there is no error to return
			reply.code = 0;

		// clean up and send back server response to caller
		disconnect();
		return reply;
	}

	// do a DND CHPW command
	public DNDServerReply ChangePassword(String name, String oldPassword, String newPassword) throws Exception {
		if (!connected()) this.connect();

		// The challenge step is skipped here. Each password is encrypted under the other as key.
		dnd_encrypt encrypt = new dnd_encrypt();
		encrypt.dnd_set_key(passwordBytes(oldPassword));
		String newPasswordOctal = dnd_encrypt.bytes_to_octal(encrypt.dnd_encrypt(passwordBytes(newPassword)));
		// Rekeying the same instance: each dnd_set_key must come before the encrypt that uses it.
		encrypt.dnd_set_key(passwordBytes(newPassword));
		String oldPasswordOctal = dnd_encrypt.bytes_to_octal(encrypt.dnd_encrypt(passwordBytes(oldPassword)));

		// Sent as the old password encrypted under the new, then the new encrypted under the old.
		StringBuffer sb = new StringBuffer("CHPW ").append(name.replace(',',' ')).append(',').append(oldPasswordOctal).append(',').append(newPasswordOctal);

		sendCmd(sb);

		DNDServerReply reply = getReply();
		if (reply.code == OKDONE)
			reply.code = 0;

		disconnect();
		return reply;
	}
}
