package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import welroren.secpki.bo.CertStatChkType;
import welroren.secpki.bo.TrustedCA;

/**
 * Panel for selecting a check method for certificates and signatures that
 * deviates from the tenant's default method for the selected trust center.
 * 
 */
public class SecurityCheckSettingsPanel extends WizardPanel {

	/**
	 * trust CA of the user's organization which settings are to be changed
	 */
	private TrustedCA trustCA = null;

	/**
	 * "Speichern" button
	 */
	private IconButton saveButton = new IconButton();

	/**
	 * First label of the panel
	 */
	private JLabel descriptionLabel = new JLabel();

	/**
	 * bullet icon label
	 */
	private ImageLabel arrowIcon = new ImageLabel();

	/**
	 * Title label of the method selection box
	 */
	private JLabel methodLabel = new JLabel();

	/**
	 * bullet icon label
	 */
	private ImageLabel methodArrowIcon = new ImageLabel();
	
	/**
	 * Title of the method selection combo box
	 */
	private JLabel methodTitleLabel = new JLabel();
	
	/**
	 * Combo box for selecting the method other than the one set up by default
	 */
	private JComboBox<CertStatChkType> methodCombo = new JComboBox<CertStatChkType>();
	
	/**
	 * Description of the selected method
	 */
	private JLabel methodDescriptionLabel = new JLabel();

	/**
	 * Label with some informational text
	 */
	private JLabel hintLabel = new JLabel();
	
	/**
	 * Routes clicks on the save button to onSaveClicked. Events from any other source are ignored.
	 */
	class SaveButtonListener implements ActionListener {

		/**
		 * Invoked when the user presses the "Speichern" button to save the user
		 * selection.
		 * 
		 * @param e
		 *            the action event, its source is checked
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == saveButton) {
				onSaveClicked(e);
			}
		}
	}

	/**
	 * Keeps the description label in step with the combo box. A selection change fires one event
	 * for the deselected item and one for the selected item, so updateMethodDescription can run
	 * twice per change. That is harmless because it always reads the current selection.
	 */
	class ComboSelectionListener implements ItemListener {

		/**
		 * Updates the description of the selected method
		 * 
		 * @param e
		 *            the item event, its source is checked
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getSource() == methodCombo) {
				updateMethodDescription();
			}
		}
	}

	// -----------------------------------------------------------
	/**
	 * Constructs a new panel.
	 */
	public SecurityCheckSettingsPanel() {
		super();
	}

	/**
	 * Sets layout, some members and adds the subcomponents.
	 */
	@Override
	public void onOpen() {
		super.onOpen();

		// With a null layout, every component needs setBounds below. A component added without
		// bounds has zero size and does not show.
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(630, 507);

		{
			add(saveButton);
			saveButton.setText("Speichern");
			saveButton.setActionCommand("Speichern");
			saveButton.setContentAreaFilled(true);
			saveButton.setOpaque(true);
			saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			saveButton.setBackground(Color.lightGray);
			saveButton.setBounds(492, 468, 120, 16);
		}
		{
			add(descriptionLabel);
			descriptionLabel.setText("...");
			descriptionLabel.setForeground(Color.black);
			descriptionLabel.setFont(new java.awt.Font("Dialog", 1, 12));
			descriptionLabel.setBounds(15, 15, 500, 40);
			descriptionLabel.setVerticalTextPosition(JLabel.TOP);
			add(arrowIcon);
			arrowIcon.setBounds(0, 22, 13, 11);
			add(methodLabel);
			methodLabel
					.setText("<html>Auswahl des <i>abweichenden</i> Verfahrens zur Überprüfung von Zertifikaten und digitalen Signaturen:</html>");
			methodLabel.setForeground(Color.black);
			methodLabel.setFont(new java.awt.Font("Dialog", 1, 12));
			methodLabel.setBounds(15, 200, 595, 20);
			add(methodArrowIcon);
			methodArrowIcon.setBounds(0, 205, 13, 11);
			add(methodTitleLabel);
			methodTitleLabel.setText("Verfahren:");
			methodTitleLabel.setForeground(Color.black);
			methodTitleLabel.setFont(new java.awt.Font("Dialog", 0, 12));
			methodTitleLabel.setBounds(15, 298, 60, 20);
			add(methodCombo);
			methodCombo.setBackground(Color.white);
			methodCombo.setBounds(75, 298, 400, 20);
			add(methodDescriptionLabel);
			methodDescriptionLabel.setText("Beschreibung des Verfahrens:");
			methodDescriptionLabel.setForeground(Color.black);
			methodDescriptionLabel.setFont(new java.awt.Font("Dialog", 0, 12));
			methodDescriptionLabel.setLayout(null);
			methodDescriptionLabel.setBounds(15, 323, 595, 20);
			add(hintLabel);
			hintLabel.setVerticalTextPosition(JLabel.TOP);
			hintLabel
					.setText("<html>Das hier eingestellte Verfahren wird bei der Überprüfung von Zertifikaten oder digitalen Signaturen <b>nur für dieses Trustcenter</b> abweichend von der Standardprüfmethode für diesen Mandanten angewendet. Bitte beachten Sie, dass eine Überprüfung von Sperrlisten (CRL) nur nach einem erfolgreichem Bezug von Sperrlisten des ausstellenden Trustcenter erfolgen kann.</html>");
			hintLabel.setLayout(null);
			hintLabel.setForeground(Color.black);
			hintLabel.setFont(new java.awt.Font("Dialog", 0, 12));
			hintLabel.setBounds(15, 220, 597, 70);
		}

		// set icons for panel's common components
		arrowIcon
				.setIconResolver(getProcessMgr().getSecPkiClient()
						.getResources());
		// The resolver is set before the icon path, so the path is looked up in the second
		// service's resource jar.
		arrowIcon.setNormalIconPath("gfx/pfeil.gif");
		// set icons for panel's common components
		methodArrowIcon
		.setIconResolver(getProcessMgr().getSecPkiClient()
				.getResources());
		methodArrowIcon.setNormalIconPath("gfx/pfeil.gif");
		
		saveButton.setResolver(getProcessMgr().getSecPkiClient()
				.getResources());
		saveButton.setIconKey("gfx/b_speichern_off.gif");
		saveButton.setRolloverKey("gfx/b_speichern_on.gif");

		// register the listeners
		SaveButtonListener handleSaveClicked = new SaveButtonListener();
		saveButton.addActionListener(handleSaveClicked);

		ComboSelectionListener handleComboChanged = new ComboSelectionListener();
		methodCombo.addItemListener(handleComboChanged);
	}

