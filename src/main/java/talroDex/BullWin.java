/*
 * Shows the bulletin topics from the shared connection bull in two lists, unsubscribed and
 * subscribed, and lets the user open, describe, subscribe to, unsubscribe from and post to them.
 * connect logs in and starts a polling thread that calls openNewBulls every five minutes. open
 * loads the bulletins array and fills both lists. A click or focus on a list sets
 * selectedBulletin, an index into that array, and enables the buttons, and actionPerformed acts on
 * that index. Open topic windows are kept in topicWins, reused by openBulletin and dropped as they
 * close; reset closes them all and disconnects.
 */
package talroDex;

import BELTETEC.BMBConnection;
import BELTETEC.BMBNotConnectedException;
import BELTETEC.BELTETECServerReply;
import BELTETEC.BMBulletin;

import java.awt.Button;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;

public class BullWin
      extends SearchableFrame
      implements Bulletins, ItemListener, FocusListener 
{
 /**
  * Menu entry for this window in ToolBar.WindowMenu. It is non-null only while the window is
  * shown, and its action brings the window to front.
  */
 private java.awt.MenuItem thisWindow;
 /**
  * Bounds applied by open each time the window is shown; null keeps the packed size.
  */
 static java.awt.Rectangle bounds;
 /**
  * Bulletins as read from the server, null before open and after reset; the list rows hold their
  * topics in reverse array order.
  */
 private BMBulletin[] bulletins;
 java.util.Vector topicWins;
 /**
  * Index into bulletins of the selected topic, or -1 when none is selected.
  */
 private int selectedBulletin = -1;
 /**
  * polling decides whether connect starts a poller. The two focus flags name the list that Monitor
  * and find act on, and at most one of them is true.
  */
 private boolean polling = true, audibleNotify = true, subscribedHasFocus, unsubscribedHasFocus;
 private java.awt.List UnsubscribedList = new java.awt.List(15);
 private java.awt.List SubscribedList = new java.awt.List(15);
 private java.awt.Button About = new java.awt.Button("About"),
                         Open = new java.awt.Button("Open"),
                         OpenUnread = new java.awt.Button("Open Unread"),
                         Monitor = new java.awt.Button("Monitor"),
                         Compose = new java.awt.Button("Compose");
 /**
  * Current polling thread. A thread that wakes and finds it is no longer this value stops, so
  * setting it to null or replacing it retires the old thread.
  */
 private BullPollingThread poller;
 
 /**
  * Modal dialog showing a topic's description text, closed by its OK button.
  */
 private static class AboutDialog
       extends java.awt.Dialog 
       implements java.awt.event.ActionListener, java.awt.event.KeyListener 
 {
  Button OK;
  private BullWin bullWin;
  
  AboutDialog(BullWin parent, java.awt.Frame frame, String topicName, String topicAbout)
  {
   super(frame, true);
   bullWin = parent;
   java.awt.Container pnl;
   java.awt.TextComponent text;
   setBackground(java.awt.Color.white);
   add("North", new java.awt.Label(new StringBuffer("About ").append(topicName).append(':').toString()));
   text = new java.awt.TextArea(topicAbout, 10, 40, java.awt.TextArea.SCROLLBARS_NONE);
   text.setEditable(false);
   add("Center", text);
   pnl = new java.awt.Panel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
   pnl.add(OK = new java.awt.Button("  OK  "));
   add("South", pnl);
   // Makes the parent window a key listener on this dialog and on every component inside it, so
   // the parent's key handling reaches the dialog.
   parent.addGlobalKeyListener(this);
   OK.addActionListener(this);
   setTitle("Bulletin Information");
   boolean isMotif = ToolBar.isMotif;
   setResizable(isMotif);
   pack();
   if (isMotif) addComponentListener(new Freezer(getSize()));
   setVisible(true);
  }
  public void actionPerformed(java.awt.event.ActionEvent evt)
  {
   setVisible(false);
   dispose();
  }
  /**
   * Enter, space or Escape hide and dispose the dialog, as OK does.
   */
  public void keyTyped(java.awt.event.KeyEvent evt)
  {
   switch (evt.getKeyChar())
   {
    case '\n':
    case ' ':
    case java.awt.event.KeyEvent.VK_ESCAPE:
     setVisible(false);
     dispose();
     break;
   }
  }
  public void keyPressed(java.awt.event.KeyEvent evt){ }
  public void keyReleased(java.awt.event.KeyEvent evt){ }
 }
 
 /**
  * Lays out a three-column grid bag. Row 0 holds the two list headers, row 1 holds the two lists
  * side by side, and column 2 holds a button column spanning both rows. Buttons that need a
  * selected topic start disabled; Open Unread needs none.
  */
 public BullWin()
 {
  java.awt.Container pnl, pnl2;
  java.awt.GridBagLayout gridbag = new java.awt.GridBagLayout();
  setLayout(gridbag);
  java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
   // double list
  pnl = new java.awt.Panel(new java.awt.GridLayout(1, 2, 0, 0));

  gbc.gridx = 0; gbc.gridy = 1;
  gbc.gridwidth = 2; gbc.gridheight = 1;
  gbc.weightx = 1; gbc.weighty = 1;
  gbc.fill = java.awt.GridBagConstraints.BOTH;
  gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
  gbc.insets = new java.awt.Insets(0, 0, 0, 0);
  gridbag.setConstraints(pnl, gbc);
  add(pnl);
   
   // sub-headers
  pnl2 = new java.awt.Panel (new java.awt.GridLayout(1, 2, 5, 0));

  // gbc is reused, so gridx 0, gridwidth 2 and the NORTHWEST anchor carry over from the list
  // panel; only the row, weight, fill and insets change.
  gbc.gridy = 0;
  gbc.weighty = 0;
  gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
  gbc.insets = new java.awt.Insets(5, 0, 0, 0);
  gridbag.setConstraints(pnl2, gbc);
  add(pnl2);
  pnl2.add(new java.awt.Label("Unmonitored Topics", java.awt.Label.CENTER));
  pnl2.add(new java.awt.Label("Monitored Topics", java.awt.Label.CENTER));
   
   // button column
  pnl2 = new java.awt.Panel(new java.awt.GridLayout(10, 1, 0, 5));
  gbc.gridx = 2;
  gbc.gridwidth = 1; gbc.gridheight = 2;
  gbc.weighty = 1; gbc.weightx = 0;
  gbc.fill = java.awt.GridBagConstraints.NONE;
  gbc.anchor = java.awt.GridBagConstraints.CENTER;
  gbc.insets = new java.awt.Insets(5, 5, 0, 5);
  gridbag.setConstraints(pnl2, gbc);
  add(pnl2);
   
  pnl.add(UnsubscribedList);
  pnl.add(SubscribedList);
   
  About.setEnabled(false);
  Open.setEnabled(false);
  Monitor.setEnabled(false);
  Compose.setEnabled(false);
   
  // These ten cells fill the 10-row grid exactly: two blanks, About, two blanks, Open, Open
  // Unread, Monitor, one blank and Compose. An eleventh cell would make GridLayout add a second
  // column.
  pnl2.add(new java.awt.Label(""));
  pnl2.add(new java.awt.Label(""));
  pnl2.add(About);
  pnl2.add(new java.awt.Label(""));
  pnl2.add(new java.awt.Label(""));
  pnl2.add(Open);
  pnl2.add(OpenUnread);
  pnl2.add(Monitor);
  pnl2.add(new java.awt.Label(""));
  pnl2.add(Compose);
   
  // Each list reports selection changes, double-click actions and focus to this window, which
  // keeps selectedBulletin and the focus flags current.
  SubscribedList.addItemListener(this);
  UnsubscribedList.addItemListener(this);
  About.addActionListener(this);
  Monitor.addActionListener(this);
  SubscribedList.addActionListener(this);
  UnsubscribedList.addActionListener(this);
  Open.addActionListener(this);
  OpenUnread.addActionListener(this);
  Compose.addActionListener(this);
  SubscribedList.addFocusListener(this);
  UnsubscribedList.addFocusListener(this);
   
  setTitle("BlitzMail Bulletins");
  pack();
 }
 
 /**
  * Connects and logs in. An unknown host shows an error and returns with no poller and no
  * topicWins. When polling is on, a new poller starts before the login and retires any earlier
  * one. A null reply or code 0 counts as success, and any code other than 23 throws with the
  * server's text.
  */
 public synchronized void connect()
       throws Exception
 {
  BELTETECServerReply rep;
  
  try {
   bull.connect();
  } catch (java.net.UnknownHostException jnhe) {
   new Error(this, new StringBuffer("Network error: BlitzMail Bulletin server ").append(jnhe.getMessage()).append(" not found.").toString(), getBounds());
   return;
  }
  if (polling) poller = new BullPollingThread(this);
  topicWins = new java.util.Vector(6);
  
  rep = bull.Login();
  if ((rep != null) && (rep.code != 0))
  {
   // 23: already logged in to the bulletin server elsewhere
   if (rep.code == 23)
   {
    new Error(this, "Error: You cannot use the Bulletin server because you\nare currently recorded as using the Bulletin server\nfrom another location.  Please try again later.");
    bull.disconnect();
   } else 
    throw new Exception(rep.text);
  }
 }
 
 /**
  * If the window is already shown, it is brought forward and the poller is woken for an immediate
  * check. With polling off, setPolling has closed the connection, so this reconnects first. A null
  * from getBulletins triggers one reconnect and retry; a second null returns without showing the
  * window.
  */
 public synchronized void open()
       throws Exception
 {
  BMBulletin bulletin;
  
  if (isVisible())
  {
   toFront();
   if (poller != null) poller.Notify();
   return;
  }
  if (!polling)
  {
   try {
    connect();
   } catch (Exception e) {
    System.out.println(e.getMessage());
    e.printStackTrace();
   }
  }
  bulletins = bull.getBulletins();
  if (bulletins == null)
  {
   connect();
   bulletins = bull.getBulletins();
   if (bulletins == null) return;
  }
  
  SubscribedList.removeAll();
  UnsubscribedList.removeAll();
  bulletin = null;
  // Filled from the last bulletin to the first, so each list shows its topics in reverse array
  // order.
  for (int i = bulletins.length - 1; i >= 0; i--)
  {
   bulletin = bulletins[i];
   if (bulletin.subscribed) SubscribedList.add(bulletin.topic);
   else UnsubscribedList.add(bulletin.topic);
  }
  
  pack();
  if (bounds != null) setBounds(bounds);
  setVisible(true);
 }
 
 /**
  * Closes every topic window, hides this one, drops the poller and the bulletins, and disconnects,
  * ignoring any disconnect error.
  */
 public void reset()
 {
  if (topicWins != null)
  {
   Topic topicWin;
   for (int i = 0; i < topicWins.size(); i++)
   {
    topicWin = (Topic)topicWins.elementAt(i);
    if (topicWin != null) topicWin.close();
   }
   topicWins.removeAllElements();
   topicWins = null;
  }
  setVisible(false);
  poller = null;
  // the lists are emptied at the next open, so no topic stays selected to act on
  noTopicSelected();
  bulletins = null;
  try
  {
   bull.disconnect();
  } catch (Exception e) {}
 }
 
 public java.awt.Rectangle getPosition()
 {
  if (isVisible()) return super.getBounds();
  else return null;
 }
 
 /**
  * Finds the next row of the focused list that contains findTxt and selects it. doSearch true, or
  * no text yet, asks for a search text and starts at the current selection. doSearch false reuses
  * the last text and starts one row after the selection. With neither list focused, nothing is
  * searched.
  */
 protected void findText(boolean doSearch)
 {
  if (doSearch || (findTxt == null)) search(this);
  if (findTxt == null) return;
  // Padding with spaces makes a whole-word match need a space on both sides. It is done only on a
  // new search, so find-again does not pad twice.
  if (wholeWord && doSearch) findTxt = new String(new StringBuffer(" ").append(findTxt).append(' '));
  java.awt.List focusedList = null;
  if (subscribedHasFocus) focusedList = SubscribedList;
  else if (unsubscribedHasFocus) focusedList = UnsubscribedList;
  else return;
  
  int[] selInds = focusedList.getSelectedIndexes();
  int index = 0, candidate = 0,
       from = selInds.length > 0?selInds[0]:0;
   if (!doSearch) from++;
  
  String[] lines = focusedList.getItems();
  if (lines.length < 0) return;
  
  index = -1;
  String searchText = !matchCase?findTxt.toLowerCase():findTxt;
  // Scans each row once, wrapping past the end: with 5 rows and from 4, the candidates run 4, 0,
  // 1, 2, 3. The loop stops at the first match, because index then equals candidate.
  for (int i = 0; (i < lines.length) && (index < candidate); i++)
  {
   candidate = i + from;
   if (candidate >= lines.length) candidate -= lines.length;
   if (!matchCase)
   {
    if (lines[candidate].toLowerCase().indexOf(searchText, 0) >= 0) index = candidate;
   } else {
    if (lines[candidate].indexOf(searchText, 0) >= 0) index = candidate;
   }
  }
  // No row matched, or the list is empty: beep and keep the selection.
  if (index < 0)
  {
   getToolkit().beep();
   return;
  }
  for (int i = 0; i < selInds.length; i++) focusedList.deselect(selInds[i]);
  focusedList.select(index);
 }
  
 /**
  * Turning polling on reconnects, which starts a fresh poller. Turning it off drops the poller and
  * disconnects, so the old thread ends after its next wake-up.
  */
 public void setPolling(boolean on)
 {
  if (polling != on)
  {
   if ((polling = on) == true)
   {
    try
    {
     connect();
    } catch (Exception e){ 
     System.out.println(e.getMessage());
     e.printStackTrace(); }
   } else {
    poller = null;
    try
    {
     bull.disconnect();
    } catch (Exception e){}
   }
  }
 }
 public boolean isPolling(){ return polling; }
 public void setAudibleNotify(boolean on){ audibleNotify = on; }
 
 /**
  * Adds a Window menu entry when the window goes from hidden to shown and removes it on hiding, so
  * the menu holds the entry only while the window is open.
  */
 public void setVisible(boolean visible){
  if (visible)
  {
   if (isVisible()) super.toFront();
   else {
    thisWindow = new java.awt.MenuItem(getTitle());
    ToolBar.WindowMenu.add(thisWindow);
    thisWindow.addActionListener(this);
   }
  } else if (thisWindow != null) {
   ToolBar.WindowMenu.remove(thisWindow);
   thisWindow = null;
  }
  super.setVisible(visible);
 }
 
 public void setSummaryFont()
 {
  if (topicWins != null)
  {
   for (int i = 0; i < topicWins.size(); i++) ((SummaryWin)topicWins.elementAt(i)).setSummaryFont();
  }
 }
 
 static void setBaseBounds(java.awt.Rectangle r){ bounds = r; }
 
 public void itemStateChanged(java.awt.event.ItemEvent evt)
 {
  // The clicked list, whose focus event may come after this one; the flags follow it, as
  // focusGained sets them, so that Monitor and find act on it.
  java.awt.List focusedList = (java.awt.List)evt.getSource();
  subscribedHasFocus = focusedList == SubscribedList;
  unsubscribedHasFocus = focusedList == UnsubscribedList;
  
  if (subscribedHasFocus) Monitor.setLabel("Don't Monitor");
  else if (unsubscribedHasFocus) Monitor.setLabel("Monitor");
  else return;
  boolean isSel = focusedList.getSelectedIndex() >= 0;
  About.setEnabled(isSel);
  Open.setEnabled(isSel);
  Monitor.setEnabled(isSel);
  if (isSel)
  {
   String selTopic = focusedList.getSelectedItem();
   int i = 0;
   // Looks up the selected topic's index in bulletins by comparing String references. Compose
   // follows that bulletin's poster flag. If no reference matches, selectedBulletin becomes -1 and
   // Compose keeps its previous state.
   for (; (i < bulletins.length) && (bulletins[i].topic != selTopic); i++);
   if (i < bulletins.length) Compose.setEnabled(bulletins[i].poster);
   else i = -1;
   
   selectedBulletin = i;
  } else {
   // with no topic selected there is nothing to compose to
   selectedBulletin = -1;
   Compose.setEnabled(false);
  }
 }
 
 /** No topic is selected: About, Open, Monitor and Compose have nothing to act on. */
 private void noTopicSelected()
 {
  selectedBulletin = -1;
  About.setEnabled(false);
  Open.setEnabled(false);
  Monitor.setEnabled(false);
  Compose.setEnabled(false);
 }
 
 /**
  * Dispatches on the event source; each branch that reads bulletins[selectedBulletin] uses the
  * index set by the last item or focus event.
  */
 public void actionPerformed(java.awt.event.ActionEvent evt)
 {
  Object evtSrc = evt.getSource();
  
  // A double-click on a row sends an action event from its list, which is handled like Open.
  if ((evtSrc instanceof java.awt.List) || (evtSrc == Open))
  {
   setCursor(BMStatics.WAIT_CURSOR);
   openBulletin(bulletins[selectedBulletin], false);
   setCursor(BMStatics.DEFAULT_CURSOR);
  } else if (evtSrc == About) {
   try
   {
    new AboutDialog(this, this, bulletins[selectedBulletin].topic,
                             bull.getAbout(bulletins[selectedBulletin].usenetName));
   } catch (Exception e){}
  } else if (evtSrc == Monitor) {
   // Monitor unsubscribes when the subscribed list was last clicked or focused, and subscribes
   // otherwise. A server error skips the list changes without notice.
   if (subscribedHasFocus)
   {
    try {
     bull.unsubscribe(bulletins[selectedBulletin].usenetName);
     bulletins[selectedBulletin].subscribed = false;
     String topic = bulletins[selectedBulletin].topic;
     
     String[] comps = UnsubscribedList.getItems();
     int i = 0;
     // The insertion point comes after every row that compares at or before the topic: rows Art
     // and Jobs with topic Food give index 1.
     for (; (i < comps.length) && (comps[i].compareTo(topic) <= 0); i++);
     UnsubscribedList.add(topic, i);
     SubscribedList.remove(topic);
     // the moved topic is selected in neither list: nothing is left to act on
     noTopicSelected();
    } catch (Exception e) {}
   } else {
    try {
     bull.subscribe(bulletins[selectedBulletin].usenetName);
     bulletins[selectedBulletin].subscribed = true;
     String topic = bulletins[selectedBulletin].topic;

     String[] comps = SubscribedList.getItems();
     int i = 0;
     // Same insertion rule as for the unsubscribed list.
     for (; (i < comps.length) && (comps[i].compareTo(topic) <= 0); i++);
     SubscribedList.add(topic, i);
     UnsubscribedList.remove(topic);
     // the moved topic is selected in neither list: nothing is left to act on
     noTopicSelected();
    } catch (Exception e) {}
   }
  } else if (evtSrc == Compose) {
   setCursor(BMStatics.WAIT_CURSOR);
   BMBulletin bulletin = bulletins[selectedBulletin];
   new ComposeArticleWin(bulletin.usenetName, bulletin.topic);
   setCursor(BMStatics.DEFAULT_CURSOR);
  } else if (evtSrc == thisWindow) {
   toFront();
  } else if (evtSrc == OpenUnread) {
   setCursor(BMStatics.WAIT_CURSOR);
   // Opens every subscribed bulletin, last to first, showing only unread articles.
   for (int i = bulletins.length - 1; i >= 0; i--) if (bulletins[i].subscribed) openBulletin(bulletins[i], true);
   setCursor(BMStatics.DEFAULT_CURSOR);
  }
 }
  /**
   * Selects the topic on the server, reads its article summaries for the range in the reply's
   * second and third fields, and shows them. The new Topic is matched against topicWins with
   * indexOf, so Topic's equals decides whether a window already exists. A new window is kept and
   * listened to only if its open returns true. Any failure, including a non-numeric reply field,
   * is printed.
   */
  protected void openBulletin(BMBulletin bulletin, boolean unreadOnly)
  {
   setCursor(BMStatics.WAIT_CURSOR);
   try
   {
    String[] rep = bull.selectTopic(bulletin.usenetName);
    bulletin.setSummaries(bull.getArticleSummaries(Integer.parseInt(rep[1]),
                                                 Integer.parseInt(rep[2])));
    Topic topicWin = new Topic(bulletin);
    int i = topicWins.indexOf(topicWin, 0);
    if (i < 0)
    {
     if (topicWin.open(unreadOnly))
     {
      topicWin.addWindowListener(this);
      topicWins.addElement(topicWin);
     }
    } else {
     topicWin = (Topic)topicWins.elementAt(i);
     // the open window shows the summaries just read, and keeps the new lastSeen
     topicWin.bulletin = bulletin;
     topicWin.refresh();
     if (bulletin.newLastSeen) topicWin.saveReadState();
     topicWin.setVisible(true);
    }
   } catch (Exception e) {
    System.out.println(e.getMessage());
    e.printStackTrace();
   }
   setCursor(BMStatics.DEFAULT_CURSOR);
  }

 /**
  * Asks the server for bulletins with new articles and opens each one, beeping twice first when
  * audible notification is on. It does nothing while disconnected and silently ignores a
  * not-connected exception. The earlier cursor is restored even on failure.
  */
 protected void openNewBulls()
 {
  if (!bull.connected()) return;
  java.awt.Cursor curs = getCursor();
  setCursor(BMStatics.WAIT_CURSOR);
  
  try
  {
   BMBulletin[] news = bull.checkNewBull();
   java.awt.Toolkit toolkit; 
   if (news != null)
   {
    if (audibleNotify)
    {
     toolkit = getToolkit();
     toolkit.beep();
     toolkit.beep();
    }
    for (int i = 0; i < news.length; i++) openBulletin(news[i], false);
   }
  } catch (BMBNotConnectedException bnce){
  } catch (Exception e) {
   System.out.println(e.getMessage());
   e.printStackTrace();
  } finally {
   setCursor(curs);
  }
 }
  
  /**
   * Meta-f starts a new search and Meta-g finds again. Other meta keys go to ClosableFrame, and
   * keys without meta are ignored.
   */
  public void keyTyped(java.awt.event.KeyEvent evt)
  {
   if (evt.isMetaDown())
   {
    char ch = evt.getKeyChar();
    if (ch == 'f') findText(true);
    else if (ch == 'g') findText(false);
    else super.keyTyped(evt);
   }
  }
  
  /**
   * This window listens to each topic window, so a closing topic window is only dropped from
   * topicWins; closing this window itself hides it.
   */
  public void windowClosing(java.awt.event.WindowEvent evt)
  {
   Object evtSrc = evt.getSource();
   if (evtSrc instanceof Topic) topicWins.removeElement(evtSrc);
   else super.windowClosing(evt);
  }
  
  public void focusGained(java.awt.event.FocusEvent evt)
  {
   java.awt.Component evtSrc = (java.awt.Component)evt.getSource();
   subscribedHasFocus = evtSrc == SubscribedList;
   unsubscribedHasFocus = evtSrc == UnsubscribedList;
   
   if (subscribedHasFocus) Monitor.setLabel("Don't Monitor");
   else if (unsubscribedHasFocus) Monitor.setLabel("Monitor");
   else return;
   // The selected topic and About, Open, Monitor and Compose follow this list's own selection, as
   // a click on it sets them, so that Monitor never acts on a topic of the other list. A focus
   // event that comes after reset finds no topics to follow.
   if (bulletins == null) return;
   java.awt.List focusedList = (java.awt.List)evtSrc;
   itemStateChanged(new java.awt.event.ItemEvent(focusedList, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, focusedList.getSelectedItem(),
                    (focusedList.getSelectedIndex() >= 0) ? java.awt.event.ItemEvent.SELECTED : java.awt.event.ItemEvent.DESELECTED));
  }
  public void focusLost(java.awt.event.FocusEvent evt){ }
  
  /**
   * Waits five minutes between checks, or less when Notify wakes it, then runs openNewBulls while
   * it is still the current poller. It starts itself from its constructor. It ends once the
   * connection drops, polling is off or another poller replaces it. An interrupt exits the
   * program.
   */
  private final static class BullPollingThread
    extends Thread
  {
   private BullWin bullWin;
   
   BullPollingThread(BullWin parentBullWin)
   {
    super("BlitzMail Bulletins Polling Thread");
    bullWin = parentBullWin;
    start();
    if (BMBConnection.DEBUG) System.err.println("BlitzMail Bulletins Polling Thread started...");
   }
   
   /**
    * run and Notify are both synchronized on the thread because wait and notify need its monitor;
    * 300000 ms is five minutes.
    */
   public synchronized void run()
   {
    do {
     try {
      wait(300000);
      // a poller that a reconnect has replaced, or polling turned off, checks no more
      if (bullWin.poller == this) bullWin.openNewBulls();
     } catch (InterruptedException intE) {
      System.err.println(intE.getMessage());
      intE.printStackTrace();
      System.exit(1);
     }
    } while (bull.connected() && bullWin.polling && bullWin.poller == this);
    if (BMBConnection.DEBUG) System.err.println("BlitzMail Bulletins Polling Thread killed...");
   }
   
   public synchronized void Notify(){ notify(); }
  }  
}
