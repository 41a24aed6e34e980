package welroren.secsignersigg;

import java.awt.Window;
import java.util.Properties;

import javax.swing.JPanel;

import welroren.cryptolib.SoftKey;
import welroren.smartcard.SmartCardRemovalListener;

/**
 * This class implements the SecSigner interface to perform crypto operations with the signer.
 */
public class SecSigner {

  /**
   * Every public method delegates here; close() sets it to null, so any call after close() throws
   * NullPointerException instead of a SecSignerException.
   */
  private SignerFacade core;

  /**
   * Constructs a SecSigner object.
   *
   * @param body the parent window
   * @param properties Properties
   * @throws SecSignerException if an exception occurs during initialization
   */
  public SecSigner(Window body, Properties properties) throws SecSignerException {
    // Passing null as the default file name routes this constructor through the four-argument one
    // with no auxiliary panel.
    this(body, properties, null);
  }

  /**
   * Constructs a SecSigner object.
   *
   * @param body the parent window
   * @param security Properties
   * @param defaultFilename String
   * @throws SecSignerException if an exception occurs during initialization
   */
  public SecSigner(Window body, Properties security, String defaultFilename)
      throws SecSignerException {
    // A null auxPanel means SecSigner builds its GUI without a host panel from the application.
    this(body, null, security, defaultFilename);
  }

  /**
   * Constructs a SecSigner object.
   *
   * @param body the parent window
   * @param auxPanel JPanel: if the method is called from an application then a central panel of the
   *     application is transferred here to be filled out with the GUI of SecSigner
   * @param security Properties
   * @param defaultFilename String
   * @throws SecSignerException if an exception occurs during initialization
   */
  public SecSigner(Window body, JPanel auxPanel, Properties security, String defaultFilename)
      throws SecSignerException {
    // This is the only place the facade is created; if the constructor throws, the object is never
    // handed out, so core cannot stay null before close().
    core = new SignerFacade(body, auxPanel, security, defaultFilename);
  }

  /**
   * Tries to find and connect the card reader unit and the signature card.
   *
   * @param interactive makes SecSigner interactive
   * @return SecSignerInitResult the signature card information
   * @throws SecSignerException if a Smartcard error occurs
   */
  public final SecSignerInitResult initSignUnits(boolean interactive) throws SecSignerException {

    // This overload goes to initSignUnits on the facade, not initSignUnitsInternal, so it does not
    // take the forceNewSmartCardPinCheck path; both leading arguments are null.
    return core.initSignUnits((Properties) null, null, interactive);
  }

  /**
   * Tries to find and connect the card reader unit and the signature card.
   *
   * @param interactive makes SecSigner interactive
   * @param forceNewSmartCardPinCheck indicates whether the pin of the actual smartcard has be
   *     checked, or the pin of the the old smartcard
   * @return SecSignerInitResult the signature card information
   * @throws SecSignerException if a Smartcard error occurs
   */
  public final SecSignerInitResult initSignUnits(boolean interactive, boolean forceNewSmartCardPinCheck)
      throws SecSignerException {

    // A null window means dialogs get no explicit parent; the three-argument overload below passes
    // one.
    return core.initSignUnitsInternal(null, null, interactive, forceNewSmartCardPinCheck);
  }

  /**
   * Tries to find and connect the card reader unit and the signature card.
   *
   * @param body object responsible for showing all GUI elements
   * @param interactive makes SecSigner interactive
   * @param forceNewSmartCardPinCheck indicates whether the pin of the actual smartcard has be
   *     checked, or the pin of the the old smartcard
   * @return SecSignerInitResult the signature card information
   * @throws SecSignerException if a Smartcard error occurs
   */
  public final SecSignerInitResult initSignUnits(Window body, boolean interactive, boolean forceNewSmartCardPinCheck)
      throws SecSignerException {

    // The first argument stays null in every initSignUnits overload here; only the window varies.
    return core.initSignUnitsInternal(null, body, interactive, forceNewSmartCardPinCheck);
  }

