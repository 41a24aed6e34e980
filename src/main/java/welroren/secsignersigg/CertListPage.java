package welroren.secsignersigg;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACertListElement;
import welroren.secpki.bo.TrustedCACerts;

/**
 * CertListPage is the page where all certificates of a specified CA can be
 * listed
 * 
 *  
 */
public class CertListPage extends BottomButtonsLayout {

    /**
     * The components are package-private fields so the inner handler and thread classes can
     * compare and toggle them directly.
     */
    IconButton deleteButton = new IconButton();
    ImageLabel iconLabel = new ImageLabel();
    JLabel headerLabel = new JLabel();
    JLabel statusLabel = new JLabel();
    IconButton exportButton = new IconButton();
    IconButton readButton = new IconButton();
    WrappedLabel descriptionLabel = new WrappedLabel();
    IconButton viewButton = new IconButton();
    /**
     * Gets its columns from load in onOpen and its rows only from loadCertificateList.
     */
    StyledLabel certTable = new StyledLabel("listOfCertificates");

    /**
     * Builds the components of this page.
     */
    @Override
    public void onOpen() {
        // Lets the base layout set itself up before this page adds its own components.
        super.onOpen();

        // With a null layout, every component is placed only by the setBounds calls below.
        setLayout(null);
        setBackground(new java.awt.Color(241, 245, 245));
        setSize(630, 507);

        deleteButton.setText("Zertifikat löschen");
        deleteButton.setActionCommand("Zertifikat löschen");
        deleteButton.setContentAreaFilled(true);
        deleteButton.setOpaque(true);
        deleteButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(deleteButton);
        deleteButton.setBackground(java.awt.Color.lightGray);
        // The bottom action row sits at y 667, the same row the navigation buttons are moved to
        // near the end of onOpen.
        deleteButton.setBounds(264, 667, 109, 16);

        iconLabel.setRequestFocusEnabled(true);
        iconLabel.setVerticalTextPosition(SwingConstants.CENTER);
        iconLabel.setVerticalAlignment(SwingConstants.CENTER);
        iconLabel.setIconTextGap(4);
        iconLabel.setText("jsecIconLabel");
        iconLabel.setAlignmentY(0.5F);
        add(iconLabel);
        iconLabel.setBounds(0, 37, 13, 11);

        headerLabel.setText("Übersicht der Zertifikate:");
        add(headerLabel);
        headerLabel.setForeground(java.awt.Color.black);
        headerLabel.setFont(new java.awt.Font("Dialog", 1, 12));
        headerLabel.setBounds(15, 30, 500, 24);

        statusLabel.setText("Die Zertifikate werden gesucht ...");
        add(statusLabel);
        statusLabel.setBackground(new java.awt.Color(204, 204, 204));
        statusLabel.setForeground(java.awt.Color.black);
        statusLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        statusLabel.setBounds(15, 632, 480, 24);

        exportButton.setText("Zertifikat exportieren");
        exportButton.setActionCommand("Zertifikat löschen");
        exportButton.setContentAreaFilled(true);
        exportButton.setOpaque(true);
        exportButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(exportButton);
        exportButton.setBackground(java.awt.Color.lightGray);
        exportButton.setBounds(392, 667, 130, 16);

        readButton.setText("Einlesen");
        readButton.setActionCommand("Übersicht Zertifikate");
        readButton.setContentAreaFilled(true);
        readButton.setOpaque(true);
        readButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(readButton);
        readButton.setBackground(java.awt.Color.lightGray);
        readButton.setBounds(15, 72, 150, 20);

        descriptionLabel
                                .setText("Einlesen von Zertifikaten aus einem Verzeichnis.");
        descriptionLabel.setLayout(null);
        add(descriptionLabel);
        descriptionLabel.setForeground(java.awt.Color.black);
        descriptionLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        descriptionLabel.setBounds(180, 72, 290, 24);

        viewButton.setText("CA Zertifikat anzeigen");
        viewButton.setActionCommand("CA Zertifikat einlesen");
        viewButton.setContentAreaFilled(true);
        viewButton.setOpaque(true);
        viewButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(viewButton);
        viewButton.setBackground(java.awt.Color.lightGray);
        viewButton.setBounds(132, 667, 80, 16);

        add(certTable);
        certTable.setBackground(java.awt.Color.white);
        certTable.setBounds(15, 132, 890, 464);

        // If loading the table configuration throws, the method logs and returns. The selection
        // mode, icons, navigation positions and action listeners are then never set up, so the
        // buttons do nothing.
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
        // Multiple-interval selection lets loadCertificateList preselect several rows that are not
        // next to each other.
        certTable.setTableSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        iconLabel.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        iconLabel.setNormalIconPath("gfx/pfeil.gif");

        exportButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        exportButton.setIconKey("gfx/b_zertifikat_exportieren_off.gif");
        exportButton.setRolloverKey("gfx/b_zertifikat_exportieren_on.gif");

        deleteButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        deleteButton.setIconKey("gfx/b_zertifikat_loeschen_off.gif");
        deleteButton.setRolloverKey("gfx/b_zertifikat_loeschen_on.gif");

        readButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        readButton.setIconKey("gfx/b_cert_einlesen_off.gif");
        readButton.setRolloverKey("gfx/b_cert_einlesen_on.gif");

        viewButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        viewButton.setIconKey("gfx/b_zertifikat_anzeigen_off.gif");
        viewButton.setRolloverKey("gfx/b_zertifikat_anzeigen_on.gif");

        // Moves the base layout's navigation buttons onto the same bottom row as this page's
        // action buttons.
        getNextButton().setBounds(600, 667, 71, 16);
        getBackButton().setBounds(15, 667, 71, 16);
        ListPageActionHandler actionHandler = new ListPageActionHandler();
        deleteButton.addActionListener(actionHandler);
        exportButton.addActionListener(actionHandler);
        readButton.addActionListener(actionHandler);
        viewButton.addActionListener(actionHandler);
    }

