package DND;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*********************************************************************/
/*                              dnd_encrypt.java
 *
 *	the cipher of the DND challenge/response and password change:
 *	one 64 bit DES block (ECB, no padding) under an 8 byte key
 *	(the password's bytes, zero-filled).
 *
 *	dnd_set_key() - set the key (each call replaces the last one)
 *	dnd_encrypt() - encrypt a block with the current key
 *	bytes_to_octal() / bytes_from_octal() - the wire form of a block:
 *		three octal digits a byte, no separators.
 *
 ********************************************************************/

public class dnd_encrypt {
	Cipher cipher;

	public dnd_encrypt() {
	}

	// set the 8 byte key used by dnd_encrypt()
	public void dnd_set_key(byte[] key8) {
		try {
			// A new Cipher on each call, so the previous key is fully replaced.
			cipher = Cipher.getInstance("DES/ECB/NoPadding");
			// Only key8[0..7] is used. A shorter array makes SecretKeySpec throw
			// IllegalArgumentException.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key8, 0, 8, "DES"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("DES not available: " + e.getMessage());
		}
	}

	// encrypt data (a whole number of 8 byte blocks) with the current key
	public byte[] dnd_encrypt(byte[] data) {
		try {
			// dnd_set_key must come first. With NoPadding, a length that is not a multiple of 8
			// throws.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("DES encryption failed: " + e.getMessage());
		}
	}

	// "012345..." (three octal digits a byte) -> bytes
	public static byte[] bytes_from_octal(String octal) {
		octal = octal.trim();
		// Digits past the last whole group of three are ignored, e.g. "377001" gives {-1, 1}.
		byte[] bytes = new byte[octal.length() / 3];

		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(octal.substring(3 * i, 3 * i + 3), 8);
		return bytes;
	}

	// bytes -> three octal digits a byte
	public static String bytes_to_octal(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 3);

		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			// e.g. 0xff gives "377" and 8 gives "010".
			sb.append((char) ('0' + (b >> 6))).append((char) ('0' + ((b >> 3) & 7))).append((char) ('0' + (b & 7)));
		}
		return sb.toString();
	}
}
