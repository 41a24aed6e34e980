/*
 * Client-side access to identity verification and signer lookup on a remote signing service, set
 * up per organisation, account and environment. Every public operation gets a logged-in
 * SignMeApiSession through getSession, forwards the work to it and calls releaseSession in a
 * finally block. Sessions live in the static SESSIONS map under a key built from username, org id
 * and environment, so all instances with the same key share one session, which is refreshed or
 * replaced on each getSession. The verification start flows default the verification type to
 * FT_E_ID when none was set and, unless the created process carries an external key or link,
 * return its state fetched again by process id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SignMeRemoteSigner implements SignMeService {
    protected final Long orgId;
    /**
     * Selects the API host in getApiUrl and is part of the session key; getApiUrl needs it to be
     * non-null.
     */
    protected String environment;
    protected String clientId;
    protected String clientSecret;
    /**
     * Registration values set through setParameters; registerPerson and registerShadowAccount stop
     * with a SecResultException when this is null or empty.
     */
    protected Map<String, Object> parameters;

    protected String username;
    protected String password;

    protected String keyAlias;
    /**
     * May be null or empty at construction; startVerification and startSignerVerification then
     * store FT_E_ID here, which stays for later calls on this instance.
     */
    protected String verificationType;

    /**
     * Cached by buildSessionKey on first use, so later changes to username or environment do not
     * change the key.
     */
    private String sessionKey;
    /**
     * Holds open connections to sign-me so we do not have to logout after 
     * each request.
     * 
     * Sessions are mapped by sessionKey. 
     */
    private static final Map<String, SignMeApiSession> SESSIONS = Collections
            .synchronizedMap(new HashMap<String, SignMeApiSession>());
    
    /**
     * Accepts only strings of exactly 64 characters that StringUtil.isHex accepts; null and, for
     * example, a 63-character value give false before any hex check.
     */
    public static boolean isValidHash64(String hash) {
        if(hash == null) {
            return false;
        }
        
        if(hash.length() != 64) {
            return false;
        }
        
        return StringUtil.isHex(hash);
    }

    public SignMeRemoteSigner(String environment, Long orgId, String account, String pwd,
            String keyAlias, String clientId, String clientSecret, String verificationType)
            throws SecSignerException {
        // The licence check runs before any field is set, so a missing option stops construction
        // entirely.
        if(!RequestContext.getInstance().getLicence().hasLicenceOption()) {
            throw new SecSignerException("Cannot create instance of SignMeRemoteSigner/SignMeIdentityVerifier. " 
                + "Licence option is missing.");
        }
        
        this.orgId = orgId;
        // orgId is final and assigned first, but this check still rejects a null org id with a
        // NullPointerException carrying the message.
        Objects.requireNonNull(orgId, "OrgID is null in sign-me identifier/signer class.");
        this.environment = environment;
        this.username = account;
        this.password = pwd;
        this.keyAlias = keyAlias;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.verificationType = verificationType;
    }
    
    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
    
    public Map<String, Object> getParameters() {
        return this.parameters;
    }
    
    public String getApiUrl() {
        // Any environment containing "cloud-ref" selects the reference host; every other value
        // selects the production host.
        if(this.environment.contains("cloud-ref")) {
            return"https://cloud-ref.sign-me.de/signature/start";
        } else {
            return "https://cloud.sign-me.de/signature/start";
        }
    }
    
    /**
     * Forces a session lookup, which refreshes the cached login or replaces it with a new one, and
     * discards the result.
     */
    public void refreshSession() throws SignMeException, SecResultException {
        try {
            @SuppressWarnings("unused")
            SignMeApiSession session = getSession();
        } finally {
            releaseSession();
        }
    }
    
    /**
     * Build a session key using org id, username and environment. 
     */
    private final String buildSessionKey() {
        if(this.sessionKey == null) {
            // Example: username user1, orgId 7 and environment prod give 'user1@org-7@prod'.
            this.sessionKey = this.username + "@org-" + this.orgId + "@" + this.environment;
        }
        return sessionKey;
    }
    
    /**
     * The synchronized method only guards this instance; the inner lock on SESSIONS makes lookup,
     * refresh and replacement one step across all instances that share a key.
     */
    protected synchronized SignMeApiSession getSession() throws SignMeException, SecResultException {
        synchronized(SESSIONS) {
        SignMeApiSession session = SESSIONS.get(buildSessionKey());
            try {
                // A cached session is reused only when refreshLogin returns true; a false result
                // or a SignMeException from it leads to logout and a fresh login below.
                if(session != null && session.refreshLogin()) {
                    Logger.logTrace("Signme Api session exists for org '" 
                            + session.getAppId() + "' and was refreshed.");
                    return session;
                }
            } catch(SignMeException ex) {
                Logger.logError("Cannot refresh existing sign-me api session: " + ex.getMessage());
            }
            
        // Logout failures on the stale session are logged and ignored, so a new session can still
        // be created.
        try {
            if(session != null) {
                session.logout();
            }
        } catch(SignMeException ex) {
            Logger.logError("Cannot close old sign-me api session: " + ex.getMessage());
        }
        
        Logger.logTrace("Create new Signme Api session for org '" 
                + this.orgId + "'.");
        // Exceptions from createSession reach the caller before anything is stored.
        session = SignMeApiSession.createSession(this.environment, this.clientId, this.clientSecret, 
            this.username, this.password, this.keyAlias, this.orgId);

        // Overwrites any stale entry under the same key, so the next call finds this session.
        SESSIONS.put(buildSessionKey(), session);
        
        return session;
        }
    }
    
    /**
     * Has an empty body, so sessions stay in SESSIONS after each call and later calls reuse them.
     */
    protected synchronized void releaseSession() {
    }
    
    /**
     * Looks up the identity by username first: an existing identity goes through
     * startVerificationIfNeeded, while a new one needs non-empty parameters and gets a new
     * identity verification process.
     */
    public IdentityVerificationProcess registerPerson(String username, String email, CallbackUrls callbacks, Connection connection) 
    		throws SecResultException, SignMeException {
        try {
            SignMeApiSession session = getSession();
            SignMeIdentity identity = session.getIdentity(username);
            if(identity != null) {            
                Logger.logInfo("Found existing person/identity " + identity + ". Check identity state.");
                return startVerificationIfNeeded(session, username, callbacks, connection);
            }
        
            Map<String, Object> parameters = this.getParameters();
            // Checked only for new identities, after the identity lookup, so existing users need
            // no parameters.
            if(parameters == null || parameters.isEmpty()) {
                throw new SecResultException("The person cannot be registered due to missing values.");
            }
            
            Logger.logInfo("Will register person with '"  + username + "' and with values: " + SignMeApiSession.maskSecrets(parameters));
            
            IdentityVerificationProcess verificationProcess = session.createIdentityVerificationProcess(this.verificationType, username, email, parameters, callbacks, connection);
            Logger.logInfo("Created identity verification process '" + verificationProcess.getIdentityVerificationProcessId() + "'.");
            Logger.logInfo("Sign-me user name '" + username + "'.");
            // The process result may be absent, so the signer identity id is logged only when it
            // is present.
            if(verificationProcess.getProcessResult() != null) {
                Logger.logInfo("Signer identity id '" + verificationProcess.getProcessResult().getSignerIdentityId() + "'.");
            } else {
                Logger.logInfo("No signer identity id in identity verification process.");
            }
            
            return verificationProcess;
        } finally {
            releaseSession();
        }
    }
    
    /**
     * Starts a reidentification process for an existing person id on the shared session.
     */
    public IdentityVerificationProcess createVerificationProcess(String personId, CallbackUrls callbacks, Connection connection)
            throws SecResultException, SignMeException {
        try {
            SignMeApiSession session = getSession();
            return startVerification(session, personId, callbacks, connection);
        } finally {
            releaseSession();
        }
    }
    
    private final IdentityVerificationProcess startVerification(SignMeApiSession session, String personId,
            CallbackUrls callbacks, Connection connection)
            throws SecResultException, SignMeException {
        // E.g.  FT_E_ID
        if(StringUtil.isNullOrEmpty(this.verificationType)) {
            Logger.logInfo("Did not find identity verification type in properties. Use default FT_E_ID");
            this.verificationType = "FT_E_ID";
        }
        
        Logger.logInfo("Create identity verification process for user '" + personId + "' with identity verification type '" + this.verificationType);
        IdentityVerificationProcess verificationProcess = session.createReidentificationVerificationProcess(this.verificationType, personId, callbacks, connection);
        
        Logger.logInfo("Identity verification process '" + verificationProcess.getIdentityVerificationProcessId() + "' valid until " + verificationProcess.getUsableEndTimestamp());
        Logger.logInfo("Identity verification process: " + SoapUtils.toMap(verificationProcess, false));

        // A process with an external key or link is returned as created; only otherwise is it
        // fetched again by id to report its current state.
        if(verificationProcess.getExternalProcessKey() != null || verificationProcess.getExternalProcessLink() != null) {
            return verificationProcess;
        }

        return checkVerificationState(session, personId, verificationProcess.getIdentityVerificationProcessId());
    }
    
    /**
     * Unlike registerPerson(), this method uses no login name and creates an
     * identity verification process for a shadow account from the parameters.
     * 
     * @param callbacks
     * @param connection
     * @return the created identity verification process
     * @throws SecResultException
     * @throws SignMeException
     */
    public IdentityVerificationProcess registerShadowAccount(CallbackUrls callbacks, Connection connection) 
            throws SecResultException, SignMeException {
        // Unlike registerPerson, no identity lookup happens, and the verification type is passed
        // as stored, without the FT_E_ID default.
        try {
            SignMeApiSession session = getSession();
        
            Map<String, Object> parameters = this.getParameters();
            if(parameters == null || parameters.isEmpty()) {
                throw new SecResultException("The person cannot be registered due to missing values.");
            }
            
            Logger.logInfo("Will register person and start identity verification process for shadow account and with values: " + SignMeApiSession.maskSecrets(parameters));
            
            IdentityVerificationProcess verificationProcess = session.createShadowIdentityVerificationProcess(this.verificationType, parameters, callbacks, connection);
            Logger.logInfo("Created identity verification process '" + verificationProcess.getIdentityVerificationProcessId() + "'.");
            Logger.logInfo("Sign-me identity id '" + verificationProcess.getIdentityId() + "'.");
            if(verificationProcess.getProcessResult() != null) {
                Logger.logInfo("Signer identity id '" + verificationProcess.getProcessResult().getSignerIdentityId() + "'.");
            } else {
                Logger.logInfo("No signer identity id in identity verification process.");
            }
            
            return verificationProcess;
        } finally {
            releaseSession();
        }
    } 
    
    /**
     * Same flow as createVerificationProcess, but addressed by signer identity id and using
     * createReidentificationProcess.
     */
    public IdentityVerificationProcess createSignerVerification(String signerIdentityId, CallbackUrls callbacks, Connection connection)
            throws SecResultException, SignMeException {
        try {
            SignMeApiSession session = getSession();
            return startSignerVerification(session, signerIdentityId, callbacks, connection);
        } finally {
            releaseSession();
        }
    }
    
    private final IdentityVerificationProcess startSignerVerification(SignMeApiSession session, String signerIdentityId, CallbackUrls callbacks, Connection connection)
            throws SecResultException, SignMeException {
        // E.g.  FT_E_ID
        if(StringUtil.isNullOrEmpty(this.verificationType)) {
            Logger.logInfo("Did not find identity verification type in properties. Use default FT_E_ID");
            this.verificationType = "FT_E_ID";
        }
        
        Logger.logInfo("Create identity verification process for signer idenity id '" + signerIdentityId + "' with identity verification type '" + this.verificationType);
        IdentityVerificationProcess verificationProcess = session.createReidentificationProcess(this.verificationType, signerIdentityId, callbacks, connection);
        
        Logger.logInfo("Identity verification process '" + verificationProcess.getIdentityVerificationProcessId() + "' valid until " + verificationProcess.getUsableEndTimestamp());
        Logger.logInfo("Identity verification process: " + SoapUtils.toMap(verificationProcess, false));

        // Same early return as in startVerification when an external key or link is present.
        if(verificationProcess.getExternalProcessKey() != null || verificationProcess.getExternalProcessLink() != null) {
            return verificationProcess;
        }
        
        return checkVerificationState(session, signerIdentityId, verificationProcess.getIdentityVerificationProcessId()); 
    }  
    
    /**
     * Returns null on any exception after logging it; result stays null because the success path
     * returns directly from the try block.
     */
    public SignerStatus getSignerStatus(String personId) {
        SignerStatus result = null;

        try {
            SignMeApiSession session = getSession();
            return fetchSignerStatus(session, personId);
        } catch (Exception ex) {
            Logger.logExceptionWithMessage(ex, "Could not get signer status: " + ex.getMessage());
        } finally {
            releaseSession();
        }
        
        return result;
    }  
    
    private static SignerStatus fetchSignerStatus(SignMeApiSession session, String personId) throws SecResultException, SignMeException {
        // Looks up by person id; the signer identity id and the third argument are passed as null.
        return session.getSignerStatus(personId, null, null);
    }
    
    /**
     * Like getSignerStatus, but looks up by signer identity id; SignMeException and every other
     * exception are logged and give null.
     */
    public SignerStatus getSignerStatusById(String signerIdentityId) {
        SignerStatus result = null;

        try {
            SignMeApiSession session = getSession();
            return fetchSignerStatusById(session, signerIdentityId);
        } catch (SignMeException ex) {
            if("E001.000.04/040004".equals(ex.getErrorCode())) {
            }
            
            Logger.logExceptionWithMessage(ex, "Could not get signer status with signer identity id: " + ex.getMessage());
        } catch (Exception ex) {
            Logger.logExceptionWithMessage(ex, "Could not get signer status with signer identity id: " + ex.getMessage());
        } finally {
            releaseSession();
        }
        
        return result;
    } 
    
    private static SignerStatus fetchSignerStatusById(SignMeApiSession session, String signerIdentityId) throws SecResultException, SignMeException {
        // Only the second argument is set, which selects the lookup by signer identity id.
        return session.getSignerStatus(null, signerIdentityId, null);
    }
    
    /**
     * Skips a new verification when the person is already usable as a signer.
     */
    private final IdentityVerificationProcess startVerificationIfNeeded(SignMeApiSession session, String personId, CallbackUrls callbacks, Connection connection)
    		throws SecResultException, SignMeException {
    	
        SignerStatus signerStatus = fetchSignerStatus(session, personId);
        
        if(signerStatus == null) {
            Logger.logInfo("Got no signerstatus for user name '" + personId + "'. Start new identity verification process.");
        } else {
            Logger.logInfo("Got signerstatus for user name '" + personId + "': " + SoapUtils.toMap(signerStatus, true));
        }
        
        // Example: a status with isSignerExisting true and isNeedsIdentificationAndTokenCreation
        // false returns at once; a null status, or either flag the other way, starts a new
        // verification below.
        if(signerStatus != null && signerStatus.isSignerExisting() && !signerStatus.isNeedsIdentificationAndTokenCreation()) {
			// Create a process that only carries the signer status as its result.
        	IdentityVerificationProcess process = new IdentityVerificationProcess();
        	process.setProcessResult(signerStatus);
        	
            return process;
        } else if(signerStatus != null) {
            Logger.logInfo("Got signerstatus for user name '" + personId + "' but isSignerExisting is " + signerStatus.isSignerExisting()
                + " and isSignerNeedsIdentificationAndTokenCreation is " + signerStatus.isNeedsIdentificationAndTokenCreation() + "." 
                + " Start new identity verification process.");
        }
    
        return startVerification(session, personId, callbacks, connection);
    }
    
    public IdentityVerificationProcess checkVerification(String personId, String processId) 
        throws SecResultException, SignMeException {
        try {
            SignMeApiSession session = getSession();
            return checkVerificationState(session, personId, processId);
        } finally {
            releaseSession();
        }
    }
    
    /**
     * personId is used only in the log line; the process is fetched by processId and
     * verificationType and returned whatever its state.
     */
    private final IdentityVerificationProcess checkVerificationState(SignMeApiSession session, String personId, String processId) 
        throws SecResultException, SignMeException {
        Logger.logInfo("Check identity verification process for '" + personId + "' and identity verification process id '" + processId +".");
            
        IdentityVerificationProcess process = session.getIdentityVerificationProcess(processId, this.verificationType);
        IdentityVerificationState state = process.getState();
        Logger.logInfo("VerificationProcess " + process.getIdentityVerificationProcessId() + " reached state: " + state);
        return process;
    }
    
    /**
     * Cancels the identity verification process addressed by the person id and returns null when
     * that succeeds.
     */
    public IdentityVerificationProcess deleteSigner(String personId) 
        throws SecResultException, SignMeException {
        try {
            SignMeApiSession session = getSession();
            session.cancelIdentityVerificationProcess(personId);
            return null;
        } finally {
            releaseSession();
        }
    }  
}
