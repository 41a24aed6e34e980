/*
 * Shows a table of PinError records for the current user, fetched through the UserAdminPage
 * controller, with a count line below it and an OK button that goes to the PIN account menu.
 * onOpen builds the fixed-pixel layout, loads the table configuration for PinError rows, and only
 * then sets the icons and attaches the OK listener. onShow shows a wait cursor and disables OK and
 * Back, rewrites the title with user and tenant, runs loadPinErrorHistory synchronously, and then
 * restores the buttons and cursor. The table is cleared and refilled only when the history
 * response has status code 0.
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

import welroren.pintan.bo.PinError;
import welroren.pintan.bo.ResGetPINErrorHistory;

public class PinErrorHistoryPanel extends BottomButtonsLayout {

    JLabel titleLabel = new JLabel();

    ImageLabel arrowIcon = new ImageLabel();

    JPanel historyPanel = new JPanel();

    IconButton okButton = new IconButton();

    JLabel emptyMessageLabel = new JLabel();

    /**
     * Tabelle für die Anzeige der PIN-Fehler Liste.
     */
    StyledLabel pinErrorHistoryTable = new StyledLabel("PinErrorHistory");

    @Override
    public void onOpen() {
        super.onOpen();
        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 507);

        titleLabel.setText("Historie der PIN-Fehler:");
        add(titleLabel);
        titleLabel.setForeground(Color.black);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        titleLabel.setBounds(15, 30, 600, 24);

        add(arrowIcon);
        arrowIcon.setBounds(0, 36, 13, 11);

        historyPanel.setLayout(null);
        add(historyPanel);
        historyPanel.setBackground(Color.white);
        historyPanel.setBounds(15, 60, 597, 384);

        okButton.setText("OK");
        okButton.setActionCommand("Zugänge aktualisieren");
        okButton.setContentAreaFilled(true);
        okButton.setOpaque(true);
        okButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(okButton);
        okButton.setBackground(new Color(32, 40, 96));
        okButton.setForeground(Color.white);
        okButton.setFont(new Font("Dialog", Font.BOLD, 12));
        okButton.setBounds(560, 467, 60, 24);

        emptyMessageLabel.setText("Es wurden keine PIN-Fehler gefunden.");
        add(emptyMessageLabel);
        emptyMessageLabel.setForeground(Color.black);
        emptyMessageLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        emptyMessageLabel.setBounds(15, 444, 480, 24);

        // The table is sized before loading, taking the 597 by 384 bounds that historyPanel got at
        // its own setBounds call.
        this.pinErrorHistoryTable.setBounds(0, 0, this.historyPanel.getBounds().width,
                this.historyPanel.getBounds().height);

        try {
            this.pinErrorHistoryTable.load(getProcessMgr().getSecPkiClient().getOptions(), PinError.class,
                    (Frame) getWindow());
        } catch (SecSignerException ex) {
            Logger.logException(ex);
            Logger.logInfo("SelectableTable init: " + ex.getMessage());
            // This early return also skips the icon setup and the OK listener below, so after a
            // load failure OK has no action.
            return;
        }

        this.historyPanel.add(this.pinErrorHistoryTable);

        okButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        okButton.setIconKey("gfx/b_ok_off.gif");
        okButton.setRolloverKey("gfx/b_ok_on.gif");
        arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");

        ButtonActionListener l = new ButtonActionListener();
        okButton.addActionListener(l);
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    @Override
    public void onShow() {
        // The previous cursor is saved so it can be put back after the load, rather than being
        // reset to the default.
        Cursor cursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // OK and Back stay disabled while the history loads; if loadPinErrorHistory throws, the
        // restoring lines at the end are skipped and the wait cursor and disabled buttons remain.
        okButton.setEnabled(false);
        getBackButton().setEnabled(false);

        String tenant = getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();
        this.titleLabel.setText("Historie der PIN-Fehler des Benutzers '" + getContext().getUserId()
                + "' für den Mandanten '" + tenant + "':");

        loadPinErrorHistory();

        okButton.setEnabled(true);
        getBackButton().setEnabled(true);
        setCursor(cursor);
    }

    public void loadPinErrorHistory() {
        // A null response changes nothing, so the table and label keep whatever they showed
        // before.
        ResGetPINErrorHistory pinErrorHistory = getContext().getPinErrorHistory();
        if (pinErrorHistory != null) {
            if (pinErrorHistory.getStatusCode() == 0) {
                List errorList = pinErrorHistory.getPinErrorHistory();
                this.pinErrorHistoryTable.clear();
                if (errorList != null) {
                    // A list of two errors fills two rows, scrolls to the first and sets "Es
                    // wurden 2 PIN-Fehler gefunden."
                    this.pinErrorHistoryTable.addObjects(errorList);
                    // For a non-null empty list the label reports that none were found.
                    if (!errorList.isEmpty()) {
                        this.pinErrorHistoryTable.scrollToRow(0);
                        this.emptyMessageLabel.setText("Es wurden " + errorList.size()
                                + " PIN-Fehler gefunden.");
                    } else {
                        this.emptyMessageLabel.setText("Es wurden keine PIN-Fehler gefunden.");
                    }
                }
                else {
                    this.emptyMessageLabel.setText("Es wurden keine PIN-Fehler gefunden.");
                }
            }
            else {
                // For a non-zero status only the label is set; the table is not cleared, because
                // clear runs only on the status 0 path.
                this.emptyMessageLabel.setText("Es wurden keine PIN-Fehler gefunden.");
            }
        }
    }

    /**
     * Assumes the controller is a UserAdminPage; otherwise the cast throws.
     */
    public UserAdminPage getContext() {
        return (UserAdminPage) super.getProcessMgr();
    }

    /**
     * Passes the process id "UserIdPinAccountMenu" to selectProcess; this is the only action the
     * OK button triggers.
     */
    final void onPinAccountMenuClicked(ActionEvent evt) {
        selectProcess("UserIdPinAccountMenu");
    }

    class ButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            // The listener is attached only to okButton, and events from any other source are
            // ignored.
            if (evt.getSource() == okButton) {
                onPinAccountMenuClicked(evt);
            }
        }
    }

}
