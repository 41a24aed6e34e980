/*
 * Lets the user choose a directory, reads each regular file there whose name
 * EnvPathUtils.endsWithAny matches against .der, .cer or .crt as an X509Cert, shows the results in
 * a table with check boxes, and uploads the checked ones to the controller for the selected trust
 * center. onOpen builds the widgets with absolute positions and loads the table. After that, one
 * shared ImportPageActionHandler routes the four buttons by event source. The parsed rows live in
 * certElements: loadCertsFromDirectory replaces that list and updateCertList copies it into the
 * table. An import copies the checked rows into TrustedCACerts objects and runs a
 * CertImportThread. Each longer step disables the buttons and shows a wait cursor, then restores
 * both.
 */
package welroren.secsignersigg;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACertListElement;
import welroren.secpki.bo.TrustedCACerts;

/**
 * CaCertImportPage is the page where the CA certificates of a specified CA can
 * be imported
 * 
 *  
 */
public class CaCertImportPage extends BottomButtonsLayout {

    /**
     * this private list holds all preloaded certificates from a given list of
     * files
     */
    private List<TrustedCACertListElement> certElements;

    /**
     * the last chosen directory
     */
    private static File lastDirectory;

    /**
     * Buttons and labels are created with the instance but configured only in onOpen, so they are
     * unstyled and have no listeners until the page is opened.
     */
    private IconButton loadButton = new IconButton();
    private IconButton importButton = new IconButton();
    private JLabel headerLabel = new JLabel();
    private ImageLabel iconLabel = new ImageLabel();
    private JLabel statusLabel = new JLabel();
    private IconButton viewButton = new IconButton();
    private IconButton selectAllButton = new IconButton();
    /**
     * Gets its columns from load in onOpen, and its rows only from updateCertList.
     */
    private StyledLabel certTable = new StyledLabel("listOfNewCertificates");

