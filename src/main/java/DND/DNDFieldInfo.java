package DND;

/**
   * class to hold field info from a DND FIELDS command
   */

public class DNDFieldInfo {
	// these are written directly by DNDConnection
	String name;
	/**
	 * Single access characters, taken from the end of a FIELDS line.
	 */
	char readAccess;
	char writeAccess;

	//constructor
	DNDFieldInfo (String fieldName, char read, char write) {
		name = fieldName;
		readAccess = read;
		writeAccess = write;
	}
}
