package welroren.secsigner.ext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;

import welroren.common.PropertyUtil;
import welroren.secsignersigg.Logger;
import welroren.secsignersigg.AsnInteger;
import welroren.secsignersigg.X509Cert;
import welroren.secsignersigg.FileUtil;
import welroren.secsignersigg.FileUtils;
import welroren.secsignersigg.SecFileChooser;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SecSignerExtOptions;
import welroren.secsignersigg.SecSignerInitResult;
import welroren.secsignersigg.SecSignerVerifyResult;
import welroren.secsignersigg.SignatureRecord;

/**
 * Adapter um ein {@code SecSigner}-Objekt.
 * Die meisten Methoden reichen ihre Aufrufe synchronisiert
 * an den SecSigner weiter.
 */
public class SecSignerAdapter {

  /**
   *  Referenz auf den gekapselten SecSigner.
   */
   private SecSigner signer;

  /**
   * Ein Frame, das als Parent-Fenster f&uuml;r Dialogfenster dient.
   */
  private JFrame frame = new JFrame("SecSigner");


  /**
   * Instanziert dieses adaptierende Objekt und
   * im gleichen Prozess ein SecSigner-Objekt.
   * Beim Schliessen sollte {@link #close() close()} verwendet werden.
   *
   * @param installDir Installationsverzeichnis des SecSigner-Programmpakets.
   * @param propertyFileName Dateiname der Konfigurationsdatei.
   * @throws SecSignerException Wenn die Konfiguration fehlt, nicht gelesen werden kann
   *               oder der SecSigner nicht erzeugt werden kann.
   */
  public SecSignerAdapter (String installDir, String propertyFileName) throws SecSignerException {
    // Passes no override properties, so the configuration file alone decides the settings.
    this (installDir, null, propertyFileName);
  } // ctor


  /**
   * Instanziert dieses adaptierende Objekt und
   * im gleichen Prozess ein {@code SecSigner}-Objekt.
   * Beim Schliessen sollte {@link #close() close()} verwendet werden.
   * F&uuml;r jeden Eintrag in {@code properties} wird der Wert der
   * Konfigurationsdatei &uuml;berschrieben.
   *
   * @param installDir Installationsverzeichnis des SecSigner-Programmpakets.
   * @param properties Optionales Property-Objekt, das die Properties
   *               &uuml;berschreibt, die in der Konfigurationsdatei gespeichert sind.
   *               Darf {@code null} sein.
   * @param propertyFileName Dateiname der Konfigurationsdatei.
   * @throws SecSignerException Wenn die Konfiguration fehlt, nicht gelesen werden kann
   *               oder der SecSigner nicht erzeugt werden kann.
   */
  public SecSignerAdapter (
    String installDir, Properties properties, String propertyFileName
  ) throws SecSignerException {

    // Checked before any file is opened, so a missing name fails with this message rather than
    // with an exception from FileInputStream.
    if (null == propertyFileName) {
      throw new SecSignerException ("Fehlender Parameter 'Konfigurationsdateiname'");
    }// if

    Logger.info ("Using property file " + propertyFileName);
    FileInputStream fis = null;
    Properties      p   = null;

    // Any failure while opening or parsing the file is rethrown as SecSignerException that carries
    // only the text of the cause.
    try {
      fis = new FileInputStream (propertyFileName);
      p = new Properties ();
      p.load (fis);
    } catch (Exception e) {
      throw new SecSignerException ("Cannot read SecSigner properties: " + e);
    } finally {
      if (null != fis) {
        try {
          fis.close ();
        }// try
        catch (IOException ignore_me) {
          Logger.warn ("Ignoring: Cannot close property stream: " + ignore_me.getMessage());
        }// catch
      }// if
    }// finally

    // Property-Werte &uuml;berschreiben die Datei-Properties
    if (null != properties && false == properties.isEmpty ()) {
      // Overrides are applied after loading, so a key present in both places takes the caller's
      // value. keySet() lists only keys set directly on the object, not its defaults, and every
      // key must be a String or the cast throws ClassCastException.
      Iterator i = properties.keySet ().iterator ();
      while (i.hasNext ()) {
        String key = (String) i.next ();
        p.setProperty (key, properties.getProperty (key));
      }// while
    }// if

    // Instanziere den SecSigner
    signer = new SecSigner (frame, new PropertyUtil (p), installDir);
  }//ctor