  /**
   * Checks, whether a signature card is available and can be used for digital signing.
   *
   * @return true, if signing via a signature card is available
   * @throws SecSignerException if the signature card is not ready
   */
  public final boolean isAnySignUnitAvailable() throws SecSignerException {
    // Reports availability as a boolean, but card errors still surface as SecSignerException
    // rather than false.
    return core.isAnySignUnitAvailable();
  }

  /**
   * Signs the content of any file.
   *
   * @param files content of the files to be signed
   * @param registeredSignatureData (optional) signature data to be added to the signatures (e.g.,
   *     description of signed document)
   * @param xPathYxpressions xPath expressions to be applied to the XML document before signing (if
   *     needed for proper signature processing)
   * @param softKey a SoftKey object when a soft signature creating and application specific key
   *     pair is used. If <code>softKey</code> is null, the signature smart card is used.
   * @param interactive interactive flag
   * @throws SecSignerException if an exception occurs during the signing process initialization
   */
  @Deprecated
  public final void sign(SignatureRecord[] files,
      byte registeredSignatureData[][],
      byte xPathYxpressions[][],
      SoftKey softKey,
      boolean interactive)
      throws SecSignerException {

    // A null softKey selects the smart card; the key and certificate arguments then both stay null
    // so the facade sees a consistent "no soft key" pair.
    byte encryptedKey[] = null == softKey ? null : softKey.getEncryptedKey();

    // Only the first entry of this chain is forwarded below; the rest of the chain is dropped.
    byte certChain[][] = null == softKey ? null : softKey.getCertificateChainDER();

    // Index 0 is read unchecked, so a soft key that returns an empty, non-null chain throws
    // ArrayIndexOutOfBoundsException here. The deprecated path never removes encryption data
    // (false) and uses no parent window.
    sign(files, registeredSignatureData, encryptedKey,
        null == certChain ? null : certChain[0], xPathYxpressions, null, interactive, false);
  }

  /**
   * Signs the content of a set of files, whose attributes are described by parameter "files".
   *
   * @param files the content, filename and mail address of each file to be signed
   * @param registeredSignatureData (optional) signature data to be added to the signatures (e.g.,
   *     description of signed document)
   * @param encryptedKey encrypted soft key (null = use chip card)
   * @param certificate certificate of the soft key
   * @param xPathExpressions (optional) xPath expressions to be applied
   * @param interactive interactive flag
   * @throws SecSignerException if an exception occurs during the signing process initialization
   */
  public final void sign(SignatureRecord[] files,
      byte registeredSignatureData[][],
      byte encryptedKey[],
      byte certificate[],
      byte xPathExpressions[][],
      boolean interactive)
      throws SecSignerException {

    // Defaults to no parent window and removeEncData false.
    sign(files, registeredSignatureData, encryptedKey, certificate, xPathExpressions, null, interactive, false);
  }

  /**
   * Signs the content of a set of files, whose attributes are described by parameter "files".
   *
   * @param files the content, filename and mail address of each file to be signed
   * @param registeredSignatureData (optional) signature data to be added to the signatures (e.g.,
   *     description of signed document)
   * @param encryptedKey encrypted soft key (null = use chip card)
   * @param certificate certificate of the soft key
   * @param xPathExpressions (optional) xPath expressions to be applied
   * @param interactive interactive flag
   * @param removeEncData remove encryption data flag
   * @throws SecSignerException if an exception occurs during the signing process initialization
   */
  public final void sign(SignatureRecord[] files,
      byte registeredSignatureData[][],
      byte encryptedKey[],
      byte certificate[],
      byte xPathExpressions[][],
      boolean interactive,
      boolean removeEncData)
      throws SecSignerException {

    // Same as the eight-argument form with no parent window.
    sign(files, registeredSignatureData, encryptedKey, certificate, xPathExpressions, null, interactive, removeEncData);
  }

