/*
 * Builds and drives a Swing form where each row names one extended person data field of the
 * current organisation, marks it optional or mandatory, and has buttons to reorder it, open its
 * choice dialog or delete it. Three parallel model arrays (labels, statusIds, editableFlags) hold
 * the row values, and seven parallel component arrays hold the widgets. readRows copies widget
 * state into the model and refreshRows copies the model back, so each action that reshapes rows
 * reads first, changes the model, then refreshes. loadData orders the controller's entries by
 * their sort value; saveData registers new labels as types and writes the reordered field list
 * back.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import welroren.user.bo.OrgPersonData;
import welroren.user.bo.PersonDataType;

/**
Graphical User Interface for the definition of extended person data fields.
 */

public class OrgPersonDataPanel extends BottomButtonsLayout
{
	/** List of all possible person data objects */
	private PersonDataType[] personDataTypes;
	/** List of types in use */
	private Integer[] usedTypeIds;
	/** List of used person data objects and their sorting */
	private OrgPersonData[] orgPersonData;
	/** List of labels */
	private String[] labels = StringUtil.EMPTY_STRINGS;
	/** List of option types */
	private int[] statusIds = new int[0];
	/** List of editable status */
	private boolean[] editableFlags = new boolean[0];
	/** Internal action handler */
	private ButtonListener actionHandler;
	/** Number of rows */
	private int rowCount;
	
	//Graphical elements
	ImageLabel arrowIcon = new ImageLabel();
	JLabel titleLabel = new JLabel();
	JLabel hintLabel = new JLabel();
	JLabel headerLabel = new JLabel();
	/**
	 * Row widget arrays indexed by row; onResize sizes them to exactly rowCount, addRow grows
	 * them, and after a deletion their length can exceed rowCount, so loops must stop at rowCount,
	 * not length.
	 */
	JTextField[] nameFields;
	JRadioButton[] optionButtons, mandatoryButtons;
	IconButton[] upButtons, downButtons, choiceButtons, deleteButtons;
	JPanel fieldPanel = new JPanel();
	/**
	 * refreshRows removes and re-adds fieldPanel to this pane's viewport after the panel's
	 * preferred height changes.
	 */
	JScrollPane scrollPane = new JScrollPane(fieldPanel);
	IconButton hiddenButton = new IconButton();
	IconButton saveButton = new IconButton();
	IconButton newFieldButton = new IconButton();
	
	
	@Override
	public void onOpen()
	{
		super.onOpen();

		// With a null layout every component is placed by setBounds in absolute pixels, here and
		// in createRow.
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(630, 507);

		add(arrowIcon);
		arrowIcon.setBounds(0, 36, 13, 11);

		// Set titel
		titleLabel.setText("Erhobene Nutzerdaten zum Mandanten");
		titleLabel.setForeground(Color.black);
		titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		titleLabel.setBounds(15, 30, 500, 24);
		add(titleLabel);

		// Column captions sit over the per-row controls placed from x 458 to 584; onResize re-adds
		// this label after each removeAll of fieldPanel.
		headerLabel.setText("Option  Pflicht   Sort   Wahl   Del");
		headerLabel.setForeground(Color.black);
		headerLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
		headerLabel.setBounds(445, 8, 155, 16);

		fieldPanel.setBackground(Color.white);
		fieldPanel.setPreferredSize(new Dimension(610, 300));
		fieldPanel.setLayout(null);
		fieldPanel.add(headerLabel);

		scrollPane.setBounds(0, 60, 630, 400);
		add(scrollPane);

        saveButton.setText("speichern");
        saveButton.setActionCommand("Speichern");
		saveButton.setContentAreaFilled(true);
		saveButton.setOpaque(true);
		saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		saveButton.setBounds(536, 467, 74, 18);
		add(saveButton);

        newFieldButton.setText("neues Feld");
        newFieldButton.setActionCommand("neues Feld");
		newFieldButton.setContentAreaFilled(true);
		newFieldButton.setOpaque(true);
		newFieldButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		newFieldButton.setBounds(200, 467, 74, 18);
		add(newFieldButton);

		// The icon and button image keys are resource paths resolved through the resources of the
		// process manager's client.
		arrowIcon.setIconResolver(this.getProcessMgr().getSecPkiClient().getResources());
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");
        
        saveButton.setResolver(this.getProcessMgr().getSecPkiClient().getResources());
        saveButton.setIconKey("gfx/b_speichern_off.gif");
        saveButton.setRolloverKey("gfx/b_speichern_on.gif");
        
        newFieldButton.setResolver(this.getProcessMgr().getSecPkiClient().getResources());
        newFieldButton.setIconKey("gfx/b_newfield_off.gif");
        newFieldButton.setRolloverKey("gfx/b_newfield_on.gif");
        
		// One listener instance serves save, new field and every row control; createRow attaches
		// this field, so onOpen must run before onResize builds any rows.
		actionHandler = new ButtonListener();
		
		saveButton.addActionListener(actionHandler);
		newFieldButton.addActionListener(actionHandler);
	}

	
	/** Aktualisiert Mandantinformationen im Titel */
	
