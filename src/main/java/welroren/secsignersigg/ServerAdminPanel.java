/*
 * Builds a fixed-layout administration screen that checks the first configured SecPKI server and
 * offers the next setup or login step. onShow resets the client, shows that server's host and
 * port, and starts ConnectionTestThread. The thread hides all six action buttons, asks the
 * controller for the server reply, and then reveals the database-user or table-creation button,
 * the superadmin button, or the login and new-access buttons. ActionButtonListener routes clicks
 * to a new test, to another wizard process, or to InitSmartCardThread for login and superadmin.
 * The superadminNeeded flag, written by the connection test, decides whether the card thread goes
 * on to identification or to login.
 */
package welroren.secsignersigg;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import welroren.http.TCPHostPort;

public class ServerAdminPanel extends MiddleButtonsLayout {

    /**
     * Set to true by ConnectionTestThread when the server needs no database setup and is not
     * enabled, and to false when it is enabled. InitSmartCardThread reads it to choose between
     * identification and doLogin. It is not touched when the test takes the database branch or
     * fails, so it keeps the value from the last test that reached the enabled check.
     */
    private boolean superadminNeeded;

    /**
     * Supplies the cross and check icons for the three status rows, using the panel's own
     * background colour. Each row starts with the cross and switches to the check only when the
     * connection test confirms it.
     */
    private BooleanIcons statusIcons = new BooleanIcons(new java.awt.Color(241, 245, 245));
    private ImageLabel arrowIconTop = new ImageLabel();
    private javax.swing.JLabel titleLabel = new javax.swing.JLabel();
    private javax.swing.JLabel serverCertLabel = new javax.swing.JLabel();
    private javax.swing.JLabel serverCertValueLabel = new javax.swing.JLabel();
    private javax.swing.JLabel serverAddressLabel = new javax.swing.JLabel();
    private javax.swing.JLabel serverAddressValueLabel = new javax.swing.JLabel();
    private javax.swing.JLabel statusMessageLabel = new javax.swing.JLabel();
    private ImageLabel arrowIconStatus = new ImageLabel();
    private javax.swing.JLabel warningLabel = new javax.swing.JLabel();

    /**
     * onOpen replaces these two eagerly built instances with factory-made buttons. Listeners,
     * visibility and focus all act on the replacements.
     */
    private IconButton loginButton = new IconButton();
    private IconButton newAccessButton = new IconButton();

    private javax.swing.JLabel serverStatusLabel = new javax.swing.JLabel();
    private javax.swing.JLabel connectedLabel = new javax.swing.JLabel();
    private javax.swing.JLabel connectedIconLabel = new javax.swing.JLabel();
    /**
     * Like the other factory-made buttons below, this stays null until onOpen runs, so no test or
     * listener may touch it before then.
     */
    private IconButton connectionTestButton;

    private javax.swing.JLabel tablesLabel = new javax.swing.JLabel();
    private javax.swing.JLabel tablesIconLabel = new javax.swing.JLabel();
    private IconButton dbUserButton;
    private IconButton createTablesButton;

    private javax.swing.JLabel superadminLabel = new javax.swing.JLabel();
    private javax.swing.JLabel superadminIconLabel = new javax.swing.JLabel();
    private IconButton superadminButton;

    @Override
    public void onOpen() {
        super.onOpen();
        // One hand cursor instance is shared by all six buttons.
        java.awt.Cursor cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR);
        // The options are cast to AppOptions to reach the title-text colour used by the value and
        // status labels.
        AppOptions options = (AppOptions)getProcessMgr().getSecPkiClient().getOptions();
        // Style 1 is Font.BOLD and style 0 is Font.PLAIN.
        java.awt.Font font14Bold = new java.awt.Font("Dialog", 1, 14);
        java.awt.Font font12Bold = new java.awt.Font("Dialog", 1, 12);
        java.awt.Font font12Plain = new java.awt.Font("Dialog", 0, 12);
        // Each button is made with two null arguments, a caption and a width that matches the
        // width later passed to setBounds (160 or 120).
        final ComponentFactory creator = getProcessMgr().getSecPkiClient().getHandler();

        //////////////////////////////////////////////////////////////////////////
        // Objekte Initialisieren
        //////////////////////////////////////////////////////////////////////////
        setLayout(null);
        setBackground(new java.awt.Color(241, 245, 245));
        // The layout is null, so every child is placed by its own setBounds call inside this 800
        // by 600 area.
        setSize(800, 600);

