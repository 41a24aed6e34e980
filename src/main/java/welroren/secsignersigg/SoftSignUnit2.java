package welroren.secsignersigg;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import welroren.cryptolib.SoftKey;

/**
 * A sign unit for card readers and for soft certificates.
 */
public class SoftSignUnit2 extends SignUnit {

    /** The connector that provides a lookup for signature certificates. */
    private SignUnitCallback connector;
    private TlsSessionCacheHolder connectorConfig;

    private CertStackLoader connectorAccess;

    private CertificateChainValidator certChainValidator;

    private SignUnitFactoryBase signUnitFactory;

    /** Signature certificate chain without the signature certificate, see getSignerCertChain(). */
    private X509Cert[] signerCertChain;


    /**
     * Creates a sign unit for a card reader.
     *
     * @param cardName
     *          -the name of the card reader
     * @throws SignerException
     *           if the connector is null or the sign unit cannot be created
     */
    protected SoftSignUnit2(CardSearchState cardSearch,
                           String cardName,
                           int slotNo,
                           long readerId,
                           String slotDescription,
                           ReaderOptionsProvider options,
                           boolean softCert,
                           int retryDelay,
                           int retryCount,
                           boolean revocationCheck,
                           boolean pseudonyms,
                           SignUnitCallback  connector,
                           boolean            warnOnOffline,
                           boolean            doSeal,
                           boolean            noNonqualified,
                           boolean            nonrepudiation,
                           SignatureFactory   logFactory,
                           KeyValueStore      kvStore,
                           SigningNotifier    signNotifier,
                           SignUnitFactoryBase    signUnitFactory,
                           SignerStatusCallback    cardHandle,
                           CardReaderCallbacks cardCallbacks,
                           SignUnitChangeListener[] cardListeners,
                           SmartCardInsertionCertListener removalListener,
                           CaLoader           caChecker,
                           TlsSessionCacheHolder tlsSessionCache)
                    throws SignerException {
      // The third argument is true when the connector is null; the constructor then throws right
      // after the base class is built.
      super(cardSearch,
            cardName,
            (null == connector),
            slotNo,
            readerId,
            slotDescription,
            options,
            softCert,
            retryDelay,
            retryCount,
            revocationCheck,
            pseudonyms,
            warnOnOffline,
            doSeal,
            noNonqualified,
            false,
            nonrepudiation,
            logFactory,
            kvStore,
            signNotifier,
            signUnitFactory,
            cardHandle,
            cardCallbacks,
            cardListeners,
            removalListener,
            caChecker,
            tlsSessionCache);

        this.signUnitFactory = signUnitFactory;

        if (null == connector) {
            throw new SignerException(false, "SecSigner-Connector is null");
        }
        this.connector = connector;
        this.connectorConfig = tlsSessionCache;
    }


    /**
     * Creates a sign unit for a soft key that is set afterwards.
     */
    public SoftSignUnit2(int slotNo, long slotID, String slotDescr, SignUnitFactoryBase signUnitFactory, SignUnitCallback connector, SignerStatusCallback cardHandle, CardReaderCallbacks cardCallbacks, SignUnitChangeListener[] cardListeners, SmartCardInsertionCertListener removalListener, CaLoader caChecker) {
        super((CardSearchState) null,
                (String) null,
                false,
                slotNo,
                slotID,
                slotDescr,
                (ReaderOptionsProvider) null,
                false,
                0,                      // retryDelay
                0,                      // retryCount
                true,
                false,
                false,
                true,
                true,
                true,
                false,
                (SignatureFactory) null,
                (KeyValueStore) null,
                (SigningNotifier) null,
                signUnitFactory,
                cardHandle,
                cardCallbacks,
                cardListeners,
                removalListener,
                caChecker,
                (TlsSessionCacheHolder) null);

        this.signUnitFactory = signUnitFactory;
        this.connector = connector;
        this.connectorConfig = connector;
    }


