package BMSP;

/* BMFolderSummary
 *
 * One folder as the server lists it (FLIS): id,count,"name",bytes
 * where doubled quotes in the name stand for one quote.
 */

public class BMFolderSummary {

	public String folderName;       // null when the line names no folder
	public int folderNumber;
	public int messageCount;
	public long folderSize;
	public int position;            // place of the folder in the list it came in

	public BMFolderSummary(String text, int index) {
		position = index;
		int first = text.indexOf(',');
		int second = text.indexOf(',', first + 1);
		folderNumber = Integer.parseInt(text.substring(0, first).trim());
		messageCount = Integer.parseInt(text.substring(first + 1, second).trim());
		int open = text.indexOf('"', second);
		int close = text.lastIndexOf('"');
		if (open >= 0 && close > open) {
			folderName = unquote(text.substring(open + 1, close));
			folderSize = Long.parseLong(text.substring(text.indexOf(',', close) + 1).trim());
		} else {
			folderName = null;
			folderSize = Long.parseLong(text.substring(text.lastIndexOf(',') + 1).trim());
		}
	}

	static String unquote(String s) {
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			b.append(c);
			if (c == '"' && i + 1 < s.length() && s.charAt(i + 1) == '"')
				i++;
		}
		return b.toString();
	}
}