  /**
   * Signiert die &uuml;bergebenen Dokumente.
   * Die ersten beiden Eintr&auml;ge von {@code encryptionCertificates}
   * werden an den SecSigner weitergereicht.
   *
   * @param  documents Die zu signierenden Datens&auml;tze.
   * @param  signingCertificates Zertifikate f&uuml;r die Signatur.
   * @param  encryptionCertificates Zertifikate; verwendet werden
   *             h&ouml;chstens die ersten beiden Eintr&auml;ge. Darf {@code null} sein.
   * @throws SecSignerException Wenn die Signatur fehlschl&auml;gt.
   */
  public final synchronized void signMulti (
    SignatureRecord[] documents,
    byte[][] signingCertificates,
    byte[][] encryptionCertificates
  ) throws SecSignerException {

    // Entry 0 goes to the signer's codeSigningCert slot and entry 1 to testCert; further entries
    // are ignored, and missing entries become null.
    byte[]    codeSigningCert = (null == encryptionCertificates ||
                                    encryptionCertificates.length < 1) ?
                                  null : encryptionCertificates[0];
    byte[]    testCert        = (null == encryptionCertificates ||
                                    encryptionCertificates.length < 2) ?
                                  null : encryptionCertificates[1];
    // This method always hands the signer no encryption certificates and embed set to false.
    byte[][]  encryptionCerts = null;
    boolean   embed = false;

    signer.sign (
      documents, signingCertificates,
      codeSigningCert, testCert,
      encryptionCerts, embed
    );
  //signMulti
  }


  /**
   * Initialisiert die Signiereinheiten und liefert die Zertifikate der Karte.
   *
   * @return Array mit drei Eintr&auml;gen:
   * <ol START=0>
   *  <li> Signaturzertifikat </li>
   *  <li> Authentisierungszertifikat </li>
   *  <li> Entschl&uuml;sselungszertifikat </li>
   * </ol>
   * Die Eintr&auml;ge im R&uuml;ckgabearray k&ouml;nnen auch {@code null} sein.
   * @throws SecSignerException Wenn die Initialisierung fehlschl&auml;gt.
   */
  public final synchronized byte[][] initSmartCard () throws SecSignerException {
    SecSignerInitResult initResult = signer.initSignUnits(false);
    // Fixed order: 0 signature, 1 authentication, 2 decryption; callers read the certificates by
    // position.
    byte[][] rv = new byte[3][];
    rv[0] = initResult.getSigCert();
    rv[1] = initResult.getAuthCert();
    rv[2] = initResult.getDecryptCert();
    return rv;
  }//initSmartCard


  /**
   * Liest aus einem Zertifikat die Schl&uuml;sseldaten aus.
   *
   * @param  signingCertificate  Das kodierte Zertifikat.
   *
   * @return Array mit zwei Eintr&auml;gen:
   * <ol START=0>
   *  <li> kodierter Modulus ohne f&uuml;hrendes Nullbyte </li>
   *  <li> kodierter &ouml;ffentlicher Schl&uuml;ssel </li>
   * </ol>
   * @throws SecSignerException Wenn das Zertifikat nicht dekodiert werden kann.
   */
  public static byte[][] getPubExpAndKeyFromCert (
    byte[] signingCertificate
  ) throws SecSignerException {

    X509Cert xc;
    byte[] pubKey;

    try {
      // Decoding and key encoding share one catch, so any failure surfaces as SecSignerException;
      // xc can be used after the try because an exception always leaves the method.
      xc = new X509Cert (signingCertificate);
      pubKey = xc.getEncodedPublicKey ();
    }// try
    catch (Exception e) {
      throw new SecSignerException ("Cert from SecSigner cannot be decoded: " + e.getMessage ());
    }// catch
    byte[] mod = xc.getRsaModulus ();
    // An encoded positive integer carries a leading zero byte when its top bit is set; removing it
    // leaves the plain modulus bytes, e.g. 257 bytes starting with 0 become 256.
    if (mod[0] == 0) {
      // F&uuml;hrendes Nullbyte entfernen
      byte[] mod1 = new byte[mod.length - 1];
      System.arraycopy (mod, 1, mod1, 0, mod1.length);
      mod = mod1;
    }// if
    // Both entries are passed through encodeBigInt; the second one wraps the already encoded
    // public key.
    byte[] op = new AsnInteger (new BigInteger (1, mod)).getEncoded ();
    byte[] vkp = new AsnInteger (new BigInteger (1, pubKey)).getEncoded ();
    byte[][] rv = new byte[2][];
    rv[0] = op;
    rv[1] = vkp;
    return (rv);
  }// macro


