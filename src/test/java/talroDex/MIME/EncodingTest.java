package talroDex.MIME;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Encoding as the composing window sends (encode*) and the reading side takes back (decode*,
 * BMMessage.decodeMIMEHeader); line ends in a composed message are CR.
 */
public class EncodingTest {

	@Test
	public void base64EnclosureRoundTripAndCutOffTail() throws Exception {
		byte[] data = new byte[200];
		// i * 7 wraps through the byte range, giving many different values.
		for (int i = 0; i < data.length; i++) data[i] = (byte)(i * 7);
		String sent = Encoding.encodeBase64(data);
		// The first line break comes after 76 characters. 200 bytes make 268 characters, so there
		// are several lines.
		assertTrue(sent.indexOf('\r') == 76);
		assertArrayEquals(data, Encoding.decodeBase64(sent.getBytes("US-ASCII")));
		// a lone character after the last whole group cannot hold a byte and is dropped
		assertEquals("Hello world!",
					 new String(Encoding.decodeBase64("SGVsbG8g\rd29ybGQhx".getBytes()), "US-ASCII"));
	}

	@Test
	public void quotedPrintableBodyRoundTrip() throws Exception {
		StringBuffer b = new StringBuffer("Gr\u00fc\u00dfe, 1+1=2 \r");
		for (int i = 0; i < 30; i++) b.append("word ");
		String text = b.append("\rlast").toString();
		String sent = Encoding.encodeQP(text, "ISO-8859-1");
		String[] lines = sent.split("\r");
		for (int i = 0; i < lines.length; i++) assertTrue(lines[i].length() <= 76);
		// = becomes =3D, the space before the line end becomes =20, and the two letters are
		// written as their ISO-8859-1 codes. The 30 words make 150 characters, so soft breaks keep
		// each line within 76.
		assertTrue(sent.startsWith("Gr=FC=DFe, 1+1=3D2=20\r"));
		// MessageWin: decodeQP, then the part's charset
		assertArrayEquals(text.getBytes("ISO-8859-1"),
						  Encoding.decodeQP(sent).getBytes("ISO-8859-1"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void quotedPrintableBadEscapeIsRefused() {
		Encoding.decodeQP("price =ZZ");
	}

	@Test
	public void headerWordRoundTrip() throws Exception {
		String sent = Encoding.encodeQ("Gr\u00fc\u00dfe an dich?", "ISO-8859-1");
		// In a header word, a space becomes _ and ? becomes =3F.
		assertEquals("=?ISO-8859-1?Q?Gr=FC=DFe_an_dich=3F?=", sent);
		assertEquals("Gr\u00fc\u00dfe an dich?", BMMessage.decodeMIMEHeader(sent));
	}

	@Test
	public void headerWordsAreTextInTheirCharset() {
		assertEquals("Gr\u00fc\u00dfe", BMMessage.decodeMIMEHeader("=?UTF-8?Q?Gr=C3=BC=C3=9Fe?="));
		assertEquals("\u00c4pfel", BMMessage.decodeMIMEHeader("=?ISO-8859-1?B?xHBmZWw=?="));
		// a charset Java does not know is read as ISO-8859-1
		assertEquals("\u00c4pfel", BMMessage.decodeMIMEHeader("=?X-UNKNOWN?Q?=C4pfel?="));
	}

	@Test
	public void utf7RoundTrip() {
		assertEquals("Hi Mom -+Jjo--!", Encoding.encodeUTF7("Hi Mom -\u263a-!"));
		// A literal '+' is sent as "+-".
		assertEquals("+ZeVnLIqe- a+-b", Encoding.encodeUTF7("\u65e5\u672c\u8a9e a+b"));
		assertEquals("\u65e5\u672c\u8a9e a+b", Encoding.decodeUTF7("+ZeVnLIqe- a+-b"));
		// a run may also end at a character outside the base64 alphabet
		assertEquals("A\u2262\u0391.", Encoding.decodeUTF7("A+ImIDkQ."));
	}

	@Test
	public void enrichedToPlain() {
		String in = "<bold>Hello</bold>\r\nthere <<b>\r\n\r\n<param>red</param>next\r\n"
				+ "<nofill>a\r\nb</nofill>";
		// Commands are dropped and "<<" is read as "<". One line break becomes a space and two
		// become one newline. Param contents are dropped, and line breaks inside nofill are kept.
		assertEquals("Hello there <b>\nnext a\nb",
					 new String(Encoding.decodeEnriched(in.toCharArray(), false)));
	}
}