    @Override
    public void onShow() {

        // Gives the table focus, then reloads the list through onResize each time the page is
        // shown.
        certTable.requestFocus();
        onResize();
    }

    /**
     * shows the selected trust center and loads its certificates
     */
    @Override
    public void onResize() {
        // Saves the current cursor so the exact same one is restored once loading is done.
        Cursor taskCursor = this.getCursor();
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        deleteButton.setEnabled(false);
        exportButton.setEnabled(false);
        readButton.setEnabled(false);
        getNextButton().setEnabled(false);
        getBackButton().setEnabled(false);

        // With no selected CA, neither the header nor the table changes.
        TrustedCA selTrustCenter = getController().getSelectedCa();
        if (selTrustCenter != null) {
            headerLabel.setText("Übersicht der Zertifikate "
                                    + "des Trustcenters '" + selTrustCenter
                                    .getName() + "':");
            TrustedCaCertsListResponse ci = null;
            // Fetches the list again on every call, so changes made elsewhere show up here. A null
            // or non-zero response leaves the table with its previous rows.
            ci = getController().loadCaInfo(
                                    selTrustCenter.getId()
                                                            .intValue());
            if (ci != null && 0 == ci.getStatusCode()) {
                // everything has gone well
                this.loadCertificateList(ci.getCaCerts());
            }
        }
        deleteButton.setEnabled(true);
        exportButton.setEnabled(true);
        readButton.setEnabled(true);
        getNextButton().setEnabled(true);
        getBackButton().setEnabled(true);
        this.setCursor(taskCursor);
    }

