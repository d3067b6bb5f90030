/*
 * Drives checkRecipients and the address book's list windows against a mail server and a directory
 * server started on localhost, with user 1001 signed on and the directory narrowed to NAME and
 * EMAIL. Each test calls a check and asserts on its result right after, so it first starts a user
 * thread that answers the Match dialogs, hides any other dialog, collects the names the check
 * window shows and presses Continue. Static settings changed for the class, the field lists among
 * them, are put back after the last test.
 */
package talroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static talroDex.EditConfigWinTest.field;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import DND.DNDConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DirectoryServer;
import standin.MailServer;
import standin.Users;

/** The address book and Check... of recipients, against the mail and directory stand-ins. */
public class AddressBookTest {

	/**
	 * Directory port; one test moves BMStatics.bm.dndPort to one above it, where no server is
	 * started.
	 */
	static final int PORT = 29021;
	static MailServer mail;
	static DirectoryServer dir;
	static String[] fields, names;
	/**
	 * Owner frame for the check dialogs; it is never shown and is disposed in signOff.
	 */
	static Frame owner = new Frame();

	@BeforeClass
	public static void signOn() throws Exception {
		// One user file backs both servers, so both read the same accounts.
		Users users = new Users(Users.DEFAULT_FILE);
		mail = new MailServer(users, 2151);
		mail.start();
		dir = new DirectoryServer(users, PORT);
		dir.start();
		InBoxTest.signOn("1001", "alice1");
		BMStatics.bm.dndServer = "localhost";
		// The field lists are static and read by other test classes, so they are saved here and
		// put back in signOff.
		fields = DNDConnection.dndFields;
		names = DNDConnection.fieldNames;
		// Narrowed to two columns, so lookups ask only for name and email.
		DNDConnection.dndFields = new String[] { "NAME", "EMAIL" };
		DNDConnection.fieldNames = new String[] { "Name", "Email" };
		// Mailing list amb, whose two members al and smith are separated by \r.
		BMStatics.bm.setMailingList("amb", "al\rsmith\r");
	}

	@AfterClass
	public static void signOff() throws Exception {
		DNDConnection.dndFields = fields;
		DNDConnection.fieldNames = names;
		owner.dispose();
		BMStatics.bm.disconnect();
		mail.close();
		dir.close();
	}