        add(arrowIconTop); // Pfeil oben
        // The arrow at y 39 sits beside the title, which spans y 33 to 55.
        arrowIconTop.setBounds(0, 39, 13, 11);

        titleLabel.setText("SecPKI Server Administration");
        titleLabel.setLayout(null);
        add(titleLabel); // Ueberschrift
        titleLabel.setForeground(java.awt.Color.BLACK);
        titleLabel.setFont(font14Bold);
        titleLabel.setBounds(15, 33, 450, 22);

        serverCertLabel.setText("TLS-Server-Zertifikat:");
        serverCertLabel.setLayout(null);
        add(serverCertLabel);
        serverCertLabel.setForeground(java.awt.Color.BLACK);
        serverCertLabel.setBounds(15, 58, 156, 20);
        serverCertLabel.setFont(font12Plain);

        serverCertValueLabel.setText("...");
        serverCertValueLabel.setLayout(null);
        add(serverCertValueLabel);
        serverCertValueLabel.setForeground(options.getDialogColorTitelText());
        serverCertValueLabel.setFont(font12Bold);
        // Values, status icons and the new-access button share the column at x 270, and the side
        // buttons sit at x 392.
        serverCertValueLabel.setBounds(270, 58, 250, 20);

        serverAddressLabel.setText("Adresse, Port:");
        serverAddressLabel.setLayout(null);
        add(serverAddressLabel);
        serverAddressLabel.setForeground(java.awt.Color.BLACK);
        serverAddressLabel.setBounds(15, 79, 156, 20);
        serverAddressLabel.setFont(font12Plain);

        serverAddressValueLabel.setText("...");
        serverAddressValueLabel.setLayout(null);
        add(serverAddressValueLabel);
        serverAddressValueLabel.setForeground(options.getDialogColorTitelText());
        serverAddressValueLabel.setFont(font12Bold);
        serverAddressValueLabel.setBounds(270, 79, 250, 20);

        add(arrowIconStatus); // Pfeil unten
        arrowIconStatus.setBounds(0, 122, 13, 11);

        serverStatusLabel.setText("SecPKI Status");
        serverStatusLabel.setLayout(null);
        serverStatusLabel.setForeground(java.awt.Color.BLACK);
        serverStatusLabel.setFont(font14Bold);
        serverStatusLabel.setBounds(15, 115, 450, 22);
        add(serverStatusLabel);

        connectedLabel.setLayout(null);
        connectedLabel.setFont(font12Plain);
        connectedLabel.setBounds(15, 140, 230, 20);
        connectedLabel.setText("Verbindung zum Server aufgebaut:");
        add(connectedLabel);

        connectedIconLabel.setLayout(null);
        connectedIconLabel.setBounds(270, 140, 20, 20);
        connectedIconLabel.setIcon(statusIcons.getCrossIcon());
        add(connectedIconLabel);

        // The connection-test button stays hidden until a connection test fails.
        connectionTestButton = creator.createButtonWithFallback((String)null
                , (String)null, "Verbindungstest", 160);
        connectionTestButton.setCursor(cursor);
        connectionTestButton.setBounds(392, 140, 160, 17);
        connectionTestButton.setVisible(false);
        add(connectionTestButton);

        tablesLabel.setLayout(null);
        tablesLabel.setFont(font12Plain);
        tablesLabel.setBounds(15, 161, 230, 20);
        tablesLabel.setText("Datenbank-Tabellen vorhanden:");
        add(tablesLabel);

        tablesIconLabel.setLayout(null);
        tablesIconLabel.setBounds(270, 161, 20, 20);
        tablesIconLabel.setIcon(statusIcons.getCrossIcon());
        add(tablesIconLabel);

        // dbUserButton and createTablesButton use the same bounds. In the database branch the
        // connection test shows exactly one of them, and otherwise neither.
        dbUserButton = creator.createButtonWithFallback((String)null
                , (String)null, "Datenbank-Nutzer anlegen", 160);
        dbUserButton.setCursor(cursor);
        dbUserButton.setBounds(392, 161, 160, 17);
        dbUserButton.setVisible(false);
        add(dbUserButton);

        createTablesButton = creator.createButtonWithFallback((String)null
                , (String)null, "Tabellen anlegen", 160);
        createTablesButton.setCursor(cursor);
        // This button has the same bounds as dbUserButton, so the two must never be visible
        // together.
        createTablesButton.setBounds(392, 161, 160, 17);
        createTablesButton.setVisible(false);
        add(createTablesButton);

