/*
 * A Swing panel for viewing and editing two log settings of each known SecPKI server: the maximum
 * log level and the JDBC debug level. onOpen lays out the controls once, at fixed positions.
 * onShow and onResize fetch the server list from the owner, fill the server combo, preselect the
 * local server and start a background refresher. Selecting a server, or pressing reset, loads that
 * server's stored values through the controller and maps the numeric levels to combo indexes;
 * saving maps the indexes back. The refresher calls refreshSelectedSettings on the event thread
 * until onHide, or the next onResize, stops it.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import welroren.bo.SecPKIServer;

public class LogSettingsPanel extends BottomButtonsLayout {
    private ImageLabel arrowIcon = new ImageLabel();
    private JLabel logTitleLabel = new JLabel();
    private JLabel serverLabel = new JLabel();
    private JComboBox<SecPKIServer> serverCombo = new JComboBox<SecPKIServer>();
    private JLabel maxLogLevelLabel = new JLabel();
    private JComboBox<String> maxLogLevelCombo = new JComboBox<String>();
    private JLabel jdbcLogLevelLabel = new JLabel();
    private JComboBox<String> jdbcLogLevelCombo = new JComboBox<String>();
    private JTextPane noSettingsText = new JTextPane(); // shown when the server has no stored settings yet
    private JTextPane restartNoteText = new JTextPane(); // note that other servers take over changed settings only later
    private JTextPane serverSettingsText = new JTextPane(); // "uses the values from the database" or "from properties: ..."
    private IconButton saveButton = new IconButton();
    private IconButton resetButton = new IconButton();

    /**
     * Server list from the last onResize; its order matches the combo items, which
     * refreshSelectedSettings relies on when it indexes this array by the combo's selected index.
     */
    private SecPKIServer[] servers;
    /**
     * Local server as found by findLocalServer, or null; onServerSelected compares it by reference
     * with the selected item.
     */
    private SecPKIServer ourServer;

    /**
     * Refresher started by the latest onResize; kept so that onHide and the next onResize can stop
     * it.
     */
    private ActiveStateRefresher refresher;


    @Override
    public void onOpen() {
        super.onOpen();

        // With no layout manager, every control is placed only by its setBounds call.
        this.setLayout(null);
        this.setBackground(new Color(241, 245, 245));
        this.setSize(630, 507);

        ResourceJar gfxResolver = getProcessMgr().getSecPkiClient().getResources();

        Font boldFont = new Font("Dialog", Font.BOLD, 12);
        Font normalFont = new Font("Dialog", Font.PLAIN, 12);

        arrowIcon.setBounds(0, 15, 13, 11);
        this.add(arrowIcon);

        logTitleLabel.setText("Log-Datei Einstellungen für bekannte SecPKI-Server");
        logTitleLabel.setBounds(18, 10, 775, 20);
        logTitleLabel.setFont(boldFont);
        this.add(logTitleLabel);

        serverLabel.setText("SecPKI-Server:");
        serverLabel.setBounds(18, 42, 100, 20);
        serverLabel.setFont(normalFont);
        this.add(serverLabel);

        serverCombo.setBackground(Color.white);
        serverCombo.setBounds(123, 42, 500, 20);
        // The null check skips the event fired while onResize empties the combo; refilling and
        // setting the selection also fire this listener, so each refill loads settings for the
        // selected server.
        serverCombo.addActionListener((ActionEvent) -> {
            if (null != serverCombo.getSelectedItem())
                onServerSelected();
        });
        this.add(serverCombo);

        noSettingsText.setText("Für diesen Server sind noch keine Einstellungen vorhanden. Die angezeigten Werte sind Standardvorgaben.");
        noSettingsText.setEditable(false);
        noSettingsText.setOpaque(false);
        noSettingsText.setBounds(18, 74, 615, 40);
        noSettingsText.setFont(normalFont);
        noSettingsText.setVisible(false);
        this.add(noSettingsText);

        maxLogLevelLabel.setText("Maximaler Log-Level:");
        maxLogLevelLabel.setBounds(30, 126, 170, 20);
        maxLogLevelLabel.setFont(normalFont);
        this.add(maxLogLevelLabel);

        maxLogLevelCombo.setEnabled(false);
        maxLogLevelCombo.setBackground(Color.white);
        maxLogLevelCombo.setBounds(205, 126, 200, 20);
        // Item order is the level order used by both switches: index i stands for level i*10, so
        // "Usage" at index 3 means 30.
        maxLogLevelCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Error", "Warning", "Standard", "Usage", "Event", "Debug", "Verbose" }));
        this.add(maxLogLevelCombo);

        jdbcLogLevelLabel.setText("Maximaler JDBC-Log-Level:");
        jdbcLogLevelLabel.setBounds(30, 158, 170, 20);
        jdbcLogLevelLabel.setFont(normalFont);
        this.add(jdbcLogLevelLabel);

        jdbcLogLevelCombo.setEnabled(false);
        jdbcLogLevelCombo.setBackground(Color.white);
        jdbcLogLevelCombo.setBounds(205, 158, 200, 20);
        // Index 0 stands for JDBC level 0 and index 1 for level 1.
        jdbcLogLevelCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Keine JDBC Meldungen", "SQL-Befehle ins Log" }));
        this.add(jdbcLogLevelCombo);

        serverSettingsText.setText("Der Server arbeitet mit den Einstellungen in der Datenbank.");
        serverSettingsText.setBounds(30, 190, 603, 20);
        serverSettingsText.setFont(normalFont);
        serverSettingsText.setEditable(false);
        serverSettingsText.setOpaque(false);
        serverSettingsText.setVisible(false);
        this.add(serverSettingsText);

        restartNoteText.setText("Der Server übernimmt geänderte Einstellungen erst bei der nächsten Ausführung des Prozesses 'Datenbanküberwachung' oder beim nächsten Neustart des SecPKI-Servers, sofern keine Einträge mit Vorrang in der Propertiesdatei gesetzt wurden.");
        restartNoteText.setEditable(false);
        restartNoteText.setOpaque(false);
        restartNoteText.setBounds(18, 222, 615, 60);
        restartNoteText.setFont(normalFont);
        restartNoteText.setVisible(false);
        this.add(restartNoteText);

        Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

        // Save and reset stay disabled until onServerSelected has loaded a server's values and
        // called setControlsEnabled(true, ...).
        saveButton.setEnabled(false);
        saveButton.setCursor(cursor);
        saveButton.setBounds(550, 294, 62, 18);
        saveButton.setResolver(gfxResolver);
        saveButton.setIconKey("gfx/b_speichern_off.gif");
        saveButton.setRolloverKey("gfx/b_speichern_on.gif");
        saveButton.addActionListener((ActionEvent) -> {
            saveSettings();
        });
        this.add(saveButton);

        resetButton.setEnabled(false);
        resetButton.setCursor(cursor);
        resetButton.setBounds(470, 294, 62, 18);
        resetButton.setResolver(gfxResolver);
        resetButton.setIconKey("gfx/b_zuruecksetzen_off.gif");
        resetButton.setRolloverKey("gfx/b_zuruecksetzen_on.gif");
        resetButton.addActionListener((ActionEvent) -> {
            // Reset reloads the stored values of the selected server, which discards any unsaved
            // choice in the two level combos.
            onServerSelected();
        });
        this.add(resetButton);

        messageLabel.setBounds(15, 685, 450, 16);

        arrowIcon.setIconResolver(gfxResolver);
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");
    }


    @Override
    public void onShow() {
        Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        setCursor(waitCursor);

        // All the loading is done by onResize; the wait cursor shows while it runs.
        onResize();

        setCursor(defaultCursor);
    }


    @Override
    public void onResize() {
        // a refresher of an earlier call is stopped before another one may start
        if (null != refresher) {
            refresher.stop();
        }
        // always fetch the current list of SecPKI servers
        servers = ((SecPKIServerSource) getProcessMgr().getOwner()).fetchSecPKIServers();

        // On an empty or null list the old combo items stay, and since the refresher was stopped
        // above, none runs.
        if (null == servers || servers.length < 1) {
            return;
        }

        // May return null when the local server is not in the list; the first server is then
        // selected instead.
        ourServer = ((SecPKIServerSource) getProcessMgr().getOwner()).findLocalServer(servers);

        serverCombo.removeAllItems();
        for (SecPKIServer s : servers) {
            serverCombo.addItem(s);
        }
        if (null != ourServer) {
            Logger.logInfo("Found our SecPKI server in the list: " + ourServer);
            // Setting the selection fires the combo listener, so the settings of the preselected
            // server are loaded here.
            serverCombo.setSelectedItem(ourServer);
        } else {
            Logger.logInfo("Our SecPKI server was not found in the list, selecting: " + servers[0]);
            serverCombo.setSelectedItem(servers[0]);
        }
    
        // continuously check the state, while being shown
        refresher = new ActiveStateRefresher();
        new Thread(refresher).start();
    }


    private final void onServerSelected() {
        Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        // The cursor in place before the call is kept and restored at the end, not a fixed
        // default.
        Cursor defaultCursor = getCursor();

        setCursor(waitCursor);
        setControlsEnabled(false, true); // disable while fetching

        SecPKIServer server = (SecPKIServer) (serverCombo.getSelectedItem());
        int serverId = server.getId().intValue();

        PKILogLevelResponse r = getController().getPkiLogLevel(serverId);

        int levelMax = r.getMaxLogLevel();
        int jdbcLevel = r.getJdbcDebugLevel();

        // A value of -1 in either field means the server has no stored settings. Both values are
        // then replaced: 50 selects index 5, "Debug", and 1 selects "SQL-Befehle ins Log".
        if (levelMax == -1 || jdbcLevel == -1) {
            // no stored settings: show the defaults
            levelMax = 50;
            jdbcLevel = 1;

            noSettingsText.setVisible(true);
        } else {
            noSettingsText.setVisible(false);
        }

        // Reference comparison with the server found in onResize; any other server gets the note
        // that it takes over changes later.
        if (server != ourServer) {
            restartNoteText.setVisible(true);
        } else {
            restartNoteText.setVisible(false);
        }

        // Uses only the property and active-source fields of r, so replacing the defaults above
        // does not affect it.
        showSettings(r);

        // A value outside 0 to 60 in steps of 10 leaves the previous selection in place and logs
        // the raw server value.
        switch (levelMax) {
        case 0:
            maxLogLevelCombo.setSelectedIndex(0); break;
        case 10:
            maxLogLevelCombo.setSelectedIndex(1); break;
        case 20:
            maxLogLevelCombo.setSelectedIndex(2); break;
        case 30:
            maxLogLevelCombo.setSelectedIndex(3); break;
        case 40:
            maxLogLevelCombo.setSelectedIndex(4); break;
        case 50:
            maxLogLevelCombo.setSelectedIndex(5); break;
        case 60:
            maxLogLevelCombo.setSelectedIndex(6); break;
        default:
            Logger.logError("Server returned unknown 'maxLogLevel'-value: " + r.getMaxLogLevel() + "!");
        }

        switch (jdbcLevel) {
        case 0:
            jdbcLogLevelCombo.setSelectedIndex(0); break;
        case 1:
            jdbcLogLevelCombo.setSelectedIndex(1); break;
        default:
            Logger.logError("Server returned unknown 'jdbcDebugLevel'-value: " + r.getJdbcDebugLevel() + "!");
        }

        setControlsEnabled(true, false);
        setCursor(defaultCursor);
    }


    /**
     * Fills the text that says which source the server is using: the database flag wins. Otherwise
     * a negative property value means that property is unset. Example: propsLevel 40 and propsJdbc
     * -1 give "... 'log.maxLogType' = 40.", while both set give "... = 40 und
     * 'log.jdbc.debuglevel' = 1.".
     */
    private final void showSettings(PKILogLevelResponse r) {
        boolean use_db = r.isDatabaseSettingsActive();
        int propsLevel = r.getPropertyMaxLogType();
        int propsJdbc = r.getPropertyJdbcDebugLevel();

        if (use_db) {
            serverSettingsText.setText("Der Server arbeitet mit den Einstellungen in der Datenbank.");
            serverSettingsText.setVisible(true);
        } else if (propsLevel >= 0 || propsJdbc >= 0) {
            String propsTxt = "Der Server arbeitet mit Property-Einstellungen:";

            if (propsLevel >= 0) {
                propsTxt += " 'log.maxLogType' = " + propsLevel;
            }
            if (propsLevel >= 0 && propsJdbc >= 0) {
                propsTxt += " und";
            }
            if (propsJdbc >= 0) {
                propsTxt += " 'log.jdbc.debuglevel' = " + propsJdbc;
            }
            propsTxt += ".";

            serverSettingsText.setText(propsTxt);
            serverSettingsText.setVisible(true);
        } else {
            serverSettingsText.setVisible(false);
        }
    }


    /**
     * Reverse of the mapping in onServerSelected: the combo index is turned back into a level
     * (index 4 becomes 40) and sent with the server id.
     */
    private final void saveSettings() {
        int idx_max = maxLogLevelCombo.getSelectedIndex();
        int idx_jdbc = jdbcLogLevelCombo.getSelectedIndex();
    
        SecPKIServer server = (SecPKIServer) (serverCombo.getSelectedItem());
        int serverId = server.getId().intValue();

        Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        Cursor defaultCursor = getCursor();

        setCursor(waitCursor);
        setControlsEnabled(false, true); // disable while saving

        int levelMax;
        int levelJdbc;

        switch (idx_max) {
        case 0:
            levelMax = 0; break;
        case 1:
            levelMax = 10; break;
        case 2:
            levelMax = 20; break;
        case 3:
            levelMax = 30; break;
        case 4:
            levelMax = 40; break;
        case 5:
            levelMax = 50; break;
        case 6:
            levelMax = 60; break;
        default:
            Logger.logError("Invalid Combobox Item Index: " + idx_max + "!");
            return;
        }

        switch (idx_jdbc) {
        case 0:
            levelJdbc = 0; break;
        case 1:
            levelJdbc = 1; break;
        default:
            Logger.logError("Invalid Combobox Item Index: " + idx_jdbc + "!");
            return;
        }

        // The combos keep the values just chosen; the refresher later updates the text that shows
        // which source is in effect.
        getController().savePkiLogLevel(serverId, levelMax, levelJdbc);

        setControlsEnabled(true, false);
        setCursor(defaultCursor);
    }


    /**
     * When now is true, the changed controls are repainted at once, because the server call that
     * follows blocks the event thread and the disabled state would otherwise appear only after it
     * returns.
     */
    private final void setControlsEnabled(boolean on, boolean now) {
        serverCombo.setEnabled(on);
        maxLogLevelCombo.setEnabled(on);
        jdbcLogLevelCombo.setEnabled(on);
        saveButton.setEnabled(on);
        resetButton.setEnabled(on);

        if (now) {
            serverCombo.paintImmediately(serverCombo.getVisibleRect());
            maxLogLevelCombo.paintImmediately(maxLogLevelCombo.getVisibleRect());
            jdbcLogLevelCombo.paintImmediately(jdbcLogLevelCombo.getVisibleRect());
            saveButton.paintImmediately(saveButton.getVisibleRect());
            resetButton.paintImmediately(resetButton.getVisibleRect());
        }
    }


    /**
     * Updates only the text about the active source, never the combos, so a choice the user has
     * not saved is not overwritten by the periodic refresh.
     */
    private final void refreshSelectedSettings() {
        int idx = serverCombo.getSelectedIndex();
        int serverId = servers[idx].getId().intValue();
        PKILogLevelResponse r = getController().getPkiLogLevel(serverId);

        showSettings(r);
    }


    /**
     * The process manager of this panel is expected to be a SecPKIAdminPages; the cast fails
     * otherwise.
     */
    public SecPKIAdminPages getController() {
        return (SecPKIAdminPages) super.getProcessMgr();
    }


    @Override
    public void onHide() {
        // Stops the polling while the panel is hidden; onResize starts a new refresher when it is
        // shown again.
        if (null != refresher) {
            refresher.stop();
        }

        super.onHide();
    }


    /**
     * Polls the selected server's active-settings state until stop is called. The flag is checked
     * once per loop, so the thread ends only after its current sleep.
     */
    class ActiveStateRefresher implements Runnable {
        private boolean stopRequested;

        @Override
        public void run() {
            while (!stopRequested) {
                Logger.logInfo("Refreshing the active log level state.");

                try {
                    // Runs on the event thread because it touches Swing components. invokeAndWait
                    // returns only when the refresh is done, so refreshes never queue up; a
                    // refresh exception comes back here wrapped and is only logged.
                    SwingUtilities.invokeAndWait(() -> {
                        refreshSelectedSettings();
                    });
                } catch (Exception e) {
                    Logger.logInfo("active state refresher exception: " + e.getMessage());
                }
    
                try {
                    // About a two-second pause between refreshes; an interrupt is only logged, and
                    // the loop goes on until stop is called.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Logger.logInfo("active state refresher sleep interrupted: " +
                                   e.getMessage());
                }
            }
        }

        public void stop() {
            stopRequested = true;
        }
    }
}
