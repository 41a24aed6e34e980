/*
 * Edits a connector configuration through a fixed-position Swing form. The constructor places the
 * labels, fields and buttons, routes every button and the checkbox to one ActionDispatcher, and
 * fills the form with loadConfig from the store's ConnectorConfig. The allowed server certificate
 * and the client key sit in byte-array fields between loading and saving, so importing or clearing
 * them changes only the panel until save copies everything back. save first checks the client key
 * against the entered password, then writes all values, releases the store and calls the listener;
 * cancel only calls the listener.
 */
package welroren.secsignersigg;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import welroren.cryptolib.SoftKey;

public class ConnectorSettingsPanel extends JPanel {

   /**
    * Turns connector use on or off; its state also enables or disables the fields and the
    * certificate and key buttons through setFieldsEnabled.
    */
   private JCheckBox    connectorCheckBox = new JCheckBox ();
   private WrappedLabel connectorUrlLabel = new WrappedLabel ();
   private JTextField   connectorUrlField = new JTextField ();

   private WrappedLabel tenantIdLabel     = new WrappedLabel ();
   private JTextField   tenantIdField     = new JTextField ();
   private WrappedLabel userIdLabel       = new WrappedLabel ();
   private JTextField   userIdField       = new JTextField ();
   private WrappedLabel workplaceIdLabel  = new WrappedLabel ();
   private JTextField   workplaceIdField  = new JTextField ();
   private WrappedLabel clientSystemIdLabel = new WrappedLabel ();
   private JTextField   clientSystemIdField = new JTextField ();
   private WrappedLabel basicAuthUserLabel     = new WrappedLabel ();
   private JTextField   basicAuthUserField     = new JTextField ();
   private WrappedLabel basicAuthPasswordLabel = new WrappedLabel ();
   private JPasswordField basicAuthPasswordField = new JPasswordField ();

   /**
    * Certificate row: the status label shows the expiry of the allowed server certificate, and the
    * two buttons clear it or import a DER file.
    */
   private WrappedLabel   tlsCertLabel       = new WrappedLabel ();
   private WrappedLabel   tlsCertStatusLabel = new WrappedLabel ();
   private IconButton     tlsCertClearButton;
   private IconButton     tlsCertImportButton;

   /**
    * Client-key row: the status label reports whether a key is loaded and, after validation, the
    * expiry of its first certificate.
    */
   private WrappedLabel   tlsAuthKeyLabel       = new WrappedLabel ();
   private WrappedLabel   tlsAuthKeyStatusLabel = new WrappedLabel ();
   private IconButton     tlsAuthKeyClearButton;
   private IconButton     tlsAuthKeyImportButton;

   private WrappedLabel tlsAuthPasswordLabel = new WrappedLabel ();
   private JPasswordField tlsAuthPasswordField = new JPasswordField ();

   private IconButton cancelButton;
   private IconButton okButton;
   private IconButton importButton;

   /**
    * Called when the panel is finished, after a successful save or on cancel.
    */
   private Callback listener;
   /**
    * Supplies the ConnectorConfig through getKeyStore; save and importConfig call release after
    * their work.
    */
   private KeyStoreSource configStore;

   /**
    * Source of the component factory, the file chooser, the window and the error dialogs used by
    * the actions.
    */
   private AbstractSecSigner appContext;
   /**
    * DER bytes of the allowed connector server certificate; null stands for accepting any
    * certificate, as the status text says, and save writes the value back as it is.
    */
   private byte [] connectorCertBytes;
   /**
    * Raw bytes of the PKCS#12 client-authentication key file; null means no key, and
    * validateTlsAuthKey sets it to null when the key cannot be opened with the entered password.
    */
   private byte [] tlsAuthKeyBytes;

