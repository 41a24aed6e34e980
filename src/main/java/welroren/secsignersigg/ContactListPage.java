/*
 * Shows the addresses stored for one person in a single-selection table and lets the user create,
 * edit or reload them. onOpen builds the fixed-position layout and loads the table definition for
 * Contact. onShow reads the person from the user administration process manager, reached through
 * getAdminPage, and fills the table through loadContacts. Editing and creating both store a
 * Contact on that manager and switch to the PKIEditContact page, so the editor takes its input
 * from the manager. The edit button is enabled only while the table has a selection.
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
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import welroren.bo.Contact;
import welroren.user.bo.Person;

public class ContactListPage extends BottomButtonsLayout {

    /**
     * The person whose addresses are listed. It is set in onShow and used by loadContacts and
     * createContact, so neither works before the page has been shown.
     */
    private Person currentPerson;

    ImageLabel arrowIcon = new ImageLabel();
    JLabel titleLabel = new JLabel();
    WrappedLabel descLabel = new WrappedLabel();
    JLabel countLabel = new JLabel();
    IconButton refreshButton = new IconButton();
    IconButton editButton = new IconButton();
    IconButton newButton = new IconButton();
    StyledLabel contactTable = new StyledLabel("listOfContacts");

    public ContactListPage() {
    }

    @Override
    public void onOpen() {
        super.onOpen();
        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(800, 600);

        add(arrowIcon);
        arrowIcon.setBounds(0, 36, 13, 11);
        titleLabel.setText("Übersicht über alle vorhandene Adressen vom Benutzer ");
        add(titleLabel);
        titleLabel.setForeground(Color.black);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        titleLabel.setBounds(15, 30, 595, 24);
        descLabel.setText("Bitte legen Sie einen neue Adresse an oder wählen Sie eine Adresse aus der Liste aus, die Sie ändern möchten.");
        descLabel.setLayout(null);
        add(descLabel);
        descLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        descLabel.setBounds(15, 55, 595, 40);
        countLabel.setText("Es wurden noch keine Adressen gesucht.");
        add(countLabel);
        countLabel.setForeground(Color.black);
        countLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        countLabel.setBounds(15, 425, 595, 24);

        refreshButton.setText("Liste aktualisieren");
        // All three buttons share the action command OK, so ContactButtonListener tells them apart
        // by source, not by command.
        refreshButton.setActionCommand("OK");
        refreshButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(refreshButton);
        refreshButton.setBounds(497, 431, 113, 18);
        editButton.setText("ändern");
        editButton.setActionCommand("OK");
        editButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(editButton);
        editButton.setBounds(553, 467, 57, 18);
        newButton.setText("anlegen");
        newButton.setActionCommand("OK");
        newButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(newButton);
        newButton.setBounds(480, 467, 61, 18);

        arrowIcon.setBounds(0, 36, 13, 11);
        titleLabel.setBounds(15, 30, 595, 24);
        descLabel.setBounds(15, 55, 595, 40);
        countLabel.setBounds(15, 425, 595, 24);
        refreshButton.setBounds(497, 431, 113, 18);
        editButton.setBounds(553, 467, 57, 18);
        newButton.setBounds(480, 467, 61, 18);

        // If the table definition cannot be loaded, the method returns here: the table is never
        // added, and none of the button icons or listeners below are installed.
        try {
            contactTable.load(getProcessMgr().getSecPkiClient().getOptions(), Contact.class, (Frame)getWindow());
        } catch (SecSignerException e) {
            Logger.logException(e);
            Logger.logInfo("SelectableTable init: " + e.getMessage());
            return;
        }
        contactTable.setTableSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(contactTable);
        contactTable.setBounds(15, 95, 595, 330);

        editButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        editButton.setIconKey("gfx/b_aendern_off.gif");
        editButton.setRolloverKey("gfx/b_aendern_on.gif");
        newButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        newButton.setIconKey("gfx/b_anlegen_off.gif");
        newButton.setRolloverKey("gfx/b_anlegen_on.gif");
        refreshButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        refreshButton.setIconKey("gfx/b_liste_aktu_off.gif");
        refreshButton.setRolloverKey("gfx/b_liste_aktu_on.gif");
        arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");

        ContactButtonListener listener = new ContactButtonListener();
        contactTable.addSelectionListener(new ContactSelectionListener());
        editButton.addActionListener(listener);
        newButton.addActionListener(listener);
        refreshButton.addActionListener(listener);
    }

    @Override
    public void onShow() {
        // Both buttons stay disabled while the list loads. Afterwards only new is re-enabled, and
        // edit waits for a selection event.
        newButton.setEnabled(false);
        editButton.setEnabled(false);

        // The person's first and last name, separated by a space and inside double quotes, are
        // appended to the title text set in onOpen.
        currentPerson = getAdminPage().getUserId().getPerson();
        titleLabel.setText(titleLabel.getText() + "\"" + currentPerson.getFirstName()
                           + " " + currentPerson.getLastName() + "\"");
        loadContacts();

        newButton.setEnabled(true);
    }

    public void loadContacts() {
        // The refresh button shows a busy animation during the load; it is stopped after a normal
        // load and also after a caught exception.
        BusyButton busy = new BusyButton();
        busy.startAnimation(refreshButton);
        try {
            contactTable.refresh();
            List contacts = getAdminPage().getContactsForPerson(currentPerson);
            contactTable.addObjects(contacts);
            if (contacts != null) {
                if (!contacts.isEmpty()) {
                    try {
                        // A failure to scroll is ignored so that the count label below is still
                        // updated.
                        contactTable.scrollToRow(0);
                    } catch (Exception ex) { }
                }

                // The suffix builds the German singular and plural together. Size 1 gives "Es
                // wurde 1 Adresse in ...", size 3 gives "Es wurden 3 Adressen in ...", and an
                // empty list takes the plural with 0.
                String suffix = "n ";
                if (contacts.size() == 1) {
                    suffix = " ";
                }
                countLabel.setText("Es wurde" + suffix + contacts.size() + " Adresse" + suffix + "in der Datenbank gefunden.");
            } else {
                countLabel.setText("Es wurden keine Adresse in der Datenbank gefunden.");
            }
		} catch (Exception ex) {
			// Any load failure is shown in a dialog with the exception text and also logged.
			new MessageDialog((Frame)getWindow(), "Fehler beim Lesen der Adressen. Technische Ursache: " + ex).show();
            Logger.logException(ex);
		}
        busy.stopAnimation();
    }

    public UserAdminPage getAdminPage() {
        // Valid only when the process manager of this page is a UserAdminPage; otherwise the cast
        // throws ClassCastException.
        return (UserAdminPage)super.getProcessMgr();
    }

    final void editSelectedContact(java.awt.event.ActionEvent event) {
        // The selected row is handed over by storing it on the manager before the editor page is
        // displayed.
        getAdminPage().setContact((Contact)contactTable.getSelectedObject());
        getAdminPage().display("PKIEditContact");
    }

    final void createContact(java.awt.event.ActionEvent event) {
        // A fresh Contact is stored first, so that the person id can be set on the contact the
        // manager returns before PKIEditContact opens.
        getAdminPage().setContact(new Contact());
        getAdminPage().getContact().setPersonId(currentPerson.getId()); // assign the current person to the new contact
        getAdminPage().display("PKIEditContact");
    }

    final void refreshContacts(java.awt.event.ActionEvent event) {
        // Same enable sequence as onShow, but the person is not reread and the title is not
        // changed.
        newButton.setEnabled(false);
        editButton.setEnabled(false);
        loadContacts();
        newButton.setEnabled(true);
    }

    class ContactSelectionListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent event) {
            // Runs on every selection change, so clearing the selection disables edit again.
            editButton.setEnabled(contactTable.getSelectedCount() > 0);
        }
    }

    class ContactButtonListener implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            if (source == editButton) {
                editSelectedContact(event);
            } else if (source == newButton) {
                createContact(event);
            } else if (source == refreshButton) {
                refreshContacts(event);
            }
        }
    }
}
