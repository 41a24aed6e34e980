/*
 * Settings page where an administrator picks the method for checking certificates and signatures,
 * and the user group assigned at initial login, then saves both into the SecPKIAdmin settings.
 * onOpen builds the fixed absolute layout and wires the listeners; onShow calls onResize, which
 * reloads both combo boxes from the server and selects the stored values. The save thread later
 * reads and writes the SecPKIAdmin object and userGroups list loaded there, so a save needs an
 * earlier onResize. Saving runs in its own thread behind a confirmation dialog, then switches to
 * the "MandantMenu" process.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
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
import welroren.secpki.bo.SecPKIAdmin;
import welroren.user.bo.UserGroup;

public class ValidationSettingsPanel extends WizardPanel
{

	/**
	 * Filled by onResize. Combo index i maps to userGroups.get(i - 1) because index 0 is the "no
	 * group" entry. If a later fetch fails, the list from the earlier load is kept.
	 */
	List<UserGroup> userGroups;

	public ValidationSettingsPanel()
	{
	}

	@Override
	public void onOpen()
	{
		super.onOpen();
		// With a null layout, every child is placed by the setBounds calls below, all inside the
		// 630 by 507 size set here.
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(630, 507);
		titleLabel.setText("Auswahl des Verfahrens zur \u00DCberpr\u00FCfung von Zertifikaten und digitalen Signaturen:");
		add(titleLabel);
		titleLabel.setForeground(Color.black);
		titleLabel.setFont(new Font("Dialog", 1, 12));
		titleLabel.setBounds(15, 30, 595, 24);
		add(methodArrow);
		methodArrow.setBounds(0, 36, 13, 11);
		methodLabel.setText("Verfahren:");
		add(methodLabel);
		methodLabel.setForeground(Color.black);
		methodLabel.setFont(new Font("Dialog", 0, 12));
		methodLabel.setBounds(15, 115, 80, 24);
		add(methodCombo);
		methodCombo.setBackground(Color.white);
		methodCombo.setBounds(99, 115, 275, 24);
		methodDescription.setText("Beschreibung des Verfahrens:");
		methodDescription.setLayout(null);
		add(methodDescription);
		methodDescription.setForeground(Color.black);
		methodDescription.setFont(new Font("Dialog", 0, 12));
		methodDescription.setBounds(15, 145, 595, 24);
		saveButton.setText("Speichern");
		saveButton.setActionCommand("Speichern");
		saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(saveButton);
		saveButton.setBounds(540, 467, 70, 18);
		userGroupTitleLabel.setText("Zuordnung einer Nutzergruppe bei initialer Anmeldung:");
		add(userGroupTitleLabel);
		userGroupTitleLabel.setForeground(Color.black);
		userGroupTitleLabel.setFont(new Font("Dialog", 1, 12));
		userGroupTitleLabel.setBounds(15, 180, 595, 24);
		add(userGroupArrow);
		userGroupArrow.setBounds(0, 186, 13, 11);
		userGroupLabel.setText("Nutzergruppe:");
		add(userGroupLabel);
		userGroupLabel.setForeground(Color.black);
		userGroupLabel.setFont(new Font("Dialog", 0, 12));
		userGroupLabel.setBounds(15, 253, 80, 24);
		add(userGroupCombo);
		userGroupCombo.setBackground(Color.white);
		userGroupCombo.setBounds(99, 253, 275, 24);
		methodHint.setText("Das hier eingestellte Verfahren wird bei der \u00DCberpr\u00FCfung von Zertifikaten oder digitalen Signaturen angewendet. "
				+ "Bitte beachten Sie, dass eine \u00DCberpr\u00FCfung von Sperrlisten (CRL) nur nach einem erfolgreichem Bezug von Sperrlisten"
				+ " des ausstellenden Trustcenter erfolgen kann.");
		methodHint.setLayout(null);
		add(methodHint);
		methodHint.setForeground(Color.black);
		methodHint.setFont(new Font("Dialog", 0, 12));
		methodHint.setBounds(15, 60, 597, 55);
		userGroupHint.setText("Anwender k\u00F6nnen nach deren Antrag auf Zugang zum System automatisch "
				+ "einer Nutzergruppe zugeordnet werden. Bitte w\u00E4hlen Sie diese Nutzergruppe.");
		userGroupHint.setLayout(null);
		add(userGroupHint);
		userGroupHint.setForeground(Color.black);
		userGroupHint.setFont(new Font("Dialog", 0, 12));
		userGroupHint.setBounds(15, 204, 585, 40);
		// Icons are resolved through the SecPKI client's resources, so the process manager must
		// already be set when onOpen runs.
		methodArrow.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		methodArrow.setNormalIconPath("gfx/pfeil.gif");
		userGroupArrow.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		userGroupArrow.setNormalIconPath("gfx/pfeil.gif");
		saveButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		saveButton.setIconKey("gfx/b_speichern_off.gif");
		saveButton.setRolloverKey("gfx/b_speichern_on.gif");
		MethodChangeListener _methodListener = new MethodChangeListener();
		methodCombo.addItemListener(_methodListener);
		SaveActionListener _saveListener = new SaveActionListener();
		saveButton.addActionListener(_saveListener);
	}

	@Override
	public void onShow()
	{
		onResize();
	}

	@Override
	public void onResize()
	{
		// A wait cursor and a disabled save button cover the server calls; both are restored at
		// the end.
		Cursor _tmpTmp = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		saveButton.setEnabled(false);

		secPkiAdmin = getSettings().getSecPkiAdmin();
		Long _tmpTempl = null;
		if (secPkiAdmin != null) {
			_tmpTempl = secPkiAdmin.getCertStatChkTypeId();
		}

		// Index 0 is a made-up "Standard" entry with id -1 that stands for the method set in
		// SecPKI's properties file; the server's types follow it.
		List _tmpTypes = new ArrayList();
		CertStatChkType _tmpDef = new CertStatChkType();
		_tmpDef.setId(Long.valueOf(-1l));
		_tmpDef.setDescription("Es wird die in SecPKIs Propertiesdatei eingestellte Pr\u00FCfmethode verwendet.");
		_tmpDef.setTypeDescription("Standard");
		_tmpTypes.add(_tmpDef);
		// Fetches type list 50 from the owner. A null list leaves only the Standard entry.
		List _tmpAll = ((AppController) getProcessMgr().getOwner()).getSecPKIType(Integer.valueOf(50));
		// The selected index stays 0 (Standard) unless the stored id matches. For example, a
		// stored id of 7 that matches the third server entry (_i = 2) selects index 3. Ids are
		// compared as int values.
		int _tmpTemplIndex = 0;
		if (_tmpAll != null) {
			for (int _i = 0; _i < _tmpAll.size(); _i++) {
				CertStatChkType _tmpT = (CertStatChkType) _tmpAll.get(_i);
				_tmpTypes.add(_tmpT);
				if (_tmpTempl != null && _tmpTempl.intValue() == _tmpT.getId().intValue()) {
					_tmpTemplIndex = _i + 1;
				}
			}
		}

		DefaultComboBoxModel _model = new DefaultComboBoxModel(_tmpTypes.toArray(new CertStatChkType[0]));
		methodCombo.setModel(_model);
		methodCombo.setSelectedIndex(_tmpTemplIndex);

		updateMethodDescription();

		Long _tmpDfltTempl = null;
		if (secPkiAdmin != null) {
			_tmpDfltTempl = secPkiAdmin.getDefaultUserGroupId();
		}

		// The group list comes from the owner's fetchStatus. A null reply or a non-zero status
		// keeps whatever userGroups held before.
		UserGroupListResponse _tmpGroupListResp = ((AppController) getProcessMgr().getOwner()).fetchStatus();
		if (_tmpGroupListResp != null && 0 == _tmpGroupListResp.getStatusCode()) {
			userGroups = _tmpGroupListResp.getGroups();
		}

		if (userGroups != null) {
			// -1 means no match. In that case no explicit selection is made, and the new model's
			// first item, "Keine Nutzergruppe", stays selected.
			int _tmpDftTGIx = -1;
			List _tmpTGroups = new ArrayList(userGroups.size());
			_tmpTGroups.add("Keine Nutzergruppe");
			for (int _i = 0; _i < userGroups.size(); _i++) {
				UserGroup _g = userGroups.get(_i);
				_tmpTGroups.add(_g.getName());
				if (_tmpDfltTempl != null && _tmpDfltTempl.intValue() == _g.getId().intValue()) {
					_tmpDftTGIx = _i + 1;
				}
			}

			DefaultComboBoxModel _tmpModel = new DefaultComboBoxModel(_tmpTGroups.toArray(new String[0]));
			userGroupCombo.setModel(_tmpModel);
			if (_tmpDftTGIx != -1) {
				userGroupCombo.setSelectedIndex(_tmpDftTGIx);
			}
		}

		// Called again after the group combo is rebuilt, though the description depends only on
		// the method selection.
		updateMethodDescription();
		saveButton.setEnabled(true);
		setCursor(_tmpTmp);
	}


	public AdminDialogFactory getSettings()
	{
		// The process manager must be an AdminDialogFactory, which supplies the SecPKIAdmin being
		// edited.
		return (AdminDialogFactory)super.getProcessMgr();
	}

	final void onMethodChanged(ItemEvent event) {
		updateMethodDescription();
	}

	protected void updateMethodDescription()
	{
		// A null selection, as with an empty model, leaves the previous description text.
		CertStatChkType _tmpSel = (CertStatChkType)methodCombo.getSelectedItem();
		if (_tmpSel != null) {
			methodDescription.setText(_tmpSel.getDescription());
		}
	}

	final void onSave(ActionEvent event) {
		// Moves saving off the calling listener into its own thread at normal priority 5.
		SaveSettingsThread _tmpSave = new SaveSettingsThread();
		_tmpSave.setPriority(5);
		_tmpSave.start();
	}

	JLabel titleLabel=new JLabel();
	ImageLabel methodArrow=new ImageLabel();
	JLabel methodLabel=new JLabel();
	JComboBox<CertStatChkType> methodCombo=new JComboBox<>();
	JLabel methodDescription=new JLabel();
	IconButton saveButton=new IconButton();
	JLabel userGroupTitleLabel=new JLabel();
	ImageLabel userGroupArrow=new ImageLabel();
	JLabel userGroupLabel=new JLabel();
	JComboBox<String> userGroupCombo=new JComboBox<>();
	JLabel methodHint=new JLabel();
	JLabel userGroupHint=new JLabel();
	class MethodChangeListener implements ItemListener
	{

		public void itemStateChanged(ItemEvent event) {
			if (event.getSource() == methodCombo) {
				onMethodChanged(event);
			}
		}
	};
	class SaveActionListener implements ActionListener
	{

		public void actionPerformed(ActionEvent event) {
			if (event.getSource() == saveButton) {
				onSave(event);
			}
		}
	};
	/**
	 * Set in onResize and changed in place by the save thread before fetchSecPkiAdminInfo is
	 * called.
	 */
	SecPKIAdmin secPkiAdmin;

	class SaveSettingsThread extends Thread
	{
		public void run() {
			Cursor _tmpTmp = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			saveButton.setEnabled(false);

			try {
				MessageDialog _tmpDialog = new MessageDialog((Frame)getWindow(),
						"Daten ändern.","Sollen die Einstellungen des Mandanten geändert werden ?", null, null, true);
				_tmpDialog.setVisible(true);
				// Declining skips every change but still leads to the MandantMenu process below.
				if (_tmpDialog.isConfirmed())
				{
					UserGroup _g = null;
					CertStatChkType _tmpMethod = (CertStatChkType) methodCombo.getSelectedItem();
					// Index 0 ("Keine Nutzergruppe") leaves _g null, which clears the default
					// group id. An index n > 0 picks userGroups.get(n - 1).
					int ix = userGroupCombo.getSelectedIndex();
					if (ix >= 0) {
						// Choosing index 1, the first listed group, also shows a note that the
						// assignment applies once, when the next user logs in.
						if (ix == 1) {
							MessageDialog _tmpHint = new MessageDialog((Frame)getWindow(),
									"Diese Zuordnung gilt einmalig bei der Anmeldung des nächsten Nutzers.");
							_tmpHint.show();
						}
						if (ix > 0) {
							_g = userGroups.get(ix - 1);
						}
					}

					// With no SecPKIAdmin loaded, nothing is written and fetchSecPkiAdminInfo is
					// not called.
					if (secPkiAdmin != null)
					{
						if (_tmpMethod != null) {
							// The Standard entry writes its id of -1.
							secPkiAdmin.setCertStatChkTypeId(_tmpMethod.getId());
						}
						if (_g != null) {
							secPkiAdmin.setDefaultUserGroupId(_g.getId());
						} else {
							secPkiAdmin.setDefaultUserGroupId((Long)null);
						}
						
						getSettings().fetchSecPkiAdminInfo();
					}
				}
				selectProcess("MandantMenu");
			}
			catch (Exception e)
			{
				// Any exception, including one from selectProcess, shows a failure message and the
				// page stays open.
				MessageDialog _tmpDialog = new MessageDialog((Frame)getWindow(), "Die Einstellungen konnten nicht gespeichert werden.");
				_tmpDialog.show();
			}


			// Runs on both the normal and the exception path.
			saveButton.setEnabled(true);
			setCursor(_tmpTmp);
		}
	}

}
