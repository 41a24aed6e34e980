package welroren.secsignersigg;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import welroren.common.GeneralOptions;
import welroren.cryptolib.SoftKey;

/**
 *  A factory for signature units to search and configure sign units.
 */
public abstract class SignUnitFactoryBase extends SmartCardUnitFactory
                                   implements SignerContext {

  /** The JAR of the SecSignerServer. */
  private ResourceJar serverJar;
  /** An optional second resource JAR. */
  private ResourceJar resourceJar;

  private GeneralOptions options;

  /** The sign units found by the running search or null. */
  private LinkedList<SignUnit> signUnits;

  private ConnectorClient connectorClient;


  /**
   *  Creates a signature unit factory with the given parameters. At the end the smart card driver is loaded.
   * @param options Viewer setup info that is needed by this factory.
   * @param connector a reference for the connector that provides the signature certificate lookup.
   * @param newPin passed on when the driver is loaded
   * @param serverJarPath the path to the server JAR file with signature resources or null
   *
   * @throws SignerException if the SecSigner JAR file is not readable
   */
  protected SignUnitFactoryBase(GeneralOptions  options,
                            SignUnitCallback   connector,
                            boolean           newPin,
                            String            serverJarPath)
                     throws SignerException {
    // The connector is handed to the base factory; the driver is loaded last, so the resource JARs
    // below are already registered when it runs.
    super(connector);

    // This is stored first because loadServerJar below reads the language and region from the
    // field.
    this.options = options;
    // Without a server JAR path no resource JAR is loaded at all, so getDriverBytes and
    // readDriverFromJar return null and the second resource JAR is never read.
    if (null != serverJarPath) {
      byte[] serverJar;
      try {
        // A read failure of any kind becomes a SignerException, so the factory is never left half
        // built with a missing server JAR.
        serverJar = FileUtil.readFileBytes(serverJarPath);
        Logger.logInfo("Loaded the server's JAR file as resource JAR from the working directory.");
      } catch (Exception e) {
        Logger.logException(e);
        throw new SignerException(false, "Could not load SecSignerServer's JAR: " +
                                         e.getMessage());
      }
      try {
        // A server JAR that cannot be parsed ends the constructor with a SignerException, as a
        // failed read does.
        ResourceJar resJar = new ResourceJar(serverJar);
        // Sets the server JAR first, so the OID setup and later driver lookups see it; an OID
        // failure is only logged.
        loadServerJar(resJar);
        // Character widths from the server JAR are registered before those of the optional second
        // JAR.
        CharWidths.registerResourceJar(resJar);
        // Loads an optional second resource JAR.
        String resourceJarName = options.getResourceJarName();
        // The second resource JAR is only looked at when a server JAR path was given.
        if (null != resourceJarName) {
          ResourceJar myResourceJar = new ResourceJar(resourceJarName);
          this.setResourceJar(myResourceJar);
          CharWidths.registerResourceJar(myResourceJar);
        }
      } catch (IOException e) {
        Logger.logException(e);
        throw new SignerException(false, "Could not parse the content of the SecPKI server JAR: " +
                                         e.getMessage());
      }
    }

    // Runs after both JARs are set, since driver bytes come from the server JAR.
    loadDriver(newPin);
  }


  /**
   *  Returns all sign units of the configured card readers and, if enabled, of the configured soft certificates.
   *
   * @param options Viewer setup info that is needed by this factory.
   * @param cardSearch the state of the smart card search
   * @param cardName the name of the first card reader, if none is configured
   * @param searchAnyReader true to search without a card reader, if no first card reader is known
   * @param softCert true if soft certificates are used and failing card readers are tolerated
   * @param retryDelay the retry delay
   * @param retryCount the retry count
   * @param revocationCheck passed on to the sign units
   * @param pseudonyms passed on to the sign units
   * @param warnOnOffline passed on to the sign units
   * @param doSeal passed on to the sign units
   * @param noNonqualified passed on to the sign units
   * @param nonrepudiation passed on to the card sign units
   * @param sigProgressListener passed on to the card sign units
   * @param kvStore passed on to the card sign units
   * @param signNotifier passed on to the card sign units
   * @param cardCallbacks the callbacks for the card reader slots or null
   * @param cardListener a listener for changes of the sign units or null
   * @param removalListener a listener for inserted cards
   * @param caChecker passed on to the sign units
   * @param tlsSessionCache passed on to the card sign units
   * @return the array of all sign units available
   * @throws SignerException if a card reader fails and soft certificates are not used
   */
  public SignUnit[] getSignUnits(GeneralOptions     options,
                                 CardSearchState    cardSearch,
                                 String             cardName,
                                 boolean            searchAnyReader,
                                 boolean            softCert,
                                 int                retryDelay,
                                 int                retryCount,
                                 boolean            revocationCheck,
                                 boolean            pseudonyms,
                                 boolean            warnOnOffline,
                                 boolean            doSeal,
                                 boolean            noNonqualified,
                                 boolean            nonrepudiation,
                                 SignatureFactory   sigProgressListener,
                                 KeyValueStore      kvStore,
                                 SigningNotifier    signNotifier,
                                 CardReaderCallbacks cardCallbacks,
                                 SignUnitChangeListener         cardListener,
                                 SmartCardInsertionCertListener removalListener,
                                 CaLoader           caChecker,
                                 TlsSessionCacheHolder tlsSessionCache)
                          throws SignerException {
    // count is both the card reader index and, after the readers run out, the slot number given to
    // the soft certificates, so soft units continue the numbering; e.g. 2 readers give soft units
    // the slots 2, 3, ...
    int count = 0;
    // A fresh list marks a running search; cancelSearch sets it to null, which the loop below
    // detects.
    signUnits = new LinkedList<>();
    // Ends only through the return in the first branch or an exception; each reader, failed or
    // not, advances count.
    while (true) {
      // Readers come from the options argument, not from the options the factory was built with.
      String readerName = options.getCardReader(count);
      // The fallback name is used only for index 0, so a configured first reader always wins over
      // cardName.
      if (null == readerName && 0 == count)
        readerName = cardName;

      // Screen all smart card readers with ending numbers that are defined in the property file.
      // Without a first card reader the search may still run once without one.
      if (null == readerName && (0 != count || !searchAnyReader)) {
        // At this point count equals the number of readers found, so the message reports it.
        String msg = "No entry \"" + GeneralOptions.getCardReaderPropName(count) +
                            "\" in property file. " + count + " smart card readers configured.";
        // No reader at all is worth a warning; the normal end of a nonempty list is only traced.
        if (count == 0)
          Logger.logWarning(msg);
        else
          Logger.logTrace(msg);

        // softCount indexes the key files, while count keeps rising as the slot number. For
        // example, 2 readers and 2 key files give soft units the slots 2 and 3.
        int softCount = 0;
        // Soft certificates are read by index until the first missing key file name; a unit that
        // fails to initialise is logged and skipped but still uses up its index.
        while (softCert) {
          String keyName = options.getSoftCertKeyFilename(softCount);
          if (null == keyName)
            break;
          // Initialize the SignUnit for the soft  card from the setup settings.
          try {
            // The label is the key file's name without its directory.
            String label = new File(keyName).getName();
            Logger.logInfo("Initialising soft cert signature unit " + softCount + "/" + count + " with label " + label);
            String keyPW = options.getSoftCertKeyPassword(softCount);
            // count is passed both as the slot and as the reader id, so the two are equal for soft
            // units.
            SignUnit signUnit = new SoftSignUnit2(
                                             options.getSoftCertCertFilename(softCount),
                                             keyName,
                                             keyPW,
                                             warnOnOffline,
                                             doSeal,
                                             noNonqualified,
                                             count,
                                             count,
                                             label,
                                             getSettings(),
                                             this);
            Logger.logInfo("Soft cert signature unit " + softCount + "/" + count + " ok.");
            signUnits.add(signUnit);
          } catch (Exception ex) {
            Logger.logException(ex);
            Logger.logError("Could not initialise soft cert signature unit " + softCount + "/" + count + ": " + ex);
          }
          softCount++;
          count++;
        }
        // The list is dropped after copying so a later cancelSearch finds no running search.
        SignUnit[] nullTerminatedArr = signUnits.toArray(new SignUnit[0]);
        signUnits = null;
        return nullTerminatedArr;
      } else {
        // Creates a SignUnit for the given smart card reader.
        SignerStatusCallback cardHandle = null;
        // Without callbacks each reader gets a null card handle.
        if (null != cardCallbacks)
          cardHandle = cardCallbacks.getCardHandle(count);
        try {
          // The reader name is passed twice, once as the reader and once as the unit's label.
          SignUnit signUnit = new SoftSignUnit2(cardSearch,
                                               readerName,
                                               count,
                                               (long) count,
                                               readerName,
                                               cardReaderDriver,
                                               softCert,
                                               retryDelay,
                                               retryCount,
                                               revocationCheck,
                                               pseudonyms,
                                               getSettings(),
                                               warnOnOffline,
                                               doSeal,
                                               noNonqualified,
                                               nonrepudiation,
                                               sigProgressListener,
                                               kvStore,
                                               signNotifier,
                                               this,
                                               cardHandle,
                                               cardCallbacks,
                                               callbackListeners(cardCallbacks, cardListener, count),
                                               removalListener,
                                               caChecker,
                                               tlsSessionCache);
          // cancelSearch may have cleared the list while this unit was built; the unit is then not
          // kept and the whole call fails.
          if (null == signUnits)
            throw new SignerException(false, "getSignUnits interrupted, because the search was canceled.");
          signUnits.add(signUnit);

          // The search starts only after the unit is in the list, so cancelSearch can reach it.
          signUnit.initCardReader();
        } catch (SignerException ex) {
          // Only SignerException is caught here; any other exception leaves the call at once.
          Logger.logException(ex);
          String msg = "Could not initialise card reader " + count + ": " + ex;
          Logger.logWarning(msg);
          // With soft certificates a failing reader is only recorded and the loop goes on;
          // otherwise the first failure ends the whole call.
          if (softCert)
            setDriverDirectory(msg);
          else
            throw ex;
        }
        count++;
      }
    }
  }

  /**
   *  Returns the sign unit of the first suitable card at the gematik connector.
   * @param cardSearch the state of the smart card search or null
   * @param searchCardName the name of the preferred card or null
   * @param connectorConfig a configuration check object for Konnektor initialisation
   * @param softCert true if errors at the connector are tolerated
   * @param retryDelay the retry delay
   * @param retryCount the retry count
   * @param revocationCheck passed on to the sign unit
   * @param pseudonyms passed on to the sign unit
   * @param warnOnOffline passed on to the sign unit
   * @param doSeal passed on to the sign unit
   * @param noNonqualified passed on to the sign unit
   * @param nonrepudiation passed on to the sign unit
   * @param sigProgressListener passed on to the sign unit
   * @param kvStore passed on to the sign unit
   * @param signNotifier passed on to the sign unit
   * @param cardCallbacks the callbacks for the card reader slots or null
   * @param cardListener a listener for changes of the sign unit or null
   * @param removalListener a listener for inserted cards
   * @param caChecker passed on to the sign unit
   * @return the array of all sign units available
   * @throws SignerException if the connector is not active or fails and errors are not tolerated
   */
  public SignUnit[] getConnectorSignUnits(CardSearchState   cardSearch,
                                          String            searchCardName,
                                          ConnectorConfig   connectorConfig,
                                          boolean           softCert,
                                          int               retryDelay,
                                          int               retryCount,
                                          boolean           revocationCheck,
                                          boolean           pseudonyms,
                                          boolean           warnOnOffline,
                                          boolean           doSeal,
                                          boolean           noNonqualified,
                                          boolean           nonrepudiation,
                                          SignatureFactory  sigProgressListener,
                                          KeyValueStore     kvStore,
                                          SigningNotifier   signNotifier,
                                          CardReaderCallbacks cardCallbacks,
                                          SignUnitChangeListener cardListener,
                                          SmartCardInsertionCertListener removalListener,
                                          CaLoader          caChecker)
                          throws SignerException {
    // Marks a running connector search; cancelSearch clears it.
    signUnits = new LinkedList<>();

    // An absent config counts as an inactive connector and fails the call.
    boolean useConnector = null != connectorConfig && connectorConfig.isConnectorActive();
    if (!useConnector)
      throw new SignerException(false, "A gematik connector is not active in the configuration dialog.");
    ConnectorSession[] connectorSessions = null;
    Logger.logInfo("Asking the gematik connector about detected smart cards.");
    try {
      // The connector client is created once and kept until resetConnectorClient.
      connectorSessions = getConnectorClient(connectorConfig).getCards();
    } catch (Exception ex) {
      Logger.logException(ex);
      String msg = "Could not query the cards available at the Connector: " + ex;
      Logger.logError(msg);
      // Tolerated errors leave connectorSessions null, so an empty array is returned.
      if (softCert)
        setDriverDirectory(msg);
      else
        throw new SignerException(true, msg);
    }

    if (null != connectorSessions) {
      int count = 0;
      // This stays null until the first card that passes the filter sets it.
      String cardName = null;
      for (ConnectorSession connectorSession : connectorSessions) {
        // Cards whose handle this search state already saw are skipped, so a repeated call only
        // offers new cards.
        if (null != cardSearch && cardSearch.hasSeenReader(connectorSession.getHandle()))
          // We had this one before.
          continue;
        String handle = connectorSession.getHandle();
        Logger.logInfo("Trying the card of \"" + connectorSession.getCardHolderName() +
                              "\" with handle \"" + connectorSession.getHandle() + "\".");
        if (null != cardSearch)
          cardSearch.addSeenReader(connectorSession.getHandle());

        // count never grows here, so the preferred name filter applies to every card until one
        // unit is created; a card that is not the preferred one is still marked as seen.
        if (0 == count) {
          if (null != searchCardName && !searchCardName.equals(handle)) {
            Logger.logInfo("Skipping the card \"" + handle + "\" since it is not the preferred card \"" +
                                                                                searchCardName + "\".");
            continue;
          }
          // With no preferred name, cardName stays null for the unit.
          cardName = searchCardName;
        }
        String actCardName = cardName;

        // Creates a SignUnit for the given smart card reader.
        SignerStatusCallback cardHandle = null;
        // count stays 0 here, so the connector unit always uses slot 0's handle and listeners.
        if (null != cardCallbacks)
          cardHandle = cardCallbacks.getCardHandle(count);
        try {
          SignUnit signUnit = new ConnectorSmartCardUnit(
                                           cardSearch,
                                           connectorSession,
                                           cardName,
                                           count,
                                           actCardName,
                                           cardReaderDriver,
                                           softCert,
                                           retryDelay,
                                           retryCount,
                                           revocationCheck,
                                           pseudonyms,
                                           getSettings(),
                                           warnOnOffline,
                                           doSeal,
                                           noNonqualified,
                                           nonrepudiation,
                                           sigProgressListener,
                                           kvStore,
                                           signNotifier,
                                           this,
                                           cardHandle,
                                           cardCallbacks,
                                           callbackListeners(cardCallbacks, cardListener, count),
                                           removalListener,
                                           caChecker);
          if (null == signUnits)
            throw new SignerException(false, "getSignUnits at Connector interrupted, because the search was canceled.");
          signUnits.add(signUnit);
          // At most one connector unit is created: the first card that passes the filter.
          break;
        } catch (SignerException ex) {
          Logger.logException(ex);
          String msg = "Could not initialise card readers at connector " + count + ": " + ex;
          Logger.logWarning(msg);
          if (softCert) {
            setDriverDirectory(msg);
            // A tolerated failure still ends the loop, so later cards are not tried.
            break;
          }
          // Without softCert the failure propagates, and signUnits is left set for cancelSearch.
          throw ex;
        }
      }
    }

    // An empty array means no usable card was found or errors were tolerated.
    SignUnit[] nullTerminatedArr = signUnits.toArray(new SignUnit[0]);
    // Clearing the list ends the search, so a later cancelSearch finds nothing to cancel.
    signUnits = null;
    return nullTerminatedArr;
  }

  /**
   * Initializes a sign unit with a known soft key.
   *
   * @param key the soft key that is to be used
   * @param password the key password
   * @param cardCallbacks the callbacks for the card reader slots or null
   * @param cardListener a listener for changes of the sign unit or null
   * @param removalListener a listener for inserted cards
   * @param caChecker passed on to the sign unit
   * @return the sign unit for signature creation
   *
   * @throws SignerException if any error occurs
   */
  public SignUnit[] getSoftKeySignUnits(SoftKey key,
                                        String password,
                                        CardReaderCallbacks cardCallbacks,
                                        SignUnitChangeListener cardListener,
                                        SmartCardInsertionCertListener removalListener,
                                        CaLoader caChecker)
                               throws SignerException {
    try {
      // A soft key always takes slot 0 and reader id 0.
      final int count = 0;
      final long readerId = (long) count;
      SignerStatusCallback cardHandle = null;
      if (null != cardCallbacks)
        cardHandle = cardCallbacks.getCardHandle(count);
      // A fresh Random is created for each soft key reader.
      SoftKeyReader cardReader = new SoftKeyReader(key, password, new Random());
      X509Cert       sigCert = cardReader.getSignatureCert();
      // The subject as an RDN string becomes the unit's label.
      String             subjName = sigCert.getSubject().getRdnString();

      SignUnit           sUnit = new SoftSignUnit2(count,
                                    readerId,
                                    subjName,
                                    this,
                                    getSettings(),
                                    cardHandle,
                                    cardCallbacks,
                                    callbackListeners(cardCallbacks, cardListener, count),
                                    removalListener,
                                    caChecker);
      // The card is set after construction; the null connection is passed on unchanged.
      sUnit.onCardReady(cardReader, cardHandle, null);
      // The array always holds exactly this one unit.
      return new SignUnit[] { sUnit };
    } catch (SecSignerException ex) {
      Logger.logException(ex);
      throw new SignerException(false, "Error at soft key init: " + ex.getMessage());
    } catch (PropertyVetoException ex) {
      Logger.logException(ex);
      Logger.logError("Veto at soft key init: " + ex.getMessage());
      throw new SignerException(false, ex.getMessage());
    }
  }

  /**
   * Gets the cards that are available at the Konnektor.
   * @param connectorConfig a configuration check object for Konnektor initialisation
   * @return the available session data or null, if no Konnektor is active
   * @throws java.io.IOException if the Konnektor cannot be queried
   * @throws java.text.ParseException if the answer could not be understood
   * @throws SecSignerException if the Konnektor client fails
   */
  public ConnectorSession[] getConnectorCards(ConnectorConfig connectorConfig)
                                    throws IOException, ParseException, SecSignerException {
    // Returns null instead of throwing when no connector is configured or active.
    if (null != connectorConfig && connectorConfig.isConnectorActive()) {
      // This shares the cached client, so the first config passed in stays in effect.
      return getConnectorClient(connectorConfig).getCards();
    }
    return null;
  }

  private final ConnectorClient getConnectorClient(ConnectorConfig connectorConfig)
                                                          throws IOException, ParseException, SecSignerException {
    // The client is built lazily from the first config passed in; later configs are ignored until
    // resetConnectorClient.
    if (null == connectorClient) {
      // TLS version bounds are read from the options only when the client is first built.
      int minTlsVersion = options.getTlsMinVersionMinor();
      int maxTlsVersion = options.getTlsMaxVersionMinor();
      connectorClient = new ConnectorClient(connectorConfig, getSettings().getSessionCache(), minTlsVersion, maxTlsVersion);
    }
    return connectorClient;
  }

  public void resetConnectorClient() {
    // The next connector call builds a new client from the config it passes.
    connectorClient = null;
  }

  /**
   *  Returns the set of listeners for the given card reader.
   * @param cardCallbacks the callbacks or null
   * @param cardListener the explicit listener or null
   * @param count the index of the smart card reader
   * @return the not null mixed set of listeners
   */
  private static SignUnitChangeListener[] callbackListeners(CardReaderCallbacks cardCallbacks,
                                                            SignUnitChangeListener cardListener,
                                                            int count) {
    List<SignUnitChangeListener> listeners = new LinkedList<>();
    // A null explicit listener is simply left out.
    if (null != cardListener)
      listeners.add(cardListener);
    if (null != cardCallbacks) {
      // The returned handle is not used here.
      cardCallbacks.getCardHandle(count);
      SignUnitChangeListener lh = cardCallbacks.getCardListener(count);
      if (null != lh)
        listeners.add(lh);
    }
    // Explicit listener first, then the slot listener; the array is empty when neither exists.
    return listeners.toArray(new SignUnitChangeListener[0]);
  }

  /**
   * Units still being built notice the null list in getSignUnits and fail that call.
   */
  public void cancelSearch() {
    Logger.logInfo("Canceling all smart card search threads.");
    // Without a running search this only logs.
    if (null != signUnits) {
      for (SignUnit signUnit : signUnits) {
        Logger.logInfo("Canceling smart card search thread in " + signUnit);
        signUnit.cancelSearch();
      }
      // This null is what a getSignUnits call still building a unit detects.
      signUnits = null;
    }
  }

  @Override
  protected String getDriverDirectory() {
    // The options must be set here.
    String driverDir = this.getOptions().getConfigDir();
    if (null == driverDir) {
      // No configuration directory: uses a sub directory of the user directory.
      String userDir = getUserDirectory();
      // Without a configuration directory the driver lives in a sub directory of the user's home.
      driverDir = userDir + File.separator + this.getOptions().getConfigSubDirName();
    } else {
      // Uses the absolute path of the configuration directory.
      File configDir = new File(driverDir);
      // A relative configuration directory is resolved against the working directory.
      String absolutePath = configDir.getAbsolutePath();
      if (null != absolutePath) {
        driverDir = absolutePath;
      }
    }
    return driverDir;
  }


  /**
   *  Returns the directory that contains the actual users files.
   * @return the not null path in the filesystem
   */
  private static String getUserDirectory() {
    String directory = null;
    // On Windows USERPROFILE is preferred; if unset or unreadable, user.home is used.
    if (System.getProperty("os.name").contains("Windows")) {
      try {
        // An unset variable yields null, which falls back to user.home below.
        directory = System.getenv("USERPROFILE");
      } catch (Throwable ex) {
        // Throwable is caught so that a denied environment access also falls back.
        Logger.logWarning("Cannot query USERPROFILE: " + ex.getMessage());
      }
    }
    return null != directory ? directory : System.getProperty("user.home");
  }

  /**
   *  Sets the server JAR and initialises the OIDs with the configured language and region.
   * @param serverJar the server JAR
   */
  protected void loadServerJar(ResourceJar serverJar) {
    // The field is set before the OID setup, so the resolver and later driver lookups see it.
    this.serverJar = serverJar;

    String lang = options.getLanguage();
    String country = options.getRegion();
    try {
      // Constructed only for its side effect of setting up the OIDs; failure is logged and loading
      // goes on.
      new OidResolver(this.serverJar, lang, country);
    } catch (SecSignerException ex) {
      Logger.logError("Cannot init OIDs: " + ex.getMessage());
      Logger.logException(ex);
    }
  }


  /**
   *  Returns the second resource JAR.
   * @return the second resource JAR or null
   */
  @Override
  public ResourceJar getResources() {
    return this.resourceJar;
  }

  /**
   *  Sets the second resource JAR.
   * @param resourceJar the loaded and fully initialized resource JAR
   */
  public void setResourceJar(ResourceJar resourceJar) {
    this.resourceJar = resourceJar;
  }

  /**
   *  Returns the signer icon from the server JAR.
   * @return the bytes of the icon or null, if no server JAR is loaded
   */
  @Override
  protected byte[] getDriverData() {
    // The entry path is fixed; a JAR without the icon also yields null.
    return null == this.serverJar ? null : this.serverJar.getEntryBytes("welroren/pdf/resources/gfx/signericon.jpg");
  }

  /**
   *  Loads a file from the driver directory of the server JAR.
   *
   * @param driverFile  the name of the file to be read, excluding the directory path
   *
   * @return the bytes of the file or null, if no server JAR is loaded
   */
  @Override
  protected byte[] readDriverFromJar(String driverFile) {
    // The entry is looked up below the driver folder. For example, "a.bin" reads "driver/a.bin".
    return null == this.serverJar ? null : this.serverJar.getEntryBytes("driver/" + driverFile);
  }

  @Override
  public GeneralOptions getOptions() {
    return this.options;
  }

  @Override
  public ComponentFactory getHandler() {
    // This factory supplies no button factory.
    return null;
  }


}
