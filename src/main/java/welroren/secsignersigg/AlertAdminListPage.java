/*
 * Shows the stored e-mail alert configurations (AlertAdmin objects) in one table and hands one of
 * them to the SecPKIAdminPages controller for the edit page. onOpen builds the fixed-position
 * layout and loads the table's setup. Each onShow or onResize fetches the list anew from the
 * AppController and fills the table through showAlertAdmins. isNextEnabled stores the selected
 * row's object in the controller, while the new button stores a fresh AlertAdmin and switches to
 * the AlertAdminEdit view.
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

import welroren.bo.AlertAdmin;

/**
 * List alert administrators page. Choose an
 * administrator from a list to later modify him.
 * 
 */
public class AlertAdminListPage extends BottomButtonsLayout {

	/**
	 * Back arrow
	 */
	ImageLabel backArrow = new ImageLabel();
	/**
	 * Title
	 */
	JLabel titleLabel = new JLabel();
	/**
	 * Status message
	 */
	JLabel infoLabel = new JLabel();
	/**
	 * Create administrator
	 */
	IconButton newButton = new IconButton();
	/**
	 * Table panel
	 */
	JPanel tablePanel = new JPanel();
	/**
	 * Table for alert administrators
	 */
	StyledLabel alertAdminTable = new StyledLabel("listOfEmailTypes");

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

		// Back Arrow

		add(backArrow);
		backArrow.setBounds(0, 36, 13, 11);

		// Title Label

		titleLabel.setText("Übersicht der E-mail-Benachrichtigungstypen:");
		add(titleLabel);
		titleLabel.setForeground(Color.black);
		titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		titleLabel.setBounds(15, 30, 400, 24);

		// Status Label

		infoLabel.setText("Es wurden noch keine Benachrichtigungstypen gesucht.");
		add(infoLabel);
		infoLabel.setForeground(Color.black);
		infoLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		infoLabel.setBounds(15, 437, 595, 24);

		// New Button

		newButton.setText("neue EMail-Benachrichtigung");
		newButton.setActionCommand("OK");
		newButton.setContentAreaFilled(true);
		newButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(newButton);
		newButton.setBounds(347, 467, 165, 24);

		// table panel

		tablePanel.setLayout(null);
		add(tablePanel);
		tablePanel.setBackground(Color.white);
		tablePanel.setBounds(15, 72, 597, 360);

		// alertAdminTable

		alertAdminTable.setBounds(0, 0, tablePanel.getBounds().width,
				tablePanel.getBounds().height);
		// The table fills the white panel completely. If its setup fails, onOpen logs and returns
		// here, so the table is never added and the new button gets no icons and no listener.
		try {
			alertAdminTable.load(getProcessMgr().getSecPkiClient().getOptions(),
					AlertAdmin.class, (Frame) getWindow());
		} catch (SecSignerException ex) {
			Logger.logException(ex);
			Logger.logInfo("SelectableTable init: " + ex.getMessage());
			return;
		}
		alertAdminTable.setTableSelectionMode(0);
		tablePanel.add(alertAdminTable);

		// resources
		
		newButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		newButton.setIconKey("gfx/b_neu_email_off.gif");
		newButton.setRolloverKey("gfx/b_neu_email_on.gif");
		backArrow.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		backArrow.setNormalIconPath("gfx/pfeil.gif");

		// eventing

		NewButtonListener newButtonListener = new NewButtonListener();
		newButton.addActionListener(newButtonListener);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void onShow() {
		onResize();
	}

	/**
	 * Load administrators into table
	 */
	@Override
	public void onResize() {
		// Every call fetches the list from the AppController again, so the table shows the result
		// of the most recent show or resize.
		showAlertAdmins(((AppController) getProcessMgr().getOwner())
				.fetchAlertAdmins());
	}

	/**
	 * Load alert administrators into table
	 * 
	 * @param list
	 *            a list of {@link AlertAdmin} objects
	 */
	protected void showAlertAdmins(List<AlertAdmin> list) {
		// The table is cleared before anything else, so a null list leaves it empty and only the
		// "keine" message is shown.
		alertAdminTable.clear();
		if (list != null) {
			alertAdminTable.addObjects(list);

			if (!list.isEmpty()) {
				// select first
				try {
					alertAdminTable.scrollToRow(0);
				} catch (Exception e) {
					// ignore
				}
			}

			// The endings keep the German sentence in agreement with the count. 1 gives "Es wurde
			// 1 EMail-Benachrichtigungstyp in der Datenbank gefunden.", 3 gives "Es wurden 3
			// EMail-Benachrichtigungstypen in der Datenbank gefunden.", and an empty list gives
			// the plural form with 0.
			String ending = "n ";
			String ending2 = "en ";
			if (list.size() == 1) {
				ending = " ";
				ending2 = " ";
			}
			infoLabel.setText("Es wurde" + ending + list.size()
					+ " EMail-Benachrichtigungstyp" + ending2
					+ "in der Datenbank gefunden.");
		} else {
			infoLabel
					.setText("Es wurden keine EMail-Benachrichtigungstypen in der Datenbank gefunden.");
		}
	}

	/**
	 * Store the selected alert administrator.
	 */
	@Override
	public boolean isNextEnabled() {
		// Without a selected row there is no alert administrator to edit.
		if (alertAdminTable.getSelectedCount() < 1) {
			new MessageDialog((Frame) getWindow(),
					"Bitte wählen Sie per Mausklick einen Benutzer aus.")
					.show();
			return false;
		}

		// The selected object is stored in the controller, where the edit page reads it through
		// getAlertAdmin.
		AlertAdmin a = (AlertAdmin) alertAdminTable.getSelectedObject();
		getController().setAlertAdmin(a);

		return true;
	}

	/**
	 * Get the admin pages controller of this page.
	 */
	public SecPKIAdminPages getController() {
		return (SecPKIAdminPages) super.getProcessMgr();
	}

	/**
	 * Create new alert administrator
	 */
	final void onNewAlertAdmin(ActionEvent e) {
		// A fresh bean goes into the controller before the view switch, so the edit page finds it
		// when shown. The edit page clears its inputs when the bean has no type id.
		getController().setAlertAdmin(new AlertAdmin());
		selectProcess("AlertAdminEdit");
	}

	/**
	 * Button listener
	 */
	class NewButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			Object o = event.getSource();

			if (o == newButton) {
				onNewAlertAdmin(event);
			}
		}
	}

}