    /**
     * Builds the components of this page.
     */
    @Override
    public void onOpen() {
        // Lets the base layout set itself up before this page adds its own components on top.
        super.onOpen();

        // With a null layout, every component is placed only by the setBounds calls below, so
        // moving one means editing its coordinates by hand.
        setLayout(null);
        setBackground(new java.awt.Color(241, 245, 245));
        setSize(630, 507);

        loadButton.setText("CA Zertifikat einlesen");
        loadButton.setActionCommand("CA Zertifikat einlesen");
        loadButton.setContentAreaFilled(true);
        loadButton.setOpaque(true);
        loadButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(loadButton);
        loadButton.setBackground(java.awt.Color.lightGray);
        loadButton.setBounds(15, 65, 170, 16);

        importButton.setText("Import CA Zertifikate");
        importButton.setActionCommand("Import CA Zertifikate");
        importButton.setContentAreaFilled(true);
        importButton.setOpaque(true);
        importButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(importButton);
        importButton.setBackground(java.awt.Color.lightGray);
        importButton.setBounds(480, 467, 136, 16);

        headerLabel.setText("Import von Zertifikaten und deren Zuordnung:");
        add(headerLabel);
        headerLabel.setForeground(java.awt.Color.black);
        headerLabel.setFont(new java.awt.Font("Dialog", 1, 12));
        headerLabel.setBounds(15, 30, 500, 24);

        iconLabel.setRequestFocusEnabled(true);
        iconLabel.setVerticalTextPosition(SwingConstants.CENTER);
        iconLabel.setVerticalAlignment(SwingConstants.CENTER);
        iconLabel.setIconTextGap(4);
        iconLabel.setText("jsecIconLabel");
        iconLabel.setAlignmentY(0.5F);
        add(iconLabel);
        iconLabel.setBounds(0, 36, 13, 11);

        statusLabel.setText("Es wurden noch keine Zertifikate gesucht ...");
        add(statusLabel);
        statusLabel.setBackground(new java.awt.Color(204, 204, 204));
        statusLabel.setForeground(java.awt.Color.black);
        statusLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        statusLabel.setBounds(15, 432, 480, 24);

        viewButton.setText("CA Zertifikat anzeigen");
        viewButton.setActionCommand("CA Zertifikat einlesen");
        viewButton.setContentAreaFilled(true);
        viewButton.setOpaque(true);
        viewButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(viewButton);
        viewButton.setBackground(java.awt.Color.lightGray);
        viewButton.setBounds(336, 467, 130, 16);

        selectAllButton.setText("Alle auswählen");
        selectAllButton.setActionCommand("Alle auswählen");
        selectAllButton.setContentAreaFilled(true);
        selectAllButton.setOpaque(true);
        selectAllButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(selectAllButton);
        selectAllButton.setBackground(java.awt.Color.lightGray);
        selectAllButton.setBounds(120, 467, 80, 20);

        certTable.setBackground(java.awt.Color.white);
        certTable.setBounds(15, 96, 890, 336);

        // If loading the table configuration throws, the method logs and returns here. In that
        // case the table is never added, no icons are assigned, and no action listener is
        // attached, so the buttons do nothing.
        try {
            certTable.load(getProcessMgr().getSecPkiClient().getOptions(),
                                    TrustedCACertListElement.class, (Frame) getWindow(),
                                    true);
        }
        catch (SecSignerException e) {
            Logger.logException(e);
            Logger.logInfo("SelectableTable init: " + e.getMessage());
            return;
        }
        // Enables the per-row check boxes that onImportClicked reads through getCheckedRows and
        // onSelectAllClicked sets through checkAll.
        certTable.setCheckEnabled(true);

        add(certTable);

        // All icons are looked up through the client's resource resolver, so the image paths below
        // are keys into those resources rather than file system paths.
        iconLabel.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        iconLabel.setNormalIconPath("gfx/pfeil.gif");

        loadButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        loadButton.setIconKey("gfx/b_zertifikate_einlesen_off.gif");
        loadButton.setRolloverKey("gfx/b_zertifikate_einlesen_on.gif");

        importButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        importButton.setIconKey("gfx/b_zertifikate_importieren_off.gif");
        importButton.setRolloverKey("gfx/b_zertifikate_importieren_on.gif");

        viewButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        viewButton.setIconKey("gfx/b_zertifikat_anzeigen_off.gif");
        viewButton.setRolloverKey("gfx/b_zertifikat_anzeigen_on.gif");

        selectAllButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        selectAllButton.setIconKey("gfx/b_check_all_off.gif");
        selectAllButton.setRolloverKey("gfx/b_check_all_on.gif");

        // A single handler serves all four buttons and tells them apart by comparing event
        // sources, so the action command strings set above play no part in dispatch.
        ImportPageActionHandler actionHandler = new ImportPageActionHandler();
        loadButton.addActionListener(actionHandler);
        importButton.addActionListener(actionHandler);
        viewButton.addActionListener(actionHandler);
        selectAllButton.addActionListener(actionHandler);
    }

    @Override
    public void onShow() {
        // Focuses the load button first, then refreshes the header through onResize each time the
        // page is shown.
        loadButton.requestFocus();
        onResize();
    }

    /**
     * shows the selected trust center in the header
     */
    @Override
    public void onResize() {
        // Saves the current cursor so the exact same one is put back at the end, after the buttons
        // are re-enabled.
        Cursor taskCursor = this.getCursor();
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        viewButton.setEnabled(false);
        importButton.setEnabled(false);
        loadButton.setEnabled(false);
        getNextButton().setEnabled(false);
        getBackButton().setEnabled(false);

        // When no CA is selected, the header keeps whatever text it had before, initially the
        // generic heading set in onOpen.
        TrustedCA selTrustCenter = getController().getSelectedCa();
        if (selTrustCenter != null) {
            headerLabel
                                    .setText("Import von Zertifikaten und deren Zuordnung "
                                                            + "zum Trustcenter '"
                                                            + selTrustCenter
                                                                                    .getName()
                                                            + "':");
        }
        viewButton.setEnabled(true);
        importButton.setEnabled(true);
        loadButton.setEnabled(true);
        getNextButton().setEnabled(true);
        getBackButton().setEnabled(true);
        this.setCursor(taskCursor);
    }

    /**
     * returns the typed controller for this page.
     * 
     * @return CaAdminPages
     */
    public CaAdminPages getController() {
        // The cast succeeds only when this page's process manager is a CaAdminPages; with any
        // other manager it throws ClassCastException.
        return (CaAdminPages) super.getProcessMgr();
    }

