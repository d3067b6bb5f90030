/*
 * Checks the Preferences settings in two places: the local settings file, and the preferences kept
 * on the server for each user. The server starts once for the class. Before each test, PREFSDIR
 * points at a fresh temporary folder and BMStatics.prefs is copied; after each test the copy is
 * written back, so no test sees another's values. The dialog is driven by finding its components
 * in the component tree and pressing OK on the event thread.
 */
package talroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.MailServer;
import standin.Users;

public class PreferencesTest {

	private static MailServer server;
	/**
	 * The copy of BMStatics.prefs taken before each test.
	 */
	private String[] saved;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MailServer(new Users(Users.DEFAULT_FILE), 2151);
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		BMStatics.bm.disconnect();
		server.close();
	}

	@Before
	public void useTempFolder() {
		Preferences.PREFSDIR = dir.getRoot().getPath() + File.separator;
		saved = (String[]) BMStatics.prefs.clone();
	}

	@After
	public void restorePrefs() {
		// Copied back into the same array rather than replacing it.
		System.arraycopy(saved, 0, BMStatics.prefs, 0, saved.length);
	}

	@Test
	public void settingsAreSavedAndReadBackOnTheNextStart() {
		Preferences preferences = new Preferences(null);
		// With no file yet, one default configuration with port "902" is made.
		preferences.loadLocals();		// first run: no settings file yet
		assertEquals(1, Preferences.DNDConfigs.size());
		Configuration config = (Configuration) Preferences.DNDConfigs.elementAt(0);
		assertEquals("902", config.dndPort);
		config.dndServer = "localhost";
		Preferences.windowBounds[4] = new Rectangle(10, 20, 300, 400);
		preferences.saveLocals();

		Preferences.DNDConfigs.removeAllElements();
		// A fresh 9-slot array, so the bounds read back come from the file; unset slot 0 must stay
		// null.
		Preferences.windowBounds = new Rectangle[9];
		new Preferences(null).loadLocals();
		assertEquals("localhost", ((Configuration) Preferences.DNDConfigs.elementAt(0)).dndServer);
		assertEquals(new Rectangle(10, 20, 300, 400), Preferences.windowBounds[4]);
		assertNull(Preferences.windowBounds[0]);
		assertEquals(9, Preferences.windowBounds.length);
	}

	@Test
	public void preferencesSavedOnTheServerAreLoadedAtSignOn() throws Exception {
		ToolBar toolBar = new ToolBar();
		try {
			signOn();
			final Preferences dialog = toolBar.preferences;
			dialog.open();
			// typed and OK pressed on the event thread, as the program takes typing
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					((Checkbox) find(dialog, Checkbox.class, "Empty the trash at sign off", 0)).setState(true);
					((TextField) find(dialog, TextField.class, null, 3)).setText("-- Bob");
					((TextArea) find(dialog, TextArea.class, null, 0)).setText("Away until Monday");
					// OK is pressed in the same event-thread step, so it sees the typed values.
					pressOK(dialog);
				}
			});

			// Set to other values so the checks after the next sign-on show what the server gave
			// back, not what stayed in memory.
			BMStatics.prefs[BMStatics.AUTOEMPTYTRASH] = "0";
			BMStatics.prefs[BMStatics.SIGNATURE] = "";
			BMStatics.prefs[BMStatics.VACATION] = null;
			signOn();
			dialog.loadServerPrefs();
			assertEquals("1", BMStatics.prefs[BMStatics.AUTOEMPTYTRASH]);
			// A loaded signature is kept in ComposingWin.signature as well.
			assertEquals("-- Bob", ComposingWin.signature);
			assertEquals("Away until Monday", BMStatics.prefs[BMStatics.VACATION]);

			// An emptied vacation message is removed from the server.
			dialog.open();
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					((TextArea) find(dialog, TextArea.class, null, 0)).setText("");
					pressOK(dialog);
				}
			});
			// Set to "stale" so a null afterwards shows that the emptied message was removed.
			BMStatics.prefs[BMStatics.VACATION] = "stale";
			signOn();
			dialog.loadServerPrefs();
			assertNull(BMStatics.prefs[BMStatics.VACATION]);
		} finally {
			toolBar.dispose();
		}
	}

	@Test
	public void aUserWithNoSavedPreferencesGetsTheDefaults() throws Exception {
		// Non-default values first, so the test shows that loading writes the defaults over them.
		BMStatics.prefs[BMStatics.SIGNATURE] = "-- Alice";
		BMStatics.prefs[BMStatics.VERBOSENOTIFY] = "1";
		InBoxTest.signOn("1002", "alan2");
		new Preferences(null).loadServerPrefs();
		assertEquals("", BMStatics.prefs[BMStatics.SIGNATURE]);
		assertEquals("0", BMStatics.prefs[BMStatics.VERBOSENOTIFY]);
		// With an empty signature, no signature is kept at all.
		assertNull(ComposingWin.signature);
	}

	private static void signOn() throws Exception {
		InBoxTest.signOn("1003", "bob3");
	}

	private static void pressOK(Container dialog) {
		Button ok = (Button) find(dialog, Button.class, "OK", 0);
		// Delivers the action straight to the button's listeners, as a click would.
		ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel()));
	}

	/**
	 * The n-th component of a class in the dialog, or the one whose label trims to label.
	 */
	private static Component find(Container c, Class type, String label, int n) {
		Vector found = new Vector();
		collect(c, type, label, found);
		// Throws when fewer than n + 1 components match.
		return (Component) found.elementAt(n);
	}

	private static void collect(Container c, Class type, String label, Vector found) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			Component child = children[i];
			if (type.isInstance(child)) {
				// Only Button and Checkbox labels are read; any other component has no text, so it
				// matches only when label is null.
				String text = (child instanceof Button) ? ((Button) child).getLabel()
					: (child instanceof Checkbox) ? ((Checkbox) child).getLabel() : null;
				// Labels are trimmed, so a label with spaces around it still matches.
				if (label == null || label.equals(text == null ? null : text.trim()))
					found.addElement(child);
			}
			// Searched depth first, so n counts a child's own components before its later
			// siblings.
			if (child instanceof Container)
				collect((Container) child, type, label, found);
		}
	}
}
