/*
 * Represents one MIME part in a tree where each node keeps its parent, its newest child and the
 * sibling added before it, so children form a list from newest to oldest. The constructor reads
 * the part's level-prefixed header lines into type, subtype, charset, encoding, disposition and
 * filename, and computes headLength. checkEnclosures, called by BMMessage.parseMIME after a node
 * is added, uses isPrintable to either decode the body into the message's msgText or append the
 * part to its attachment arrays.
 */
package talroDex.MIME;

import talroDex.BMStatics;

import sun.io.CharToByteConverter;

public class Node {
 Node		parent;
 Node		next_sibling;
 /**
  * The newest child; older children are reached through its next_sibling chain.
  */
 Node		last_child;
 /**
  * Only BMMessage.getNode sets and clears this.
  */
 boolean	beenHere = false;
 /**
  * offset and length are the X-Part-Bounds numbers; headLength counts the header lines plus the
  * blank line and stays 0 for top-level parts.
  */
 public long offset, headLength, length;
 public String type, subtype, typeParams, charset,
				encoding, disposition, filename;
		
 public Node(Node myParent, long myOffset, long myLength, StringBuffer[] myBuffer, BMMessage message) {
  parent = myParent;
  type = "text";
  subtype = "plain";
  charset = "iso-8859-1";
  encoding = "none";
  disposition = "";
  filename = "";
  // The new node is linked ahead of the parent's existing children; addChild then makes it
  // last_child.
  if(parent != null) next_sibling = parent.last_child;
  else next_sibling = null;
  last_child = null;
  offset = myOffset;
  length = myLength;
  if(myBuffer != null) {
   int x, y;
   StringBuffer[] myLeaves;
   myLeaves = new StringBuffer[myBuffer.length];
   System.arraycopy(myBuffer, 0, myLeaves, 0, myBuffer.length);
   for(int i = 0; i < myLeaves.length; i++) {
	String catalogLine = new String(myLeaves[i]);
	// The text up to the first space is the level number and is dropped. The line's newline stays
	// and counts toward headLength.
	myLeaves[i] = new StringBuffer(catalogLine.substring(catalogLine.indexOf(' ', 0)+1, catalogLine.length()));
	String line = new String(myLeaves[i]).trim();
	// strip parenthesised comments; an unclosed one is left in place
	while((x = line.indexOf('(', 0)) >= 0) {
	 if((y = line.indexOf(')', x)) < 0) break;
	 line = new StringBuffer(line.substring(0, x)).append(line.substring(y+1, line.length())).toString();
	}
	String cur = line.toLowerCase();
	// the value in the case it was sent: boundaries and file names keep theirs
	String value = line.substring(line.indexOf(':', 0)+1, line.length()).trim();
	// Field names are matched anywhere in the lowercase line, and type and subtype are stored in
	// lowercase.
	if(cur.indexOf("content-type", 0) >= 0) {
	 String whichType = cur.substring(cur.indexOf(':', 0)+1, cur.length()).trim();
	 if((x = whichType.indexOf('/', 0)) >= 0) {
	  type = whichType.substring(0, x).trim();
	  String nextTrim = whichType.substring(x+1, whichType.length());
	  if((x = nextTrim.indexOf(';', 0)) < 0) subtype = nextTrim.trim();
	  else {
	   subtype = nextTrim.substring(0, x).trim();
	   nextTrim = nextTrim.substring(x+1, nextTrim.length()).trim();
	   // Only text parts take a charset, and unknown-8bit and us-ascii map to iso-8859-1.
	   if(type.equals("text")) {
	    if((x = nextTrim.indexOf("charset", 0)) >= 0) {
		 int e = nextTrim.indexOf('=', x);
		 if((y = nextTrim.indexOf(';', e+1)) < 0) y = nextTrim.length();
		 charset = nextTrim.substring(e+1, y).replace('"', ' ').trim();
		 if(charset.equals("unknown-8bit") || charset.equals("us-ascii")) charset = "iso-8859-1";
		}
	   }
	   // nextTrim is the lowercase trimmed tail of value, so taking as many characters from
	   // value's end keeps the original case: "multipart/mixed; boundary=AbC" gives typeParams
	   // "boundary=AbC".
	   typeParams = value.substring(value.length()-nextTrim.length(), value.length());
	  }
	 }
	}
	else if(cur.indexOf("content-transfer-encoding", 0) >= 0) {
	 String transfer = cur.substring(cur.indexOf(':', 0)+1, cur.length()).trim();
	 // Any other encoding marks the part application/octet-stream, though a later Content-Type
	 // line sets type again.
	 if(!transfer.equals("base64") && !transfer.equals("quoted-printable") && !transfer.equals("7bit") && !transfer.equals("8bit") && !transfer.equals("binary")) { type = "application"; subtype = "octet-stream"; }
	 encoding = transfer;
	}
	else if(cur.indexOf("content-disposition", 0) >= 0) {
	 String next = cur.substring(cur.indexOf(':', 0)+1, cur.length()).trim();
	 // Positions found in the lowercase next are used on value, which has the same layout. For
	 // attachment; filename="Report.PDF" the = is at 20 and the name keeps its case, with its
	 // quotes turned to spaces and trimmed.
	 if((x = next.indexOf("filename", 0)) >= 0) {
	  int e = next.indexOf('=', x);
		 if((y = next.indexOf(';', e+1)) < 0) y = next.length();
	  filename = value.substring(e+1, y).replace('"', ' ').trim();
	  if(filename.indexOf('%', 0) >= 0 && subtype.equals("applefile")) filename = filename.concat(" (Rsrc Fork)");
	 }
	 disposition = next;
	}
   }
   if(parent != message.root) {
    headLength = 1; // the blank line that ends the header lines
    for(int i = 0; i < myLeaves.length; i++) headLength += myLeaves[i].length();
   }
  }
 }
	
