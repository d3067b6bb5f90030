package DND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DirectoryServer;
import standin.Users;

/** DNDConnection as LookUp, EditDNDWin and SignOn use it, against the directory stand-in. */
public class DNDConnectionTest {
	/**
	 * AddressBookTest binds its directory server to the same port, so the two classes cannot run
	 * at the same time.
	 */
	static final int PORT = 29021;
	static final String[] FIELDS = { "NAME", "NICKNAME", "DEPTCLASS", "HINMANADDR", "PHONE", "EMAIL" };
	static DirectoryServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new DirectoryServer(new Users(Users.DEFAULT_FILE), PORT);
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.close();
	}

	static DNDConnection dnd() {
		return new DNDConnection("localhost", PORT, false);
	}

	// LookUp.refresh then doLookup: FIELDS probe, then LOOKUP on the same connection
	@Test
	public void lookupListsEveryMatchRowByRow() throws Exception {
		DNDConnection dnd = dnd();
		dnd.connect();
		// The probe and the lookup share one connection, as in the window's refresh.
		assertEquals(0, dnd.FieldInfo(FIELDS).code);
		DNDLookupReply r = dnd.Lookup("smith", FIELDS);
		assertEquals(0, r.code);
		// Rows come in match order, and the columns follow FIELDS: 0 is NAME, 2 DEPTCLASS, 4
		// PHONE, 5 EMAIL.
		assertEquals(2, r.values.length);
		assertEquals("Alice Smith", r.values[0][0]);
		assertEquals("alice.smith@localhost", r.values[0][5]);
		assertEquals("Alan Smithee", r.values[1][0]);
		assertEquals("Faculty", r.values[1][2]);
	}

	@Test
	public void lookupWithoutMatchAnswers520() throws Exception {
		// No connect() call here: the lookup is made on a fresh, unconnected object. No match
		// gives code 520 and a null values array, not an empty one.
		DNDLookupReply r = dnd().Lookup("zebediah", new String[] { "UID", "BLITZSERV", "NAME" });
		assertEquals(520, r.code);
		assertNull(r.values);
	}

	// LookUp / EditDNDWin probe each field alone when the list is refused
	@Test
	public void unknownFieldIsRefused() throws Exception {
		DNDConnection dnd = dnd();
		dnd.connect();
		// One unknown name refuses the whole list. The single-field probes that follow still work
		// on the same connection.
		assertEquals(501, dnd.FieldInfo(new String[] { "NAME", "PASSWORD" }).code);
		assertEquals(0, dnd.FieldInfo("PHONE").code);
		assertEquals(501, dnd.FieldInfo("COLOR").code);
		dnd.disconnect();
	}

	// EditDNDWin: LOOKUP #UID, then OK sends a challenged CHANGE per edited field
	@Test
	public void changedFieldReadsBack() throws Exception {
		// This reads the starting value first, so the read-back after the change proves the change
		// took.
		assertEquals("555-0103", dnd().Lookup("#1003", FIELDS).values[0][4]);
		DNDServerReply r = dnd().Change("#1003", "bob3", new String[] { "PHONE", "URL" },
				new String[] { "555-7777", "http://x/\"q\"" });
		assertEquals(0, r.code);
		DNDLookupReply l = dnd().Lookup("#1003", new String[] { "PHONE", "URL" });
		assertEquals("555-7777", l.values[0][0]);
		assertEquals("http://x/\"q\"", l.values[0][1]);
	}

	@Test
	public void fieldTheUserMayNotWriteIsRefused() throws Exception {
		assertEquals(521, dnd().Change("#1003", "bob3", new String[] { "EMAIL" }, new String[] { "x@y" }).code);
		// A refused change must leave the stored value as it was.
		assertEquals("bob.jones@localhost", dnd().Lookup("#1003", new String[] { "EMAIL" }).values[0][0]);
	}

	// ChangePWWin: CHPW, then the new password answers challenges and the old one no longer does
	@Test
	public void changedPasswordAnswersTheChallenge() throws Exception {
		// This changes user 1004's password on the server for the rest of the class. No other test
		// here may sign that user on with the old one.
		assertEquals(0, dnd().ChangePassword("#1004", "carol4", "newpass9").code);
		String[] phone = { "PHONE" };
		assertEquals(0, dnd().Change("#1004", "newpass9", phone, new String[] { "555-4444" }).code);
		assertEquals(530, dnd().Change("#1004", "carol4", phone, new String[] { "555-0000" }).code);
		assertEquals("555-4444", dnd().Lookup("#1004", phone).values[0][0]);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		assertEquals(530, dnd().ChangePassword("#1005", "dave6", "other1").code);
		String[] phone = { "PHONE" };
		assertEquals(530, dnd().Change("#1005", "other1", phone, new String[] { "1" }).code);
		// Both refusals above must leave the password unchanged, and this line proves it.
		assertEquals(0, dnd().Change("#1005", "dave5", phone, new String[] { "2" }).code);
	}

	// the cipher is single-block DES (a published test vector), carried as 3 octal digits a byte
	@Test
	public void encryptsOneDesBlock() {
		dnd_encrypt e = new dnd_encrypt();
		// Three octal digits make one byte, so 24 digits give 8 bytes, one block.
		e.dnd_set_key(dnd_encrypt.bytes_from_octal("023064127171233274337361"));
		byte[] c = e.dnd_encrypt(dnd_encrypt.bytes_from_octal("001043105147211253315357"));
		assertEquals("205350023124017012264005", dnd_encrypt.bytes_to_octal(c));
	}
}