  /**
   * Signs the content of a set of files, whose attributes are described by parameter "files".
   *
   * @param files the content, filename and mail address of each file to be signed
   * @param registeredSignatureData (optional) signature data to be added to the signatures (e.g.,
   *     description of signed document)
   * @param encryptedKey encrypted soft key (null = use chip card)
   * @param certificate certificate of the soft key
   * @param xPathExpressions (optional) xPath expressions to be applied
   * @param shellWindow window to be used to send as parent to message boxes etc.
   * @param interactive interactive flag
   * @param removeEncData remove encryption data flag
   * @throws SecSignerException if an exception occurs during the signing process initialization
   */
  public final void sign(SignatureRecord[] files,
      byte registeredSignatureData[][],
      byte encryptedKey[],
      byte certificate[],
      byte xPathExpressions[][],
      Window shellWindow,
      boolean interactive,
      boolean removeEncData)
      throws SecSignerException {

    // All sign overloads end here; null encryptedKey means the smart card signs.
    core.sign(files, registeredSignatureData, encryptedKey,
        certificate, xPathExpressions, shellWindow, interactive, removeEncData);
  }

  /**
   * Verifies a set of message or attached signatures. The message and the signature are contained
   * in the parameter set "files"; the result returned from the verification process is added to the
   * parameter set.
   *
   * @param files the content of each signature to be verified, and the detached message itself (if
   *     signatures are detached)
   * @param xPathExpressions (optional): xPath expressions to be applied to the XML document before
   *     verification (if needed for proper signature processing)
   * @param doValidate indicates if all underlying signature certificates have to be checked or not
   * @param doRevocation indicates if certificate revocation status of all underlying signature
   *     certificates has to be checked or not
   * @param checkTimestamp indicates if all timestamp certificates have to be checked or not
   * @param interactive interactive flag
   * @return details of the verification processes, indicating success or failure
   * @throws SecSignerException if an exception occurs during the verification process
   *     initialization
   */
  public final SecSignerVerifyResult verify(SignatureRecord[] files,
      byte xPathExpressions[][],
      boolean doValidate,
      boolean doRevocation,
      boolean checkTimestamp,
      boolean interactive)
      throws SecSignerException {
    // A null shellWindow leaves message boxes without an explicit parent.
    return core.verify(files, xPathExpressions, doValidate, doRevocation, checkTimestamp, null, interactive);
  }

  /**
   * Verifies a set of signatures. The message and the signature are contained in the parameter set
   * "files"; the result returned from the verification process is added to the parameter set.
   *
   * @param files the content of each signature to be verified, and the detached message itself (if
   *     signatures are detached)
   * @param xPathExpressions (optional): xPath expressions to be applied to the XML document before
   *     verification (if needed for proper signature processing)
   * @param doValidate indicates if all underlying signature certificates have to be checked or not
   * @param doRevocation indicates if certificate revocation status of all underlying signature
   *     certificates has to be checked or not
   * @param checkTimestamp indicates if all timestamp certificates have to be checked or not
   * @param shellWindow window to be used to send as parent to message boxes etc.
   * @param interactive interactive flag
   * @return details of the verification processes, indicating success or failure
   * @throws SecSignerException if an exception occurs during the verification process
   *     initialization
   */
  public final SecSignerVerifyResult verify(SignatureRecord[] files,
      byte xPathExpressions[][],
      boolean doValidate,
      boolean doRevocation,
      boolean checkTimestamp,
      Window shellWindow,
      boolean interactive)
      throws SecSignerException {

    // Both verify overloads end here; the window is the only difference.
    return core.verify(files, xPathExpressions, doValidate, doRevocation, checkTimestamp, shellWindow, interactive);
  }

  /**
   * Verifies a single public key certificate.
   *
   * @param cert the public key certificate to be verified.
   * @param interactive interactive flag
   * @return result of the verification process
   * @throws SecSignerException if an exception occurs during the verification process
   *     initialization
   */
  public final SecSignerVerifyResult verifyCertificate(byte[] cert, boolean interactive)
      throws SecSignerException {
    // The second argument, passed as null, is the parent window position in the facade's other
    // calls.
    return core.verifyCertificate(cert, null, interactive);
  }

