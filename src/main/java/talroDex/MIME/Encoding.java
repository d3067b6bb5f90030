package talroDex.MIME;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Base64;

/**
 * MIME transfer encodings used by the reading and composing windows: base64, quoted-printable,
 * the Q encoding of header words (RFC 2047), UTF-7 (RFC 2152) and text/enriched (RFC 1896).
 * Decoders that return a String give one char per decoded byte (0..255); encoders that return a
 * String give ASCII, or one char per byte for encodePlain, because the mail connection sends the
 * low byte of each char. Line ends in the composed message are CR.
 */
public class Encoding {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private static final String BASE64 =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/* UTF-7 characters written as themselves: Set D, Set O, space, tab, CR and LF */
	private static final String UTF7_DIRECT =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789'(),-./:?"
			+ "!\"#$%&*;<=>@[]^_`{|} \t\r\n";

	private Encoding() {}

	/* -------------------------------------------------------------- base64 */

	/**
	 * Decodes base64 data. Line ends and any other byte outside the alphabet are skipped, and the
	 * first '=' ends the data. A last group of a single character, which cannot hold a byte, is
	 * dropped, so a cut-off enclosure still yields every whole byte.
	 */
	public static byte[] decodeBase64(byte[] data) {
		// No more than data.length characters can be kept, so clean never overflows.
		byte[] clean = new byte[data.length];
		int n = 0;
		for (int i = 0; i < data.length && data[i] != '='; i++)
			if (BASE64.indexOf((char)(data[i] & 0xff)) >= 0) clean[n++] = data[i];
		// One leftover character holds only 6 bits; 5 characters become 4, which decode to 3
		// bytes. Groups of 2 or 3 decode without padding.
		if (n % 4 == 1) n--;
		byte[] in = new byte[n];
		System.arraycopy(clean, 0, in, 0, n);
		return Base64.getDecoder().decode(in);
	}

	/**
	 * Encodes bytes as base64 in lines of 76 characters, each line ended by CR.
	 */
	public static String encodeBase64(byte[] data) {
		// The MIME encoder puts CR between lines but not after the last one; empty data gives "".
		return new String(Base64.getMimeEncoder(76, new byte[] {'\r'}).encode(data),
						  java.nio.charset.StandardCharsets.US_ASCII);
	}

	/* ---------------------------------------------------- quoted-printable */