	@Override
	public void onShow()
	{
		// Clearing nameFields makes the following onResize reload from the controller instead of
		// keeping the values currently in the form.
		titleLabel.setText("Erhobene Nutzerdaten zum Mandanten '"+getController().getOrg().getName()+"': ");
		nameFields = null;
        onResize();
	}
	
	
	/**
	 * Rebuilds every row widget from scratch: arrays sized to rowCount, panel cleared, header
	 * re-added, rows created, then refreshRows fills in values. The panel height is 30 px per row
	 * plus 30 for the header, so 5 rows give 180.
	 */
	@Override
	public void onResize()
	{
		// Data is reloaded when the panel is shown; on a resize the current form values are kept
		// and all rows are rebuilt.
		if (null == nameFields)
			loadData();
		else
			readRows();
		// init gui
		Cursor sign = this.getCursor();
		// The wait cursor stays on while the rows are rebuilt; the cursor saved just before is
		// restored at the end.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		nameFields    = new JTextField[rowCount];
		upButtons     = new IconButton[rowCount];
		downButtons   = new IconButton[rowCount];
		choiceButtons = new IconButton[rowCount];
		deleteButtons = new IconButton[rowCount];
		optionButtons = new JRadioButton[rowCount];
		mandatoryButtons = new JRadioButton[rowCount];

		fieldPanel.setPreferredSize(new Dimension(610, 30*rowCount+30));
		fieldPanel.setLayout(null);
		fieldPanel.removeAll();
		fieldPanel.add(headerLabel);
		
		// Create rows
		for (int i=0; i<rowCount; i++)
			createRow(i);
		refreshRows();

		saveButton.requestFocus();
		
		this.setCursor(sign);
	}

	
	/** Creates one additional row with index rowCount */
	
	private final void addRow()
	{
		// Enlargement of arrays if necessary
		if (nameFields.length < rowCount+1)
		{
			// Capacity grows to 2*rowCount+1 only when the arrays are full: 0 rows give 1 slot, 3
			// rows give 7, so repeated additions do not copy each time.
			JTextField[] tempFields = new JTextField[2*rowCount+1];
			IconButton[] tempUpButtons = new IconButton[2*rowCount+1];
			IconButton[] tempDownButtons = new IconButton[2*rowCount+1];
			IconButton[] tempChoiceButtons = new IconButton[2*rowCount+1];
			IconButton[] tempDeleteButtons = new IconButton[2*rowCount+1];
			JRadioButton[] tempOptionButtons = new JRadioButton[2*rowCount+1];
			JRadioButton[] tempMandatoryButtons = new JRadioButton[2*rowCount+1];
			System.arraycopy(nameFields, 0, tempFields, 0, rowCount);
			System.arraycopy(upButtons, 0, tempUpButtons, 0, rowCount);
			System.arraycopy(downButtons, 0, tempDownButtons, 0, rowCount);
			System.arraycopy(choiceButtons, 0, tempChoiceButtons, 0, rowCount);
			System.arraycopy(deleteButtons, 0, tempDeleteButtons, 0, rowCount);
			System.arraycopy(optionButtons, 0, tempOptionButtons, 0, rowCount);
			System.arraycopy(mandatoryButtons, 0, tempMandatoryButtons, 0, rowCount);

			nameFields    = tempFields;
			upButtons     = tempUpButtons;
			downButtons   = tempDownButtons;
			choiceButtons = tempChoiceButtons;
			deleteButtons = tempDeleteButtons;
			optionButtons = tempOptionButtons;
			mandatoryButtons = tempMandatoryButtons;
		}
		
		// Create rows
		createRow(rowCount);
		// rowCount rises only after the new row's widgets exist; refreshRows then reads
		// labels[rowCount-1], so addField must have grown the model arrays first, and the previous
		// last row's down button becomes visible.
		rowCount++;
		refreshRows();
	}
	
	
	/** Creates one row with the index i */
	
