package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.common.GeneralOptions;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Provides access to a {@link SignUnitLoader} and manages the sign units of the
 * SecSigner server. Smart card and remote sign units are created at
 * initialisation, soft sign units are loaded on demand.
 */
public class SignUnitManager extends SignerApi {

    private RequestContext context;
    private int clearanceMinutes;
    private int clearanceSigCount;
    private boolean decryptPinEnabled;
    private GeneralOptions options;

    /**
     * Creates an instance.
     *
     * @param context the context
     */
    public SignUnitManager(RequestContext context) {
        this.context = context;
        this.options = context.getSettings();
    }

    /**
     * Instantiates the objects needed to initialize all {@link SignUnit}s.
     * @throws SignerException
     */
    public synchronized void initialize(Connection conn) throws SignerException {

        CertificateMessages.setLanguage(this.options.getLanguage());
        String mustVersion = this.options.getJvmVersion();
        String javaVersion = System.getProperty("java.version");
        if (!StringUtil.javaVersionAtLeast(javaVersion, mustVersion)) {
            throw new SignerException(false, "The Java virtual machine you are using is out of date. "
                    + "Version=" + javaVersion + ", required is " + mustVersion);
        }
        this.config = new SignUnitLoader(this.context);
        this.clearanceMinutes = this.options.getSecSignerApiClearanceMinutes();
        this.clearanceSigCount = this.options.getSecSignerApiClearanceSigCount();

        // A limit of zero or less means no signature count limit; only a positive count is checked
        // against the seven-digit display bound.
        if (this.clearanceSigCount > 0) {
            // The reader display holds at most seven digits, so 9999999 is the largest accepted
            // count.
            if (this.clearanceSigCount >= 10000000) {
                throw new SignerException(false, "If the number of signatures shall be limited, then the limit "
                    + "must not be bigger than 9999999, because it has to be displayed at the card reader.");
            }
            String s = "The PIN has to be entered again after " + this.clearanceSigCount +  " signatures (per card reader).";
            if (this.clearanceMinutes > 0) {
                s += " But not later than after " + this.clearanceMinutes + " minutes.";
            }
            Logger.logInfo(s);
        } else {
            if (this.clearanceMinutes > 0) {
                Logger.logInfo("The PIN has to be entered again after "
                    + this.clearanceMinutes + " minutes.");
            }
        }

        this.decryptPinEnabled = this.options.isSecSignerApiEnableDecrypt();
        if (this.decryptPinEnabled) {
            Logger.logInfo("Will ask for the decryption PIN too "
                + "if there is one on an inserted smart card.");
        } else {
            Logger.logInfo("Will not ask for the decryption PIN. If there "
                + "is one on an inserted smart card then the card can only be used for signature, not for decryption.");
        }
        // The loader is stored as config, which is typed more generally, hence the cast; this
        // manager is registered as the change listener so it is told about sign unit changes.
        this.signUnits = ((SignUnitLoader) config).createSignUnits(
                this.options, null, null, false, true, this.clearanceMinutes,
                this.clearanceSigCount, this.decryptPinEnabled /*decryptPinEnabled*/,
                false /*crlDlEnabled*/, false /*ocspEnabled*/,
                true /*autoSelectEnabled*/, true /*certChainValidationEnabled*/,
                true /*certHistoryEnabled*/, null /*remoteServerName*/,
                null /*signingNotifier*/, null /*cardReaderCallbacks*/,
                this /*signUnitChangeListener*/,
                null /*smartCardInsertionCertListener*/, null /*resources*/, conn);
    }

    /**
     * Overwritten to make it public. 
     */
    @Override
    public SignUnit[] getSignUnits() {
        return super.getSignUnits();
    } // getSignUnits

    /**
     * Looks up a sign unit by the given ID. 
     *
     * @param id sign unit ID
     * @return the sign unit having the ID, or <code>null</code> if there is none
     */
    public SignUnit findSignUnitById(int id) {
        
        // Linear search over the current array; with duplicate IDs the first match wins.
        for (SignUnit signUnit : getSignUnits()) {
            if (signUnit.getSignUnitId() == id) {
                return signUnit;
            }
        }
        return null;
    }

