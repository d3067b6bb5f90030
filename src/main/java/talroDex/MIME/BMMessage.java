/*
 * Builds a message model from text whose lines are separated by carriage returns and begin with a
 * nesting-level number and a space. handleMIME collects the level-1 header lines, decoding RFC
 * 2047 encoded words and joining folded lines. It then either walks the numbered part lines with
 * parseMIME to build a Node tree under root, or stores the result of bm.GetMessageText as msgText.
 * Each added part calls checkEnclosures, which appends readable text to msgText or records the
 * part in attachments, offsets and lengths. The private parseHeader runs last and fills the
 * address, date and subject fields from the collected header.
 */
package talroDex.MIME;

import talroDex.BMStatics;
import talroDex.TokenizeStringOnChar;

import java.io.UnsupportedEncodingException;

public class BMMessage implements BMStatics {
	
 public String	msgText,
				header,
				sender, date, replyto, to,
				subject, cc, bcc;
 /**
  * offsets, lengths and attachments start as one-element placeholders while numAttachments is 0.
  * checkEnclosures replaces them with arrays of exactly numAttachments entries, so readers should
  * loop up to numAttachments, not the array length.
  */
 public long[]	offsets,
				lengths;
 public int		numAttachments;
 public String[]	attachments;
 /**
  * A node with offset and length -1 whose children are the top-level parts; Node compares its
  * parent against it to decide whether headLength is counted.
  */
 Node			root;
	
 public BMMessage(String aMessage) {
  root = new Node(null, -1, -1, null, null);
  msgText = "";
  sender = "";
  date = "";
  replyto = "";
  to = "";
  subject = "";
  cc = "";
  bcc = "";
  offsets = new long[1];
  lengths = new long[1];
  attachments = new String[1]; attachments[0] = "";
  header = "";
  handleMIME(aMessage);
 }
	
 /**
  * With shallowParse the header is returned whole. Otherwise each line is kept unless it starts,
  * ignoring case, with received, x, return-path, message-id, mime or content.
  */
 public String parseHeader(boolean shallowParse) {
  TokenizeStringOnChar tsoc;
  StringBuffer body = new StringBuffer();
  if(shallowParse) return header;
  else {
   tsoc = new TokenizeStringOnChar(header, '\n');
   while(tsoc.hasMoreTokens()) {
    String cur = tsoc.nextToken();
    String lowerCur = cur.toLowerCase();
    if(!lowerCur.startsWith("received", 0) && lowerCur.charAt(0) != 'x' && !lowerCur.startsWith("return-path", 0) &&
     !lowerCur.startsWith("message-id", 0) && !lowerCur.startsWith("mime", 0) && !lowerCur.startsWith("content", 0))
	 body.append(cur).append('\n');
   }
  }
  return new String(body);
 }
	
 /**
  * Each header line is one field because handleMIME already joined folded lines. The value is
  * everything after the first colon, trimmed, and a later line with the same prefix overwrites an
  * earlier one. The tests are prefix matches tried in order, and the first matching branch wins.
  */
 private void parseHeader(String aHeader) {
  TokenizeStringOnChar tsoc;
  tsoc = new TokenizeStringOnChar(aHeader, '\n');
  while(tsoc.hasMoreTokens()) {
   String cur = tsoc.nextToken();
   String lowerCur = cur.toLowerCase();
   if(lowerCur.startsWith("to", 0)) to = cur.substring(cur.indexOf(':', 0)+1, cur.length()).trim();
   else if(lowerCur.startsWith("reply-to", 0)) replyto = cur.substring(cur.indexOf(':', 0)+1, cur.length()).trim();
   else if(lowerCur.startsWith("from", 0)) sender = cur.substring(cur.indexOf(':', 0)+1, cur.length()).trim();
   else if(lowerCur.startsWith("date", 0)) date = cur.substring(cur.indexOf(':', 0)+1, cur.length()).trim();
   else if(lowerCur.startsWith("subject", 0)) {
	subject = cur.substring(cur.indexOf(':', 0)+1, cur.length()).trim();
	// An empty subject becomes a single space, so subject is never empty after a Subject line.
	if(subject.length() == 0) subject = " ";
   }
   else if(lowerCur.startsWith("cc", 0)) cc = cur.substring(cur.indexOf(':', 0)+1, cur.length()).trim();
   else if(lowerCur.startsWith("bcc", 0)) bcc = cur.substring(cur.indexOf(':', 0)+1, cur.length()).trim();
  }
 }
	
