/*
 * Swing wizard page that shows and edits one user's certificates, one of four types at a time,
 * chosen by radio buttons. initComponents runs from onOpen, places components at fixed positions
 * and wires the listeners. Radio changes and onShow call loadCertificate, which fills the fields
 * from the controller's UserCertificate for that type and caches the parsed certificate and the
 * type code. Show, export and the online or CRL checks use that cached certificate. Reading from
 * file, deleting and saving OCSP responses go back to the controller, and the first two reload the
 * panel afterward.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;

import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/*

ZertifikatPanel
*/
public class UserCertificatePanel extends WizardPanel
{
   
   /**
    * Parsed certificate of the current type. It is null when the user has no record, the record
    * has no bytes, or parsing failed. Every action that needs it checks for null and shows a
    * not-found dialog.
    */
   private CertificateBase certificate;
   /**
    * Type code currently shown: 1 signature, 2 authentication, 3 attribute, 4 encryption. It stays
    * 0 until the first load, so getTypeName returns the error text and every radio handler sees a
    * different type.
    */
   private int certType;
   /**
    * Id of the loaded UserCertificate, reset to null at the start of each load.
    */
   private Long certificateId;

   private ImageLabel certificateArrow = new ImageLabel();
   private ImageLabel ocspArrow = new ImageLabel();
   private JLabel certificateTitleLabel = new JLabel();
   private IconButton showCertificateButton = new IconButton();
   private IconButton exportCertificateButton = new IconButton();
   private IconButton saveOkOcspButton = new IconButton();
   private IconButton saveRevokedOcspButton = new IconButton();
   private IconButton onlineCheckButton = new IconButton();
   private IconButton crlCheckButton = new IconButton();
   /**
    * loadCertificate checks this only for signature certificates. Its state is passed to
    * initContext for the online and CRL checks.
    */
   private JCheckBox nonRepudiationCheckBox = new JCheckBox();
   private ImageLabel signatureArrow = new ImageLabel();
   private JLabel fingerprintLabel = new JLabel();
   private JLabel validFromLabel = new JLabel();
   private JLabel validFromValue = new JLabel();
   private JLabel validUntilLabel = new JLabel();
   private JLabel validUntilValue = new JLabel();
   private JLabel revocationTimeLabel = new JLabel();
   private JLabel fingerprintValue = new JLabel();
   private JRadioButton authenticationRadio = new JRadioButton();
   private JRadioButton encryptionRadio = new JRadioButton();
   private JRadioButton attributeRadio = new JRadioButton();
   private JRadioButton signatureRadio = new JRadioButton();
   /**
    * Makes the four type radios mutually exclusive, so selecting one fires change events on both
    * the new and the previously selected button.
    */
   private ButtonGroup typeGroup = new ButtonGroup();
   private IconButton readFileButton = new IconButton();
   private WrappedLabel messageArea = new WrappedLabel();
   private IconButton deleteButton = new IconButton();
   private JLabel algorithmLabel = new JLabel();
   private JLabel lastOcspLabel = new JLabel();
   private JLabel resultsLabel = new JLabel();
   private JScrollPane okOcspScroll = new JScrollPane();
   private JScrollPane revokedOcspScroll = new JScrollPane();
   private JTextArea okOcspArea = new JTextArea();
   private JTextArea revokedOcspArea = new JTextArea();
   private JLabel revocationDateValue = new JLabel();
   private JLabel revokedOcspLabel = new JLabel();
   
   public UserCertificatePanel()
   {
   }
   
   @Override
   public void onOpen() {
      // Components are set up here, after super.onOpen(), and not in the empty constructor;
      // initComponents looks up its resources through getProcessMgr().
      super.onOpen();
      initComponents();
   }
   
