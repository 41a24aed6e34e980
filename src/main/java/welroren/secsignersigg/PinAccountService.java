/*
 * Manages PIN accounts: lookups by org and account name, by UserId or by id, creation,
 * authentication and PIN change. Creation checks policy length limits, stores a PBKDF2 hash with a
 * random salt, and creates a type-4 UserId plus an initial status. Authentication and change read
 * the latest user status and verify the PIN against either that salted hash or a legacy HMAC. They
 * pass failures to registerPinFailure, which records the attempt and locks the account at the
 * policy's limit. Helper DAOs are built from the shared context and session, and outcomes are
 * logged through getSettings().
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Random;

import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ReqChangePin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResChangePin;
import welroren.pintan.bo.ResCreateAccount;
import welroren.pintan.bo.ResPINAuthentication;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

public class PinAccountService extends BaseDao<Pin> {

    public PinAccountService(RequestContext context, DaoConfig session) {
        super(context,session);
    }


    @Override
	protected Pin createBo() {
		return new Pin();
	}


    /**
     * Returns the single PIN account matching org and external account name. It returns null when
     * none match and throws when several do, so a non-null result is unique. A null account name
     * throws at once, while a null orgId is first resolved from the request context.
     */
    public Pin findPinAccount(Connection con,
                              Long orgId,
                              String aExtAccountName)
    throws SecSignerException, SQLException
    {
        if (null == aExtAccountName) {
            throw new SecSignerException("readPinAccount was called with extAccountName = null");
        } 
        
        // Fallback: without a passed org, OrgDao resolves one from the context; if that also
        // yields none, the lookup cannot proceed and throws.
        if (null == orgId)
        	orgId = OrgDao.resolveOrgId(context, session, con); 
        if (null == orgId) {
            throw new SecSignerException("readPinAccount cannot be executed sind no orgId can be found.");
        } 

        Pin pinSearch = new Pin();   
        pinSearch.setOrgId(orgId);
        pinSearch.setExtAccountName(aExtAccountName);
        // The example object carries only org and account name, so the query matches on that pair.
        List<Pin> searchResult = findByExample(pinSearch, con);

        if (searchResult.isEmpty()) {
            Logger.logTrace("readPinAccount found no PIN account with orgID=" + orgId + ", extAccountName=" + aExtAccountName);
            return null;
        }

        // Two or more hits for one org and name throw instead of silently picking one of them.
        if (searchResult.size() != 1) {
            throw new SecSignerException("readPinAccount found " + searchResult.size() +
                                         " PIN accounts with orgID=" + orgId +
                                         ", extAccountName=" + aExtAccountName
                                         );  
        }

        return searchResult.get(0);
    }// findPinAccount   


    /**
     * Counts accounts with the given name and org. A null name skips the query and yields false,
     * and any count above zero yields true, so duplicates also count as existing.
     */
    public boolean existsPinAccount(Connection con, Long orgId, String aExtAccountName) throws SQLException
    {
        long acctCount = 0;
        if (null != aExtAccountName) {
            Pin pinSearch = new Pin();
            pinSearch.setExtAccountName(aExtAccountName);
            pinSearch.setOrgId(orgId);  
            acctCount = countBo(pinSearch, con);
        }
        return (acctCount > 0);
    }// existsPinAccount 


    /**
     * Finds the PIN account linked to a UserId record. The org is left null, MaxBoNr is set to 1
     * and only the first result is taken, so no uniqueness check is made; a null id or no match
     * returns null.
     */
    public Pin findPinByUserIdId(Connection con, Long userIdId)
    throws SQLException
    {
        Pin getBo = null;
        if (null != userIdId) {
            Pin pinSearch = new Pin();
            pinSearch.setOrgId(null);
            pinSearch.setUserIdId(userIdId);
            pinSearch.setMaxBoNr(1L);
            List<Pin> searchResult = findByExample(pinSearch, con);
            if (!searchResult.isEmpty()) {
                getBo = searchResult.get(0);
            }
        }//if
        return getBo;
    }// findPinByUserIdId


    /** Liest User-UserIdTyp-Infos zu der PIN mit der übergebenen ID aus
     * 
     * @param pinId			Eindeutige ID der PIN
     * @return				User-Id, falls gefunden, sonst null
     * @throws SecSignerException
     * @throws SQLException
     */
    public UserId getUserIdForPin(Long pinId, Connection con) throws SecSignerException, SQLException {
        // Two steps: the PIN row found by id supplies the UserId reference for a second lookup
        // through UserIdService, restricted to type 4. Each step returns null on zero hits and
        // throws on more than one.
        Pin pPinSearch = new Pin();
        pPinSearch.setId(pinId);
        List<Pin> pSearchResult = findByExample(pPinSearch, con);
        if (pSearchResult.isEmpty()) {
            Logger.logTrace("getUserIdForPin found no PIN account with ID=" + pinId);
            return null;
        }
        int len = pSearchResult.size();
        if (len != 1)
            throw new SecSignerException("getUserIdForPin found " + len + " PIN accounts with ID=" + pinId);
        Pin pin = pSearchResult.get(0);
        UserIdService userIdService = new UserIdService(context,session);
        UserId userIdSearch = new UserId();
        userIdSearch.setId(pin.getUserIdId());
        // Only UserId rows of type 4 are accepted, the type createPinAccount assigns to new PIN
        // users, so a PIN pointing to a UserId of another type gives null.
        userIdSearch.setUserIdTypeId(4L); 
        List<UserId> searchResult = userIdService.findByExample(userIdSearch, con);
        if (searchResult.isEmpty()) {
            Logger.logTrace("getUserIdForPin found no UserId entry for PIN account with ID=" + pinId);
            return null;
        }
        if (searchResult.size() > 1)
            throw new SecSignerException("getUserIdForPin found " + searchResult.size() + 
                " UserId entries for PIN accounts with ID=" + pinId);
        return searchResult.get(0);
    }// getUserIdForPin


    /**
     * Unlike findPinByUserIdId, both ids are required and the search is limited to one org. A null
     * in either throws, and with MaxBoNr 1 the first match or null is returned.
     */
    public Pin findPinByUserIdAndOrg(Long userIdId, Long orgId, Connection con) throws SecSignerException, SQLException {
        if (userIdId == null) {
            throw new SecSignerException("Cannot get pin for userIdId. UserIdId is null.");
        }
        if (orgId == null) {
            throw new SecSignerException("Cannot get pin for userIdId. OrgId is null.");
        }
        Pin pinSearch = new Pin();
        pinSearch.setUserIdId(userIdId);
        pinSearch.setOrgId(orgId);
        pinSearch.setMaxBoNr(1L);
        List<Pin> searchResult = findByExample(pinSearch, con);
        if (!searchResult.isEmpty()) {
            return searchResult.get(0);
        } else {
            return null;
        }
    }// findPinByUserIdAndOrg


    /**
     * Validates a create request step by step and reports the first failing check through status
     * code and message rather than exceptions; only database and business errors propagate. The
     * status is preset to the failure of the current stage and overwritten as each check passes.
     */
    public ResCreateAccount createAccount(Connection con,
                                          UserId curUserId,
                                          Long orgId,
                                          ReqCreateAccount aReqCreateAccount)               
    throws SecSignerException, BoException, SQLException
    {
        ResCreateAccount theReturn = new ResCreateAccount();
        // Preset for a missing request; replaced by 1010 once a request object is present, and by
        // later codes as checks proceed.
        theReturn.setStatusCode(105);
        theReturn.setStatusMsg("missing object welroren.pintan.bo.ReqCreateAccount in request");
        if (null != aReqCreateAccount) {
            theReturn.setStatusCode(1010);
            theReturn.setStatusMsg("missing request data: account number missing");
            String accountNr = aReqCreateAccount.getAccount();
            if (null != accountNr) {
	            // A duplicate in the same org is refused and logged as an event against the
	            // calling user, whose id may be null.
	            if (existsPinAccount(con, orgId, accountNr)) {
	                theReturn.setStatusCode(1011);
	                theReturn.setStatusMsg("Account '" + accountNr + "' already exist in database");
	                getSettings().logEvent(con,
	                                       1007,
	                                       "Neuanlage PIN-Zugang '" + aReqCreateAccount.getAccount() + "' verweigert, da bereits vorhanden.",
	                                       (curUserId == null ? null : curUserId.getId()),
	                                       "userid",
	                                       orgId);
	            } else if (null == aReqCreateAccount.getPIN()) {
	                theReturn.setStatusCode(105);
	                theReturn.setStatusMsg("Missing PIN for account '" + accountNr + "' in request");                
	            } else {
	                // Limits come from the policy read with type 1 for this org. Example: with
	                // account limits 4 to 20, a 3-character name gets 114 and a 21-character name
	                // 1035. PIN limits are checked only after the name passes.
	                PinTanAdmin pinTanAdmin = new PinTanAdminDao(context, session).getPolicy(con, 1, orgId);
		        	int accountNrLength = accountNr.length();
	                if (accountNrLength < pinTanAdmin.getAccountMinLength()) {
		                theReturn.setStatusCode(114);
		                theReturn.setStatusMsg("Account name length must be " + pinTanAdmin.getAccountMinLength() + " characters or more.");
	                } else if (accountNrLength > pinTanAdmin.getAccountMaxLength()) {
		                theReturn.setStatusCode(1035);
		                theReturn.setStatusMsg("Account name length cannot be more than " + pinTanAdmin.getAccountMaxLength() + " characters .");
	                } else {
		        		String pin = aReqCreateAccount.getPIN();	
		        		int pinLength = pin.length();
		        		// Example: with a PIN minimum of 6, a 4-character PIN yields 1034. A PIN
		        		// longer than the maximum yields 1035, the same code as an overlong
		        		// account name.
		        		if (pinLength < pinTanAdmin.getMinPinLength()) {
			                theReturn.setStatusCode(1034);
			                theReturn.setStatusMsg("PIN length must be " + pinTanAdmin.getMinPinLength() + " characters or more.");
		        		} else if (pinLength > pinTanAdmin.getMaxPinLength()) {
			                theReturn.setStatusCode(1035);
			                theReturn.setStatusMsg("PIN length cannot be more than " + pinTanAdmin.getMaxPinLength() + " characters."); 
		                } else {
		                	// A null or false policy flag makes createPinAccount receive true,
		                	// which it stores as status 1. A true flag passes false and gives
		                	// status 0, the status that authentication rejects as not active.
		                	Boolean activatePin = pinTanAdmin.getAccountActFlag();
			                Pin pin2 = createPinAccount(con, 
			                                            aReqCreateAccount.getPIN(),
			                                            aReqCreateAccount.getAccount(), 
			                                            curUserId,
			                                            (null == activatePin || !activatePin.booleanValue()),
			                                            orgId);
			                // The returned Pin is the account object just created; clearing legacy
			                // PIN, salt and hash keeps credential material out of the response.
			                pin2.setPin(null);
			                pin2.setSalt(null);
			                pin2.setPassword(null);
			                theReturn.setPin(pin2);
			                theReturn.setStatusCode(0);
			                theReturn.setStatusMsg("OK");	
		        		}
	                }
	            }
            }
        }
        return theReturn;
    }// createAccount 


    /**
     * Creates the account only if none exists for this org and name, re-checking even after
     * createAccount did; otherwise it logs a refusal and returns null. Order matters: the PIN
     * fields are filled first, addPinAccount then receives both the new UserId and the Pin, and
     * newUserId.getId() is read only after that call.
     */
    private final Pin createPinAccount(Connection con,
                                       String aPIN,
                                       String aAccount,
                                       UserId initO,
                                       boolean aStatus,
                                       Long orgId)
    throws SecSignerException, BoException, SQLException
    {
        Pin retBo = null;

        if (!existsPinAccount(con, orgId, aAccount)) {
            Pin pin = new Pin();
            pin.setExtAccountName(aAccount);
            pin.setOrgId(orgId);
            // A null or empty PIN leaves salt, hash and legacy field unset, giving an account that
            // authentication rejects with 1016 until a PIN is set.
            if (null!=aPIN && !aPIN.isEmpty()) {
	        	final Random lRandomNumbers = RequestContext.getRandom();
	            final byte[] salt = new byte[16];
	            // A fresh 16-byte salt per account from the request context's random source means
	            // equal PINs give different stored hashes.
	            lRandomNumbers.nextBytes(salt);
				final byte[] hashed = derivePinHash(aPIN.getBytes(StandardCharsets.UTF_8), salt);
				// Salt and hash are stored as Base64 text, which verifyPin decodes again. Clearing
				// the legacy field makes verifyPin take the salted branch for this account.
				pin.setSalt(new String(Base64Codec.encode(salt, false), StandardCharsets.UTF_8));
				pin.setPassword(new String(Base64Codec.encode(hashed, false), StandardCharsets.UTF_8));
				pin.setPin(null);
            }

            UserIdService userIdService = new UserIdService(context,session);
            UserId newUserId = new UserId();
            // Type 4 marks the new UserId as a PIN user; getUserIdForPin filters on the same
            // value.
            newUserId.setUserIdTypeId(4L);
            newUserId.setOrgId(orgId);

            userIdService.addPinAccount(con, newUserId, pin);

            // Status anlegen:
            long status = 0;
            // Only the status assignment depends on aStatus. The statements after it run for every
            // new account: they record the initial status with the creating user as initiator and
            // link the UserId to the returned Pin.
            if (aStatus) 
                status = 1L;
                new UserStatusDao(context,session).createUserStatus(newUserId.getId(), 
                                               status,
                                               "Neuanlage PIN-Zugang '" + pin.getExtAccountName() + "'",
                                               initO,                  
                                               con);  

                pin.setUserId(newUserId);
    			retBo = pin;
    
                // The creation event is logged against the new user's id, not the creator's.
                getSettings().logEvent(con,
                                       1000,
                                       "Neuanlage PIN-Zugang '" + pin.getExtAccountName() + "'",
                                       newUserId.getId(),
                                       "userid",
                                       pin.getOrgId());

            } else {
                // PIN Account kann nicht angelegt werden, weil es ihn schon gibt.
                getSettings().logEvent(con,
                                       1007,
                                       "Neuanlage PIN-Zugang '" + aAccount + "' verweigert, da bereits vorhanden.",
                                       (initO == null ? null : initO.getId()),
                                       "userid",
                                       orgId);
            }
        return retBo;
    }//createPinAccount


    /**
     * Shortcut with no org id and policy type 1, so the org is found by short name or falls back
     * to the first org.
     */
    public ResPINAuthentication authenticatePin(Connection con, String accountName, String aPIN, String orgShortName)
    throws SecSignerException, SQLException, BoException
    {
        return authenticatePinForOrg(con, accountName, aPIN, orgShortName, null, 1);
    }//authenticatePin


    /**
     * Reports the result as status code plus a validity flag that stays false unless every check
     * passes. Checks run in order: input, org, account, latest user status, stored credentials,
     * PIN match. Only the account and later stages write log entries.
     */
    public ResPINAuthentication authenticatePinForOrg(Connection con,
                                                      String accountName,
                                                      String aPIN,
                                                      String orgShortName,
                                                      Long orgId,
                                                      int policyTypeId)
    throws SecSignerException, SQLException, BoException
    {


        ResPINAuthentication aResPINAuthentication = new ResPINAuthentication();
        aResPINAuthentication.setPINAuthenticationValidity(false);

        if (null == accountName) {
            aResPINAuthentication.setStatusCode(1010);
            aResPINAuthentication.setStatusMsg("missing application authentification: account number missing");
        } else if (null == aPIN) {
            aResPINAuthentication.setStatusCode(1032);
            aResPINAuthentication.setStatusMsg("missing application authentification: no pin");
        } else if (aPIN.isEmpty()) {
            aResPINAuthentication.setStatusCode(1032);
            aResPINAuthentication.setStatusMsg("missing application authentification: no pin");
        } else {
            Long lOrgId;
            // Org resolution: with neither short name nor id, the first org in the database is
            // used, and with only an id, that id. Whenever a short name is given, it wins and
            // orgId is ignored.
            if (null == orgShortName && null == orgId) { 
            	lOrgId = new OrgDao(context, null).getFirstOrgId(con);
            	Logger.logTrace("No org short name or OrgId  given in request. Using first org from data base.");
            } else if (null == orgShortName && null != orgId) {
            	lOrgId = orgId;
            } else {
            	lOrgId = OrgDao.findOrgIdByShortName(orgShortName, context, con);
            }
            if (null == lOrgId) {
                aResPINAuthentication.setStatusCode(1201);
                aResPINAuthentication.setStatusMsg("PIN authentication of the request failed, because no org " + (null == orgShortName ? "" : "'" + orgShortName + "'") + " could be found in the data base. Please use an existing organization short name.");
            } else {
                // findPinAccount throws when the account name is duplicated in the org, so that
                // case leaves as an exception rather than a status code.
                Pin pinAccount = findPinAccount(con, lOrgId, accountName);
                if (null == pinAccount) {
                    aResPINAuthentication.setStatusMsg("account '" + accountName + "' not found.");
                    aResPINAuthentication.setStatusCode(1013);
                    getSettings().logAction(con,
                                           1600L,
                                           "PIN-Zugang nicht gefunden: '" + accountName + "'",
                                           lOrgId);
                } else {
                    // User-Definitionen holen:
                    UserIdService userIdService = new UserIdService(context,session);
                    UserId userId = userIdService.loadUserIdWithGroups(con, pinAccount.getUserIdId(), false);
                    Long policyType = (long)policyTypeId;
                    UserStatusDao userStatusDao = new UserStatusDao(context,session);
                    // The most recent status decides access: type 2 gives 1014 locked, type 0
                    // gives 1018 not active, and any other type proceeds to the PIN check. These
                    // refusals add no failure count.
                    UserStatus userStatus = userStatusDao.getLastUserStatus(con, userId.getId());

                    if (2 == userStatus.getUserStatusTypeId().intValue()) {
                        aResPINAuthentication.setStatusCode(1014);
                        aResPINAuthentication.setStatusMsg("account " + accountName + " locked");
                        getSettings().logEvent(con,
                                               1050,
                                               "Login fuer PIN-Zugang '" +
                                               pinAccount.getExtAccountName() + "'" +
                                               "verweigert: Zugang gesperrt, Grund: " + userStatus.getStatusDescription(),
                                               pinAccount.getUserIdId(),
                                               "userid",
                                               lOrgId);
                    } else if (0 == userStatus.getUserStatusTypeId().intValue()) {
                        aResPINAuthentication.setStatusCode(1018);
                        aResPINAuthentication.setStatusMsg("account " + accountName + " not active");
                        getSettings().logEvent(con,
                                               1051,
                                               "Login fuer PIN-Zugang '" + pinAccount.getExtAccountName() + "' verweigert: Zugang nicht aktiv.",
                                               pinAccount.getUserIdId(),
                                               "userid",
                                               lOrgId);
                    } else {                                                                                       
                        // An account with neither legacy HMAC nor a complete salt and hash pair
                        // cannot be verified. This still counts as a failed attempt, so repeated
                        // tries can lock it; the null legacy value passed is recorded as an empty
                        // string.
                        if (null == pinAccount.getPin() && (null==pinAccount.getPassword() || null==pinAccount.getSalt())) {

                            aResPINAuthentication.setStatusCode(1016);
                            aResPINAuthentication.setStatusMsg("authentication error account: '" + accountName + "'");
                            registerPinFailure(con, userId, userStatus, policyType, pinAccount,pinAccount.getPin());

                        } else if (!verifyPin(aPIN, pinAccount.getPin(), pinAccount.getPassword(), pinAccount.getSalt())) {

                            aResPINAuthentication.setStatusCode(1016);
                            aResPINAuthentication.setStatusMsg("authentication error account: '" + accountName + "'");
                            // A wrong PIN counts towards the lock limit; the entered PIN is passed
                            // so registerPinFailure can store its HMAC.
                            registerPinFailure(con, userId, userStatus, policyType, pinAccount, aPIN);

                        } else {
                            // When the session is a server thread, the authenticated UserId is
                            // attached to it for the rest of the request.
                            if ( session instanceof SecAppServerThread ) {
                                ((SecAppServerThread) session).setUserId(userId);
                            }
                            // Bei korrekter PIN-Eingabe Fehlerzaehler zuruecksetzen:
                            if (userStatus.getPinErrorCount() > 0) {
                                // A correct PIN after earlier failures records a status with the
                                // reset flag true and logs the reset; with a zero counter nothing
                                // extra is written.
                                String reason = "Reset des PIN-Fehler-Zaehlers fuer PIN-Zugang '" + pinAccount.getExtAccountName() + "' wegen korrektem Login.";
                                userStatusDao.recordUserStatus(con,
                                                                       userStatus,
                                                                       reason,
                                                                       userId.getId(),
                                                                       true);
                                getSettings().logEvent(con,
                                                       1006,
                                                       reason,
                                                       pinAccount.getUserIdId(),
                                                       "userid",
                                                       lOrgId);
                            }
                            aResPINAuthentication.setStatusCode(0);
                            aResPINAuthentication.setStatusMsg("OK");
                            aResPINAuthentication.setPINAuthenticationValidity(true);
                            aResPINAuthentication.setUserIdId(userId.getId());
                            getSettings().logEvent(con,
                                                   1610,
                                                   "Login PIN-Zugang '" + pinAccount.getExtAccountName() + "'",
                                                   pinAccount.getUserIdId(),
                                                   "userid",
                                                   lOrgId);
                        }//else

                    }//else

                }//else

            }//else 

        }//else
        return aResPINAuthentication;
    }// authenticatePinForOrg


	/** Überprüft eine eingegebene PIN
	 * 
	 * @param aPIN				einzugebende PIN
	 * @param hmacPIN			bisher gespeicherte verschlüsselte PIN
	 * @param digestPIN       gespeicherter PIN-Hash (Base64)
	 * @param saltString      gespeichertes Salt (Base64)
	 * @return					true, falls Eingabe OK
	 */
	public static boolean verifyPin(String aPIN, final String hmacPIN, String digestPIN, String saltString) {
		// A null salt or null hash selects the legacy format, where hmacPIN must be non-null. Both
		// callers reject accounts lacking both forms before calling. In that case PinEncryptor's
		// HMAC of the entered PIN is compared as a string with the stored value.
		if (null == saltString || null == digestPIN) {
			PinEncryptor enc = new PinEncryptor();
			final String encryptedPIN = enc.hmacPin(aPIN);
			return hmacPIN.equals(encryptedPIN); 
		} else {
			// Salted PIN Hash
			byte[] digest = Base64Codec.decode(digestPIN);
			byte[] salt = Base64Codec.decode(saltString);
			return ArrayUtils.areEqual(derivePinHash(aPIN.getBytes(StandardCharsets.UTF_8), salt), digest);
		}
	}// verifyPin


    // Leitet den PIN-Hash aus PIN und Salt ab (2048 Iterationen, 32 Byte)
    private static byte[] derivePinHash(byte[] pin, byte[] salt) {
        // PBKDF2 with HMAC-SHA256. createPinAccount, changePin and verifyPin all go through this
        // method, so changing iterations or length makes every stored hash fail to match.
        return KeyDerivation.pbkdf2(new Hmac(new Sha256Digest()), pin, salt, 2048, 256/8);
    }

    /**
     * Requires exactly one row for the id; zero or several rows both throw the same exception.
     */
    public Pin findPinById(Long pinId, Long orgId, Connection con) throws SQLException, SecSignerException {
        Pin pinSearch = new Pin();
        pinSearch.setId(pinId);
        List<Pin> pSearchResult = findByExample(pinSearch, con);
        if (pSearchResult.size() != 1) {
            throw new SecSignerException("PIN account could not be found");
        }
        return pSearchResult.get(0);
    }


    /**
     * Records one failed attempt and locks the account once the policy's lock limit is reached.
     * The count compared is the one read before this failure plus one. Example: limit 3 and stored
     * count 2 give numErrors 3, so status type 2 is applied; a null limit never locks.
     */
    private final void registerPinFailure(Connection con,
                                          UserId userId,
                                          UserStatus userStatus,
                                          Long policyType,
                                          Pin pinAccount,
                                          String aPin)    
    throws SecSignerException, SQLException, BoException
    {
        PinErrorDao pinErrorDao = new PinErrorDao(context,session);
        // What is stored for the attempt: null becomes an empty string, an empty value stays
        // empty, and any other value is replaced by its HMAC.
        if (null == aPin) {
            aPin = "";
        } else if (!aPin.isEmpty()) {
            aPin = new PinEncryptor().hmacPin(aPin);
        }
        pinErrorDao.recordPinError(con, pinAccount.getId(), aPin);
        int numErrors = userStatus.getPinErrorCount() + 1;
        UserStatusDao userStatusDao = new UserStatusDao(context,session);
        // The reason text describes an increase of the PIN error counter. The false flag is the
        // counterpart of the true flag used when a correct login resets it.
        userStatusDao.recordUserStatus(con,
                                               userStatus,
                                               "Erhoehung des PIN-Fehlerzaehlers wegen PIN-Fehler.",
                                               null,
                                               false);
        getSettings().logEvent(con,
                               1601,
                               "PIN-Falscheingabe: Zugang '" + pinAccount.getExtAccountName() + "'",
                               userId.getId(),
                               "userid",
                               userId.getOrgId());

        // The policy comes from the PIN account's org and the caller's policy type, while the log
        // events take the org from the UserId.
        PinTanAdmin pinTanAdmin = new PinTanAdminDao(context, session).getPolicy(con, policyType.intValue(), pinAccount.getOrgId());
        if (null != pinTanAdmin.getPinLockLimit() && numErrors >= pinTanAdmin.getPinLockLimit()) {
            // log status change
            UserStatus newStatus = userStatusDao.getLastUserStatus(con, userId.getId());

            String reason = "Automatische Sperrung wegen " + numErrors + " falscher PIN-Eingaben.";
            userStatusDao.applyUserStatus(con,
                                                 newStatus, 
                                                 2L,
                                                 reason, 
                                                 null,
                                                 null);
            getSettings().logEvent(con,
                                   1003,
                                   "Automatische Sperrung des PIN-Zugangs '" +
                                   pinAccount.getExtAccountName() + "'" + 
                                   " wegen " + numErrors + " falscher PIN-Eingaben.",
                                   userId.getId(),
                                   "userid",
                                   userId.getOrgId());
        }// if 
    }// registerPinFailure


    /**
     * Changes the PIN of the account linked to userId2Change, reporting results through status
     * codes. With aCheckOldPin false, the old PIN is neither required nor verified. Locked or
     * inactive accounts and accounts without stored credentials are still refused.
     */
    public ResChangePin changePin(Connection con, UserId userId2Change, ReqChangePin aReqChangePin, final boolean aCheckOldPin)
    throws SecSignerException, BoException, SQLException
    {
        ResChangePin theReturn = new ResChangePin();
        theReturn.setStatusCode(105);
        theReturn.setStatusMsg("missing object welroren.pintan.bo.ReqChangePin in request");
        // Early exits: no request gives 105, and a request without a new PIN gives 1032.
        if (null != aReqChangePin) {
            theReturn.setStatusCode(1032);
            theReturn.setStatusMsg("missing application authentification: no new pin");
            if (null == aReqChangePin.getNewPIN()) {
                return theReturn;
            }
        } else {
            return theReturn;
        }

        // The org for policy and logging comes from the request context, while the account is
        // found by UserId alone, without an org filter.
        Long orgId = OrgDao.resolveOrgId(context, session, con);
        Pin pinAccount = this.findPinByUserIdId(con, userId2Change.getId());

        if (null == pinAccount) {
            theReturn.setStatusCode(1013);
            theReturn.setStatusMsg("Found no account for userId " + userId2Change.getId() + " in database");
            getSettings().logAction(con,
                                   1008L,
                                   "Fehler PIN-Aenderung, PIN-Zugang fuer UserId " + userId2Change.getId() + " nicht gefunden.",
                                   orgId);
        } else {
            UserStatusDao userStatusDao = new UserStatusDao(context,session);
            UserStatus userStatus = userStatusDao.getLastUserStatus(con, userId2Change.getId());
            // Policy type defaults to 1 when the request names none. It selects both the length
            // limits here and the lock limit on failure.
            final Long policyType = aReqChangePin.getPolicyTypeId() == null ? 1L : aReqChangePin.getPolicyTypeId();

            if (2 == userStatus.getUserStatusTypeId().intValue()) {
                theReturn.setStatusCode(1014);
                theReturn.setStatusMsg("UserId " + userId2Change.getId() + " is locked.");
            } else if (0 == userStatus.getUserStatusTypeId().intValue()) {
                theReturn.setStatusCode(1018);
                theReturn.setStatusMsg("UserId " + userId2Change.getId() + " is not active.");

            } else if (null==pinAccount.getPin() && (null==pinAccount.getPassword() || null==pinAccount.getSalt()) ) {
                // This branch applies even when aCheckOldPin is false, and the failure counts
                // towards locking.
                theReturn.setStatusCode(1016);
                theReturn.setStatusMsg("PIN authentication error userId: " + userId2Change.getId());
                registerPinFailure(con, userId2Change, userStatus, policyType, pinAccount, aReqChangePin.getPIN());

            } else if (aCheckOldPin && null == aReqChangePin.getPIN()) {
                theReturn.setStatusCode(1032);
                theReturn.setStatusMsg("missing application authentification: no pin");
            } else if (aCheckOldPin && !verifyPin(aReqChangePin.getPIN(), pinAccount.getPin(), pinAccount.getPassword(), pinAccount.getSalt())) {

                // A wrong old PIN is counted as a failure, just as in authenticatePinForOrg.
                theReturn.setStatusCode(1016);
                theReturn.setStatusMsg("PIN authentication error userID: " + userId2Change.getId());
                registerPinFailure(con, userId2Change, userStatus, policyType, pinAccount, aReqChangePin.getPIN());

            } else {

                // Example: with policy limits 6 to 12, a new PIN of 5 characters yields 1034 and
                // one of 13 yields 1035; the stored account stays unchanged in both cases.
                int aNewPINLength = aReqChangePin.getNewPIN().length();

                PinTanAdmin pinTanAdmin = new PinTanAdminDao(context, session).getPolicy(con, policyType.intValue(), orgId);
                String aMinLength = "" + pinTanAdmin.getMinPinLength();
                String aMaxLength = "" + pinTanAdmin.getMaxPinLength();

                if (aNewPINLength < pinTanAdmin.getMinPinLength()) {
                    theReturn.setStatusCode(1034);
                    theReturn.setStatusMsg("pin length must be " + aMinLength + " characters in minimum.");
                } else if (aNewPINLength > pinTanAdmin.getMaxPinLength()) {
                    theReturn.setStatusCode(1035);
                    theReturn.setStatusMsg("pin length must be " + aMaxLength + " characters in maximum.");
                } else {

                	// Same scheme as createPinAccount: new random 16-byte salt, PBKDF2 hash,
                	// Base64 storage and a cleared legacy field. A legacy account therefore moves
                	// to the salted format on its first change.
                	final Random lRandomNumbers = RequestContext.getRandom();
                    final byte[] salt = new byte[16];
                    lRandomNumbers.nextBytes(salt);

					final byte[] hashed = derivePinHash(aReqChangePin.getNewPIN().getBytes(StandardCharsets.UTF_8), salt);

					pinAccount.setSalt(new String(Base64Codec.encode(salt, false), StandardCharsets.UTF_8));
					pinAccount.setPassword(new String(Base64Codec.encode(hashed, false), StandardCharsets.UTF_8));
					pinAccount.setPin(null);
                    // The account row is written only after every check has passed; the event log
                    // and cache removal follow.
                    this.updateBoDefault(pinAccount, con);

                    // Log pin change event
                    getSettings().logEvent(con,
                                           1005,
                                           "PIN-Aenderung Zugang '" + pinAccount.getExtAccountName() + "'.",
                                           userId2Change.getId(),
                                           "userid",
                                           orgId);
                    // Entfernen des geänderten Pins aus dem Cache
                    SecAppServerThread.removeCachedPin(pinAccount.getExtAccountName());
                    theReturn.setStatusCode(0);
                    theReturn.setStatusMsg("OK");
                }//else
            }//else
        }//else
        return theReturn;
    }// changePin  
}
