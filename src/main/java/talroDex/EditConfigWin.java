/*
 * Lets the user maintain the shared list of site configurations through nested modal dialogs.
 * EditConfigWin mirrors Preferences.DNDConfigs in a List widget, so row i and vector element i are
 * the same configuration. New and Change open an EditConfig, whose getConfiguration shows it and
 * returns once it is hidden, giving the edited Configuration or null on Cancel. EditConfig in turn
 * opens EditDNDField to add or rename a looked-up field, reading its fName and Dfield after that
 * modal dialog closes. In both windows the Change and Remove buttons are enabled only while a list
 * row is selected.
 */
package talroDex;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

public class EditConfigWin extends Dialog
	implements ActionListener, ItemListener {

	List configs;
	Button New, Change, Remove, Done;

	/**
	 * Refers to the same Vector as Preferences.DNDConfigs, not a copy, so every add, replace and
	 * remove here changes the preferences directly.
	 */
	static Vector configurations;

	EditConfigWin (Frame parent)
	{
		super (parent, true);

		setLayout (new GridBagLayout());
		setBackground (Color.white);

        Label title = new Label("Configurations: ", Label.LEFT);
		GridBagConstraints constc = new GridBagConstraints();
		constc.gridx = 0;
		constc.gridy = 0;
		constc.gridwidth = 3;
		constc.fill = GridBagConstraints.HORIZONTAL;
		constc.insets = new Insets (5, 10, 0, 5);
		((GridBagLayout) getLayout()).setConstraints(title, constc);
		add(title);

		Panel panel = new Panel (new GridBagLayout());
		constc.gridx = 2;
		constc.gridy = 1;
		constc.gridheight = 2;
		constc.gridwidth = 1;
		constc.anchor = GridBagConstraints.WEST;
		constc.fill = GridBagConstraints.VERTICAL;
		constc.insets = new Insets (0, 5, 0, 5);
		constc.ipadx = 10;
		((GridBagLayout) getLayout()).setConstraints(panel, constc);
		add(panel);

		New = new Button ("New...");
		GridBagConstraints subC = new GridBagConstraints();
		subC.gridx = 0;
		subC.gridy = 1;
		subC.fill = GridBagConstraints.HORIZONTAL;
		subC.insets = new Insets (6, 0, 12, 0);
		subC.ipadx = 8;
		((GridBagLayout) panel.getLayout()).setConstraints(New, subC);
		panel.add(New);
		Change = new Button ("Change...");
		subC.gridy = 3;
		((GridBagLayout) panel.getLayout()).setConstraints(Change, subC);
		panel.add(Change);
		Change.setEnabled(false);
		Remove = new Button ("Remove");
		subC.gridy = 5;
		subC.insets = new Insets (6, 0, 17, 0);
		((GridBagLayout) panel.getLayout()).setConstraints(Remove, subC);
		panel.add(Remove);
		Remove.setEnabled(false);
		Done = new Button ("Done");
		subC.gridy = 8;
		subC.insets = new Insets (40, 0, 5, 0);
		((GridBagLayout) panel.getLayout()).setConstraints(Done, subC);
		panel.add(Done);

		// Single-selection list of site names; its rows must stay aligned with configurations,
		// since Change and Remove apply the selected row index to both.
		configs = new List(12, false);
		constc.gridx = 0;
		constc.gridy = 1;
		constc.gridwidth = 2;
		constc.gridheight = 2;
		constc.anchor = GridBagConstraints.NORTHWEST;
		constc.fill = GridBagConstraints.BOTH;
		constc.insets = new Insets (0, 5, 5, 5);
		constc.ipadx = 160;
		((GridBagLayout) getLayout()).setConstraints(configs, constc);
		add(configs);

		New.addActionListener(this);
		Change.addActionListener(this);
		Remove.addActionListener(this);
		Done.addActionListener(this);
		configs.addItemListener(this);

		setTitle("Edit Configurations");

		// Fills the list in vector order, which sets up the row-to-element alignment the button
		// handlers depend on.
		configurations = Preferences.DNDConfigs;
		for (int n = 0; n < configurations.size(); n++)
			configs.add(((Configuration)
					  configurations.elementAt(n)).site);

		boolean motif = ToolBar.isMotif;
		setResizable(motif);
		pack();
		if (motif)
			addComponentListener(new Freezer(getSize()));
		// Modal, so the constructor does not return until Done disposes the window.
		setVisible(true);
	}



	public void actionPerformed (ActionEvent evt)
	{
		Configuration config;
		// All four registered action sources are Buttons, so the cast holds; the list reports
		// through itemStateChanged instead.
		Button button = (Button) evt.getSource();
		if (button == Done) {
			dispose();
			return;
		}
		if (button == New) {
			setCursor(BMStatics.WAIT_CURSOR);
			// The EditConfig constructor does not show the dialog; getConfiguration does and
			// blocks until it is hidden, so the wait cursor stays up for the whole edit.
			EditConfig EC = new EditConfig (this, (Frame)getParent());
			config = EC.getConfiguration();
			// Null means the user cancelled; otherwise the site is appended to the end of both the
			// list and the vector, keeping their indexes matched.
			if (config != null) {
				configs.addItem(config.site, -1);
				configurations.addElement(config);
			}
			setCursor(BMStatics.DEFAULT_CURSOR);
		} else if (button == Change) {
			setCursor(BMStatics.WAIT_CURSOR);
			// Change is enabled only while a row is selected, so this is a valid row and, by the
			// alignment, a valid vector index.
			int index = configs.getSelectedIndex();
			EditConfig EC = new EditConfig
					(this, (Frame)getParent(),
					 (Configuration) configurations.elementAt(index));
			config = EC.getConfiguration();
			if (config != null) {
				// Removing and then inserting at the same index puts the new object in the old
				// slot and leaves every other position unchanged.
				configurations.removeElementAt(index);
				configs.replaceItem(config.site, index);
				configurations.insertElementAt(config, index);
				// Replacing the row clears the selection, so both buttons are turned off.
				Change.setEnabled(false);
				Remove.setEnabled(false);
			}
			setCursor(BMStatics.DEFAULT_CURSOR);
		} else if (button == Remove) {
			// As with Change, a selected row is guaranteed here; list and vector drop the same
			// index, so the later rows shift together.
			int index = configs.getSelectedIndex();
			configs.remove(index);
			configurations.removeElementAt(index);
			Change.setEnabled(false);
			Remove.setEnabled(false);
		}
	}



	public void itemStateChanged (ItemEvent evt)
	{									/* 1 is select */
		// A deselect disables both buttons, so neither handler can run without a selection.
		boolean state = evt.getStateChange() == ItemEvent.SELECTED;
		Change.setEnabled(state);
		Remove.setEnabled(state);
	}

}



