/*
 * Stand-in for sun.io.CharToByteConverter, which left the JDK. It keeps only the two members that
 * talroDex calls (MessageWin, MIME/Node) and converts with java.nio.charset.
 */
package sun.io;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public class CharToByteConverter
{
	private Charset charset;

	private CharToByteConverter(Charset charset)
	{
		this.charset = charset;
	}

	public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException
	{
		try {
			return new CharToByteConverter(Charset.forName(encoding));
		} catch (Exception e) {
			throw new UnsupportedEncodingException(encoding);
		}
	}

	public byte[] convertAll(char[] input) throws CharConversionException
	{
		CharsetEncoder encoder = charset.newEncoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		try {
			ByteBuffer out = encoder.encode(CharBuffer.wrap(input));
			byte[] bytes = new byte[out.remaining()];
			out.get(bytes);
			return bytes;
		} catch (CharacterCodingException e) {
			// A plain CharConversionException here; the JDK class threw its subclass
			// MalformedInputException.
			throw new CharConversionException(e.toString());
		}
	}
}
