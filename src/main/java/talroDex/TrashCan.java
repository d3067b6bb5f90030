package talroDex;

import BMSP.BMFolderSummary;

import java.net.URL;

/**
 * The Trash folder window (folder 0). Besides what every folder does, it empties the trash on the
 * server and keeps the tool bar's trash button showing whether the trash holds anything.
 */
class TrashCan extends Folder {

	private static final URL EMPTY = TrashCan.class.getResource("images/trash_empty.gif");
	private static final URL FULL = TrashCan.class.getResource("images/trash_full.gif");

	private ToolBar toolBar;
	private boolean showsFull = false;

	public void setFolder(BMFolderSummary summary, ToolBar toolBar) {
		this.toolBar = toolBar;
		setFolder(summary);
		updateStatus();
	}

	/**
	 * Deletes every message in the trash on the server, then clears the window.
	 */
	public void empty() {
		setCursor(BMStatics.WAIT_CURSOR);
		try {
			// The server is emptied first. If that throws, the list and the folder summary keep
			// their contents.
			bm.EmptyTrash();
			Summaries.clear();
			folder.empty();
			updateStatus();
		} catch (Exception e) {
			bm.handleException(this, e);
		}
		setCursor(BMStatics.DEFAULT_CURSOR);
	}

	/**
	 * Shows the full or the empty trash on the tool bar button, after messages were moved in or
	 * the trash was emptied.
	 */
	public void updateStatus() {
		boolean full = folder != null && folder.messageCount > 0;
		// The image is swapped only when the state changes, and only once a tool bar has been
		// given.
		if (toolBar == null || full == showsFull)
			return;
		showsFull = full;
		toolBar.trashButton.setImage(full ? FULL : EMPTY);
	}
}