   /**
    * Builds the whole form, then loads the current configuration; talkCancel only decides whether
    * the cancel button is added to the panel, while it gets its listener either way.
    */
   public ConnectorSettingsPanel (
     final Callback listener,
     final AbstractSecSigner appContext,
     final KeyStoreSource configStore,
     final Font defaultFont,
     final Font defaultBoldFont,
     final boolean talkCancel)
   {
      this.listener = listener;
      this.configStore = configStore;
      this.appContext = appContext;
      final Cursor handCursor = Cursor.getPredefinedCursor (Cursor.HAND_CURSOR);

      // The handler must be a DefaultComponentFactory, otherwise this cast throws
      // ClassCastException before any component is built.
      final DefaultComponentFactory heritage =
        (DefaultComponentFactory) appContext.getHandler ();
      // Only the cancel button is created from two image paths plus a text; the other buttons are
      // created from text alone.
      cancelButton = heritage.createButtonWithFallback (
        "gfx/bAbbrOff.gif", "gfx/bAbbrOn.gif",
        CertificateMessages.getMessage (91000000), 71
      );
      okButton = heritage.createTextButton (
        CertificateMessages.getMessage (91000009), 71
      );
      importButton = heritage.createTextButton (
        CertificateMessages.getMessage (91000078), 71
      );
      tlsCertImportButton = heritage.createTextButton (
        CertificateMessages.getMessage (92000805), 70
      );
      tlsCertClearButton = heritage.createTextButton (
        "Löschen", 70
      );
      tlsAuthKeyImportButton = heritage.createTextButton (
        CertificateMessages.getMessage (92000805), 70
      );
      tlsAuthKeyClearButton = heritage.createTextButton (
        "Löschen", 70
      );

      // With no layout manager, each component keeps exactly the bounds or location set below,
      // inside the fixed 550 by 457 size.
      setLayout (null);
      setSize (550, 457);
      final int X = 0;
      int Y = 40;
      final int INDENT = 200;
      final int LAB_INDENT = 5;
      final int TEXT_WIDTH = 320;
      // Fields start right of the 200-pixel label column plus a 5-pixel gap: 0 + 200 + 5 = 205, so
      // a 320-pixel field ends at 525, within the 550 width.
      final int TEXT_INDENT = X + INDENT + LAB_INDENT;
      final int PANEL_CLEAR_WIDTH = 165;
      final int PANEL_INDENT = TEXT_INDENT;
      final int LINE_HEIGHT = 20;
      // Rows are 20 pixels high and 30 apart: the checkbox sits at y 40, the URL row at 70, and
      // the last row, the TLS password, at 340.
      final int Y_STEP = 30;

      connectorCheckBox.setBounds (X, Y, 540, LINE_HEIGHT);   Y += Y_STEP;
      connectorCheckBox.setText ("Konnektor (gematik) zum Kartenleser-Zugriff verwenden");
      add (connectorCheckBox);
      connectorUrlLabel.setFont (defaultFont);
      connectorUrlLabel.setBounds (X, Y, INDENT, LINE_HEIGHT);
      connectorUrlLabel.setText ("Connector URL");
      add (connectorUrlLabel);
      connectorUrlField.setFont (defaultFont);
      connectorUrlField.setBounds (TEXT_INDENT, Y, TEXT_WIDTH, LINE_HEIGHT);
      add (connectorUrlField);

      Y += Y_STEP;
      tenantIdLabel.setFont (defaultFont);
      tenantIdLabel.setBounds (X, Y, INDENT, LINE_HEIGHT);
      tenantIdLabel.setText ("Mandant ID");
      add (tenantIdLabel);
      tenantIdField.setFont (defaultFont);
      tenantIdField.setBounds (TEXT_INDENT, Y, TEXT_WIDTH, LINE_HEIGHT);
      add (tenantIdField);
      Y += Y_STEP;
      userIdLabel.setFont (defaultFont);
      userIdLabel.setBounds (X, Y, INDENT, LINE_HEIGHT);
      userIdLabel.setText ("User ID");
      add (userIdLabel);
      userIdField.setFont (defaultFont);
      userIdField.setBounds (TEXT_INDENT, Y, TEXT_WIDTH, LINE_HEIGHT);
      add (userIdField);
      Y += Y_STEP;
      workplaceIdLabel.setFont (defaultFont);
      workplaceIdLabel.setBounds (X, Y, INDENT, LINE_HEIGHT);
      workplaceIdLabel.setText ("Workplace ID");
      add (workplaceIdLabel);
      workplaceIdField.setFont (defaultFont);
      workplaceIdField.setBounds (TEXT_INDENT, Y, TEXT_WIDTH, LINE_HEIGHT);
      add (workplaceIdField);
      Y += Y_STEP;
      clientSystemIdLabel.setFont (defaultFont);
      clientSystemIdLabel.setBounds (X, Y, INDENT, LINE_HEIGHT);
      clientSystemIdLabel.setText ("Client system ID");
      add (clientSystemIdLabel);
      clientSystemIdField.setFont (defaultFont);
      clientSystemIdField.setBounds (TEXT_INDENT, Y, TEXT_WIDTH, LINE_HEIGHT);
      add (clientSystemIdField);
      Y += Y_STEP;
      basicAuthUserLabel.setFont (defaultFont);
      basicAuthUserLabel.setBounds (X, Y, INDENT, LINE_HEIGHT);
      basicAuthUserLabel.setText ("Benutzer für HTTP-Basic-Auth.");
      add (basicAuthUserLabel);
      basicAuthUserField.setFont (defaultFont);
      basicAuthUserField.setBounds (TEXT_INDENT, Y, TEXT_WIDTH, LINE_HEIGHT);
      add (basicAuthUserField);
      Y += Y_STEP;
      basicAuthPasswordLabel.setFont (defaultFont);
      basicAuthPasswordLabel.setBounds (X, Y, INDENT, LINE_HEIGHT);
      basicAuthPasswordLabel.setText ("Passwort für HTTP-Basic-Auth.");
      add (basicAuthPasswordLabel);
      basicAuthPasswordField.setFont (defaultFont);
      basicAuthPasswordField.setBounds (TEXT_INDENT, Y, TEXT_WIDTH, LINE_HEIGHT);
      add (basicAuthPasswordField);

      Y += Y_STEP;
      tlsCertLabel.setFont (defaultFont);
      tlsCertLabel.setBounds (X, Y, INDENT, LINE_HEIGHT);
      tlsCertLabel.setText ("Konnektor TLS-Zertifikat");
      add (tlsCertLabel);
      tlsCertStatusLabel.setFont (defaultFont);
      tlsCertStatusLabel.setBounds (PANEL_INDENT, Y, PANEL_CLEAR_WIDTH, LINE_HEIGHT);
      add (tlsCertStatusLabel);
      tlsCertClearButton.setCursor (handCursor);
      // The clear button starts after the 165-pixel status label: 205 + 165 + 5 = 375.
      tlsCertClearButton.setLocation (PANEL_INDENT + PANEL_CLEAR_WIDTH + LAB_INDENT, Y);
      add (tlsCertClearButton);
      tlsCertImportButton.setCursor (handCursor);
      // The import button is placed using the clear button's current width, so that button must
      // already have its size when created; a zero width would put both buttons at the same spot.
      tlsCertImportButton.setLocation (
        PANEL_INDENT + PANEL_CLEAR_WIDTH + LAB_INDENT + tlsCertClearButton.getWidth () + LAB_INDENT,
        Y
      );
      add (tlsCertImportButton);

      Y += Y_STEP;
      tlsAuthKeyLabel.setFont (defaultFont);
      tlsAuthKeyLabel.setBounds (X, Y, INDENT, LINE_HEIGHT);
      tlsAuthKeyLabel.setText ("TLS-Client-Auth.-Schlüssel");
      add (tlsAuthKeyLabel);
      tlsAuthKeyStatusLabel.setFont (defaultFont);
      tlsAuthKeyStatusLabel.setBounds (PANEL_INDENT, Y, PANEL_CLEAR_WIDTH, LINE_HEIGHT);
      add (tlsAuthKeyStatusLabel);
      tlsAuthKeyClearButton.setCursor (handCursor);
      tlsAuthKeyClearButton.setLocation (PANEL_INDENT + PANEL_CLEAR_WIDTH + LAB_INDENT, Y);
      add (tlsAuthKeyClearButton);
      tlsAuthKeyImportButton.setCursor (handCursor);
      tlsAuthKeyImportButton.setLocation (
        PANEL_INDENT + PANEL_CLEAR_WIDTH + LAB_INDENT + tlsAuthKeyClearButton.getWidth () + LAB_INDENT,
        Y
      );
      add (tlsAuthKeyImportButton);

      Y += Y_STEP;
      tlsAuthPasswordLabel.setFont (defaultFont);
      tlsAuthPasswordLabel.setBounds (X, Y, INDENT, LINE_HEIGHT);
      tlsAuthPasswordLabel.setText ("Passwort für TLS-Client-Auth.");
      add (tlsAuthPasswordLabel);
      tlsAuthPasswordField.setFont (defaultFont);
      tlsAuthPasswordField.setBounds (TEXT_INDENT, Y, TEXT_WIDTH, LINE_HEIGHT);
      add (tlsAuthPasswordField);

      // The button row is fixed at y 403 instead of following the field rows, so adding rows below
      // 340 needs this value checked.
      Y = 403;

      cancelButton.setLocation (0, Y);
      cancelButton.setFont (defaultBoldFont);
      cancelButton.setCursor (handCursor);
      cancelButton.setMnemonic ('A');

      importButton.setLocation (250, Y);
      importButton.setFont (defaultBoldFont);
      importButton.setCursor (handCursor);
      importButton.setMnemonic ('I');
      add (importButton);

      okButton.setLocation (450, Y);
      okButton.setFont (defaultBoldFont);
      okButton.setCursor (handCursor);
      okButton.setMnemonic ('S');
      if (talkCancel) {
         add (cancelButton);
      }
      add (okButton);

      okButton.setToolTipText (CertificateMessages.getMessage (91000009));
      cancelButton.setToolTipText (CertificateMessages.getMessage (91000000));
      importButton.setToolTipText (CertificateMessages.getMessage (91000078));
      okButton.setAlignment (2);
      importButton.setAlignment (1);
      cancelButton.setAlignment (0);

      // Et les listeners pour les boutons.
      final ActionDispatcher listenerAdapter = new ActionDispatcher ();
      okButton.addActionListener (listenerAdapter);
      importButton.addActionListener (listenerAdapter);
      cancelButton.addActionListener (listenerAdapter);
      tlsAuthKeyClearButton.addActionListener (listenerAdapter);
      tlsAuthKeyImportButton.addActionListener (listenerAdapter);
      tlsCertClearButton.addActionListener (listenerAdapter);
      tlsCertImportButton.addActionListener (listenerAdapter);
      connectorCheckBox.addActionListener (listenerAdapter);

      okButton.requestFocus ();
      // Reads the config without releasing the store; only save and importConfig call release.
      loadConfig (configStore.getKeyStore ());
   }

