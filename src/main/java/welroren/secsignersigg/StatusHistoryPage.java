/*
 * Shows the status-change history of the user id held by UserAdminPage in a table. onOpen lays out
 * the page and loads the table's default configuration. onShow delegates to onResize, which sets
 * the heading according to the account type and then calls loadHistory; for types 1 and 17 it also
 * switches the table to the "UserStatusHistorieSC" configuration. loadHistory fetches the history
 * on the calling thread. On success it queues a HistoryLoader on the Swing event thread, which
 * refills the table and updates the count.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import welroren.user.bo.ResGetUserStatusHistory;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatusHistoryListElement;

/**
 * Layout for history of state changes
 */
public class StatusHistoryPage
        extends BottomButtonsLayout {

    @Override
    public void onOpen() {
        super.onOpen();
        // Null layout: every component is placed with absolute pixel bounds inside the 630 by 507
        // page.
        setLayout(null);
        this.setBackground(new Color(241, 245, 245));
        setSize(630, 507);
        headingLabel.setText("Statusänderungen des Zugangs:");
        this.add(headingLabel);
        headingLabel.setForeground(Color.black);
        headingLabel.setFont(new Font("Dialog", 1, 12));
        headingLabel.setBounds(15, 30, 580, 24);
        iconLabel.setText("jsecIconLabel");
        this.add(iconLabel);
        iconLabel.setBounds(0, 36, 13, 11);
        statusLabel.setText("Es wurden noch keine Statushistorien aus der Datenbank gelesen.");
        this.add(statusLabel);
        statusLabel.setForeground(Color.black);
        statusLabel.setFont(new Font("Dialog", 0, 12));
        statusLabel.setBounds(15, 437, 400, 24);
        tablePanel.setLayout(null);
        this.add(tablePanel);
        tablePanel.setBackground(Color.white);
        tablePanel.setBounds(15, 60, 595, 372);
        // The table is sized to the full 595 by 372 panel before it is loaded and added.
        statusTable.setBounds(0, 0, tablePanel.getBounds().width, tablePanel.getBounds().height);

        try {

            statusTable.load(getProcessMgr().getSecPkiClient().getOptions(),
                             UserStatusHistoryListElement.class,
                             (Frame)getWindow());
        } catch (SecSignerException aj) {
            Logger.logException(aj);
            Logger.logInfo("SelectableTable init: " + aj.getMessage());
            // On failure this stops before the table is added to the panel and before the icon is
            // set.
            return;
        }

        tablePanel.add(statusTable);

        iconLabel.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        iconLabel.setNormalIconPath("gfx/pfeil.gif");
    }

    /**
     * Page will be shown
     */
    @Override
    public void onShow() {
        onResize();
    }

    /**
     * Load data for page
     */
    @Override
    public void onResize() {
        Cursor cursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        UserId lAccount = getUserAdminPage().getUserId();
        Long userIdTypeId =  lAccount.getUserIdTypeId();

        // With no type id only a log line is written; the heading keeps its previous text and the
        // history is still loaded.
        if (null == userIdTypeId) {
            Logger.logInfo("userID type is null");
        } else {
            String tenantName = getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();

            long lUserIdTypeId = userIdTypeId.longValue();
            if ((lUserIdTypeId == 1) ||   // X509Cert
                    (lUserIdTypeId == 17)) {  // SecSignId (=mobile)
                // The type 1 heading names the person on the user id, so it needs a Person; type
                // 17 takes the external account name from UserAdminPage instead.
                String lHeadingString;
                if (lUserIdTypeId == 1) {
                    lHeadingString = "Statusänderungen des X509-Zertifikat-Zugangs '" +
                                     lAccount.getPerson().getFirstName() + " " +
                                     lAccount.getPerson().getLastName() +
                                     "' für den Mandanten '" + tenantName + "':";
                } else {
                    String accountName = getUserAdminPage().getExtAccountName();
                    lHeadingString =  "Statusänderungen des mobilen Zugangs der SecSign ID '" +
                            accountName + "' für den Mandanten '" + tenantName + "':";
                }
                headingLabel.setText(lHeadingString);

                try {
                    // These two types reload the table under the name "UserStatusHistorieSC";
                    // nothing in this class sets it back to "UserStatusHistorie" for accounts of
                    // other types shown later.
                    statusTable.setTableName("UserStatusHistorieSC");
                    statusTable.load(getProcessMgr().getSecPkiClient().getOptions(),
                                     UserStatusHistoryListElement.class,
                                     (Frame)getWindow());
                } catch (SecSignerException aj) {
                    Logger.logException(aj);
                    Logger.logInfo("SelectableTable init: " + aj.getMessage());
                    // A load failure returns here without loading the history.
                    return;
                }
            } else if (lUserIdTypeId == 4) {
                // PIN accounts take their name from the PIN record; any type other than 1, 4 and
                // 17 leaves the heading unchanged.
                headingLabel.setText(
                        "Statusänderungen des Pin-Zugangs '" +
                        lAccount.getPin().getExtAccountName() +
                        "' für den Mandanten '" + tenantName + "':");
            }
        }

        loadHistory();
        setCursor(cursor);
    }

    /**
     * Read status list of a user into GUI data table
     */
    public void loadHistory() {
        // Sorts on column index 1 before any rows are added.
        statusTable.sortByColumn(1);

        // The request runs on the calling thread, with the Long id narrowed to int.
        ResGetUserStatusHistory lResponse = getUserAdminPage().getUserStatusHistory(
                getUserAdminPage().getUserId().getId().intValue());

        // The "none read" text is set first and stays when the response is null, has a non-zero
        // status code, or carries a null list.
        statusLabel.setText("Es wurden keine Statusänderungen aus der Datenbank gelesen.");
        if ((lResponse != null) && (0 == lResponse.getStatusCode())) {
            // invokeLater defers the table update to the event dispatch thread until the current
            // event finishes, so the rows appear after onResize has already restored the cursor.
            SwingUtilities.invokeLater(new HistoryLoader(lResponse));
        }
    }

    public UserAdminPage getUserAdminPage() {
        return (UserAdminPage)super.getProcessMgr();
    }

    /**
     * Fills the status table on the event dispatch thread
     */
    class HistoryLoader
            implements Runnable {
        /**
         * Response captured at construction, so run works on exactly the data fetched by
         * loadHistory.
         */
        private ResGetUserStatusHistory history;

        /**
         * @param history response with the status list to display
         */
        HistoryLoader(ResGetUserStatusHistory history) {
            this.history = history;
        }

        /**
         * Remove old data and add new statuses
         */
        @Override
        public void run() {
            // Refreshes the table before the new entries are added.
            statusTable.refresh();

            if (history.getUserStatusHistoryList() != null) {
                statusTable.addObjects(history.getUserStatusHistoryList());

                if (!history.getUserStatusHistoryList().isEmpty())
                    statusTable.scrollToRow(0);

                // With five entries the label reads "Es wurden 5 Statusänderungen aus der
                // Datenbank gelesen."
                statusLabel.setText("Es wurden " +
                                    history.getUserStatusHistoryList().size() +
                                    " Statusänderungen aus der Datenbank gelesen.");
            }
        }
    }

    ImageLabel iconLabel = new ImageLabel();
    JLabel headingLabel = new JLabel();
    JLabel statusLabel = new JLabel();
    JPanel tablePanel = new JPanel();
    /**
     * Default table configuration name; onResize may replace it for types 1 and 17.
     */
    StyledLabel statusTable = new StyledLabel("UserStatusHistorie");
}
