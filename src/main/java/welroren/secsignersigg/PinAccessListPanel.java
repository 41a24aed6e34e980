/*
 * Shows a table of names fetched from the UserAdminPage controller, with a header above it and a
 * status line below that reports how many were found. onOpen builds the fixed-pixel layout and
 * loads the table's configuration for ListItem rows. onShow repaints the table and then calls
 * loadPinAccessList, which clears the table, wraps each returned name in a ListItem and rewrites
 * the status text. If loading the table fails in onOpen, the method returns before the table is
 * added to tablePanel.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PinAccessListPanel extends BottomButtonsLayout {

    ImageLabel arrowIcon = new ImageLabel();

    JLabel titleLabel = new JLabel();

    JLabel statusLabel = new JLabel();

    /**
     * Panel for the table with all Verfuegungen.
     */
    JPanel tablePanel = new JPanel();

    /**
     * Tabelle für die Anzeige der PIN Zugangsliste.
     */
    StyledLabel pinAccessTable = new StyledLabel("listOfPinAccess");

    @Override
    public void onOpen() {
        super.onOpen();
        // With a null layout, every setBounds call below uses absolute pixel positions inside the
        // 630 by 507 panel.
        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 507);

        // Header

        add(arrowIcon);
        arrowIcon.setBounds(0, 36, 13, 11);

        titleLabel.setText("Übersicht über alle vorhandenen Verfügungen:");
        add(titleLabel);
        titleLabel.setForeground(Color.black);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        titleLabel.setBounds(15, 30, 595, 24);

        statusLabel.setText("Es wurden noch keine Verfügungen gesucht.");
        add(statusLabel);
        statusLabel.setForeground(Color.black);
        statusLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        statusLabel.setBounds(15, 432, 300, 24);

        tablePanel.setLayout(null);
        add(tablePanel);
        tablePanel.setBackground(Color.white);
        tablePanel.setBounds(15, 60, 597, 360);

        arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");

        // PIN access list table
        try {
            this.pinAccessTable.load(getProcessMgr().getSecPkiClient().getOptions(), ListItem.class,
                    (Frame) getWindow());
        } catch (SecSignerException ex) {
            Logger.logException(ex);
            Logger.logInfo("SelectableTable init: " + ex.getMessage());
            return;
        }
        this.pinAccessTable.setTableSelectionMode(0);
        // The table takes the full 597 by 360 size of tablePanel, so this depends on tablePanel's
        // setBounds having run earlier in this method.
        this.pinAccessTable.setBounds(0, 0, this.tablePanel.getBounds().width, this.tablePanel.getBounds().height);
        this.tablePanel.add(this.pinAccessTable);
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    @Override
    public void onShow() {
        try {
            // Any exception from painting the table into its own graphics is swallowed, so the
            // list reload below always runs.
            this.pinAccessTable.print(this.pinAccessTable.getGraphics());
        } catch (Exception ex) {
        }
        loadPinAccessList();
    }

    protected void loadPinAccessList() {
        // Pin access list table
        try {
            this.pinAccessTable.clear();
            // Only a non-null response with status code 0 yields a list; a null response or any
            // other code leaves accessList null, and the status shows the "none found" text.
            StringListResponse2 resPinAccessList = getContext().getExtAccountNames();
            List accessList = null;
            if (resPinAccessList != null && resPinAccessList.getStatusCode() == 0) {
                accessList = resPinAccessList.getNames();
            }
            if (accessList != null) {
                // Create list items
                List listItems = new ArrayList();
                // Each element is cast to String; a non-String element throws before addObjects,
                // so the table stays cleared and the status text keeps its previous value.
                for (Iterator iter = accessList.iterator(); iter.hasNext();) {
                    ListItem item = new ListItem();
                    item.setName((String) iter.next());
                    listItems.add(item);
                }
                this.pinAccessTable.addObjects(listItems);
                // An empty but non-null list skips the scroll and still takes the count message
                // below, which then reads "Es wurden 0 Verfügungen…"; three names would give "Es
                // wurden 3 …".
                if (!listItems.isEmpty()) {
                    this.pinAccessTable.scrollToRow(0);
                }
                this.statusLabel.setText("Es wurden " + listItems.size() + " Verfügungen in der Datenbank gefunden.");
            }
            else {
                this.statusLabel.setText("Es wurden keine Verfügungen in der Datenbank gefunden.");
            }
        } catch (Exception ex2) {
            // Failures are only logged: the table may already be cleared while the status label
            // still shows its old text.
            Logger.logException(ex2);
        }
    }

    /**
     * The controller is assumed to be a UserAdminPage; any other controller type makes this cast
     * throw.
     */
    public UserAdminPage getContext() {
        return (UserAdminPage) super.getProcessMgr();
    }
}
