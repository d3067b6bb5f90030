package talroDex;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.TextField;
import java.lang.reflect.Field;

import org.junit.Test;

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
}
