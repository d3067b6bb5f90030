/*
 * Runs the Edit DND Entry window against a local directory server on a fixed port. The first test
 * points BMStatics.bm and DNDConnection's statics at that server, picks the other-host choice,
 * types an address and presses OK from a daemon thread, then reads the address back through a
 * separate DNDConnection. DNDConnection's field list and host name are saved first and restored in
 * finally, together with closing the server. The second test points the port at one with no
 * listener and only needs the window's constructor to return once the error box is closed.
 */
package talroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static talroDex.EditConfigWinTest.field;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import DND.DNDConnection;

import org.junit.Test;

import standin.DirectoryServer;
import standin.Users;

/** Edit DND Entry... against the directory stand-in: a mail address at another host. */
public class EditDNDWinTest {

	/**
	 * The second test uses PORT + 1 on the expectation that nothing listens there.
	 */
	static final int PORT = 29022;

	@Test
	public void theHostChoiceTakesAnAddressThatLookUpThenShows() throws Exception {
		// Users come from the default users file; the window connects with the UID and password
		// set on BMStatics.bm below.
		DirectoryServer server = new DirectoryServer(new Users(Users.DEFAULT_FILE), PORT);
		server.start();
		// These statics are shared with other tests, so the old values are kept for the finally
		// block.
		String[] fields = DNDConnection.dndFields;
		String host = DNDConnection.bmHostName;
		BMStatics.bm.dndServer = "localhost";
		BMStatics.bm.dndPort = PORT;
		BMStatics.bm.UID = "1001";
		BMStatics.bm.password = "alice1";
		DNDConnection.dndFields = new String[] { "NAME", "MAILADDR" };
		DNDConnection.bmHostName = "localhost";
		// The user thread writes the Host field's enabled state here; the test thread reads it
		// after the window returns.
		final boolean[] enabled = new boolean[1];
		// picks Host:, types the address and presses OK once the window shows
		Thread user = new Thread() {
			public void run() {
				try {
					final EditDNDWin w = (EditDNDWin) FoldersWinTest.showing("EditDNDWin");
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							try {
								// Setting the group's selection fires no item event, so
								// itemStateChanged is called by hand with Other as the item.
								Checkbox other = (Checkbox) field(w, "Other");
								((CheckboxGroup) field(w, "emailaddr")).setSelectedCheckbox(other);
								w.itemStateChanged(new ItemEvent(other, ItemEvent.ITEM_STATE_CHANGED, other, ItemEvent.SELECTED));
								TextField address = (TextField) field(w, "Host");
								// This is recorded right after the choice, and it is what the
								// first assertion checks.
								enabled[0] = address.isEnabled();
								address.setText("alice@example.org");
								Button ok = (Button) field(w, "OK");
								// OK is pressed last; the test thread's invokeAndWait returns only
								// once the window's constructor does.
								w.actionPerformed(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel()));
							} catch (Exception e) {
								// Wraps the checked reflection exceptions, which Runnable.run
								// cannot throw.
								throw new RuntimeException(e);
							}
						}
					});
				} catch (Exception e) {
				}
			}
		};
		user.setDaemon(true);
		user.start();
		Frame owner = new Frame();
		try {
			// on the event thread, as the menu opens it: the window waits there, so the user's steps come once it waits
			EventQueue.invokeAndWait(() -> new EditDNDWin(owner));
			assertTrue(enabled[0]);
			// A connection of its own reads back what the window stored.
			DNDConnection dnd = new DNDConnection("localhost", PORT, false);
			// Looks up "#1001" asking for MAILADDR only, and takes the first value of the first
			// row.
			assertEquals("alice@example.org", dnd.Lookup("#1001", new String[] { "MAILADDR" }).values[0][0]);
		} finally {
			owner.dispose();
			DNDConnection.dndFields = fields;
			DNDConnection.bmHostName = host;
			server.close();
		}
	}

	@Test
	public void anUnreachableDirectoryIsReportedAndTheWindowCloses() throws Exception {
		BMStatics.bm.dndServer = "localhost";
		BMStatics.bm.dndPort = PORT + 1;	// nothing listens there
		// closes the error box as its OK does
		Thread user = new Thread(() -> {
			try {
				Window error = FoldersWinTest.showing("Error");
				// Disposing the error box lets the constructor below return; the test passes if
				// that happens without an exception.
				EventQueue.invokeAndWait(error::dispose);
			} catch (Exception e) {
			}
		});
		user.setDaemon(true);
		user.start();
		Frame owner = new Frame();
		try {
			// If the error box never shows, showing gives up after 100 tries 50 ms apart and
			// throws on the user thread, where the exception is swallowed.
			EventQueue.invokeAndWait(() -> new EditDNDWin(owner));
		} finally {
			owner.dispose();
		}
	}
}