  /**
   * Checks if a set of PDF files is compliant to PDF/A (ISO 19005).
   *
   * @param files the PDF files to be checked
   * @param interactive interactive flag
   * @return result of the verification process
   * @throws SecSignerException if an exception occurs during the verification process
   *     initialization
   */
  public final SecSignerVerifyResult verifyPDFACompliance(SignatureRecord[] files,
      boolean interactive)
      throws SecSignerException {
    // Both public and facade method names differ in case (PDFA vs Pdfa); the middle null takes the
    // window slot.
    return core.verifyPDFACompliance(files, null, interactive);
  }

  /**
   * Decrypts the content of a file.
   *
   * @param rec data to decrypt
   * @param showReports show reports flag
   * @param interactive interactive flag
   * @return the result (success resp. error code)
   * @throws SecSignerException if the decryption cannot be initialized
   */
  public final SecSignerVerifyResult decrypt(SignatureRecord rec, boolean showReports, boolean interactive)
      throws SecSignerException {
    // Delegates to the four-argument single-record overload with no parent window.
    return decrypt(rec, showReports, null, interactive);
  }

  /**
   * Decrypts the content of a file.
   *
   * @param rec data to decrypt
   * @param showReports show reports flag
   * @param shellWindow window to be used to send as parent to message boxes etc.
   * @param interactive interactive flag
   * @return the result (success resp. error code)
   * @throws SecSignerException if the decryption cannot be initialized
   */
  public final SecSignerVerifyResult decrypt(SignatureRecord rec, boolean showReports, Window shellWindow, boolean interactive)
      throws SecSignerException {
    // Single records go to decryptRecord, arrays to decrypt; keep the two paths apart when
    // changing either.
    return core.decryptRecord(rec, showReports, shellWindow, interactive);
  }

  /**
   * Decrypts the content of a file.
   *
   * @param rec data to decrypt
   * @param showReports show reports flag
   * @param interactive interactive flag
   * @return the result (success resp. error code)
   * @throws SecSignerException if the decryption cannot be initialized
   */
  public final SecSignerVerifyResult decrypt(SignatureRecord[] rec, boolean showReports, boolean interactive)
      throws SecSignerException {
    // Delegates to the four-argument array overload with no parent window.
    return decrypt(rec, showReports, null, interactive);
  }

  /**
   * Decrypts the content of a file.
   *
   * @param rec data to decrypt
   * @param showReports show reports flag
   * @param shellWindow window to be used to send as parent to message boxes etc.
   * @param interactive interactive flag
   * @return the result (success resp. error code)
   * @throws SecSignerException if the decryption cannot be initialized
   */
  public final SecSignerVerifyResult decrypt(SignatureRecord[] rec, boolean showReports, Window shellWindow, boolean interactive)
      throws SecSignerException {
    // Array decryption; the result is one SecSignerVerifyResult for the whole array.
    return core.decrypt(rec, showReports, shellWindow, interactive);
  }

  /**
   * Cryptographically encrypt using any public (exchange) key certificate.
   *
   * @param data data to encrypt
   * @param exchangeCertificates public keys of message receiver
   * @return the encrypted data
   * @throws SecSignerException if the encryption cannot be initialized
   */
  public final byte[] encryptDataOnly(byte[] data, byte[][] exchangeCertificates)
      throws SecSignerException {
    // A null name means the encrypted output carries no file name; only the bytes are returned.
    DocumentContent enc = core.encryptDataOnly(null, data, exchangeCertificates, null);
    // Returns null, not an exception, when the facade produces no content.
    return null == enc ? null : enc.getContent();
  }