  /**
   * Verifiziert die Signaturen in {@code documents}.
   * Sind keine Dokumente &uuml;bergeben, wird stattdessen das einzige
   * Zertifikat in {@code signatures} gepr&uuml;ft.
   *
   * @param  documents Zu pr&uuml;fende Datens&auml;tze, darf {@code null} sein.
   * @param  signatures Signaturen bzw. genau ein zu pr&uuml;fendes Zertifikat.
   * @param  checkRevocation Pr&uuml;foption, an den SecSigner weitergereicht.
   * @param  checkQualifiedStatus Pr&uuml;foption, an den SecSigner weitergereicht.
   * @param  checkCertificateChain Pr&uuml;foption, an den SecSigner weitergereicht.
   * @param  checkOnlineStatus Pr&uuml;foption, an den SecSigner weitergereicht.
   *
   * @return Statuscode der Pr&uuml;fung.
   * @throws SecSignerException
   *         Wenn weder Signatur noch Zertifikat &uuml;bergeben wurde oder die Pr&uuml;fung fehlschl&auml;gt.
   */
  public final synchronized int verify (
    SignatureRecord[] documents,
    byte[][] signatures,
    boolean checkRevocation,
    boolean checkQualifiedStatus,
    boolean checkCertificateChain,
    boolean checkOnlineStatus
  ) throws SecSignerException {
    // A null array and an empty array are treated the same and take the single-certificate path.
    int nDocs = (null == documents) ? 0 : documents.length;
    // Every path either overwrites this value or throws, so the initial 1 is never returned.
    int rc = 1;

    if (nDocs > 0) {
      rc = signer.verify(
        documents, signatures,
        checkCertificateChain,
        checkRevocation,
        checkQualifiedStatus,
        checkOnlineStatus).getStatus ();
    }//if
    else {
      // Ein einzelnes Zertifikat soll verifiziert werden.
      // Anzahl der Zertifikate pruefen.
      if (signatures != null && signatures.length == 1) {
        // Only exactly one entry is accepted here; null, empty or several signatures lead to the
        // exception below.
        rc = signer.verifyCertificate (signatures[0], false).getStatus ();
      }//if signatures hat genau ein Zertifikat
      else {
        throw new SecSignerException ("No signature or certificate provided.");
      }//else
    }//else
    return (rc);
  } // verify


  /**
   * Pr&uuml;ft die Dokumente auf PDF/A-Konformit&auml;t.
   *
   * @param  documents Zu pr&uuml;fende Datens&auml;tze.
   * @return Statuscode der Pr&uuml;fung.
   * @throws SecSignerException Wenn die Pr&uuml;fung fehlschl&auml;gt.
   */
  protected final int verifyPdfaCompliance (SignatureRecord[] documents) throws SecSignerException {
    // Unlike most signer calls in this class, this one is not synchronized.
    return signer.verifyPDFACompliance (documents, true).getStatus ();
  } // verifyPdfaCompliance


  /**
   * Speichert ein Verschl&uuml;sselungszertifikat &uuml;ber den SecSigner.
   *
   * @throws SecSignerException Wenn das Speichern fehlschl&auml;gt.
   */
  protected final synchronized void saveEncryptCertificate() throws SecSignerException {
    signer.saveEncryptCertificate ();
  }


  /**
   * Verschl&uuml;sselt eine Datei und l&auml;sst den Nutzer den Zieldateinamen w&auml;hlen.
   *
   * @param filePath Dateisystem-Pfadname der zu verschl&uuml;sselnden Datei
   * @throws SecSignerException Wenn die Datei nicht lesbar ist oder
   *               das Ergebnis nicht geschrieben werden kann.
   */
  protected final synchronized void encryptFile (
    String filePath
  ) throws SecSignerException {

    byte[] data;

    try {
      // The path is included in the error so the caller can tell which file could not be read.
      data = FileUtil.readFileBytes (filePath);
    }// try
    catch (IOException e) {
      throw new SecSignerException ("Cannot read data to be encrypted from file " + filePath + ": " + e.getMessage());
    }// catch

    // Ohne explizit &uuml;bergebene Zertifikate verschl&uuml;sseln
    byte[] scrambledDocument = signer.encryptDataOnly (data, (byte[][]) null);

    // The preset is appended to the full source path to prefill the dialog, e.g. "a.pdf" with
    // ".enc" gives "a.pdf.enc".
    String fileExtension =
    signer.getExtOptions ().getEncryptedFileNameExtensionPreset ();

    // Speicherdialog mit vorbelegtem Zieldateinamen
    SecFileChooser sfd;
    try {
      sfd = new SecFileChooser (
        frame,
        null,
        1, 0,
        null
      );
      sfd.setSelectedFile (filePath + fileExtension);
      sfd.show ();
      // With no file selected nothing is written and no error is raised.
      File file = sfd.getSelectedFile ();
      if (null != file) {
        FileUtils.writeFile (file, scrambledDocument);
      }// if
    }// try
    catch (Exception e) {
      // Any failure in the dialog or while writing is rethrown as SecSignerException.
      throw new SecSignerException ("Cannot write encrypted data to file: " + e.getMessage());
    }// catch
    return;
  } // encryptFile


