/*
 * Shows the accounts of the user held by the surrounding UserAdminPage in a single-selection table
 * and lets the user pick one to continue. onOpen places the widgets and loads the table
 * configuration once. onShow delegates to onResize, which clears the account and id stored on
 * UserAdminPage and refills the table through loadAccounts. loadAccounts preselects the first
 * returned account. The next button runs validateInput, which stores the row actually selected and
 * switches to the PIN account menu for type 4. UserAdminPage is the process manager itself, cast
 * in getUserAdminPage, so all shared selection state lives there.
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
import javax.swing.ListSelectionModel;

/**
 * Layout for selecting a user account
 */
public class AccountSurveyPage
        extends BottomButtonsLayout {

    @Override
    public void onOpen() {
        super.onOpen();
        // Null layout: every component below is placed with absolute setBounds pixel values inside
        // the 630 by 507 page, so moving one widget means adjusting its coordinates by hand.
        setLayout(null);
        this.setBackground(new Color(241, 245, 245));
        setSize(630, 507);
        this.add(iconLabel);
        iconLabel.setBounds(0, 36, 13, 11);
        titleLabel.setText("Übersicht der Zugänge des Benutzers:");
        this.add(titleLabel);
        titleLabel.setForeground(Color.black);
        // Font style 1 is bold; the status label below uses 0, plain.
        titleLabel.setFont(new Font("Dialog", 1, 12));
        titleLabel.setBounds(15, 30, 595, 24);
        accountPanel.setLayout(null);
        this.add(accountPanel);
        accountPanel.setBackground(Color.white);
        accountPanel.setBounds(15, 72, 597, 360);
        nextButton.setText("Weiter");
        nextButton.setActionCommand("Mandant bearbeiten");
        nextButton.setContentAreaFilled(true);
        nextButton.setOpaque(true);
        nextButton.setSelected(true);
        nextButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.add(nextButton);
        nextButton.setBounds(528, 467, 80, 20);
        statusLabel.setText("Es wurde noch keine Historie gelesen.");
        this.add(statusLabel);
        statusLabel.setForeground(Color.black);
        statusLabel.setFont(new Font("Dialog", 0, 12));
        statusLabel.setBounds(15, 432, 480, 24);

        try {
            // Loads the column setup for ListItem rows from the client options; this must succeed
            // before the table is sized, added or filled.
            accountTable.load(getProcessMgr().getSecPkiClient().getOptions(),
                              ListItem.class,
                              (Frame)getWindow());
        } catch (SecSignerException aj) {
            Logger.logException(aj);
            Logger.logInfo("SelectableTable init: " + aj.getMessage());
            // On failure the method stops here, so the table is never added to the panel and the
            // next button gets neither its icons nor its action listener.
            return;
        }

        accountTable.setTableSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The table fills the whole 597 by 360 account panel from its top left corner.
        accountTable.setBounds(0, 0, accountPanel.getBounds().width, accountPanel.getBounds().height);
        accountPanel.add(accountTable);
        iconLabel.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        iconLabel.setNormalIconPath("gfx/pfeil.gif");
        nextButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        nextButton.setIconKey("gfx/b_weiter_off.gif");
        nextButton.setRolloverKey("gfx/b_weiter_on.gif");

        // events..
        NextButtonListener lSymAction = new NextButtonListener();
        nextButton.addActionListener(lSymAction);
    }

    /**
     * Page is opened
     */
    @Override
    public void onShow() {
        onResize();
    }

    /**
     * Reset the selection and load user account data
     */
    @Override
    public void onResize() {
        // Keeps the caller's cursor so it can be put back after the wait cursor; loadAccounts
        // catches its own exceptions, so the restore at the end is always reached.
        Cursor cursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Clearing account and id first means that if loadAccounts finds nothing or fails,
        // UserAdminPage holds no selection left over from an earlier visit.
        getUserAdminPage().setAccount(null);

        getUserAdminPage().setSelectedId((Long) null);

        loadAccounts();

        setCursor(cursor);
    }

    /**
     * Load all accounts of the current user
     */
    protected void loadAccounts() {
        try {

            accountTable.refresh();
            // The id is a Long narrowed to int for the call; only a response with status code 0 is
            // used, and a null response or any other code is treated like a missing list.
            ItemListResponse lResponse = getUserAdminPage().getUserPinStatus(
                    getUserAdminPage().getUserId().getId().intValue());

            List lList = null;

            if ((lResponse != null) &&
                (lResponse.getStatusCode() == 0)) {
                lList = lResponse.getItems();
            }

            if (lList != null) {
                accountTable.addObjects(lList);

                // For a non-empty list the first account becomes the default choice: with three
                // rows the table scrolls to row 0, and row 0's name and id are stored on
                // UserAdminPage before the user clicks anything.
                if (!lList.isEmpty()) {
                    accountTable.scrollToRow(0);

                    ListItem lItem = (ListItem)lList.get(0);
                    getUserAdminPage().setAccount(lItem.getName());
                    getUserAdminPage().setSelectedId(lItem.getId());

                    String tenantName = getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();

                    titleLabel.setText("Übersicht der Zugänge des Benutzers '" + lItem.getName() +
                                       "' für den Mandanten: " + tenantName);
                }

                // A non-null empty list reports "Es wurden 0 Zugänge ...", whereas a failed or
                // missing response gives the "keine Zugänge" text.
                statusLabel.setText("Es wurden " + lList.size() +
                                    " Zugänge in der Datenbank gefunden.");
            } else {
                statusLabel.setText("Es wurden keine Zugänge in der Datenbank gefunden.");
            }
        } catch (Exception ex) {
            // Any exception is only logged; both labels keep whatever text they had.
            Logger.logException(ex);
        }
    }

    /**
     * Check that the user has selected an account
     * @return <code>true</code> if an account is selected, otherwise <code>false</code>
     */
    public boolean validateInput() {
        // With nothing selected a dialog asks for a click, and the stored account stays as
        // loadAccounts left it.
        if (accountTable.getSelectedCount() < 1) {
            MessageDialog lDialog = new MessageDialog((Frame)getWindow(),
                    "Bitte wählen Sie per Mausklick einen Zugang aus.");
            lDialog.setVisible(true);

            return false;
        }

        ListItem lItem = (ListItem)accountTable.getSelectedObject();

        getUserAdminPage().setAccount(lItem.getName());
        getUserAdminPage().setSelectedId(lItem.getId());

        // type 4 is a PIN account
        if (lItem.getType().intValue() == 4) {
            selectProcess("UserIdPinAccountMenu");
        }

        // For any type other than 4, true is returned without switching process here.
        return true;
    }

    public UserAdminPage getUserAdminPage() {
        return (UserAdminPage)super.getProcessMgr();
    }

    final void onNext(ActionEvent event) {
        // The boolean is ignored; validateInput itself shows the dialog or changes the process.
        validateInput();
    }

    /**
     * ActionListner for button handling
     */
    class NextButtonListener
            implements ActionListener {

        /**
         * Event called by button events
         * @param event ActionEvent
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            Object lObject = event.getSource();

            // Dispatches on the event source, not the action command.
            if (lObject == nextButton) {
                onNext(event);
            }
        }
    }

    ImageLabel iconLabel = new ImageLabel();
    JLabel titleLabel = new JLabel();
    JPanel accountPanel = new JPanel();
    IconButton nextButton = new IconButton();
    JLabel statusLabel = new JLabel();
    /**
     * Table component created with the key "listOfAccounts"; its columns come from the load call
     * in onOpen.
     */
    StyledLabel accountTable = new StyledLabel("listOfAccounts");
}