    /**
     * this method loads the certificate information of the specified certificate
     * list to the certificate list table of this page
     * 
     * @param certList
     *            the certificate list
     */
    private final void loadCertificateList(List<TrustedCACerts> certList) {
        // Everything is in one try block, and addObjects runs only after the loop. So an exception
        // on any entry leaves the table cleared and empty, with the status text unchanged, and
        // only a log entry.
        try {
            certTable.clear();
            if (certList != null) {
                // adding the certificates to the table
                List<TrustedCACertListElement> certListElements = new ArrayList<TrustedCACertListElement>();
                for (TrustedCACerts certDetails : certList) {
                    byte[] certData = certDetails.getCertificate();
                    TrustedCACertListElement certElement = new TrustedCACertListElement();
                    // Keeps the original TrustedCACerts on the row; export, view, delete and
                    // isNextEnabled all read it back through getCaCerts.
                    certElement.setCaCerts(certDetails);
                    certElement.setSubject(certDetails.getIssuer());
                    certElement.setIssuer(certDetails.getHolder());
                    // A serial number that the BigInteger constructor cannot accept throws here,
                    // which ends the whole load in the catch below.
                    certElement.setSerialNumber(new BigInteger(
                                            certDetails.getSerialNumber()));
                    certElement.setValidFrom(certDetails.getValidFrom());
                    certElement.setValidUntil(certDetails.getValidUntil());
                    certElement.setRevocationDate(certDetails
                                            .getRevocationDate());

                    certElement
                                            .setTrustedCAId(certElement.getTrustedCAId());
                    // The digest covers the stored certificate bytes and is kept as a hex string,
                    // the same form the import page computes for new certificates.
                    DigestCalculator digest = new DigestCalculator();
                    digest.update(certData);
                    String hashSubject = HexUtil.toHex(digest
                                            .doFinal());
                    certElement.setHashSubject(hashSubject);
                    certListElements.add(certElement);
                }
                // Rows must be in the table before they can be selected, so adding comes before
                // the selection loop.
                certTable.addObjects(certListElements);
                // Selects every row without a revocation date. For example, three certificates
                // with one revoked leave two rows selected, which isNextEnabled then counts as a
                // valid selection.
                for (TrustedCACertListElement element : certListElements) {
                    if (element.getRevocationDate() == null)
                        certTable.selectObject(element);
                }
                // The count in the status text covers all rows, revoked or not, while the
                // selection covers only the unrevoked ones.
                if (!certListElements.isEmpty()) {
                    certTable.scrollToRow(0);
                    statusLabel.setText("Es wurden "
                                            + certListElements.size()
                                            + " Zertifikate gefunden.");
                }
                else {
                    statusLabel
                                            .setText("Es wurden keine Zertifikate gefunden.");
                }
            }
            else {
                statusLabel
                                        .setText("Es wurden keine Zertifikate gefunden.");
            }
        }
        catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * this handle's the next button's event
     * 
     * @return success of call
     */
    @Override
    public boolean isNextEnabled() {
        // Besides any use by the base layout, onDeleteClicked and onExportClicked call this as a
        // guard, relying on it to show the 'please select' dialog itself.
        boolean result = false;
        if (certTable.getSelectedCount() < 1) {
            // user did not select any certificate...
            MessageDialog msg = new MessageDialog((Frame) getWindow(),
                                    "Bitte wählen Sie ein Zertifikat aus. Danke.");
            msg.setVisible(true);
        }
        else {
            // there is a selected certificate...
            // load CA information
            TrustedCaCertsListResponse ci = null;
            // The CA information is fetched again only as a success check; its contents are never
            // used.
            ci = getController()
                                    .loadCaInfo(
                                                            getController().getSelectedCa()
                                                                                    .getId()
                                                                                    .intValue());

            // When the fetch fails, the controller's certificates are left unchanged, yet the
            // method still returns true because a row is selected.
            if (ci != null && 0 == ci.getStatusCode()) {
                // everything has gone well
                TrustedCACertListElement certList = (TrustedCACertListElement) certTable.getSelectedObject();
                getController().setCaCerts(certList.getCaCerts());
            }
            result = true;
        }
        return result;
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

    /**
     * the event handler for the deleteButton
     * 
     * @param evt
     */
    final void onDeleteClicked(ActionEvent evt) {
        // isNextEnabled already reports an empty selection, so a false result just ends the
        // handler without another message.
        if (isNextEnabled()) {
            CertDeleteThread configThread = new CertDeleteThread();
            // The background thread asks for confirmation and does the controller calls, so this
            // handler returns immediately.
            configThread.setPriority(Thread.NORM_PRIORITY);
            configThread.start();

        }
    }

    /**
     * the event handler for the exportButton
     * 
     * @param evt
     */
    final void onExportClicked(ActionEvent evt) {
        if (isNextEnabled()) {
            try {
                // Exports the certificate bytes of the selected row. The client's saveBytes
                // receives a dialog title and a file pattern, and any exception is logged and
                // shown as a generic save error.
                TrustedCACerts theCert = ((TrustedCACertListElement) certTable.getSelectedObject())
                                        .getCaCerts();
                // ask user for file name

                getProcessMgr()
                                        .getSecPkiClient()
                                        .saveBytes(theCert.getCertificate(),
                                                                "Zertifikat speichern unter", "*.der");

            }
            catch (Exception e) {
                Logger.logException(e);
                MessageDialog msg = new MessageDialog((Frame) getWindow(),
                                        "Fehler beim Speichern des Zertifikats.");
                msg.setVisible(true);
            }
        }
    }

    /**
     * this handler's the readButton press. This method will navigate to the
     * CACertNew page
     * 
     * @param evt
     *            The source action event
     */
    final void onReadClicked(ActionEvent evt) {
        // Switches to the process named CACertNew; nothing on this page is changed before the
        // switch.
        selectProcess("CACertNew");
    }

    /**
     * this handler's the viewButton press. It will open a dialog with preview
     * of the selected certificate
     * 
     * @param evt
     *            The source action event
     */
    final void onDetailsClicked(ActionEvent evt) {
        // display details
        if (certTable.getSelectedCount() > 0) {
            // Unlike the import page, rows here keep only the stored bytes, so the certificate is
            // parsed anew each time it is viewed.
            TrustedCACerts theData = ((TrustedCACertListElement) certTable.getSelectedObject())
                                    .getCaCerts();

            // parse byte-array into a new X509Cert object
            try {
                X509Cert cert = new X509Cert(
                                        theData.getCertificate());
                MessageDialog preview = new MessageDialog(
                                        (Frame) getWindow(),
                                        "Detailansicht des Zertifikates", "<pre>"
                                                                + cert + "</pre>");
                preview.setVisible(true);
            }
            catch (Exception e) {
                // The error text includes the exception's string form, so the user sees its type
                // as well as its message.
                MessageDialog error = new MessageDialog(
                                        (Frame) getWindow(),
                                        "Das Zertifikat kann nicht geparst werden : "
                                                                + e);
                error.setVisible(true);
            }
        }
        else {
            MessageDialog msg = new MessageDialog((Frame) getWindow(),
                                    "Bitte wählen Sie ein Zertifikat aus. Danke.");
            msg.setVisible(true);
        }
    }

    /**
     * this class handles all the button presses and call the appropriate
     * methods
     * 
     * 
     */
    class ListPageActionHandler implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Sources are compared by identity against the page's button fields, so the action
            // command strings play no part in dispatch.
            Object src = evt.getSource();

            if (src == deleteButton) {
                onDeleteClicked(evt);
            }
            else if (src == exportButton) {
                onExportClicked(evt);
            }
            else if (src == readButton) {
                onReadClicked(evt);
            }
            else if (src == viewButton) {
                onDetailsClicked(evt);
            }
        }
    }

