/*
 * Reads the os.name property once when the class loads and keeps the result in static flags.
 * isWinNT is true only for names that start with "win" and end with "nt".
 */
package talroDex;

public final class OS {
	private static boolean isWindows = false,
			isWinNT = false,
			isMacintosh = false;

	static {
		String OSname = System.getProperty("os.name").toLowerCase();
		if (OSname.startsWith("win")) {
			isWindows = true;
			isWinNT = OSname.endsWith("nt");
		}
		else if (OSname.startsWith("mac"))
			isMacintosh = true;
	}

	private OS() { // use only as static class
	}

	public static boolean isWindows() {
		return isWindows;
	}

	public static boolean isWinNT() {
		return isWinNT;
	}

	public static boolean isMacintosh() {
		return isMacintosh;
	}
}
