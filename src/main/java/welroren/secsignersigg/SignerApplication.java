/*
 * Ties a smart card manager to signing, decryption, signature verification and licence checks, and
 * keeps the trusted certificate stack and algorithm catalog up to date. The constructor layers the
 * secure properties over the settings, sets up messages and resources, and creates engine, to
 * which most card and certificate methods delegate; these may only be used between construction
 * and dispose, which sets engine to null. The stack store and chain validator are built lazily by
 * getCertStackStore and getProvider. loadLatestCertStack, downloadCertStack and reloadCertStack
 * replace them with a newer signed stack from the config dir. Catalogs are read from the config
 * dir and can be fetched by a background thread that dispose waits for.
 */
package welroren.secsignersigg;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.SwingUtilities;

import welroren.common.PropertyUtil;
import welroren.cryptolib.SoftKey;
import welroren.smartcard.SmartCardRemovalListener;

/**
 * The application logic of a SecSigner application
 */
public class SignerApplication extends AbstractSecSigner
implements VerifierFactory, DbHandlerFactory, SigningNotifier, KeyStoreSource, SignatureService {
  /**
   * Algorithm catalog loaded
   */
  private boolean catalogLoaded;
  /**
   * Set once a certificate stack download has been done or no newer stack is available.
   */
  private boolean noNewerStack;
  /**
   * The background thread loading the algorithm catalog
   */
  private Thread catalogThread;
  /**
   * The algorithm catalog date.
   */
  private String catalogDate;
  /**
   * The effective date of the loaded certificate stack.
   */
  private java.util.Date stackDate;
  /**
   * The card reader and smart card manager
   */
  private SmartCardManager engine;
  /**
   * This SecSigner's profile name
   */
  private String profileName;
  /**
   * The store holding the certificate stack
   */
  private CertStackLoader certStackStore;
  /**
   * The object used to validate certificate chains
   */
  private CertificateChainValidator provider;
  /**
   * The certificate stack as used in the provider.
   */
  private CaCertStore certStackSource;
  /**
   * True if signing is enabled by the licence.
   */
  private boolean signingEnabled;
  /**
   * Licence bytes
   */
  private byte[] licenceBytes;
  /**
   * True if verification is enabled by the licence.
   */
  private boolean verifyEnabled;
  /**
   * True if SecSigner should display a message when a certificate was denied.
   */
  private boolean promptOnDenial = true;
  /**
   * The dialog instance showing messages
   */
  private MessageDialog infoWindow;
  /**
   * Silent mode flag passed on when initialising the sign units.
   */
  private boolean silentMode;
  /**
   * True if this SecSigner is working for SecArchive.
   */
  private boolean workingForSecArchive;
  
  /**
   * Creates a new instance
   * @param aProps Properties manager
   * @param aConfigDir Configuration directory
   * @param dialogFactory the dialog factory that this app will use
   * @throws ServiceException if the initialization fails 
   */
  public SignerApplication(Properties aProps, String aConfigDir, DialogFactory dialogFactory)
  throws SecSignerException {
    // getJarName is static, which is what allows it in the super argument list before the instance
    // exists; the options object built here is the one getSettings later casts back to
    // ConfigOptions.
    super(new ConfigOptions(new PropertyUtil(aProps)), aConfigDir, null, getJarName(), dialogFactory);
    
    // The secure properties are attached as priority properties before any flag is read, so every
    // settings read below sees the combined values.
    PropertyUtil pu = loadProperties("secure.properties");
    ConfigOptions settings = (ConfigOptions)getOptions();
    settings.setPriorityProperties(pu);
    
    // The base check is called explicitly because this class overrides checkJavaVersion with an
    // empty body, and a plain call would dispatch to that override.
    super.checkJavaVersion();
    
    // Both licence flags are captured once here, so isReady and isVerifyEnabled ignore later
    // settings changes, while isSignatureAllowed reads the settings again on each call.
    signingEnabled = settings.isSigningEnabled();
    verifyEnabled = settings.isVerifyEnabled();
    CertificateMessages.setLanguage(settings.getLanguage());
    
    String lang = settings.getLanguage();
    String country = settings.getRegion();
    ResourceJar res = getResources();
    new OidResolver(res, lang, country);
    CharWidths.initialize(res);
    SecDialog.setConfig(this);    
    // engine is created only after messages, OIDs, char widths and the dialog config are set up,
    // and it is handed this application.
    engine = new SmartCardManager(this);
    
    // This runs last because it reads settings that are complete only after the priority
    // properties were attached.
    detectSecArchive();
  }
  
  @Override
  public TlsClientSessionCache getSessionCache() {
    // The handler is set only when the shared cache has none, so repeated calls keep the first
    // SignerAdapter.
    TlsClientSessionCache cache = super.getSessionCache();
    if (null == cache.getHandler()) {
      cache.setHandler(new SignerAdapter(this));
    }
    return cache;
  }
  
  @Override
  protected void loadResourceJar() throws ServiceException {
    String jarPath = getJarName();
    // Any failure while reading or parsing the JAR is logged with its stack and rethrown as a
    // ServiceException naming the path.
    try {
      Logger.logInfo("Using " + jarPath + " as resource JAR.");
      setResourceJar(new ResourceJar(loadJarBytes()));
    } catch (Exception ex) {
      Logger.logException(ex);
      throw new ServiceException("Cannot load " + jarPath + " as JAR resource: " + ex.getMessage());
    }
  }

  /**
   * Calls dispatched through this object skip the version check; the constructor runs the base
   * check directly instead.
   */
  @Override
  protected void checkJavaVersion() {
    // Intentionally empty.
  }

  /**
   * Adds a listener to the list
   */
  public void addRemovalListener(SmartCardRemovalListener listener) {
    // The listener methods only forward to engine, so they must not be called after dispose has
    // cleared it.
    engine.addRemovalListener(listener);
  }

  /**
   * Removes a listener from the list
   */
  public void removeRemovalListener(SmartCardRemovalListener listener) {
    engine.removeRemovalListener(listener);
  }
  
  /**
   * Adds a listener to the list
   */
  public void addInsertionListener(SmartCardInsertionCertListener listener) {
    engine.addInsertionCertListener(listener);
  }

  @Override
  public void closeTls() {
    // The null check lets closeTls run after dispose as well; sign units are reset before the base
    // class closes the TLS state.
    if (null != engine) {
      engine.resetSignUnits();
    }
    super.closeTls();
  }

  /**
   * Waits for the algorithm catalogue download thread and releases the smart card manager.
   */
  @Override
  public void dispose() {
    // The field is read once into a local because the download thread sets catalogThread to null
    // when it ends, and that could happen between the check and the join.
    Thread ct = this.catalogThread; 
    if (null != ct) {
      Logger.logWarning("The algorithm catalogue download thread is still running. Wait for it to finish before closing the log and the properties.");
      try {
        // Blocks until the catalog download finishes so that it no longer writes to the log or
        // settings while they are closed; an interrupt is logged and dispose goes on.
        ct.join();
      } catch (InterruptedException ex) {
        Logger.logError("Failed to wait for the algorithm catalogue download thread to finish: " + ex.getMessage());
        Logger.logException(ex);
      }
    }
    
    // The base class is disposed before engine; the stack fields are then cleared, so
    // getCertStackStore and getProvider would build fresh ones on a later call.
    super.dispose();
    
    engine.dispose();
    engine = null;
    certStackSource = null;
    certStackStore = null;
    provider = null;
  }
  
  public boolean isDeviceAvailable() {
    return engine.hasReadySignUnit();
  }
  
  public String getDeviceName() {
    return engine.getDefaultReaderConfig();
  }
  /**
   * Checks if a connector is configured.
   * @return true if a connector is configured.
   */
  public boolean isTokenPresent() {
    return engine.isConnectorConfigured();
  }
  /**
   * Returns the available cards.
   * @return the available cards.
   * @throws ServiceException if the cards cannot be listed.
   */
  public ConnectorSession[] getTokens() throws ServiceException, TokenException {
    return engine.listAvailableCards();
  }
  
  @Override
  public ConnectorConfig getKeyStore() {
    return engine.getConnectorProperties();
  }
  
  @Override
  public void release() {
    engine.saveConnectorProperties();
  }
  
  public void signWithKey(SoftKey aKey, String aAddl, CardReaderCallbacks opl)
  throws TokenException {
    // The soft key replaces a card as the signing source; this application is passed as the last
    // callback.
    engine.initFromSoftKey(aKey, aAddl, opl, this);
  }
  
  public boolean hasCertificates() {
    return engine.isAuthUnitReady();
  }
  
  public void sign(CardSearchState driverState, boolean aWithRsa, String aAddl, CardReaderCallbacks opl)
  throws ServiceException, IOException {
    // The allow flags are read from the settings on each call, together with the current
    // silentMode, and this object fills three of the callback roles.
    engine.initSignUnits(driverState, aWithRsa, aAddl,
        isSignatureAllowed(), allowsPseudonymCerts(), allowsEccCerts(), silentMode,
        true, this, opl, this, this);
  }

  public void refreshCertificates(boolean includeSearchState) throws ServiceException, IOException {
    // Starts a new sign unit search in engine, with this application in all three callback
    // positions.
    engine.startSignUnitSearch(includeSearchState, true, this, this, this);
  }

  public SignUnit[] getCertificateEntries() {
    return engine.getSignUnits();
  }
  
  public AbstractCard getSecurityModule() throws ServiceException {
    return engine.getFirstUnitCard();
  }
  
  public X509Cert getSignCertificate() throws TokenException {
    return engine.getSigningCert();
  }
  
  public X509Cert getDefaultCertificate() throws TokenException {
    return engine.getAuthCert();
  }
  
  public X509Cert getTimestampCertificate() throws TokenException {
    return engine.getDecryptCert();
  }
  
  public AltCertificateParser getCertificateStore() throws ServiceException {
    return engine.getAttributeCert();
  }

  public void importLicence(byte[] aBytes)
  throws ServiceException {
    // The bytes are added to engine as an attribute certificate; getCertificateChains,
    // getActiveSlot and getSlotInfo read the same list.
    engine.addAttributeCert(aBytes);
  }

  public void selectSlot(int aIndex) {
    // Removes the attribute certificate at aIndex from engine.
    engine.removeAttributeCert(aIndex);
  }
  
  public List<byte[]> getCertificateChains() {
    return engine.getAttributeCerts();
  }
  
  public int getActiveSlot() {
    // Returns the number of attribute certificates held by engine, not an index.
    return engine.countAttributeCerts();
  }
  
  public AltCertificateParser getSlotInfo(int aIndex) throws ServiceException {
    return engine.getAttributeCertAt(aIndex);
  }

  public byte[] decrypt(byte[] aBytes) throws ServiceException {
    return engine.decryptWithAuthKey(aBytes, false);
  }

  public byte[] encrypt(byte[] aBytes) throws ServiceException {
    // Signs aBytes with the authentication key, passing false where signWithAuthenticationKey
    // passes its PSS flag.
    return engine.signWithAuthKey(aBytes, false);
  }
  
  public SignerSettings verifySignature(byte[] aData, SignatureContainer aContainer,
      String aFileName, byte[] aHash, StreamData aTimestamps,
      String aDigestName, byte[] aSignature, byte[] aCertChain,
      byte[][] aCrls, OcspResponseSource aResponse,
      boolean aCalcHash, int aSigIndex, String aDocName, CertificateBase[] aOcsp,
      java.util.Date aDate)
  {
    // Fixed values are passed here: 0 after the CRLs, true after the hash flag, null after the
    // signature-allowed flag and as the last argument; the allow flags come from the current
    // settings.
    return SignatureVerifier.verify(
        this, aData, aContainer, aFileName, aHash, aTimestamps, aDigestName,
        aSignature, aCertChain, aCrls, 0, aResponse, aCalcHash, true,
        aSigIndex, aDocName, aOcsp, isSignatureAllowed(), null, allowsPseudonymCerts(),
        allowsEccCerts(), isOptionEnabled(), aDate, null);
  }
  
  /**
   * Returns true if signing is enabled and configured
   */
  public boolean isSignatureAllowed() {
    return getSettings().isSigningEnabled();
  }
  
  /**
   * Returns true if all prerequisites are there, at least one signing device
   * and certificate.
   * @return true if all prerequesities are there
   */
  public boolean isReady() {
    // Combines the two flags captured at construction with the live readiness of engine's
    // authentication unit.
    return verifyEnabled && signingEnabled && engine.isAuthUnitReady();
  }
 
  /**
   * Returns true if the verification functionality of the licence is enabled.
   * @return true if the verification functionality of the licence is enabled, false else
   */
  public boolean isVerifyEnabled() {
    return verifyEnabled;
  }
  
  /**
   * Returns true if the applet shall allow to sign with pseudonym certificates.
   */
  private final boolean allowsPseudonymCerts() {
    return getSettings().isCertAllowPseudonym();
  }
  
  /**
   * Returns true if the applet shall allow ECC certificates.
   */
  private final boolean allowsEccCerts() {
    return getSettings().isCertAllowECC();
  }
  
  /**
   * Returns true if the applet enables any optional feature
   */
  public boolean isOptionEnabled() {
    return getSettings().isOptionEnabled();
  }
  
  private static String getJarName() {
    return "SecSigner.jar";
  }

  private final byte[] loadJarBytes() throws IOException {
    String jarPath = getJarName();
    // The JAR name is resolved against installPath, the install directory held by the base class.
    return new FileUtils().readFile(jarPath, installPath);
  }
  
  /**
   * Checks if the low level licence functionality is available.
   * @throws ServiceException for invalid licences and unavailable functionality
   */
  public void checkLicence() throws ServiceException {
    /*
     * Run the crypto self test with logging switched off.
     */
    try {
      Logger log = Logger.getInstance();
      // The previous maximum log type is saved and restored after the tests but before
      // reportResults, so the test steps stay out of the log while the result report still reaches
      // it.
      int maxLogType = log.getMaxLogType();
      log.setMaxLogType(0, false);
      CryptoSelfTest test = new CryptoSelfTest();
      test.runAllTests(false);
      test.testRsaSignatures(true);
      log.setMaxLogType(maxLogType, true);
      test.reportResults();
    } catch (ParseException ex) {
      // A ParseException from the self test becomes ServiceException 116 carrying its message.
      throw new ServiceException(116, ex.getMessage());
    }

    /*
     * Log the licence text
     */
    
    byte[] licence = getLicenceBytes();
    String licStr;
    // Without licence bytes a fixed notice is logged in place of the licence text.
    if (null != licence) {
      licStr = new String(licence, StandardCharsets.UTF_8);
    } else {
      licStr = "Licence file missing.";
    }
    Logger.logInfo(licStr);
     
  }

  /**
   * Returns the licence bytes, loading them from the configured licence path on first use.
   * @return  the licence bytes, or null if they could not be loaded.
   */
  public byte[] getLicenceBytes() {
    // The bytes are cached after the first load; if the resource lookup returns null, the field
    // stays null and the lookup is repeated on the next call.
    if (null == licenceBytes) {
      String path = getSettings().getLicence();
      licenceBytes = getResources().getEntryBytes(path);
    }
    return licenceBytes;
  }

  public void setLicenceBytes(byte[] licence) {
    this.licenceBytes = licence;
  }

  public void setSilentMode(boolean aFlag) {
    silentMode = aFlag;
  }
  
  public void fillRandom(byte[] aBytes) throws ServiceException {
    Random rand = engine.getRandomSource();
    // fillRandom throws when engine has no random source yet, whereas getRandom just returns null
    // in that case.
    if (null == rand) {
      throw new ServiceException("No PRNG yet");
    }
    rand.nextBytes(aBytes);
  }

  public Random getRandom() {
    return engine.getRandomSource();
  }
  
  public String getProfileName() {
    return profileName;
  }
  public void setProfileName(String name) {
    profileName = name;
  }
   
  public CertStackLoader getCertStackStore() {
    // The loader is created on the first call, and the CA store is loaded then only if none is set
    // yet, so a store installed by reloadCertStack is not replaced.
    if (certStackStore == null) {
      certStackStore = new CertStackLoader(getResources());
      //Ensure that the cert stack gets loaded.
      if (certStackSource == null) {
        certStackSource = certStackStore.loadCaCertStore();
      }
    }
    return certStackStore;
  }
  
  @Override
  public OcspChecker createDbHandler(Connection aConnection) {
    // A new checker is built on each call from the current CA names, the TLS session cache and the
    // protocol version bounds.
    return new OcspChecker(getCertStackStore().getCaNames(),
        getSessionCache(), getMinVersion(), getMaxVersion(), getSettings());
  }
  
  public CertificateChainValidator getDefaultProvider() {
    // Passing null adds no CA certificates and returns the shared validator.
    return getProvider((X509Cert[])null);
  }
  
  @Override
  public CertificateChainValidator getProvider(Long aId, Connection aConnection) {
    return getProvider((X509Cert[])null);
  }
  
  private final CertificateChainValidator getProvider(X509Cert[] aCerts) {
    // This call must come first because it makes sure certStackSource is loaded before the
    // validator is built from it.
    getCertStackStore(); //Loads the cert stack as side effect.
    // The validator is created once; CA certificates passed in later are added to that same
    // instance and stay there until reloadCertStack builds a new one.
    if (provider == null) {
      provider = new CertificateChainValidator(certStackSource);
    }
    if (null != aCerts && aCerts.length > 0) {
      provider.addCaCerts(aCerts);
    }
    return provider;
  }
  
  public final ConfigOptions getSettings() {
    return (ConfigOptions)getOptions();
  }
  
  public void saveEncryptCertificate(SignUnit aUnit) throws ServiceException {
    if (null == aUnit) {
      // A null unit falls back to the first sign unit of engine.
      aUnit = engine.getSignUnit(0);
    }
    try {
      CertificateBase cert = aUnit.getDecryptCert();
      CertificateBase cert2 = aUnit.getAuthCert();
      // The decryption certificate is preferred and the authentication certificate is used when it
      // is null; if both are null, the dereference throws and the catch reports it as a
      // ServiceException.
      saveBytes((null == cert ? cert2 : cert).getEncoded(), null, "EncryptCert.der");
    } catch (Exception ex) {
      Logger.logInfo("Could not save encrypt certificate: " + ex);
      throw new ServiceException(getMessage(90000006) + ex.getMessage());
    }
  }
  
  public byte[] unwrapKey(byte[] aKeyData, byte[][] aEncKeys) throws SecSignerException {
    // Delegates to SecEncryptor.encrypt with engine's random source, which may be null, and the
    // cipher id from the settings.
    return SecEncryptor.encrypt(aKeyData, aEncKeys, engine.getRandomSource(), getSettings().getEncryptionCipherId());
  }
  
  /**
   * Returns true if the algorithm catalog has been loaded.
   * @return true if the algorithm catalog has been loaded.
   */
  public boolean isCatalogLoaded() {
    return catalogLoaded;
  }
  
  public void markCatalogLoaded() {
    // catalogLoaded is set only here; loading or downloading a catalog does not set it.
    catalogLoaded = true;
  }
  
  /**
   * Whether SecSigner prompts when a certificate has been denied.
   * @return true if SecSigner prompts when a certificate has been denied.
   */
  public boolean isPromptOnDenial() {
    return promptOnDenial;
  }
  
  /**
   * Is this SecSigner working for SecArchive?
   * @return true if this SecSigner is working for SecArchive.
   */
  public boolean isWorkingForSecArchive() {
    return workingForSecArchive;
  }
  
  /**
   * Detects if SecSigner is working for SecArchive from the settings or by checking the calling classes on the stack.
   */
  private final void detectSecArchive() {
    // Either the setting or a match on the call stack makes the flag true; neither can turn it
    // back to false once set.
    workingForSecArchive = false;
    ConfigOptions settings = getSettings();
    if (settings.isAssumeCalledBySecArchive()) {
      Logger.logTrace("SecSigner assumes to be working for SecArchive.");
      workingForSecArchive = true;
    }
    
    // A throwaway exception is created only to read the current call stack; since the constructor
    // calls this method, the stack holds the code that created this application.
    StackTraceElement[] elem = new RuntimeException().getStackTrace();
    for (StackTraceElement el : elem) {
      String cname = el.getClassName();
      // Class names are matched exactly, and the first match ends the scan.
      if (cname.equals("welroren.secarchiveclientapp.api.SecArchiveApi") ||
          cname.equals("welroren.secarchiveclientapp.SAMain")) {
        Logger.logTrace("SecSigner is working for SecArchive.");
        workingForSecArchive = true;
        break;
      }
    }
  }
  
  public void setPromptOnDenial(boolean flag) {
    promptOnDenial = flag;
  }
  
  /**
   * Loads the latest available signer stack from the config dir.
   * Returns The latest signed certificate stack found in the config dir.
   */
  public byte[] loadLatestCertStack(boolean showErrors) {
    byte[] result = null;
    String configDir = getConfigDir();
    if (null != configDir) {
      File dir = new File(configDir);
      if (dir.exists() && dir.isDirectory()) {
        java.util.Date latestDate = null;
        File bestOne = null;
        byte[] bestData = null;
        File[] files = dir.listFiles();
        int z = null == files ? 0 : files.length;
        for (int i = 0; i < z; i++) {
          String name = files[i].getName();
          // Only names with the stack prefix and a .pkcs7 extension, compared case-insensitively,
          // are considered.
          if (name.startsWith("SecSigner-TrustedCerts-") && name.toLowerCase().endsWith(".pkcs7")) {
            try {
              // Each candidate is parsed and its signature and signer checked; any failure lands
              // in the catch below, and that file is deleted.
              CertStack certStack = parseCertStack(FileUtil.readFileBytes(files[i]));
              java.util.Date stackDate = certStack.getDate();
              // A file is deleted only when a file scanned later is newer. For example, with scan
              // order A, B older than A, then C newer than A: A becomes best, B is kept, and C
              // deletes A, leaving B and C on disk.
              if (latestDate == null || latestDate.before(stackDate)) {
                latestDate = stackDate;
                if (null != bestOne) {
                  String old = bestOne.getAbsolutePath();
                  if (bestOne.delete()) {
                    Logger.logInfo("Deleted old certificate stack '" + old +"'.");
                  }
                  bestOne = null;
                }
                bestOne = files[i];
                bestData = certStack.getData();
              }
            } catch (Exception ex) {
              Logger.logError("Certificate stack " + files[i].getAbsolutePath() + " is corrupt: " + ex);
              if (files[i].delete()) {
                Logger.logInfo("Deleted corrupt certificate stack '" + files[i] +"'.");
              }
              if (showErrors) {
                Window parent = getWindow();
                // The dialog appears once for each corrupt file, and the scan continues
                // afterwards.
                MessageDialog dialog = getGuiFactory().createPasswordDialog(
                    parent, getMessage(10260000), CertificateMessages.getMessage(10260008));
                dialog.setVisible(true);
              }
            }
          }
        }
        // A stack is used only if it was signed after the build date; otherwise the result stays
        // null and the caller keeps its current stack.
        if (null != latestDate && SecSignerVersion.buildDate.before(latestDate)) {
          Logger.logInfo("Using certificate stack '" + bestOne.getAbsolutePath() + "'.");
          // This assigns the field, since the local stackDate above is scoped to the try block;
          // downloadCertStack uses it as the baseline.
          stackDate = latestDate;
          result = bestData;
        }
      }
    }

    return result;
  }
  
  private final CertStack parseCertStack(byte[] aBytes)
  throws IOException, ParseException, VerificationException, ServiceException {
    SignedData container = new SignedData(aBytes);
    //Extract and validate the actual cert stack.
    byte[] stackBytes = container.getContent3();
    X509Cert signCert = container.getCertificate(0);
    // The signature is checked first, then the signer's trust, then the signer's chain, and the
    // first failure throws.
    boolean ok = container.verifyStreamed(0, null, null, null, null, null, true, null);
    if (!ok) {
      throw new ServiceException(-1, "Signature mismatch");
    }
    String name = signCert.getSubject().getCommonName();
    // Authorize the signer.
    if (!TrustedKeyChecker.isTrustedSignature(signCert)) {
      throw new ServiceException(-1, "Certificate stack was not signed by an authorized WelroRen employee.");
    }
    // Valid at signing time?
    List<String> parents = new ArrayList();
    List<String> crls = new ArrayList();
    java.util.Date signingTime = container.getSigningTime(0);
    // When the container carries no signing time, the current time is used for the chain check and
    // as the stack's date.
    if (null == signingTime) {
      signingTime = new java.util.Date();
    }
    // The container's certificates are added to the shared validator, where they remain after this
    // call.
    CertificateChainValidator provider = getProvider(container.getCertificates(0));
    int checkOk = provider.validate(signCert, signingTime, parents, crls, true, true, false, false);
    // Only a result of exactly 1 counts as valid.
    if (checkOk != 1) {
      throw new ServiceException(-1, "Certificate stacks signature certificate invalid");
    }
    Logger.logInfo("Certificate stack was signed by " + name + " at " + signingTime);
    return new CertStack(signingTime, stackBytes);
  }
  
  /**
   * Loads the most recent algorithm catalog from the config dir and deletes older ones.
   */
  public void loadAlgorithmCatalog() {
    String configDir = getConfigDir();
    if (null != configDir) {
      File dir = new File(configDir);
      if (dir.exists() && dir.isDirectory()) {
        // catalogDate is reset on each scan of an existing config dir and ends as the newest date
        // part found, even if that file is deleted below.
        catalogDate = null;
        File bestOne = null;
        File[] files = dir.listFiles();
        int z = null == files ? 0 : files.length;
        for (int i = 0; i < z; i++) {
          String name = files[i].getName();
          if (name.startsWith("WelroRen-AlgoCat-") && name.toLowerCase().endsWith(".pkcs7")) {
            String stem = EnvPathUtils.stripExtension(name);
            // The date part is what is left of the stem after the prefix; because it is in the
            // same zero-padded year-month-day order as the build date, string comparison matches
            // chronological order.
            String date =  stem.substring("WelroRen-AlgoCat-".length());
            if (catalogDate == null || catalogDate.compareTo(date) < 0) {
              catalogDate = date;
              // As with certificate stacks, an earlier best is deleted only when a later-scanned
              // name carries a newer date.
              if (null != bestOne) {
                String old = bestOne.getAbsolutePath();
                if (bestOne.delete()) {
                  Logger.logInfo("Deleted old algorithm catalog '" + old + "'.");
                }
              }
              bestOne = files[i];
            }
          }
        }
        
        // Despite its name, today holds the build date, formatted like the file-name dates so the
        // two can be compared as strings.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(SecSignerVersion.buildDate);
        if (null != catalogDate) {
          // A catalog is read only if its date is strictly after the build date; an equal or older
          // one is deleted.
          if (today.compareTo(catalogDate) < 0) {
            Logger.logInfo("Using algorithm catalog '" + bestOne.getAbsolutePath() + "'.");
            try {
              new AlgorithmCatalog(FileUtil.readFileBytes(bestOne));
            } catch (Exception ex) {
              Logger.logError("Could not read the algorithm catalog from file '" + bestOne.getAbsolutePath() + "': " + ex.getMessage());
            }
          } else {
            if (null != bestOne) {
              String old = bestOne.getAbsolutePath();
              if (bestOne.delete()) {
                Logger.logInfo("Deleted old algorithm catalog '" + old + "' because it is older than this SecSigner.");
              }
            }
          }
        }
      
      }
    }
  }
 
  
  @Override
  public boolean isCertStackRefreshEnabled() {
    return getSettings().isCertStackDownloadEnabled();
  }
  
  @Override
  public boolean isEnabled() {
    return isCertStackRefreshEnabled();
  }

  @Override
  public boolean isValid() {
    // Checking validity here performs a full download attempt, with its dialogs and file writes.
    return downloadCertStack();
  }

  @Override
  public CertificateChainValidator loadCa(Long aId, Connection aConnection) {
    return getProvider(aId, aConnection);
  }

  public void reloadCertStack(boolean showErrors) {
    // Only a stack newer than the build date replaces the source; the validator is then rebuilt,
    // dropping the CA certificates added to the old one.
    byte[] certStack = loadLatestCertStack(showErrors);
    if (null != certStack) {
      certStackSource = certStackStore.buildCaCertStore(certStack, "cert stack");
      provider = new CertificateChainValidator(certStackSource);
    }
  }
  
  @Override
  public boolean downloadCertStack() {
    // Once set, noNewerStack makes every later call return false immediately for the rest of this
    // instance's life.
    if (noNewerStack) {
      return false;
    }
    if (!getSettings().isSigningEnabled()) {
      return false;
    }
    
    Window parent = getWindow();
    // The confirmation is asked only when configured; a refusal returns false without setting
    // noNewerStack, so a later call asks again.
    if (getSettings().isCertStackDownloadConfirm()) {
      MessageDialog confirmDialog = getGuiFactory().createConfirmDialog(
          parent, getMessage(10260000), getMessage(10260001));
      confirmDialog.setVisible(true);
      if (!confirmDialog.isConfirmed()) {
        Logger.logInfo("Used denied to download a certificate stack.");
        return false;
      }
    }
    
    boolean nativeVm = getSettings().isUseJdkUrlConnection();
    boolean redir = false;
    String surl = getSettings().getCertStackDownloadName();
    String name = "";
    try {
      // The first request only fetches the name of the current stack; the content is fetched from
      // a second URL once the name shows it is newer.
      DocumentContent resp = HttpClient.httpGet(surl, nativeVm, getSessionCache(), getMinVersion(), getMaxVersion(), redir);
      // A missing response or name becomes an IOException so that it goes through the same error
      // dialog as a network failure.
      name = null == resp ? null : resp.getName();
      if (null == name) {
        throw new IOException("No cert stack name data has been received.");
      }
      Logger.logInfo("Signed certificate stack " + name + " available from WelroRen's webserver.");
    } catch (Exception ex) {
      Logger.logError("Could not read signed certificate stack name from " + surl + ": " + ex);
      String msg = null == ex.getMessage() ? "" + ex : ex.getMessage();
      MessageDialog errDlg = getGuiFactory().createPasswordDialog(
          parent, getMessage(10260000), CertificateMessages.formatMessage(10260006, msg));
      errDlg.setVisible(true);
      return false;
    }
    
    // The name must follow the same pattern loadLatestCertStack scans for, otherwise the saved
    // file would never be found.
    if (!name.startsWith("SecSigner-TrustedCerts-") || !name.toLowerCase().endsWith(".pkcs7")) {
      Logger.logError("Certificate stack name '" + name + "' does not start with '" + "SecSigner-TrustedCerts-" + "' and/or does not end with '.pkcs7'.");
      MessageDialog errDlg = getGuiFactory().createPasswordDialog(
          parent, getMessage(10260000), CertificateMessages.getMessage(10260007));
      errDlg.setVisible(true);
      return false;
    }
    
    String today = new SimpleDateFormat("yyyy-MM-dd").format(SecSignerVersion.buildDate);
    // The baseline is the date of the loaded stack if one was loaded, otherwise the build date.
    if (null != stackDate) {
      today = new SimpleDateFormat("yyyy-MM-dd").format(stackDate);
    }
    String stem = EnvPathUtils.stripExtension(name);
    String date =  stem.substring("SecSigner-TrustedCerts-".length());
      
    // An equal date counts as not newer, and this case also sets noNewerStack so the server is not
    // asked again.
    if (today.compareTo(date) >= 0) {
      noNewerStack = true;
      Logger.logInfo("There is no more recent certificate stack available from WelroRen's web site.");
      MessageDialog okDlg = getGuiFactory().createPasswordDialog(
          parent, getMessage(10260000), CertificateMessages.getMessage(10260002));
      okDlg.setVisible(true);
      return false;
    }

    String surl2 = getSettings().getCertStackDownloadUrl();
    byte[] data;
    try {
      DocumentContent resp = HttpClient.httpGet(surl2, nativeVm, getSessionCache(), getMinVersion(), getMaxVersion(), redir);
      data = null == resp ? null : resp.getContent();
      if (null == data) {
        throw new IOException("No certificate stack data has been received.");
      }
      Logger.logInfo("Signed certificate stack with " + data.length + " bytes has been read from WelroRen's webserver.");
    } catch (Exception ex) {
      Logger.logError("Could not read signed certificate stack from " + surl2 + ": " + ex);
      String msg = null == ex.getMessage() ? "" + ex : ex.getMessage();
      MessageDialog errDlg = getGuiFactory().createPasswordDialog(
          parent, getMessage(10260000), CertificateMessages.formatMessage(10260003, new String[] {surl2, msg}));
      errDlg.setVisible(true);
      return false;
    }
    
    // The flag is set before writing, so even a failed write prevents another download in this
    // session.
    noNewerStack = true; //Do not try to download again after reload.
    try {
      String dir = getConfigDir();
      if (null == dir) {
        throw new IOException("No config dir given.");
      }
      File conf = new File(dir);
      if (!conf.exists() || !conf.isDirectory()) {
        throw new IOException("Config dir " + dir  +" is not a directory.");
      }
      // The server-given name becomes the file name in the config dir.
      File pkcsFile = new File(conf, name);
      FileUtils.writeFile(pkcsFile, data);
      // Reloading rescans the whole config dir with error dialogs on, which also deletes the stack
      // that the new file supersedes.
      reloadCertStack(true);
      if (getSettings().isCertStackDownloadAcknowledge()) {
        MessageDialog okDlg = getGuiFactory().createPasswordDialog(
            parent, getMessage(10260000), CertificateMessages.formatMessage(10260004, pkcsFile.getAbsolutePath()));
        okDlg.setVisible(true);
      }
      return true;
    } catch (Exception ex) {
      Logger.logError("Could not write signed certificate stack to config dir: " + ex);
      String msg = null == ex.getMessage() ? "" + ex : ex.getMessage();
      MessageDialog errDlg = getGuiFactory().createPasswordDialog(
          parent, getMessage(10260000), CertificateMessages.formatMessage(10260005, msg));
      errDlg.setVisible(true);
      return false;
    }
  }
  
  /**
   * Looks for a more recent algorithm catalog and downloads it if necessary.
   * This method spawns a new thread in which the download occurs.
   */
  public void downloadUpdates() {
    // The local catalog is loaded synchronously first so catalogDate already holds the baseline
    // when the download thread compares against it.
    loadAlgorithmCatalog();
    if (getSettings().isAlgoCatDownloadEnabled()) {
      catalogThread = new Thread(() -> {
        downloadAlgorithmCatalog();
        // The thread clears the field itself when it ends, so dispose only waits for a download
        // that is still running.
        catalogThread = null;
      });
      catalogThread.start();
    }
  }
  
  /**
   * Looks for a more recent algorithm catalog and downloads it if necessary.
   */
  private final void downloadAlgorithmCatalog() {
    // Follows the same name, compare and fetch steps as downloadCertStack, but runs on the
    // background thread and only logs, with no dialogs.
    boolean nativeVm = getSettings().isUseJdkUrlConnection();
    boolean redir = false;
    String surl = getSettings().getAlgoCatDownloadName();
    String name = "";
    try {
      DocumentContent resp = HttpClient.httpGet(surl, nativeVm, getSessionCache(), getMinVersion(), getMaxVersion(), redir);
      name = null == resp ? null : resp.getName();
      if (null == name) {
        Logger.logWarning("No algorithm catalog name has been received from " + surl);
        return;
      }
    } catch (Exception ex) {
      Logger.logError("Could not read algorithm catalog name from " + surl + ": " + ex);
      return;
    }
    
    if (!name.startsWith("WelroRen-AlgoCat-") || !name.toLowerCase().endsWith(".pkcs7")) {
      Logger.logError("Certificate stack name '" + name + "' does not start with '" + "WelroRen-AlgoCat-" + "' and/or does not end with '.pkcs7'.");
      return;
    }
    
    String today = new SimpleDateFormat("yyyy-MM-dd").format(SecSignerVersion.buildDate);
    if (null != catalogDate) {
      // The newest local catalog date is the baseline when one exists, otherwise the build date.
      today = catalogDate;
    }
    String stem = EnvPathUtils.stripExtension(name);
    String date =  stem.substring("WelroRen-AlgoCat-".length());
      
    // An equal date counts as not newer, so nothing is downloaded.
    if (today.compareTo(date) >= 0) {
      Logger.logInfo("There is no more recent algorithm catalog available from WelroRen's web site.");
      return;
    }

    String surl2 = getSettings().getAlgoCatDownloadUrl();
    byte[] data;
    try {
      DocumentContent resp = HttpClient.httpGet(surl2, nativeVm, getSessionCache(), getMinVersion(), getMaxVersion(), redir);
      data = null == resp ? null : resp.getContent();
      if (null == data) {
        Logger.logError("No algorithm catalog data have been received.");
      } else {
        Logger.logInfo("Signed algorithm catalog with " + data.length + " bytes has been read from WelroRen's webserver.");
      }
    } catch (Exception ex) {
      Logger.logError("Could not read signed algorithm catalog from " + surl2 + ": " + ex);
      Logger.logException(ex);
      return;
    }
    
    try {
      String dir = getConfigDir();
      if (null == dir) {
        Logger.logError("Could not store the downloaded algorithm catalog since no config dir is set.");
      }
      File conf = new File(dir);
      if (!conf.exists() || !conf.isDirectory()) {
        Logger.logError("Could not store the downloaded algorithm catalog since the config dir " + dir  +" is not a directory.");
      }
      File catalogFile = new File(conf, name);
      FileUtils.writeFile(catalogFile, data);
      // Rescanning after the write picks up the new file and deletes the older catalogs.
      loadAlgorithmCatalog();
    } catch (Exception ex) {
      Logger.logError("Could not write signed algorithm catalog to config dir: " + ex);
      Logger.logException(ex);
    }
  }
  
  public static SecSignerConstants.ConfigSet getConfigSelection() {
    File selector = new File(AbstractSecSigner.getWelroRenHome(), "SecSignerUseConfigB");
    // Without the marker file the selection is CONFIG_A.
    if (!selector.exists()) {
      return SecSignerConstants.ConfigSet.CONFIG_A;
    }
    try {
      FileInputStream in = new FileInputStream(selector);
      int b = in.read();
      in.close();
      // Only the first byte counts: 'C' gives CONFIG_C, and any other byte gives CONFIG_B,
      // including an empty file, where read returns -1.
      return b == 'C' ? SecSignerConstants.ConfigSet.CONFIG_C : SecSignerConstants.ConfigSet.CONFIG_B;
    } catch (Exception ex) {
      Logger.logError("Could not read the content of " + selector.getAbsolutePath() + ": " + ex.getMessage() +
          ". Therefore assuming that config B was selected.");
    }
    return SecSignerConstants.ConfigSet.CONFIG_B;
  }
  
  public static void setConfigSelection(SecSignerConstants.ConfigSet configSet) throws IOException, FileNotFoundException {
    File selector = new File(AbstractSecSigner.getWelroRenHome(), "SecSignerUseConfigB");
    // Writes the form getConfigSelection reads: CONFIG_A removes the file, while CONFIG_B and
    // CONFIG_C write one byte to the same file.
    switch (configSet) {
    case CONFIG_A:
      selector.delete();
      break;
    case CONFIG_B:
      FileOutputStream out = new FileOutputStream(selector);
      out.write('B');
      out.close();
      break;
    case CONFIG_C:
      out = new FileOutputStream(selector);
      out.write('C');
      out.close();
      break;
    default:
      throw new IOException("Illegal SecSigner config selection: " + configSet);
    }
  }
  
  public static final String getVendorName() {
    // Returns the hex encoding of the build checksum.
    return HexUtil.toHex(SecSignerVersion.checksum);
  }
  
  public static final String getVersionString() {
    return "WelroRen SecSigner " + SecSignerVersion.getVersion();
  }
  
  public static final String getBuildDate() {
    // Uses the same year-month-day format as the file-name date comparisons above.
    return new SimpleDateFormat("yyyy-MM-dd").format(SecSignerVersion.buildDate);
  }
  
  @Override
  public void showMessage(final String msg) {
    // The dialog is created on the calling thread and shown later on the Swing event thread; the
    // field keeps it so onDone can hide it.
    infoWindow = getGuiFactory().createDefaultPasswordDialog(getWindow(), msg);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        infoWindow.setVisible(true);
      }
    });
  }
  
  @Override
  public void onDone() {
    // onDone hides the dialog from the latest showMessage call, so showMessage must have run
    // first.
    infoWindow.setVisible(false);
  }
  
  /**
   * Pairs a stack's signing time, or the parse time when none was given, with the content bytes
   * taken from the signed container.
   */
  private class CertStack {
    java.util.Date date;
    byte[] data;
    
    CertStack(java.util.Date aDate, byte[] aData) {
      date = aDate;
      data = aData;
    }
    
    final java.util.Date getDate() {
      return date;
    }
    
    final byte[] getData() {
      return data;
    }
  }

  @Override
  public byte[] signWithAuthenticationKey(byte[] aData, byte[] aCert, HashAlgorithm aDigest,
      boolean aContainsHash, boolean aPSS) throws ServiceException {
    // aData and the PSS flag are passed to engine, which signs with the authentication key.
    return engine.signWithAuthKey(aData, aPSS);
  }

  @Override
  public X509Cert[] listSignatures() throws TokenException {
    // The list always has exactly one entry, the authentication certificate.
    return new X509Cert[] {engine.getAuthCert()};
  }

  @Override
  public boolean hasEcKey() throws TokenException {
    // True when the authentication certificate carries an EC public key.
    return null != engine.getAuthCert().getEcPublicKey();
  }
  

  /**
   * Hides and releases the application window, closing the signer's dialogs.
   */
  public void closeAll() {
    Window w = getWindow();
    if (null != w) {
      // The window is hidden before it is disposed; the field still refers to it afterwards.
      w.setVisible(false);
      w.dispose();
    }
  }

  /**
   * Drops the sign units and stops a running search, so that the next search starts afresh.
   */
  public void resetStatus() {
    // Only the sign units of engine are reset; the window and the certificate stack stay as they
    // are.
    engine.resetSignUnits();
  }
}