   /**
    * Copies every value of the given config into the form and into the two byte-array fields,
    * replacing whatever the panel held; it runs at construction and after an import.
    */
   private final void loadConfig (final ConnectorConfig config) {
      final SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd");
      final boolean active = config.isConnectorActive ();
      // setSelected fires no action event, so the fields are enabled or disabled here explicitly.
      connectorCheckBox.setSelected (active);
      setFieldsEnabled (active);
      connectorUrlField.setText (config.getConnectorUrl ());
      tenantIdField.setText (config.getMandantId ());
      userIdField.setText (config.getUserId ());
      workplaceIdField.setText (config.getWorkplaceId ());
      clientSystemIdField.setText (config.getClientSystemId ());
      basicAuthUserField.setText (config.getHttpUserName ());
      basicAuthPasswordField.setText (config.getHttpUserPassword ());
      tlsAuthPasswordField.setText (config.getTlsClientAuthKeyPassword ());

      String certString;
      connectorCertBytes = config.getAllowedConnectorTlsCertDer ();
      // Three outcomes for the status text: the expiry date when the bytes parse, an unreadable
      // note when they do not, and the accept-any text when none are stored; unreadable bytes
      // still stay in connectorCertBytes.
      if (null != connectorCertBytes) {
         try {
            final X509Cert certificate = new X509Cert (connectorCertBytes);
            certString = "Gültig bis " + dateFormat.format (certificate.getNotAfter ()) + ".";
         } catch (final Exception e) {
            certString = "Nicht lesbar";
            Logger.logError ("Configured connector TLS certificate is not readable: " + e.getMessage ());
            Logger.logException (e);
         }
      } else {
         certString = "Jedes wird akzeptiert.";
      }
      tlsCertStatusLabel.setText (certString);

      // This first text is provisional: the validation result below replaces it, so with no key
      // the label ends empty, and with a key it shows the first certificate's expiry formatted as
      // yyyy-MM-dd.
      tlsAuthKeyBytes = config.getTlsClientAuthKeyBase64 ();
      tlsAuthKeyStatusLabel.setText (
        tlsAuthKeyBytes == null ? "Nicht angegeben" : "Geladen"
      );
      try {
         final Date expirationDate = validateTlsAuthKey ();
         tlsAuthKeyStatusLabel.setText (
           null != expirationDate ? "Gültig bis " + dateFormat.format (expirationDate) + "."
             : ""
         );
      } catch (final Exception e) {
         // If the stored password does not open the stored key, validation has already cleared the
         // key bytes and the password field, while the label keeps the provisional text; the error
         // is shown in a dialog.
         Logger.logException (e);
         appContext.getGuiFactory ().createDefaultPasswordDialog (
           appContext.getWindow (), e.toString ()
         ).setVisible (true);
      }
   }