 /**
  * Builds the children of level from lines that carry a level prefix; boundary is this level's
  * prefix, such as "1 ". A line of this level holding X-Part-Bounds closes a leaf whose header
  * lines are those since start. A deeper line opens a nested block that runs to the next line of
  * this level, whose bounds close the container. Example: "1 Content-Type: multipart/mixed", "2
  * Content-Type: text/plain", "2 X-Part-Bounds: 40 60", "1 X-Part-Bounds: 0 400" gives a child
  * with bounds 0 and 400 holding a text/plain child with bounds 40 and 60.
  */
 void parseMIME(StringBuffer[] buffer, String boundary, Node level) {
  int			i, j, l, r, start=(l=r=0);
  String		currentLine;
  for(i = 0; i < buffer.length; i++) {
   if((currentLine = new String(buffer[i])).startsWith(boundary, 0)) {
	// a leaf part: its header lines run from start up to this line
	if((j = currentLine.indexOf("X-Part-Bounds:", 0)) >= 0) {
	 // j ends just past the space after the marker, so "1 X-Part-Bounds: 120 300" gives l 120 and
	 // r 300.
	 l = Integer.parseInt(currentLine.substring((j = currentLine.indexOf(' ', j)+1), (j = currentLine.indexOf(' ', j))));
	 r = Integer.parseInt(currentLine.substring(j+1, (j = currentLine.length())).trim());
	 StringBuffer[] headerLines = new StringBuffer[i-start];
	 System.arraycopy(buffer, start, headerLines, 0, headerLines.length);
	 level.addChild(l, r, headerLines, this);
	 // Checking right after adding makes leaf parts reach msgText and attachments in the order
	 // they appear.
	 level.last_child.checkEnclosures(this);
	 start=i+1;
	}
   }
   else {
	// a deeper nesting level: collect its lines up to the next line of this level
	int numFound = Integer.parseInt(boundary.trim());
	int end, newNumFound;
	String type = currentLine.substring(0, (r = currentLine.indexOf(' ', 0)));
	// A level number not above this one ends the call, leaving those lines to the caller.
	if(numFound >= (newNumFound = Integer.parseInt(type.trim()))) return;
	for(end = i; end < buffer.length; end++) {
	 if(new String(buffer[end]).startsWith(boundary, 0)) break;
	}
	currentLine = new String(buffer[end]);
	StringBuffer[] nestedLines = new StringBuffer[end-i];
	System.arraycopy(buffer, i, nestedLines, 0, nestedLines.length);
	// end minus nestedLines.length equals i, so the header lines run from start up to the first
	// nested line.
	StringBuffer[] headerLines = new StringBuffer[end-nestedLines.length-start];
	System.arraycopy(buffer, start, headerLines, 0, headerLines.length);
	TokenizeStringOnChar tsoc2 = new TokenizeStringOnChar(currentLine, ' ');
	// The two skipped tokens are the level number and the X-Part-Bounds: marker of the closing
	// line.
	tsoc2.nextToken(); tsoc2.nextToken();
	l = Integer.parseInt(tsoc2.nextToken());
	r = Integer.parseInt(tsoc2.nextToken().trim());
	level.addChild(l, r, headerLines, this);
	// The nested prefix, such as "2", becomes the boundary of the recursive call, and the
	// container is checked only after its children.
	parseMIME(nestedLines, type, level.last_child);
	level.last_child.checkEnclosures(this);
	start = (i = end)+1; // the loop goes on with the line after the nested block
   }
  }
 }