        superadminLabel.setLayout(null);
        superadminLabel.setFont(font12Plain);
        superadminLabel.setBounds(15, 182, 230, 20);
        superadminLabel.setText("Superadmin vorhanden:");
        add(superadminLabel);

        superadminIconLabel.setLayout(null);
        superadminIconLabel.setBounds(270, 182, 20, 20);
        superadminIconLabel.setIcon(statusIcons.getCrossIcon());
        add(superadminIconLabel);

        superadminButton = creator.createButtonWithFallback((String)null
                , (String)null, "Superadmin anlegen", 160);
        superadminButton.setCursor(cursor);
        superadminButton.setBounds(392, 182, 160, 17);
        superadminButton.setVisible(false);
        add(superadminButton);

        // The label is 530 by 50 and its messages are wrapped in html, so long error texts break
        // over several lines.
        statusMessageLabel.setLayout(null);
        statusMessageLabel.setFont(font12Bold);
        statusMessageLabel.setBounds(15, 210, 530, 50);
        add(statusMessageLabel);

        // The new-access and login buttons sit side by side at y 260 and are shown only when the
        // server reports it is enabled.
        newAccessButton = creator.createButtonWithFallback((String)null
                , (String)null, "Zugang anlegen", 120);
        newAccessButton.setVisible(false);
        newAccessButton.setCursor(cursor);
        newAccessButton.setBounds(270, 260, 120, 17);
        add(newAccessButton);

        loginButton = creator.createButtonWithFallback((String)null
                , (String)null, "Login", 120);
        loginButton.setVisible(false);
        loginButton.setBounds(432, 260, 120, 17);
        loginButton.setCursor(cursor);
        add(loginButton);

        // The html wrapper lets this text wrap inside the 528 by 72 box.
        warningLabel.setText("<html>Alle Daten, die Sie mit dieser Anwendung übertragen, sind durch eine starke Verschlüsselung geschützt. "
                + "Der Zugriff auf diese Anwendung und die Daten ist durch Ihre Signaturkarte gesichert. "
                + "Halten Sie die PIN Ihrer Signaturkarte unbedingt geheim und melden Sie den Verlust der Signaturkarte umgehend Ihrem Administrator.</html>");
        warningLabel.setLayout(null);
        add(warningLabel);
        warningLabel.setBounds(15, 372, 528, 72);
        warningLabel.setFont(font12Plain);

        // The first two lines repeat colours already set above. statusMessageLabel gets its colour
        // only here.
        serverCertValueLabel.setForeground(options.getDialogColorTitelText());
        serverAddressValueLabel.setForeground(options.getDialogColorTitelText());
        statusMessageLabel.setForeground(options.getDialogColorTitelText());

        // Both arrow labels load the same image through the client's resource resolver.
        ResourceJar resolver = getProcessMgr().getSecPkiClient().getResources();
        arrowIconTop.setIconResolver(resolver);
        arrowIconTop.setNormalIconPath("gfx/pfeil.gif");
        arrowIconStatus.setIconResolver(resolver);
        arrowIconStatus.setNormalIconPath("gfx/pfeil.gif");