	private final void initComponents() {
		// Null layout, so every component is placed by the absolute bounds set below. The panel is
		// sized 630 by 507, yet the OCSP save buttons reach down to y=599.
		this.setLayout(null);
		this.setBackground(new Color(241, 245, 245));
      this.setSize(630,507);
      // Rectangles are x, y, width, height in pixels. The three arrow images mark the type row
      // (y=23), the certificate section (y=70) and the OCSP section (y=403).
      certificateArrow.setBounds(new Rectangle(2, 70, 13, 11));
      certificateTitleLabel.setText("Zertifikat des Benutzers :");
      certificateTitleLabel.setFont(new Font("Dialog", 1, 12));
      certificateTitleLabel.setBounds(new Rectangle(15, 63, 595, 24));
      showCertificateButton.setText("Signatur-Zertifikat anzeigen");
      showCertificateButton.setOpaque(true);
      showCertificateButton.setCursor(Cursor.getPredefinedCursor(12));
      showCertificateButton.setBounds(new Rectangle(15, 194, 195, 18));
      exportCertificateButton.setText("Signatur-Zertifikat exportieren");
      exportCertificateButton.setOpaque(true);
      exportCertificateButton.setCursor(Cursor.getPredefinedCursor(12));
      exportCertificateButton.setBounds(new Rectangle(15, 224, 195, 18));
      onlineCheckButton.setText("Zertifikat Online-Prüfung");
      onlineCheckButton.setOpaque(true);
      onlineCheckButton.setCursor(Cursor.getPredefinedCursor(12));
      onlineCheckButton.setBounds(new Rectangle(15, 254, 116, 18));
      crlCheckButton.setText("Zertifikat Sperrlistenprüfung");
      crlCheckButton.setOpaque(true);
      crlCheckButton.setCursor(Cursor.getPredefinedCursor(12));
      crlCheckButton.setBounds(new Rectangle(15, 284, 116, 18));
      nonRepudiationCheckBox.setText("Mit Prüfung auf non-repudiation-Flag");
      nonRepudiationCheckBox.setBounds(new Rectangle(144, 269, 300, 18));
      signatureArrow.setBounds(new Rectangle(2, 23, 15, 12));
      fingerprintLabel.setText("Fingerprint:");
      fingerprintLabel.setForeground(Color.black);
      fingerprintLabel.setFont(new Font("Dialog", 0, 12));
      fingerprintLabel.setBounds(new Rectangle(15, 165, 90, 24));
      validFromLabel.setText("Gültig von:");
      validFromLabel.setForeground(Color.black);
      validFromLabel.setFont(new Font("Dialog", 0, 12));
      validFromLabel.setBounds(new Rectangle(15, 93, 90, 24));
      validFromValue.setText("...");
      validFromValue.setForeground(Color.black);
      validFromValue.setFont(new Font("Dialog", 1, 12));
      validFromValue.setBounds(new Rectangle(108, 93, 200, 24));
      validUntilLabel.setText("Gültig bis:");
      validUntilLabel.setForeground(Color.black);
      validUntilLabel.setFont(new Font("Dialog", 0, 12));
      validUntilLabel.setBounds(new Rectangle(15, 117, 90, 24));
      validUntilValue.setText("...");
      validUntilValue.setForeground(Color.black);
      validUntilValue.setFont(new Font("Dialog", 1, 12));
      validUntilValue.setBounds(new Rectangle(108, 117, 200, 24));
      revocationTimeLabel.setText("Sperrzeitpunkt im Trustcenter:");
      revocationTimeLabel.setForeground(Color.black);
      revocationTimeLabel.setFont(new Font("Dialog", 0, 12));
      revocationTimeLabel.setBounds(new Rectangle(15, 417, 195, 24));
      fingerprintValue.setText("...");
      authenticationRadio.setText("Authentifizierung");
      authenticationRadio.setBounds(new Rectangle(170, 18, 133, 24));
      // Each type radio gets its own change listener. ChangeEvents also fire for rollover and
      // press, so the handlers check isSelected and the current type before reloading.
      authenticationRadio.addChangeListener(new AuthenticationSelectListener(this));
      encryptionRadio.setBounds(new Rectangle(324, 18, 133, 24));
      encryptionRadio.addChangeListener(new EncryptionSelectListener(this));
      encryptionRadio.setText("Verschlüsselung");
      attributeRadio.setBounds(new Rectangle(479, 18, 133, 24));
      attributeRadio.addChangeListener(new AttributeSelectListener(this));
      attributeRadio.setText("Attribut");
      signatureRadio.setBounds(new Rectangle(15, 18, 133, 24));
      signatureRadio.addChangeListener(new SignatureSelectListener(this));
      signatureRadio.setText("Signatur");
      readFileButton.setBounds(new Rectangle(15, 359, 195, 18));
      readFileButton.setCursor(Cursor.getPredefinedCursor(12));
      readFileButton.setOpaque(true);
      readFileButton.setText("Zertifikat aus Datei lesen");
      readFileButton.addActionListener(new ReadCertificateFileListener(this));
      messageArea.setText("...");
      messageArea.setBounds(new Rectangle(15, 307, 516, 46));
      deleteButton.setBounds(new Rectangle(233, 359, 195, 18));
      deleteButton.setCursor(Cursor.getPredefinedCursor(12));
      deleteButton.setOpaque(true);
      deleteButton.setText("Zertifikat löschen");
      deleteButton.addActionListener(new DeleteCertificateListener(this));
      ocspArrow.setBounds(new Rectangle(2, 403, 13, 11));
      resultsLabel.setText("Ergebnisse aus der regelmäßigen Prüfung aller aktiven Nutzerzertifikate:");
      resultsLabel.setFont(new Font("Dialog", 1, 12));
      resultsLabel.setBounds(new Rectangle(15, 396, 595, 24));
      algorithmLabel.setFont(new Font("Dialog", 0, 12));
      algorithmLabel.setText("Algorithmus für Fingerprint ist SHA1.");
      algorithmLabel.setBounds(new Rectangle(15, 141, 250, 24));
      lastOcspLabel.setFont(new Font("Dialog", 0, 12));
      lastOcspLabel.setText("Letzte OCSP-Auskunft mit Status OK:");
      lastOcspLabel.setBounds(new Rectangle(15, 437, 242, 24));
      okOcspScroll.setBounds(new Rectangle(15, 459, 310, 120));
      revokedOcspScroll.setBounds(new Rectangle(347, 459, 310, 120));
      okOcspArea.setText(".");
      revokedOcspArea.setText(".");
      revocationDateValue.setFont(new Font("Dialog", 0, 12));
      revocationDateValue.setText("...");
      revocationDateValue.setBounds(new Rectangle(260, 419, 250, 24));
      revokedOcspLabel.setFont(new Font("Dialog", 0, 12));
      revokedOcspLabel.setText("OCSP-Auskunft mit Status GESPERRT:");
      revokedOcspLabel.setBounds(new Rectangle(347, 437, 218, 24));
      saveOkOcspButton.setText("Sperrauskunft speichern");
      saveOkOcspButton.setOpaque(true);
      saveOkOcspButton.setCursor(Cursor.getPredefinedCursor(12));
      saveOkOcspButton.setBounds(new Rectangle(15, 581, 180, 18));
      saveRevokedOcspButton.setText("Sperrauskunft speichern");
      saveRevokedOcspButton.setOpaque(true);
      saveRevokedOcspButton.setCursor(Cursor.getPredefinedCursor(12));
      saveRevokedOcspButton.setBounds(new Rectangle(347, 581, 180, 18));
      this.add(encryptionRadio, null);
      this.add(authenticationRadio, null);
      this.add(signatureRadio, null);
      this.add(attributeRadio, null);
      this.add(fingerprintLabel);
      this.add(validUntilLabel);
      this.add(validFromLabel);
      this.add(certificateTitleLabel);
      this.add(validUntilValue);
      this.add(fingerprintValue);
      this.add(validFromValue);
      this.add(certificateArrow);
      this.add(ocspArrow);
      this.add(signatureArrow);
      this.add(exportCertificateButton);
      this.add(showCertificateButton);
      this.add(onlineCheckButton);
      this.add(crlCheckButton);
      this.add(nonRepudiationCheckBox);
      this.add(messageArea, null);
      this.add(readFileButton, null);
      this.add(deleteButton, null);
      this.add(algorithmLabel);
      this.add(okOcspScroll);
      // The text areas go into the scroll panes' viewports, so long OCSP dumps scroll inside their
      // fixed 310 by 120 boxes.
      okOcspScroll.getViewport().add(okOcspArea);
      this.add(revokedOcspScroll);
      this.add(resultsLabel);
      this.add(revocationTimeLabel);
      this.add(revocationDateValue);
      this.add(lastOcspLabel);
      this.add(revokedOcspLabel);
      this.add(saveRevokedOcspButton);
      this.add(saveOkOcspButton);
      revokedOcspScroll.getViewport().add(revokedOcspArea);
      fingerprintValue.setForeground(Color.black);
      fingerprintValue.setFont(new Font("Dialog", 1, 12));
      fingerprintValue.setBounds(new Rectangle(108, 165, 485, 24));
      // Icons come from the client's resource jar, and each IconButton gets an off image and a
      // rollover image. The two OCSP save buttons get a resolver but no icon keys.
      ResourceJar resources = getProcessMgr().getSecPkiClient().getResources();
      certificateArrow.setIconResolver(resources);
      certificateArrow.setNormalIconPath("gfx/pfeil.gif");
      ocspArrow.setIconResolver(resources);
      ocspArrow.setNormalIconPath("gfx/pfeil.gif");
      signatureArrow.setIconResolver(resources);
      signatureArrow.setNormalIconPath("gfx/pfeil.gif");
      showCertificateButton.setResolver(resources);
      showCertificateButton.setIconKey("gfx/b_cert_anzeigen_off.gif");
      showCertificateButton.setRolloverKey("gfx/b_cert_anzeigen_on.gif");
      exportCertificateButton.setResolver(resources);
      exportCertificateButton.setIconKey("gfx/b_cert_exportieren_off.gif");
      exportCertificateButton.setRolloverKey("gfx/b_cert_exportieren_on.gif");
      onlineCheckButton.setResolver(resources);
      onlineCheckButton.setIconKey("gfx/b_cert_online_pruefen_off.gif");
      onlineCheckButton.setRolloverKey("gfx/b_cert_online_pruefen_on.gif");
      crlCheckButton.setResolver(resources);
      crlCheckButton.setIconKey("gfx/b_cert_crl_pruefen_off.gif");
      crlCheckButton.setRolloverKey("gfx/b_cert_crl_pruefen_on.gif");
      readFileButton.setResolver(resources);
      readFileButton.setIconKey("gfx/b_zer_dat_les_off.gif");
      readFileButton.setRolloverKey("gfx/b_zer_dat_les_on.gif");
      deleteButton.setResolver(resources);
      deleteButton.setIconKey("gfx/b_zertifikat_loeschen_off.gif");
      deleteButton.setRolloverKey("gfx/b_zertifikat_loeschen_on.gif");
      saveOkOcspButton.setResolver(resources);
      saveRevokedOcspButton.setResolver(resources);
      // One shared listener dispatches the six remaining action buttons by event source. The read
      // and delete buttons use their own listener classes instead.
      ButtonActionListener buttonListener = new ButtonActionListener();

      showCertificateButton.addActionListener(buttonListener);
      onlineCheckButton.addActionListener(buttonListener);
      crlCheckButton.addActionListener(buttonListener);
      saveOkOcspButton.addActionListener(buttonListener);
      saveRevokedOcspButton.addActionListener(buttonListener);
      exportCertificateButton.addActionListener(buttonListener);

      // The radios are grouped after their listeners are attached, and none is selected yet, which
      // lets the first onShow trigger a load through the selection change.
      typeGroup.add(signatureRadio);
      typeGroup.add(authenticationRadio);
      typeGroup.add(encryptionRadio);
      typeGroup.add(attributeRadio);
   }
   