  /**
   * Cryptographically encrypts the document of a record. The encrypted data and the resulting file
   * name are stored into the record.
   *
   * @param rec data to encrypt
   * @param exchangeCertificates (optional) additional public keys of message receiver
   * @throws SecSignerException if the encryption cannot be initialized
   */
  public final void encryptDataOnly(SignatureRecord rec, byte[][] exchangeCertificates)
      throws SecSignerException {
    encryptDataOnly(rec, exchangeCertificates, null);
  }

  /**
   * Cryptographically encrypts the document of a record. The encrypted data and the resulting file
   * name are stored into the record.
   *
   * @param rec data to encrypt
   * @param exchangeCertificates (optional) additional public keys of message receiver
   * @param shellWindow window to be used to send as parent to message boxes etc.
   * @throws SecSignerException if the encryption cannot be initialized
   */
  public final void encryptDataOnly(SignatureRecord rec, byte[][] exchangeCertificates, Window shellWindow)
      throws SecSignerException {
    // save original name
    String name = rec.getDocumentFileName();
    // The record's explicit file name wins; the URL is only consulted when it is null.
    if (null == name) {
      // The derived name comes only from the document URL, so a record with neither name nor URL
      // passes whatever getFileName returns for null.
      name = EnvPathUtils.getFileName(rec.getDocumentUrl());
    }
    // Only the byte array is encrypted; a document held solely as a stream is not read here.
    byte data[] = rec.getDocument();

    // The name is passed so the facade can derive the encrypted file's name from it.
    DocumentContent enc = core.encryptDataOnly(name, data, exchangeCertificates, shellWindow);
    // The encrypted bytes go into the signature field, not documentCiphered; the document itself
    // is left unchanged.
    rec.setSignature(null == enc ? null : enc.getContent());
    // The document file name is overwritten with the encrypted name, or cleared to null when
    // encryption yields nothing, so the original name is lost on the record.
    rec.setDocumentFileName(null == enc ? null : enc.getName());

  }

  /**
   * Initializes an interactive dialog for importing, displaying. and saving the own public keys.
   *
   * @throws SecSignerException if a Smartcard error or file IO error occurs
   */
  public final void saveEncryptCertificate() throws SecSignerException {
    // Interactive only; there is no non-interactive variant.
    core.saveEncryptCertificate();
  }

  /**
   * Controls the generation of random numbers.
   *
   * @param collectRandom true, if further collection of information is desired
   * @throws SecSignerException if an exception occurs while initializing the random collector.
   */
  public final void setCollectRandom(boolean collectRandom) throws SecSignerException {
    // Switches random collection on or off; nextRandomBytes feeds the actual bytes.
    core.setCollectRandom(collectRandom);
  }

  /**
   * Recieves information for generating random numbers.
   *
   * @param bits random information
   * @throws SecSignerException if the random information cannot be fed into the random generator.
   */
  public final void nextRandomBytes(byte[] bits) throws SecSignerException {
    // Forwards caller-supplied bytes to the generator; the facade method is named feedRandomBytes.
    core.feedRandomBytes(bits);
  }

  /**
   * Returns the extended options.
   *
   * @return SecSignerExtOptions
   * @throws SecSignerException if the properties cannot be read
   */
  public final SecSignerExtOptions getExtOptions() throws SecSignerException {
    // Returns the facade's options object as it is.
    return core.getExtOptions();
  }

  /**
   * Signs a block of data with the authentication key.
   *
   * @param dtbs the data to be signed.
   * @return the signed data
   * @exception SecSignerException the smart card could not be initialized or the signing operation
   *     failed
   */
  public final byte[] signWithAuthKey(byte[] dtbs) throws SecSignerException {
    // Uses the authentication key, not the signature key that sign() uses.
    return core.signWithAuthKey(dtbs);
  }

  /**
   * Gets the public key certificate for the signature key.
   *
   * @return byte[] the public key certificate for the signature key.
   * @exception SecSignerException the smart card could not be initialized or the certificate could
   *     not be read from the smart card
   */
  public final byte[] getSigningCert() throws SecSignerException {
    // Certificate of the key used by sign().
    return core.getSigningCert();
  }