   /**
    * Switches the editable fields and the four certificate and key buttons together; the checkbox
    * and the OK, import and cancel buttons stay enabled, and values in disabled fields are still
    * saved.
    */
   private final void setFieldsEnabled (final boolean enabled) {
      connectorUrlField.setEnabled (enabled);
      tenantIdField.setEnabled (enabled);
      userIdField.setEnabled (enabled);
      workplaceIdField.setEnabled (enabled);
      clientSystemIdField.setEnabled (enabled);
      basicAuthUserField.setEnabled (enabled);
      basicAuthPasswordField.setEnabled (enabled);
      tlsAuthPasswordField.setEnabled (enabled);
      tlsCertClearButton.setEnabled (enabled);
      tlsCertImportButton.setEnabled (enabled);
      tlsAuthKeyClearButton.setEnabled (enabled);
      tlsAuthKeyImportButton.setEnabled (enabled);
   }

   /**
    * Compares the event source by reference with each control; any other source is ignored.
    */
   private final void dispatchAction (final Object source) {
      if (source == okButton) {
         save ();
      } else if (source == importButton) {
         importConfig ();
      } else if (source == cancelButton) {
         cancel ();
      } else if (source == tlsCertImportButton) {
         importServerCert ();
      } else if (source == tlsCertClearButton) {
         clearServerCert ();
      } else if (source == tlsAuthKeyImportButton) {
         importTlsAuthKey ();
      } else if (source == tlsAuthKeyClearButton) {
         clearTlsAuthKey ();
      } else if (source == connectorCheckBox) {
         // After a user click, enabling follows the checkbox's new state.
         setFieldsEnabled (connectorCheckBox.isSelected ());
      }
   }

