package BMSP;

/* BMFolderSummary
 *
 * One folder as the server lists it (FLIS): id,count,"name",bytes
 * where doubled quotes in the name stand for one quote. The index (the folder's place in
 * the list it came in) is not needed here.
 */

public class BMFolderSummary {

	public String folderName;       // null when the line names no folder
	public int folderNumber;
	public int messageCount;
	public long folderSize;

	public BMFolderSummary(String text, int index) {
		// id and count are the first two fields. The name may hold commas, so it is not split by
		// commas.
		int first = text.indexOf(',');
		int second = text.indexOf(',', first + 1);
		folderNumber = Integer.parseInt(text.substring(0, first).trim());
		messageCount = Integer.parseInt(text.substring(first + 1, second).trim());
		int open = text.indexOf('"', second);
		int close = text.lastIndexOf('"');
		if (open >= 0 && close > open) {
			folderName = BMConnection.unquote(text);
			// Size is read after the comma that follows the last quote, e.g. 5,12,"a,b",3000 gives
			// 3000.
			folderSize = Long.parseLong(text.substring(text.indexOf(',', close) + 1).trim());
		} else {
			folderName = null;
			// With no quoted name, the size is the last field.
			folderSize = Long.parseLong(text.substring(text.lastIndexOf(',') + 1).trim());
		}
	}
}