  /**
   * Gets the public key certificate for the authentification key.
   *
   * @return the public key certificate for the authentification key.
   * @exception SecSignerException the smart card could not be initialized or the certificate could
   *     not be read from the smart card
   */
  public final byte[] getAuthCert() throws SecSignerException {
    // Certificate of the key used by signWithAuthKey().
    return core.getAuthCert();
  }

  /**
   * Gets the public key certificate for the decryption key.
   *
   * @return the public key certificate for the decryption key.
   * @exception SecSignerException the smart card could not be initialized or the certificate could
   *     not be read from the smart card
   */
  public final byte[] getDecryptCert() throws SecSignerException {
    // Certificate of the decryption key.
    return core.getDecryptCert();
  }

  /**
   * Gets the public key certificate for the index-th cerfificate attribute.
   *
   * @param index the index of the attribute certificate
   * @return the public key certificate for the index-th cerfificate attribute.
   * @exception SecSignerException the smart card could not be initialized or the certificate could
   *     not be read from the smart card
   */
  public final byte[] getAttributeCert(int index) throws SecSignerException {
    // Valid indices are assumed to be below getAttributeCertCount(); range checks are left to the
    // facade.
    return core.getAttributeCert(index);
  }

  /**
   * Gets the number of the smart card's public key certificate attributes.
   *
   * @return the number of the smart card's public key certificate attributes.
   * @exception SecSignerException the smart card could not be initialized or the certificate could
   *     not be read from the smart card
   */
  public final int getAttributeCertCount() throws SecSignerException {
    // Upper bound for getAttributeCert indices.
    return core.getAttributeCertCount();
  }

  /**
   * Add another public key certificate for an attribute.
   *
   * @param attrCert the public key certificate for the attribute.
   * @exception SecSignerException the smart card could not be initialized
   */
  public final void addAttributeCert(byte[] attrCert) throws SecSignerException {
    // Adds to the certificates counted by getAttributeCertCount().
    core.addAttributeCert(attrCert);
  }

  /**
   * Changes the pin for the signing keys.
   *
   * @param interactive interactive flag
   * @exception SecSignerException the smart card could not be initialized
   */
  public final void changePin(final boolean interactive) throws SecSignerException {
    // The null first argument leaves the facade's parent window unset.
    core.changePin(null, interactive);
  }

  /**
   * Changes the pin for the transport keys.
   *
   * @param interactive interactive flag
   * @exception SecSignerException the smart card could not be initialized
   */
  public final void changeTransPin(final boolean interactive) throws SecSignerException {
    // Same call shape as changePin, for the transport PIN.
    core.changeTransPin(null, interactive);
  }

  /**
   * Gets the Cardholder smart card name.
   *
   * @return the Cardholder smart card name
   * @exception SecSignerException the smart card could not be initialized
   */
  public final String getCardName() throws SecSignerException {
    // The facade accessor names differ from the public ones; this maps card name to signer name.
    return core.getSignerName();
  }

  /**
   * Gets the smart card's serial number.
   *
   * @return the smart card's serial number.
   * @exception SecSignerException the smart card could not be initialized
   */
  public final String getCardNumber() throws SecSignerException {
    // Card number maps to the facade's signer serial.
    return core.getSignerSerial();
  }

  /**
   * Gets the smart card terminal name.
   *
   * @return the smart card terminal name.
   * @exception SecSignerException the smart card reader could not be initialized
   */
  public final String getCardReaderName() throws SecSignerException {
    // Card reader name maps to the facade's signer issuer.
    return core.getSignerIssuer();
  }

  /**
   * Gets the firmware version of the smart card reader.
   *
   * @return the firmware version.
   * @exception SecSignerException the smart card reader could not be initialized
   */
  public final String getCardReaderFirmwareVersion() throws SecSignerException {
    // Reader firmware version maps to the facade's signer title.
    return core.getSignerTitle();
  }

