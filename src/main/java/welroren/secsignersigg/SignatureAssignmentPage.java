/*
 * Lets an administrator assign e-mail sender addresses to the users whose signature cards sign
 * those e-mails. The upper table holds EmailSignUserId rows and the lower table holds
 * UserPersonCert rows. Selecting an address scrolls the user table to the assigned user, and
 * picking a different user while an address is selected reassigns it after confirmation. Adding,
 * removing and reassigning only change the rows in memory; beforeNext asks once and then sends the
 * whole address list to the controller. Both tables are built and filled on the first onResize
 * that completes and are only resized afterwards.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import welroren.secpki.bo.EmailSignUserId;
import welroren.user.bo.UserPersonCert;

public class SignatureAssignmentPage extends WizardPanel
{
    private ImageLabel arrowIcon = new ImageLabel();
    private JLabel titleLabel = new JLabel();
    private WrappedLabel descriptionText = new WrappedLabel();
    private JLabel loadStatusLabel = new JLabel();
    private JPanel userPanel = new JPanel();
    private JPanel addressPanel = new JPanel();
    private JLabel blockedLabel = new JLabel();
    private JLabel activeLabel = new JLabel();
    /**
     * onResize replaces this instance, and the listeners read the field rather than a captured
     * copy, so they always work on the current table.
     */
    private StyledLabel userTable = new StyledLabel("listOfUsers");
    private StyledLabel fromAddressTable = new StyledLabel("fromAddr");
    /**
     * Supplies the check and cross icons for the legend that explains the active and blocked
     * marks.
     */
    private BooleanIcons colorIcon = new BooleanIcons(Color.white);
    private JLabel activeIcon = new JLabel(colorIcon.getCheckIcon());
    private JLabel blockedIcon = new JLabel(colorIcon.getCrossIcon());
    private IconButton addButton = new IconButton();
    private IconButton deleteButton = new IconButton();
    private WrappedLabel infoText = new WrappedLabel();

    @Override
    public void onOpen()
    {
        super.onOpen();

        initComponents();
    }

    private final void initComponents()
    {
        setLayout(null);

        Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

        setBackground(new Color(241, 245, 245));
        setSize(630, 507);

        addButton.setCursor(handCursor);
        addButton.setBounds(new Rectangle(517, 230, 95, 18));
        deleteButton.setBounds(new Rectangle(427, 230, 85, 18));
        deleteButton.setCursor(handCursor);

        arrowIcon.setBounds(new Rectangle(0, 20, 13, 11));

        titleLabel.setText("Zuordnung von From-Adressen zu Signaturkarten");
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        titleLabel.setBounds(new Rectangle(15, 14, 595, 24));

        descriptionText.setText("Bitte wählen Sie eine Absender-Adresse aus der Liste aus und ordnen Sie ihr einen Benutzer (bzw. dessen Signaturkarte) aus der unteren Liste zu. Mit einem Doppel-Klick können Sie die Absender-Adresse editieren.");
        infoText.setBounds(new Rectangle(15, 222, 411, 48));
        infoText.setFont(new Font("Dialog", Font.PLAIN, 12));
        infoText.setText("Die Adressen werden von SecPKI geladen.");

        add(descriptionText);
        descriptionText.setFont(new Font("Dialog", Font.PLAIN, 12));
        descriptionText.setBounds(new Rectangle(15, 36, 595, 57));
        loadStatusLabel.setText("Die Benutzerinformationen werden von SecPKI geladen.");

        add(loadStatusLabel);
        loadStatusLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        loadStatusLabel.setBounds(new Rectangle(15, 432, 426, 24));
        userPanel.setLayout(null);
        userPanel.setBackground(Color.white);
        userPanel.setBounds(new Rectangle(15, 270, 597, 160));
        add(addressPanel);
        addressPanel.setLayout(null);
        addressPanel.setBackground(Color.white);
        addressPanel.setBounds(new Rectangle(15, 96, 597, 126));
        activeIcon.setBounds(480, 435, 22, 18);
        add(activeIcon);
        blockedIcon.setBounds(540, 435, 22, 18);
        add(blockedIcon);
        blockedLabel.setText("gesperrt");
        add(blockedLabel);
        blockedLabel.setBackground(new Color(204, 204, 204));
        blockedLabel.setForeground(Color.black);
        blockedLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        blockedLabel.setBounds(565, 432, 60, 24);
        activeLabel.setRequestFocusEnabled(false);
        activeLabel.setText("aktiv");
        add(activeLabel);
        add(userPanel);

        add(addButton, null);
        add(titleLabel);
        add(arrowIcon);
        add(infoText, null);
        add(deleteButton, null);

        activeLabel.setBackground(new Color(204, 204, 204));
        activeLabel.setForeground(Color.black);
        activeLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        activeLabel.setBounds(500, 432, 90, 24);

        // The same resource resolver serves the add and delete buttons, the save icons on
        // nextButton and the arrow.
        ResourceJar imgLoad = getProcessMgr().getSecPkiClient().getResources();

        addButton.setResolver(imgLoad);
        addButton.setAlignment(2);
        addButton.setIconKey("gfx/b_anlegen_off.gif");
        addButton.setRolloverKey("gfx/b_anlegen_on.gif");

        deleteButton.setResolver(imgLoad);
        deleteButton.setAlignment(2);
        deleteButton.setIconKey("gfx/b_loeschen_off.gif");
        deleteButton.setRolloverKey("gfx/b_loeschen_on.gif");

        // nextButton shows save icons because leaving the page through it runs beforeNext, which
        // offers to store the assignments.
        nextButton.setAlignment(2);
        nextButton.setIconKey("gfx/b_speichern_off.gif");
        nextButton.setRolloverKey("gfx/b_speichern_on.gif");
        arrowIcon.setIconResolver(imgLoad);
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");

        ButtonListener buttonListener = new ButtonListener();
        addButton.addActionListener(buttonListener);
        deleteButton.addActionListener(buttonListener);
    }

    @Override
    public void onShow()
    {
        onResize();
    }

    @Override
    public void onResize()
    {
        // Once both tables are in place only their bounds are updated, so local edits are kept.
        if (fromAddressTable.getParent() == addressPanel)
        {
            userTable.setBounds(0, 0, userPanel.getBounds().width, userPanel.getBounds().height);
            fromAddressTable.setBounds(0, 0, addressPanel.getBounds().width, addressPanel.getBounds().height);
            return;
        }

        // The old user table is removed and a fresh one is created, so no rows or listeners from
        // an earlier build remain.
        userPanel.remove(userTable);
        userTable = null;
        userTable = new StyledLabel("listOfUsers");

        try
        {
            // If loading fails, the method returns before the address table is added to
            // addressPanel. The guard above therefore stays false, and the next onResize retries
            // the whole build.
            userTable.load(getProcessMgr().getSecPkiClient().getOptions(), UserPersonCert.class, (Frame) getWindow(), true);
        }

        catch (SecSignerException e)
        {
            Logger.logException(e);
            Logger.logInfo("SelectableTable init: " + e.getMessage());
            return;
        }

        userTable.setTableSelectionMode(0);
        // Only the user table is made read-only. The address table gets no such call, which fits
        // the double-click editing described in the text.
        userTable.setEditable(false);
        userTable.setBounds(0, 0, userPanel.getBounds().width, userPanel.getBounds().height);

        userPanel.add(userTable);
        // Users are loaded before the selection listener is registered, so events raised while the
        // table fills reach no listener.
        loadUsers();

        UserSelectionListener usl = new UserSelectionListener();
        userTable.addSelectionListener(usl);

        addressPanel.remove(fromAddressTable);
        fromAddressTable = null;
        fromAddressTable = new StyledLabel("fromAddr");

        try
        {
            fromAddressTable.load(getProcessMgr().getSecPkiClient().getOptions(), EmailSignUserId.class, (Frame) getWindow(), false);
        }

        catch (SecSignerException e)
        {
            Logger.logException(e);
            Logger.logInfo("SelectableTable fromAddr init: " + e.getMessage());
            return;
        }

        fromAddressTable.setTableSelectionMode(0);
        fromAddressTable.setBounds(0, 0, addressPanel.getBounds().width, addressPanel.getBounds().height);

        // Once the address table sits in addressPanel, the guard at the top of onResize is true
        // and later calls only resize the tables.
        addressPanel.add(fromAddressTable);
        addressPanel.repaint();

        FromAddressSelectionListener fsl = new FromAddressSelectionListener();
        fromAddressTable.addSelectionListener(fsl);

        loadFromAddresses();
        userTable.repaint();
    }

    private final void addFromAddress()
    {
        EmailSignUserId newFromAddress = new EmailSignUserId();
        // A new row starts out assigned to the user in the first row of the user table, with a
        // placeholder address that the user replaces by double-clicking. It exists only in the
        // table until beforeNext saves.
        newFromAddress.setSignUserIdId(((UserPersonCert) userTable.getObject(0)).getUserIdId());
        newFromAddress.setFromAddress("doubleclick@here.to.change");
        fromAddressTable.addObject(newFromAddress);
        // Re-enables the user table, which loadFromAddresses disables when no addresses were
        // found, so the new row can be reassigned.
        userTable.setEnabled(true);
    }

    private final void removeFromAddress()
    {
        EmailSignUserId selectedFromAddress = (EmailSignUserId) fromAddressTable.getSelectedObject();

        if (null != selectedFromAddress)
        {
            MessageDialog confirmDialog = new MessageDialog((Frame) getWindow(), "Zuordnung löschen", "Soll die E-mail Absenderadresse " + selectedFromAddress.getFromAddress() + " aus der Liste der zugeordneten Addressen entfernt werden?", null, null, true);
            confirmDialog.setVisible(true);

            if (confirmDialog.isConfirmed())
            {
                Logger.logInfo("Removed sign userIdId for " + selectedFromAddress.getFromAddress());
                // Only the table row is removed; the address is dropped from storage when
                // beforeNext saves the remaining rows.
                fromAddressTable.removeObject(selectedFromAddress);
            }
        }
    }

    protected void loadUsers()
    {
        try
        {
            userTable.clear();

            // Only a response with status code 0 is used. Any other status, or a null response,
            // leaves list null and shows the "keine Benutzer" message.
            UserPersonCertListResponse response = getController().fetchFirstPage();
            List<UserPersonCert> list = null;

            if (null != response && response.getStatusCode() == 0)
            {
                list = response.getPersonCerts();
            }

            userTable.addObjects(list);
            userTable.repaint();

            if (null != list)
            {
                if (!list.isEmpty())
                {
                    userTable.scrollToRow(0);
                }

                // suffix turns "wurde" into "wurden" for counts other than one
                String number = "n ";

                if (list.size() == 1)
                    number = " ";

                // Example: 1 user gives "Es wurde 1 Benutzer…", while 0 or 12 users give "Es
                // wurden 0 Benutzer…" or "Es wurden 12 Benutzer…".
                loadStatusLabel.setText("Es wurde" + number + list.size() + " Benutzer in der Datenbank gefunden.");
            }

            else
                loadStatusLabel.setText("Es wurden keine Benutzer in der Datenbank gefunden.");
        }

        catch (Exception e)
        {
            Logger.logException(e);
        }
    }

    protected void loadFromAddresses()
    {
        try
        {
            fromAddressTable.clear();

            List<EmailSignUserId> list = getController().getSignUserIds();

            fromAddressTable.addObjects(list);
            fromAddressTable.repaint();

            if (null != list)
            {

                fromAddressTable.scrollToRow(0);

                String number = "n ";

                if (list.size() == 1)
                    number = " ";

                infoText.setText("Es wurde" + number + list.size() + " Absender-Adressen in der Datenbank gefunden.");
            }

            else
            {
                // A null list disables the user table, because there is no address to assign a
                // user to.
                userTable.setEnabled(false);
                infoText.setText("Es wurden keine Absender-Adressen in der Datenbank gefunden. SecPKI wird die ankommenden E-mails unabhängig von der Absender-Adresse bearbeiten.");
            }
        }

        catch (Exception e)
        {
            Logger.logException(e);
        }
    }

    @Override
    public void beforeNext()
    {
        String TITLE_STRING = "Änderungen speichern";
        String TEXT_STRING = "Sollen die Änderungen in der Datenbank gespeichert werden?";

        MessageDialog confirmDialog = new MessageDialog((Frame) getWindow(), TITLE_STRING, TEXT_STRING, null, null, true);
        confirmDialog.setVisible(true);

        if (confirmDialog.isConfirmed())
        {
            List<EmailSignUserId> allFromAddresses = new ArrayList<EmailSignUserId>();

            // Every row is collected, not only changed rows. The loop runs backwards, so the saved
            // list is in reverse display order.
            for (int i = fromAddressTable.getRowCount() - 1; i >= 0; i--)
            {
                allFromAddresses.add((EmailSignUserId) fromAddressTable.getObject(i));
            }

            // The whole list goes to the controller in one call, and its result is not checked
            // here. If the user declines, nothing is saved.
            getController().saveSignUserIds(allFromAddresses);
        }
    }

    public EmailAdminMenu getController()
    {
        return (EmailAdminMenu) super.getProcessMgr();
    }


    private class UserSelectionListener implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            UserPersonCert selectedUser = (UserPersonCert) userTable.getSelectedObject();

            if (null != selectedUser)
            {
                Long newUserId = selectedUser.getUserIdId();

                EmailSignUserId selectedFromAddress = (EmailSignUserId) fromAddressTable.getSelectedObject();

                if (null != selectedFromAddress)
                {
                    Long oldUserId = selectedFromAddress.getSignUserIdId();

                    // equals compares the Long values, so selecting the user who is already
                    // assigned opens no dialog.
                    if (!oldUserId.equals(newUserId))
                    {
                        String title = "Neue Signaturkarte zuordnen";
                        String text = "Soll die zuständige UserID für die Signatur von E-mails mit der Absenderadresse " + selectedFromAddress.getFromAddress() + " von " + oldUserId + " auf " + newUserId + " geändert werden?";
                        MessageDialog confirmDialog = new MessageDialog((Frame) getWindow(), title, text, null, null, true);
                        confirmDialog.setVisible(true);

                        if (confirmDialog.isConfirmed())
                        {
                            Logger.logInfo("Changed sign userIdId for " + selectedFromAddress.getFromAddress() + " from " + oldUserId + " to " + newUserId);
                            // The object held by the address table is changed in place; the change
                            // reaches the database only through beforeNext.
                            selectedFromAddress.setSignUserIdId(newUserId);
                        }
                    }
                }
            }
        }
    }

    private class FromAddressSelectionListener implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            // With no address selected, the user table is disabled, so a user cannot be picked
            // without an address to assign.
            EmailSignUserId selectedFromAddress = (EmailSignUserId) fromAddressTable.getSelectedObject();

            if (null != selectedFromAddress)
            {
                userTable.setEnabled(true);
                // The id is unboxed to long, so the comparison below compares numbers rather than
                // Long object identity.
                long userId = selectedFromAddress.getSignUserIdId();

                for (int i = 0; i < userTable.getRowCount(); i++)
                {
                    UserPersonCert currentUser = (UserPersonCert) userTable.getObject(i);

                    // The first matching row is scrolled into view and the search stops there; if
                    // no user matches, the user table's position stays unchanged.
                    if (currentUser.getUserIdId().longValue() == userId)
                    {
                        userTable.scrollToRow(i);
                        break;
                    }
                }
            }

            else
                userTable.setEnabled(false);
        }
    }

    private class ButtonListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            Object testForWhich = e.getSource();

            if (testForWhich == addButton)
                addFromAddress();

            else if (testForWhich == deleteButton)
                removeFromAddress();
        }
    }
}