	/**
	 * Decodes quoted-printable text: "=XX" becomes the char XX (0..255), and '=' at the end of
	 * a line (trailing blanks allowed) joins it to the next.
	 * @exception IllegalArgumentException when '=' is followed by neither two hex digits nor a
	 * line end.
	 */
	public static String decodeQP(String s) {
		StringBuffer out = new StringBuffer(s.length());
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c != '=') {
				out.append(c);
				continue;
			}
			int j = i + 1;
			while (j < len && (s.charAt(j) == ' ' || s.charAt(j) == '\t')) j++;
			// '=' followed only by blanks at the end of the text is dropped.
			if (j >= len) break;  // soft line break at the end of the text
			if (s.charAt(j) == '\r' || s.charAt(j) == '\n') {
				// soft line break: skip CR, LF or CRLF
				if (s.charAt(j) == '\r' && j + 1 < len && s.charAt(j + 1) == '\n') j++;
				i = j;
				continue;
			}
			// The digits are read right after '=', so blanks between '=' and a hex digit make it a
			// bad escape, as does "=4" at the end of the text.
			int hi = (i + 2 < len) ? Character.digit(s.charAt(i + 1), 16) : -1;
			int lo = (hi >= 0) ? Character.digit(s.charAt(i + 2), 16) : -1;
			if (lo < 0)
				throw new IllegalArgumentException("Bad quoted-printable escape at " + i);
			// "=E9" gives the char 0xE9.
			out.append((char)((hi << 4) | lo));
			i += 2;
		}
		return new String(out);
	}

	/**
	 * Encodes text as quoted-printable in the given charset. CR ends a line and stays a hard line
	 * break; longer lines get soft breaks ("=" CR) so none is over 76 characters.
	 */
	public static String encodeQP(String s, String charset) throws UnsupportedEncodingException {
		StringBuffer out = new StringBuffer(s.length() + s.length() / 8);
		int start = 0, end;
		do {
			end = s.indexOf('\r', start);
			// Only CR splits lines; an LF inside a line is not plain and is written as "=0A".
			byte[] b = bytes(s.substring(start, end < 0 ? s.length() : end), charset);
			int col = 0;
			for (int k = 0; k < b.length; k++) {
				int v = b[k] & 0xff;
				// A space or tab is written plainly only when it is not the last byte of the line,
				// because trailing blanks may be stripped in transit; at the end it becomes "=20"
				// or "=09".
				boolean plain = (v >= 33 && v <= 126 && v != '=')
						|| ((v == ' ' || v == '\t') && k < b.length - 1);
				int w = plain ? 1 : 3;
				// 75 leaves room for the '=' of a soft break, so no line is longer than 76.
				if (col + w > 75) {
					out.append("=\r");
					col = 0;
				}
				if (plain) out.append((char)v);
				else out.append('=').append(HEX[v >> 4]).append(HEX[v & 15]);
				col += w;
			}
			if (end >= 0) out.append('\r');
			// Once there is no CR left, end is -1 and the loop stops after the last piece; an
			// empty text gives "".
			start = end + 1;
		} while (end >= 0);
		return new String(out);
	}

	/**
	 * The text in the given charset, one char per byte, sent without a transfer encoding.
	 */
	public static String encodePlain(String s, String charset) throws UnsupportedEncodingException {
		// ISO-8859-1 maps each byte 0..255 to the char of the same value.
		return new String(bytes(s, charset), "ISO-8859-1");
	}

	/* ------------------------------------------------ header words (RFC 2047) */

	/**
	 * Decodes the text of a Q-encoded header word (the part after "?Q?"): '_' is a space and
	 * "=XX" the char XX. An '=' without two hex digits is kept as it is.
	 */
	public static String decodeQ(String s) {
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int hi, lo;
			if (c == '_')
				out.append(' ');
			else if (c == '=' && i + 2 < s.length()
					 && (hi = Character.digit(s.charAt(i + 1), 16)) >= 0
					 && (lo = Character.digit(s.charAt(i + 2), 16)) >= 0) {
				out.append((char)((hi << 4) | lo));
				i += 2;
			}
			else out.append(c);
		}
		return new String(out);
	}

	/**
	 * Encodes a header as one encoded word "=?charset?Q?...?=" of the text in that charset.
	 */
	public static String encodeQ(String s, String charset) throws UnsupportedEncodingException {
		byte[] b = bytes(s, charset);
		StringBuffer out = new StringBuffer("=?").append(charset).append("?Q?");
		for (int k = 0; k < b.length; k++) {
			int v = b[k] & 0xff;
			if (v == ' ')
				out.append('_');
			else if ((v >= 'A' && v <= 'Z') || (v >= 'a' && v <= 'z') || (v >= '0' && v <= '9')
					 || "!*+-/".indexOf(v) >= 0)
				out.append((char)v);
			else out.append('=').append(HEX[v >> 4]).append(HEX[v & 15]);
		}
		return new String(out.append("?="));
	}

	/* --------------------------------------------------------- UTF-7 (RFC 2152) */

	/**
	 * Decodes UTF-7: "+-" is '+', and '+' starts a run of modified base64 holding UTF-16 units,
	 * ended by the first character outside the alphabet; a '-' ending the run is dropped.
	 * Bits left over at the end of a run are discarded.
	 */
	public static String decodeUTF7(String s) {
		StringBuffer out = new StringBuffer(s.length());
		int len = s.length();
		int i = 0;
		while (i < len) {
			char c = s.charAt(i++);
			if (c != '+') {
				out.append(c);
				continue;
			}
			if (i < len && s.charAt(i) == '-') {
				out.append('+');
				i++;
				continue;
			}
			int bits = 0, nbits = 0, v;
			// Any character outside the alphabet, '-' included, ends the run.
			while (i < len && (v = BASE64.indexOf(s.charAt(i))) >= 0) {
				bits = (bits << 6) | v;
				nbits += 6;
				if (nbits >= 16) {
					nbits -= 16;
					// "+AKM-" gives 0, 10 and 12, 18 bits; the first 16 are 0x00A3 and the last 2
					// are dropped.
					out.append((char)((bits >> nbits) & 0xffff));
				}
				// Only the bits not yet used are kept, so bits never holds more than 22.
				bits &= (1 << nbits) - 1;
				i++;
			}
			if (i < len && s.charAt(i) == '-') i++;
		}
		return new String(out);
	}

	/**
	 * Encodes text as UTF-7. Characters of Set D, Set O, space, tab, CR and LF are written as
	 * themselves, '+' as "+-", and every other run as '+', the modified base64 of its UTF-16
	 * units, and '-'.
	 */
	public static String encodeUTF7(String s) {
		StringBuffer out = new StringBuffer(s.length() + 16);
		int len = s.length();
		int i = 0;
		while (i < len) {
			char c = s.charAt(i);
			if (c == '+') {
				out.append("+-");
				i++;
			}
			else if (c < 128 && UTF7_DIRECT.indexOf(c) >= 0) {
				out.append(c);
				i++;
			}
			else {
				out.append('+');
				int bits = 0, nbits = 0;
				while (i < len && (c = s.charAt(i)) != '+'
					   && !(c < 128 && UTF7_DIRECT.indexOf(c) >= 0)) {
					// Fewer than 6 bits are left from the last char, so bits stays within 22.
					bits = (bits << 16) | c;
					nbits += 16;
					while (nbits >= 6) {
						nbits -= 6;
						out.append(BASE64.charAt((bits >> nbits) & 63));
					}
					bits &= (1 << nbits) - 1;
					i++;
				}
				// Leftover bits are padded with zeros to a whole digit: '£' gives "AK" plus 4
				// bits, written as "M".
				if (nbits > 0) out.append(BASE64.charAt((bits << (6 - nbits)) & 63));
				// The run always ends with '-', even before a character that is not base64.
				out.append('-');
			}
		}
		return new String(out);
	}

	/* ------------------------------------------------- text/enriched (RFC 1896) */

	/**
	 * Turns formatted text into plain text. With richtext false the text is text/enriched
	 * (RFC 1896): "<<" is '<', commands are dropped along with the contents of &lt;param&gt;,
	 * a single line break is a space and n line breaks in a row are n-1 new lines, except inside
	 * &lt;nofill&gt; where line breaks are kept. With richtext true it is the older text/richtext:
	 * "&lt;lt&gt;" is '<', "&lt;nl&gt;" and "&lt;np&gt;" are new lines, other commands are
	 * dropped and a line break is a space. New lines come out as '\n'.
	 */
	public static char[] decodeEnriched(char[] text, boolean richtext) {
		StringBuffer out = new StringBuffer(text.length);
		int nofill = 0, param = 0;
		int len = text.length;
		int i = 0;
		while (i < len) {
			char c = text[i];
			if (c == '<') {
				// "<<" is an escape only in text/enriched; in richtext '<' always starts a
				// command.
				if (!richtext && i + 1 < len && text[i + 1] == '<') {
					if (param == 0) out.append('<');
					i += 2;
					continue;
				}
				int close = i + 1;
				while (close < len && text[close] != '>') close++;
				// An unclosed '<' is kept as text, unless inside param.
				if (close >= len) {
					// no closing '>': the rest is text
					if (param == 0) out.append(text, i, len - i);
					break;
				}
				String cmd = new String(text, i + 1, close - i - 1).trim().toLowerCase();
				boolean end = cmd.startsWith("/");
				if (end) cmd = cmd.substring(1);
				i = close + 1;
				if (richtext) {
					if (cmd.equals("lt")) out.append('<');
					else if (cmd.equals("nl") || cmd.equals("np")) out.append('\n');
				}
				else if (cmd.equals("param"))
					param = end ? Math.max(0, param - 1) : param + 1;
				else if (cmd.equals("nofill"))
					nofill = end ? Math.max(0, nofill - 1) : nofill + 1;
				continue;
			}
			if (c == '\r' || c == '\n') {
				// count the line breaks in a row (CR, LF or CRLF each count once)
				int breaks = 0;
				while (i < len && (text[i] == '\r' || text[i] == '\n')) {
					if (text[i] == '\r' && i + 1 < len && text[i + 1] == '\n') i++;
					i++;
					breaks++;
				}
				// Line breaks inside param are dropped along with its text.
				if (param > 0) continue;
				if (richtext)
					for (int k = 0; k < breaks; k++) out.append(' ');
				else if (nofill > 0)
					for (int k = 0; k < breaks; k++) out.append('\n');
				else if (breaks == 1)
					out.append(' ');
				else
					for (int k = 1; k < breaks; k++) out.append('\n');
				continue;
			}
			if (param == 0) out.append(c);
			i++;
		}
		char[] result = new char[out.length()];
		out.getChars(0, result.length, result, 0);
		return result;
	}

	/* -------------------------------------------------------------- helpers */

	/* the text's bytes in a charset; UTF-7, which the JDK lacks, is done here */
	private static byte[] bytes(String s, String charset) throws UnsupportedEncodingException {
		// UTF-7 output is plain ASCII, so its bytes are the encoded text itself.
		if (charset.equalsIgnoreCase("UTF-7")) return encodeUTF7(s).getBytes("US-ASCII");
		return s.getBytes(charset);
	}

	/* ------------------------------------------------------- charset dialog */

	/**
	 * Asks which charset to send a text in when it has characters above 255 (ISO-8859-1 cannot
	 * hold them). open() shows the dialog and returns the chosen charset name, or null when the
	 * dialog is cancelled or closed.
	 */
	public static class getEncoding extends Dialog implements ActionListener {

		/* offered charsets; UTF-7 is always offered, the others only when this JDK has them */
		private static final String[] CHARSETS = {
			"UTF-8", "UTF-7", "ISO-2022-JP", "Shift_JIS", "EUC-JP", "EUC-KR", "GB2312", "Big5",
			"KOI8-R", "ISO-8859-2", "ISO-8859-5", "ISO-8859-7", "ISO-8859-9", "windows-1252"
		};

		private Choice charsets;
		private Button OK, cancel;
		private String answer = null;

		public getEncoding(Frame parent, boolean modal) {
			super(parent, "Choose a Character Set", modal);
			setLayout(new BorderLayout(10, 10));

			Panel text = new Panel(new BorderLayout());
			text.add("North", new Label("The message has characters that ISO-8859-1 cannot hold."));
			text.add("South", new Label("Send it in this character set:"));
			add("North", text);

			Panel choicePanel = new Panel(new FlowLayout(FlowLayout.LEFT));
			charsets = new Choice();
			for (int i = 0; i < CHARSETS.length; i++)
				if (CHARSETS[i].equals("UTF-7") || Charset.isSupported(CHARSETS[i]))
					charsets.add(CHARSETS[i]);
			choicePanel.add(charsets);
			add("Center", choicePanel);

			Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.RIGHT, 15, 5));
			OK = new Button("    OK    ");
			cancel = new Button("Cancel");
			buttonPanel.add(OK);
			buttonPanel.add(cancel);
			add("South", buttonPanel);

			Font f = new Font("Dialog", Font.PLAIN, 12);
			setFont(f);
			OK.addActionListener(this);
			cancel.addActionListener(this);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					answer = null;
					setVisible(false);
				}
			});
			setResizable(false);
			pack();
		}

		/**
		 * Shows the dialog centred on its parent and returns the chosen charset, or null when
		 * cancelled.
		 */
		public String open() {
			Rectangle r = getParent().getBounds();
			Rectangle d = getBounds();
			setLocation(r.x + (r.width - d.width)/2, r.y + (r.height - d.height)/2);
			setVisible(true);
			// Only a modal dialog waits in setVisible until a choice is made, and only then is it
			// disposed here.
			if (isModal()) dispose();
			return answer;
		}

		public void actionPerformed(ActionEvent e) {
			// Any other source, Cancel in practice, counts as no answer.
			answer = (e.getSource() == OK) ? charsets.getSelectedItem() : null;
			setVisible(false);
		}
	}
}