  /**
   * Creates a sign unit for a soft certificate from files.
   *
   * @param chainPemPath the path to the certificate file or null
   * @param keyPemPath the path to the key file
   * @param signPIN the key password
   * @param slotNo the slot number
   * @param slotID the slot ID
   * @param slotDescr the label of the slot
   * @param connectorConfig the TLS settings for OCSP requests
   * @param signUnitFactory the factory of this unit
   * @throws SecSignerException if the soft key cannot be used
   * @throws IOException if a file cannot be read
   */
  protected SoftSignUnit2(String    chainPemPath,
                         String    keyPemPath,
                         String    signPIN,
                         boolean   checkOffline,
                         boolean   noNonqualified,
                         boolean   bank,
                         int       slotNo,
                         long      slotID,
                         String    slotDescr,
                         TlsSessionCacheHolder connectorConfig,
                         SignUnitFactoryBase signUnitFactory)
                  throws SecSignerException, IOException {
    // The boolean true is passed to the base class together with slot data; no connector is kept,
    // so attribute certificate lookup needs one set elsewhere.
    super(slotNo,
        slotID,
        slotDescr,
        checkOffline,
        noNonqualified,
        bank,
        true,
        signUnitFactory);

    this.signUnitFactory = signUnitFactory;
    // The attribute certificates are looked up through the factory's connector.
    this.connector = signUnitFactory.getSettings();

    this.connectorConfig = connectorConfig;

    // The certificate file is optional; without it the soft key holds only the key bytes.
    SoftKeyReader kReader2 = new SoftKeyReader(
            new SoftKey(FileUtil.readFileBytes(keyPemPath),
            (chainPemPath == null ? null : new byte[][] {FileUtil.readFileBytes(chainPemPath)})),
            signPIN,
            new Random());
    try {
      this.onCardReady(kReader2, null, null);
    } catch (PropertyVetoException ex) {
      // The card is set with no handle and no connection, so a veto is treated as impossible.
      throw new IllegalStateException("Null listener vetoed: " + ex.getMessage());
    }
  }


    @Override
    protected boolean isConnectionBusy(Connection transaction) {
      return false;
    }


  /**
   *  Returns the attribute certificates of the given certificate or null.
   */
  @Override
  protected AltCertificateParser[] getAttributeCertificates(X509Cert signCert, Connection transaction) {
    try {
      // Parse failures are logged and yield null; a null connector would throw here.
      return this.connector.findCertificateStores(signCert);
    } catch (SignerException ex) {
      Logger.logError("Signature certificate in " + this + " requests an attribute certificate, but SecSigner cannot parse them again.");
    }
    return null;
  }


  /**
   * Checks the certificate chain of the given certificate and, if requested, its OCSP status.
   *
   * @param signCert  the certificate to check
   * @param refreshOCSP true if an OCSP request should be performed
   * @param dbCon not used
   * @return the expiring or revocation date, the encoded certificate, the OCSP response or null,
   *          a description of the certificate, a flag for certificates without subject and the status code
   * @throws SignerException if the OCSP check is not possible or fails
   */
  @Override
  protected SignUnitCertificateCheckResult checkCertificate(CertificateBase signCert, boolean refreshOCSP, Connection dbCon)
                          throws SignerException {
    Date expiringDate = signCert.getNotAfter();

    byte[] encodedCert = signCert.getEncoded();
    String signCertStr = "SN=" + signCert.getSerialNumber();
    boolean certWithoutName = true;
    if (signCert instanceof X509Cert) {
      certWithoutName = false;
      signCertStr += ", subject=" + ((X509Cert) signCert).getSubject().getRdnString();
    }
    signCertStr += ", issuer=" + signCert.getIssuer().getRdnString();
    int status;

    List<String> errors = new ArrayList<>();
    List<String> caCerts = new ArrayList<>();
    List<CertificateBase> certChain = new ArrayList<>();
    byte[] ocspMessage = null;
    CertificateChainValidator chAn = this.getCertificateChainValidator((Long) null, (Connection) null);
    Date now = new Date();
    // Only a result of 1 counts as a valid chain; any other result gives status 1 without OCSP.
    if (1 != chAn.validate(signCert, now, errors, caCerts, certChain, null, this.getOptions().isCertAllowPseudonym(), this.getOptions().isCertAllowECC(), false, false)) {

          status = 1;

    } else {

      // Status 7 marks a valid chain without OCSP check; 2 is kept if the OCSP result is neither 0
      // nor 1.
      status = refreshOCSP ? 2 : 7;
      if (refreshOCSP) {
        // The issuer is taken as the second chain entry, so a chain of only the signature
        // certificate cannot be checked.
        if (certChain.size() <= 1)
          throw new SignerException(false, "no CACert found -> OCSP not possible");
        X509Cert issuerCert = (X509Cert) certChain.get(1);
        OcspResult ocspResult = new OcspResult();
        try {
          OcspChecker ocspChecker = new OcspChecker(this.getConnectorAccess().getCaNames(), this.connectorConfig.getSessionCache(), this.connectorConfig.getMinVersion(), connectorConfig.getMaxVersion(), this.requireSignUnitFactory().getOptions());
          ocspChecker.checkCertificate(signCert, issuerCert, true, ocspResult, null, false, this.getCertificateChainValidator((Long) null, (Connection) null));
        } catch (SecSignerException ex) {
          // Code 319 is tolerated: the OCSP result then keeps whatever it holds.
          if (ex.getCode() != 319) {
            Logger.logException(ex);
            throw new SignerException(ex.getCode(), true, ex.getMessage());
          }
        }
        ocspMessage = ocspResult.getResponseBytes();
        switch (ocspResult.getStatus()) {
          // OCSP status 0 maps to 4; status 1 maps to 3 and replaces the expiry date with the
          // revocation time when known.
          case 0:
            status = 4;
            break;
          case 1:
            status = 3;
            Date revokeDate = ocspResult.getRevocationTime();
            if (null != revokeDate)
              expiringDate = revokeDate;
            break;
          default:
            break;
        }
      } else
        Logger.logWarning("OCSP check required but disabled - SIGNATURES CREATED MAY NOT BE QUALIFIED");
    }

    return new SignUnitCertificateCheckResult(expiringDate, encodedCert, ocspMessage, signCertStr, certWithoutName, status);
  }


