package talroDex;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.io.Writer;

/**
 * A Writer that prints plain text: the constructor asks for a print job (the print dialog), and
 * the text written is laid out in a monospaced font in lines and pages, each page headed by the
 * job name and its number. Lines too long for the page are wrapped at the last space (or cut when
 * there is none), tabs go to the next multiple of 8 columns, and a form feed starts a new page.
 * close() ends the job.
 */
public class HardcopyWriter extends Writer {

	/**
	 * Thrown by the constructor when the print dialog is cancelled.
	 */
	public static class PrintCanceledException extends Exception {
		public PrintCanceledException(String msg) { super(msg); }
	}

	private static final int MARGIN = 36;	// half an inch in the job's 72 per inch units
	private static final int TAB = 8;

	private PrintJob job;
	private Graphics page = null;
	private String jobName;
	private Font font, headerFont;
	private int charWidth, lineHeight, ascent;
	private int charsPerLine, linesPerPage;
	private int left, top;
	private int pageNumber = 0;
	private int lineOnPage = 0;		// line of the page the current line goes to
	private int column = 0;			// columns of the current line, drawn and pending
	private int drawnColumns = 0;	// columns of the current line already drawn by flush()
	private StringBuffer pending = new StringBuffer();	// current line not yet drawn
	private boolean lastWasCR = false;

	public HardcopyWriter(Frame frame, String jobName, int fontSize) throws PrintCanceledException {
		// A null job means the print dialog was cancelled.
		job = frame.getToolkit().getPrintJob(frame, jobName, null);
		if (job == null) throw new PrintCanceledException("Print cancelled.");
		this.jobName = jobName;

		Dimension pageSize = job.getPageDimension();
		font = new Font("Monospaced", Font.PLAIN, fontSize);
		headerFont = new Font("SansSerif", Font.ITALIC, fontSize);
		FontMetrics fm = frame.getFontMetrics(font);
		// The font is monospaced, so 'M' gives every character's width. The minimum of 1 keeps the
		// divisions below from dividing by zero.
		charWidth = Math.max(1, fm.charWidth('M'));
		lineHeight = Math.max(1, fm.getHeight());
		ascent = fm.getAscent();

		left = MARGIN;
		// the header takes two lines at the top of each page
		top = MARGIN + 2 * lineHeight;
		// e.g. a page 612 wide with charWidth 7 gives (612-72)/7 = 77 characters. At 792 high,
		// lineHeight 14 and top 64, it gives (792-36-64)/14 = 49 lines.
		charsPerLine = Math.max(1, (pageSize.width - 2 * MARGIN) / charWidth);
		linesPerPage = Math.max(1, (pageSize.height - MARGIN - top) / lineHeight);
	}

	public void write(char[] buffer, int offset, int length) {
		synchronized (lock) {
			for (int i = offset; i < offset + length; i++) {
				char c = buffer[i];
				if (c == '\n') {
					// LF right after CR belongs to the same line end
					if (!lastWasCR) endLine();
				}
				else if (c == '\r')
					endLine();
				else if (c == '\f') {
					endLine();
					// A form feed on a page with no lines yet does not add a blank page.
					if (lineOnPage > 0) endPage();
				}
				else if (c == '\t') {
					// e.g. at column 5 a tab adds 3 spaces. It stops at the line's end and does
					// not wrap.
					int spaces = TAB - column % TAB;
					for (int k = 0; k < spaces && column < charsPerLine; k++) put(' ');
				}
				else put(c);
				// Only a CR directly before an LF merges with it, so CR CR LF ends two lines.
				lastWasCR = (c == '\r');
			}
		}
	}

	/**
	 * Draws the part of the current line not yet on the page; the line stays open.
	 */
	public void flush() {
		synchronized (lock) {
			drawPending();
		}
	}

	/**
	 * Prints what is left and ends the print job.
	 */
	public void close() {
		synchronized (lock) {
			if (job == null) return;
			// A partial last line is printed before the job ends.
			if (pending.length() > 0) endLine();
			if (page != null) page.dispose();
			page = null;
			job.end();
			job = null;
		}
	}

	/* adds a printable character to the current line, wrapping when the line is full */
	private void put(char c) {
		if (column >= charsPerLine) {
			int space = pending.toString().lastIndexOf(' ');
			// Only undrawn text is searched, so after flush() a word already drawn cannot move to
			// the next line.
			if (c != ' ' && space >= 0 && space < pending.length() - 1) {
				// wrap at the last space: the word after it moves to the next line
				String word = pending.substring(space + 1);
				pending.setLength(space);
				endLine();
				pending.append(word);
				// The moved word is still pending, so it is drawn at the start of the new line.
				column = word.length();
			}
			else {
				endLine();
				if (c == ' ') return;	// a space at a wrap is dropped
			}
		}
		pending.append(c);
		column++;
	}

	/* draws the pending text at its column on the current line */
	private void drawPending() {
		if (pending.length() == 0) return;
		Graphics g = page();
		g.setFont(font);
		// x follows drawnColumns, so text flushed in pieces lines up on one line.
		g.drawString(pending.toString(), left + drawnColumns * charWidth,
					 top + lineOnPage * lineHeight + ascent);
		drawnColumns += pending.length();
		pending.setLength(0);
	}

	private void endLine() {
		drawPending();
		if (page == null) page();	// an empty line still takes its place on a page
		column = 0;
		drawnColumns = 0;
		// A full page is ended here, and page() starts the next one on the next draw.
		if (++lineOnPage >= linesPerPage) endPage();
	}

	private void endPage() {
		// Disposing the page's Graphics hands the page to the print job.
		if (page != null) page.dispose();
		page = null;
		lineOnPage = 0;
	}

	/* the current page's Graphics, starting a new page with its header when needed */
	private Graphics page() {
		if (page == null) {
			page = job.getGraphics();
			pageNumber++;
			page.setFont(headerFont);
			// The header goes in the top margin, in the two lines that top leaves free.
			page.drawString(jobName + "    Page " + pageNumber, left, MARGIN + ascent);
		}
		return page;
	}
}