 /**
  * Replaces each encoded word =?charset?enc?text?= with its decoded text. Text before a word is
  * kept only if it is not blank, so whitespace between adjacent words disappears. If a word lacks
  * its closing ?=, decoding stops and the rest is appended unchanged. The outer loop returns on
  * its first pass.
  */
 public static final String decodeMIMEHeader(String aString) {
  while(true) {
   int currentTokenStart, inLineEnd;
   String prefix;
   if((currentTokenStart = aString.indexOf("=?", 0)) >= 0) {
    StringBuffer retval = new StringBuffer();
    do {
     // The three searches find the ? after the charset, the ? after the encoding letter and the
     // closing ?=.
     if((inLineEnd = aString.indexOf("?", currentTokenStart+2)) <= 0) break;
     if((inLineEnd = aString.indexOf("?", inLineEnd+1)) <= 0) break;
     if((inLineEnd = aString.indexOf("?=", inLineEnd+1)) <= 0) break;
     prefix = aString.substring(0, currentTokenStart);
     if(prefix.trim().length() > 0) retval.append(prefix);
     retval.append(decodeHeaderLine(aString.substring(currentTokenStart+2, inLineEnd)));
     aString = aString.substring(inLineEnd+2, aString.length());
    } while((currentTokenStart = aString.indexOf("=?", 0)) >= 0);
    return new String(retval.append(aString));
   }
   else return aString;
  }
 }
 
 /**
  * aLine is an encoded word without its =? and ?= markers, as "charset?Q?text". It comes back
  * unchanged when the charset is empty, a ? is missing, the letter is neither Q nor B, or decoding
  * throws.
  */
 static String decodeHeaderLine(String aLine) {
  int firstQuestion, secondQuestion = 0, length;
  char type;
  if((length = aLine.length()) <= 0) return aLine;
  if((firstQuestion = aLine.indexOf('?', 0)) <= 0) return aLine;
  String charset = aLine.substring(0, firstQuestion++);
  if((secondQuestion = aLine.indexOf('?', firstQuestion)) <= 0) return aLine;
  type = Character.toLowerCase(aLine.charAt(firstQuestion));
  String body = aLine.substring(secondQuestion+1, length);
  byte[] bytes;
  try {
   switch(type) {
    case 'q':
     // decodeQ yields one char per byte, so ISO-8859-1 turns it back into the raw bytes before the
     // charset is applied.
     bytes = Encoding.decodeQ(body).getBytes("ISO-8859-1");
     break;
    case 'b':
     bytes = Encoding.decodeBase64(body.getBytes("ISO-8859-1"));
     break;
    default:
     return aLine;
   }
   // the decoded bytes are text in the word's charset, or in ISO-8859-1 where that is unknown
   try {return new String(bytes, charset);}
   catch(UnsupportedEncodingException e) {return new String(bytes, "ISO-8859-1");}
  }
  catch(Exception e) {bm.handleException(e); return aLine;}
 }

