/*
 * Constants shared by implementing classes: a single connection object bm, an 18-slot preferences
 * array, the line separator, a debug flag and two cursors.
 */
package talroDex;

import BMSP.BMConnection;

import java.awt.Cursor;

public interface BMStatics
{
 BMConnection bm = new BMConnection("");
 /**
  * Slots are indexed by the int constants below, CCALWAYS at 0 to AUTOOPENSNAPS at 17, so a new
  * preference needs both a slot and a constant.
  */
 String prefs[] = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "", "", "0", null, "0", "", "", "1", "1"};
 String LINESEPARATOR = System.getProperty("line.separator");
 boolean DEBUG = true;
 Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
 Cursor WAIT_CURSOR = new Cursor(Cursor.WAIT_CURSOR);   
 int CCALWAYS = 0;
 int BCCALWAYS = 1;
 int AUTOOPENINBOX = 2;
 int NEWOPENINBOX = 3;
 int OPENUNREAD = 4;
 int OPENNEW = 5;
 int SELECTINBOX = 6;
 int AUTOEMPTYTRASH = 7;
 int USEQUOTEDPRINTABLE = 8;
 int REPLYTO = 9;
 int FORWARDTO = 10;
 int VERBOSENOTIFY = 11;
 int VACATION = 12;
 int AUDIBLENOTIFY = 13;
 int PREFIXQUOTES = 14;
 int SIGNATURE = 15;
 int POLLBULLS = 16;
 int AUTOOPENSNAPS = 17;
}
