package BMSP;

import talroDex.Comparator;
import talroDex.MIME.BMMessage;
import talroDex.sortedVector;

/* BMFolder
 *
 * The message summaries of one folder, kept in the order of the folder's sorting
 * protocol: 1 read status, 2 delivery date, 3 sender, 4 size, 5 subject,
 * 8 first recipient. Equal keys fall back to the message number, the order the
 * messages came in.
 */

public class BMFolder {

	/**
	 * Start from the server's summary and are kept in step only by insert, remove, replace and
	 * empty.
	 */
	public int messageCount;
	public long folderSize;
	public int sortingProtocol;

	private sortedVector messages;

	public BMFolder(BMFolderSummary summary) {
		messageCount = summary.messageCount;
		folderSize = summary.folderSize;
		// Date order, ascending (protocol 2), until setSorting applies the folder's preferences.
		messages = new sortedVector(20, 20, comparator(2));
		messages.setDescending(false);
		sortingProtocol = 2;
	}

	/** The summary at a position of the sorted list, or null past its end. */
	public synchronized BMMessageSummary select(int position) {
		if (position < 0 || position >= messages.size())
			return null;
		return (BMMessageSummary) messages.elementAt(position);
	}

	/** The summary of a message id, or null if the folder does not hold it. */
	public synchronized BMMessageSummary select(long id) {
		int i = indexOf(id);
		return (i < 0) ? null : (BMMessageSummary) messages.elementAt(i);
	}

	/** The position of a message id in the sorted list, -1 if absent. */
	public synchronized int indexOf(long id) {
		// A linear scan, because the list is ordered by the sort key, not by id.
		for (int i = 0; i < messages.size(); i++)
			if (((BMMessageSummary) messages.elementAt(i)).messageNumber == id)
				return i;
		return -1;
	}

	/** Insert a summary in sorted place; returns its position. */
	public synchronized int insert(BMMessageSummary message) {
		messageCount++;
		folderSize += message.messageLength;
		return messages.insertElement(message);
	}

	/** Insert summaries in sorted place; returns the position of each once all are in. */
	public synchronized int[] insert(BMMessageSummary[] newMessages) {
		for (int i = 0; i < newMessages.length; i++)
			insert(newMessages[i]);
		// Positions are taken after all inserts, since each insert can shift the rows of earlier
		// ones.
		int[] positions = new int[newMessages.length];
		for (int i = 0; i < newMessages.length; i++)
			positions[i] = messages.indexOf(newMessages[i]);
		return positions;
	}

	public synchronized void remove(BMMessageSummary message) {
		if (messages.removeElement(message)) {
			messageCount--;
			folderSize -= message.messageLength;
		}
	}

	/** Put newMessage in the row of oldMessage. */
	public synchronized void replace(BMMessageSummary oldMessage, BMMessageSummary newMessage) {
		int i = messages.indexOf(oldMessage);
		if (i < 0)
			return;
		// One replaces one, so messageCount stays. Only the size difference is applied.
		messages.setElementAt(newMessage, i);
		folderSize += newMessage.messageLength - oldMessage.messageLength;
	}

	/** Flip the order between ascending and descending. */
	public synchronized void reverse() {
		messages.reverse();
	}

	public synchronized void empty() {
		messages.removeAllElements();
		messageCount = 0;
		folderSize = 0;
	}

	public boolean getDescending() {
		return messages.getDescending();
	}

	/**
	 * Sorting from the folder's preferences: viewBy is the protocol number, descending "1"
	 * for descending order; either may be null (date, ascending).
	 */
	public void setSorting(String viewBy, String descending) {
		// A viewBy that is not a number throws NumberFormatException. Any descending value other
		// than "1" means ascending.
		setSorting((viewBy == null) ? 2 : Integer.parseInt(viewBy.trim()), "1".equals(descending));
	}

	public synchronized void setSorting(int protocol) {
		sortingProtocol = protocol;
		messages.setComparator(comparator(protocol));
		messages.sort();
	}

	public synchronized void setSorting(int protocol, boolean descending) {
		// The direction is set first so the single sort in setSorting applies both.
		messages.setDescending(descending);
		setSorting(protocol);
	}

	private static Comparator comparator(final int protocol) {
		return new Comparator() {
			public boolean isGreater(Object first, Object second) {
				BMMessageSummary a = (BMMessageSummary) first, b = (BMMessageSummary) second;
				long d;
				switch (protocol) {
					case 1 :
						// Status 1 is unread and 2 is read, so ascending puts unread first.
						d = a.readStatus - b.readStatus;
						break;
					case 3 :
						d = compare(a.sender, b.sender);
						break;
					case 4 :
						d = a.messageLength - b.messageLength;
						break;
					case 5 :
						d = compare(a.subject, b.subject);
						break;
					case 8 :
						d = compare(a.firstRecipient, b.firstRecipient);
						break;
					default :
						d = date(a) - date(b);
				}
				// Ties go to the message number, so no two different messages compare equal.
				if (d == 0)
					d = a.messageNumber - b.messageNumber;
				return d > 0;
			}
		};
	}

	// the headers as the folder list shows them, decoded
	private static int compare(String a, String b) {
		// A null header counts as empty, and letter case is ignored.
		return BMMessage.decodeMIMEHeader((a == null) ? "" : a)
			.compareToIgnoreCase(BMMessage.decodeMIMEHeader((b == null) ? "" : b));
	}

	private static long date(BMMessageSummary m) {
		// Month stays below 13, day below 32, hour below 24 and minute below 60, so the key orders
		// by year, month, day, hour, minute. e.g. year 1, month 3, day 4, hour 5, minute 6 gives
		// ((((1*13+3)*32+4)*24+5)*60+6) = 743346.
		return (((m.deliveryYear * 13L + m.deliveryMonth) * 32 + m.deliveryDay) * 24 + m.deliveryHour) * 60
			+ m.deliveryMinute;
	}
}