	/**
	 * Calls each ActionListener of the named button directly inside invokeAndWait, so when press
	 * returns every listener has finished on the event thread; no real click or event posting
	 * takes place.
	 */
	static void press(Object o, String button) throws Exception {
		final Button b = (Button) field(o, button);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				ActionListener[] l = b.getActionListeners();
				for (int i = 0; i < l.length; i++)
					l[i].actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ""));
			}
		});
	}

	/** text typed into a showing window's field, on the event thread, as the program takes typing */
	static void type(final TextComponent f, final String text) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() { f.setText(text); }
		});
	}

	/**
	 * Answers the check's dialogs as a user does: each no-match or ambiguous dialog with the next
	 * answer ("text" typed and OK, or null for Cancel; OK when none is left), any other dialog by
	 * closing it, and the check window by Continue once it is enabled. Resolved names go to shown.
	 * Interrupting it stops it.
	 */
	static Thread user(final String[] answers, final Vector shown) {
		Thread t = new Thread() {
			public void run() {
				try {
					// a counts the answers used; the loop rescans every window each 50 ms and has
					// no exit but the return after Continue or an exception.
					for (int a = 0; ; Thread.sleep(50)) {
						Window[] ws = Window.getWindows();
						for (int i = 0; i < ws.length; i++) {
							if (!(ws[i] instanceof Dialog) || !ws[i].isShowing()) continue;
							Thread.sleep(200);	// lets its show() finish first
							String kind = ws[i].getClass().getName();
							if (kind.endsWith("Match")) {
								// With the answers used up, the field is set to "" before OK is
								// pressed; a null entry skips typing and presses Cancel.
								String text = a < answers.length ? answers[a++] : "";
								if (text != null) type((TextField) field(ws[i], "newName"), text);
								press(ws[i], text != null ? "Ok" : "Cancel");
							} else if (kind.endsWith("checkWin")) {
								// A disabled Continue means the check is still resolving names, so
								// this window is looked at again on the next pass.
								if (!((Button) field(ws[i], "Continue")).isEnabled()) continue;
								Component[] c = ((Container) field(ws[i], "recipients")).getComponents();
								// recipients holds its components in pairs, and the odd indexes 1,
								// 3, 5 hold the shown names; blank labels are skipped.
								for (int j = 1; j < c.length; j += 2)
									if (((Label) c[j]).getText().trim().length() > 0)
										shown.addElement(((Label) c[j]).getText().trim());
								// Pressed again until the window is no longer showing; the thread
								// then ends.
								while (ws[i].isShowing()) {
									press(ws[i], "Continue");
									Thread.sleep(50);
								}
								return;
							} else ws[i].setVisible(false);
						}
					}
				} catch (Exception e) {
				}
			}
		};
		// Daemon, so a user thread still polling after its test cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test(timeout = 20000)
	public void cancelOnTheFirstAmbiguousMemberOfAListEndsTheCheck() throws Exception {
		Vector shown = new Vector();
		user(new String[] { null }, shown);
		// amb's first member brings up a Match dialog; the only answer, null, presses Cancel, so
		// the check must end cancelled with no names collected.
		assertTrue(new checkRecipients(owner, new String[] { "amb" }, false).cancelled);
		assertEquals(0, shown.size());
	}

	@Test(timeout = 20000)
	public void aNameCorrectedToAListShowsAllItsMembers() throws Exception {
		Vector shown = new Vector();
		user(new String[] { "Staff" }, shown);
		// xyz matches nothing and is answered with the list name Staff; the check window must then
		// show exactly the three names below, in this order.
		new checkRecipients(owner, new String[] { "xyz", "Dave Brown" }, false);
		assertEquals(Arrays.asList(new String[] { "Alice Smith", "Bob Jones", "Dave Brown" }), shown);
	}

	@Test(timeout = 20000)
	public void aCorrectedNameKeepsTheCommaBeforeTheNext() throws Exception {
		user(new String[] { "Bob Jones" }, new Vector());
		// The string form, with 0: xyz is replaced by Bob Jones, and the ", Carol White" that
		// follows must stay as written.
		assertEquals("Bob Jones, Carol White", new checkRecipients(owner, "xyz, Carol White", 0, false).names);
	}

	@Test(timeout = 20000)
	public void anAmbiguousNameCanBeCorrectedWithTheDirectoryDown() throws Exception {
		Vector shown = new Vector();
		user(new String[] { "Alan Smithee" }, shown);
		// No server is started on PORT + 1, so the directory cannot be reached during this check;
		// the finally puts the port back for later tests.
		BMStatics.bm.dndPort = PORT + 1;
		try {
			new checkRecipients(owner, new String[] { "al" }, false);
		} finally {
			BMStatics.bm.dndPort = PORT;
		}
		assertEquals(Arrays.asList(new String[] { "Alan Smithee" }), shown);
	}

	@Test
	public void onlyAQuotedNameOrALeadingCommaParses() throws Exception {
		// parseAddresses is private and is invoked with a null target, so it is static. A quoted
		// name stays one entry, quotes included; a leading comma gives an empty first entry.
		Method parse = checkRecipients.class.getDeclaredMethod("parseAddresses", new Class[] { String.class });
		parse.setAccessible(true);
		assertEquals(Arrays.asList(new String[] { "\"Bob Jones\"" }),
			Arrays.asList((String[]) parse.invoke(null, new Object[] { "\"Bob Jones\"" })));
		assertEquals(Arrays.asList(new String[] { "", "Bob Jones" }),
			Arrays.asList((String[]) parse.invoke(null, new Object[] { ", Bob Jones" })));
	}

	/**
	 * Opens the named list through the book and returns the window the book keeps in newWin.
	 */
	static Object listWin(AddressBook book, String list) throws Exception {
		book.openList(list);
		return book.newWin;
	}

	@Test(timeout = 20000)
	public void checkKeepsALastMemberWithItsAddressInBrackets() throws Exception {
		AddressBook book = new AddressBook();
		Object win = listWin(book, "amb");
		try {
			// The last member carries its address in angle brackets; the shown names must leave it
			// out.
			type((TextArea) field(win, "listMembers"), "Bob Jones, Carol White <carol.white@localhost>");
			Vector shown = new Vector();
			user(new String[0], shown);
			Method check = win.getClass().getDeclaredMethod("check", new Class[0]);
			check.setAccessible(true);
			check.invoke(win, new Object[0]);
			assertEquals(Arrays.asList(new String[] { "Bob Jones", "Carol White" }), shown);
		} finally {
			((Window) win).dispose();
			book.dispose();
		}
	}

	@Test(timeout = 20000)
	public void aFailedSaveKeepsTheListWindowOpen() throws Exception {
		AddressBook book = new AddressBook();
		Object win = listWin(book, "Staff");
		Thread user = user(new String[0], new Vector());
		try {
			// The save of Staff is meant to fail and leave the window up. The user thread hides
			// any dialog that shows and is interrupted in finally, since it may never meet a check
			// window to end on.
			Method save = win.getClass().getDeclaredMethod("Save_ActionPerformed", new Class[0]);
			save.setAccessible(true);
			save.invoke(win, new Object[0]);
			assertTrue(((Window) win).isShowing());
		} finally {
			user.interrupt();
			((Window) win).dispose();
			book.dispose();
		}
	}

	@Test
	public void reopenedOnGroupListsItShowsTheGroupLists() throws Exception {
		AddressBook book = new AddressBook();
		try {
			book.open();
			Object group = field(book, "Group");
			((java.awt.CheckboxGroup) field(book, "listTypes")).setSelectedCheckbox((java.awt.Checkbox) group);
			// setSelectedCheckbox fires no item event in AWT, so itemStateChanged is called by
			// hand to switch the book to group lists before it is hidden and reopened.
			book.itemStateChanged(new java.awt.event.ItemEvent((java.awt.Checkbox) group, 0, group, java.awt.event.ItemEvent.SELECTED));
			book.setVisible(false);
			book.open();
			assertTrue(Arrays.asList(((java.awt.List) field(book, "GroupList")).getItems()).contains("Staff"));
		} finally {
			book.setVisible(false);
			book.dispose();
		}
	}
}
