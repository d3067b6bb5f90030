package talroDex;

import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.net.URL;

/**
 * A tool bar button that shows a picture. Listeners are chained on the public actionListener field
 * with AWTEventMulticaster; a click (press and release inside the button while it is enabled)
 * sends them an ActionEvent whose source is the button. A disabled button shows its picture greyed.
 */
class ImageButton extends Canvas {

	/**
	 * Listeners are added with AWTEventMulticaster.add, so this is null until the first one is
	 * added and is then a single listener or a chain.
	 */
	public ActionListener actionListener = null;

	private static final int BORDER = 3;

	private Image image, greyImage;
	private boolean pressed = false;

	ImageButton(URL url) {
		setImage(url);
		enableEvents(java.awt.AWTEvent.MOUSE_EVENT_MASK);
	}

	/**
	 * Shows another picture, which is loaded before this returns so the size is known.
	 */
	void setImage(URL url) {
		image = getToolkit().getImage(url);
		// The grey copy is built from the same source before waiting, so one wait covers both
		// pictures.
		greyImage = createImage(new FilteredImageSource(image.getSource(), new GreyFilter()));
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		tracker.addImage(greyImage, 1);
		try {
			// An interrupt ends the wait early; the sizes may then still be unknown, which
			// getPreferredSize allows for.
			tracker.waitForAll();
		} catch (InterruptedException e) {}
		repaint();
	}

	public Dimension getPreferredSize() {
		int w = image.getWidth(this), h = image.getHeight(this);
		// getWidth and getHeight give -1 while the size is unknown, so it counts as 0; a 16x16
		// picture gives 22x22.
		return new Dimension(Math.max(w, 0) + 2 * BORDER, Math.max(h, 0) + 2 * BORDER);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Cleared so that a button disabled while held down is not drawn sunk and its release does
		// not fire.
		pressed = false;
		repaint();
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		g.setColor(getBackground() != null ? getBackground() : Color.lightGray);
		g.fill3DRect(0, 0, d.width, d.height, !pressed);
		int x = (d.width - image.getWidth(this)) / 2, y = (d.height - image.getHeight(this)) / 2;
		if (pressed) {
			// A pressed button draws its picture one pixel down and right, as if pushed in.
			x++;
			y++;
		}
		g.drawImage(isEnabled() ? image : greyImage, x, y, this);
	}

	protected void processMouseEvent(MouseEvent e) {
		switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				if (isEnabled()) {
					pressed = true;
					repaint();
				}
				break;
			case MouseEvent.MOUSE_RELEASED:
				// The click counts only when the button is released over itself.
				boolean fire = pressed && isEnabled() && contains(e.getX(), e.getY());
				pressed = false;
				repaint();
				if (fire && actionListener != null)
					actionListener.actionPerformed(
						new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
				break;
		}
		// Passed on so that mouse listeners added to the button still get the event.
		super.processMouseEvent(e);
	}

	/**
	 * Lightens every pixel halfway to white and drops its colour, for the disabled look.
	 */
	private static class GreyFilter extends RGBImageFilter {
		GreyFilter() {
			// filterRGB uses only the colour, never x or y, so a palette image can be filtered
			// through its colour table alone.
			canFilterIndexColorModel = true;
		}

		public int filterRGB(int x, int y, int rgb) {
			// Weighted 30/59/11 per hundred; pure red 255 gives 7650/100 = 76, and the next line
			// makes it (255+76)/2 = 165.
			int grey = (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
			grey = (255 + grey) / 2;
			// The alpha byte is kept, so transparent pixels stay transparent.
			return (rgb & 0xff000000) | (grey << 16) | (grey << 8) | grey;
		}
	}
}