  /**
   * Gets the integrity code of the signer package.
   *
   * @return the hash code of the signer package.
   * @exception SecSignerException the signer package's integrity code could not be calculated
   */
  public final String getVersionHash() throws SecSignerException {
    // Integrity code of the signer package, as a string.
    return core.getVersionHash();
  }

  /**
   * Gets the version of the signer package.
   *
   * @return the version of the signer package.
   * @exception SecSignerException the signer package's version could not be determined
   */
  public final String getVersion() throws SecSignerException {
    // Version string of the signer package.
    return core.getVersion();
  }

  /**
   * Gets the identification string of the package for identifying the version of the package.
   *
   * @return the identification string of the package.
   * @exception SecSignerException the signer package's version date could not be determined
   */
  public final String getVersionDate() throws SecSignerException {
    // Version date string of the signer package.
    return core.getVersionDate();
  }

  /**
   * Get the maximum number of signatures.
   *
   * @return int the numeric signature limit, or 0
   */
  public final int getSignatureLimit() {
    // In evaluation mode the limit is reported as 0, whatever the record limit holds.
    return core.isEvaluationMode() ? 0 : core.getRecordLimit();
  }

  /**
   * set Licenses for enabling signatures over the defined limit.
   *
   * @param license the license for the signer
   * @throws SecSignerException if loading the license fails
   */
  public final void setLicence(byte[] license) throws SecSignerException {
    // The public name and the facade name both use the "Licence" spelling.
    core.loadLicence(license);
  }

  /**
   * Cancels a signing or verifying process which happens concurrently in another thread.
   */
  public void cancel() {
    // Not final and meant to be called from a thread other than the one signing or verifying.
    core.cancel();
  }

  /**
   * Closes the signer; the object cannot be used afterwards.
   */
  public final void close() {
    // The facade is closed first; if its close() throws, core keeps its reference.
    core.close();
    // Any later call throws NullPointerException; the object is not reusable.
    core = null;
  }

  /**
   * Adds SmartCardRemovalListener listener. The listeners' smartCardRemoved is invoked, when the
   * SmartCard is removed.
   *
   * @param smartCardRemovalListener to be added to the list of SmartCardRemovalListeners
   */
  public final void addSmartCardRemovalListener(SmartCardRemovalListener smartCardRemovalListener) throws SecSignerException {
    // The listener is registered with the facade; the SecSigner object keeps no copy.
    core.addSmartCardRemovalListener(smartCardRemovalListener);
  }

  /**
   * Removes SmartCardRemovalListener listener.
   *
   * @param smartCardRemovalListener to be removed from the list of SmartCardRemovalListeners
   */
  public final void removeSmartCardRemovalListener(SmartCardRemovalListener smartCardRemovalListener) throws SecSignerException {
    // Counterpart of addSmartCardRemovalListener.
    core.removeSmartCardRemovalListener(smartCardRemovalListener);
  }

  /**
   * Adds SmartCardInsertionCertListener smartCardInsertionCertListener. The listeners'
   * smartCardInserted is invoked, when a SmartCard is inserted or swapped.
   *
   * @param smartCardInsertionCertListener to be added to the list of
   *     SmartCardInsertionCertListeners
   */
  public final void addSmartCardInsertionCertListener(SmartCardInsertionCertListener smartCardInsertionCertListener) throws SecSignerException {
    // There is no matching remove method for insertion listeners here.
    core.addSmartCardInsertionCertListener(smartCardInsertionCertListener);
  }

  /**
   * Verifies a file or signature that was passed by drag and drop.
   *
   * @param interactive interactive flag
   * @return result (success resp. error code)
   * @throws SecSignerException if the verification cannot be initialized
   */
  public final SecSignerVerifyResult dragAndDrop(boolean interactive) throws SecSignerException {
    // The null argument takes the parent-window slot in the facade call.
    return core.dragAndDropVerify(null, interactive);
  }
}
