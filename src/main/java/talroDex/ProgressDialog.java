package talroDex;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Modal dialog with a label and progress bar, laid out with absolute coordinates.
 */
public class ProgressDialog extends Dialog {
	private ProgressBar progress;
	private Label label;
	public Button cancel;

	boolean fComponentsAdjusted = false;

	public ProgressDialog(Frame parent) {
		super(parent, true);

		setLayout(null);

		setVisible(false);

		setSize(310, 122);
		this.setBackground(new Color(12632256));
		setResizable(false);

		label = new Label();
		label.setBounds(10, 28, 285, 25);
		add(label);

		progress = new ProgressBar(this);
		progress.setBounds(15, 68, 280, 21);
		progress.setFont(new Font("Dialog", Font.PLAIN, 12));
		add(progress);

		Rectangle rD = parent.getBounds();
		Rectangle bD = getBounds();
		// Centres the dialog over the parent's bounds at construction time.
		this.setLocation(rD.x+(rD.width-bD.width)/2, rD.y+(rD.height-bD.height)/2);

		this.setCursor(BMStatics.WAIT_CURSOR);
	}

	public void addNotify() {
		// Record the size of the window prior to calling parents addNotify.
		Dimension dSize = getSize();

		// Window insets are only known after the peer exists, so the size is captured before
		// super.addNotify.
		super.addNotify();

		// The guard keeps a later addNotify from growing the window and shifting components a
		// second time.
		if (fComponentsAdjusted)
			return;

		// Adjust components according to the insets
		setSize(getInsets().left+getInsets().right+dSize.width,
				getInsets().top+getInsets().bottom+dSize.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++) {
			Point pPoint = components[i].getLocation();
			pPoint.translate(getInsets().left, getInsets().top);
			components[i].setLocation(pPoint);
		}
		fComponentsAdjusted = true;
	}

