package talroDex;

/**
 * The folder windows shared by every window that moves, copies or files messages. The three system
 * folders come first in folderList (Trash, Sent, In Box, as the server lists them: folders 0, 1
 * and 2) and stay out of the sort; the user's folders follow, sorted by the comparator the tool
 * bar sets.
 */
public interface Folders {
	/**
	 * Interface fields are static and final, so every implementer shares this one list and one of
	 * each system window.
	 */
	sortedVector folderList = new sortedVector(10, 5, 3);
	TrashCan Trash = new TrashCan();
	Folder Sent = new Folder();
	InBox InBox = new InBox();
}
