/*
 * Stacks two sub-panels vertically, each holding one client component that fills it through a 1x1
 * GridLayout, with a horizontal gap between them. doLayout gives the top panel a third of the
 * height, capped by its minimum height and topPanelHeight, and gives the bottom panel the rest
 * below the gap. Mouse listeners installed in addNotify change the cursor over the gap. A press
 * records a Y origin, each drag moves the split by the change in Y, and the release applies any
 * remaining change. paint fills the whole panel with gapColor, so the colour shows only in the gap
 * between the sub-panels.
 */
package talroDex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Panel split horizontally into a top and a bottom sub-panel, with a
 * gap between them that can be dragged to move the split.
 */
public class SplitterPanel extends Panel {

  // Upper limit on the top panel's height when laid out.
  protected int topPanelHeight = Integer.MAX_VALUE;

  /**
   * setCursor compares against this exact object, and on a match it changes only this panel's
   * cursor and leaves the sub-panels' cursors alone.
   */
  protected Cursor moveSplitCursor = new Cursor(Cursor.HAND_CURSOR);

  protected int iGapWidth;
  /**
   * Vertical distance in pixels that doLayout leaves between the two sub-panels.
   */
  protected int iGapHeight;
  protected int oGapWidth;
  protected int oGapHeight;
  /**
   * Shrinks the hit area in inComponent and sets the height floor (2*iBdrSize) in moveSplit.
   */
  protected int iBdrSize;
  protected int oBdrSize;

  /**
   * Y of the last press or drag, used as the origin of the next split move.
   */
  protected int moveFromY;
  /**
   * When true, moveSplit stops at the sub-panel's minimum height instead of 2*iBdrSize.
   */
  protected boolean enforceMinDim= false;

  // non-serializable
  protected transient boolean doMoveSplit = false;
  protected transient boolean cursorChanged = false;

  protected Panel sub1;
  protected Panel sub2;

  protected Color gapColor;

  private Mouse mouse;
  private MouseMtn mouseMotion;

  public SplitterPanel(Component top, Component bottom) {

    setGapColor(Color.lightGray);

    iGapWidth = 0;
    iGapHeight = 4;
    iBdrSize = 0;

    oGapWidth = 0;
    oGapHeight = 2;
    oBdrSize = 0;

    // split must run before setCursor, because setCursor dereferences sub1 and sub2.
    split(top, bottom);
    setCursor(new Cursor(Cursor.TEXT_CURSOR));
  }

  public void setMoveSplitCursor(Cursor moveSplitCursor) {
    if (!this.moveSplitCursor.equals(moveSplitCursor))
      this.moveSplitCursor = moveSplitCursor;
  }

  public void setGapColor(Color gapColor) {
    // A null colour is ignored; the copy keeps only the red, green and blue values, so alpha is
    // dropped.
    if (gapColor != null)
      if (this.gapColor == null || !this.gapColor.equals(gapColor
        ))
        this.gapColor = new Color(gapColor.getRed(),
                                  gapColor.getGreen(),
                                  gapColor.getBlue());
  }

  public void setTopPanelHeight(int topPanelHeight) {
    this.topPanelHeight = topPanelHeight;
  }

  public void doLayout() {
    // Example: with height 300, a top minimum of 50 and the default topPanelHeight, top1_h goes
    // from 100 to 50, and the bottom panel gets y=54 and height 246.
    int minTopHt = Integer.MAX_VALUE;

  	
    Rectangle splitterBounds= getBounds();

    if (sub1 != null) {
      minTopHt = sub1.getMinimumSize().height;
      if (minTopHt > topPanelHeight) minTopHt = topPanelHeight;
    }
    int top1_x = 0;
    int top1_y = 0;
    int top1_w = splitterBounds.width;
    int top1_h = splitterBounds.height/3;
	    
    //must be within minimum ht of topPanel's components
    if (minTopHt < top1_h) top1_h=minTopHt;

    int bottom1_x = 0;
    int bottom1_y = top1_h + iGapHeight;
    int bottom1_w = splitterBounds.width;
    int bottom1_h = splitterBounds.height - bottom1_y;

    sub1.setBounds(top1_x, top1_y, top1_w, top1_h);
    sub2.setBounds(bottom1_x, bottom1_y, bottom1_w, bottom1_h);

    sub1.invalidate();
    sub1.validate();
    sub1.repaint();
    sub2.invalidate();
    sub2.validate();
    sub2.repaint();


  } // end doLayout()

