package BMSP;

import java.io.IOException;

/* BMNotConnectedException
 *
 * Thrown when the connection to the mail server is missing or has been lost.
 */

public class BMNotConnectedException extends IOException {

	/**
	 * Extends IOException, so code catching IOException also catches a lost mail session.
	 */
	public BMNotConnectedException() {
		super();
	}

	public BMNotConnectedException(String message) {
		super(message);
	}
}