   @Override
   public void onShow() {
      // onResize forces the signature radio on. If it was off, that selection fires
      // onSignatureSelected, which loads type 1 whenever certType differs, for example 0 on first
      // show or 4 after viewing encryption. If it was already on, no selection change occurs, so
      // type 1 is reloaded here to refresh the data.
      boolean wasSelected = signatureRadio.isSelected();
      onResize();
      if (wasSelected)
         loadCertificate(1);
   }
   
   @Override
   public void onResize()
   {
      // Despite the name, this resets the shown type to signature and moves the inherited back
      // button below the content, to y=615.
      signatureRadio.setSelected(true);
      getBackButton().setBounds(0, 615, 80, 18);
   }
   
   /**
    * Cached state and the OCSP widgets are reset first. If the lookup or parsing then throws,
    * actions see no certificate and the save buttons stay hidden.
    */
   private final void loadCertificate(int certType) {
      this.certType = certType;
      this.certificate = null;
      this.certificateId = null;
      saveOkOcspButton.setVisible(false);
      saveRevokedOcspButton.setVisible(false);
      okOcspArea.setText("Nicht vorhanden");
      revokedOcspArea.setText("Nicht vorhanden");
      // Non-repudiation is checked only for signature certificates. It is reset on every load,
      // which overrides any earlier manual choice.
      nonRepudiationCheckBox.setSelected(this.certType == 1);
      try {
         // Three cases follow. With no record, the fields are cleared and delete is hidden. With a
         // record but no bytes, the fields are cleared, delete is shown and any stored OCSP data
         // is still displayed. With bytes, the certificate is parsed and shown.
         UserCertificate userCertificate = getController().getUserId().getUserCertificate(certType);
         if (userCertificate != null) {
            if (userCertificate.getCertificate() != null) {
               // Type 3 bytes are parsed as an attribute certificate; every other type as
               // X509Cert.
               if (this.certType == 3)
                  this.certificate = new AltCertificateParser(userCertificate.getCertificate());
               else
                  this.certificate = new X509Cert(userCertificate.getCertificate());
               this.certificateId = userCertificate.getId();
               // Validity dates use the locale's short date style and medium time style.
               DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
               validFromValue.setText(dateFormat.format(certificate.getNotBefore()));
               validUntilValue.setText(dateFormat.format(certificate.getNotAfter()));
               // The fingerprint is a digest over the complete stored encoding, printed as hex
               // bytes separated by spaces.
               byte[] encodedCert = userCertificate.getCertificate();
               DigestCalculator digest = new DigestCalculator();
               digest.update(encodedCert);
               fingerprintValue.setText(HexUtil.toHex(digest.doFinal(),' '));
               // With bytes present, the message offers deleting or replacing; the other two
               // branches only offer reading from a file.
               messageArea.setText("Sie können das " + getTypeName(this.certType) + "zertifikat des Benutzers löschen oder durch ein anderes Zertifikat aus einer Datei ersetzen.");
            } else {
               validFromValue.setText("");
               validUntilValue.setText("");
               fingerprintValue.setText("");
               messageArea.setText("Sie können ein " + getTypeName(this.certType) + "zertifikat für den Benutzer aus einer Datei einlesen.");
            }
            // Delete stays available even for a record without bytes, such as the one left after a
            // deletion stores null.
            deleteButton.setVisible(true);
            // Each stored OCSP response is decoded for display and scrolled to its top, and only
            // then is its save button shown. A decode failure jumps to the catch and leaves that
            // button hidden.
            byte[] resp = userCertificate.getOcspRespOk();
            if (null != resp) {
               OcspResponse ocspResp = new OcspResponse(resp);
               okOcspArea.setText(ocspResp.toString());
               okOcspArea.setCaretPosition(0);
               saveOkOcspButton.setVisible(true);
            }
            resp = userCertificate.getOcspRespRevoked();
            if (null != resp) {
               OcspResponse ocspResp = new OcspResponse(resp);
               revokedOcspArea.setText(ocspResp.toString());
               revokedOcspArea.setCaretPosition(0);
               saveRevokedOcspButton.setVisible(true);
            }
            // A null revocation date is shown as not yet revoked; otherwise the date is formatted
            // with the locale's default date-time style.
            Date date = userCertificate.getRevocationDate();
            if (date == null)
               revocationDateValue.setText("Noch nicht gesperrt");
            else {
               DateFormat dateFormat = DateFormat.getDateTimeInstance();
               revocationDateValue.setText(dateFormat.format(date));
            }
         } else {
            validFromValue.setText("");
            validUntilValue.setText("");
            fingerprintValue.setText("");
            revocationDateValue.setText("");
            messageArea.setText("Sie können ein " + getTypeName(this.certType) + "zertifikat für den Benutzer aus einer Datei einlesen.");
            deleteButton.setVisible(false);
         }
      } catch (Exception ex) {
         // Errors are only logged. Fields updated before the failure keep their new values, and
         // the rest keep whatever they showed before.
         Logger.logException(ex);
      }
      // This sits outside the try, so the title follows the selected type even after a failure;
      // for type 2 it reads Authentifizierungszertifikat des Benutzers.
      certificateTitleLabel.setText(getTypeName(this.certType) + "zertifikat des Benutzers");
   }
   
