package talroDex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

import standin.DirectoryServer;
import standin.Users;

/** The Sign On dialog as a command-line sign-on that failed shows it. */
public class SignOnTest {

	@Test
	public void theDialogShownAfterAFailedSignOnTakesTyping() throws Exception {
		Frame owner = new Frame();
		final SignOn dialog = new SignOn(owner);
		final Field name = SignOn.class.getDeclaredField("username");
		final Field password = SignOn.class.getDeclaredField("password");
		name.setAccessible(true);
		password.setAccessible(true);
		// An array lets the looking thread hand its results back to the test.
		final boolean[] editable = new boolean[2];
		// looks at the fields once the dialog shows, then closes it as Cancel does
		Thread look = new Thread() {
			public void run() {
				try {
					while (!dialog.isShowing()) Thread.sleep(50);
					editable[0] = ((TextField) name.get(dialog)).isEditable();
					editable[1] = ((TextField) password.get(dialog)).isEditable();
					dialog.setVisible(false);
				} catch (Exception e) {
				}
			}
		};
		// The thread is a daemon so that, if the dialog never shows, its polling loop cannot keep
		// the JVM running.
		look.setDaemon(true);
		look.start();
		try {
			// no password: connect() fails without a server
			dialog.login("Alice Smith", "");
		} finally {
			dialog.dispose();
			owner.dispose();
		}
		assertTrue(editable[0]);
		assertTrue(editable[1]);
	}

	static void type(SignOn dialog, String name, String text) throws Exception {
		Field f = SignOn.class.getDeclaredField(name);
		f.setAccessible(true);
		((TextField) f.get(dialog)).setText(text);
	}

	@Test
	public void aLoginCutOffByTheMailServerIsNoSignOn() throws Exception {
		// Port 29024 is the directory port named in the configuration below.
		DirectoryServer directory = new DirectoryServer(new Users(Users.DEFAULT_FILE), 29024);
		directory.start();
		// a mail server that answers the version and then drops the connection
		final ServerSocket mail = new ServerSocket(2151);
		Thread server = new Thread(() -> {
			try (Socket s = mail.accept()) {
				// The version line is read up to LF before the answer is sent; try-with-resources
				// then closes the socket, which is the cut-off.
				InputStream in = s.getInputStream();
				while (in.read() != '\n');
				s.getOutputStream().write("00 mail\r\n".getBytes());
			} catch (Exception e) {
			}
		});
		// closes the error boxes as their OK does, until the test ends
		final boolean[] done = { false };
		Thread user = new Thread(() -> {
			try {
				while (!done[0]) {
					Thread.sleep(50);
					// Error here is this package's class, which shadows java.lang.Error, as a
					// Window must be.
					for (Window w : Window.getWindows())
						if (w instanceof Error && w.isShowing()) EventQueue.invokeAndWait(w::dispose);
				}
			} catch (Exception e) {
			}
		});
		server.setDaemon(true);
		user.setDaemon(true);
		server.start();
		user.start();
		ToolBar toolBar = new ToolBar();	// reads the saved site configurations
		// The configurations loaded by ToolBar are copied and restored in finally for the tests
		// that follow.
		Vector configs = new Vector(Preferences.DNDConfigs);
		Preferences.DNDConfigs.removeAllElements();
		Preferences.DNDConfigs.addElement(new Configuration("Stand-in", "localhost", "29024", "localhost", "",
				false, new String[] { "Name" }, new String[] { "NAME" }));
		SignOn dialog = new SignOn(toolBar);
		try {
			dialog.serverList = new String[] { "localhost" };
			type(dialog, "username", "Alice Smith");
			type(dialog, "password", "alice1");
			// on the event thread, as OK runs it: the error boxes wait there, so they are closed once they wait
			boolean[] signedOn = { true };
			// The flag starts true, so a false can only come from connect().
			EventQueue.invokeAndWait(() -> signedOn[0] = dialog.connect());
			assertFalse(signedOn[0]);
		} finally {
			// Setting done stops the thread that closes the error boxes.
			done[0] = true;
			dialog.dispose();
			toolBar.dispose();
			Preferences.DNDConfigs.removeAllElements();
			Preferences.DNDConfigs.addAll(configs);
			mail.close();
			directory.close();
		}
	}
}
