package talroDex;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextComponent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URI;

/**
 * Mouse listener for the text of reading and composing windows: a click on a URL opens it. A
 * "mailto:" URL opens a compose window to its address; any other goes to the web browser of this
 * machine (the desktop's browser, or xdg-open where the desktop offers none).
 */
public class URLClickable implements MouseListener {

	/* characters that end a URL on either side of the click */
	private static final String DELIMITERS = "<>\"'()[]{}";
	/* characters dropped from the end of a URL, as in "see http://x.org/." */
	private static final String TRAILING = ".,;:!?";

	private Frame frame;

	public URLClickable(Frame frame) {
		this.frame = frame;
	}

	public void mouseClicked(MouseEvent e) {
		// Only a single primary-button click on an AWT text component is acted on.
		if (e.getClickCount() != 1 || e.getButton() != MouseEvent.BUTTON1
			|| !(e.getSource() instanceof TextComponent)) return;
		final TextComponent t = (TextComponent)e.getSource();
		// the text component moves its caret to the click; read it once that is done
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				String url = findURL(t.getText(), t.getCaretPosition());
				if (url != null) open(url);
			}
		});
	}

	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	/**
	 * The URL in the word of the text at the given position, or null when that word holds none.
	 * The word runs to white space or a delimiter on each side; the URL starts at its scheme
	 * ("scheme://..." or "mailto:...").
	 */
	static String findURL(String text, int pos) {
		// pos may equal text.length(), which is a caret after the last character.
		if (pos < 0 || pos > text.length()) return null;
		int start = pos, end = pos;
		while (start > 0 && !ends(text.charAt(start - 1))) start--;
		while (end < text.length() && !ends(text.charAt(end))) end++;
		String word = text.substring(start, end);
		// Repeated, so "x.org/?!" loses both marks.
		while (word.length() > 0 && TRAILING.indexOf(word.charAt(word.length() - 1)) >= 0)
			word = word.substring(0, word.length() - 1);

		int mail = word.toLowerCase().indexOf("mailto:");
		if (mail >= 0)
			return (word.length() > mail + 7) ? word.substring(mail) : null;
		int colon = word.indexOf("://");
		// A "://" at index 0 (no scheme) or at the end of the word yields null.
		if (colon <= 0 || word.length() <= colon + 3) return null;
		int s = colon;
		while (s > 0 && (Character.isLetterOrDigit(word.charAt(s - 1))
						 || "+.-".indexOf(word.charAt(s - 1)) >= 0)) s--;
		while (s < colon && !Character.isLetter(word.charAt(s))) s++;	// a scheme starts with a letter
		return (s < colon) ? word.substring(s) : null;
	}

	private static boolean ends(char c) {
		return Character.isWhitespace(c) || DELIMITERS.indexOf(c) >= 0;
	}

	/* opens a URL: a compose window for mailto, else the browser */
	void open(String url) {
		if (url.toLowerCase().startsWith("mailto:")) {
			String address = url.substring(7);
			int q = address.indexOf('?');
			if (q >= 0) address = address.substring(0, q);
			new ComposeMessageWin(address);
			return;
		}
		frame.setCursor(BMStatics.WAIT_CURSOR);
		try {
			if (Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			// Used only when the desktop cannot browse.
			String opener = command("xdg-open");
			if (opener == null) {
				new Error(frame, "No web browser was found to open " + url);
				return;
			}
			// The browser process is started and not waited for.
			new ProcessBuilder(opener, url).start();
		}
		catch (Exception ex) {
			new Error(frame, "Could not open " + url + ": " + ex.getMessage());
		}
		finally {
			frame.setCursor(BMStatics.DEFAULT_CURSOR);
		}
	}

	/* the path of an executable on the PATH, or null */
	private static String command(String name) {
		String path = System.getenv("PATH");
		if (path == null) return null;
		String[] dirs = path.split(File.pathSeparator);
		for (int i = 0; i < dirs.length; i++) {
			File f = new File(dirs[i], name);
			// The first executable match in PATH order wins.
			if (f.isFile() && f.canExecute()) return f.getPath();
		}
		return null;
	}
}