	/**
	 * Jumps to 100 percent before hiding, releasing the wait cursor and disposing.
	 */
	public void close() {
		try {
			progress.setProgressPercent(100);
		}
		catch(Exception e) {
		}
		// Closed on the event thread without waiting: dispose() from another thread waits for the
		// event thread, which may meanwhile be disposing this dialog's owner.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				setVisible(false);
				setCursor(BMStatics.DEFAULT_CURSOR);
				dispose();
			}
		});
	}

	public void open(String str) {
		label.setText(str);
		progress.setProgressPercent(0);
		// Shown on the event thread: a modal dialog shown from another thread and closed before
		// its modal loop starts leaves its owner blocked.
		if (EventQueue.isDispatchThread())
			setVisible(true);
		else try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() { setVisible(true); }
			});
		} catch (Exception e) {
		}
	}

	public void updateProgress(int percent) {
		progress.setProgressPercent(percent);
	}

	public void updateProgress(String str, int percent) {
		label.setText(str);
		progress.setProgressPercent(percent);
	}

	private static class ProgressBar extends Canvas
	{
		private ProgressDialog owner;
		private Image bufferImage;
		private Color bevelLighterColor,
				bevelDarkerColor,
				cachedBackground;
		private final Color progressColor;
		private int progress;

		public ProgressBar(ProgressDialog owner) {
			super();
			this.owner = owner;
			progressColor = Color.blue;
			progress = 0;
			cachedBackground = this.getBackground();
		} // end ProgressBar constructor

		/**
		 * Values are clamped to 0 to 100; an unchanged value skips the repaint.
		 */
		public void setProgressPercent(int percentage) {

			// Clamp the percentage to 0-100
			if (percentage < 0)
				percentage = 0;
			else if (percentage > 100)
				percentage = 100;

			if (progress != percentage) // only if different
			{
				progress = percentage;
				repaint();
			}
		} // end setProgressPercent()

		/**
		 * Skips the background clear that update() would do, since paint() covers the whole area
		 * from the buffer.
		 */
		public void update(Graphics g) // override update() to prevent flickering
		{
			paint(g);
		} // end update()

		public void paint(Graphics g) {
			// make sure the hilight colors are calculated from the
			// current background color
			Color bg = this.getBackground();
			// Colours are recomputed whenever the background is the same reference, null, or not
			// equal to the cached one.
			if (bg == cachedBackground || bg == null ||
					bg.equals(cachedBackground) != true) {
				cachedBackground = bg;
				calculateHilightColors(bg);
			}

			updateBufferImage();
			g.drawImage(bufferImage, 0, 0, this);
		} // end paint()

		public Dimension getPreferredSize() {
			// This image should expand to fill the container in which
			// it is inserted at a minimum.  Because of this, we've
			// overridden getPreferredSize.
			Dimension current = getSize();
			Dimension min = getMinimumSize();
			return new Dimension(Math.max(current.width, min.width),
					Math.max(current.height, min.height));
		} // end getPreferredSize()

		public Dimension getMinimumSize() {
			// overridden for layout purposes -- set to the height of
			// the font + a few points
			Font f = null;
			FontMetrics fm = null;
			f = this.getFont();
			if (f != null)
				fm = this.getFontMetrics(f);

			if (fm != null)
				return new Dimension(50, fm.getHeight()+4);
			else
				return new Dimension(50, 20);
		} // end getMinimumSize()

		private void updateBufferImage() {
			Dimension d = this.getSize();
			int bottomPos, rightPos, fillHeight;

			Color lighter = null, darker = null;

			/** If the size of the image has changed, the buffered image is
			 * either null or no longer the correct size and needs to be (re)created.
			 */
			if (isBufferImageInvalid()) {
				// The buffer is recreated only when the component size changed.
				bufferImage = createImage(d.width, d.height);

				try {
					MediaTracker tracker = new MediaTracker(this);
					tracker.addImage(bufferImage, 0);
					tracker.waitForID(0);
				}
				catch(Exception e) {
				}
			}

			bottomPos = d.height-1;
			rightPos = d.width-1;
			fillHeight = bottomPos-3;

			Graphics g = bufferImage.getGraphics();

			g.getColor();
			g.setColor(cachedBackground);

			// Draw the background
			g.fillRect(0, 0, d.width, d.height);

			// Draw the filled region first so that the hilights/shadows are
			// drawn on top of it, proportional to the percentage of completeness
			g.setColor(progressColor);
			// Fill width scales the inner width; e.g. width 280 and 50 percent gives (276*50)/100
			// = 138 pixels.
			g.fillRect(2, 2, ((d.width-4)*progress)/100, fillHeight);
			// now for hilights/shadows
			lighter = this.bevelLighterColor;
			darker = this.bevelDarkerColor;

			// Draw the top in the darker color
			g.setColor(darker);
			g.drawLine(1, 1, rightPos-1, 1);

			// Draw the bottom in the lighter color
			g.setColor(lighter);
			g.drawLine(1, bottomPos-1, rightPos-1, bottomPos-1);

			// Draw the left in the darker color
			g.setColor(darker);
			g.drawLine(1, 1, 1, bottomPos-1);

			// Draw the right in the lighter color
			g.setColor(lighter);
			g.drawLine(rightPos-1, 1, rightPos-1, bottomPos-1);
			g.dispose();
		} // end updateBufferImage

		/**
		 * Indicates if the current buffered image is valid.
		 */

		private boolean isBufferImageInvalid() {
			Dimension d = this.getSize(); // get our current size
			if (bufferImage == null || d.width != bufferImage.getWidth(this) ||
					d.height != bufferImage.getHeight(this))
				return true;

			else
				return false;
		} // end isBufferImageInvalid()

		private void calculateHilightColors(Color c) {
			/* base hilight and shadows on the background color
			 * if background is >= 90% intense, then hilight is 90% and shadow 75%
			 * of the color
			 * if background is <= 20% intense, then hilight is 60% and shadow 20%
			 * of the way to white
			 * otherwise, hilight is 60% of the way to white, shadow is 75% of the color
			 */
			int rValue = 0,
					gValue = 0,
					bValue = 0,
					rDelta = 0,
					gDelta = 0,
					bDelta = 0;
			Color lighter = null,
					darker = null;

			rValue = c.getRed();
			gValue = c.getGreen();
			bValue = c.getBlue();

			// Intensity is the mean of the largest and smallest channel over 255; e.g. 192,192,192
			// gives about 0.75, the middle case.
			double intensity = (Math.max(rValue, Math.max(gValue, bValue))/255.0)/2.0
					+(Math.min(rValue, Math.min(gValue, bValue))/255.0)/2.0;

			// Very bright backgrounds get both bevel colours by darkening, to 90 and 75 percent.
			if (intensity >= 0.9) { // very bright colors
				lighter = new
						Color(Math.max((int)(rValue*.9), 0),
								 Math.max((int)(gValue*.9), 0),
								 Math.max((int)(bValue*.9), 0));
				darker = new
						Color(Math.max((int)(rValue*.75), 0),
								 Math.max((int)(gValue*.75), 0),
								 Math.max((int)(bValue*.75), 0));
			}
			else if (intensity <= .2) {
				// very dark colors: both hilight and shadow move toward white
				rDelta = (255-rValue);
				bDelta = (255-bValue);
				gDelta = (255-gValue);
				lighter = new Color((rValue+(int)(rDelta*.6)),
						(gValue+(int)(gDelta*.6)),
						(bValue+(int)(bDelta*.6)));
				darker = new Color((rValue+(int)(rDelta*.2)),
						(gValue+(int)(gDelta*.2)),
						(bValue+(int)(bDelta*.2)));
			}
			else {
				rDelta = (255-rValue);
				bDelta = (255-bValue);
				gDelta = (255-gValue);
				lighter = new Color((rValue+(int)(rDelta*.6)),
						(gValue+(int)(gDelta*.6)),
						(bValue+(int)(bDelta*.6)));
				darker = new Color(Math.max((int)(rValue*.75), 0),
						Math.max((int)(gValue*.75), 0),
						Math.max((int)(bValue*.75), 0));
			}

			this.bevelLighterColor = lighter;
			this.bevelDarkerColor = darker;
		} // end calculateHilightColors
	} // end class ProgressBar
}
