/*
 * Swing panel for searching end users. It filters by status, trust center, access type and
 * personal or organisational data, runs the query on a background thread, and then moves to a
 * follow-on process chosen by the number of hits. onOpen builds a fixed-position layout and wires
 * the listeners. onShow and onResize reload the lookup lists into the combos, and updateFields
 * then decides which inputs are visible for the selected access type. The panel also hosts two
 * import flows: one picks a certificate directory plus optional user groups and hands off to
 * ImportUsersThread; the other imports a typed file path through finishImport.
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
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welroren.secpki.bo.TrustedCA;
import welroren.user.bo.ResImportUserData;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserIdType;
import welroren.user.bo.UserPersonCert;
import welroren.user.bo.UserStatusType;

/**
 * Survey for searching end users.
 */
public class UserSearchPanel extends BottomButtonsLayout
{
	/**
	 * Runs off the event thread and shows a wait cursor while it works. It turns the combo
	 * selections into nullable ids, passes them with the raw text fields to updateUserData, and
	 * then branches on the response: no hits shows a message, several hits open a list, one hit
	 * selects that user.
	 */
	class SearchThread extends Thread
	{
		@Override
		public void run()
		{
			Cursor oldCursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			Integer statusId = null;
			
			// Index 0 is the "Alle" entry, so it means no filter. Any other index n maps to
			// statuses.get(n - 1); for example, index 3 selects the third status loaded in
			// onResize.
			if (0 < userStatusCombo.getSelectedIndex())
			{
				statusId = Integer.valueOf(statuses.get(
						userStatusCombo.getSelectedIndex() - 1).getId().intValue());
			}
			
			Integer trustSrvId = null;
			
			// Uses the same one-off mapping as the status combo, because trustCAs was loaded in
			// combo order after the leading "Alle".
			if (0 < trustCenterCombo.getSelectedIndex())
			{
				trustSrvId = Integer.valueOf(trustCAs.get(
						trustCenterCombo.getSelectedIndex() - 1).getId().intValue());
			}
			
			Integer typeId = null;
			
			UserIdType type = (UserIdType) accessCombo.getSelectedItem();
			
			// The selection is null when the access model is empty. Otherwise the service mode is
			// set to the type id before the query runs.
			if (type != null)
			{
				typeId = Integer.valueOf(type.getId().intValue());
				getService()
						.setMode(typeId.intValue());
			}
			
			// Index 0 ("Alle") yields null. In personal mode onResize never fills these combos, so
			// the default empty model reports index -1 and the filter is null as well.
			String department = (0 < departmentCombo.getSelectedIndex()) ? (String) departmentCombo
					.getSelectedItem() : null;
			String company = (0 < companyCombo.getSelectedIndex()) ? (String) companyCombo
					.getSelectedItem() : null;
			
			// Hidden text fields are still sent. updateFields clears the fields that don't belong
			// to the chosen access type, so leftovers from another type do not leak into the
			// query.
			UserPersonCertListResponse res = getService()
					.updateUserData(typeId, statusId, trustSrvId, serialField.getText(),
							firstNameField.getText(), lastNameField.getText(),
							streetField.getText(), zipField.getText(), cityField.getText(),
							accountField.getText(), department, company);
			
			// A null response or a non-zero status code ends the search silently, with only the
			// cursor restored.
			if (null != res && res.getStatusCode() == 0)
			{
				if (res.getPersonCerts().isEmpty())
				{
					new MessageDialog((Frame) getWindow(), //$NON-NLS-1$
							"Aufgrund Ihrer Angaben konnte kein Benutzer gefunden werden.")//$NON-NLS-1$
							.setVisible(true);
				}
				else if (res.getPersonCerts().size() > 1)
				{
					selectProcess("UserIdSurvey"); //$NON-NLS-1$
				}
				else
				{
					// Exactly one hit: its user id is selected in the service, and smart card
					// handling is enabled only when the access type id is 4, before the menu
					// process opens.
					UserId uid = new UserId();
					uid.setId(res.getPersonCerts()
							.get(0).getUserIdId());
					
					getService().selectUserId(uid);
					
					((AppController) getProcessMgr().getOwner())
							.setSmartCardEnabled(typeId.intValue() == 4);
					
					selectProcess("UserIdMenuFromSurvey"); //$NON-NLS-1$
				}
			}
			
			setCursor(oldCursor);
		}
	}
	
