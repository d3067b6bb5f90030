/*
 * Gives frames one shared Find dialog and shared search settings. The search text and the case and
 * whole-word options are static, so every frame uses the same search. search() shows a single
 * modal dialog, made once with a hidden owner frame and centred on the asking frame; the dialog
 * writes the fields when closed, and the subclass's findText then reads them.
 */
package talroDex;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
SearchableFrame class definition. Abstract class granting Find capabilities to whatever
derives from it; each subclass decides how findText is handled.
*/

public abstract class SearchableFrame extends ClosableFrame {
    /**
     * Null means no search; Cancel or empty input sets it back to null.
     */
    protected static String findTxt = null;
    protected static boolean matchCase = false;
    protected static boolean wholeWord = false;

    /**
     * One dialog for all frames; its owner is a new Frame, so it does not depend on which window
     * asks.
     */
    private static final getFindTxt search = new getFindTxt(new Frame());

    /**
     * Returns only after the modal dialog is closed with Find, Enter or Cancel.
     */
    protected void search(SearchableFrame w) {
        search.open(w);
    }

    protected abstract void findText(boolean fStart);

    private static final class getFindTxt extends Dialog implements ActionListener {
        TextField toFind;
        Checkbox matchCaseToggle, wholeWordToggle;
        Button Find, Cancel;

        getFindTxt(Frame frame) {
            super(frame, true);
            setLayout(new GridLayout(3, 1));

            Container panel = new Panel(new FlowLayout(FlowLayout.CENTER));
            panel.add(new Label("Find: "));

            toFind = new TextField(20);
            panel.add(toFind);
            add(panel);

            panel = new Panel(new FlowLayout(FlowLayout.CENTER));
            matchCaseToggle = new Checkbox("Case Sensitive");
            // The checkboxes start from the static options; the single dialog keeps their states
            // between uses.
            matchCaseToggle.setState(matchCase);
            panel.add(matchCaseToggle);
            wholeWordToggle = new Checkbox("Whole Word");
            wholeWordToggle.setState(wholeWord);
            panel.add(wholeWordToggle);
            add(panel);

            panel = new Panel(new FlowLayout(FlowLayout.RIGHT));
            Find = new Button("Find");
            panel.add(Find);
            Cancel = new Button("Cancel");
            panel.add(Cancel);
            add(panel);

            toFind.addActionListener(this);
            Find.addActionListener(this);
            Cancel.addActionListener(this);

            // only resizable on Motif, where a Freezer is given the packed size
            boolean resizable = ToolBar.isMotif;
            setResizable(resizable);
            pack();

            if (resizable) {
                addComponentListener(new Freezer(getSize()));
            }

            setTitle("Find");
            toFind.requestFocus();
        }

        /**
         * Centres on the parent: a parent at (100, 50) sized 400x300 and a 300x120 dialog give
         * (150, 140). trim removes whole-word padding, and selectAll lets typing replace the old
         * text.
         */
        public void open(SearchableFrame parent) {
            Rectangle r = parent.getBounds();
            Rectangle d = getBounds();
            setLocation(r.x + (r.width - d.width) / 2, r.y + (r.height - d.height) / 2);

            if (findTxt != null) {
                toFind.setText(findTxt.trim());
            }
            toFind.selectAll();
            setVisible(true);
        }

        /**
         * Enter in the text field acts like Find. The checkbox states are stored even on Cancel.
         */
        public void actionPerformed(ActionEvent e) {
            // Cancel clears the search text
            if (e.getSource() == Cancel) {
                findTxt = null;
            } else {
                findTxt = toFind.getText();
                if (findTxt.length() <= 0) {
                    findTxt = null;
                }
            }
            wholeWord = wholeWordToggle.getState();
            matchCase = matchCaseToggle.getState();
            setVisible(false);
        }
    }
}