   /**
    * Leaves the config unwritten and the store unreleased, then reports completion; being
    * package-private, it can also be called from other classes in the package.
    */
   final void cancel () {
      listener.invoke ();
   }

   /** Saves the configuration.
     *
     */
   private final void save () {
      // Validation runs first because it can reject the key; on failure it has already cleared the
      // key bytes and the password field, and the method returns before writing anything and
      // without calling the listener.
      try {
         validateTlsAuthKey ();
      } catch (final Exception e) {
          appContext.getGuiFactory ().createDefaultPasswordDialog (
            appContext.getWindow (), e.toString ()
          ).setVisible (true);
          return;
      }
      // Every value is written even when the connector checkbox is off, so disabled fields keep
      // their contents in the stored config.
      final ConnectorConfig config = configStore.getKeyStore ();
      config.setConnectorActive (connectorCheckBox.isSelected ());
      config.setConnectorUrl (connectorUrlField.getText ());
      config.setMandantId (tenantIdField.getText ());
      config.setUserId (userIdField.getText ());
      config.setWorkplaceId (workplaceIdField.getText ());
      config.setClientSystemId (clientSystemIdField.getText ());
      config.setHttpUserName (basicAuthUserField.getText ());
      config.setHttpUserPassword (basicAuthPasswordField.getText ());
      config.setTlsClientAuthKeyPassword (tlsAuthPasswordField.getText ());
      config.setAllowedConnectorTlsCertDer (connectorCertBytes);
      config.setTlsClientAuthKeyBase64 (tlsAuthKeyBytes);
      configStore.release ();
      listener.invoke ();
   }

