/*
 * Drives the Edit Configurations window and its sub-dialogs from a second thread while the test
 * thread waits in invokeAndWait, because the window under test waits on the event thread. Each
 * test starts a daemon "user" thread. That thread finds the named window through
 * FoldersWinTest.showing and then fires its presses as ActionEvents on the event thread. A result
 * the test needs is passed back through a one-element array or read from the dialog's own state
 * after the window returns. Exceptions on the user thread are swallowed, so only the assertions on
 * the test thread report.
 */
package talroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.lang.reflect.Field;

import org.junit.Test;

/** Edit Configurations... and its sub-dialogs, pressed as a user presses them. */
public class EditConfigWinTest {

	/**
	 * getDeclaredField looks only at the runtime class of o, not its superclasses, so the name
	 * must be declared by that exact class.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Carries the button as the source and its label as the action command.
	 */
	static ActionEvent press(Button b) {
		return new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel());
	}

	@Test
	public void aConfirmedChangeLeavesRemoveOff() throws Exception {
		// A one-element array lets the lambda write the result back; it starts true, so the
		// assertion fails if the user thread never records it.
		final boolean[] removeOn = { true };
		Thread user = new Thread(() -> {
			try {
				EditConfigWin win = (EditConfigWin) FoldersWinTest.showing("EditConfigWin");
				EventQueue.invokeAndWait(() -> {
					// List.select fires no ItemEvent in AWT, so the handler is called by hand in
					// the same step, as a click would do it.
					win.configs.select(0);
					win.itemStateChanged(new ItemEvent(win.configs, ItemEvent.ITEM_STATE_CHANGED, 0, ItemEvent.SELECTED));
				});
				// This is invokeLater, not invokeAndWait: Change opens an EditConfig dialog that
				// waits on the event thread, so waiting here would block until that dialog closed.
				EventQueue.invokeLater(() -> win.actionPerformed(press(win.Change)));
				EditConfig config = (EditConfig) FoldersWinTest.showing("EditConfig");
				EventQueue.invokeAndWait(() -> config.actionPerformed(press(config.OK)));
				EventQueue.invokeAndWait(() -> {
					removeOn[0] = win.Remove.isEnabled();
					// Remove is read before Done closes the window, and closing it lets the test
					// thread's invokeAndWait return.
					win.actionPerformed(press(win.Done));
				});
			} catch (Exception e) {
			}
		});
		user.setDaemon(true);
		user.start();
		Frame owner = new Frame();
		try {
			// on the event thread, as the menu opens it: the dialog waits there, so the user's presses come once it waits
			EventQueue.invokeAndWait(() -> new EditConfigWin(owner));
		} finally {
			owner.dispose();
		}
		// Confirming a change must leave Remove disabled.
		assertFalse(removeOn[0]);
	}

	@Test
	public void cancelAfterARefusedOKAddsNoField() throws Exception {
		Thread user = new Thread(() -> {
			try {
				Window dialog = FoldersWinTest.showing("EditDNDField");
				EventQueue.invokeAndWait(() -> {
					try {
						EditConfig.EditDNDField f = (EditConfig.EditDNDField) dialog;
						((TextField) field(f, "fieldName")).setText("Phone");
						f.actionPerformed(press((Button) field(f, "OK")));	// no DND name: beeps
						f.actionPerformed(press(new Button("Cancel")));
					} catch (Exception e) {
						// Wraps the checked reflection exceptions, which Runnable.run cannot
						// throw.
						throw new RuntimeException(e);
					}
				});
			} catch (Exception e) {
			}
		});
		user.setDaemon(true);
		user.start();
		Frame owner = new Frame();
		try {
			EditConfig config = new EditConfig(null, owner, null);
			// on the event thread, as the button runs it: the field dialog waits there
			EventQueue.invokeAndWait(() -> config.actionPerformed(press(config.Add)));
			// Zero field names means that the refused OK followed by Cancel added nothing.
			assertEquals(0, config.fieldNames.size());
		} finally {
			owner.dispose();
		}
	}
}
