/*
 * Shows one bulletin in a reading window. The main constructor selects the topic, fetches the
 * article and splits it at the first blank line into header and body. From the header it takes the
 * subject, the reply address (Reply-To, else From) and the sender (Sender, else From). parseHeader
 * builds the header shown, either verbatim or cut down to a few lines plus the topic. Reply and
 * Forward open a ComposeMessageWin using the stored fields.
 */
package talroDex;

import java.awt.event.ActionEvent;

public class ArticleWin extends ReadingWin implements Bulletins
{	
  int number;
  String group;
  String topic;
  String head;
  String subject;
  String replyto;
  String sender;

  public ArticleWin()
  {
    saveTextMenu.setLabel("Save Bulletin...");
    appendTextMenu.setLabel("Append Bulletin...");
    reply.setLabel("Reply to Poster");
    forward.setLabel("Forward Bulletin");
    VerboseHeader.setLabel("Display Verbatim");
	  
    pack();
    
    // The packed size is kept as minimumSize, the smallest the window is meant to have.
    minimumSize = getSize(); 
    
    addComponentListener( new Resizer(this) );
    msg.requestFocus();
  }

  /**
   * Builds no window contents and sets only number, which is the one field equals compares.
   */
  public ArticleWin(int articleNumber) { number = articleNumber; }

  public ArticleWin( String groupName, String bulletinTitle, int bulletinNumber )
  {
    this();
	setCursor( BMStatics.WAIT_CURSOR );
	number = bulletinNumber;
	topic = bulletinTitle;
	group = groupName;
	
	try
    {
	  bull.selectTopic( group );
	  String text = bull.getArticle( number );
	  // Without a blank line headEnd is -1, and substring throws, which goes to the catch below.
	  // Example: "Subject: Hi\n\nBody" gives headEnd 11, head "Subject: Hi", and body "Body" after
	  // the trim.
	  int headEnd = text.indexOf( "\n\n", 0 );
	  head = text.substring( 0, headEnd++ ).trim();
	  String body = text.substring( headEnd ).trim();
	
      // Each line is looked for by its name after a newline, in any case, so that In-Reply-To is
      // not taken for Reply-To; the copy framed in newlines ends its last line too.
      String lines = '\n' + head + '\n', names = lines.toLowerCase();
      // If no Subject line exists, indexOf returns -1, and the colon search starts from the
      // beginning, so the first colon in the header is used.
      int subjectStart = lines.indexOf( ':', names.indexOf( "\nsubject:", 0 ) );
	  subject = lines.substring( ++subjectStart, lines.indexOf( '\n', subjectStart ) ).trim();
	  // An empty subject becomes one space, and that space is what the title and a reply receive.
	  if( subject.length() == 0 ) subject = " ";
      int replyStart = names.indexOf( "\nreply-to:", 0 );
      if( replyStart >= 0 ) replyStart = lines.indexOf( ':', replyStart );
      else replyStart = lines.indexOf( ':', names.indexOf( "\nfrom:", 0 ) );
	  replyto = lines.substring( ++replyStart, lines.indexOf( '\n', replyStart ) ).trim();
	  
      int senderStart = names.indexOf( "\nsender:", 0 );
	  if( senderStart >= 0 ) senderStart = lines.indexOf( ':', senderStart );
      else senderStart = lines.indexOf( ':', names.indexOf( "\nfrom:", 0 ) );
	  sender = lines.substring( ++senderStart, lines.indexOf( '\n', senderStart ) ).trim();

	  setTitle( subject );
	  header.setText( parseHeader(false) );
	  msg.setText( body );
	}
	catch(Exception exception) 
	{
		System.out.println(exception.getMessage());
		exception.printStackTrace();
		// the failure is reported, and the window dropped: Topic neither shows it nor marks the
		// bulletin read
		BMStatics.bm.handleException( this, exception );
		dispose();
	}
	finally { setCursor( BMStatics.DEFAULT_CURSOR ); }
  }
  
  public String parseHeader(boolean getVerbatim)
  {
	if( getVerbatim ) return head;
	    
	TokenizeStringOnChar headerLines = new TokenizeStringOnChar(head, '\n');
	StringBuffer h = new StringBuffer();
	int index;
	while( headerLines.hasMoreTokens() )
	{
	  String line = headerLines.nextToken();
	  String lowerLine = line.toLowerCase();
	  if( lowerLine.startsWith("date", 0) || lowerLine.startsWith("from", 0) || lowerLine.startsWith("subject", 0)
	  	  || lowerLine.startsWith("expires", 0) || lowerLine.startsWith("reply-to", 0) ) h.append(line).append('\n');
	}
	String groupLabel = new String( new StringBuffer("Bulletin Topic: ").append(topic).append('\n') );
	// The topic line goes just before the Expires line, in any case, when that line exists, and
	// at the end otherwise.
	if( (index = ('\n' + h.toString().toLowerCase()).indexOf( "\nexpires" )) >= 0 ) h.insert(index, groupLabel);
	else h.append(groupLabel);
	return new String(h);
  }
  
  /**
   * Two windows are equal when their bulletin numbers match; group and topic are not compared.
   */
  public boolean equals( Object other )
  {
	if( other instanceof ArticleWin )
	{
      if( ((ArticleWin) other).number != number ) return false;
      else return true;
	}
	else return false;
  }
  
  public void actionPerformed( ActionEvent ae )
  {
    Object source = ae.getSource();
	// A reply goes to the Reply-To address, or From when it is absent, and quotes only the
	// selected text. A forward goes to the sender with the shown header and the full body.
	if( source == reply ) new ComposeMessageWin( replyto, subject, msg.getSelectedText() );
    else if( source == forward ) new ComposeMessageWin( sender, subject, header.getText(), msg.getText() );
    else super.actionPerformed(ae);
  }
}