   /** Reads the configuration from a file and asks for its password.
     *
     */
   private final void importConfig () {
      final DialogFactory guiFactory = appContext.getGuiFactory ();
      // Asks for a file with the 7z filter; a null result, or a missing directory or name, skips
      // the import.
      final FileSelection selectedFile = appContext.requestResult (
        "7z", null, CertificateMessages.getMessage (91000079)
      );
      if (null != selectedFile) {
         final String directory = selectedFile.getDirectory ();
         final String fileName = selectedFile.getFileName ();
         if (null != directory && null != fileName) {
            // The path is plain concatenation, so the directory string must already end with a
            // separator.
            final File file = new File (directory + fileName);
            final ConnectorConfig config = configStore.getKeyStore ();
            try {
               // The PIN dialog serves as the archive password prompt; show must come before
               // getResult, which returns the entered text.
               final SecretDialog password = guiFactory.createPinDialog (
                 appContext.getWindow (),
                 null,
                 null,
                 null,
                 CertificateMessages.getMessage (91000080),
                 false, false, true
               );
               password.show ();
               config.importFromEncryptedArchive (file, password.getResult ());
               // A successful import reloads the whole form from the updated config, replacing any
               // unsaved edits in the panel.
               loadConfig (config);
            } catch (final Exception e) {
               // Failures from the prompt, the import or the reload are logged with the file path
               // and shown in a dialog.
               Logger.logError ("Cannot import the connector configuraton from: " + file.getAbsolutePath () + ": " + e);
               appContext.getGuiFactory ().createDefaultPasswordDialog (
                 appContext.getWindow (),
                 "Die Import-Datei mit der Konnektor-Konfiguration konnte nicht gelesen werden: " + e.getMessage ()
               ).setVisible (true);
            }
         }
      }
      // release runs on every path, including when no file was chosen and getKeyStore was not
      // called.
      configStore.release ();
   }

   /** Imports the allowed TLS server certificate of the connector from a DER file.
     *
     */
   private final void importServerCert () {
      final FileSelection selectedFile = appContext.requestResult (
        "der", null, CertificateMessages.getMessage (91000058)
      );
      if (null == selectedFile) {
         return;
      }
      final String directory = selectedFile.getDirectory ();
      final String fileName = selectedFile.getFileName ();
      if (null == directory || null == fileName) {
         return;
      }

      final SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd");
      final String absoluteFileName = directory + fileName;
      byte [] derBytes;
      // Any exception from reading or parsing lands in the catch, so connectorCertBytes and the
      // status label change only for a file that parses as a certificate; otherwise the previous
      // certificate stays.
      try {
         derBytes = FileUtil.readFileBytes (absoluteFileName);
         // Checking, if it is readable.
         final X509Cert certificate = new X509Cert (derBytes);
         tlsCertStatusLabel.setText ("Gültig bis " + dateFormat.format (certificate.getNotAfter ()) + ".");
         connectorCertBytes = derBytes;
      } catch (final Exception e) {
         Logger.logError ("Cannot read the allowed TLS server certificate of the connector: " + absoluteFileName + ": " + e);
         appContext.getGuiFactory ().createDefaultPasswordDialog (
           appContext.getWindow (),
           "Die Datei mit dem erlaubten TLS-Server-Zertifikat des Konnektors konnte nicht gelesen werden: " + e.getMessage ()
         ).setVisible (true);
      }
   }