	private final void createRow(int i)
	{
		// Text field
		nameFields[i] = new JTextField();
		nameFields[i].setHorizontalAlignment(JTextField.LEFT);
		nameFields[i].setForeground(Color.black);
		nameFields[i].setFont(new Font("Dialog", Font.PLAIN, 12));
		// Rows are 30 px apart beneath the header at y 30, so row 2 sits at y 90; the icon buttons
		// are one pixel lower.
		nameFields[i].setBounds(4, 30+30*i, 450, 20);
		this.fieldPanel.add(nameFields[i]);

		// Option
		optionButtons[i] = new JRadioButton("o");
		// The option and mandatory radio buttons share no button group; the listener clears the
		// other one on each click, and readRows maps option to status 1, mandatory to 2 and
		// neither to 0.
		optionButtons[i].setBounds(458, 30+30*i, 20, 20);
		optionButtons[i].addActionListener(actionHandler);
		this.fieldPanel.add(optionButtons[i]);

		// Mandatory
		mandatoryButtons[i] = new JRadioButton("m");
		mandatoryButtons[i].setBounds(482, 30+30*i, 20, 20);
		mandatoryButtons[i].addActionListener(actionHandler);
		this.fieldPanel.add(mandatoryButtons[i]);
		
		// Up button
		upButtons[i] = new IconButton();
		upButtons[i].setText("up");
		upButtons[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		upButtons[i].setBounds(508, 31+30*i, 20, 20);
		upButtons[i].addActionListener(actionHandler);
		upButtons[i].setResolver(this.getProcessMgr().getSecPkiClient().getResources());
		upButtons[i].setIconKey("gfx/b_up_off.gif");
		upButtons[i].setRolloverKey("gfx/b_up_on.gif");
		this.fieldPanel.add(upButtons[i]);
		
		// Down button
		downButtons[i] = new IconButton();
		downButtons[i].setText("down");
		downButtons[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		downButtons[i].setBounds(532, 31+30*i, 20, 20);
		downButtons[i].addActionListener(actionHandler);
		downButtons[i].setResolver(this.getProcessMgr().getSecPkiClient().getResources());
		downButtons[i].setIconKey("gfx/b_down_off.gif");
		downButtons[i].setRolloverKey("gfx/b_down_on.gif");
		this.fieldPanel.add(downButtons[i]);

		// Choice button
		choiceButtons[i] = new IconButton();
		choiceButtons[i].setText("opt");
		choiceButtons[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		choiceButtons[i].setBounds(558, 31+30*i, 18, 18);
		choiceButtons[i].addActionListener(actionHandler);
		choiceButtons[i].setResolver(this.getProcessMgr().getSecPkiClient().getResources());
		choiceButtons[i].setIconKey("gfx/b_this_off.gif");
		choiceButtons[i].setRolloverKey("gfx/b_this_on.gif");
		this.fieldPanel.add(choiceButtons[i]);

		// Delete button
		deleteButtons[i] = new IconButton();
		deleteButtons[i].setText("del");
		deleteButtons[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		deleteButtons[i].setBounds(584, 31+30*i, 18, 18);
		deleteButtons[i].addActionListener(actionHandler);
		deleteButtons[i].setResolver(this.getProcessMgr().getSecPkiClient().getResources());
		deleteButtons[i].setIconKey("gfx/b_del_off.gif");
		deleteButtons[i].setRolloverKey("gfx/b_del_on.gif");
		this.fieldPanel.add(deleteButtons[i]);
	}
	
	
	/** Refresh all fields according to the variable*/
	
	private final void refreshRows()
	{
		for (int i=0; i<rowCount; i++)
		{
			// Only rows 0 to rowCount-1 are updated; locked rows get a read-only name and no
			// delete button, the first row hides its up button and the last its down button, which
			// keeps moveUp and moveDown inside the array bounds.
			nameFields[i].setText(labels[i]);
			nameFields[i].setEditable(this.editableFlags[i]);
			optionButtons[i].setSelected(1 == statusIds[i]);
			mandatoryButtons[i].setSelected(2 == statusIds[i]);
			upButtons[i].setVisible(i > 0);
			downButtons[i].setVisible(i < rowCount-1);
			deleteButtons[i].setVisible(this.editableFlags[i]);
		}
		fieldPanel.setPreferredSize(new Dimension(610, 30*rowCount+30));
		// Re-adding fieldPanel to the viewport makes the scroll pane lay out again with the new
		// preferred height.
		scrollPane.getViewport().removeAll();
		scrollPane.getViewport().add(fieldPanel);
	}
	
	
	/** Reads data from the user bean */
	
	public void loadData()
	{
		// Read data
		this.personDataTypes = this.getController().getPersonDataTypes();
		// usedTypeIds is only read by isChangeable, to lock rows whose type is already in use.
		this.usedTypeIds = this.getController().getUsedPersonDataTypeIds();
		this.orgPersonData = this.getController().getOrgPersonDataFields();
		
		// Not initialized
		rowCount = null == this.orgPersonData ? 0 : this.orgPersonData.length;
		this.labels = new String[rowCount];
		this.statusIds = new int[rowCount];
		this.editableFlags = new boolean[rowCount];
		
		// Read and dereference in correct order
		for (int i=0; i<rowCount; i++)
		{
			OrgPersonData entry = this.orgPersonData[i];
			// Each entry goes to the slot given by its sort value, not its array position: sorts
			// 2, 0, 1 fill labels[2], labels[0], labels[1]. A sort value not below rowCount is
			// logged and skipped, and any slot no entry reaches keeps a null label, status 0 and
			// editable false.
			int sort = entry.getSort().intValue();
			if (sort < rowCount)
			{
				Long typeId = entry.getPersonDataTypeId();
				// findDescription logs and returns null when the type id is not among
				// personDataTypes.
				labels[sort] = this.findDescription(typeId);
				this.statusIds[sort] = entry.getPersonDataStatusId().intValue();
				// isChangeable locks fixed types and types already in use, which makes their names
				// read-only and hides their delete buttons.
				this.editableFlags[sort] = this.isChangeable(typeId);
			}
			else
				Logger.logInfo("Database corrupt : Sorting reference is "+sort
				+" with no more than "+rowCount+"elements present.");
		}
	}
	
	
	/** Read data from the form and write it in the user bean */
	
	public void saveData()
	{
		// Order matters: syncOrgData reloads the types from the controller and resolves each label
		// to an id by description, so labels without a type must first be added by addMissingTypes
		// and passed on through adaptPersonDataTypes.
		this.readRows();
		this.addMissingTypes();
		this.getController().adaptPersonDataTypes(this.personDataTypes);
		this.syncOrgData();
		this.getController().saveOrgPersonDataFields(this.orgPersonData);
	}

	/** Insert all strings from labels that are not in personDataTypes */

	private final void addMissingTypes()
	{
		// Init
		boolean[] flags = new boolean[rowCount];
		// flags[j] turns true when row j's label equals some type description, compared ignoring
		// case.
		for (int i=0; i<rowCount; i++)
			flags[i] = false;
		// Go through types
		int count = null == this.personDataTypes ? 0 : this.personDataTypes.length;
		for (int i=0; i<count; i++)
		{
			PersonDataType entry = this.personDataTypes[i];
			for (int j=0; j<rowCount; j++)
				if (entry.getDescription().equalsIgnoreCase(this.labels[j]))
					flags[j] = true;
		}
		// Add missed ones
		List<PersonDataType> addedElements = null;
		for (int i=0; i<rowCount; i++)
			if (!flags[i])
			{
				// The copy is made lazily on the first unmatched label, so personDataTypes stays
				// the same array when nothing is new. With types {A, B} and labels {a, C}, only C
				// is appended, giving A, B, C.
				if (null == addedElements)
					addedElements = this.copyDataTypes();
				// The new type gets only its description; nothing else is set here.
				PersonDataType nw = new PersonDataType();
				nw.setDescription(this.labels[i]);
				addedElements.add(nw);
			}
		// Write list of new data
		if (null != addedElements)
			this.personDataTypes = addedElements.toArray(new PersonDataType[0]);
	}

	/** Copy personal data types */
	
	private final List<PersonDataType> copyDataTypes()
	{
		// Wrapping Arrays.asList in an ArrayList gives a list that supports add and remove; null
		// yields an empty list.
		if (this.personDataTypes == null)
		    return new ArrayList<PersonDataType>();
		return new ArrayList<PersonDataType>(Arrays.asList(this.personDataTypes));
	}

	
	/** Sync orgData to persons data from the form */
	
	private final void syncOrgData()
	{
		// Collect changes in original array
		this.personDataTypes = this.getController().getPersonDataTypes();
		// Existing entries are reused by position: entry i takes the type id of labels[i], its
		// status and sort i, so stored sort values become 0 to rowCount-1 in row order.
		int count = null == this.orgPersonData ? 0 : this.orgPersonData.length;
		for (int i=0; i<count; i++)
		{
			if (i < rowCount)
			{
				OrgPersonData entry = this.orgPersonData[i];
				// showMessage returns the id of the first type whose description equals the label
				// ignoring case, or null if none matches.
				entry.setPersonDataTypeId(this.showMessage(labels[i]));
				entry.setPersonDataStatusId((long) this.statusIds[i]);
				entry.setSort((long) i);
			}
		}
		
		// Remove Elements
		List<OrgPersonData> addedElements = null;
		// Surplus entries are removed from the end backwards so earlier indices don't shift: count
		// 5 and rowCount 3 remove index 4, then 3. At most one of this loop and the next runs.
		for (int i=count-1; i>=rowCount; i--)
		{	if (null == addedElements)
				addedElements = this.copyOrgData();
			addedElements.remove(i);
		}
		// Add new Elements
		for (int i=count; i<rowCount; i++)
		{
			// Rows beyond the existing entries get new OrgPersonData objects carrying id, status
			// and sort.
			if (null == addedElements)
				addedElements = this.copyOrgData();
			OrgPersonData nw = new OrgPersonData();
			nw.setPersonDataTypeId(this.showMessage(this.labels[i]));
			nw.setPersonDataStatusId((long) this.statusIds[i]);
			nw.setSort((long) i);
			addedElements.add(nw);
		}
		// Write changed list
		if (null != addedElements)
			this.orgPersonData = addedElements.toArray(new OrgPersonData[0]);
	}

	
	/** Copies orgPersonData*/
	
	private final List<OrgPersonData> copyOrgData()
	{
		// Same lazy, mutable copy as copyDataTypes, applied to the field entries.
		if (this.orgPersonData == null)
			return new ArrayList<OrgPersonData>();
		return new ArrayList<OrgPersonData>(Arrays.asList(this.orgPersonData));
	}
	
	
	/**
	 * Checks that all field names are filled in and distinct.
	 * @return boolean
	 */
	
	@Override
	public boolean isNextEnabled()
	{
		// Check consistency of form
		for (int i=0; i<rowCount; i++)
		{
			// Reads the text fields directly. A field equal to the empty string fails, and names
			// are compared ignoring case, so "Name" and "name" count as duplicates; the first
			// problem found shows a dialog and returns false.
			String name = this.nameFields[i].getText();
			if (name.equalsIgnoreCase(""))
			{
				new MessageDialog((Frame) this.getWindow(),
				"Eigenschaftsfelder dürfen nicht leer bleiben.").setVisible(true);
				return false;
			}
			// All other need to be different
			for (int j=i+1; j<rowCount; j++)
				if (name.equalsIgnoreCase(this.nameFields[j].getText()))
				{
					new MessageDialog((Frame) this.getWindow(),
					"Eigenschaftsfelder müssen verschieden sein.").setVisible(true);
					return false;
				}
		}
		return true;
	}


	/** Choice dialog */
	
	private final void openChoice(int i)
	{
		// Saving before selecting passes any new label to the controller as a type before it is
		// looked up by name for the "PersonDataChoice" dialog; if validation fails nothing is
		// saved or shown.
		if (this.isNextEnabled())
		{
			this.saveData();
			this.getController().selectPersonDataType(this.labels[i]);
			this.getController().display("PersonDataChoice");
		}
	}
	

	/** Deletes row i */
	
	private final void deleteRow(int i)
	{
		// Read current
		this.readRows();
		// Shift following rows up
		rowCount--;
		// Rows after i move up one slot: deleting row 1 of 4 leaves rowCount 3, with old rows 2
		// and 3 in slots 1 and 2. The model arrays keep their length.
		for (int j=i; j<rowCount; j++)
		{
			labels[j] = labels[j+1];
			statusIds[j] = statusIds[j+1];
			editableFlags[j] = editableFlags[j+1];
		}
		// Remove last
		this.fieldPanel.remove(nameFields[rowCount]);
		this.fieldPanel.remove(optionButtons[rowCount]);
		this.fieldPanel.remove(mandatoryButtons[rowCount]);
		this.fieldPanel.remove(upButtons[rowCount]);
		this.fieldPanel.remove(downButtons[rowCount]);
		this.fieldPanel.remove(choiceButtons[rowCount]);
		this.fieldPanel.remove(deleteButtons[rowCount]);
		// Display
		this.refreshRows();
	}
	
	
	/** Add a new field */
	
	private final void addField()
	{
		this.readRows();
		// readRows runs first so current edits survive. The model arrays grow to 2*rowCount+1 when
		// full, mirroring addRow, because refreshRows reads index rowCount right after addRow
		// increments it.
		if (rowCount >= labels.length)
		{
			String[] tempLabels = new String[2*rowCount+1];
			System.arraycopy(labels, 0, tempLabels, 0, rowCount);
			labels = tempLabels;
			int[] tempStatus = new int[2*rowCount+1];
			System.arraycopy(statusIds, 0, tempStatus, 0, rowCount);
			statusIds = tempStatus;
			boolean[] tempEditable = new boolean[2*rowCount+1];
			System.arraycopy(editableFlags, 0, tempEditable, 0, rowCount);
			editableFlags = tempEditable;
		}
		// New rows are editable, so their name can be typed and their delete button shows.
		this.editableFlags[rowCount] = true;
		this.addRow();
	}

	
	/** Save fields and return to main menu */
	
	private final void saveAndReturn()
	{
		// Nothing is saved and the view stays if validation fails; otherwise the data is saved and
		// "MandantMenu" is displayed.
		if (this.isNextEnabled())
		{
			this.saveData();
			this.getController().display("MandantMenu");
		}
	}

	
	/** Read values from the form */
	
	private final void readRows()
	{
		// Trims leading and trailing spaces and writes the trimmed text back into the field; the
		// option button takes precedence over mandatory when setting the status.
		for (int i=0; i<rowCount; i++)
		{
			String name = trimSpaces(nameFields[i].getText());
			labels[i] = name;
			nameFields[i].setText(name);
			statusIds[i] = optionButtons[i].isSelected() ? 1
			: (mandatoryButtons[i].isSelected() ? 2 : 0);
		}
	}
	
	
	/** Search the id of a description in personDataTypes */
	
	private final Long showMessage(String name)
	{
		// Matching is case-insensitive and the first hit wins; with null or no types the result is
		// null.
		int count = null == this.personDataTypes ? 0 : this.personDataTypes.length;
		for (int i=0; i<count; i++)
		{
			PersonDataType bean = this.personDataTypes[i];
			if (bean.getDescription().equalsIgnoreCase(name))
				return bean.getId();
		}
		return null;
	}
	
	
	/** Resolve personDataTypeId to a description in personDataTypes */
	
	private final String findDescription(Long l)
	{
		// Ids are compared through intValue on both sides.
		int i = l.intValue();
		int count = null == this.personDataTypes ? 0 : this.personDataTypes.length;
		for (int j=0; j<count; j++)
		{
			PersonDataType bean = this.personDataTypes[j];
			if (bean.getId().intValue() == i)
				return bean.getDescription();
		}
		Logger.logInfo("Database corrupt : Extended Personal Data Type with "+i
		+" is referenced but does not exist.");
		return null;
	}
	
	
	/** Check whether an entry is changeable */
	
	private final boolean isChangeable(Long l)
	{
		// Returns false when the matching type has fixedType TRUE or the id appears in
		// usedTypeIds; an id found in neither, or with both lists null, gives true.
		int i = l.intValue();
		// Is it a fixed type?
		int count = null == this.personDataTypes ? 0 : this.personDataTypes.length;
		for (int j=0; j<count; j++)
		{
			PersonDataType bean = this.personDataTypes[j];
			if (bean.getId().intValue() == i)
			{
				Boolean fixed = bean.getFixedType();
				if (Boolean.TRUE.equals(fixed))
					return false;
			}
		}
		// Was it used before?
		count = null == this.usedTypeIds ? 0 : this.usedTypeIds.length;
		for (int j=0;j<count;j++)
			if (this.usedTypeIds[j].intValue() == i)
				return false;
		return true;
	}
	
	
	/** Take a row and move it upwards */
	
	private final void moveUp(int i)
	{
		// Swap entries
		this.readRows();
		// Swaps row i with row i-1 in all three model arrays; i is at least 1 because refreshRows
		// hides the first row's up button.
		String label = labels[i];
		int status = this.statusIds[i];
		boolean editable = this.editableFlags[i];
		labels[i] = labels[i-1];
		this.statusIds[i] = this.statusIds[i-1];
		this.editableFlags[i] = this.editableFlags[i-1];
		labels[i-1] = label;
		this.statusIds[i-1] = status;
		this.editableFlags[i-1] = editable;
		// Redisplay
		this.refreshRows();
	}
	
	
	/** Take a row and move it downwards*/
	
	private final void moveDown(int i)
	{
		// Moving row i down equals moving row i+1 up; the last row's down button is hidden, so i+1
		// stays below rowCount.
		this.moveUp(i+1);
	}

	
	/** Retrieve the process manager */
	
	public AdminDialogFactory getController()
	{
		// The cast throws ClassCastException if the process manager is not an AdminDialogFactory.
		return (AdminDialogFactory) super.getProcessMgr();
	}
	
	/** Internal listener */
	
	class ButtonListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Save and new-field events are matched first; row events are found by comparing the
			// source with each row's widgets by identity, up to rowCount.
			Object source = e.getSource();
			if (source == newFieldButton)
				addField();
			else if (source == saveButton)
				saveAndReturn();
			else
				for (int i=0; i<rowCount; i++)
					if (source == upButtons[i])
						moveUp(i);
					else if (source == downButtons[i])
						moveDown(i);
					else if (source == optionButtons[i])
						mandatoryButtons[i].setSelected(false);
					else if (source == mandatoryButtons[i])
						optionButtons[i].setSelected(false);
					else if (source == choiceButtons[i])
						openChoice(i);
					else if (source == deleteButtons[i])
						deleteRow(i);
		}
	}
	
	
	/** Trim any spaces in beginning or end */
	
	private static String trimSpaces(String name)
	{
				// Removes only space characters, not tabs or other whitespace, unlike String.trim:
				// "  Name " becomes "Name".
				String newName = name;
		while (newName.startsWith(" "))
			newName = newName.substring(1);
		while (newName.endsWith(" "))
			newName = newName.substring(0, newName.length()-1);
		return newName;
	}
}