  public void moveSplit(int moveBy) {
    int bottom1Ht;
    int top1Ht;
    int minHt1;
    int minHt2;
    int bottom1_y;

    minHt1 = sub1.getMinimumSize().height;
    minHt2 = sub2.getMinimumSize().height;

    Rectangle top1_b= sub1.getBounds();
    Rectangle bottom1_b= sub2.getBounds();

    if (moveBy == 0) return;

    // Positive moves the split down by shrinking the bottom panel, and the top panel takes the
    // difference so the total height stays constant. Example: top 50, bottom 246, moveBy 20 gives
    // bottom 226 and top 70.
    if (moveBy > 0) {
      if (enforceMinDim)   bottom1Ht =  Math.max(bottom1_b.height - moveBy, minHt2);
      else bottom1Ht = Math.max(bottom1_b.height - moveBy, 2*iBdrSize);
      top1Ht = top1_b.height + bottom1_b.height - bottom1Ht;

    } else { // negative
      // Negative moves the split up. Example: top 50 and moveBy -60 without enforceMinDim floors
      // the top height at 0, and the bottom becomes 296.
      if (enforceMinDim) top1Ht = Math.max(top1_b.height + moveBy, minHt1);
      else top1Ht = Math.max(top1_b.height + moveBy, 2*iBdrSize);
      bottom1Ht = bottom1_b.height + top1_b.height - top1Ht;
    }

    // Shifts the bottom panel by the same amount the top height changed, so the gap keeps its
    // size; in the first example y goes from 54 to 74.
    bottom1_y = bottom1_b.y - top1_b.height + top1Ht;

    sub1.setBounds(top1_b.x, top1_b.y, top1_b.width, top1Ht);
    sub2.setBounds(bottom1_b.x, bottom1_y, bottom1_b.width, bottom1Ht);

    sub1.invalidate();
    sub1.validate();
    sub1.repaint();
    sub2.invalidate();
    sub2.validate();
    sub2.repaint();


  }

  public void update(Graphics g) {
    // Skips the background clear that update normally does before paint.
    paint(g); // do not draw background, avoid flickers
  }

  public void paint(Graphics g) {
    Dimension size = getSize();
    g.setColor(gapColor);
    // The children are painted over this fill, so only the gap keeps the colour.
    g.fillRect(0, 0, size.width, size.height);
    super.paint(g);
  }

  /**
   * Removes the component from the sub-panels rather than from this panel, so the split structure
   * stays.
   */
  public void remove(Component component) {
    synchronized (getTreeLock()) {

      // Remove the client's component from whichever sub-panel holds it
      if (sub1 != null) {
        sub1.remove(component);
      }
      if (sub2 != null) {
        sub2.remove(component);
      }
    }
  }

  public void removeAll() {
    synchronized (getTreeLock()) {
      // After removing every child, the sub-panels are re-added and emptied, so a later add or
      // split still finds them in place.
      super.removeAll();
      if (sub1 != null) {
        super.add(sub1, -1);
        sub1.removeAll();
      }
      if (sub2 != null) {
        super.add(sub2, -1);
        sub2.removeAll();
      }
    }
  }

  /**
   * Each sub-panel uses a 1x1 GridLayout so its single client component fills it. A null top or
   * bottom leaves that panel empty. The sub-panels of an earlier split are taken out first.
   */
  public synchronized void split(Component top, Component bottom) {

    if (sub1 != null) super.remove(sub1);
    if (sub2 != null) super.remove(sub2);

    if ((sub1 = new Panel(new GridLayout(1, 1))) == null) {
      return;
    }

    if ((sub2 = new Panel(new GridLayout(1, 1))) == null) {
      super.remove(sub1);
      return;
    }

    super.add(sub1, -1);
    super.add(sub2, -1);

    if (top != null) sub1.add(top);
    if (bottom != null) sub2.add(bottom);

    sub1.setCursor(new Cursor(Cursor.TEXT_CURSOR));
    sub2.setCursor(new Cursor(Cursor.TEXT_CURSOR));
  }