   /**
    * Returns the German prefix that callers join with "zertifikat": 4 gives Verschlüsselungs, so
    * messages read Verschlüsselungszertifikat. Any other code, including the initial 0, yields
    * Fehler.
    */
   private static String getTypeName(int type) {
      switch (type) {
      case 1:
         return "Signatur";
      case 2:
         return "Authentifizierungs";
      case 3:
         return "Attribut";
      case 4:
         return "Verschlüsselungs";
      }
      return "Fehler";
   }
   
   /**
    * Casts the inherited process manager, so a manager of any other type makes every caller fail
    * with ClassCastException.
    */
   public UserAdminPage getController() {
      return (UserAdminPage) super.getProcessMgr();
   }
   
   /**
    * Matches the event source by identity against the panel's buttons and ignores any source not
    * listed.
    */
   class ButtonActionListener implements ActionListener {
      
      @Override
      public void actionPerformed(ActionEvent e) {
         Object source = e.getSource();
         if (source == showCertificateButton)
            showCertificate();
         else if (source == exportCertificateButton)
            exportCertificate();
         else if (source == onlineCheckButton)
            checkOnline();
         else if (source == crlCheckButton)
            checkCrl();
         else if (source == saveOkOcspButton)
            saveOkOcsp();
         else if (source == saveRevokedOcspButton)
            saveRevokedOcsp();
      }
   }
   