	/**
	 * Refreshes the content of this panel.
	 */
	@Override
	public void onShow() {
		onResize();
	}

	/**
	 * Shows the property settings and options of the current CA. The CA is
	 * retrieved from the application controller.
	 */
	@Override
	public void onResize() {
		// disable the buttons until the data population is finished
		Cursor oldCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		saveButton.setEnabled(false);
		getBackButton().setEnabled(false);
		// get this CA by asking the controller
		trustCA = getController().getSelectedCa();
		descriptionLabel
				.setText("<html>Allgemeine Einstellungen und abweichende Prüfmethoden des Trustcenters '"
						+ trustCA.getName() + "':</html>");
		((AppController) getProcessMgr().getOwner()).getSecPKIType(Integer.valueOf(190));
		// the check method of this CA and all possible check methods
		final Integer trustedCAChkMethod = this.getController().getOrgCaCheckConfig(
				trustCA.getId().intValue());
		// These are all selectable check methods from the type registry. If the result is null,
		// the combo box offers only the synthetic default entry.
		List methods = ((AppController) getProcessMgr().getOwner()).getSecPKIType(Integer.valueOf(50));
		List<CertStatChkType> methodTypeList = new ArrayList<CertStatChkType>();
		int selectedMethod = 0;
		// the first option is the method set up for the tenant
		CertStatChkType defaultMethodType = new CertStatChkType();
		defaultMethodType.setId(-1L);
		defaultMethodType.setDescription("Es wird die für den Mandanten eingestellte Prüfmethode verwendet.");
		defaultMethodType.setTypeDescription("Standard");
		methodTypeList.add(defaultMethodType);
		if (methods != null) {
	        for (int currentMethod = 0; currentMethod < methods.size(); currentMethod++) {
	            final CertStatChkType methodType = (CertStatChkType) methods.get(currentMethod);
                methodTypeList.add(methodType);
	            if (trustedCAChkMethod != null
	                    && trustedCAChkMethod.intValue() == methodType.getId().intValue()) {
	                // The +1 skips the default entry. Example: if the CA's method matches registry
	                // element 2, combo index 3 is selected. With no match, or with a null CA
	                // method, the index stays 0, meaning "Standard". If several ids match, the
	                // last one wins.
	                selectedMethod = currentMethod + 1;
	            }
	        }
		}
		DefaultComboBoxModel<CertStatChkType> comboModel = new DefaultComboBoxModel<CertStatChkType>(
				methodTypeList
						.toArray(new CertStatChkType[0]));
		methodCombo.setModel(comboModel);
		// When the index changes, the item listener also updates the description. The explicit
		// call below covers index 0, where the selection does not change and no event fires.
		methodCombo.setSelectedIndex(selectedMethod);
		updateMethodDescription();
		saveButton.setEnabled(true);
		getBackButton().setEnabled(true);
		setCursor(oldCursor);
	}

	/**
	 * Passes the selected check method of the current CA to the controller for
	 * saving
	 */
	private final void saveSelection() {
		// The item saved can be the synthetic default entry with id -1. This panel passes no URL
		// list and false, whereas the CRL panel passes its list and true.
		CertStatChkType selectedCheckType = (CertStatChkType) methodCombo.getSelectedItem();
		getController().saveCaCheckSettings(trustCA, null, false, selectedCheckType);
	}

	/**
	 * Returns the controller of this panel
	 * 
	 * @return the controller of this panel
	 */
	public CaAdminPages getController() {
		// Assumes the screen is a CaAdminPages. Any other screen type throws ClassCastException
		// here.
		return (CaAdminPages) super.getProcessMgr();
	}

	/**
	 * Invoked when the user presses the "Speichern" button to save the user
	 * selection.
	 * 
	 * @param event
	 *            parameter of this method is ignored
	 */
	final void onSaveClicked(ActionEvent event) {
		// The save is gated by isNextEnabled as inherited from BasePanel, since this class does
		// not override it.
		if (isNextEnabled()) {
			// disable the buttons until the selection is saved
			Cursor oldCursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			saveButton.setEnabled(false);
			getBackButton().setEnabled(false);
			saveSelection();
			saveButton.setEnabled(true);
			getBackButton().setEnabled(true);
			setCursor(oldCursor);
			// After saving, the view returns to the CA menu.
			selectProcess("CAMenu");
		}
	}

	/**
	 * Updates the view with descriptions of the selected methods to check the trustedCA.
	 */
	private final void updateMethodDescription() {
		CertStatChkType selectedCheckType = (CertStatChkType) methodCombo.getSelectedItem();
		// The selected item is null only while the combo box is empty. In that case the label
		// keeps its previous text.
		if (selectedCheckType != null) {
			methodDescriptionLabel.setText(selectedCheckType.getDescription());
		}
	}

}
