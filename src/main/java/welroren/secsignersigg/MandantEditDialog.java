/*
 * Edits the name, short name and LTA database ID of the org held by the AdminDialogFactory that
 * acts as process manager. onOpen builds the fixed-position layout once. onShow calls onResize,
 * which copies the org's values into the fields and rebuilds the LTA list from the factory's
 * filter names. Save validates the two text fields on the event thread and then starts a
 * SaveThread. That thread checks the LTA choice against the same filterNames, sends the org to the
 * factory, and on status 0 returns to the "MandantMenu" screen.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import welroren.bo.Org;

public class MandantEditDialog extends BottomButtonsLayout {

	private ImageLabel arrowIcon = new ImageLabel();

	private JLabel titleLabel = new JLabel();	
	private JLabel shortNameLabel = new JLabel();
	private JTextField shortNameField = new JTextField();
	private JLabel nameLabel = new JLabel();
	private JTextField nameField = new JTextField();
	private JLabel ltaLabel = new JLabel();
	private JComboBox<String> ltaComboBox = new JComboBox<>();
	private IconButton saveButton = new IconButton();
	private WrappedLabel infoLabel = new WrappedLabel();
	/**
	 * Filled in onResize; the save thread checks the selected LTA ID against this same array, so
	 * both use one list per showing of the screen.
	 */
	private String[] filterNames;

	@Override
	public void onOpen() {
		super.onOpen(); 

		buildLayout();
	}

	/**
	 * Uses absolute positioning on a 630x507 panel, so moving one row means adjusting the y values
	 * of the rows below it by hand.
	 */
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
		
		this.titleLabel.setText("Mandanten pflegen:");
		add(this.titleLabel);
		this.titleLabel.setForeground(java.awt.Color.black);
		this.titleLabel.setFont(fontBold);
		this.titleLabel.setBounds(15, 30, 595, 24);

		this.shortNameLabel.setText("Kurzbezeichnung: ");
		add(this.shortNameLabel);
		this.shortNameLabel.setForeground(java.awt.Color.black);
		this.shortNameLabel.setFont(fontPlain);
		this.shortNameLabel.setBounds(15, 103, 120, 24);
		
		add(this.shortNameField);
		this.shortNameField.setFont(fontPlain);
		this.shortNameField.setBounds(135, 103, 475, 24);
		
		this.nameLabel.setText("Name:");
		add(this.nameLabel);
		this.nameLabel.setForeground(java.awt.Color.black);
		this.nameLabel.setFont(fontPlain);
		this.nameLabel.setBounds(15, 139, 120, 24);

		add(this.nameField);
		this.nameField.setFont(fontPlain);
		this.nameField.setBounds(135, 139, 475, 24);

		String toolTip = "ID der Datenbankverbindung in der Propertiesdatei des SecPKI-Servers f\u00fcr das optionale, separate Langzeitarchiv gem\u00E4\u00DF BSI TR-ESOR.";
		this.ltaLabel.setText("LTA Datenbank ID:");
		add(this.ltaLabel);
		this.ltaLabel.setForeground(Color.black);
		this.ltaLabel.setFont(fontPlain);
		this.ltaLabel.setBounds(15, 175, 120, 24);
		this.ltaLabel.setToolTipText(toolTip);
		
		add(this.ltaComboBox);
		this.ltaComboBox.setFont(fontPlain);
		this.ltaComboBox.setBounds(135, 175, 475, 24);
		this.ltaComboBox.setToolTipText(toolTip);

		this.saveButton.setText("Speichern");
		this.saveButton.setActionCommand("Speichern");
		this.saveButton.setContentAreaFilled(true);
		this.saveButton.setOpaque(true);
		this.saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(this.saveButton);
		this.saveButton.setBounds(540, 467, 70, 18);

		this.infoLabel.setText("Bitte beachten Sie bei einer \u00c4nderung des Names und/oder Kurznames des Mandanten, dass diese \u00c4nderungen gegebenenfalls auch in externen Anwendungen ge\u00E4ndert werden m\u00FCssen.");
        this.infoLabel.setLayout(null);
		add(this.infoLabel);
		this.infoLabel.setForeground(Color.black);
		this.infoLabel.setFont(fontPlain);
		this.infoLabel.setBounds(15, 60, 585, 36);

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
		// onResize serves as the data loader, so every showing refills the fields from the current
		// org before the title is set.
		onResize();

		this.titleLabel.setText("Ändern des Mandanten '" + getOrgDialog().getOrg().getName() + "': ");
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

		final Org org = getOrgDialog().getOrg();
		this.shortNameField.setText(org.getShortName());
		this.nameField.setText(org.getName());

		// Example: filter names {"A","B"} and a stored value "C" give the items "", "A", "B", "C"
		// with "C" selected; a null stored value is not appended, since containsFilterName accepts
		// null.
		String shortName4 = org.getShortName4();
		
		// Without filter names the emptied default model is kept, so the list holds only the blank
		// entry plus any stored value.
		this.ltaComboBox.removeAllItems();
		this.filterNames = getOrgDialog().getFilterNames();
		if (null != this.filterNames) {
			this.ltaComboBox.setModel(new DefaultComboBoxModel<String>(this.filterNames));
		}
		// The blank first entry lets the user clear the LTA ID; the save thread turns it back into
		// null.
		this.ltaComboBox.insertItemAt("", 0);
		// A stored value that is missing from the list is still shown, but the save thread rejects
		// it unless the user picks a listed entry or the blank one.
		if (!containsFilterName(shortName4)) {
			this.ltaComboBox.addItem(shortName4);
		}
		this.ltaComboBox.setSelectedItem(shortName4);

		
		this.saveButton.setEnabled(true);
		getBackButton().setEnabled(true);		
		this.setCursor(oldCursor);
	}
	
	public boolean validateInput() {

		// Stops at the first empty field, checking short name before name.
		if (!checkNotEmpty(this.shortNameField.getText(), "die Kurzbezeichnung des Mandanten")) {
			return false;
		}

		if (!checkNotEmpty(this.nameField.getText(), "den Namen des Mandanten")) {
			return false;
		}

		return true;
	}
	
	/**
	 * This screen works only when run under an AdminDialogFactory; otherwise the cast throws
	 * ClassCastException.
	 */
	public AdminDialogFactory getOrgDialog() {
		return (AdminDialogFactory)super.getProcessMgr();
	}
	
	final void save() {
		if (validateInput()) {
			final SaveThread saveThread = new SaveThread();
			saveThread.start();
		}
	}
	
	/**
	 * Null is always accepted. A non-null value is rejected when no filter names were loaded;
	 * otherwise it must equal one of them exactly.
	 */
	private final boolean containsFilterName(String name) {
		if (null == name) {
			return true;	// no filter - empty field is valid.
		}
		if (null == this.filterNames) {
			return false;	// somebody entered a name, but no filters exist. 
		} else {
			return new HashSet<>(Arrays.asList(this.filterNames)).contains(name);
		}
	}

	/**
	 * Runs off the event dispatch thread. The cursor and both buttons are set busy first and
	 * restored at the end on every path, including a rejected LTA choice.
	 */
	class SaveThread extends Thread {

		/**
		 * start method of Thread.
		 */
		@Override
		public void run() {
			final Cursor oldCursor = getCursor();
			MandantEditDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			MandantEditDialog.this.saveButton.setEnabled(false);
			getBackButton().setEnabled(false);

			final Org org = getOrgDialog().getOrg();
			// Name and short name are written onto the factory's org before the LTA check, so they
			// stay set on it even when the choice below is rejected.
			org.setName(MandantEditDialog.this.nameField.getText());
			org.setShortName(MandantEditDialog.this.shortNameField.getText());

			String shortName4 = (String) MandantEditDialog.this.ltaComboBox.getSelectedItem();
			if (null != shortName4 && shortName4.isEmpty()) {
				shortName4 = null;
			}
			
			if (!containsFilterName(shortName4)) {
				// do popup outside of this thread. 
				SwingUtilities.invokeLater(() -> {
					new MessageDialog((Frame)MandantEditDialog.this.getWindow(), "Bitte w\u00e4hlen Sie eine g\u00fcltige LTA-Datenbank-ID aus der Liste. Erlaubt sind nur Werte, die in der Propertydatei des SecPKI-Servers in der Option \"lta.connectionid.list\" genannt wurden oder kein Eintrag.").setVisible(true);
				});
			} else {			
				org.setShortName4(shortName4);
				// Status 0 counts as success; a null response or any other code leaves the user on
				// this screen.
				final OrgResponse stat = getOrgDialog().loadOrgFilterNames(org);
				if (null != stat && 0 == stat.getStatusCode()) {
					((AppController)getProcessMgr().getOwner()).setAdminOrgList((OrgListResponse) null);
					getOrgDialog().display("MandantMenu");
				}
			}
			
			MandantEditDialog.this.setCursor(oldCursor);
			MandantEditDialog.this.saveButton.setEnabled(true);
			getBackButton().setEnabled(true);
		}
	}
	
	class SaveListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			final Object source = e.getSource();

			if (source == MandantEditDialog.this.saveButton) {
				save();

			}
		}
	}
}