 /**
  * Header lines come from the text before the carriage return that precedes the first
  * X-Part-Bounds: marker. Only lines whose prefix starts with 1 are used; folded lines are joined
  * by a space and the others are separated by newlines.
  */
 public void handleMIME(String message) {
  boolean multipart;
  int i, j, mimeVersionAt, xpart;
  String token, line;
  StringBuffer totalMime = new StringBuffer();
  TokenizeStringOnChar tsoc, tsoc2;
  // A match at index 0 does not count, since the test is greater than zero.
  if((mimeVersionAt = message.toLowerCase().indexOf("mime-version", 0)) > 0) multipart = true;
  else multipart = false;
  xpart = message.indexOf("X-Part-Bounds:", 0);
  j = message.lastIndexOf(13, xpart);
  totalMime.append(header);
  tsoc = new TokenizeStringOnChar(message.substring(0, j+1), '\r');
  while(tsoc.hasMoreTokens()) {
   token = tsoc.nextToken();
   if(token.startsWith("1", 0)) {
	token = token.substring(2, token.length());
	if(token.charAt(0) == ' ' || token.charAt(0) == '\t') totalMime.append(' ');
	else totalMime.append('\n');
	totalMime.append(decodeMIMEHeader(token.trim()));
   }
  }
  // The first character is the separator written before the first header line; it is blanked so
  // trim drops it.
  totalMime.setCharAt(0, ' ');
  totalMime.append('\n');
  header = new String(totalMime).trim();
  if(multipart) {
   String myMessage = message.substring(message.indexOf(13, mimeVersionAt)+1);
   tsoc2 = new TokenizeStringOnChar(myMessage, '\r');
   int tokenCount = tsoc2.countTokens();
   StringBuffer[] myBuffer = new StringBuffer[tokenCount];
   // i counts stored lines. A continuation replaces the previous entry's newline with a space and
   // adds its own text, so a folded header becomes one line ending in a newline.
   for(i=j=0; tsoc2.hasMoreTokens();) {
	line = tsoc2.nextToken();
	token = line.substring(line.indexOf(' ', 0)+1);
	// folded continuation lines are joined onto the previous line
	if(token.charAt(0) == ' ' || token.charAt(0) == '\t')
	 myBuffer[i-1] = new StringBuffer(new String(myBuffer[i-1]).replace('\n', ' ')).append(token).append('\n');
	else myBuffer[i++] = new StringBuffer(line).append('\n');
   }
   // Merged continuations leave unused slots; cutting the array to i keeps nulls away from
   // parseMIME.
   if(i < tokenCount) {
	StringBuffer[] newBuffer = new StringBuffer[i];
	System.arraycopy(myBuffer, 0, newBuffer, 0, i);
	myBuffer = newBuffer;
   }
   parseMIME(myBuffer, "1 ", root);
  }
  else if(xpart < 0) try {msgText = bm.GetMessageText("", "-1", null).replace('\r', '\n');} catch(Exception e) {bm.handleException(e);}
  else {
   // The two space-separated numbers after the first X-Part-Bounds: marker, up to the next
   // carriage return or the end of message, are passed as strings to GetMessageText. Index errors
   // are reported with the computed positions and the marker text.
   int nextLong, firstLong, end;
   firstLong = message.indexOf(' ', xpart)+1;
   nextLong = message.indexOf(' ', firstLong);
   end = message.indexOf(13, nextLong+1);
   if(end < 0) end = message.length();
   try {msgText = bm.GetMessageText(message.substring(firstLong, nextLong++), message.substring(nextLong, end).trim(), null).replace('\r', '\n');}
   catch(StringIndexOutOfBoundsException e) {bm.handleException(new StringIndexOutOfBoundsException("firstLong = "+firstLong+"; nextLong = "+nextLong+"; end = "+end+"; "+message.substring(xpart, end)));}
   catch(Exception e) {bm.handleException(e);}
  }
  // This must follow the branches above, because it reads the header built at the start.
  parseHeader(header);
 }
	
 /**
  * Finds the part whose offset equals anOffset by a depth-first walk down last_child links and
  * across next_sibling links, so later parts are visited first. beenHere marks a node whose
  * children were walked, so climbing back to it moves on. Leaving a node clears its flag, and a
  * match clears every ancestor, so no flag stays set for the next search. The walk returns null
  * once it climbs back to root.
  */
 public Node getNode(long anOffset) {
  Node curNode = root.last_child;
  while(curNode.parent != null) {
   if(!curNode.beenHere) {
	if(curNode.offset == anOffset) {
	 Node upNode = curNode;
	 for(;upNode.parent != null; upNode.beenHere = false)
	  upNode = upNode.parent;
	 return curNode;
	}
	curNode.beenHere = true;
	// descend through the last children first
	while(curNode.last_child != null) {
	 curNode = curNode.last_child;
	 if(curNode.offset == anOffset) {
	  Node upNode = curNode;
	  for(;upNode.parent != null; upNode.beenHere = false)
	   upNode = upNode.parent;
	  return curNode;
	 }
	 curNode.beenHere = true;
	}
   }
   curNode.beenHere = false;
   if(curNode.next_sibling != null) curNode = curNode.next_sibling;
   else if(curNode.parent != null) curNode = curNode.parent;
   else return null;
  }
  return null;
 }
	
}