  @Override
  public CertificateChainValidator getCertificateChainValidator(Long untilDate, Connection con) {
    // A CA loader overrides the cached validator on every call.
    if (null != this.caLoader) {
      return this.caLoader.loadCa(untilDate, con);
    }
    if (null == this.certChainValidator)
      this.certChainValidator = new CertificateChainValidator(this.getConnectorAccess().loadCaCertStore());
    return this.certChainValidator;
  }

  private final CertStackLoader getConnectorAccess() {
    if (null == this.connectorAccess) {
      this.connectorAccess = new CertStackLoader(this.requireSignUnitFactory().getResources());
    }
    return this.connectorAccess;
  }


  @Override
  public OcspChecker createDbHandler(Connection con) {
    return new OcspChecker(this.getConnectorAccess().getCaNames(), this.connectorConfig.getSessionCache(), this.connectorConfig.getMinVersion(), this.connectorConfig.getMaxVersion(), getOptions());
  }

  /**
   * Not supported here; returns null.
   */
  @Override
  protected long[] storeHashTree(byte[] hash, byte[] cardID, byte[][] certBuffer, byte[] newPinInternal, boolean install, boolean doAdmin) {
    return null;
  }

  /** Does nothing here. */
  @Override
  protected void storeSignatureRecord(byte[] hash, byte[] cardID, long[] sessionID, String language) {
  }

  public X509Cert[] getSignerCertChain()
                 throws SignerException {
    // Units without a factory have no chain.
    if (null == this.signUnitFactory)
      return null;
    // Cached until the card is set, removed or reset.
    if (null == this.signerCertChain) {
      X509Cert signCert = this.getSigningCert();
      Triple<String, List<CertificateBase>, Integer> lastResult = this.validateCertChain(signCert);
      List<CertificateBase> certChain = lastResult.getSecond();
      List<X509Cert> simpleChain = new ArrayList<>();
      // certChain is null when validation failed, giving an empty array.
      if (null != certChain) {
        // Index 0 is the signature certificate; of the rest only a self-signed last entry is
        // dropped, e.g. [sig, subCA, root] gives [subCA].
        for (int i = 1; i < certChain.size(); ++i) {  // Skips signature cert
          X509Cert cert = (X509Cert) certChain.get(i);
          boolean skipIt = false;
          if (i < certChain.size() - 1)
            ;
          else
            skipIt = cert.getSubject().equals(cert.getIssuer());   // Skips a self-signed last certificate.
          if (!skipIt)
            simpleChain.add(cert);
        }
      }
      this.signerCertChain = simpleChain.toArray(new X509Cert[0]);
    }
    return this.signerCertChain;
  }


  private final SignUnitFactoryBase requireSignUnitFactory() {
    return Objects.requireNonNull(this.signUnitFactory, "No sign unit factory available");
  }

