/*
 * Builds the sign units of the SecSigner server and acts as their smart card unit factory, options
 * source and card access number (CAN) store. The constructor loads the signer logo from a Base64
 * setting, or else from a default in the resource jar. createSignUnits then takes one of two
 * paths. If a remote organisation short name is configured, it creates a single remote unit.
 * Otherwise it reads this server's card readers from the database, falling back to all PC/SC
 * readers when none are configured and that option is on, and builds one card unit per active
 * reader through createCardSignUnit. Soft units are built separately, on request, by
 * createSoftSignUnit, and the loader hands itself to each card unit as CAN store and unit factory.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import welroren.common.GeneralOptions;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.CardReader;
import welroren.secpki.bo.CardReaderType;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Creates the sign units used by the {@link SignUnitManager}: a remote sign unit,
 * smart card sign units for the configured card readers and soft sign units
 * from {@link SoftSignUnit}s of the database.
 */

public class SignUnitLoader extends SmartCardUnitFactory implements KeyValueStore {
    /**
     * Settings taken from the context. Every method reads this field rather than any options
     * argument, including the remote alias, reader fallback, driver directory and CAN lookup;
     * getOptions returns it.
     */
    private ServerConfig generalOptions;
    private RequestContext context;
    /**
     * Logo bytes: the decoded configured value, else the jar default, or null when neither is
     * available.
     */
    private byte[] signerLogo;

    /**
     * Creates an instance.
     */
    public SignUnitLoader(RequestContext context) {
        super(null);
        this.generalOptions = context.getSettings();
        this.context = context;
        String sigannotLogo = generalOptions.getFileSignaturePdfLogo(-1);
        if (sigannotLogo != null) {
            try {
                // A decoding failure is only logged, so construction continues with signerLogo
                // still null and the jar default is tried next.
                signerLogo = Base64Codec.decode(sigannotLogo);
            } catch (Exception ex) {
                Logger.logExceptionWithMessage(ex, "Cannot read in pdf signature annotations signer logo: " + ex.getMessage());
            }
        }
        // Without a resource jar, no default logo is read and CharWidths gets no jar.
        ResourceJar resourceJar = context.getResourceJar();
        if (null != resourceJar) {
            // The configured logo wins; the jar entry is read only when decoding gave nothing.
            if (null == signerLogo)
                signerLogo = resourceJar.getEntryBytes("welroren/pdf/resources/gfx/signericon.jpg");
            CharWidths.setResourceJar(resourceJar);
        }
    }

    @Override
    public String[] getReaderNames() throws SecSignerException, SignerException {
        // The driver is loaded before the superclass lists the readers.
        loadDriver(true);
        return super.getReaderNames();
    }

    @Override
    protected byte[] readDriverFromJar(String name) {
        // Driver names resolve under smartcardConfig/ in the resource jar, so the context must
        // provide a jar here.
        return context.getResourceJar().getEntryBytes("smartcardConfig/" + name);
    }

    @Override
    protected byte[] getDriverData() {
        return signerLogo;
    }

