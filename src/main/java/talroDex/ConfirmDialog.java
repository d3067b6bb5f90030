/*
 * Shows a modal yes/no prompt centred over its parent frame and records the answer in OKpressed.
 * The constructor builds a read-only message area above an OK/Cancel row and registers the dialog
 * as key listener on every component. It then shows itself, and because the dialog is modal that
 * call blocks until a button, a key or the close box hides it. The caller reads OKpressed once the
 * constructor returns. Every exit path only hides the window, so the caller should then call
 * close.
 */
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
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ConfirmDialog extends Dialog
	implements ActionListener, KeyListener {

	/**
	 * Stays false unless OK, Space or Enter closed the dialog.
	 */
	public boolean	OKpressed = false;
	private Button OK;



	public ConfirmDialog (Frame parent, String message)
	{
		super (parent, true);

        GridBagLayout grid = new GridBagLayout();
		setLayout(grid);
        setBackground(new Color(0xffffff));

        TextArea mess = new TextArea (message, 5, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
        mess.setEditable(false);
        mess.setFont(new Font("Dialog", Font.PLAIN, 12));
        GridBagConstraints gridCon = new GridBagConstraints();
        gridCon.gridx = 0;
        gridCon.gridy = 0;
        gridCon.gridheight = 2;
        gridCon.gridwidth = 3;
        gridCon.fill = GridBagConstraints.NONE;

        gridCon.insets = new Insets(0, 0, 0, 0);
        gridCon.ipadx = 5;
        gridCon.ipady = 5;
        grid.setConstraints(mess, gridCon);
        add(mess);
        mess.setCursor(BMStatics.DEFAULT_CURSOR);

        Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.RIGHT, 15, 0));
        gridCon.gridy = 2;
        gridCon.gridheight = 1;
        gridCon.insets = new Insets(20, 0, 10, 0);
        gridCon.ipadx = 0;
        gridCon.ipady = 0;
        grid.setConstraints(buttonPanel, gridCon);
        add(buttonPanel);

        buttonPanel.add(new Label("      "));
        OK = new Button("    OK    ");
        OK.setFont(new Font("Dialog", Font.PLAIN, 12));
        buttonPanel.add(OK);
        Button cancel = new Button("Cancel");
        cancel.setFont(new Font("Dialog", Font.PLAIN, 12));
        buttonPanel.add(cancel);

        boolean	motif = ToolBar.isMotif;
        setResizable(motif);
        pack();
        if (motif)
            addComponentListener(new Freezer(getSize()));

        OK.addActionListener(this);
        cancel.addActionListener(this);
        // The close box declines, as Cancel does.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                OKpressed = false;
                setVisible(false);
            }
        });
        // Runs after every component is added, since the walk only reaches children present at
        // this point.
        addGlobalKeyListener(this);
		setVisible(true);
	}



	/**
	 * Recurses through the component tree so that a key typed while any part has focus, the
	 * message area or a button, reaches keyTyped.
	 */
	public void addGlobalKeyListener (Component listenedTo)
	{
		if (listenedTo instanceof Container) {
			int	n;
			Component list[] = ((Container)listenedTo).getComponents();
			for (n = list.length - 1; n >= 0; n--)
				addGlobalKeyListener(list[n]);
		}
		listenedTo.addKeyListener(this);
	}



	public void close()
	{
		dispose();
	}



	boolean	fComponentsAdjusted = false;



    /**
     * Adds the insets the new peer reports to the size taken before the peer existed, and shifts
     * each child by the left and top insets; the flag limits this to the first call.
     */
    public void addNotify()
	{
		Dimension size = getSize();
		super.addNotify();
		if (fComponentsAdjusted)
			return;
		setSize(getInsets().left + getInsets().right + size.width,
				getInsets().top + getInsets().bottom + size.height);

		// Adjust components according to insets
		Component components[] = getComponents();
		for (int i = 0 ; i < components.length ; i++) {
			Point p = components[i].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}



	/**
	 * Centres on the parent before showing: a parent at (100, 50), 800 by 600, with a 400 by 200
	 * dialog gives (100 + 200, 50 + 200) = (300, 250).
	 */
	public void setVisible (boolean visible)
	{
		if (visible) {
			Rectangle r = getParent().getBounds();
			Rectangle d = getBounds();
			setLocation(r.x + (r.width - d.width)/2,
						r.y + (r.height - d.height)/2);
		}
		super.setVisible(visible);
	}



	public void actionPerformed (ActionEvent evt)
	{
		// Only the OK button sets true; Cancel sets false.
		OKpressed = evt.getSource() == OK;
		setVisible(false);
	}



	/**
	 * Space and Enter accept, and Escape and Backspace decline; the key code constants equal those
	 * characters, and any other key is ignored.
	 */
	public void keyTyped (KeyEvent evt)
	{
		switch (evt.getKeyChar()) {
			case KeyEvent.VK_SPACE:
			case KeyEvent.VK_ENTER:
				OKpressed = true;
				setVisible(false);
				break;

			case KeyEvent.VK_ESCAPE:
			case KeyEvent.VK_BACK_SPACE:
				OKpressed = false;
				setVisible(false);
				break;
		}
	}



	public void keyPressed (KeyEvent evt) {}
	public void keyReleased (KeyEvent evt) {}
}
