/*
 * Base frame that hides itself on close or Meta-w and moves behind other windows on Meta-b. It is
 * its own window listener. When ToolBar.isMotif is false, it also listens for keys on itself and
 * on every component inside it, attached when the peer is created and removed when the peer is
 * destroyed. Subclasses supply actionPerformed.
 */
package talroDex;

public abstract class ClosableFrame
      extends java.awt.Frame 
      implements java.awt.event.ActionListener, java.awt.event.KeyListener, java.awt.event.WindowListener 
{
 public ClosableFrame()
 {
  addWindowListener(this);
 }
  public abstract void actionPerformed(java.awt.event.ActionEvent evt);
  
  /**
   * Walks the component tree depth-first, so keys typed in any nested component reach this frame's
   * keyTyped; components added afterwards are not included.
   */
  public void addGlobalKeyListener(java.awt.Component target)
  {
   if (target instanceof java.awt.Container)
   {
    java.awt.Component[] components = ((java.awt.Container)target).getComponents();
    for (int i = components.length - 1; i >= 0; i--) addGlobalKeyListener(components[i]);
   }
   target.addKeyListener(this);
  }
  public void removeGlobalKeyListener(java.awt.Component target)
  {
   if (target instanceof java.awt.Container)
   {
    java.awt.Component[] components = ((java.awt.Container)target).getComponents();
    for (int i = components.length - 1; i >= 0; i--) removeGlobalKeyListener(components[i]);
   }
   target.removeKeyListener(this);
  }
  
  public void addNotify()
  {
   super.addNotify();
   if (!ToolBar.isMotif) addGlobalKeyListener(this);
  }
  public void removeNotify()
  {
   super.removeNotify();
   if (!ToolBar.isMotif) removeGlobalKeyListener(this);
  }
  /**
   * Handles only Meta-b and Meta-w; subclasses such as BullWin override this and pass their other
   * meta keys back here.
   */
  public void keyTyped(java.awt.event.KeyEvent evt)
  {
   if (evt.isMetaDown())
   {
    char ch = evt.getKeyChar();
    if (ch == 'b') toBack();
    else if (ch == 'w') setVisible(false);
   }
  }
  public void keyPressed(java.awt.event.KeyEvent evt){ }
  public void keyReleased(java.awt.event.KeyEvent evt){ }
  public void windowOpened(java.awt.event.WindowEvent evt){ }
  public void windowClosing(java.awt.event.WindowEvent evt){ setVisible(false); }
  public void windowClosed(java.awt.event.WindowEvent evt){ }
  public void windowIconified(java.awt.event.WindowEvent evt){ }
  public void windowDeiconified(java.awt.event.WindowEvent evt){ }
  public void windowActivated(java.awt.event.WindowEvent evt){ }
  public void windowDeactivated(java.awt.event.WindowEvent evt){ }
}
