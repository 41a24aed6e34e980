/*
 * Collects the name, short name and optional LTA database ID for a new org and submits them
 * through the AdminDialogFactory acting as process manager. onOpen builds the fixed-position
 * layout once. onShow calls onResize, which refills the LTA list from the factory's filter names
 * with a blank entry selected. Save validates both text fields on the event thread; a SaveThread
 * then builds a fresh Org, passes it to loadOrgData, and on status 0 switches to the
 * "MandantSurvey" screen.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import welroren.bo.Org;

public class MandantNewDialog extends BottomButtonsLayout {

	private ImageLabel arrowIcon = new ImageLabel();

	private JLabel titleLabel = new JLabel();	
	private JLabel shortNameLabel = new JLabel();
	private JTextField shortNameField = new JTextField();
	private JLabel nameLabel = new JLabel();
	private JTextField nameField = new JTextField();
	private JLabel ltaLabel = new JLabel();
	private JComboBox<String> ltaComboBox = new JComboBox<>();
	private IconButton saveButton = new IconButton();
	/**
	 * Loaded in onResize. Saving does not check the choice against it, because the non-editable
	 * list offers only these names and the blank entry.
	 */
	private String[] filterNames;

	@Override
	public void onOpen() {
		super.onOpen(); 

		buildLayout();
	}	

	private final void buildLayout() {
		final Cursor cursorHand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		final Font fontPlain = new Font("Dialog", Font.PLAIN, 12);
		final Font fontBold = new Font("Dialog", Font.BOLD, 12);		
		
		ResourceJar resources = getProcessMgr().getSecPkiClient().getResources();
		
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(630, 507);

		add(this.arrowIcon);
		this.arrowIcon.setBounds(0, 36, 13, 11);
		
		this.titleLabel.setText("Einen neuen Mandanten anlegen:");
		add(this.titleLabel);
		this.titleLabel.setForeground(java.awt.Color.black);
		this.titleLabel.setFont(fontBold);
		this.titleLabel.setBounds(15, 30, 595, 24);

		this.shortNameLabel.setText("Kurzbezeichnung: ");
		add(this.shortNameLabel);
		this.shortNameLabel.setForeground(java.awt.Color.black);
		this.shortNameLabel.setFont(fontPlain);
		this.shortNameLabel.setBounds(15, 65, 120, 24);
		
		add(this.shortNameField);
		this.shortNameField.setFont(fontBold);
		this.shortNameField.setBounds(135, 65, 475, 24);
		
		this.nameLabel.setText("Name:");
		add(this.nameLabel);
		this.nameLabel.setForeground(java.awt.Color.black);
		this.nameLabel.setFont(fontPlain);
		this.nameLabel.setBounds(15, 95, 120, 24);

		add(this.nameField);
		this.nameField.setFont(fontPlain);
		this.nameField.setBounds(135, 95, 475, 24);

		String toolTip = "ID der Datenbankverbindung in der Propertiesdatei des SecPKI-Servers f\u00fcr das optionale, separate Langzeitarchiv gem\u00E4\u00DF BSI TR-ESOR.";
		this.ltaLabel.setText("LTA Datenbank ID:");
		add(this.ltaLabel);
		this.ltaLabel.setForeground(Color.black);
		this.ltaLabel.setFont(fontPlain);
		this.ltaLabel.setBounds(15, 125, 120, 24);
		this.ltaLabel.setToolTipText(toolTip);
		
		add(this.ltaComboBox);
		this.ltaComboBox.setFont(fontPlain);
		this.ltaComboBox.setBounds(135, 125, 475, 24);
		this.ltaComboBox.setToolTipText(toolTip);

		this.saveButton.setText("Speichern");
		this.saveButton.setCursor(cursorHand);
		add(this.saveButton);
		this.saveButton.setBounds(540, 467, 70, 24);
		this.saveButton.setResolver(resources);
		this.saveButton.setIconKey("gfx/b_speichern_off.gif");
		this.saveButton.setRolloverKey("gfx/b_speichern_on.gif");
		
		this.arrowIcon.setIconResolver(resources);
		this.arrowIcon.setNormalIconPath("gfx/pfeil.gif");
		
		// register listeners
		final SaveListener saveListener = new SaveListener();
		this.saveButton.addActionListener(saveListener);
	}	

	/**
	 * called when screen is shown.
	 */
	@Override
	public void onShow() {
		onResize();
		
		this.shortNameField.requestFocus();
	}

	/**
	 * Load data.
	 */
	@Override
	public void onResize() {
		final Cursor oldCursor = getCursor();
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.saveButton.setEnabled(false);
		getBackButton().setEnabled(false);
	
		this.ltaComboBox.removeAllItems();
		this.filterNames = getOrgDialog().getFilterNames();
		if (null != this.filterNames) {
			this.ltaComboBox.setModel(new DefaultComboBoxModel<String>(this.filterNames));
		}
		// Example: filter names {"A","B"} give "", "A", "B" with the blank entry selected; without
		// filter names only the blank entry is offered.
		this.ltaComboBox.insertItemAt("", 0);
		this.ltaComboBox.setSelectedIndex(0);

		this.saveButton.setEnabled(true);
		getBackButton().setEnabled(true);		
		this.setCursor(oldCursor);
	}
	
	public boolean validateInput() {

		// Stops at the first empty field, checking name before short name, the reverse of the edit
		// screen's order.
		if (!checkNotEmpty(this.nameField.getText(), "den Namen des Mandanten")) {
			return false;
		}

		if (!checkNotEmpty(this.shortNameField.getText(), "die Kurzbezeichnung des Mandanten")) {
			return false;
		}

		return true;
	}
	
	public AdminDialogFactory getOrgDialog() {
		return (AdminDialogFactory)super.getProcessMgr();
	}
	
	/**
	 * The event argument is unused; validation runs on the event thread before the save thread
	 * starts, so an empty field never reaches the factory.
	 */
	final void onSave(ActionEvent e) {
		
		if (validateInput()) {

			final SaveThread saveThread = new SaveThread();
			saveThread.start();
		}
		
	}	
	
	/**
	 * Runs off the event dispatch thread. The cursor and both buttons are set busy first and
	 * restored at the end whether or not the save succeeds.
	 */
	class SaveThread extends Thread {

		/**
		 * start method of Thread.
		 */
		@Override
		public void run() {
			final Cursor oldCursor = getCursor();
			MandantNewDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			MandantNewDialog.this.saveButton.setEnabled(false);
			getBackButton().setEnabled(false);

			final Org org = new Org();
			org.setName(MandantNewDialog.this.nameField.getText());
			org.setShortName(MandantNewDialog.this.shortNameField.getText());
			
			// The blank entry means no LTA ID and is stored as null.
			String shortName4 = (String) MandantNewDialog.this.ltaComboBox.getSelectedItem();
			if (null != shortName4 && shortName4.isEmpty()) {
				shortName4 = null;
			}
			org.setShortName4(shortName4);
			
			// Status 0 counts as success; a null response or another code keeps the screen with
			// its input so the user can retry.
			final ResetResponse stat = getOrgDialog().loadOrgData(org);
			if (null != stat && 0 == stat.getStatusCode()) {
				((AppController)getProcessMgr().getOwner()).setAdminOrgList((OrgListResponse) null);
				getOrgDialog().display("MandantSurvey");
			}
			
			MandantNewDialog.this.setCursor(oldCursor);
			MandantNewDialog.this.saveButton.setEnabled(true);
			getBackButton().setEnabled(true);
		}
	}
	
	class SaveListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			final Object source = e.getSource();

			if (source == MandantNewDialog.this.saveButton) {
				onSave(e);
			}
		}
	}
}