/**
 * Edits one Configuration. Given null, it fills the fields with placeholder defaults; otherwise it
 * fills them with the values of C. Nothing is shown until getConfiguration, and config is set only
 * when OK accepts the form.
 */
class EditConfig extends Dialog implements ActionListener, ItemListener {

	/**
	 * Used only by OK for a new site, to check the name against the sites already listed.
	 */
	private EditConfigWin owner;

	/**
	 * True only when built through the two-argument constructor; it turns on the duplicate-name
	 * check.
	 */
	boolean newSite;
	/**
	 * Parallel vectors: element i of fieldNames is a title shown in the list, and element i of
	 * dndFields is the DND field it maps to. The handlers find entries by title with
	 * fieldNames.indexOf rather than by list position.
	 */
	Vector fieldNames, dndFields;
	Button OK, Cancel, Add, Change, Remove;
	TextField configName, dndName, portNum, bmName, pmName;
	List fields;
	Checkbox useBulletins;
	/**
	 * Stays null unless OK builds it, which is how getConfiguration signals Cancel.
	 */
	Configuration config;

	EditConfig (EditConfigWin _owner, Frame parent, Configuration C)
	{
		super (parent, true);

		owner = _owner;
		newSite = false;
		setBackground (Color.white);

		setLayout (new GridBagLayout());
		Label s = new Label("BlitzMail Site Configuration Information:",
							Label.LEFT);
		GridBagConstraints constc = new GridBagConstraints();
		constc.gridx = 0;
		constc.gridwidth = 5;
		constc.insets = new Insets (1, 5, 2, 5);
		constc.anchor = GridBagConstraints.WEST;
		((GridBagLayout) getLayout()).setConstraints(s, constc);
		add(s);

		s = new Label("Configuration for: ", Label.LEFT);
		constc.gridx = 0;
		constc.gridy = 1;
		constc.gridwidth = 1;
		((GridBagLayout) getLayout()).setConstraints(s, constc);
		add(s);
		configName = new TextField((C == null) ?
						  "Default Configuration" : C.site, 35);
		constc.gridx = 1;
		constc.gridwidth = 4;
		constc.fill = GridBagConstraints.HORIZONTAL;
		((GridBagLayout) getLayout()).setConstraints(configName, constc);
		add(configName);

		s = new Label("DND server name: ", Label.LEFT);
		constc.gridx = 0;
		constc.gridy = 2;
		constc.gridwidth = 1;
		constc.fill = GridBagConstraints.NONE;
		((GridBagLayout) getLayout()).setConstraints(s, constc);
		add(s);
		dndName = new TextField ((C == null) ?
							"dnd.domain.com" : C.dndServer, 15);
		constc.gridx = 1;
		constc.gridwidth = 2;
		constc.fill = GridBagConstraints.HORIZONTAL;
		((GridBagLayout) getLayout()).setConstraints(dndName, constc);
		add(dndName);
		s = new Label("Port: ", Label.CENTER);
		constc.gridx = 3;
		constc.gridwidth = 1;
		constc.anchor = GridBagConstraints.CENTER;
		constc.fill = GridBagConstraints.NONE;
		((GridBagLayout) getLayout()).setConstraints(s, constc);
		add(s);
		portNum = new TextField ((C == null) ? "902" : C.dndPort, 7);
		constc.gridx = 4;
		constc.anchor = GridBagConstraints.WEST;
		constc.fill = GridBagConstraints.HORIZONTAL;
		((GridBagLayout) getLayout()).setConstraints(portNum, constc);
		add(portNum);

		s = new Label ("DND fields to look up: ", Label.LEFT);
		constc.gridx = 0;
		constc.gridy = 3;
		((GridBagLayout) getLayout()).setConstraints(s, constc);
		add(s);
		fields = new List(6);

		fieldNames = new Vector(5);
		dndFields = new Vector(5);
		// Copies the arrays pairwise by index; C.dndFields is read with the same index, so it must
		// be at least as long as C.fieldNames.
		if (C != null) {
			for (int n = 0; n < C.fieldNames.length; n++) {
				fieldNames.addElement(C.fieldNames[n]);
				dndFields.addElement(C.dndFields[n]);
				fields.add(C.fieldNames[n]);
			}
		}
		constc.gridx = 1;
		constc.gridwidth = 3;
		// Spans rows 3 to 6, so the host-name rows start at 7; the button panel beside it takes
		// the same height.
		constc.gridheight = 4;
		constc.fill = GridBagConstraints.BOTH;
		((GridBagLayout) getLayout()).setConstraints(fields, constc);
		add(fields);

		Panel panel = new Panel (new GridBagLayout());
		constc.gridx = 4;
		constc.gridwidth = 1;
		((GridBagLayout) getLayout()).setConstraints(panel, constc);
		add(panel);
		
		Add = new Button("Add");
		constc.gridx = 0;
		// RELATIVE places each button just below the one added before it in column 0, stacking
		// Add, Change and Remove.
		constc.gridy = GridBagConstraints.RELATIVE;
		constc.gridheight = 1;
		constc.insets = new Insets (7, 6, 8, 6);
		constc.anchor = GridBagConstraints.CENTER;
		constc.fill = GridBagConstraints.HORIZONTAL;
		((GridBagLayout) panel.getLayout()).setConstraints(Add, constc);
		panel.add(Add);
		Change = new Button ("Change");
		((GridBagLayout) panel.getLayout()).setConstraints(Change, constc);
		panel.add(Change);
		Change.setEnabled(false);
		Remove = new Button ("Remove");
		((GridBagLayout) panel.getLayout()).setConstraints(Remove, constc);
		panel.add(Remove);
		Remove.setEnabled(false);

		s = new Label("BlitzMail host name: ", Label.LEFT);
		constc.gridx = 0;
		constc.gridy = 7;
		constc.insets = new Insets (1, 5, 2, 5);
		constc.anchor = GridBagConstraints.WEST;
		constc.fill = GridBagConstraints.NONE;
		((GridBagLayout) getLayout()).setConstraints(s, constc);
		add(s);
		bmName = new TextField((C == null) ? "Blitz" : C.bmHostName);
		constc.gridx = 1;
		constc.gridwidth = 2;
		constc.fill = GridBagConstraints.HORIZONTAL;
		((GridBagLayout) getLayout()).setConstraints(bmName, constc);
		add(bmName);

		s = new Label("Paper mail host name: ", Label.LEFT);
		constc.gridx = 0;
		constc.gridy = 8;
		constc.gridwidth = 1;
		constc.fill = GridBagConstraints.NONE;
		((GridBagLayout) getLayout()).setConstraints(s, constc);
		add(s);
		// A configuration without a paper mail host shows an empty field, and OK then stores the
		// empty string rather than null.
		pmName = new TextField
				((C == null || C.pmHostName == null) ?
				 			"" : C.pmHostName);
		constc.gridx = 1;
		constc.gridwidth = 2;
		constc.fill = GridBagConstraints.HORIZONTAL;
		((GridBagLayout) getLayout()).setConstraints(pmName, constc);
		add(pmName);

		useBulletins = new Checkbox("Enable BlitzMail Bulletins",
							((C != null) ? C.enableBulletins : false));
		constc.gridx = 0;
		constc.gridy = 9;
		constc.fill = GridBagConstraints.NONE;
		((GridBagLayout) getLayout()).setConstraints(useBulletins, constc);
		add(useBulletins);

		OK = new Button("OK");
		constc.gridx = 4;
		constc.gridy = 10;
		constc.gridwidth = 1;
		constc.insets = new Insets (1, 5, 5, 7);
		((GridBagLayout) getLayout()).setConstraints(OK, constc);
		add(OK);
		Cancel = new Button("Cancel");
		constc.gridx = 3;
		((GridBagLayout) getLayout()).setConstraints(Cancel, constc);
		add(Cancel);

		OK.addActionListener(this);
		Cancel.addActionListener(this);
		Add.addActionListener(this);
		Change.addActionListener(this);
		Remove.addActionListener(this);
		fields.addItemListener(this);
		setTitle("Edit Configuration");
		boolean	motif = ToolBar.isMotif;
		setResizable(motif);
		pack();
		if (motif)
			addComponentListener(new Freezer(getSize()));
	}