    // update the certificate list
    private final void updateCertList() {
        // Needs certElements to be non-null, which holds because it is only called right after
        // loadCertsFromDirectory assigns a fresh list. Clearing first means the table shows only
        // the latest directory. For example, three parsed files produce three rows and the text
        // 'Es wurden 3 Zertifikate gefunden.'
        certTable.clear();
        certTable.addObjects(certElements);
        if (!certElements.isEmpty()) {
            certTable.scrollToRow(0);
            statusLabel.setText("Es wurden " + certElements.size()
                                    + " Zertifikate gefunden.");
        }
        else {
            statusLabel
                                    .setText("Es wurden keine Zertifikate gefunden.");
        }
    }

    /**
     * this thread starts the upload of all desired certificates
     * 
     * @param certs
     *            the certificates that should be imported
     */
    private final void startImport(List<TrustedCACerts> certs) {
        // Starts the upload on its own thread so this method returns at once. The thread handles
        // the cursor, the buttons and the result dialog itself.
        CertImportThread configThread = new CertImportThread(certs);
        configThread.start();
    }

    /**
     * the event handler for the importButton.
     * 
     * @param evt
     *            the source action event
     */
    final void onImportClicked(ActionEvent evt) {
        // Only checked rows count here, not the highlighted row that the view button uses, so a
        // highlighted but unchecked certificate is not imported.
        List<TrustedCACertListElement> certList = certTable.getCheckedRows();
        if (!certList.isEmpty()) {
            // ask if user wants to import the certificates
            MessageDialog question = new MessageDialog(
                                    (Frame) getWindow(),
                                    "Zertifikate importieren.",
                                    "Sollen alle markierten Zertifikate importiert und dem Trustcenter '"
                                                            + getController()
                                                                                    .getSelectedCa()
                                                                                    .getName()
                                                            + "' zugeordnet werden?",
                                    null, null, true);
            // isConfirmed is read as soon as setVisible returns, so the import only starts after
            // the user has answered.
            question.setVisible(true);

            if (question.isConfirmed()) {
                List<TrustedCACerts> certs = new ArrayList<TrustedCACerts>();
                for (TrustedCACertListElement certElement : certList) {
                    // Only the certificate bytes and the hex hash are carried into each
                    // TrustedCACerts; subject, issuer, validity and serial number stay behind in
                    // the table row.
                    TrustedCACerts trustedCerts = new TrustedCACerts();
                    trustedCerts.setCertificate(certElement.getCertificate());
                    trustedCerts
                                            .setHashSubject(certElement
                                                                    .getHashSubject());
                    certs.add(trustedCerts);
                }
                startImport(certs);
            }
        }
        else {
            MessageDialog question = new MessageDialog((Frame) getWindow(),
                                    "Bitte markieren Sie mindestens ein Zertifikat. Danke.");
            question.setVisible(true);
        }
    }