    /**
     * Instantiates the sign units. If signature requests are forwarded to a
     * remote SecPKI server, then a single remote sign unit is created. Otherwise
     * a smart card sign unit is created for each active card reader configured
     * for this server, or for each available PC/SC reader if none is configured
     * and the use of all PC/SC readers is enabled. Soft sign units are loaded on
     * demand only.
     *
     * @return an array of sign units, possibly empty
     */
    public SignUnit[] createSignUnits(GeneralOptions generalOptions,
            CardSearchState cardSearchState, String crlDlPath,
            boolean softSignEnabled, boolean enablePinCache, int clearanceMinutes,
            int clearanceSigCount, boolean decryptPinEnabled,
            boolean crlDlEnabled, boolean ocspEnabled, boolean autoSelectEnabled,
            boolean certChainValidationEnabled, boolean certHistoryEnabled,
            String remoteServerName, SigningNotifier signingNotifier,
            CardReaderCallbacks cardReaderCallbacks, SignUnitChangeListener signUnitChangeListener,
            SmartCardInsertionCertListener smartCardInsertionCertListener, CaLoader resources, Connection conn)
            throws SignerException {
        // Filled either with exactly one remote unit or with zero or more card units, never both.
        List<SignUnit> ret = new ArrayList<>();
        // A non-null short name switches to remote mode, in which no local card readers are read.
        String remoteOrgAlias = this.generalOptions.getRemoteSigOrgShortName();
        if (null != remoteOrgAlias) {
            // Remote mode needs the forwarding licence option and a configured API connector; each
            // missing prerequisite aborts the whole call with a SignerException.
            if (!context.getLicence().isForwardingAllowed()) {
                throw new SignerException(false, "secsignerapi.remotesig.orgshortname is set but the option to forward signature requests to another SecPKI server is missing in the license file.");
            }
            SecPKIApiIntern remoteApiConnector = context.getSecPkiApi();
            if (null == remoteApiConnector) {
                throw new SignerException(false, "If secsignerapi.remotesig.orgshortname is set in the properties then welroren.secappserver.0 and welroren.secappserverport.0 must be set too.");
            }
            Logger.logInfo("All signature requests will be forwarded to the remote SecPKI server at " + remoteApiConnector.getFirstConfiguredSecPkiServer());
            SignatureProcessor su;
            try {
                // Any failure while building the remote unit is rethrown as a SignerException
                // carrying only the cause's message.
                su = new SignatureProcessor(0, "Remote sign unit", ocspEnabled, autoSelectEnabled, certChainValidationEnabled, this, conn);
            } catch (Exception e) {
                throw new SignerException(false, "Could not initialize the remote sign unit: " + e.getMessage());
            }
            ret.add(su);
        }
        else {
            // Local mode: card readers come from the database, filtered by this server's ID.
            CardReaderDao cardReaderDao = new CardReaderDao(this.context, null);
            try {
                CardReader criteriaCr = new CardReader();
                criteriaCr.setSecPkiServerId(Long.valueOf(this.context.getServerId()));
                // The result is copied into a mutable list because PC/SC readers may be appended
                // to it below.
                List<CardReader> cardReaders = new ArrayList<>(cardReaderDao.findByExample(criteriaCr, conn));
                if (cardReaders.isEmpty()) {
                    Logger.logTrace("No card readers configured for this SecPKI server in the data base.");
                    // The PC/SC fallback applies only when the database has no reader for this
                    // server; once any reader is configured, unconfigured PC/SC readers are
                    // ignored.
                    if (this.generalOptions.isUseAllPcscReaders()) {
                        Logger.logInfo("Will use all available PC/SC card readers since no card readers "
                                + "have been configured for this SecPKI server in SecPKIAdmin.");
                        String[] pcscReaderNames = this.getReaderNames();
                        if (null != pcscReaderNames && pcscReaderNames.length > 0) {
                            // Synthetic readers get IDs starting at 1000001, counting up per PC/SC
                            // name. For example, two names yield 1000001 and 1000002.
                            int i = 0;
                            for (String pcscReaderName : pcscReaderNames) {
                                i++;
                                CardReader altCardReader = new CardReader();
                                altCardReader.setId(Long.valueOf(1000000 + i));
                                // Type ID 9 is the one createCardSignUnit labels as "PCSC: <name>"
                                // without a type lookup in the database.
                                altCardReader.setCardReaderTypeId(9L);
                                altCardReader.setPcscReaderName(pcscReaderName);
                                altCardReader.setActive(true);
                                cardReaders.add(altCardReader);
                            }
                        }
                    }
                } // if there are no card readers in the database for this server.
                // The driver is loaded only when at least one reader will be tried.
                if (!cardReaders.isEmpty()) {
                    loadDriver(true);
                    int highestCardReaderId = 0;
                    for (CardReader cardReader : cardReaders) {
                        int currentCardReaderId = cardReader.getId().intValue();
                        highestCardReaderId = Math.max(highestCardReaderId, currentCardReaderId);
                        // An inactive reader is skipped with a trace and produces no unit.
                        if (!cardReader.getActive()) {
                            Logger.logTrace("Skipping smart card unit " + currentCardReaderId
                                    + ", because it was marked inactive in the data base.");
                            continue;
                        }
                        // A failure for one reader is logged and that reader is dropped, so the
                        // remaining readers are still tried.
                        try {
                            SoftCertSignUnit su = createCardSignUnit(cardReader, enablePinCache,
                                    clearanceMinutes, clearanceSigCount,
                                    decryptPinEnabled, crlDlEnabled, ocspEnabled, autoSelectEnabled,
                                    certChainValidationEnabled, signUnitChangeListener,
                                    smartCardInsertionCertListener, conn);
                            Logger.logInfo("Smart card unit " + currentCardReaderId + " started.");
                            ret.add(su);
                        } catch (Exception e) {
                            Logger.logException(e);
                            Logger.logError("Could not initialise smart card unit " + currentCardReaderId + ": " + e);
                        } // catch
                    } // loop over readers
                }
            } catch (Exception e) {
                Logger.logException(e);
                String mess = "Could not get configured card readers "
                        + "from the data base: " + e.getMessage();
                Logger.logError(mess);
            }
            Logger.logTrace("Soft cert signature sign units will be loaded on demand only.");
        }
        // An empty list becomes a zero-length array, never null.
        return ret.toArray(new SignUnit[0]);
    }