  public Integer getSignerStatus(boolean message)
                          throws SecSignerException, SignerException {
    X509Cert signCert = this.getSigningCert();
    return this.checkCertStatus(signCert, message);
  }


  /**
   *  Checks the chain of the authentication certificate.
   * @param returnCode selects the kind of exception on an invalid chain
   * @return the status of the certificate
   */
  public Integer getCertStatus(boolean returnCode)
                        throws SecSignerException, SignerException {
    X509Cert signCert = this.getAuthCert();

    return this.checkCertStatus(signCert, returnCode);
  }


  private final Integer checkCertStatus(X509Cert cert, boolean returnCode)
                                  throws SecSignerException {
    Triple<String, List<CertificateBase>, Integer> lastResult = this.validateCertChain(cert);
    String errorMsg = lastResult.getFirst();
    if (null != errorMsg) {
      // returnCode picks an exception without code or with code 4002.
      if (returnCode)
        throw new SecSignerException(errorMsg);
      throw new SecSignerException(4002, errorMsg);
    }
    return lastResult.getThird();
  }


  /**
   *  Checks the certificate chain of the given certificate.
   *
   * @param cert the certificate to check the chain for
   * @return error message or null, the certificate chain and the status of the certificate
   */
  private final Triple<String, List<CertificateBase>, Integer> validateCertChain(X509Cert cert) {
    String lastError = null;
    List<CertificateBase> certChain = new ArrayList<>();
    Integer revocationState = null;
    try {
      if (null != cert) {
        CertificateChainValidator chAn = this.getCertificateChainValidator((Long) null, (Connection) null);
        if (null == chAn)
          throw new SecSignerException("cert chain validator is null");
        List<String> errors2 = new ArrayList<>();
        List<String> caCerts2 = new ArrayList<>();
        boolean pseudonyms = this.getOptions().isCertAllowPseudonym();
        boolean noNonqualified = this.getOptions().isQualifiedCertRequired();
        boolean doSeal = false;
        boolean ecc = this.getOptions().isCertAllowECC();

        // Checks the signature cert status among all configured.
        List<String> errors = new ArrayList<>();
        List<String> caCerts = new ArrayList<>();
        int signCertStatus = chAn.validate(cert, new Date(), errors, caCerts, certChain, null, pseudonyms, ecc, noNonqualified, doSeal);
        // A result of -1 is retried once when online and retries are on; the retry errors replace
        // the first ones.
        if (-1 == signCertStatus && this.isCheckRevocation() && this.isEnabled()) {
          signCertStatus = chAn.validate(cert, new Date(), errors2, caCerts2, certChain, null, pseudonyms, ecc, noNonqualified, doSeal);
        } else {
          errors2.addAll(errors);
          caCerts2.addAll(caCerts);
        }
        if (1 != signCertStatus) {
          Logger.logInfo("SignCert not valid");
          for (String errors2x : errors2) {
            Logger.logInfo(errors2x);
          }
          // The last error is the one reported.
          lastError = errors2.get(errors2.size() - 1);
        }


        // The status is looked up for the issuer, not the certificate itself.
        CertificateId certId = new CertificateId(cert.getIssuer(), null);

        revocationState = chAn.getCaStore().getTerritoryId(certId);

        if (cert.isTestCertificate()) {
          Logger.logWarning("Signature certificate seems to be a Medisign TEST certificate.");
          // Test certificates always report status 8.
          revocationState = 8;
        }

      } else
        lastError = CertificateMessages.getMessage(10280010);
    } catch (Exception ex) {
      Logger.logException(ex);
      lastError = ex.getMessage();
    }
    // On any error the chain and status are dropped, so callers get either an error or data, never
    // both.
    return null == lastError ? new Triple<String, List<CertificateBase>, Integer>(lastError, certChain, revocationState) : new Triple<String, List<CertificateBase>, Integer>(lastError, null, null);
  }

  @Override
  public void onCardReady(AbstractCard card, SignerStatusCallback pinHandle, Connection con) throws PropertyVetoException, SecSignerException {
    super.onCardReady(card, pinHandle, con);
    // Each of these card changes clears the cached chain so it is rebuilt for the new card.
    this.signerCertChain = null;
  }

  @Override
  public void smartCardRemoved() {
    super.smartCardRemoved();
    this.signerCertChain = null;
  }

  @Override
  public void close() throws SignerException {
    super.close();
    this.signerCertChain = null;
  }

  
}