	/**
	 * The three-argument constructor does not show the dialog, so newSite is set before the user
	 * can press OK.
	 */
	EditConfig(EditConfigWin _owner, Frame parent)
		{ this(_owner, parent, null); newSite = true; }



	/**
	 * Shows the modal dialog and blocks until a button hides it, then returns the configuration OK
	 * built, or null.
	 */
	public Configuration getConfiguration ()
	{
		setVisible(true);
		return config;
	}



	public void actionPerformed (ActionEvent evt)
	{
		Button button = (Button) evt.getSource();
		// Read for every button but used only by OK.
		String name = configName.getText();
		if (button == OK) {
			if (newSite) {
				// Only new sites are checked: an exact match with a listed name beeps and leaves
				// the dialog open. Changing an existing site skips this check.
				String currentConfigs[] = owner.configs.getItems();
				for (int i = 0; i < currentConfigs.length; i++)
					if (name.equals(currentConfigs[i])) {
						getToolkit().beep();
						return;
					}
			}
			// Copies the vectors to arrays in their own order, which keeps each title paired with
			// its DND field by index.
			String fNames[] = new String[fieldNames.size()];
			fieldNames.copyInto(fNames);
			String DNDs[] = new String[dndFields.size()];
			dndFields.copyInto(DNDs);
			config = new Configuration (name, dndName.getText(),
										portNum.getText(), bmName.getText(),
										pmName.getText(),
										useBulletins.getState(), fNames, DNDs);
			setVisible(false);
			dispose();
			return;
		}
		if (button == Add) {
			// The constructor shows the modal field dialog and returns only after it is hidden, so
			// fName and Dfield are settled here; fName is null on Cancel.
			EditDNDField EF = new EditDNDField
						(this, (Frame)super.getParent(), "", "");
			String newName = EF.fName;
			if (newName != null) {
				fieldNames.addElement(newName);
				dndFields.addElement(EF.Dfield);
				fields.add(newName);
			}
			EF.dispose();
		} else if (button == Change) {
			String currentName = fields.getSelectedItem();
			// Located by title, not by list position; if titles repeat, this finds the first.
			int index = fieldNames.indexOf(currentName);
			EditDNDField EF = new EditDNDField
						(this, (Frame)getParent(), currentName,
						 (String) dndFields.elementAt(index));
			String newName = EF.fName;
			if (newName != null) {
				// Removing and then inserting at index keeps the pair in the vectors' old slot,
				// while the list widget drops the old title and appends the new one at its end.
				fieldNames.removeElementAt(index);
				dndFields.removeElementAt(index);
				fields.remove(currentName);
				fieldNames.insertElementAt(newName, index);
				dndFields.insertElementAt(EF.Dfield, index);
				fields.add(newName);
			}
			EF.dispose();
			Change.setEnabled(false);
			Remove.setEnabled(false);
		} else if (button == Remove) {
			String currentName = fields.getSelectedItem();
			int index = fieldNames.indexOf(currentName);
			fieldNames.removeElementAt(index);
			dndFields.removeElementAt(index);
			fields.remove(currentName);
			Change.setEnabled(false);
			Remove.setEnabled(false);
		} else {
			setVisible(false);
			dispose();
		}
	}



