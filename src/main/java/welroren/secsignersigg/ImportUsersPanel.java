/*
 * Imports certificate files from a chosen directory and creates one user per signature
 * certificate, assigning each new user to the checked groups. The administrator picks a directory
 * with chooseCertDir, which enables the import button. onImport then resets the certificate lists
 * and starts ImportThread. That thread asks for confirmation and runs importFile on every
 * directory entry to sort parsed certificates into the lists. pairCertificates then matches each
 * new-user certificate with companion certificates and calls createUser, which registers the user
 * and then calls updateUserRoles with the checked group names.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import welroren.user.bo.UserGroup;

/**
 * Panel for importing certificate files to create new users.
 */
public class ImportUsersPanel
  extends WizardPanel
{
  private String tenantName;
  /**
   * Null until a directory is accepted in chooseCertDir; onImport does nothing while it is null.
   */
  private File certDir;
  private File importDir;
  /**
   * Filled by importFile with certificates whose key usage has the non-repudiation flag; each one
   * becomes a user in pairCertificates.
   */
  private List<X509Cert> newUserCerts = new ArrayList<>();
  /**
   * Certificates with key or data encipherment but no non-repudiation; paired by subject or common
   * name.
   */
  private List<X509Cert> adminCerts = new ArrayList<>();
  /**
   * Searched in pairCertificates by subject or common name, the same way as adminCerts.
   */
  private List<X509Cert> existingCerts = new ArrayList<>();
  /**
   * Files that failed X.509 parsing but parsed as AltCertificateParser; paired with a new user by
   * serial number.
   */
  private List<AltCertificateParser> fileCerts = new ArrayList<>();

  JLabel titleLabel = new JLabel();
  JLabel certDirLabel = new JLabel();
  JLabel importDirLabel = new JLabel();
  ImageLabel arrowIcon = new ImageLabel();
  IconButton importButton = new IconButton();
  IconButton chooseCertDirButton = new IconButton();
  IconButton chooseImportDirButton = new IconButton();

  JPanel groupPanel = new JPanel();
  SelectableTable groupTable = new SelectableTable("listOfUserGroups");

  public ImportUsersPanel() {
    super();
  }

  /** Build the panel's components and listeners. */
  @Override
  public void onOpen() {
    super.onOpen();

    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(630, 507);

    arrowIcon.setBounds(0, 21, 13, 11);
    add(arrowIcon);

    titleLabel.setText("Import neuer User aus dem Dateisystem");
    titleLabel.setForeground(Color.black);
    titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    titleLabel.setBounds(15, 15, 580, 24);
    add(titleLabel);

    certDirLabel.setText("Verzeichnis f\u00FCr Nutzerzertifikate:");
    certDirLabel.setForeground(Color.black);
    certDirLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    certDirLabel.setBounds(15, 45, 580, 24);
    add(certDirLabel);

    chooseCertDirButton.setText("Auswahl");
    chooseCertDirButton.setActionCommand("Auswahl");
    chooseCertDirButton.setContentAreaFilled(true);
    chooseCertDirButton.setOpaque(true);
    chooseCertDirButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    chooseCertDirButton.setBackground(Color.lightGray);
    chooseCertDirButton.setBounds(533, 47, 80, 20);
    add(chooseCertDirButton);
    chooseCertDirButton.requestFocus();

    importDirLabel.setText("Verzeichnis f\u00FCr importierte Nutzerzertifikate:");
    importDirLabel.setForeground(Color.black);
    importDirLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    importDirLabel.setBounds(15, 75, 580, 24);
    // The import directory label and its button start hidden.
    importDirLabel.setVisible(false);
    add(importDirLabel);

    chooseImportDirButton.setText("Auswahl");
    chooseImportDirButton.setActionCommand("Auswahl");
    chooseImportDirButton.setContentAreaFilled(true);
    chooseImportDirButton.setOpaque(true);
    chooseImportDirButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    chooseImportDirButton.setBackground(Color.lightGray);
    chooseImportDirButton.setBounds(533, 75, 80, 20);
    chooseImportDirButton.setVisible(false);
    add(chooseImportDirButton);

    groupPanel.setLayout(null);
    add(groupPanel);
    groupPanel.setBackground(Color.white);
    groupPanel.setBounds(15, 105, 597, 351);

    importButton.setText("Importieren");
    importButton.setActionCommand("Importieren");
    importButton.setContentAreaFilled(true);
    importButton.setOpaque(true);
    importButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    importButton.setBackground(Color.lightGray);
    importButton.setBounds(533, 467, 80, 20);
    // Stays disabled until chooseCertDir accepts a directory, so onImport normally sees a non-null
    // certDir.
    importButton.setEnabled(false);
    add(importButton);

    //-----------------------------
    groupTable.setBounds(0, 0, groupPanel.getBounds().width, groupPanel.getBounds().height);
    // If loading the group table fails, onOpen returns early and the button icons and listeners
    // are not set up.
    try {
      groupTable.load(getProcessMgr().getSecPkiClient().getOptions(), UserGroup.class, (Frame)getWindow(), true);
    } catch (SecSignerException e) {
      Logger.logException(e);
      Logger.logInfo("SelectableTable init: "+e.getMessage());
      return;
    }
    groupTable.setTableSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    groupTable.setCheckEnabled(true);
    groupPanel.add(groupTable);

    //-----------------------------
    importButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    importButton.setIconKey("gfx/b_import_off.gif");
    importButton.setRolloverKey("gfx/b_import_on.gif");
    chooseCertDirButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    chooseCertDirButton.setIconKey("gfx/b_auswahl_off.gif");
    chooseCertDirButton.setRolloverKey("gfx/b_auswahl_on.gif");
    chooseImportDirButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    chooseImportDirButton.setIconKey("gfx/b_auswahl_off.gif");
    chooseImportDirButton.setRolloverKey("gfx/b_auswahl_on.gif");

    arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
    arrowIcon.setNormalIconPath("gfx/pfeil.gif");

    //-----------------------------
    // now add listeners
    ImportListener listener = new ImportListener();
    importButton.addActionListener(listener);
    chooseCertDirButton.addActionListener(listener);
    chooseImportDirButton.addActionListener(listener);
  }

  /** Show the current tenant and reload the groups. */
  @Override
  public void onShow() {
    // Read on each show so the title names the tenant the controller currently holds.
    tenantName = getController().getOrg().getName();
    titleLabel.setText("Import neuer User aus dem Dateisystem f\u00FCr den Mandanten '"+tenantName+"':");
    reload();
  }

  /** Get the controller object that manages this panel. */
  public AdminDialogFactory getController() {
    return (AdminDialogFactory)super.getProcessMgr();
  }

  /** Reload user groups from the SecPKI core. */
  public void reload() {
    // The wait cursor is restored only inside the resp != null branch.
    Cursor sav = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // get List of UserGroup by this organization
    AppController app = (AppController)getProcessMgr().getOwner();
    UserGroupListResponse resp = app.fetchStatus();
    if (resp != null) {
      if (0 == resp.getStatusCode()) {
        List list = resp.getGroups();
        if (null != list) {
          showGroups(list);
        }
      }
      setCursor(sav);
    }
  }

  private final void showGroups(List<UserGroup> list) {
    try {
      groupTable.refresh();
      if (list != null) {
        groupTable.addObjects(list);
        // Scrolling to row 0 is only attempted when there is a row to scroll to.
        if (!list.isEmpty()) {
          groupTable.scrollToRow(0);
        }
      }

    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  /**
   * Cancelling the dialog leaves certDir, the label and the import button as they were.
   */
  private final void chooseCertDir() {
    JFileChooser fileDialog = new JFileChooser();
    fileDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    Cursor sav = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    if (fileDialog.showOpenDialog(getWindow()) == JFileChooser.APPROVE_OPTION) {
      certDir = fileDialog.getSelectedFile();
      if (certDir != null) {
        certDirLabel.setText("Verzeichnis f\u00FCr Nutzerzertifikate: '"+certDir.getName()+"'");
        // This is where the import button becomes usable.
        importButton.setEnabled(true);
      }
    }
    setCursor(sav);
  }

  /**
   * Same flow as chooseCertDir, but it only stores importDir and updates its label; the import
   * button is not touched.
   */
  private final void chooseImportDir() {
    JFileChooser fileDialog = new JFileChooser();
    fileDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    Cursor sav = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    if (fileDialog.showOpenDialog(getWindow()) == JFileChooser.APPROVE_OPTION) {
      importDir = fileDialog.getSelectedFile();
      if (importDir != null) {
        importDirLabel.setText("Verzeichnis f\u00FCr importierte Nutzerzertifikate: '"+importDir.getName()+"'");
      }
    }
    setCursor(sav);
  }

  /** This panel may always be closed. */
  public boolean canClose() {
    return true;
  }

  // ----------------------------------------------
  // Action handling
  // ----------------------------------------------

  /** Import certificates from the selected directory */
  final void onImport(ActionEvent evt) {
    if (certDir != null) {
      // Fresh lists on each run, so certificates read in an earlier import are not paired and
      // created again.
      newUserCerts = new ArrayList<>();
      adminCerts = new ArrayList<>();
      existingCerts = new ArrayList<>();
      fileCerts = new ArrayList<>();
      // The import runs on its own thread; ImportThread reads certDir and the lists when it runs.
      ImportThread imp = new ImportThread();
      imp.setPriority(Thread.NORM_PRIORITY);
      imp.start();
    }
  }


  /** Call core Service to register a new user and assign him to the checked groups.
      @param signatureCert    the encoded signature certificate,
      @param encryptionCert   matching admin certificate, may be null,
      @param authenticationCert   matching existing certificate, may be null,
      @param exchangeCert     matching extra certificate, may be null,
      @return Error message string, or null on success.
  */
  protected String createUser(byte[] signatureCert, byte[] encryptionCert, byte[] authenticationCert, byte[] exchangeCert) {

    // Checked groups are read at call time, so every user created in one run gets the groups
    // checked at that moment.
    List groups = groupTable.getCheckedRows();    /* get the list of selected UserGroup objects */
    if (null == signatureCert) {
      // A null signature certificate returns an error before any service call.
      return "Das Signaturzertifikat konnte nicht von gelesen werden.";
    }
    String sn = null;
    String ti = null;
    try {
      X509Cert cert = new X509Cert(signatureCert);
      // If the subject has no serialNumber attribute, the common name is used instead. A subject
      // without a title leaves ti null, so messages read 'null <sn>'.
      sn = cert.getSubject().getSerialNumber();
      if (null == sn)
        sn = cert.getSubject().getCommonName();
      ti = cert.getSubject().getTitle();
      // The subject attributes go to the controller along with the encoded certificates.
      KeyValuePair[] fields = CertificateHelper.extractSubjectAttributes(cert);
      UserPinResponse resp = null;
      String warn = null;
      // A ServiceException is logged and stored in warn. resp stays null, so the next check
      // returns the no-response message.
      try {
        // add new person and create a user account for him.
        resp = getController().createUser(signatureCert, encryptionCert, authenticationCert, exchangeCert, fields);
      } catch (ServiceException e) {
        Logger.logException(e);
        warn = "Mit Ihren Daten konnte kein neuer User in SecPKI angelegt werden: "+e.getMessage();
      }
      if (resp == null) {
        return "Es konnte kein neuer User '"+ti+" "+sn+"' in SecPKI angelegt werden: SecPKI hat kein Response-Objekt gesendet.";
      } else {
        if (0 != resp.getStatusCode()) {
          return "Es konnte kein neuer User '"+ti+" "+sn+"' in SecPKI angelegt werden: "+resp.getStatusMsg();
        }
      }
      // continue with group assignment
      // we need the user id, to assign him/her to groups
      Long id = resp.getUser().getId();

      String[] groupNames = new String[groups.size()];
      // Each index gets the name of the group at that index: checked groups [X, Y] give the array
      // {"X", "Y"}.
      Arrays.setAll(groupNames, i -> ((BusinessObject)groups.get(i)).getName());
      KeyResponse resp2 = getController().updateUserRoles(id.intValue(), groupNames);
      if (resp2 != null) {
        if (0 == resp2.getStatusCode()) {
          // On full success warn is returned, which is null unless the create call threw.
          return warn;
        } else {
          return "Dem neuen User '"+ti+" "+sn+"' konnten keine Benutzergruppen zugeordnet werden: "+resp2.getStatusMsg();
        }
      } else {
        return "Dem neuen User '"+ti+" "+sn+"' konnten keine Benutzergruppen zugeordnet werden: SecPKI hat kein Response-Objekt gesendet.";
      }

    } catch (Exception e) {
      return "Es konnte kein neuer User '"+ti+" "+sn+"' in SecPKI angelegt werden: "+e;
    }
  }

  /**
   * Returns an error text only when the file bytes cannot be read; a file that neither parser
   * accepts still returns null and is skipped.
   */
  private final String importFile(File file) {
    try {
      byte[] buf = FileUtil.readFileBytes(file);
      try {                                 // try as standard X.509 certificate
        X509Cert cert = new X509Cert(buf);
        // distinguish new user signature certificates from admin encryption certificates
        CertificateExtension[] pua = cert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.PRIVATE_KEY_USAGE_PERIOD));
        if (null != pua && 1 == pua.length) {
          KeyUsage ku = (KeyUsage)pua[0];
          // Non-repudiation is checked first, so a certificate that also has encipherment flags
          // counts as a new-user certificate.
          if (ku.isNonRepudiation()) {
            newUserCerts.add(cert);               // add as new user cert
          } else if (ku.isKeyEncipherment() || ku.isDataEncipherment()) {
            adminCerts.add(cert);                 // add as admin certificate
          }
        }
      } catch (Exception x1) {                 // maybe it's an extra certificate
        try {
          AltCertificateParser acp = new AltCertificateParser(buf);   // maybe it has the format of an extra certificate
          fileCerts.add(acp);                                           // create set of all extra certificates
        } catch (Exception x2) {
          // neither format, the file is skipped
        }
      }
      return null;
    } catch (Exception e) {
      return "Cannot read data from file "+file.getName();
    }
  }


  /** Match each new user certificate with its admin, existing and extra certificate
      by subject, common name or serial number, and create the user from them.
   */
  private final void pairCertificates() {
    int nExisting = existingCerts.size();
    int nExtras = fileCerts.size();
    X509Cert adminCert;
    X509Cert existing;
    AltCertificateParser extraCert;
    // Each new-user certificate is handled on its own; lookups start from null so no match is
    // carried over from the previous user.
    for (Iterator i = newUserCerts.iterator(); i.hasNext(); ) {
      X509Cert newUser = (X509Cert)i.next();
      DistinguishedName subject = newUser.getSubject();
      adminCert = null;
      existing = null;
      extraCert = null;
      // search for admin cert
      for (X509Cert cert : adminCerts) {
        DistinguishedName caInfo = cert.getSubject();
        // Matches on an equal distinguished name or an equal common name; the first match in list
        // order wins.
        if (null != caInfo && (caInfo.equals(subject) || caInfo.getCommonName().equals(subject.getCommonName()))) {
          adminCert = cert;
          break;
        }
      }
      // search for existing cert
      for (int j = 0; j < nExisting; j++) {
        existing = existingCerts.get(j);
        DistinguishedName caInfo = existing.getSubject();
        if (null != caInfo && (caInfo.equals(subject) || caInfo.getCommonName().equals(subject.getCommonName()))) {
          break;
        }
        // Reset at the end of each non-matching pass, so existing is still null when the loop
        // finds nothing.
        existing = null;
      }
      // search for extra cert by serial
      for (int j = 0; j < nExtras; j++) {
        AltCertificateParser extra = fileCerts.get(j);
        java.math.BigInteger serial = extra.getBaseSerialNumber();
        // Serial numbers are compared as BigInteger values; the first extra with an equal serial
        // is taken.
        if (serial.equals(newUser.getSerialNumber())) {
          // matching serial number of signature certificates
          extraCert = extra;
          break;
        }
      }
      try {
        // Missing companions are passed as null, so createUser still runs with just the signature
        // certificate.
        createUser(newUser.getEncoded(),
          null == adminCert ? null : adminCert.getEncoded(),
          null == existing ? null : existing.getEncoded(),
          null == extraCert ? null : extraCert.getEncoded()
        );
      } catch (Exception ex) {
        MessageDialog msg = new MessageDialog((Frame)getWindow(), "Zertifikat besch\u00E4digt", "Ein Zertifikat im Verzeichnis konnte nicht gelesen werden: "+ex);
        msg.setVisible(true);
      }
    } // next pair
  }


  class ImportThread
    extends Thread
  {
    @Override
    public void run() {
      Cursor sav = getCursor();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      importButton.setEnabled(false);
      // The back button is disabled so the wizard cannot be left while files are read and users
      // created.
      getBackButton().setEnabled(false);
      MessageDialog box = new MessageDialog((Frame)getWindow(), "Nutzer importieren.", "Sollen alle Nutzerzertifikate aus dem Verzeichnis '"+certDir.getName()+"' importiert werden?", null, null, true);
      box.setVisible(true);
      // If the question is declined, no file is read and only the buttons and cursor are restored.
      if (box.isConfirmed()) {
        int errors = 0;
        // listFiles returns null when the path is not a directory or cannot be read, which gives
        // zero files.
        File[] files = certDir.listFiles();
        int n = null == files ? 0 : files.length;
        for (int i = 0; i < n; i++) {
          // Each unreadable file gets its own dialog and counts as one error; the rest of the
          // files are still read.
          String error = importFile(files[i]);
          if (null != error) {
            box = new MessageDialog((Frame)getWindow(), "Fehler beim Lesen einer Datei.", "Die Datei '"+files[i].getName()+"' konnte nicht gelesen werden: "+error);
            box.setVisible(true);
            errors++;
          }
        }
        // match the read certificates and create the users
        pairCertificates();

        // errors counts only file read failures, so the wizard switches to the MandantMenu process
        // even if some createUser calls reported problems.
        if (0 == errors) {
          selectProcess("MandantMenu");
        }
      }
      // These run whether or not the import was confirmed, undoing the changes made at the start
      // of run.
      importButton.setEnabled(true);
      getBackButton().setEnabled(true);
      setCursor(sav);
    }
  } // ImportThread


  /** Handle ActionEvents of buttons */
  class ImportListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent evt) {
      Object source = evt.getSource();
      // Both directory buttons share the "Auswahl" action command, so the source object, not the
      // command, picks the handler.
      if (source == importButton) {
        onImport(evt);
      } else if (source == chooseCertDirButton) {
        chooseCertDir();
      } else if (source == chooseImportDirButton) {
        chooseImportDir();
      }
    }
  }

}