	/**
	 * Collects the names of the checked user groups and the activation flag. It hides the
	 * directory-import controls, runs importUsersFromDirectory on the importFile chosen in
	 * onChooseDirectory, and restores the search view afterwards.
	 */
	class ImportUsersThread extends Thread
	{
		@Override
		public void run()
		{
			Cursor oldCursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// The group table exists only after a directory was chosen while the service returned
			// at least one group. If nothing is checked, groupNames stays null because
			// onChooseDirectory resets it before every import.
			if(null!=userGroupTable)
			{
				List groups = userGroupTable.getCheckedRows();
				int	count = (null==groups ? 0 : groups.size());
				if(count > 0)
				{
					groupNames = new String[count];
					for(int i=0;i<count;i++)
					{
						UserGroup group = (UserGroup) groups.get(i);
						groupNames[i] = group.getName();
						Logger.logTrace("Will add new users to user group "+groupNames[i]);
					}
				}
				else
				{
					Logger.logTrace("Will not add new users to any user group");
				}
			}
			boolean activate = activateUsersBox.isSelected();
			Logger.logTrace("New users will "+(activate ? "" : "not ")+"be activated.");
	
			
			// The import controls are hidden before the blocking import call, so they cannot be
			// used again while it runs.
			groupPanel.setVisible(false);
			importCertsButton.setVisible(false);
			activateUsersBox.setVisible(false);
			cancelButton.setVisible(false);
			getService().importUsersFromDirectory(importFile,groupNames,activate);
			certDirLabel.setVisible(false);
			updateFields();
			setCursor(oldCursor);
		}
	}
	
	/**
	 * Reacts only to accessCombo. Swing sends separate deselect and select events, so updateFields
	 * can run twice for one change, which is harmless because it rebuilds visibility from scratch.
	 */
	class AccessChangeListener implements ItemListener
	{
		@Override
		public void itemStateChanged(ItemEvent e)
		{
			if (e.getSource() == accessCombo)
			{
				onAccessChanged(e);
			}
		}
	}
	
	/**
	 * One handler serves every button. It dispatches by comparing the event source to each field,
	 * so a new button needs both a branch here and an addActionListener call in onOpen.
	 */
	class ActionHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			Object s = e.getSource();
			