    /**
     * This class is a specific thread for deleting the selected CA certificate,
     * so that the GUI stays usable in the meantime.
     * 
     * 
     */
    class CertDeleteThread extends Thread {

        /**
         * the actual thread operation
         */
        @Override
        public void run() {
            // The whole run is one try block, so any exception before or after the confirmation
            // ends in the generic 'could not be deleted' dialog.
            try {
                TrustedCACerts certForDeletion = null;

                TrustedCaCertsListResponse ci = null;
                ci = getController()
                                        .loadCaInfo(
                                                                getController().getSelectedCa()
                                                                                        .getId()
                                                                                        .intValue());

                // certForDeletion is taken from the selected row only when the CA fetch succeeds.
                // Otherwise it stays null, and building the question below throws into the catch.
                if (ci != null && 0 == ci.getStatusCode()) {
                    // everything has gone well
                    certForDeletion = ((TrustedCACertListElement) certTable.getSelectedObject())
                                    .getCaCerts();
                }

                // ask user if he wants to delete the selected certificate
                MessageDialog question = new MessageDialog(
                                        (Frame) getWindow(),
                                        "Vertrauenswürdiges Zertifikat löschen.",
                                        "Soll das vertrauenswürdige Zertifikat '"
                                                                + certForDeletion.getHolder()
                                                                + "' wirklich gelöscht werden?",
                                        null, null, true);
                question.setVisible(true);

                // The cursor and buttons change only after confirmation; declining leaves the page
                // exactly as it was.
                if (question.isConfirmed()) {
                    Cursor taskCursor = CertListPage.this
                                            .getCursor();
                    CertListPage.this
                                            .setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    deleteButton.setEnabled(false);
                    exportButton.setEnabled(false);
                    readButton.setEnabled(false);
                    getNextButton()
                                            .setEnabled(false);
                    getBackButton().setEnabled(false);
                    // Calls the controller with the certificate's id. On a zero status, the
                    // response's certificate list replaces the table content through
                    // loadCertificateList.
                    TrustedCACertsResponse certsReturn = getController()
                                            .loadCaCert(
                                                                    certForDeletion.getId()
                                                                                            .intValue()
                                            );

                    if (certsReturn != null
                                            && 0 == certsReturn.getStatusCode()) {
                        CertListPage.this
                                                .loadCertificateList(certsReturn
                                                                                        .getTrustedCACerts());
                    }
                    // These lines restore the buttons and cursor at the end of the confirmed
                    // branch, once the controller call has finished.
                    deleteButton.setEnabled(true);
                    exportButton.setEnabled(true);
                    readButton.setEnabled(true);
                    getNextButton().setEnabled(true);
                    getBackButton().setEnabled(true);
                    CertListPage.this.setCursor(taskCursor);
                }
            }
            catch (Exception e) {
                MessageDialog msg = new MessageDialog((Frame) getWindow(),
                                        "Das Zertifikate konnte nicht gelöscht werden.");
                msg.setVisible(true);
            }
        }
    }
}