  /**
   * Verschl&uuml;sselt die Dokumente der &uuml;bergebenen Datens&auml;tze.
   * Das Ergebnis wird jeweils mit {@code setDocumentCiphered} im Datensatz abgelegt.
   * Datens&auml;tze ohne Dokument werden &uuml;bersprungen.
   *
   * @param documents Die Datens&auml;tze, darf {@code null} sein.
   * @param  certificates Zertifikate f&uuml;r die Verschl&uuml;sselung.
   * @throws SecSignerException Wenn die Verschl&uuml;sselung fehlschl&auml;gt.
   */
  public final synchronized void encryptDataOnly (
    SignatureRecord[] documents,
    byte[][] certificates
  ) throws SecSignerException {

    // A null array does nothing; a null element inside the array would throw NullPointerException
    // at getDocument.
    if (documents == null) {
      return;
    }// if

    for (SignatureRecord document : documents) {
      byte[] signingData = document.getDocument ();
      // Datens&auml;tze ohne Dokument &uuml;berspringen
      if (null == signingData) {
        continue;
      }// if
      // Each record is encrypted separately with the same certificates; if one call fails the loop
      // stops and the earlier records stay encrypted.
      document.setDocumentCiphered (signer.encryptDataOnly (signingData, certificates));
    }// for
  } // encryptDataOnly


  /**
   * Schlie&szlig;t den SecSigner und gibt das Parent-Fenster frei.
   */
  public final void close () {
    // The signer is closed before the frame it uses as dialog parent is disposed. This method is
    // not synchronized, so it can run while a synchronized call is in progress.
    signer.close ();
    frame.dispose ();
  }//close


  /**
    * Gibt die SecSigner-Optionen zur&uuml;ck.
    *
    * @return SecSignerExtOptions mit den Optionen.
    */
  protected final SecSignerExtOptions getExtOptions() throws SecSignerException {
    return signer.getExtOptions ();
  }//getExtOptions


  /**
   * Returns the same frame that the SecSigner received as the parent for its dialogs.
   */
  protected final JFrame getFrame () {
    return frame;
  }// getFrame


  /**
   * Ermittelt die Bezeichnung der aktuell eingelegten Karte.
   *
   * @return Name der Karte.
   */
  public final String getCardName () throws SecSignerException {
    return signer.getCardName ();
  } // getCardname


  /**
   * Ermittelt die Kartennummer der aktuell eingelegten Karte.
   *
   * @return String-Wert der Kartennummer.
   */
  public final String getCardNumber () throws SecSignerException {
    return signer.getCardNumber ();
  } // getCardNumber


  /**
   * Ermittelt den Namen des aktuellen Kartenleseger&auml;ts.
   *
   * @return Name des Lesers.
   */
  public final String getCardReaderName () throws SecSignerException {
    return signer.getCardReaderName ();
  } // getCardReaderName


  /**
    * Gibt die Firmware-Version des Kartenlesers an.
    */
  public final String getCardReaderFirmwareVersion () throws SecSignerException {
    return signer.getCardReaderFirmwareVersion ();
  } // getCardReaderFirmwareVersion


  /**
   * Ermittelt die Version des SecSigners.
   *
   * @return String-Wert der Version.
   */
  public final String getVersion () throws SecSignerException {
    return signer.getVersion ();
  } // getVersion


  /**
   * Ermittelt das Signaturlimit des SecSigners.
   *
   * @return int-Wert des Signaturlimits.
   */
  public final int getSignatureLimit () {
    return signer.getSignatureLimit ();
  }//getSignatureLimit


  /**
    * Setzt die Lizenz des SecSigners.
    *
    * @param licenceFileData Byte-Array der Lizenz.
    * @throws SecSignerException Die Lizenz kann nicht gesetzt werden.
    */
  public final void setLicence (byte[] licenceFileData)
  throws SecSignerException {
    signer.setLicence (licenceFileData);
  } // setLicence


  /**
   * Reicht den Aufruf an {@code SecSigner.dragAndDrop} weiter.
   *
   * @throws SecSignerException
   */
  public SecSignerVerifyResult dragAndDrop ( boolean showDataDirectories ) throws SecSignerException {
    return signer.dragAndDrop (showDataDirectories);
  } // dragAndDrop
}
