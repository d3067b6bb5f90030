package talroDex;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Holds a window at one size. Motif windows stay resizable (so that their layout is done right),
 * and this listener puts the packed size back whenever the user drags them to another.
 */
class Freezer extends ComponentAdapter {

	private Dimension size;

	Freezer(Dimension size) {
		// A copy, so later changes to the caller's Dimension do not move the size held.
		this.size = new Dimension(size);
	}

	public void componentResized(ComponentEvent e) {
		Component c = e.getComponent();
		Dimension now = c.getSize();
		// Only a real change is undone, so the setSize below does not start an endless round.
		if (now.width != size.width || now.height != size.height)
			c.setSize(size.width, size.height);
	}
}