   /**
    * Shows the cached certificate's text wrapped in pre tags. A failure is logged by its message
    * only, with no dialog.
    */
   final void showCertificate() {
      String certName = getTypeName(certType);
      try {
         if (certificate != null)
            new MessageDialog((Frame)getWindow(), certName + "zertifikat",
                  "<pre>" + certificate.toString() + "</pre>").setVisible(true);
         else
            new MessageDialog((Frame)getWindow(), "Es wurde kein " + certName + "zertifikat gefunden.").setVisible(true);
      } catch (Exception ex) {
         Logger.logError(ex.getMessage());
      }
   }
   
   /**
    * Works in two steps. It first gets the cached certificate's encoding and reports read errors
    * in a dialog. It then saves the bytes, offering the *.der pattern, only when they were
    * obtained and are non-empty.
    */
   final void exportCertificate() {
      byte[] ba = null;
      String certName = getTypeName(certType);
      try {
         if (certificate != null)
            ba = certificate.getEncoded();
         else
            new MessageDialog((Frame)getWindow(), "Es wurde kein " + certName + "zertifikat gefunden.").setVisible(true);
      } catch (Exception ex) {
         new MessageDialog((Frame)getWindow(), "Fehler beim Lesen des " + certName + "zertifikats " + ex).setVisible(true);
      }
      if (ba != null && ba.length > 0) {
         try {
            getProcessMgr().getSecPkiClient().saveBytes(ba, "Zertifikat speichern unter", "*.der");
         } catch (Exception ex) {
            Logger.logException(ex);
            new MessageDialog((Frame)getWindow(), "Fehler beim Speichern des " + certName + "zertifikats " + ex).setVisible(true);
         }
      }
   }
   