    /**
     * Instantiates a {@link SoftCertSignUnit} from a {@link SoftSignUnit}
     * which comes from the database.
     *
     * @param ssu             the soft sign unit from the database
     * @param verifyCertChain whether the certificate chain shall be validated
     * @param useCache        - should persistent caches be used
     * @param autoSelect      - should SignUnit be selected automatically
     * @param conn            - database connection
     * @return the instantiated soft cert signature unit
     * @throws SignerException if the sign unit cannot be instantiated
     */
    protected SignUnit createSoftSignUnit(SoftSignUnit ssu,
                                              boolean verifyCertChain,
                                              boolean useCache,
                                              boolean autoSelect,
                                              Connection conn) throws SignerException {
        // Declared outside the try so that the error message can show it; it is still null when
        // ssu is missing.
        Long id = null;
        try {
            if(null == ssu) {
                throw new Exception("No SoftSignUnit has been provided.");
            }
            id = ssu.getId();
            byte[] key = ssu.getKey();
            byte[] cert = ssu.getCert();
            String subjectCN;
            // Without a certificate a placeholder label is used; the SoftCertSignUnit constructor
            // later relabels the unit with the signing certificate's common name.
            if(null == cert)
                subjectCN = "PKCS#12 not decrypted yet";
            else {
                X509Cert scert = new X509Cert(cert);
                subjectCN = scert.getSubject().getCommonName();    
            }
            String pwd = ssu.getEncrPasswordDecrypted();
            String encrMasterPwd = null;
            String plainPwd = null;
            // Exactly one of the two passwords is non-null: it is the master-encrypted one if the
            // flag is set, otherwise the plain one.
            if (ssu.isEncrMasterPwd()) {
                encrMasterPwd = pwd;
            }
            else {
                plainPwd = pwd;
            }
            String softCertHolder = ssu.getHolder();
            Logger.logInfo("Initialising soft cert signature unit " + id +
                " (database ID " + ssu.getSoftSignUnitId() + ") with label '" + subjectCN + "'.");
            // A null ID or softSignUnitId throws inside the try here, so it is reported as the
            // wrapped SignerException below.
            SoftCertSignUnit softSignUnit = new SoftCertSignUnit(
                    key, cert, encrMasterPwd, plainPwd, softCertHolder, id.longValue(),
                    ssu.getSoftSignUnitId().longValue(),
                    subjectCN, verifyCertChain, useCache, autoSelect, this, conn);
            Logger.logInfo("Soft cert signature unit " + id + " ok.");
            return softSignUnit;
        } catch (Exception ex) {
            Logger.logException(ex);
            String mess = "Could not initialise soft cert signature unit "
                    + id + ": " + ex;
            throw new SignerException(false, mess);
        }
    } // createSoftSignUnit