			if (s == searchButton)
			{
				onSearch(e);
			}
			else if (s == createAccountButton)
			{
				onCreateAccount(e);
			}
			else if (s == readCertDirButton)
			{
				onChooseDirectory(e);
			}
			else if (s == importCertsButton)
			{
				onReadCerts(e);
			}
			else if (s == cancelButton)
			{
				onCancelImport(e);
			}
			else if (s == importUsersButton)
			{
				showImportControls();
			}
			else if (s == importButton)
			{
				finishImport(true);
			}
			else if (s == importCancelButton)
			{
				finishImport(false);
			}
		}
	}
	
	/**
	 * Directory picked in onChooseDirectory, or null when the chooser was cancelled.
	 * ImportUsersThread reads it later.
	 */
	private File importFile;
	
	/**
	 * Group names handed to the directory import. They are filled by ImportUsersThread and reset
	 * to null on each new directory choice.
	 */
	private String[] groupNames;
	
	/**
	 * Kept in the same order as userStatusCombo minus its leading "Alle" entry. SearchThread
	 * depends on this alignment.
	 */
	private List<UserStatusType> statuses;
	
	private List<TrustedCA> trustCAs;
	
	/**
	 * Refreshed from the options on every onResize. When true, street, zip and city are shown;
	 * when false, the company and department combos take their place.
	 */
	private boolean personalMode = true;
	
	ImageLabel arrowIcon = new ImageLabel();
	
	JLabel searchLabel = new JLabel();
	
	JComboBox<String>  userStatusCombo = new JComboBox<String> ();
	
	JLabel userStatusLabel = new JLabel();
	
	IconButton searchButton = new IconButton();
	
	IconButton readCertDirButton = new IconButton();
	
	IconButton importCertsButton = new IconButton();
	
	IconButton cancelButton = new IconButton();
	
	JCheckBox activateUsersBox = new JCheckBox();
	
	/**
	 * Created lazily the first time a chosen directory yields user groups, then reused and
	 * refilled on later choices.
	 */
	StyledLabel userGroupTable;
	
	JPanel groupPanel = new JPanel();
	
	JLabel trustCenterLabel = new JLabel();
	
	JComboBox<String>  trustCenterCombo = new JComboBox<String> ();
	
	JLabel serialLabel = new JLabel();
	
	JTextField serialField = new JTextField();
	
	JLabel firstNameLabel = new JLabel();
	
	JTextField firstNameField = new JTextField();
	
	JLabel lastNameLabel = new JLabel();
	
	JTextField lastNameField = new JTextField();
	
	JLabel streetLabel = new JLabel();
	
	JTextField streetField = new JTextField();
	
	JLabel zipLabel = new JLabel();
	
	JTextField zipField = new JTextField();
	
	JLabel cityLabel = new JLabel();
	
	JTextField cityField = new JTextField();
	
	JLabel companyLabel = new JLabel();
	
	JComboBox<String> companyCombo = new JComboBox<String>();
	
	JLabel departmentLabel = new JLabel();
	
	JComboBox<String> departmentCombo = new JComboBox<String>();
	
	JComboBox<UserIdType> accessCombo = new JComboBox<UserIdType>();
	
	JLabel accessLabel = new JLabel();
	
	JLabel accountLabel = new JLabel();
	
	JTextField accountField = new JTextField();
	
	IconButton createAccountButton = new IconButton();
	
	// Import
	JLabel certDirLabel = new JLabel();
	
	IconButton importUsersButton = new IconButton();
	
	JTextField importPathField = new JTextField();
	
	JLabel importHintLabel = new JLabel();
	
	IconButton importButton = new IconButton();
	
	IconButton importCancelButton = new IconButton();
	
	/**
	 * Builds the panel with no layout manager, absolute bounds and German labels. Most search
	 * inputs start hidden and are revealed later by updateFields. Some widgets share the same
	 * bounds, and visibility keeps them apart.
	 */
	@Override
	public void onOpen()
	{
		super.onOpen();
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(630, 507);
		arrowIcon.setText("jsecIconLabel"); //$NON-NLS-1$
		add(arrowIcon);
		arrowIcon.setBounds(0, 36, 13, 11);
		searchLabel.setText("Suchen von Benutzern mit folgenden Angaben:"); //$NON-NLS-1$
		add(searchLabel);
		searchLabel.setForeground(Color.black);
		searchLabel.setFont(new Font("Dialog", Font.BOLD, 12)); //$NON-NLS-1$
		searchLabel.setBounds(15, 30, 595, 24);
		add(userStatusCombo);
		userStatusCombo.setBounds(108, 96, 400, 24);
		userStatusLabel.setText("UserStatus:"); //$NON-NLS-1$
		add(userStatusLabel);
		userStatusLabel.setForeground(Color.black);
		userStatusLabel.setBounds(15, 96, 90, 24);
		searchButton.setText("Suchen"); //$NON-NLS-1$
		searchButton.setActionCommand("Suchen"); //$NON-NLS-1$
		searchButton.setContentAreaFilled(true);
		searchButton.setOpaque(true);
		searchButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(searchButton);
		searchButton.setBounds(516, 467, 81, 18);
		trustCenterLabel.setText("Trustcenter:"); //$NON-NLS-1$
		add(trustCenterLabel);
		trustCenterLabel.setForeground(Color.black);
		trustCenterLabel.setBounds(15, 168, 90, 24);
		trustCenterLabel.setVisible(false);
		add(trustCenterCombo);
		trustCenterCombo.setBounds(108, 168, 400, 24);
		trustCenterCombo.setVisible(false);
		serialLabel.setText("Seriennummer:"); //$NON-NLS-1$
		add(serialLabel);
		serialLabel.setForeground(Color.black);
		serialLabel.setBounds(15, 204, 90, 24);
		serialLabel.setVisible(false);
		add(serialField);
		serialField.setBounds(108, 204, 400, 24);
		serialField.setVisible(false);
		firstNameLabel.setText("Vorname:"); //$NON-NLS-1$
		add(firstNameLabel);
		firstNameLabel.setForeground(Color.black);
		firstNameLabel.setBounds(15, 240, 90, 24);
		firstNameLabel.setVisible(false);
		add(firstNameField);
		firstNameField.setBounds(108, 240, 400, 24);
		firstNameField.setVisible(false);
		lastNameLabel.setText("Nachname:"); //$NON-NLS-1$
		add(lastNameLabel);
		lastNameLabel.setForeground(Color.black);
		lastNameLabel.setBounds(15, 276, 90, 24);
		lastNameLabel.setVisible(false);
		add(lastNameField);
		lastNameField.setBounds(108, 276, 400, 24);
		lastNameField.setVisible(false);
		streetLabel.setText("Strasse:"); //$NON-NLS-1$
		streetLabel.setForeground(Color.black);
		streetLabel.setBounds(15, 312, 90, 24);
		streetLabel.setVisible(false);
		add(streetLabel);
		streetField.setBounds(108, 312, 400, 24);
		streetField.setVisible(false);
		add(streetField);
		zipLabel.setText("PLZ:"); //$NON-NLS-1$
		zipLabel.setForeground(Color.black);
		zipLabel.setBounds(15, 348, 90, 24);
		zipLabel.setVisible(false);
		add(zipLabel);
		zipField.setBounds(108, 348, 400, 24);
		zipField.setVisible(false);
		add(zipField);
		cityLabel.setText("Ort:"); //$NON-NLS-1$
		cityLabel.setForeground(Color.black);
		cityLabel.setBounds(15, 384, 90, 24);
		cityLabel.setVisible(false);
		add(cityLabel);
		cityField.setBounds(108, 384, 400, 24);
		cityField.setVisible(false);
		add(cityField);
		// Company and department sit exactly on the street and zip rows. updateFields shows one
		// pair or the other depending on personalMode.
		companyLabel.setText("Firma:"); //$NON-NLS-1$
		companyLabel.setForeground(Color.black);
		companyLabel.setBounds(15, 312, 90, 24);
		companyLabel.setVisible(false);
		add(companyLabel);
		companyCombo.setBounds(108, 312, 400, 24);
		companyCombo.setVisible(false);
		add(companyCombo);
		departmentLabel.setText("Abteilung:"); //$NON-NLS-1$
		departmentLabel.setForeground(Color.black);
		departmentLabel.setBounds(15, 348, 90, 24);
		departmentLabel.setVisible(false);
		add(departmentLabel);
		departmentCombo.setBounds(108, 348, 400, 24);
		departmentCombo.setVisible(false);
		add(departmentCombo);
		add(accessCombo);
		accessCombo.setBounds(108, 132, 400, 24);
		accessLabel.setText("Zugang:"); //$NON-NLS-1$
		add(accessLabel);
		accessLabel.setForeground(Color.black);
		accessLabel.setBounds(15, 132, 90, 24);
		// The account row overlaps the trust center row at y 168. Account is shown only for access
		// type 4, and trust center only for type 1.
		accountLabel.setText("Account:"); //$NON-NLS-1$
		add(accountLabel);
		accountLabel.setForeground(Color.black);
		accountLabel.setBounds(15, 168, 90, 24);
		accountLabel.setVisible(false);
		add(accountField);
		accountField.setBounds(108, 168, 400, 24);
		accountField.setVisible(false);
		createAccountButton.setText("anlegen"); //$NON-NLS-1$
		createAccountButton.setActionCommand("anlegen"); //$NON-NLS-1$
		createAccountButton.setContentAreaFilled(true);
		createAccountButton.setOpaque(true);
		createAccountButton.setCursor(Cursor.getPredefinedCursor(12));
		add(createAccountButton);
		createAccountButton.setBounds(439, 467, 61, 18);

		// These text buttons are configured through the client's component factory and positioned
		// with setLocation afterwards. certDirLabel uses the same spot as readCertDirButton, which
		// is hidden while the label shows.
		ComponentFactory bf = getProcessMgr().getSecPkiClient().getHandler();
		bf.applyTextButton(readCertDirButton,"Zertifikat-Verzeichnis lesen",151); //$NON-NLS-1$
		readCertDirButton.setLocation(108,467);
		add(readCertDirButton);

		certDirLabel.setVisible(false);
		certDirLabel.setForeground(Color.black);
		certDirLabel.setBounds(108,467,200,18);
		add(certDirLabel);

		bf.applyTextButton(cancelButton,"Abbruch",74); //$NON-NLS-1$
		cancelButton.setLocation(15,467);
		cancelButton.setVisible(false);
		add(cancelButton);

		bf.applyTextButton(importCertsButton,"Zertifikate einlesen",151); //$NON-NLS-1$
		importCertsButton.setLocation(276,467);
		importCertsButton.setVisible(false);
		add(importCertsButton);

		activateUsersBox.setText("Nutzer aktivieren"); //$NON-NLS-1$
		activateUsersBox.setActionCommand("Nutzer aktivieren"); //$NON-NLS-1$
		activateUsersBox.setContentAreaFilled(true);
		activateUsersBox.setOpaque(true);
		activateUsersBox.setBounds(276,490,151,18);
		activateUsersBox.setVisible(false);
		add(activateUsersBox);

		bf.applyTextButton(importUsersButton,"Nutzerdaten importieren",151); //$NON-NLS-1$
		importUsersButton.setLocation(108,497);
		importUsersButton.setVisible(false);
		add(importUsersButton);

		importPathField.setBounds(108,497, 300,18);
		importPathField.setOpaque(true);
		importPathField.setVisible(false);
		add(importPathField);

		importHintLabel.setText("Bitte geben Sie Name und Pfad der Import-Datei an"); //$NON-NLS-1$
		importHintLabel.setOpaque(true);
		importHintLabel.setBounds(108,467,300,18);
		importHintLabel.setVisible(false);
		add(importHintLabel);

		bf.applyTextButton(importButton,"Import",74); //$NON-NLS-1$
		importButton.setLocation(420,497);
		importButton.setVisible(false);
		add(importButton);

		bf.applyTextButton(importCancelButton,"Abbruch",74); //$NON-NLS-1$
		importCancelButton.setLocation(15,497);
		importCancelButton.setVisible(false);
		add(importCancelButton);

		groupPanel.setBounds(15,90,485,350);
		groupPanel.setVisible(false);
		add(groupPanel);

		// set icons, action listeners etc.
		arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		arrowIcon.setNormalIconPath("gfx/pfeil.gif"); //$NON-NLS-1$
		
		searchButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		searchButton.setIconKey("gfx/b_suchen_off.gif");		 //$NON-NLS-1$
		searchButton.setRolloverKey("gfx/b_suchen_on.gif");		 //$NON-NLS-1$
		
		createAccountButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		createAccountButton.setIconKey("gfx/b_anlegen_off.gif");		 //$NON-NLS-1$
		createAccountButton.setRolloverKey("gfx/b_anlegen_on.gif");		 //$NON-NLS-1$
		
		// activateUsersBox gets no listener. Its state is read only when ImportUsersThread starts.
		ActionHandler ah = new ActionHandler();
		
		searchButton.addActionListener(ah);
		
		AccessChangeListener acl = new AccessChangeListener();
		
		accessCombo.addItemListener(acl);
		
		createAccountButton.addActionListener(ah);
		
		readCertDirButton.addActionListener(ah);
		
		importCertsButton.addActionListener(ah);
		
		cancelButton.addActionListener(ah);
		
		importUsersButton.addActionListener(ah);
		
		importButton.addActionListener(ah);
		
		importCancelButton.addActionListener(ah);
	}
	
	/**
	 * Hides everything first, then lets onResize reload the lists and reveal the fields that fit
	 * the current access type.
	 */
	@Override
	public void onShow()
	{
		hideFields();
		onResize();
	}
	
	/**
	 * Reloads three lookup types in one loadSecPKITypes call and reads each back by the same key:
	 * 240 fills the status combo, 205 the trust center combo, 230 the access combo. The status and
	 * trust center combos get a leading "Alle"; the access combo does not.
	 */
	@Override
	public void onResize()
	{
		Cursor oldCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		AppOptions appOpts = (AppOptions) getProcessMgr().getSecPkiClient().getOptions();
		
		this.personalMode = appOpts.isShowAddressFields();
		
		List typeIds = new ArrayList();
		
		typeIds.add(Integer.valueOf(240));
		typeIds.add(Integer.valueOf(205));
		typeIds.add(Integer.valueOf(230));

		AppController sec = (AppController) getProcessMgr().getOwner();
		sec.loadSecPKITypes(typeIds);

		statuses = (List) sec.getSecPKIType(Integer.valueOf(240));
		int count = statuses.size();
		List l = new ArrayList(count);
		l.add("Alle"); //$NON-NLS-1$
		
		UserStatusType user;
		
		for (Iterator it = statuses.iterator(); it.hasNext();)
		{
			user = (UserStatusType) it.next();
			l.add(user.getDescription());
		}
		
		ComboBoxModel model = new DefaultComboBoxModel(l
				.toArray(new String[0]));
		userStatusCombo.setModel(model);
		trustCAs = (List) sec.getSecPKIType(Integer.valueOf(205));
		count = trustCAs.size();
		l = new ArrayList(count);
		l.add("Alle"); //$NON-NLS-1$
		
		Object trustedCA;
		
		for (Iterator it = trustCAs.iterator(); it.hasNext();)
		{
			trustedCA = (TrustedCA) it.next();
			l.add(((TrustedCA) trustedCA).getName());
		}
		
		model = new DefaultComboBoxModel(l.toArray(new String[0]));
		trustCenterCombo.setModel(model);
		List types = (List) sec.getSecPKIType(Integer.valueOf(230));
		// Sorting relies on the natural ordering of the loaded types, and that order fixes the
		// access combo's initial selection.
		Collections.sort(types);
		model = new DefaultComboBoxModel(types.toArray(new UserIdType[0]));
		accessCombo.setModel(model);
		
		// Company and org unit lists are fetched only in organisational mode. A null array gives a
		// combo that holds only "Alle".
		if (!personalMode)
		{
			String[] uis = getService().getCompanies();
			count = (uis == null) ? 0 : uis.length;
			l = new ArrayList(count + 1);
			l.add("Alle"); //$NON-NLS-1$
			
			if (uis != null)
			{
				l.addAll(Arrays.asList(uis));
			}
			
			model = new DefaultComboBoxModel(l.toArray(new String[0]));
			
			companyCombo.setModel(model);
			uis = getService().getOrgUnits();
			count = (uis == null) ? 0 : uis.length;
			l = new ArrayList(count + 1);
			l.add("Alle"); //$NON-NLS-1$
			
			if (uis != null)
			{
				l.addAll(Arrays.asList(uis));
			}
			
			model = new DefaultComboBoxModel(l.toArray(new String[0]));
			departmentCombo.setModel(model);
		}
		
		updateFields();
		setCursor(oldCursor);
	}
	
	/**
	 * Returns the user administration page.
	 * 
	 * @return user administration
	 */
	public UserAdminPage getService()
	{
		// Every service call on this panel goes through its process manager, cast to the user
		// administration page.
		return (UserAdminPage) super.getProcessMgr();
	}
	
	/**
	 * Replaces the search view with the path entry for the file-based user data import. Finishing
	 * or cancelling goes through finishImport.
	 */
	private final void showImportControls()
	{
		hideFields();
		importHintLabel.setVisible(true);
		importPathField.setVisible(true);
		importButton.setVisible(true);
		importCancelButton.setVisible(true);
	}
	
	/**
	 * Hides the file-import controls in both cases and calls importUserData only when import_ is
	 * true. On failure the message appends ": " and the status message, or just "." when the
	 * response is null. updateFields then restores the search view.
	 */
	private final void finishImport(boolean import_)
	{
		importHintLabel.setVisible(false);
		importPathField.setVisible(false);
		importButton.setVisible(false);
		importCancelButton.setVisible(false);
		
		if(import_)
		{
			String path = importPathField.getText();
			
			ResImportUserData res = getService().importUserData(path);
			if(null==res || res.getStatusCode()!=0)
			{
				new MessageDialog((Frame) getWindow(), //$NON-NLS-1$
					"<html>Der Nutzerdatenimport konnte nicht durchge&uuml;hrt werden"+((null==res)?".":": "+res.getStatusMsg())+"</html>")//$NON-NLS-1$ //$NON-NLS-2$
				.setVisible(true);
			}
			else
			{
				new MessageDialog((Frame) getWindow(),
					"<html>Nutzerdaten wurden erfolgreich aus der Datei '"+path+"' importiert.</html>")//$NON-NLS-1$ //$NON-NLS-2$
				.setVisible(true);
			}
		}
		updateFields();
	}
	
	/**
	 * The search starts only when the inherited isNextEnabled check allows it. Each click starts a
	 * new thread.
	 */
	final void onSearch(ActionEvent e)
	{
		if(isNextEnabled())
		{
			SearchThread st = new SearchThread();
			
			st.setPriority(Thread.NORM_PRIORITY);
			st.start();
		}
	}
	
	/**
	 * Asks for a directory only. It shows its name, loads the user groups into a checkable table
	 * when any exist, and then reveals the import, activation and cancel controls. A cancelled
	 * chooser or any exception takes the onCancelImport path.
	 */
	final void onChooseDirectory(ActionEvent e)
	{
		hideFields();
		Cursor oldCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("Verzeichnis f\u00fcr Nutzerimport ausw\u00e4hlen");//$NON-NLS-1$
		
		// Reset before the dialog so that a cancelled chooser leaves null, which marks the call as
		// failed.
		importFile = null;
		int res = fc.showOpenDialog(getWindow());
		if (res == JFileChooser.APPROVE_OPTION)
		{
			importFile = fc.getSelectedFile();
		}
		
		boolean fctError = (null==importFile);
		
		if(!fctError)
		{
			try
			{
				certDirLabel.setText(importFile.getName());
				certDirLabel.setVisible(true);
				groupNames = null;
				List groups = getService().getUserGroups();
				int count=(null==groups ? 0 : groups.size());
				
				if(count > 0)
				{
					// A reused table is detached from the panel before it is cleared and refilled,
					// because it is added back below. The first time round it is created and sized
					// to fill groupPanel.
					if(null!=userGroupTable)
					{
						groupPanel.remove(userGroupTable);
					}
					else
					{
						userGroupTable = new StyledLabel("listOfUserGroups"); //$NON-NLS-1$
						userGroupTable.load(getProcessMgr().getSecPkiClient().getOptions(),UserGroup.class,(Frame) getWindow(),true);
						userGroupTable.setTableSelectionMode(2);
						userGroupTable.setCheckEnabled(true);
						userGroupTable.setBounds(0,0,groupPanel.getBounds().width,groupPanel.getBounds().height);
					}
					userGroupTable.clear();
					userGroupTable.addObjects(groups);
					userGroupTable.repaint();
					groupPanel.add(userGroupTable);
					groupPanel.setVisible(true);
				}
				// These controls appear even when no groups exist, so a directory import can run
				// without any group assignment.
				importCertsButton.setVisible(true);
				activateUsersBox.setVisible(true);
				cancelButton.setVisible(true);
			}
			catch(Exception ex)
			{
				Logger.logException(ex);
				new MessageDialog((Frame) getWindow(), //$NON-NLS-1$
							"Fehler beim Lesen der Nutzerdaten aus dem Verzeichnis'"+importFile.getAbsolutePath()+"': "+ex) //$NON-NLS-1$
						.setVisible(true);
				fctError = true;
			}
		}
		
		if(fctError)
		{
			onCancelImport(null);
		}

		setCursor(oldCursor);
	}

	/**
	 * Shared by the cancel button and the error path of onChooseDirectory, which passes null since
	 * the event is not read. It hides all directory-import widgets and rebuilds the search view.
	 */
	final void onCancelImport(ActionEvent e)
	{
		Logger.logTrace("Abort user cert import."); //$NON-NLS-1$
		groupPanel.setVisible(false);
		importCertsButton.setVisible(false);
		activateUsersBox.setVisible(false);
		cancelButton.setVisible(false);
		certDirLabel.setVisible(false);
		updateFields();
	}

	/**
	 * Runs the directory import on its own thread so the wait cursor can show during the call.
	 */
	final void onReadCerts(ActionEvent e)
	{
		ImportUsersThread iut = new ImportUsersThread();
		
		iut.setPriority(Thread.NORM_PRIORITY);
		iut.start();
	}
	
	final void onAccessChanged(ItemEvent e)
	{
		updateFields();
	}
	
	/**
	 * Hides every search input together with the directory, import and search buttons, and
	 * disables the trust center combo. createAccountButton is not touched here, so only
	 * updateFields changes its visibility.
	 */
	private final void hideFields()
	{
		userStatusLabel.setVisible(false);
		userStatusCombo.setVisible(false);
		accessLabel.setVisible(false);
		accessCombo.setVisible(false);
		trustCenterCombo.setEnabled(false);
		trustCenterCombo.setVisible(false);
		serialField.setVisible(false);
		accountField.setVisible(false);
		serialLabel.setVisible(false);
		trustCenterLabel.setVisible(false);
		accountLabel.setVisible(false);
		firstNameLabel.setVisible(false);
		lastNameLabel.setVisible(false);
		streetLabel.setVisible(false);
		zipLabel.setVisible(false);
		cityLabel.setVisible(false);
		firstNameField.setVisible(false);
		lastNameField.setVisible(false);
		streetField.setVisible(false);
		zipField.setVisible(false);
		cityField.setVisible(false);
		companyLabel.setVisible(false);
		companyCombo.setVisible(false);
		departmentLabel.setVisible(false);
		departmentCombo.setVisible(false);
		readCertDirButton.setVisible(false);
		importUsersButton.setVisible(false);
		searchButton.setVisible(false);
	}
	
	/**
	 * Status and access are always shown. Type 1 adds trust center and serial number; types 1 and
	 * 17 add the name fields plus address or company/department and clear the account. Type 4
	 * clears the name, address and serial fields and shows the account field and create button.
	 * Any other type shows only status and access.
	 */
	private final void updateFields()
	{
		hideFields();
		userStatusLabel.setVisible(true);
		userStatusCombo.setVisible(true);
		accessLabel.setVisible(true);
		accessCombo.setVisible(true);
		
		UserIdType uit = (UserIdType) accessCombo.getSelectedItem();
		
		if (uit != null)
		{
			long uitId = uit.getId();
			
			/* enable name and address fields for access types 1 and 17 */
			if (1 == uitId || 17 == uitId)
			{
				accountField.setText("");
				
				if (1 == uitId)
				{
					trustCenterCombo.setEnabled(true);
					trustCenterCombo.setVisible(true);
					serialField.setVisible(true);
					serialLabel.setVisible(true);
					trustCenterLabel.setVisible(true);
				}
				
				firstNameLabel.setVisible(true);
				lastNameLabel.setVisible(true);
				streetLabel.setVisible(personalMode);
				zipLabel.setVisible(personalMode);
				cityLabel.setVisible(personalMode);
				firstNameField.setVisible(true);
				lastNameField.setVisible(true);
				streetField.setVisible(personalMode);
				zipField.setVisible(personalMode);
				cityField.setVisible(personalMode);
				companyLabel.setVisible(!personalMode);
				companyCombo.setVisible(!personalMode);
				departmentLabel.setVisible(!personalMode);
				departmentCombo.setVisible(!personalMode);
				createAccountButton.setVisible(false);
			}
			else
			{
				if (4 == uitId)
				{
					/* enable account field for PIN/pw */
					firstNameField.setText("");
					lastNameField.setText("");
					streetField.setText("");
					zipField.setText("");
					cityField.setText("");
					serialField.setText("");
					accountField.setVisible(true);
					accountLabel.setVisible(true);
					createAccountButton.setVisible(true);
				}
			}
		}
		
		readCertDirButton.setVisible(true);
		
		AppOptions ao = (AppOptions) getProcessMgr().getSecPkiClient().getOptions();
		importUsersButton.setVisible(ao.isOfferUserDataImportExport());
		searchButton.setVisible(true);
		// Focus goes to the search button after each rebuild.
		searchButton.requestFocus();
	}
	
	/**
	 *   Called when the create account button has been clicked.
	 * 
	 * @param e  not used
	 */
	final void onCreateAccount(ActionEvent e)
	{
		selectProcess("UserIdCreatePINAccount"); //$NON-NLS-1$
	}
}