   final void checkOnline() {
      String certName = getTypeName(certType);
      try {
         if (certificate != null) {
            // The controller receives the cached certificate and the non-repudiation choice before
            // the switch to the UserIdOCSP process.
            getController().initContext(certificate, nonRepudiationCheckBox.isSelected());
            selectProcess("UserIdOCSP");
         } else
            new MessageDialog((Frame)getWindow(), "Es wurde kein " + certName + "zertifikat gefunden.").setVisible(true);
      } catch (Exception ex) {
         new MessageDialog((Frame)getWindow(), "Fehler beim Lesen des " + certName + "zertifikats " + ex).setVisible(true);
      }
   }
   
   /**
    * Same flow as checkOnline, but it switches to the UserIdCRL process.
    */
   final void checkCrl() {
      String certName = getTypeName(certType);
      try {
         if (certificate != null) {
            getController().initContext(certificate, nonRepudiationCheckBox.isSelected());
            selectProcess("UserIdCRL");
         } else
            new MessageDialog((Frame)getWindow(), "Es wurde kein " + certName + "zertifikat gefunden.").setVisible(true);
      } catch (Exception ex) {
         new MessageDialog((Frame)getWindow(), "Fehler beim Lesen des " + certName + "zertifikats " + ex).setVisible(true);
      }
   }
   
