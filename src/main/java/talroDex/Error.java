package talroDex;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal message box with one OK button. It shows itself from the constructor, so the constructor
 * returns once the user has closed it. A short one-line message shows in a label, anything longer
 * in a read-only TextArea. The box is centred over the given rectangle, or over the parent, but
 * never placed above or left of the screen's origin.
 */
public class Error extends Dialog implements ActionListener, KeyListener {

	/**
	 * Messages up to this length with no line break fit in a label.
	 */
	private static final int LABELLENGTH = 60;

	private Button OK;

	public Error(Frame parent, String message) {
		// With no parent the box is centred on the screen.
		this(parent, message, (parent != null) ? parent.getBounds() : null);
	}

	public Error(Frame parent, String message, Rectangle over) {
		super(parent, "talroDex", true);
		if (message == null)
			message = "";

		GridBagLayout grid = new GridBagLayout();
		setLayout(grid);
		setBackground(new Color(0xffffff));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(10, 10, 0, 10);

		Component text;
		// e.g. 60 characters with no line break go in a label, while 61, or any line break, use
		// the text area.
		if (message.length() <= LABELLENGTH && message.indexOf('\n') < 0) {
			text = new Label(message, Label.CENTER);
		} else {
			// Rows follow countLines plus one, at most 12. Longer text scrolls. The 50 columns
			// match countLines' wrap width.
			TextArea area = new TextArea(message, Math.min(12, countLines(message) + 1), 50,
										 TextArea.SCROLLBARS_VERTICAL_ONLY);
			area.setEditable(false);
			area.setCursor(BMStatics.DEFAULT_CURSOR);
			text = area;
			// BOTH lets the area take any space the dialog gives it.
			c.fill = GridBagConstraints.BOTH;
		}
		text.setFont(new Font("Dialog", Font.PLAIN, 12));
		grid.setConstraints(text, c);
		add(text);

		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT, 15, 0));
		OK = new Button("    OK    ");
		OK.setFont(new Font("Dialog", Font.PLAIN, 12));
		buttons.add(OK);
		c.gridy = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(15, 10, 10, 10);
		grid.setConstraints(buttons, c);
		add(buttons);

		OK.addActionListener(this);
		// Added after every component is in, so Enter or Escape close the box wherever the focus
		// is.
		addGlobalKeyListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		boolean motif = ToolBar.isMotif;
		// Resizable only under Motif, where Freezer then holds the packed size.
		setResizable(motif);
		pack();
		if (motif)
			addComponentListener(new Freezer(getSize()));

		// Taken after pack, which sets the real size used for centring.
		Dimension d = getSize();
		if (over == null) {
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			over = new Rectangle(0, 0, screen.width, screen.height);
		}
		// never above or left of the screen's origin, where the top of the box would be cut off
		setLocation(Math.max(0, over.x + (over.width - d.width) / 2),
					Math.max(0, over.y + (over.height - d.height) / 2));
		// Blocks here until OK closes the box, because the dialog is modal.
		setVisible(true);
	}

	private static int countLines(String s) {
		// Counts a wrapped line each 50 characters, e.g. 120 characters with no break count as 3
		// lines.
		int n = 1, width = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\n' || ++width > 50) {
				n++;
				width = 0;
			}
		}
		return n;
	}

	private void addGlobalKeyListener(Component listenedTo) {
		if (listenedTo instanceof Container) {
			Component list[] = ((Container) listenedTo).getComponents();
			for (int n = list.length - 1; n >= 0; n--)
				addGlobalKeyListener(list[n]);
		}
		listenedTo.addKeyListener(this);
	}

	private void close() {
		setVisible(false);
		// setVisible(false) ends the modal wait in the constructor, and dispose frees the window.
		dispose();
	}

	public void actionPerformed(ActionEvent evt) {
		close();
	}

	public void keyTyped(KeyEvent evt) {
		switch (evt.getKeyChar()) {
			// getKeyChar returns a char, and VK_ENTER and VK_ESCAPE equal the '\n' and escape
			// characters, so they match here.
			case KeyEvent.VK_ENTER:
			case KeyEvent.VK_ESCAPE:
				close();
				break;
		}
	}

	public void keyPressed(KeyEvent evt) {}
	public void keyReleased(KeyEvent evt) {}
}
