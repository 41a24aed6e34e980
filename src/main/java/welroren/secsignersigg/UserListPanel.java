/*
 * Shows a wizard page that lists the users of the current client for one access mode. From it the
 * operator can pick users to continue with, view or save the list as HTML or XHTML, export each
 * listed user's certificates to a directory, or export all user data to an XML file. onOpen places
 * the fixed-position controls once. onShow and onResize rebuild the table for the controller's
 * mode and call refreshUserTable, which fills userCerts and lastRefresh and reveals the list and
 * export buttons. Those buttons, the three status checkboxes and the two-step export-all flow all
 * go through ButtonListener, whose actions work on whatever userCerts and lastRefresh the last
 * refresh left behind.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import welroren.user.bo.Person;
import welroren.user.bo.ResExportAllUserData;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;
import welroren.user.bo.UserIdType;
import welroren.user.bo.UserPersonCert;

public class UserListPanel extends WizardPanel {
	private ImageLabel arrowImage = new ImageLabel();

	private JLabel headerLabel = new JLabel();

	private JLabel selectLabel = new JLabel();

	private JLabel statusLabel = new JLabel();

	// holds the user table
	private JPanel tablePanel = new JPanel();

	/**
	 * Replaced by a new instance on every onResize, so other components must not keep a reference
	 * to it across a resize.
	 */
	private StyledLabel userTable = new StyledLabel("listOfUsers");

	// legend labels
	private JLabel blockedLabel = new JLabel();

	private JLabel activeLabel = new JLabel();

    private JLabel inactiveLabel = new JLabel();

    private BooleanIcons legendIcons = new BooleanIcons(Color.white);

    private JLabel activeIcon = new JLabel(legendIcons.getCheckIcon());

    private JLabel blockedIcon = new JLabel(legendIcons.getCrossIcon());

    /**
     * Rows of the last refresh, or null when the controller returned no response or a non-zero
     * status code; the list and export actions iterate it directly.
     */
    private List<UserPersonCert> userCerts;

    /**
     * Set on every refresh, even a failed one, and used as the time stamp in the exported list
     * title and file name.
     */
    private Date lastRefresh;

    /**
     * Read once in onOpen from the application options and decides whether makeVisible shows the
     * XHTML list button.
     */
    private boolean xhtmlExportAllowed;

    private IconButton exportButton = new IconButton();

	private IconButton listButton = new IconButton();

	private IconButton xhtmlButton = new IconButton();

	private JCheckBox activeCheckBox = new JCheckBox();

	private JCheckBox inactiveCheckBox = new JCheckBox();

	private JCheckBox blockedCheckBox = new JCheckBox();

	private JPanel buttonPanel = new JPanel();

	private IconButton exportAllButton = new IconButton();

	private JTextField exportFileField = new JTextField();

	private IconButton exportConfirmButton = new IconButton();

	/**
	 * Builds the GUI.
	 */
    @Override
	public void onOpen() {
        super.onOpen();

		// Style values 0, 1 and 2 are the AWT Font plain, bold and italic constants.
		Font plainFont = new Font("Dialog", 0, 12);
		Font boldFont = new Font("Dialog", 1, 12);
		Font italicFont = new Font("Dialog", 2, 12);

        xhtmlExportAllowed = ((AppOptions) getProcessMgr().getSecPkiClient().getOptions()).isOfferXhtmlFormat();

		ResourceJar resourceJar = getProcessMgr().getSecPkiClient().getResources();
		ComponentFactory buttonFactory = getProcessMgr().getSecPkiClient().getHandler();

        int panelSpace = 15;
		int currentY = 15;
		int panelWidth = 597;

		// A null layout means every component below needs explicit bounds; the coordinates assume
		// the 630 by 507 panel size set next.
		this.setLayout(null);
		this.setBackground(new Color(241, 245, 245));
		this.setSize(630, 507);

        currentY += 15;
        this.add(arrowImage);
        // left, top, width, height
        arrowImage.setBounds(0, currentY + 6, 13, 11);
        headerLabel.setText("Übersicht über alle vorhandene Benutzer:");
        this.add(headerLabel);
        headerLabel.setForeground(java.awt.Color.BLACK);
        headerLabel.setFont(boldFont);
        headerLabel.setBounds(panelSpace, currentY, 425, 24);

        // The export-all button, the file name field and the confirm button share the header row;
        // only one group is shown at a time, switched by lockForExport and exportUserData.
        buttonFactory.applyTextButton(exportAllButton, "Nutzerdaten exportieren", 140);
        exportAllButton.setLocation(460, currentY + 2);
        // Stays hidden here; onResize shows it only when the option allows user data export and
        // the mode is 1.
        exportAllButton.setVisible(false);
        this.add(exportAllButton);

        exportFileField.setBounds(445, currentY, 95, 24);
        exportFileField.setVisible(false);
        this.add(exportFileField);

        buttonFactory.applyTextButton(exportConfirmButton, "Export", 55);
        exportConfirmButton.setLocation(545, currentY + 2);
        exportConfirmButton.setVisible(false);
        this.add(exportConfirmButton);

        currentY += 25;
        selectLabel.setText("Wählen Sie einen Benutzer aus der Liste zur weiteren Bearbeitung aus:");
        this.add(selectLabel);
		selectLabel.setForeground(java.awt.Color.BLACK);
        selectLabel.setFont(plainFont);
		selectLabel.setBounds(panelSpace, currentY, 595, 24);

        // The status line and the legend sit below the table, whose panel spans y 84 to 420.
        currentY = 432;
        statusLabel.setText("Es wurden noch keine Benutzer gesucht.");
        this.add(statusLabel);
        statusLabel.setForeground(java.awt.Color.BLACK);
        statusLabel.setFont(plainFont);
        statusLabel.setBounds(panelSpace, currentY, 300, 24);

        currentY = 84;
        tablePanel.setLayout(null);
        this.add(tablePanel);
        tablePanel.setBackground(java.awt.Color.WHITE);
		// left, top, width, height
        tablePanel.setBounds(panelSpace, currentY, panelWidth, 336);

        // legend
        currentY = 435;

        activeIcon.setBounds(390, currentY, 22, 18);
        this.add(activeIcon);
        activeLabel.setText("aktiv");
		activeLabel.setForeground(java.awt.Color.BLACK);
        activeLabel.setFont(plainFont);
        activeLabel.setBounds(410, currentY - 3, 90, 24);
        this.add(activeLabel);

        blockedIcon.setBounds(450, currentY, 22, 18);
        this.add(blockedIcon);

        blockedLabel.setText("gesperrt");
		blockedLabel.setForeground(java.awt.Color.BLACK);
        blockedLabel.setFont(plainFont);
        blockedLabel.setBounds(475, currentY - 3, 60, 24);
        this.add(blockedLabel);
        inactiveLabel.setText("noch inaktiv");
        inactiveLabel.setForeground(Color.GRAY);
        inactiveLabel.setFont(italicFont);
        inactiveLabel.setBounds(540 - 3, currentY - 3, 75, 24);
		inactiveLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.add(inactiveLabel);

        arrowImage.setIconResolver(resourceJar);
        arrowImage.setNormalIconPath("gfx/pfeil.gif");
        ButtonListener listener = new ButtonListener();

		buttonPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        buttonPanel.setLayout(null);
		buttonPanel.setBounds(150, 466, 310, 88);
		this.add(buttonPanel);

		// All buttons and checkboxes in buttonPanel start hidden and appear only after a refresh
		// finds at least one user, so the list and export actions never run before lastRefresh and
		// userCerts are set.
		listButton.setLocation(10, 10);
		listButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		listButton.setIconKey("gfx/b_liste_off.gif");
		listButton.setRolloverKey("gfx/b_liste_on.gif");
		listButton.setVisible(false);
		buttonPanel.add(listButton);
        listButton.addActionListener(listener);

		xhtmlButton.setLocation(10, 34);
		xhtmlButton.setBounds(10, 34, 60, 20);
		xhtmlButton.setResolver(resourceJar);
		xhtmlButton.setIconKey("gfx/b_liste_xhtml_off.gif");
		xhtmlButton.setRolloverKey("gfx/b_liste_xhtml_on.gif");
		xhtmlButton.setVisible(false);
		buttonPanel.add(xhtmlButton);
        xhtmlButton.addActionListener(listener);

		exportButton.setLocation(10, 58);
		exportButton.setResolver(resourceJar);
		exportButton.setIconKey("gfx/b_export_off.gif");
		exportButton.setRolloverKey("gfx/b_export_on.gif");
		exportButton.setVisible(false);
		buttonPanel.add(exportButton);
        exportButton.addActionListener(listener);

        activeCheckBox.setText("Aktive Nutzer");
		// All three status checkboxes start checked, so by default the list and certificate export
		// include active, inactive and blocked users.
		activeCheckBox.setSelected(true);
		activeCheckBox.setBounds(180, 10, 120, 20);
		activeCheckBox.setVisible(false);
		buttonPanel.add(activeCheckBox);

        inactiveCheckBox.setText("Inaktive Nutzer");
        inactiveCheckBox.setSelected(true);
        inactiveCheckBox.setBounds(180, 34, 120, 20);
        inactiveCheckBox.setVisible(false);
        buttonPanel.add(inactiveCheckBox);

        blockedCheckBox.setText("Gesperrte Nutzer");
		blockedCheckBox.setSelected(true);
		blockedCheckBox.setBounds(180, 58, 120, 20);
		blockedCheckBox.setVisible(false);
		buttonPanel.add(blockedCheckBox);

		// button location
        currentY = 538;
        // Moves the inherited wizard navigation buttons down to the button row and keeps their
        // horizontal positions.
        backButton.setLocation(backButton.getX(), currentY);
		nextButton.setLocation(nextButton.getX(), currentY);

        exportAllButton.addActionListener(listener);
        exportConfirmButton.addActionListener(listener);
    }

    @Override
    public void onShow() {
        // Each time the page is shown, the table is rebuilt and reloaded through onResize, so it
        // reflects the controller's current mode.
        onResize();
    }

    @Override
    public void onResize() {
        // Builds the header text from the client's short name and, when one of the PKI types
        // returned for 230 has an id equal to the controller mode, appends " mit einem <short
        // name> Zugang:".
        String mdt = getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();

        String statusHead = "Alle Benutzer des Mandanten '" + mdt + "'";
        List allPkiTypes = ((AppController) getProcessMgr().getOwner()).getSecPKIType(Integer.valueOf(230));
        UserIdType type = null;
        int mode = getController().getMode();
        for (Iterator it = allPkiTypes.iterator(); it.hasNext();) {
            type = (UserIdType) it.next();
            if (type.getId().intValue() == mode) {
                statusHead += " mit einem " + type.getShortName() + " Zugang:";
                break;
            }
        }

        // The old table is removed and a new one created because the column definition depends on
        // the type: ids 1 and 17 use "listOfUsers", every other id uses "listOfUsersPin".
        tablePanel.remove(userTable);
        userTable = null;
        if (type.getId().intValue() == 1 || type.getId().intValue() == 17) {
            userTable = new StyledLabel("listOfUsers");
        } else {
            userTable = new StyledLabel("listOfUsersPin");
        }

        try {
            // If loading the table definition fails, the exception is logged and the method
            // returns before the new table is added, the header is set or the data is refreshed.
            userTable.load(getProcessMgr().getSecPkiClient().getOptions(), UserPersonCert.class, (Frame) getWindow(), true);
        } catch (SecSignerException e) {
            Logger.logException(e);
            Logger.logInfo("SelectableTable init: " + e.getMessage());
            return;
        }

        // Multiple-interval selection is what allows the several-users branch in isNextEnabled.
        userTable.setTableSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        userTable.setCheckEnabled(false);
        userTable.setBounds(0, 0, tablePanel.getBounds().width, tablePanel.getBounds().height);
        tablePanel.add(userTable);

        headerLabel.setText(statusHead);
        // The header is set before the refresh, so it already names the mode while the rows load.
        refreshUserTable();

        boolean showExport = ((AppOptions) getProcessMgr().getSecPkiClient().getOptions()).isOfferUserDataImportExport();
        // For example, with the import/export option on but mode 4, showExport becomes false and
        // the export-all button is hidden.
        showExport = showExport && mode == 1;
        exportAllButton.setVisible(showExport);
    }

	/**
	 * Reloads the rows from the controller's cached response, updates the status line and reveals
	 * the action controls when rows exist; any exception is only logged, so the status line may
	 * keep its previous text.
	 */
	protected void refreshUserTable() {
		try {

			userTable.clear();

            UserPersonCertListResponse userCertListResponse = getController().consumeCachedStatus();
            // The time stamp is taken before the status code is checked, so a failed refresh still
            // moves lastRefresh.
            lastRefresh = new Date();
            userCerts = null;
            // A missing response and a non-zero status code both count as no users and leave
            // userCerts null.
            if (null == userCertListResponse || userCertListResponse.getStatusCode() != 0) {
                userCerts = null;
            } else {
                userCerts = userCertListResponse.getPersonCerts();
            }

            userTable.clear(); if (null != userCerts) userTable.addObjects(userCerts);
            userTable.repaint();

			// show the list and export controls only if users were found
            makeVisible(userCerts != null && !userCerts.isEmpty());

            // Chooses the German singular or plural: size 1 gives "Es wurde 1 Benutzer", size 5
            // gives "Es wurden 5 Benutzer". An empty but non-null list gives "Es wurden 0
            // Benutzer" rather than the not-found message.
            String ending = "n ";
            if (null == userCerts) {
                statusLabel.setText("Es wurden keine Benutzer in der Datenbank gefunden.");
            } else {
                if (userCerts.size() == 1)
                    ending = " ";
                statusLabel.setText("Es wurde" + ending + userCerts.size() + " Benutzer in der Datenbank gefunden.");
            }
		} catch (Exception e) {
			Logger.logException(e);
        }
    }

    @Override
    public boolean isNextEnabled() {

		// at least one user has to be selected
		if (userTable.getSelectedCount() < 1) {
            // With nothing selected, a message dialog opens and the wizard stays on this page.
            new MessageDialog((Frame) getWindow(), "<html>Bitte w&auml;hlen Sie per Mausklick mindestens einen Benutzer aus.</html>").setVisible(true);
            return false;
        }

		// exactly one user selected
		if (userTable.getSelectedCount() == 1) {

            // The single selected row's user id becomes the controller's current user; mode 4 also
            // turns on the smart card flag on the application controller, and every other mode
            // turns it off.
            UserPersonCert upc = (UserPersonCert) userTable.getSelectedObject();
            UserId userId = new UserId();
            userId.setId(upc.getUserIdId());

            int mode = getController().getMode();
            boolean isSmartCard = (mode == 4);
            ((AppController) getProcessMgr().getOwner()).setSmartCardEnabled(isSmartCard);
            getController().selectUserId(userId);

            // Only mode 17 passes the row's account name on to the controller.
            if (mode == 17) {
                getController().setExtAccountName(upc.getAccountName());
            }

		} else {
			// several users selected: assign user groups to all of them
            List selectedCerts = userTable.getSelectedRows();
            // The selected rows go to the controller as a group and the wizard switches to the
            // "AssignSeveralUserGroups" process instead of the single-user path.
            getController().setUserGroups(selectedCerts);
            selectProcess("AssignSeveralUserGroups");
		}
        return true;
	}

	// shows the list and export controls and restores the previous selection
	private final void makeVisible(boolean visible) {
		// Passing false changes nothing, so controls shown by an earlier refresh stay visible.
		if (visible) {
			exportButton.setVisible(true);
			listButton.setVisible(true);

            // The XHTML button follows the option read in onOpen, while the plain list and export
            // buttons are always shown once users exist.
            xhtmlButton.setVisible(xhtmlExportAllowed);

            activeCheckBox.setVisible(true);
            inactiveCheckBox.setVisible(true);
			blockedCheckBox.setVisible(true);

			// make first one selected
			userTable.scrollToRow(0);
			// reselect the previously chosen user
			UserId prevUser = getController().getUserId();
			// The loop does not stop at the first match, so if several rows carry the previous
			// user id, the table ends up scrolled to the last of them.
			if (null != prevUser) {
				for (int i = 0; i < userCerts.size(); i++) {
					UserPersonCert upc = userCerts.get(i);
					if (upc.getUserIdId().equals(prevUser.getId()))
						userTable.scrollToRow(i);
				}
			}
        }
    }

    /**
     * The process manager of this page is always treated as the user administration controller;
     * the cast fails if it is any other type.
     */
    public UserAdminPage getController() {
        return (UserAdminPage) super.getProcessMgr();
    }

    /**
     * Builds the user list as HTML or XHTML in memory and opens it in a document dialog. Only rows
     * whose status (1 active, 0 inactive, 2 blocked) matches a checked checkbox are written, and
     * the suggested file name carries the lastRefresh stamp with a ".xhtml" or ".html" extension.
     */
    private final void showUserList(boolean asXhtml) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd_MM_yyyy__HH_mm_ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String fileStamp = sdf1.format(lastRefresh);

        // Extra XHTML columns come from the options; the plain HTML list never has extra columns.
        String[] listFields = asXhtml ? ((AppOptions) getProcessMgr().getSecPkiClient().getOptions()).getXhtmlUserListFields() : null;

        boolean showActive = activeCheckBox.isSelected();
        // desc grows with each checked box: active alone gives "der aktiven", and active plus
        // inactive gives "der aktiven und inaktiven". With all three checked, it is replaced by
        // "aller".
        String desc = showActive ? "der aktiven" : null;
        int selectCount = 0;
        if (showActive)
            selectCount++;
        boolean showInactive = inactiveCheckBox.isSelected();
        if (showInactive) {
            selectCount++;
            desc = (null == desc ? "der" : (desc + " und")) + " inaktiven";
        }
        boolean showBlocked = blockedCheckBox.isSelected();
        if (showBlocked) {
            selectCount++;
            desc = (null == desc ? "der" : (desc + " und ")) + " gesperrten";
        }
        if (selectCount == 3) {
            desc = "aller";
        }

        // The status word in parentheses after each plain-HTML row is added only when more than
        // one status is being listed, because otherwise the title already names it.
        boolean showStatusMark = selectCount > 1;

		StringBuilder cert1 = new StringBuilder();
        if (asXhtml) {
            String title = "Liste " + desc + " SecPKI-Nutzer";
            cert1.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
            cert1.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
            cert1.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n<title>\n");
            cert1.append(title + " vom " + sdf2.format(lastRefresh) + "\n</title>\n");
            cert1.append("</head>\n<body>\n");
            cert1.append("  <h1 id=\"+title\">" + title + "</h1>\n");
            cert1.append("  <h2 id=\"timestamp\">" + sdf2.format(lastRefresh) + "</h2>\n");
            cert1.append("  <table id=\"userlist\" border=\"1\">\n");
            cert1.append("    <tbody>\n      <tr>\n");
            // The header order must match the cell order built per user below: user id, name,
            // first name, the configured extra fields, certificate number, valid from, valid to,
            // blocked date, status.
            cert1.append("        <th>UserID</th>\n        <th>Name</th>\n        <th>Vorname</th>\n");
            if (null != listFields) {
                for (String field : listFields) {
                    cert1.append("        <th>" + field + "</th>\n");
                }
            }
            cert1.append("        <th>Signaturzertifikat Nr.</th>\n");
            cert1.append("        <th>g&uuml;ltig von</th>\n        <th>g&uuml;ltig bis</th>\n        <th>gesperrt am</th>\n");
            cert1.append("        <th>Status</th>\n      </tr>\n");
        } else {
            cert1.append("<html>\n<p>\n<b>Liste " + desc + " SecPKI-Nutzer vom " + sdf2.format(lastRefresh) + "</b><p>\n");
        }
        // 0: inactive, 1: active, 2: blocked
		for (UserPersonCert upc : userCerts) {
            String lastname = upc.getLastName();
            // Names are escaped before they go into either format; a null name becomes an empty
            // string.
            String person = null == lastname ? "" : StringUtil.escapeXmlAttribute(lastname);
            String firstname = upc.getFirstname();
            String givenName = null == firstname ? "" : StringUtil.escapeXmlAttribute(firstname);
            Long userId = null;
            Date statusChangeDate = null;

            if (asXhtml) {
                person = "        <td id=\"name\">" + person + "</td>\n";
                person += "        <td id=\"vname\">" + givenName + "</td>\n";
                // In XHTML mode, each user is looked up again by id to reach the status change
                // date, personal data and signature certificate, which the table row does not
                // hold.
                userId = upc.getUserIdId();
                UserId user = getController().findUserId(userId.intValue());
                statusChangeDate = user.getUserStatus().getStatusChangeDate();
                Person data = user.getPerson();
                if (null == data) {
                    data = new Person();
                }
                // Fixed personal data keys are matched against the configured field names in lower
                // case, so a field "Email" reads the "email" value. Both the umlaut and the ae
                // spelling of the nationality key map to the same value, and any other field is
                // fetched from the controller's extended personal data.
                Hashtable values = new Hashtable();
                String value = data.getBirthFamilyName();
                values.put("geburtsname", null == value ? "" : value);
                SimpleDateFormat sdf3 = new SimpleDateFormat("dd.MM.yyyy");
                Date date = data.getBirthDate();
                values.put("geburtstag", null == date ? "" : sdf3.format(date));
                value = data.getBirthPlace();
                values.put("geburtsort", null == value ? "" : value);
                value = data.getNationality();
                values.put("nationalität", null == value ? "" : value);
                values.put("nationalitaet", null == value ? "" : value);
                value = data.getEmail();
                values.put("email", null == value ? "" : value);
                value = data.getOrganizationName();
                values.put("firma", null == value ? "" : value);
                value = data.getOrganizationUnit();
                values.put("abteilung", null == value ? "" : value);

                if (null != listFields) {
                    for (String field : listFields) {
                        if (values.containsKey(field.toLowerCase())) {
                            value = (String) values.get(field.toLowerCase());
                        } else {
                            value = getController().getExtendedPersonalDataFieldValue(userId.intValue(), field);
                        }
                        person += "        <td id=\"" + field + "\">" + (null == value ? value : StringUtil.escapeXmlAttribute(value)) + "</td>\n";
                    }
                }
                // Certificate type 1 fills the three signature certificate columns; a user without
                // one gets three empty cells so the row still lines up with the header.
                UserCertificate cert = user.getUserCertificate(1);
                if (null == cert) {
                    person += "        <td id=\"sigcertno\"></td>\n";
                    person += "        <td id=\"sigcertvalfrom\"></td>\n";
                    person += "        <td id=\"sigcertvalto\"></td>\n";
                } else {
                    person += "        <td id=\"sigcertno\">" + cert.getSerialNumber() + "</td>\n";
                    person += "        <td id=\"sigcertvalfrom\">" + sdf2.format(cert.getValidNotBefore()) + "</td>\n";
                    person += "        <td id=\"sigcertvalto\">" + sdf2.format(cert.getValidNotAfter()) + "</td>\n";
                }
            } else {
                // In plain HTML each entry reads "last name, first name".
                person += ", " + givenName;
            }

            // Rows of a status that is not checked, and rows with any status other than 0, 1 or 2,
            // are left out of both formats.
            int status = (int) upc.getUserStatusTypeId().longValue();
            if (status == 1 && showActive) {
                if (asXhtml) {
                    cert1.append("      <tr id=\"" + userId + "\">\n");
                    cert1.append("        <td id=\"userid\">" + userId + "</td>\n");
                    cert1.append(person);
                    cert1.append("        <td id=\"sigcertrevokedate\"></td>\n");
                    cert1.append("        <td id=\"state\">aktiv</td>\n");
                    cert1.append("      </tr>\n");
                } else {
                    cert1.append(person + (showStatusMark ? " (aktiv)" : "") + "<br>\n");
                }
            } else if (status == 0 && showInactive) {
                if (asXhtml) {
                    cert1.append("      <tr id=\"" + userId + "\">\n");
                    cert1.append("        <td id=\"userid\">" + userId + "</td>\n");
                    cert1.append(person);
                    cert1.append("        <td id=\"sigcertrevokedate\"></td>\n");
                    cert1.append("        <td id=\"state\">inaktiv</td>\n");
                    cert1.append("      </tr>\n");
                } else {
                    cert1.append(person + (showStatusMark ? " (inaktiv)" : "") + "<br>\n");
                }
            } else if (status == 2 && showBlocked) {
                if (asXhtml) {
                    cert1.append("      <tr id=\"" + userId + "\">\n");
                    cert1.append("        <td id=\"userid\">" + userId + "</td>\n");
                    cert1.append(person);
                    // Only blocked rows fill the blocked-date cell, using the user's status change
                    // date; active and inactive rows leave it empty.
                    cert1.append("        <td id=\"sigcertrevokedate\">" + sdf2.format(statusChangeDate) + "</td>\n");
                    cert1.append("        <td id=\"state\">gesperrt</td>\n");
                    cert1.append("      </tr>\n");
                } else {
                    cert1.append(person + (showStatusMark ? " (gesperrt)" : "") + "<br>\n");
                }
            }
		}

        // Closes the table and body only in XHTML mode; both formats end with the closing html
        // tag.
        cert1.append((asXhtml ? "    </tbody>\n  </table>\n</body>\n" : "") + "</html>\n");

		String certString = cert1.toString();
        try {
            Window window = getWindow();
            int flags = 3;
            String caption = "SecPKI Nutzer";
            ShowDocDialog dialog;
            // ShowDocDialog needs a Frame or a Dialog owner, so the window is cast to whichever
            // one it is; the document is passed as UTF-8 bytes in both cases.
            if (window instanceof Frame) {
                dialog = new ShowDocDialog((Frame) window, caption, new DocumentContent(certString.getBytes(StandardCharsets.UTF_8), "UTF-8",
                        "SecPKI_Nutzer_" + fileStamp + (asXhtml ? ".x" : ".") + "html"), flags);
            } else {
                dialog = new ShowDocDialog((Dialog) window, caption, new DocumentContent(certString.getBytes(StandardCharsets.UTF_8), "UTF-8",
                        "SecPKI_Nutzer_" + fileStamp + (asXhtml ? ".x" : ".") + "html"), flags);
            }
            dialog.setViewerEnabled(false);
			dialog.setVisible(true);
		} catch (Exception e) {
			Logger.logException(e);
            Logger.logInfo("Could not show user list: " + e.getMessage());
        }
    }

	/**
	 * Lets the user choose a directory and writes the certificates of every listed user whose
	 * status is checked into it, then reports the count; cancelling the chooser exports nothing
	 * and shows no message.
	 */
	private final void exportCertificates() {
		File exportScheme = null;

		JFileChooser fileChooserSave = new JFileChooser();
		fileChooserSave.setDialogTitle("Export-Verzeichnis auswählen");
		fileChooserSave.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        Cursor defaultCursor = this.getCursor();
		// The wait cursor is shown only while the chooser is open and is restored before the
		// export starts.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		int result = fileChooserSave.showOpenDialog(this.getWindow());
        if (result == JFileChooser.APPROVE_OPTION) {
			exportScheme = fileChooserSave.getSelectedFile();
        }
        this.setCursor(defaultCursor);
        if (null != exportScheme) {
            int userCount = 0;

            boolean exportActive = activeCheckBox.isSelected();
            boolean exportInactive = inactiveCheckBox.isSelected();
            boolean exportBlocked = blockedCheckBox.isSelected();
            // Shared across all users in this run so that saveCertificates can give users with the
            // same name distinct file names.
            Map<String, Boolean> exportedNames = new HashMap<>();
            for (UserPersonCert upc : userCerts) {
                try {
                    // The base name is "<last name>_<first name>", escaped; a null part is written
                    // as "null" by string concatenation.
                    String targetName = StringUtil.escapeXmlAttribute(upc.getLastName() + "_" + upc.getFirstname());
                    // 0: inactive, 1: active, 2: blocked
                    int status = (int) upc.getUserStatusTypeId().longValue();
                    if (status == 1 && exportActive) {
                        saveCertificates(exportScheme, targetName, upc.getUserIdId(), exportedNames);
                    } else if (status == 0 && exportInactive) {
                        saveCertificates(exportScheme, targetName, upc.getUserIdId(), exportedNames);
                    } else if (status == 2 && exportBlocked) {
                        saveCertificates(exportScheme, targetName, upc.getUserIdId(), exportedNames);
                    }

                    // counts every listed user, whether exported or not
                    userCount++;
                } catch (Exception e) {
                    // A failing user is logged and skipped; since the count is incremented after
                    // the save, that user is not counted in the final message.
                    Logger.logException(e);
                    Logger.logError("Could not export certificate(s): " + e.getMessage());
                }
            }

            MessageDialog msg = new MessageDialog((Frame) this.getWindow(), "<html>"
                    + "Es wurden Zertifikate f&uuml;r " + userCount + " Nutzer ins Verzeichnis " + exportScheme.getAbsolutePath() + " exportiert.</html>");
            msg.setVisible(true);
        }
    }
    
    /**
     * Reserves a unique prefix for this user in exportedNames, then writes each certificate found
     * under the user id as a file in the export directory, named by certificate type. The prefix
     * is reserved before the lookup, so a missing user still uses up its name.
     */
    private final void saveCertificates(File exportScheme, String caption, Long userId, Map<String, Boolean> exportedNames) throws SecSignerException, IOException {
        String targetName = caption + "_";
        int number = 1;
        // The first user named "Name_Vorname" gets the prefix "Name_Vorname_" and number 1; a
        // second one finds that prefix taken and gets "Name_Vorname2_" with number 2.
        while (exportedNames.get(targetName) != null) {
            number++;
            targetName = caption + number + "_";
        }
        exportedNames.put(targetName, Boolean.TRUE);
        UserId user = getController().findUserId(userId.intValue());
        if (null == user) {
            throw new SecSignerException("No user found for ID " + userId);
        }
        UserCertificate[] certs = user.getUserCertificates();
        int maxCount = null == certs ? 0 : certs.length;
        Logger.logTrace("Found " + maxCount + " certificates for user with ID " + userId);
        Long type;
        for (int i = 0; i < maxCount; i++) {
            type = certs[i].getCertificateTypeId();
            // Types 1, 2 and 4 are written as "<prefix>QS.der", "<prefix>AS.der" and
            // "<prefix>VS.der"; any other type except 3 is skipped.
            if (type.intValue() == 1) {
                Logger.logTrace("Saving certificate " + targetName + "QS.der");
                FileUtils.writeFile(exportFile(exportScheme, targetName + "QS.der"), certs[i].getCertificate());
            } else if (type.intValue() == 2) {
                Logger.logTrace("Saving certificate " + targetName + "AS.der");
                FileUtils.writeFile(exportFile(exportScheme, targetName + "AS.der"), certs[i].getCertificate());
            }
            if (type.intValue() == 4) {
                Logger.logTrace("Saving certificate " + targetName + "VS.der");
                FileUtils.writeFile(exportFile(exportScheme, targetName + "VS.der"), certs[i].getCertificate());
            }
            if (type.intValue() == 3) {
                // first user with this name -> name without number, else with
                Logger.logTrace("Saving certificate " + targetName + ".atz");
                // Type 3 is named from caption and number rather than from the prefix: the first
                // "Name_Vorname" gets "Name_Vorname.atz" and the second gets "Name_Vorname_2.atz",
                // while the trace message above shows the prefix form.
                FileUtils.writeFile(exportFile(exportScheme, caption + (number > 1 ? "_" + number : "") + ".atz"), certs[i].getCertificate());
            }
        }
    }

    /**
     * Resolves a file name inside the export directory and throws IOException when its canonical
     * path equals the directory itself (for example ".") or lies outside it (for example "../x").
     * The uncanonicalised File is returned.
     */
    private static File exportFile(File exportDir, String name) throws IOException {
        File target = new File(exportDir, name);
        File base = exportDir.getCanonicalFile();
        File resolved = target.getCanonicalFile();
        if (resolved.equals(base) || !resolved.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid export file name: " + name);
        }
        return target;
    }

    /**
     * First step of the export-all flow: disables every list and export control and the wizard's
     * next button, then swaps the export-all button for the file name field and confirm button.
     * exportUserData undoes all of this.
     */
    private final void lockForExport() {
		listButton.setEnabled(false);
        xhtmlButton.setEnabled(false);
		exportButton.setEnabled(false);
		activeCheckBox.setEnabled(false);
		inactiveCheckBox.setEnabled(false);
		blockedCheckBox.setEnabled(false);
		getNextButton().setEnabled(false);

		exportAllButton.setVisible(false);
		exportFileField.setVisible(true);
		exportConfirmButton.setVisible(true);
	}

	/**
	 * Second step of the export-all flow, run by the confirm button: hides the input controls,
	 * asks the controller to export all user data of the current mode to the given file, shows the
	 * result and then re-enables what lockForExport disabled.
	 */
	private final void exportUserData() {
		exportFileField.setVisible(false);
		exportConfirmButton.setVisible(false);

		String fileName = exportFileField.getText();
		// The extension check ignores case: "daten" becomes "daten.xml", while "DATEN.XML" is kept
		// as it is; an empty field becomes ".xml".
		if (!fileName.toLowerCase().endsWith(".xml")) {
			fileName += ".xml";
		}
		// Only the current mode is passed as the type to export.
		int[] types = { getController().getMode() };
		ResExportAllUserData response = getController().exportAllUserData(types, fileName);
		// A null response and a non-zero status code both count as failure; only a non-null failed
		// response adds its status message to the text.
		if (null == response || response.getStatusCode() != 0) {
            new MessageDialog((Frame) this.getWindow(), "<html>"
                + "Der Nutzerdatenexport konnte nicht durchgef&uuml;hrt werden" + (null == response ? "." : response.getStatusMsg()) + "</html>").setVisible(true);
			
		} else {
            new MessageDialog((Frame) this.getWindow(), "<html>"
                + "Die Nutzerdaten wurden erfolgreich in die Datei '" + fileName + "' exportiert.</html>").setVisible(true);
			
		}

		// restore the controls locked for the export
		listButton.setEnabled(true);
		xhtmlButton.setEnabled(true);
		exportButton.setEnabled(true);
		activeCheckBox.setEnabled(true);
		inactiveCheckBox.setEnabled(true);
		blockedCheckBox.setEnabled(true);
		getNextButton().setEnabled(true);

		// The controls are restored on success and on failure alike, so the page can run another
		// export.
		exportAllButton.setVisible(true);
	}

	// --------------- Nested classes --------------
	class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent evt) {
			// Dispatches by comparing the event source with the panel's own button instances; an
			// event from any other source is ignored.
			Object matchButton = evt.getSource();
			if (matchButton == exportButton) {
				exportCertificates();
			} else if (matchButton == listButton) {
				showUserList(false);
			} else if (matchButton == xhtmlButton) {
				showUserList(true);
			} else if (matchButton == exportAllButton) {
				lockForExport();
			} else if (matchButton == exportConfirmButton) {
				exportUserData();
			}
		}
	}
}