    /**
     * Creates a sign unit from a {@link SoftSignUnit}. If the soft sign unit does
     * not have a certificate yet, the certificate of the new sign unit is set.
     * The seal flag of the soft sign unit is taken from the sign certificate.
     *
     * @param ssu the {@link SoftSignUnit} 
     * @param checkSignUnit true, if checkCertificates() should be executed on the newly 
     *   created sign unit
     * @param conn JDBC database connection
     * @return the newly created sign unit
     * @throws SignerException if the sign unit cannot be created or its certificate
     *   cannot be validated
     */
    public synchronized SignUnit loadSoftSignUnit(SoftSignUnit ssu,
       boolean checkSignUnit, Connection conn) throws SignerException {                
      
        // Chain verification is switched off here and done below only when checkSignUnit is set.
        SignUnit softUnit = ((SignUnitLoader) getConfig()).createSoftSignUnit(ssu, false, true,
                true, conn);
        
        if(checkSignUnit) {
            SignUnitCertificateCheckResult[] result2s = softUnit.checkCertificates(false, conn);
            // A null result array is treated like an empty one, so no check fails.
            int nLen = null == result2s ? 0 : result2s.length;
            for (int iCheckResult = 0; iCheckResult < nLen; iCheckResult++) {
                // Any single result of 1 rejects the whole unit, even if other checks pass.
                if (result2s[iCheckResult].getState() == 1) {
                    // The refused unit is closed, so that its clearance thread stops checking it.
                    softUnit.close();
                    throw new SignerException(false, "Certificate cannot be validated.");
                }
            }
        } // if check
        // An existing certificate is never replaced; only a missing one is filled in from the
        // loaded unit.
        if (null == ssu.getCert()) {
            Logger.logTrace("Store certificate corresponding to software key "
                + ssu.getHolder() + " in data base.");
            ssu.setCert(softUnit.getSigningCertBytes());
        }
        // The seal flag is always refreshed from the sign certificate, also for units that already
        // had a certificate.
        boolean isSeal = softUnit.getSigningCert().isSealCertificate();
        ssu.setIsSeal(isSeal);
        return softUnit;
    }

    /**
     * Initialises a soft sign unit. If the initialization of the sign unit does
     * not succeed, then it is deactivated in the database.
     * @param softSignUnit the sign unit loaded from the database
     * @param conn JDBC database connection
     * @return the newly initialised sign unit
     * @throws SignerException if the initialization does not succeed, the usual exception type
     *   reported by {@link SignUnitManager#loadSoftSignUnit}.
     */
    public SignUnit initialiseSoftSignUnit(SoftSignUnit softSignUnit, Connection conn)
      throws SignerException {
        // the sign unit gets a random ID, the database ID is kept separately
        Long dbId = softSignUnit.getId();
        // The random ID is set before loading so log lines and the in-memory unit use it, while
        // the database ID survives in softSignUnitId for the deactivation below.
        softSignUnit.setId(RequestContext.getRandom().nextLong());
        softSignUnit.setSoftSignUnitId(dbId);
        boolean id_validateChain = this.context.getSettings().isSecSignerApiValidateCertChain();
        SignUnit softSignUnitResult;
        try {
            softSignUnitResult = this.context.getSignUnitManager().
                loadSoftSignUnit(softSignUnit, id_validateChain, conn);
        } catch (SignerException e) {
            Logger.logException(e);
            Logger.logError("Could not initialise soft cert signature sign unit "
                + dbId + ": " + e);
            Logger.logWarning("Updating sign unit's status to be 'not active'");
            // Only the database ID goes into the where object and only active=false into the set
            // object, so just that one row's flag changes.
            SoftSignUnit suWhere = new SoftSignUnit();
            suWhere.setId(dbId);
            SoftSignUnit suSet = new SoftSignUnit();
            suSet.setActive(Boolean.FALSE);
            SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(this.context, null);
            // A failing status update is logged but swallowed, so the caller still gets the
            // original load exception.
            try {
                softSignUnitDao.update(suSet, suWhere, conn);
            } catch (Exception e1) {
                Logger.logException(e1);
                Logger.logWarning("Cannot update faulty SoftSignUnit "
                    + softSignUnit.getId() + ": " + e);
            }
            throw e;
        }
        return softSignUnitResult;
    }