	public void itemStateChanged (ItemEvent evt)
	{									/* 1 is select */
		boolean state = evt.getStateChange() == ItemEvent.SELECTED;
		Change.setEnabled(state);
		Remove.setEnabled(state);
	}



	/**
	 * Modal prompt for one field title and its DND name, shown by its own constructor; the caller
	 * reads the public fields after the constructor returns and then disposes it.
	 */
	static class EditDNDField extends Dialog implements ActionListener {

		private EditConfig owner;
		private Button OK;
		private TextField fieldName, DNDfield;

		/**
		 * Both are set by OK; Cancel leaves them null, and an OK refused for an empty field clears
		 * them again.
		 */
		public String fName, Dfield;

		EditDNDField (EditConfig _owner, Frame parent,
							String name, String DND)
		{
			super (parent, true);
			owner = _owner;
			setLayout(new GridBagLayout());
			Label s = new Label ("Field Title: ");
			GridBagConstraints constc = new GridBagConstraints();
			constc.gridx = 0;
			constc.gridy = 0;
			constc.insets = new Insets (1, 5, 2, 5);
			constc.anchor = GridBagConstraints.WEST;
			((GridBagLayout) getLayout()).setConstraints(s, constc);
			add(s);
			fieldName = new TextField (name, 20);
			constc.gridx = 1;
			constc.gridwidth = 3;
			constc.fill = GridBagConstraints.HORIZONTAL;
			((GridBagLayout) getLayout()).setConstraints(fieldName, constc);
			add(fieldName);
			s = new Label ("Field name in DND: ");
			constc.gridx = 0;
			constc.gridy = 1;
			constc.gridwidth = 2;
			((GridBagLayout) getLayout()).setConstraints(s, constc);
			add(s);
			DNDfield = new TextField (DND, 15);
			constc.gridx = 2;
			constc.fill = GridBagConstraints.HORIZONTAL;
			((GridBagLayout) getLayout()).setConstraints(DNDfield, constc);
			add(DNDfield);
			OK = new Button("OK");
			constc.gridx = 2;
			constc.gridy = 2;
			constc.gridwidth = 1;
			((GridBagLayout) getLayout()).setConstraints(OK, constc);
			add(OK);
			Button Cancel = new Button ("Cancel");
			constc.gridx = 3;
			((GridBagLayout) getLayout()).setConstraints(Cancel, constc);
			add (Cancel);
			OK.addActionListener(this);
			Cancel.addActionListener(this);
			setTitle("Edit DND Field Name");
			boolean	motif = ToolBar.isMotif;
			setResizable(motif);
			pack();
			if (motif)
				addComponentListener(new Freezer(getSize()));
			setVisible(true);
		}



		/**
		 * OK with either text empty clears both results, beeps and keeps the dialog open. Any
		 * other case hides it, which returns control to the caller of the constructor.
		 */
		public void actionPerformed (ActionEvent evt)
		{
			if (evt.getSource() == OK) {
				fName = fieldName.getText();
				Dfield = DNDfield.getText();
				if (fName.length() == 0 || Dfield.length() == 0) {
					fName = Dfield = null;
					getToolkit().beep();
					return;
				}
			}
			setVisible(false);
		}
	}

}
