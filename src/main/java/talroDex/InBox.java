package talroDex;

import BMSP.BMMessageSummary;

import talroDex.MIME.BMMessage;

import java.awt.EventQueue;
import java.util.Vector;

/**
 * The In Box folder window (folder 2). checkNewMail asks the server for mail that came in since
 * the last check (the poller calls it every minute, and sign-on and the In Box button call it),
 * adds the new summaries to the folder and tells the user as the preferences ask.
 */
class InBox extends Folder {

	public void checkNewMail() throws Exception {
		// Entry 0 is the status (-1 when the server had nothing new), the new message ids follow.
		long[] status = bm.checkNewMail();
		// Only the status entry, or no answer at all, means there is nothing new.
		if (status == null || status.length < 2)
			return;
		// A message already listed (the window was loaded after it arrived) is not added twice.
		Vector fresh = new Vector(status.length);
		for (int i = 1; i < status.length; i++)
			if (folder.indexOf(status[i]) < 0)
				fresh.addElement(Long.valueOf(status[i]));
		if (fresh.size() == 0)
			return;
		long[] ids = new long[fresh.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ((Long) fresh.elementAt(i)).longValue();

		// Summaries are fetched only for ids not already listed, in the same order as ids.
		final BMMessageSummary[] messages = bm.getMessageSummary(ids);
		Runnable show = new Runnable() {
			public void run() {
				showNewMail(ids, messages);
			}
		};
		// addMessages locks this window and then the AWT tree, and the event thread may take the
		// two the other way round; so the poller hands the window work to the event thread.
		if (EventQueue.isDispatchThread())
			show.run();
		else
			EventQueue.invokeAndWait(show);
	}

	private void showNewMail(long[] ids, BMMessageSummary[] messages) {
		addMessages(messages);

		if (prefs[AUDIBLENOTIFY].equals("1"))
			getToolkit().beep();

		boolean openNew = prefs[OPENNEW].equals("1");
		boolean openUnread = prefs[OPENUNREAD].equals("1");
		// Opening a message marks its row read, so the In Box must be loaded and shown for that too.
		if (prefs[NEWOPENINBOX].equals("1") || openNew || openUnread)
			open();
		// Only a window already shown is brought to the front; this does not open it.
		if (prefs[SELECTINBOX].equals("1") && isVisible())
			toFront();

		// Rows are looked up after addMessages; an id that did not get a row is skipped.
		if (openNew)
			for (int i = 0; i < ids.length; i++) {
				int row = folder.indexOf(ids[i]);
				if (row >= 0)
					openMessage(ids[i], row);
			}
		if (openUnread)
			for (int row = 0; row < folder.messageCount; row++) {
				BMMessageSummary message = folder.select(row);
				if (message != null && message.readStatus != 2) {
					openMessage(message.messageNumber, row);
					break;
				}
			}

		if (prefs[VERBOSENOTIFY].equals("1")) {
			StringBuffer notice = new StringBuffer("New mail:");
			for (int i = 0; i < messages.length; i++)
				notice.append('\n').append(BMMessage.decodeMIMEHeader(messages[i].sender))
					.append(": ").append(BMMessage.decodeMIMEHeader(messages[i].subject));
			// A null bounds is passed when the In Box is hidden.
			new Error(this, notice.toString(), isVisible() ? getBounds() : null);
		}
	}
}