    /**
     * Upload key file and start the corresponding sign unit.
     *
     * @param key key file data as a byte array
     * @param pwd password to read in the key file
     * @param conn JDBC database connection
     * @return the user uploaded softSignUnit
     * @throws SignerException if the sign unit cannot be created
     */
    public SignUnit uploadSoftSignUnit(byte[] key, String pwd, Connection conn)
      throws SignerException {

        SoftSignUnit newSoftSignUnit = new SoftSignUnit();
        // The ID is one past getMaxAmount(), e.g. 41 when that returns 40.
        newSoftSignUnit.setId(this.getMaxAmount() + 1L);
        newSoftSignUnit.setKey(key);
        newSoftSignUnit.setActive(true);
        newSoftSignUnit.setCertValidNotBefore(new Date());
        newSoftSignUnit.setHolder("temporary soft sign unit uploaded by user");
        boolean isEncr = false;
        // The password is stored as not master-encrypted, so loading reads it as a plain password.
        newSoftSignUnit.setEncrPasswordMaster(pwd, isEncr);
        // Certificates are not checked for uploaded units, since checkSignUnit is false.
        SignUnit softSignUnit = loadSoftSignUnit(newSoftSignUnit, false, conn);
        return softSignUnit;
    } // uploadSoftSignUnit

    public SignUnit selectSoftSignUnit(Long userId, Long userGroupId, Long orgId,
                                       Boolean seal, Long requestedSignUnitId, Connection conn)
            throws SignerException {
        // In single-unit mode no soft unit is chosen and null is returned.
        if (!isSingleUnit()) {
            String sealString = seal == null
                    ? "Don't care if the sign unit contains a seal."
                    : "The sign unit must " + (seal ? "" : "not ") + "contain a seal.";
            SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(this.context, null);
            List<SoftSignUnit> softSignUnits = null;
            if (requestedSignUnitId != null) {
                // An explicitly requested unit is only allowed for seal requests; a null or false
                // seal is rejected.
                if (seal == null || !seal) {
                    throw new SignerException(false, "The sign unit ID " + requestedSignUnitId
                            + " is not allowed to be used for this signature request.");
                }
                try {
                    softSignUnits = new ArrayList<>();
                    softSignUnits.add(softSignUnitDao.findById(requestedSignUnitId, conn));
                } catch (SQLException | SecSignerException e) {
                    throw new SignerException(false, "Could not read the SoftSignUnit with ID "
                            + requestedSignUnitId + " from the database: " + e.getMessage());
                }
            }
            else {
                try {
                    softSignUnits = softSignUnitDao.findSoftSignUnits(true, userId,
                            userGroupId, orgId, true, true, seal, conn);
                } catch (Exception e) {
                    Logger.logException(e);
                    throw new SignerException(false, "Could not read the matching SofSignUnits "
                            + "for userId " + userId + " and user group ID " + userGroupId 
                            + " from the database: " + e.getMessage());
                }
            }
            // the first matching soft sign unit is used
            SoftSignUnit softSignUnit = softSignUnits == null || softSignUnits.isEmpty()
                    ? null : softSignUnits.get(0);
            // Null is returned when nothing matches; the caller then has no soft unit for the
            // request.
            SignUnit signUnit = null;
            if (null != softSignUnit) {
                Logger.logVerbose("The soft sign unit with ID " + softSignUnit.getId()
                    + " will be activated to fulfil this request. Smart card sign units (if available) may be used too.");
                signUnit = initialiseSoftSignUnit(softSignUnit, conn);
            }
            else {
                Logger.logWarning("No soft sign unit can be used by the required userId " + userId +
                        " of this signature request with the condition: " + sealString);
            }
            return signUnit;
        } // isSingleUnit
        return null;
    } // selectSoftSignUnit
} // SignUnitManager