   /**
    * Runs for every change event of the signature radio. It reloads only when the radio is
    * selected and a different type is shown, so rollover and repeated events do nothing. The other
    * three handlers follow the same rule with their own type codes.
    */
   final void onSignatureSelected(ChangeEvent e) {
      if (signatureRadio.isSelected() && certType != 1) {
         loadCertificate(1);
      }
   }
   
   final void onAuthenticationSelected(ChangeEvent e) {
      if (authenticationRadio.isSelected() && certType != 2) {
         loadCertificate(2);
      }
   }
   
   final void onEncryptionSelected(ChangeEvent e) {
      if (encryptionRadio.isSelected() && certType != 4) {
         loadCertificate(4);
      }
   }
   
   final void onAttributeSelected(ChangeEvent e) {
      if (attributeRadio.isSelected() && certType != 3) {
         loadCertificate(3);
      }
   }
   
   final void readCertificateFromFile(ActionEvent e) {
      UserAdminPage page = getController();
      UserId userId = page.getUserId();
      // The chooser receives the current type, the selected user and the user's type 1
      // certificate, whatever type is being replaced. A null result leaves everything unchanged.
      Object[] ret = ((AppController)page.getOwner()).chooseCertificateFile(certType, page.getSelectedUser(), userId.getUserCertificate(1));
      if (null != ret) {
         // Element 0 supplies the bytes to store. Element 1 is used only for the subject check
         // below.
         UserCertificate bo = (UserCertificate)ret[0];
         // Only a X509Cert carries a subject used to rename the selected user.
         if (ret[1] instanceof X509Cert)
            page.setSelectedUser(((X509Cert)ret[1]).getSubject());
         // Stores the new bytes for the current type under the user's id. It then reloads the
         // panel from the controller so the dates, fingerprint and buttons reflect the change.
         page.updateUserCertificate(Integer.valueOf(userId.getId().intValue()), bo.getCertificate(), Integer.valueOf(certType));
         loadCertificate(certType);
      }
   }
   
   final void deleteCertificate(ActionEvent e) {
      // Asks for confirmation. Only when isConfirmed returns true are null bytes stored for the
      // current type and the panel reloaded.
      MessageDialog dlg = new MessageDialog((Frame)getWindow(), "Zertifikat löschen", "Soll das " + getTypeName(certType) + "zertifikat des Benutzers gelöscht werden?", null, null, true);
      dlg.setVisible(true);
      if (dlg.isConfirmed()) {
         UserAdminPage page = getController();
         page.updateUserCertificate(Integer.valueOf(page.getUserId().getId().intValue()), null, Integer.valueOf(certType));
         loadCertificate(certType);
      }
   }
   
   final void saveRevokedOcsp() {
      // Reads the response again from the controller instead of from panel state. It does nothing
      // when there is no record or no revoked response, and loadCertificate hides this button in
      // those cases.
      UserCertificate userCertificate = getController().getUserId().getUserCertificate(certType);
      if (userCertificate != null) {
         byte[] resp = userCertificate.getOcspRespRevoked();
         if (null != resp) {
            try {
               getProcessMgr().getSecPkiClient().saveBytes(resp, "OCSP speichern unter", "*.ors");
            } catch (Exception ex) {
               Logger.logException(ex);
               new MessageDialog((Frame)getWindow(), "Fehler beim Schreiben der OCSP-Sperrauskunft: " + ex).setVisible(true);
            }
         }
      }
   }
   
   /**
    * Same as saveRevokedOcsp, but for the stored response with status OK.
    */
   final void saveOkOcsp() {
      UserCertificate userCertificate = getController().getUserId().getUserCertificate(certType);
      if (userCertificate != null) {
         byte[] resp = userCertificate.getOcspRespOk();
         if (null != resp) {
            try {
               getProcessMgr().getSecPkiClient().saveBytes(resp, "OCSP speichern unter", "*.ors");
            } catch (Exception ex) {
               Logger.logException(ex);
               new MessageDialog((Frame)getWindow(), "Fehler beim Schreiben der OCSP-Sperrauskunft: " + ex).setVisible(true);
            }
         }
      }
   }

}