    /**
     * this method lists all files of a directory chosen in a dialog and loads
     * the certificates among them.
     */
    private final void loadCertsFromDirectory() {
        // Saves the cursor and disables the buttons and navigation for the whole directory scan;
        // the matching restore follows the try/catch.
        Cursor taskCursor = this.getCursor();
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        viewButton.setEnabled(false);
        importButton.setEnabled(false);
        loadButton.setEnabled(false);
        getNextButton().setEnabled(false);
        getBackButton().setEnabled(false);

        try {
            JFileChooser dialog = new JFileChooser();
            // lastDirectory is static, so the chooser reopens at the last directory chosen in any
            // instance of this page. On first use it is null, and JFileChooser then starts in its
            // default directory.
            dialog.setCurrentDirectory(CaCertImportPage.lastDirectory);
            dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            dialog.setDialogTitle("Verzeichnis mit Zertifikarten wählen.");
            // Any dialog result other than cancel goes on to the scan; cancelling leaves
            // certElements and the table as they were.
            if (dialog.showOpenDialog(getWindow()) != JFileChooser.CANCEL_OPTION) {
                File dirFile = dialog.getSelectedFile();
                CaCertImportPage.lastDirectory = dirFile;
                // Keeps only regular files, so subdirectories never appear in the listing; the
                // extension check comes later, in the loop.
                FilenameFilter filter = new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String name) {
                        return (new File(dir, name)).isFile();
                    }

                };
                String[] files = dirFile.list(filter);

                // A new list replaces the old one, so every load discards the previous results
                // instead of adding to them.
                certElements = new ArrayList<TrustedCACertListElement>();
                for (int i = 0; i < files.length; i++) {
                    File filename = new File(dirFile, files[i]);
                    if (EnvPathUtils.endsWithAny(filename.getName(), ".der",
                                            ".cer", ".crt")) {
                        // it's a certificate file
                        try {
                            // Each file is parsed through its own stream into an X509Cert; the
                            // re-encoded bytes, not the raw file content, are what gets stored and
                            // hashed.
                            FileInputStream in = new FileInputStream(filename);
                            X509Cert importCert = new X509Cert(in);
                            byte[] certData = importCert.getEncoded();
                            TrustedCACertListElement newElement = new TrustedCACertListElement();
                            newElement.setSubject(importCert.getSubject()
                                                                    .getRdnString());
                            newElement.setIssuer(importCert.getIssuer().getRdnString());
                            newElement.setValidFrom(importCert.getNotBefore());
                            newElement.setValidUntil(importCert.getNotAfter());
                            newElement.setSerialNumber(importCert.getSerialNumber());
                            newElement.setRevoked(importCert.getSubject().equals(
                                                                                    importCert
                                                                                                            .getIssuer()));
                            // Keeps the parsed certificate on the row so onViewClicked can show it
                            // without parsing the bytes again.
                            newElement.setSignatureInfo(importCert);
                            newElement.setCertificate(certData);
                            // The digest covers the whole encoded certificate and is stored as a
                            // hex string under hashSubject. onImportClicked later copies it into
                            // TrustedCACerts.
                            DigestCalculator digest = new DigestCalculator();
                            digest.update(certData);
                            String hashSubject = HexUtil.toHex(digest
                                                                    .doFinal());
                            newElement.setHashSubject(hashSubject);
                            certElements.add(newElement);
                        }
                        catch (Exception ex) {
                            // A file that fails to parse or read is logged and skipped, so one bad
                            // file does not stop the scan. For example, five matching files with
                            // one corrupt give four rows.
                            Logger.logException(ex);
                        }
                    }
                }
                // Runs once, after the loop, so the table and the status text are rebuilt in a
                // single pass from the complete list.
                this.updateCertList();
            }
        }
        catch (Exception ex) {
            // message to user
            MessageDialog msg = new MessageDialog((Frame) getWindow(),
                                    "Die Liste der Zertifikate konnte nicht"
                                                            + " gelesen werden: " + ex.getMessage());
            // Errors outside the per-file catch, such as a failing chooser or directory listing,
            // end the scan here with the exception message shown to the user.
            msg.setVisible(true);
        }
        // Sits after the try/catch, so the buttons, navigation and cursor come back on success, on
        // cancel and after the error dialog alike.
        viewButton.setEnabled(true);
        importButton.setEnabled(true);
        loadButton.setEnabled(true);
        getNextButton().setEnabled(true);
        getBackButton().setEnabled(true);
        this.setCursor(taskCursor);

    }

    /**
     * the event handler for the viewButton.
     * 
     * @param evt
     *            The source action event
     */
    final void onViewClicked(ActionEvent evt) {
        // Uses the single highlighted row, not the checked rows, so a certificate can be viewed
        // without marking it for import.
        TrustedCACertListElement theCert = (TrustedCACertListElement) certTable.getSelectedObject();
        if (theCert != null) {
            X509Cert cert = theCert.getSignatureInfo();
            // A row without a parsed certificate opens no dialog and shows no message.
            if (cert != null) {
                // The certificate's string form is wrapped in pre tags so its line breaks and
                // spacing stay intact in the dialog.
                MessageDialog preview = new MessageDialog(
                                        (Frame) getWindow(),
                                        "Detailansicht des Zertifikates",
                                        "<pre>" + cert + "</pre>");
                preview.setVisible(true);
            }
        }
        else {
            MessageDialog msg = new MessageDialog((Frame) getWindow(),
                                    "Bitte wählen Sie ein Zertifikat aus. Danke.");
            msg.setVisible(true);
        }
    }

    /**
     * the event handler for the selectAllButton.
     * 
     * @param evt
     *            The source action event
     */
    final void onSelectAllClicked(ActionEvent evt) {
        // Marks every row, so a following import sends all certificates from the last directory
        // scan.
        certTable.checkAll();
    }

    /**
     * This class is a specific thread for uploading the CA certificates to the
     * server, so that the GUI stays usable in the meantime.
     * 
     * 
     */
    class CertImportThread extends Thread {

        /**
         * The list built by onImportClicked, handed over once in the constructor and only read in
         * run.
         */
        private List<TrustedCACerts> certs;

        /**
         * constructs a new CertImportThread with the specified certificates
         * 
         * @param certs
         *            the certificates that should be imported
         */
        public CertImportThread(List<TrustedCACerts> certs) {
            super();
            this.certs = certs;
        }

        /**
         * the actual thread operation
         */
        @Override
        public void run() {
            // Inner-class code reaches the page's cursor through CaCertImportPage.this, and saves
            // it so the same cursor is restored after the import.
            Cursor taskCursor = CaCertImportPage.this
                                    .getCursor();
            CaCertImportPage.this
                                    .setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            viewButton.setEnabled(false);
            importButton.setEnabled(false);
            loadButton.setEnabled(false);
            getNextButton().setEnabled(false);
            getBackButton().setEnabled(false);
            try {
                // A null list skips the controller call, but the buttons and cursor are still
                // restored below.
                if (certs != null) {
                    // The three trailing nulls go straight to importCaCerts; only the certificate
                    // list comes from this page.
                    TrustedCaCertsFlagsResponse result = getController()
                                            .importCaCerts(certs, null, null, null);
                    // A null result or a non-zero status code produces no dialog at all; only the
                    // re-enabled buttons show that the import has ended.
                    if (result != null
                                            && result.getStatusCode() == 0) {
                        // everything went well..
                        //
                        // message to user
                        String msgText;
                        // The flags are checked in order, so isActive wins over isEnabled. When
                        // both are set, the user sees only the message about a trust center
                        // missing from the database.
                        if (result.isActive()) {
                            msgText = "Es wurden nicht alle Zertifikate dem jeweiligen Trustcenter zugeordnet. "
                                                    + "Mindestens ein Zertifikat gehört zu "
                                                    + "einem Trustcenter, welches "
                                                    + "in der Datenbank nicht existiert.";
                        }
                        else if (result.isEnabled()) {
                            msgText = "Es wurden nicht alle Zertifikate dem jeweiligen Trustcenter zugeordnet. "
                                                    + "Einige existieren "
                                                    + "bereits in der Datenbank.";
                        }
                        else {
                            msgText = "Die Zertifikate wurden dem jeweiligen Trustcenter "
                                                    + "zugeordnet.";
                        }
                        MessageDialog msg = new MessageDialog((Frame) getWindow(),
                                                msgText);
                        msg.setVisible(true);
                    }
                }
            }
            catch (Exception e) {
                // message to user
                MessageDialog msg = new MessageDialog((Frame) getWindow(),
                                        "Die Liste der Zertifikate konnte nicht "
                                                                + "importiert werden: " + e.getMessage());
                msg.setVisible(true);
            }
            // Placed after the try/catch so the buttons, navigation and cursor come back after
            // success, a skipped call or an error dialog.
            viewButton.setEnabled(true);
            importButton.setEnabled(true);
            loadButton.setEnabled(true);
            getNextButton().setEnabled(true);
            getBackButton().setEnabled(true);
            CaCertImportPage.this.setCursor(taskCursor);
        }
    }

    /**
     * this class handles all the button presses and call the appropriate
     * methods
     * 
     * 
     */
    class ImportPageActionHandler implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Sources are compared by identity against the page's own button fields, which is why
            // all four share this one handler.
            Object src = evt.getSource();

            if (src == loadButton) {
                // this will open an JFileChooser dialog. The user can
                // navigate in the file system and choose a directory.
                loadCertsFromDirectory();
            }
            else if (src == importButton) {
                // Routes to the import confirmation, which itself reports an empty selection.
                onImportClicked(evt);
            }
            else if (src == viewButton) {
                onViewClicked(evt);
            }
            else if (src == selectAllButton) {
                // this will mark all entries in the table
                onSelectAllClicked(evt);
            }
        }
    }
}
