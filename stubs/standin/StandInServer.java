/*
 * Stand-in: what the directory, mail and bulletin stand-in servers share: a listening socket on
 * this machine that serves each client on a thread of its own, and the DES block cipher with its
 * octal wire form (three digits a byte) for the password challenges.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

abstract class StandInServer extends Thread
{
	protected Users users;
	private ServerSocket server;
	private SecureRandom random = new SecureRandom();

	StandInServer(String name, Users users, int port) throws IOException
	{
		super(name);
		this.users = users;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(port));
		setDaemon(true);
	}

	/** Serves one client until it goes; runs on the client's own thread. */
	abstract void serve(Socket s);

	public void run()
	{
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(getName() + " client") {
					public void run() { serve(s); }
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed: the loop ends
			}
		}
	}

	/** Stops listening; the port is free when this returns, once the accepting thread has ended. */
	public void close()
	{
		try {
			server.close();
			if (Thread.currentThread() != this)
				join(5000);
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
	}

	/** Eight random bytes for a challenge. */
	byte[] challenge()
	{
		byte[] b = new byte[8];
		random.nextBytes(b);
		return b;
	}

	/** One DES/ECB block operation (mode ENCRYPT_MODE or DECRYPT_MODE) under an 8 byte key. */
	static byte[] des(int mode, byte[] key, byte[] data)
	{
		try {
			Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, "DES"));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	static String toOctal(byte[] b)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			String o = Integer.toOctalString(b[i] & 0xff);
			sb.append("000".substring(o.length())).append(o);
		}
		return sb.toString();
	}

	/** The bytes of an octal text, or null where it is not three octal digits a byte. */
	static byte[] fromOctal(String s)
	{
		if (s.length() == 0 || s.length() % 3 != 0)
			return null;
		byte[] b = new byte[s.length() / 3];
		try {
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) Integer.parseInt(s.substring(3 * i, 3 * i + 3), 8);
		} catch (NumberFormatException e) {
			return null;
		}
		return b;
	}
}