   private final void clearServerCert () {
      // Takes effect in the config only on save; the status text matches the one loadConfig shows
      // for missing bytes.
      connectorCertBytes = null;
      tlsCertStatusLabel.setText ("Jedes wird akzeptiert.");
   }

   /** Imports the key for the TLS client authentication from the PKCS#12 file
     * and asks for the password.
     *
     */
   private final void importTlsAuthKey () {
      // The label and the key bytes are cleared before the chooser result is checked, so
      // cancelling the chooser or a read failure also drops a previously loaded key.
      tlsAuthKeyStatusLabel.setText ("");
      final FileSelection selectedKeyFile = appContext.requestResult (
        "pkcs12; p12; pfx", null, CertificateMessages.getMessage (91000058)
      );
      tlsAuthKeyBytes = null;
      if (null != selectedKeyFile) {
         final String keyDirectory = selectedKeyFile.getDirectory ();
         final String keyFile = selectedKeyFile.getFileName ();
         if (null != keyDirectory && null != keyFile) {
            final String keyFileName = keyDirectory + keyFile;
            // Only IOException is caught here; the bytes are not parsed until validateTlsAuthKey
            // runs, at the latest on save.
            try {
               tlsAuthKeyBytes = FileUtil.readFileBytes (keyFileName);
            } catch (final IOException e) {
               Logger.logError (
                 "Cannot read the soft key file " + keyFileName +
                 " for TLS client authentication at the connector: " + e
               );
               appContext.getGuiFactory ().createDefaultPasswordDialog (
                 appContext.getWindow (),
                 CertificateMessages.getMessage (93070044)
               ).setVisible (true);
            }
         }
      }
      // A loaded key only prompts for the password; whether key and password match is checked when
      // the user saves.
      if (tlsAuthKeyBytes != null) {
         tlsAuthKeyStatusLabel.setText ("Passw. eingeben, speichern");
         tlsAuthPasswordField.requestFocus ();
      }
   }

   private final void clearTlsAuthKey () {
      // Also empties the password field, so no password is saved without a key; the change reaches
      // the config only on save.
      tlsAuthKeyBytes = null;
      tlsAuthKeyStatusLabel.setText ("Nicht angegeben");
      tlsAuthPasswordField.setText ("");
   }

   /**
    * @return the expiration date of the client auth. certificate in the loaded key,
    * or null, if no key is loaded.
    */
   private final Date validateTlsAuthKey () throws ParseException {
      final String password = tlsAuthPasswordField.getText ();
      // Without key bytes nothing is checked and null is returned, whatever the password.
      if (null == tlsAuthKeyBytes) {
         return null;
      }
      try {
         final SoftKey softKey = new SoftKey (tlsAuthKeyBytes, (byte [][]) null);
         final SoftKeyReader softKeyReader = new SoftKeyReader (
           softKey, password, new Random ()
         );
         final X509Cert [] certificates = softKeyReader.listSignatures ();
         // A key file without any certificate is rejected; this ParseException is caught just
         // below and rewrapped, so its text ends up inside the general message.
         if (null == certificates || certificates.length < 1) {
            throw new ParseException ("Die Schlüsseldatei enthält kein Authentifizierungszertifikat.", 0);
         }
         return certificates[0].getNotAfter ();
      } catch (final Exception e) {
         Logger.logException (e);
         tlsAuthKeyBytes = null;
         tlsAuthPasswordField.setText ("");
         throw new ParseException (
           "Das eingebene Passwort passt nicht zum geladenen Schlüssel für "
           + "die TLS-Client-Authentifizierung oder die Schlüsseldatei ist "
           + "nicht im PKCS#12-Format: " + e,
           0
         );
      }
   }

   /**
    * Non-static inner class, so each instance is bound to its panel and can call the private
    * dispatchAction.
    */
   class ActionDispatcher implements ActionListener {
     public void actionPerformed (final ActionEvent event) {
         final Object source = event.getSource ();
         dispatchAction (source);
      } // actionPerformed

   } // ActionDispatcher
}