        // One shared listener serves all six buttons and tells them apart by event source.
        ActionButtonListener listener = new ActionButtonListener();
        connectionTestButton.addActionListener(listener);
        dbUserButton.addActionListener(listener);
        createTablesButton.addActionListener(listener);
        superadminButton.addActionListener(listener);
        loginButton.addActionListener(listener);
        newAccessButton.addActionListener(listener);
    }

    @Override
    public void beforeBack() {
        // Going back only runs the inherited back action.
        runBackAction();
    }

    @Override
    public void onShow() {
        try {
            // An interruption during this 200 ms pause is only logged, and the show continues.
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            Logger.logWarning("Could not sleep before closing SecSigner: " + e.getMessage());
        }
        ((AppController)getProcessMgr().getOwner()).setEnabledFlag(false);
        // The client is reset before the server configuration is read and before the test
        // connects.
        getProcessMgr().getSecPkiClient().reset();
        TCPHostPort hp = getProcessMgr().getSecPkiClient().getFirstConfiguredSecPkiServer();
        // The address is shown as host name and port joined by a colon.
        serverAddressValueLabel.setText(hp.getHostName() + ":" + hp.getPort());
        // The test runs on its own thread, so onShow returns at once. loginButton is still hidden
        // when focus is requested on the next line, and the test thread sets focus again once it
        // knows which button to show.
        startConnectionTest();
        setFocusComponent(loginButton);
    }

    public void startConnectionTest() {
        // Each call starts a fresh thread. During a run the retest button is hidden, so it cannot
        // start a second test.
        new ConnectionTestThread().start();
    }

    public PkiAdminSession getController() {
        // The cast assumes the process manager is a PkiAdminSession. If it is not, a
        // ClassCastException is thrown.
        return (PkiAdminSession)super.getProcessMgr();
    }

    /**
     * Probes the server and sets the status rows, the message and the visible buttons from the
     * reply. Any exception ends in the error message and the retest button.
     */
    class ConnectionTestThread extends Thread {

        @Override
        public void run() {
            statusMessageLabel.setText("<html>Die Verbindung wird getestet. Bitte haben Sie einen Moment Geduld...</html>");
            java.awt.Cursor cursor = getCursor();
            // The previous cursor is saved and restored at the end of run after both the success
            // path and the catch path.
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            try {
                // All buttons are hidden first, so only the outcome of this run decides which ones
                // appear.
                loginButton.setVisible(false);
                newAccessButton.setVisible(false);
                connectionTestButton.setVisible(false);
                dbUserButton.setVisible(false);
                createTablesButton.setVisible(false);
                superadminButton.setVisible(false);
                // If the server cannot be reached, this call throws, the connected row keeps its
                // cross and control jumps to the outer catch.
                SignProfileResponse reply = getController().loadCertificates();
                // Reaching this line means the server answered, so the connected row switches to
                // the check and the waiting text is cleared.
                connectedIconLabel.setIcon(statusIcons.getCheckIcon());
                statusMessageLabel.setText(null);
                // The reply label is treated as the server version. It is logged and passed to the
                // settings view together with the active flag.
                String version = reply.getLabel();
                Logger.logInfo("Talking to a SecPKI server of version " + version);
                ((LoginMenuPanel)getProcessMgr().getContentView().getSettings())
                        .setStatus(version, reply.getActive());
                DatabaseInfo[] secondary = reply.getSecondary();
                // When both database fields are null, no database setup is pending, so the tables
                // row is checked and the enabled flag picks the next step. Any non-null field
                // leads to the database branch.
                if (reply.getPrimary() == null && secondary == null) {
                    tablesIconLabel.setIcon(statusIcons.getCheckIcon());
                    // A server that is not enabled offers only the superadmin button and sets
                    // superadminNeeded. An enabled server gets the superadmin row checked and
                    // shows login and new-access.
                    if (!reply.getEnabled()) {
                        statusMessageLabel.setText("Bitte legen Sie den Superadministrator an.");
                        superadminNeeded = true;
                        superadminButton.setVisible(true);
                        setFocusComponent(superadminButton);
                    } else {
                        superadminIconLabel.setIcon(statusIcons.getCheckIcon());
                        superadminNeeded = false;
                        newAccessButton.setVisible(true);
                        loginButton.setVisible(true);
                        setFocusComponent(loginButton);
                    }
                } else {
                    // Only a non-null secondary array counts as a replication database. A non-null
                    // primary with a null secondary asks for tables.
                    boolean hasReplicationDatabase = secondary != null;
                    // For example, secondary of length 1 gives "Bitte legen Sie den
                    // Datenbankbenutzer an.", length 2 gives "die Datenbankbenutzer", and a null
                    // secondary gives "die Datenbanktabellen" with createTablesButton.
                    boolean singleInstance = hasReplicationDatabase && secondary.length == 1;
                    statusMessageLabel.setText("Bitte legen Sie "
                            + (singleInstance ? "den" : "die")
                            + " Datenbank"
                            + (hasReplicationDatabase ? "benutzer" : "tabellen")
                            + " an.");
                    dbUserButton.setVisible(hasReplicationDatabase);
                    createTablesButton.setVisible(!hasReplicationDatabase);
                    if (hasReplicationDatabase) {
                        setFocusComponent(dbUserButton);
                    } else {
                        setFocusComponent(createTablesButton);
                    }
                }
                // Reading the server certificate has its own try, so a failure here is only logged
                // and the status already shown stays in place.
                try {
                    String serverCertificate = getController().getSecPkiClient().getConnectionState().getSubject().toDisplayString();
                    serverCertValueLabel.setText(serverCertificate);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } catch (Exception exception) {
                Logger.logException(exception);
                // Concatenating the exception uses its toString, so the message shows the
                // exception class and its message.
                String message = "Fehler bei der Verbindung zum SecPKI-Server. Technische Ursache: " + exception;
                statusMessageLabel.setText("<html>" + message + "</html>");
                // Showing the retest button is the only way offered from here to run the check
                // again.
                connectionTestButton.setVisible(true);
            }
            // If an Error rather than an Exception escapes, this line is skipped.
            setCursor(cursor);
        }

    }

    /**
     * Resets and initialises the card client, then either continues to identification or logs in.
     * Before that it warns about a certificate close to expiry, or reports a certificate whose
     * remaining days are negative.
     */
    class InitSmartCardThread extends Thread {

        @Override
        public void run() {
            java.awt.Cursor cursor = getCursor();
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            // The three buttons that can start this thread are disabled for the whole run and
            // enabled again at the end on both the success and the failure path.
            loginButton.setEnabled(false);
            newAccessButton.setEnabled(false);
            superadminButton.setEnabled(false);
            try {
                PkiAdminSession controller = getController();
                // Reset comes before initialize, so each run starts the client from scratch.
                controller.getSecPkiClient().reset();
                controller.getSecPkiClient().initialize();
                // The owner AppController is registered as removal listener on the client, which
                // is cast to ServiceRegistry.
                AppController appController = ((AppController)getProcessMgr().getOwner());
                ((ServiceRegistry)controller.getSecPkiClient())
                        .addRemovalListener(appController);
                // Worked example: with 30 warning days and 10 days left, the warning shows 10 and
                // the flow continues. With 0 days left it continues without a warning. With -1 it
                // takes the else branch and neither logs in nor selects identification.
                int expireWarnDays = controller.getSecPkiClient().getOptions().getCertExpireWarnDays();
                int daysLeft = controller.getDaysUntilExpiry();
                if (daysLeft >= 0) {
                    if (expireWarnDays > daysLeft) {
                        MessageDialog warnDlg = new MessageDialog((Frame)getWindow(),
                                PkiAdminSession.formatMessage(90000030, daysLeft + ""));
                        warnDlg.setVisible(true);
                    }
                    // The flag comes from the last connection test, so the login and superadmin
                    // buttons both follow the same path.
                    if (superadminNeeded) {
                        selectProcess("PKIIndentifikation");
                    } else {
                        getController().doLogin();
                    }
                } else {
                    // Only the first listed signature certificate is used for the message.
                    X509Cert[] matches = ((SignatureService)controller.getSecPkiClient()).listSignatures();
                    X509Cert signatureCert = matches == null ? null : matches[0];
                    MessageDialog warnDlg = new MessageDialog((Frame)getWindow(),
                            PkiAdminSession.lookupMessage(90000026)
                                    + signatureCert.getSubject().toDisplayString());
                    warnDlg.setVisible(true);
                }
            } catch (Exception exception) {
                // Any exception from initialisation, the dialogs, login or process selection ends
                // here with a generic card-reader message.
                Logger.logException(exception);
                MessageDialog warnDlg = new MessageDialog((Frame)getWindow(),
                        "Kartenleser und SmartCard konnten nicht erfolgreich initialisiert werden.");
                warnDlg.setVisible(true);
            }
            loginButton.setEnabled(true);
            newAccessButton.setEnabled(true);
            superadminButton.setEnabled(true);
            setCursor(cursor);
        }

    }

    /**
     * Dispatches by event source. Clicks on the retest button start a new test, clicks on login or
     * superadmin start InitSmartCardThread, and the remaining buttons open the named wizard
     * process.
     */
    class ActionButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            // The buttons are compared by identity, so this works only with the instances created
            // in onOpen.
            if (source == connectionTestButton) {
                startConnectionTest();
            } else if (source != loginButton
                    && source != superadminButton) {
                if (source == newAccessButton) {
                    selectProcess("PKINewAdmin");
                } else if (source == dbUserButton) {
                    selectProcess("CreateDbUser");
                } else if (source == createTablesButton) {
                    selectProcess("CreateDbTables");
                }
            } else {
                // A new card thread is started on each click. The buttons stay disabled while one
                // is running.
                new InitSmartCardThread().start();
            }
        }

    }

}
