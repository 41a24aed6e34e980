/*
 * Lets the user pick one user group for the rights wizard run by RightsController. onOpen builds
 * the fixed-position layout, loads the table setup, and wires one selection listener plus one
 * button listener shared by all three buttons. onShow disables both assign buttons and loads the
 * groups from the AppController. Selecting a row enables the assign buttons. Pressing one runs
 * isNextEnabled, which stores the selected group in the controller, and then switches to the
 * PKIDataProcess or PKIDataItem view. The refresh button reloads the list.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import welroren.user.bo.UserGroup;

/**
 * Select user group page. Choose a user group from a list to assign rights to it.
 * 
 */
public class UserGroupSelectionPage extends BottomButtonsLayout {

	/**
	 * Back arrow
	 */
	ImageLabel backArrow = new ImageLabel();
	/**
	 * Title
	 */
	JLabel titleLabel = new JLabel();
	/**
	 * Table caption
	 */
	JLabel infoLabel = new JLabel();
	/**
	 * Status message
	 */
	JLabel statusLabel = new JLabel();
	/**
	 * Refresh list
	 */
	IconButton refreshButton = new IconButton();
	/**
	 * Set process rights
	 */
	IconButton assignProcessRightsButton = new IconButton();
	/**
	 * Set Data Item rights
	 */
	IconButton assignDataRightsButton = new IconButton();
	/**
	 * Table panel
	 */
	JPanel tablePanel = new JPanel();
	/**
	 * Table for user groups
	 */
	StyledLabel userGroupTable = new StyledLabel("listOfUserGroups");

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void onOpen() {
		super.onOpen();
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(630, 507);

		// backArrow
		add(backArrow);
		backArrow.setBounds(0, 36, 13, 11);

		// titleLabel
		titleLabel.setText("Benutzergruppenübersicht zum Mandanten");
		add(titleLabel);
		titleLabel.setForeground(Color.black);
		titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		titleLabel.setBounds(15, 30, 255, 24);

		// infoLabel
		infoLabel.setText("Bitte wählen Sie eine Benutzergruppe aus der Liste aus, der Sie Rechte zuordnen möchten.");
		add(infoLabel);
		infoLabel.setForeground(Color.black);
		infoLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		infoLabel.setBounds(12, 60, 595, 24);

		// statusLabel
		statusLabel.setText("Es wurden noch keine Benutzergruppe gesucht.");
		add(statusLabel);
		statusLabel.setForeground(Color.black);
		statusLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		statusLabel.setBounds(15, 425, 400, 24);

		// refreshButton
		refreshButton.setText("Liste aktualisieren");
		refreshButton.setActionCommand("OK");
		refreshButton.setContentAreaFilled(true);
		refreshButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(refreshButton);
		refreshButton.setBounds(497, 431, 113, 24);

		// assignProcessRightsButton
		assignProcessRightsButton.setText("Prozessrechte zuordnen");
		assignProcessRightsButton.setActionCommand("OK");
		assignProcessRightsButton.setContentAreaFilled(true);
		assignProcessRightsButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(assignProcessRightsButton);
		assignProcessRightsButton.setBounds(286, 467, 140, 24);

		// assignDataRightsButton
		assignDataRightsButton.setText("Datenzugriffsrechte zuordnen");
		assignDataRightsButton.setActionCommand("OK");
		assignDataRightsButton.setContentAreaFilled(true);
		assignDataRightsButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(assignDataRightsButton);
		assignDataRightsButton.setBounds(438, 467, 172, 24);

		// table panel
		tablePanel.setLayout(null);
		add(tablePanel);
		tablePanel.setBackground(Color.white);
		tablePanel.setBounds(15, 90, 597, 330);

		// userGroupTable
		try {
			// If the table setup fails, onOpen logs and returns, so the table, the icons and all
			// listeners are skipped.
			userGroupTable.load(getProcessMgr().getSecPkiClient().getOptions(), UserGroup.class,
					(Frame) getWindow());
		} catch (SecSignerException ex) {
			Logger.logException(ex);
			Logger.logInfo("SelectableTable init: " + ex.getMessage());
			return;
		}
		userGroupTable.setTableSelectionMode(0);
		// The table is sized to the whole 597 by 330 panel once its setup has loaded.
		userGroupTable.setBounds(0, 0, tablePanel.getBounds().width,
				tablePanel.getBounds().height);
		tablePanel.add(userGroupTable);

		// resources
		backArrow.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		backArrow.setNormalIconPath("gfx/pfeil.gif");
		refreshButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		refreshButton.setIconKey("gfx/b_liste_aktu_off.gif");
		refreshButton.setRolloverKey("gfx/b_liste_aktu_off.on");
		assignProcessRightsButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		assignProcessRightsButton.setIconKey("gfx/b_proz_rech_zuo_off.gif");
		assignProcessRightsButton.setRolloverKey("gfx/b_proz_rech_zuo_on.gif");
		assignDataRightsButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		assignDataRightsButton.setIconKey("gfx/b_dat_zug_rech_zuo_off.gif");
		assignDataRightsButton.setRolloverKey("gfx/b_dat_zug_rech_zuo_on.gif");

		// eventing
		ButtonListener buttonListener = new ButtonListener();
		// One ButtonListener instance serves all three buttons and tells them apart by event
		// source.
		userGroupTable.addSelectionListener(new SelectionListener());
		refreshButton.addActionListener(buttonListener);
		assignProcessRightsButton.addActionListener(buttonListener);
		assignDataRightsButton.addActionListener(buttonListener);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void onShow() {
		// Both assign buttons start disabled on each show, and only the selection listener enables
		// them once a row is selected.
		assignProcessRightsButton.setEnabled(false);
		assignDataRightsButton.setEnabled(false);
		loadUserGroups();
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public boolean isNextEnabled() {
		// A negative selected row means nothing is selected. A message dialog then asks for a
		// click, and returning false keeps the page where it is.
		if (userGroupTable.getSelectedRow() < 0) {
			new MessageDialog(
					(Frame) getWindow(),
					"Bitte wählen Sie per Mausklick eine Benutzergruppe aus.")
					.setVisible(true);
			return false;
		}

		// The selected group goes into the RightsController, where getUserGroup returns it.
		UserGroup g = (UserGroup) userGroupTable.getSelectedObject();
		getController().setUserGroup(g);

		return true;
	}

	/**
	 * Load user groups into table
	 */
	public void loadUserGroups() {
		try {
			List<UserGroup> list = null;
			// The table is cleared first, so an error or a failed fetch leaves it empty.
			userGroupTable.clear();
			UserGroupListResponse resp = ((AppController) getProcessMgr().getOwner()).fetchStatus();
			// Groups are taken only from a non-null response with status code 0. Any other
			// response falls through to the "keine" message.
			if (resp != null && 0 == resp.getStatusCode()) {
				list = resp.getGroups();
			}

			if (list != null) {
				userGroupTable.addObjects(list);
				if (!list.isEmpty()) {
					userGroupTable.scrollToRow(0);
				}

				// One ending serves both places in the sentence. 1 gives "Es wurde 1
				// Benutzergruppe in der Datenbank gefunden.", and 4 gives "Es wurden 4
				// Benutzergruppen in der Datenbank gefunden."
				String ending = "n ";
				if (list.size() == 1) {
					ending = " ";
				}
				statusLabel.setText("Es wurde" + ending + list.size()
						+ " Benutzergruppe" + ending
						+ "in der Datenbank gefunden.");
			} else {
				statusLabel
						.setText("Es wurden keine Benutzergruppe in der Datenbank gefunden.");
			}
		} catch (Exception e) {
			// Any exception while loading is shown with its text in a dialog and logged. The
			// status label keeps its previous text.
			new MessageDialog((Frame) getWindow(),
					"Fehler beim Lesen der Benutzergruppen. Technische Ursache: "
							+ e).setVisible(true);
			Logger.logException(e);
		}
	}

	/**
	 * Refresh list
	 */
	final void onRefresh(ActionEvent e) {
		// The next button is disabled before the list is reloaded.
		getNextButton().setEnabled(false);
		loadUserGroups();
	}

	/**
	 * Get the rights controller of this page.
	 */
	public RightsController getController() {
		// The cast requires this page to be hosted by a RightsController, which
		// createUserGroupSelectionPage arranges through setProcessMgr.
		return (RightsController) super.getProcessMgr();
	}

	/**
	 * Set process rights
	 */
	final void onAssignProcessRights(ActionEvent e) {
		// isNextEnabled both checks the selection and stores the group, so the view switch happens
		// only once a group is in the controller.
		if (isNextEnabled()) {
			selectProcess("PKIDataProcess");
		}
	}

	/**
	 * Set Data Item rights
	 */
	final void onAssignDataRights(ActionEvent e) {
		if (isNextEnabled()) {
			selectProcess("PKIDataItem");
		}
	}

	/**
	 * Table selection listener
	 */
	class SelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Any selected row, including the first, enables the buttons; no selection disables
			// them.
			boolean f = userGroupTable.getSelectedRow() >= 0;
			assignProcessRightsButton.setEnabled(f);
			assignDataRightsButton.setEnabled(f);
		}
	}

	/**
	 * Button listener
	 */
	class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			Object o = event.getSource();

			if (o == refreshButton) {
				onRefresh(event);
			}

			// Refresh is checked on its own, then the two assign buttons as alternatives. Since
			// the three sources differ, only one handler runs per click.
			if (o == assignProcessRightsButton) {
				onAssignProcessRights(event);
			} else if (o == assignDataRightsButton) {
				onAssignDataRights(event);
			}
		}
	}
}