  // layout is done by doLayout(); other layout managers are ignored
  public void setLayout(LayoutManager layoutmanager) {
  }

/**
 * {@inheritDoc}
 */
  public synchronized void addNotify() {
    // Listeners are created only once, and removeNotify clears them so that re-adding to a
    // container installs them again.
    super.addNotify();
    if (mouse == null) {
      mouse = new Mouse(this);
      addMouseListener(mouse);
    }
    if (mouseMotion == null) {
      mouseMotion = new MouseMtn();
      addMouseMotionListener(mouseMotion);
    }
  }

/**
 * {@inheritDoc}
 */
  public synchronized void removeNotify() {
    if (mouse != null) {
      removeMouseListener(mouse);
      mouse = null;
    }
    if (mouseMotion != null) {
      removeMouseMotionListener(mouseMotion);
      mouseMotion = null;
    }
    super.removeNotify();
  }

  public synchronized void setCursor(Cursor cursor) {
    try {
      super.setCursor(cursor);
      cursorChanged = true;
      // take care of sub-comp.
      if (cursor.getType() == Cursor.DEFAULT_CURSOR) {
        sub1.setCursor(new Cursor(Cursor.TEXT_CURSOR));
        sub2.setCursor(new Cursor(Cursor.TEXT_CURSOR));
        return;
      } else if (cursor == moveSplitCursor) {
        return;
      }
      sub1.setCursor(cursor);
      sub2.setCursor(cursor);
    } catch (IllegalArgumentException e) {
		    return;
    }
  }

  protected boolean inComponent(Component comp, int x, int y) {
    Rectangle b = comp.getBounds();
    
    // With iBdrSize 0, this trims one pixel from each side, so each sub-panel's outer rim counts
    // as gap.
    b.grow(-iBdrSize - 1, -iBdrSize - 1);

    if (x - b.x < 0 || x - b.x > b.width) {
      return false;
    }
    if (y - b.y < 0 || y - b.y > b.height) {
      return false;
    }
    return true;

  }

  protected boolean inGap(int x, int y) {
    // A point is in the gap when it lies inside this panel but outside both trimmed sub-panels.
    if (!contains(x, y)) {
      return false;
    }
    if (inComponent(sub1, x, y) || inComponent(sub2, x, y) == true) {
      return false;
    } else {
      return true;
    }
  }

  static class Mouse extends MouseAdapter {
  	
  	private SplitterPanel splitter;
    
  	public void mousePressed(MouseEvent e) {
      int y = e.getY();

      // Once the cursor has been set, a press starts moving the
      // splitter from the pressed position
      if (splitter.cursorChanged) {
        // cursorChanged is set by the constructor's setCursor call, so in practice any press
        // starts a move.
        splitter.doMoveSplit = true;
        splitter.moveFromY = y;
      }
    }

    public void mouseReleased(MouseEvent e) {
      int y = e.getY();

      if (splitter.doMoveSplit) {
        // Applies only the change since the last drag, because mouseDragged keeps moving
        // moveFromY.
        splitter.moveSplit(y-splitter.moveFromY);
        splitter.doMoveSplit = false;
      }

    }

    Mouse(SplitterPanel target ) {
    	splitter = target;
    }
  }

  class MouseMtn implements MouseMotionListener{
  	
    public void mouseMoved(MouseEvent e) {
      int x = e.getX();
      int y = e.getY();


      // While a move is in progress, leaving the gap keeps the current cursor.
      if (inGap(x, y)) {
        setCursor(moveSplitCursor);
      } else {
        if (!doMoveSplit) {
          if (!inGap(x, y)) {
            setCursor(BMStatics.DEFAULT_CURSOR);
          }
        }
      }

    }

    public void mouseDragged(MouseEvent e) {
      int y = e.getY();

      if (doMoveSplit ) {
        setCursor(moveSplitCursor);
        moveSplit(y - moveFromY);
	      // Example: press at y=100, drag to 110 moves the split 10, then drag to 115 moves it 5.
	      moveFromY = y;
      }
    }
  }


} // End class