 void addChild(long myOffset, long aLength, StringBuffer[] aBuffer, BMMessage message) {
  last_child = new Node(this, myOffset, aLength, aBuffer, message);
 }
	
 /**
  * Unlinks target from its parent's child list, moving last_child when target is the newest child.
  * A node without a parent is emptied instead, losing its children and bounds.
  */
 public static void removeNode(Node target) {
  Node cur;
  if(target.parent != null) {
   cur = target.parent.last_child;
   if(cur == target) target.parent.last_child = target.next_sibling;
   while(cur.next_sibling != null && cur.next_sibling != target) cur = cur.next_sibling;
   if(cur.next_sibling != null) cur.next_sibling = target.next_sibling;
  }
  else {
   target.last_child = null;
   target.offset = 0; target.length = 0;
  }
 }
	
 /**
  * A part is printable when it is inline or has no disposition, its charset has a converter or is
  * utf-7, and it is non-HTML text, application/x-url or message/rfc822. A false result also gives
  * a childless, unnamed part a generic filename, which checkEnclosures needs to list it.
  */
 public boolean isPrintable() {
  boolean knownCharset;
  knownCharset = true;
  try {
   sun.io.CharToByteConverter.getConverter(charset);
  }
  catch(Exception e) { knownCharset = charset.equals("utf-7"); }
  if((disposition.equals("") || disposition.startsWith("inline")) && knownCharset) {
   if((type.equals("text") && !subtype.equals("html")) ||
      (type.equals("application") && subtype.equals("x-url")) ||
      (type.equals("message") && subtype.equals("rfc822")))
    return true;
  }
  // unnamed leaf parts get a generic name so they can be listed as attachments
  if(last_child == null && filename.length() == 0) {
   if(type.equals("text")) {
    if(subtype.equals("html")) filename = "HTML";
	else filename = "Text";
   }
   else if(type.equals("image")) filename = "Image";
   else if(type.equals("video")) filename = "Video";
   else if(type.equals("message")) filename = "Message";
   else if(type.equals("application")) filename = "Binary Data";
   else filename = "Misc. Item";
  }
  return false;
 }
	
 /**
  * The body starts headLength after offset and is length-headLength long: offset 100, length 50
  * and headLength 27 read 23 characters from 127.
  */
 void checkEnclosures(BMMessage message) {
  if(isPrintable()) {
   try {
	String cv;
	if(charset.equals("utf-7"))
     cv = Encoding.decodeUTF7(BMStatics.bm.GetMessageText(String.valueOf(offset+headLength), String.valueOf(length-headLength), null));
	else cv = BMStatics.bm.GetMessageText(String.valueOf(offset+headLength), String.valueOf(length-headLength), charset);
 	// Transfer decoding works on one char per byte, so the text becomes ISO-8859-1 bytes, is
 	// decoded, and the result is read in the part's charset.
 	if(encoding.equals("quoted-printable")) cv = new String(Encoding.decodeQP(cv).getBytes("ISO-8859-1"), charset);
 	else if(encoding.equals("base64")) cv = new String(Encoding.decodeBase64(cv.getBytes("ISO-8859-1")), charset);
    if(subtype.equals("enriched")) {
     char[] content = new char[cv.length()];
     cv.getChars(0, content.length, content, 0);
     cv = new String(Encoding.decodeEnriched(content, false));
    }
    message.msgText = message.msgText.concat(cv.replace('\r', '\n'));
   }
   catch(Exception e) {
    // After a failure the part adds nothing to msgText.
    e.printStackTrace();
   }
  }
  else if(filename.length() > 0) {
   // The arrays grow by one, and the new entry takes filename, offset and the whole length
   // including the header. On the first attachment nothing is copied, so the one-element
   // placeholders are dropped.
   String[]	newAttachments = new String[++message.numAttachments];
   long[]	newOffsets = new long[message.numAttachments], newLengths=new long[message.numAttachments];
   System.arraycopy(message.attachments, 0, newAttachments, 0, message.numAttachments-1);
   System.arraycopy(message.offsets, 0, newOffsets, 0, newOffsets.length-1);
   System.arraycopy(message.lengths, 0, newLengths, 0, newLengths.length-1);
   newAttachments[newAttachments.length-1] = filename;
   message.attachments = newAttachments;
   newOffsets[newOffsets.length-1] = offset;
   message.offsets = newOffsets;
   newLengths[newLengths.length-1] = length;
   message.lengths = newLengths;
  }
 }
	
}