    /**
     * Instantiates a smart card sign unit from a {@link CardReader}
     * which comes from the database.
     *
     * @param conn - database connection
     * @return the instantiated smart card signature unit
     * @throws SignerException if the card reader type cannot be determined
     */
    public SoftCertSignUnit createCardSignUnit(CardReader cardReader,
            boolean enablePinCache, int clearanceMinutes, int clearanceSigCount,
            boolean enableDecrypt, boolean crlDlEnabled, boolean ocspEnabled,
            boolean autoSelectEnabled,
            boolean certChainValidationEnabled,
            SignUnitChangeListener signUnitChangeListener,
            SmartCardInsertionCertListener smartCardInsertionCertListener,
            Connection conn) throws SignerException {
        // The driver is loaded first, so the method also works when called on its own, outside
        // createSignUnits.
        loadDriver(true);
        String signUnitLabel;
        // PC/SC readers are labelled from their reader name; every other type needs its
        // description from the database.
        if (cardReader.getCardReaderTypeId().intValue() == 9) {
            // PC/SC card reader
            signUnitLabel = "PCSC: " + cardReader.getPcscReaderName();
        }
        else {
            CardReaderType cardReaderType = new CardReaderType();
            cardReaderType.setId(cardReader.getCardReaderTypeId());
            CardReaderTypeDao cardReaderTypeDao = new CardReaderTypeDao(this.context, null);
            List<CardReaderType> types;
            try {
                // Only an SQLException is converted here; the DAO's other exceptions propagate
                // unchanged.
                types = cardReaderTypeDao.findByExample(cardReaderType, conn);
            } catch (SQLException ex) {
                Logger.logException(ex);
                throw new SignerException(false, "Cannot get card reader types from the data base: " + ex.getMessage());
            }
            // The type must exist exactly once and carry a description; each violation throws with
            // the reader and type IDs in the message.
            if (types.isEmpty()) {
                throw new SignerException(false, "Card reader " + cardReader.getId()
                                                 + " has type " + cardReader.getCardReaderTypeId()
                                                 + " which does not exist.");
            }
            if (types.size() != 1) {
                throw new SignerException(false, "Card reader type "
                                                 + cardReader.getCardReaderTypeId() + " exists "
                                                 + types.size() + " times in the data base.");
            }
            String typeString = types.get(0).getDescription();
            if (null == typeString) {
                throw new SignerException(false, "Card reader type " + cardReader.getCardReaderTypeId()
                                                 + " does not have a description.");
            }
            // For example, with port 2, the description "CT-API xyz" becomes "CT-API Port2 xyz",
            // since substring(6) drops the leading "CT-API". A description "Reader" with port 3
            // becomes "Reader COM3".
            if (typeString.startsWith("CT-API")) {
                typeString = "CT-API Port" + cardReader.getPort() + typeString.substring(6);
            }
            else {
                typeString += " COM" + cardReader.getPort();
            }
            signUnitLabel = typeString;
        }
        // The database reader ID, or the synthetic one, serves as both the unit ID and the
        // softSignUnitId of the card unit.
        int currentCardReaderId = cardReader.getId().intValue();
        Logger.logInfo("Initialising smart card unit " + currentCardReaderId + ": " + signUnitLabel);
        String infoString = signUnitLabel;
        // The label is passed as both the info string and the label. The loader itself is passed
        // as the CAN store and as the unit creator, and the single change listener is wrapped into
        // an array.
        return new SoftCertSignUnit(signUnitLabel, currentCardReaderId, currentCardReaderId,
                infoString, cardReaderDriver, enablePinCache, clearanceMinutes, clearanceSigCount,
                enableDecrypt, crlDlEnabled, ocspEnabled, autoSelectEnabled,
                certChainValidationEnabled, true, null,
                this, null, new SignUnitChangeListener[]{signUnitChangeListener},
                smartCardInsertionCertListener, this, conn);
    } // createCardSignUnit

    @Override
    protected String getDriverDirectory() {
        // The driver directory is the configured access pass directory.
        return this.generalOptions.getAccessPassDir();
    }

    @Override
    public GeneralOptions getOptions() {
        return this.generalOptions;
    }

    @Override
    protected void setDriverDirectory(String driverDir) {
        // The message is mailed to the administrator as a SecSignerApi notice; within the minimum
        // interval after the last notice it is only logged.
        this.context.notifyAdministrator("SecSignerApi", driverDir, false);
    }

    @Override
    public String getValue(String key) throws SignerException {
        // A null serial number fails with a NullPointerException, not a SignerException.
        Objects.requireNonNull(key, "Cannot look up a card access number (CAN) "
                                    + "because the given smartcard serial nummber is null.");
        // The CAN is stored Base64-encoded in the properties, keyed by the card's serial number.
        String storedCanBase64 = generalOptions.getStoredCardAccessNumber(key);
        // A card without a stored CAN cannot be used: the lookup throws instead of returning null.
        if (null == storedCanBase64) {
            throw new SignerException(false, "Missing the card access number "
                                             + "(CAN) in the properties file for the smart card "
                                             + "having the number " + key + ". Hence, cannot "
                                             + "use this smartcard.");
        }
        Logger.logVerbose("Will use the card access number (CAN) given in the properties "
                          + "file for this smart card having the number "
                          + key);
        String storedCanBase64String;
        try {
            // The setting's text is decoded from Base64 and the resulting bytes are read back as
            // UTF-8. Malformed input becomes a SignerException that names the card.
            storedCanBase64String = new String(Base64Codec.decode(
                    storedCanBase64.getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.logException(e);
            throw new SignerException(false, "Could not Base64 decode the card access number "
                                             + "(CAN) given in the properties file for this smart card "
                                             + "having the number " + key + ": " + e.getMessage());
        }
        return storedCanBase64String;
    }

    @Override
    public void putValue(String key) {
        // Only logs the reported serial number; nothing is stored or changed.
        Logger.logError("The card access number (CAN) in the properties file for the smart card "
                        + "having the number " + key + " seems to be wrong. Hence, cannot "
                        + "use this smartcard.");
    }
} // class
