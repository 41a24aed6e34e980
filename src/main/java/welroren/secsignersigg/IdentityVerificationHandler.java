/*
 * Handles REST requests about identities at remote signature providers. GET returns the providers'
 * state for a workflow action. POST starts a registration, adds an account or checks an identity.
 * DELETE clears session caches or cancels a verification process. Each request resolves the
 * provider from the parameters, calls RemoteSignatureStateService or a SignMeRemoteSigner, and
 * writes accounts, history entries or profile data through DAOs on the shared connection. Internal
 * sessions are keyed by user id and external sessions by the email address of the ExternalSession;
 * most changing paths end with resetSessionUserData.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

/**
 * Resource to register, add, check and cancel identities at remote signature providers.
 */
public class IdentityVerificationHandler extends WorkflowPortfolioBase {

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}

	@Override
	protected void doGet(RequestContext rcontext, Connection dbc) throws SQLException, SecSignerException, SecResultException {
		// Only the bare resource path is accepted; any path parameter makes the request fail
		// instead of being ignored.
		if (getPathParamCount() == 0)
			result = getWorkflowAction(rcontext, dbc);
		else
			throw wrongParameterCount();
	}

	@Override
	protected void doPost(RequestContext rcontext, Connection dbc) throws SQLException, SecSignerException, SecResultException {
		// The first matching flag wins, so a request carrying both AddIdentity and CheckIdentity
		// only adds.
		if (hasParameter("AddIdentity"))
			result = addIdentity(rcontext, dbc);
		else if (hasParameter("CheckIdentity"))
			result = checkIdentity(rcontext, dbc);
		else if (hasParameter("RegisterIdentity"))
			result = registerIdentity(rcontext, dbc);
		else
			throw unknownParameter();
	}

	@Override
	protected void doDelete(RequestContext rcontext, Connection dbc) throws SQLException, SecSignerException, SecResultException {
		// The two cache-clearing forms need exactly one path parameter and are tested before the
		// general case. A single path parameter plus Cache or Session therefore never cancels a
		// process; otherwise the first path parameter is the verification process id to cancel.
		if (getPathParamCount() == 1 && hasParameter("Cache"))
			session.resetSessionUserData();
		else if (getPathParamCount() == 1 && hasParameter("Session"))
			session.clearRemoteSigAccounts();
		else if (getPathParamCount() >= 1)
			cancelIdentity(getPathParam(0), getParamLong("RemoteSigProvider"),
					getParamLong("Account"), rcontext, dbc);
		else
			throw unknownParameter();
	}

	/**
	 * Starts an identity verification process and records it. The licence counter is charged, a
	 * history entry is prepared, the provider-specific registration runs, and the entry is saved
	 * only when an identification id came back. Returns the map from registerSignMe unchanged; any
	 * provider type not matched by isSignMeType fails with 501.
	 */
	private final Map<String,Object> registerIdentity(RequestContext rcontext, Connection dbc) throws SecSignerException, SecResultException, SQLException {
		boolean isExternalSession = session instanceof ExternalSession;
		String emailAddress = null;
		RemoteSigProv provider = getRemoteSigProv(getParams(), rcontext, dbc);

		Long orgId = getOrgIdOrDefault();
		Long userId = null;
		if (isExternalSession) {
			// For external sessions the user id comes from the workflow step signer, and the email
			// address is kept for the second licence record.
			userId = ((ExternalSession) session).getSigner().getUserIdId();
			emailAddress = ((ExternalSession) session).getEmailAddress();
		}
		else
			userId = getSessionUserIdId();

		//TODO avoid overcounting here in case of workflow. Instead of counting here, the request should be forwarded to the portfolio handler
		try {
			// Charged before any remote call, so a request refused for lack of licence never
			// contacts the provider; the failure reaches the client as a 400.
			LicenceCounters.getInstance().recordRemoteIdentification(1, userId, orgId, dbc);
		}
		catch (SecSignerException slcex) {
			Logger.logException(slcex);
			throw new SecResultException("Licence is exhausted for identity verification. Please contact the support to increase your licence limits", 400, slcex);
		}
		IdentVerifyHstryDao identhDao = new IdentVerifyHstryDao(rcontext, getIdentityProvider());

		//History and identification process data
		IdentVerifyHstry verifyHistory;
		if (isExternalSession) {
			// External users have no internal user id, so the entry is built without one and named
			// by the session's email address instead.
			verifyHistory = identhDao.buildHistory(orgId, null, dbc);
			verifyHistory.setUserName(((ExternalSession) session).getEmailAddress());
		}
		else
			verifyHistory = identhDao.buildHistory(orgId, userId, dbc);
		verifyHistory.setRemSigProvTypeId(provider.getRemSigProvTypeId());
		verifyHistory.setDateCreated(new Date());

		Map<String,Object> result = null;
		if (RemSigProvTypeBo.isSignMeType(provider.getRemSigProvTypeId())) {
			result = registerSignMe(provider, rcontext, dbc);
			//Create history entry if something was returned from identification process creation at service provider 
			verifyHistory.setIdentificationId((String) result.get("identificationid"));
			verifyHistory.setIdentificationType((String) result.get("identificationtype"));
			verifyHistory.setDateCreated((Date) result.get("datevalid"));
		}
		else
			throw new SecResultException("Cannot start identity verification process "
					+ "because an unknown remote signature provider is configured.", 501);

		InetAddress clientIp = getClientAddress();
		String departmentName = getSignerProfile().getDepartment();

		// A missing client address is stored as null rather than failing the registration.
		verifyHistory.setBrowserIpAddr(clientIp == null ? null : clientIp.getHostAddress());
		verifyHistory.setDepartment(departmentName);

		// A saved entry thus always has a type, even when the provider reported none.
		if (verifyHistory.getIdentificationType() == null) {
			verifyHistory.setIdentificationType("default");
		}
		// Without an identification id nothing is saved, and the licence is recorded only by the
		// earlier call.
		if (verifyHistory.getIdentificationId() == null) {
			Logger.logInfo("No identification process was started: " + verifyHistory);
		}
		else {
			try {
				identhDao.save(verifyHistory, dbc);
			}
			catch (BoException dbex) {
				Logger.logException(dbex);
				throw new SecResultException("Cannot store identity verification history entry in database: " + dbex.getMessage(), 500, dbex);
			}
			//TODO avoid overcounting here in case of workflow. Instead of counting here, the request should be forwarded to the portfolio handler
			//TODO: what if commit fails?
			try {
				// Second licence record, made only after the history entry is saved; this variant
				// gets the email address but not the connection.
				LicenceCounters.getInstance().recordRemoteIdentificationWithRollback(1, userId, orgId, emailAddress);
			}
			catch (SecSignerException slcex) {
				Logger.logException(slcex);
				throw new SecResultException("Licence is exhausted for identity verification. Please contact the support to increase your licence limits", 400, slcex);
			}
		}

		session.resetSessionUserData();

		return result;
	}

	/**
	 * Add remote signature account for user.
	 * @param rcontext required
	 * @param dbc required
	 * @return account fields merged with the identity state of the account
	 * @throws SecSignerException
	 * @throws SecResultException if remote signature provider id is wrong or the account name is missing
	 * @throws SQLException 
	 */
	private final Map<String,Object> addIdentity(RequestContext rcontext, Connection dbc) throws SecSignerException, SecResultException, SQLException {
		RemoteSigProv remsigprov = getRemoteSigProv(getParams(), rcontext, dbc);
		if (remsigprov == null)
			throw new SecResultException("Cannot add identity. Wrong remote signature provider id. Remote signature provider was not found.", 400);

		RemSigProvAccnt account = new RemSigProvAccnt();
		account.setRemSigProvTypeId(remsigprov.getRemSigProvTypeId());
		String sigmeaccount = null;
		String swisscommobil = null;
		IdProfile idprofile = null;

		// For the type matched by isSwisscomType the identity is the mobile number from the
		// request profile. For every other type the account name must be given as remsigusername
		// or remsigaccountname, tried in that order.
		if (RemSigProvTypeBo.isSwisscomType(remsigprov.getRemSigProvTypeId())) {
			idprofile = createIdProfile(null);
			account.setSwisscomIdentityId(idprofile.getMobilPhoneNr());
			swisscommobil = idprofile.getMobilPhoneNr();
		}
		else {
			idprofile = getSignerProfile();
			sigmeaccount = getFirstParamValue("remsigusername", "remsigaccountname");
			if (StringUtil.isNullOrEmpty(sigmeaccount))
				throw new SecResultException("Cannot add identity. Remote signature account name is null.", 400);
			account.setRemSigProvUserName(sigmeaccount);
		}

		// Only the first branch can reach this with both values empty, when the profile carries no
		// mobile number.
		if (StringUtil.isNullOrEmpty(sigmeaccount) && StringUtil.isNullOrEmpty(swisscommobil))
			throw new SecResultException("Cannot add identity. Remote signature account "
					+ "name and remote signature signer identity id is null.", 400);

		// The identity state is queried before anything is stored, and its signerexisting flag
		// decides whether the account is kept at all.
		Map<String,Object> validator = rcontext.getService(RemoteSignatureStateService.class).getAccountIdentityState(remsigprov, account, idprofile);
		
		boolean isExternalSession = session instanceof ExternalSession; 
		boolean hasSigner = getBoolean("signerexisting", validator);
		// When removeAccount is true the account is written to the database, otherwise it goes to
		// the session cache. Internal sessions write every account with an existing signer;
		// external sessions write only when saveaccount is exactly true.
		boolean removeAccount = hasSigner;
		if (removeAccount && isExternalSession)
			removeAccount = SoapUtils.isExactlyTrue(getParamBoolean("saveaccount"));
		
		if (hasSigner) {
			if (removeAccount) {
				RemSigProvAccntBo acctDao = new RemSigProvAccntBo(rcontext, getIdentityProvider());
				WorkflowConf wfconf = loadWorkflowConf(getSessionOrgId(), rcontext, dbc);
				if (isExternalSession) {
					// External accounts are written only when the workflow configuration allows
					// storing them; otherwise this branch stores nothing but still resets the
					// session data.
					if (wfconf.isStoreRemoteSigProvAccountExternal()) {
						WorkflStepSigner signer = ((ExternalSession) session).getSigner();
						boolean anonymizeUser = wfconf.isAnonymizeExternalUser();
						
						ExternalUserDao externalUserDao = new ExternalUserDao(rcontext, getIdentityProvider());
						// The external user record is saved first, keyed by the signer name,
						// before the account is upserted for that same name.
						ExternalUser externalUser = externalUserDao.saveExternalUserDetails(signer.getSignerName(),
								signer.getMobilePhoneNr(), signer.getSignerTitle(), signer.getSignerFirstName(),
								signer.getSignerLastName(), signer.getMailLanguage(), anonymizeUser, getSessionOrgId(), dbc);
						Logger.logTrace("Created external user " + externalUser);
						
						// The upserted account replaces the one built above, so the response shows
						// the stored record.
						if (sigmeaccount != null)
							account = acctDao.upsertExternalAccount(signer.getSignerName(),
									sigmeaccount, remsigprov.getRemSigProvTypeId(), getSessionOrgId(), dbc);
						else if (swisscommobil != null)
							account = acctDao.upsertExternalAccountByUserName(signer.getSignerName(),
									swisscommobil, remsigprov.getRemSigProvTypeId(), getSessionOrgId(), dbc);
					}
				}
				else {
					if (sigmeaccount != null)
						account = acctDao.upsertUserAccount(getSessionUserIdId(),
								sigmeaccount, remsigprov.getRemSigProvTypeId(), getSessionOrgId(), dbc);
					else if (swisscommobil != null)
						account = acctDao.upsertUserAccountByUserName(getSessionUserIdId(),
								swisscommobil, remsigprov.getRemSigProvTypeId(), getSessionOrgId(), dbc);
				}
				session.resetSessionUserData();
			}
			else
				// Keep the remsig account in the session cache
				session.putRemoteSigAccount(remsigprov.getRemSigProvTypeId().intValue(), account);
		}

		//Response fields. Careful with confidential information here!
		Map<String,Object> rvals = toMap(account);

		// Add status information from validator, if present
		if (validator != null)
			rvals.putAll(validator);

		// On a key present in both, the identity state from the validator overrides the account
		// field.
		return rvals;
	}

	/**
	 * Check the identity state at the remote signature provider
	 * @param rcontext
	 * @param dbc
	 * @return identity state
	 * @throws SecSignerException
	 * @throws SecResultException If the account name is missing for sign-me or the provider type is unknown.
	 * @throws SQLException 
	 */
	private final Map<String,Object> checkIdentity(RequestContext rcontext, Connection dbc) throws SecSignerException, SecResultException, SQLException {
		RemoteSigProv remsigprov = getRemoteSigProv(getParams(), rcontext, dbc);

		RemoteSignatureStateService stateprovider = rcontext.getService(RemoteSignatureStateService.class);
		// The provider-specific state is merged into this default map by mergeIdentityState, and
		// the merged map is the response.
		Map<String,Object> result = stateprovider.getDefaultIdentityState();
		
		if (RemSigProvTypeBo.isSignMeType(remsigprov.getRemSigProvTypeId())) {
			String accountName = getFirstParamValue("remsigusername", "remsigaccountname");
			if (StringUtil.isNullOrEmpty(accountName))
				throw new SecResultException("Cannot check identity for " + RemSigProvTypeBo.getTypeName(remsigprov.getRemSigProvTypeId()) + ". Remote signature account name is null.", 400); 

			Map<String,Object> validator = stateprovider.getSignmeIdentityState(remsigprov, accountName, false);
			stateprovider.mergeIdentityState(validator, result, remsigprov);
		}
		else if (RemSigProvTypeBo.isSwisscomType(remsigprov.getRemSigProvTypeId())) {
			IdProfile idprofile = createIdProfile(null);
			Map<String,Object> swisscominfo = stateprovider.getSwisscomIdentityState(remsigprov, idprofile);
			stateprovider.mergeIdentityState(swisscominfo, result, remsigprov);
		}
		else
			throw new SecResultException("Cannot check identity because an unknown remote signature provider is configured.", 501);

		// Profile data sent with the check is saved only after the provider answered, so a missing
		// account name or unknown type stores nothing.
		saveProfile(getSessionOrgId(), rcontext, dbc);
		session.resetSessionUserData();

		return result;
	}

	private final Map<String,Object> getWorkflowAction(RequestContext rcontext, Connection dbc) throws SQLException, SecSignerException, SecResultException {
		// The parsed workflowAction id is handed to the state service without further checks.
		Long workflowActionId = getLongParamValue("workflowAction");
		return rcontext.getService(RemoteSignatureStateService.class).getProvidersState(workflowActionId);
	}

	/**
	 * Creates or resumes a verification process and caches the resulting account in the session.
	 * With reidentify an existing account is reused; otherwise a new account is registered, either
	 * as a shadow account or under a username and password from the request. The response map has
	 * one of three shapes, chosen at the end by the state of the returned process.
	 */
	private final Map<String,Object> registerSignMe(RemoteSigProv sigprovider, RequestContext rcontext, Connection dbc) throws SecSignerException, SecResultException, SQLException {
		Logger.logInfo("Register identity for sign-me " + sigprovider);
		// Guards direct calls; registerIdentity already checks the type before calling.
		if (!RemSigProvTypeBo.isSignMeType(sigprovider.getRemSigProvTypeId()))
			throw new SecResultException("Cannot register identity for signme. The remote signature provider is of type " + RemSigProvTypeBo.getTypeName(sigprovider.getRemSigProvTypeId()));

		SignMeRemoteSigner signme = new SignMeRemoteSigner(sigprovider.getSignmeApiUrl(), sigprovider.getOrgId(),
				sigprovider.getPartnerAccount(), sigprovider.getPartnerAccountPwd(), sigprovider.getPartnerRole(),
				sigprovider.getHttpBasicAuthUser(), sigprovider.getHttpBasicAuthPwd(), sigprovider.getPrefIdentVerType());
		
		Long orgId = getSessionOrgId();
		WorkflowConf wfconf = loadWorkflowConf(orgId, rcontext, dbc);
		
		RemSigProvAccntBo acctDao = new RemSigProvAccntBo(rcontext, getIdentityProvider());
		IdentityVerificationProcess identprocess = null;
		
		boolean isExternalSession = session instanceof ExternalSession;
		String username = null;
		Long userId = null;
		String emailAddress = null;
		boolean shadowAccount = false;
		boolean storeAccount = false;
		boolean storeDocAccount = false;
		// External users store accounts only if the workflow configuration allows it, and both
		// storage flags follow that setting; internal users always store.
		if (isExternalSession) {
			emailAddress = ((ExternalSession) session).getEmailAddress();
			shadowAccount = wfconf.isShadowAccountsExternalUser();
			storeDocAccount = wfconf.isStoreRemoteSigProvAccountExternal();
			storeAccount = storeDocAccount;
		}
		else {
			userId = getSessionUserIdId();
			shadowAccount = wfconf.isShadowAccountsInternalUser();
			storeAccount = true;
			storeDocAccount = true;
		}

		// Callback base: the redirecturl parameter, else the Referer header, else the server base
		// URL.
		String redirectUrl = getFirstParamValue("redirecturl");
		if (redirectUrl == null) {
			redirectUrl = getRequest().getReferer();
			if (StringUtil.isNullOrEmpty(redirectUrl))
				redirectUrl = getServerBaseUrl();
		}
		String successUrl = redirectUrl;
		String errorUrl = redirectUrl;
		String cancelUrl = redirectUrl;
		
		String successquery = getFirstParamValue("successdlg");
		if (StringUtil.isNotEmpty(successquery)) {
			successUrl = Url.appendQuery(successUrl, successquery);
			// Each dialog query is appended to its own URL and dropped if the result is longer
			// than 254 characters. For example, a 240-character redirect URL with a 20-character
			// query falls back to the bare redirect URL.
			if (successUrl.length() > 254)
				//Truncate the query back to the base url
				successUrl = redirectUrl;
		}
		String errorquery = getFirstParamValue("errordlg");
		if (StringUtil.isNotEmpty(errorquery)) {
			errorUrl = Url.appendQuery(errorUrl, errorquery);
			if (errorUrl.length() > 254)
				//Truncate the query back to the base url
				errorUrl = redirectUrl;
		}
		String cancelquery = getFirstParamValue("canceldlg");
		if (StringUtil.isNotEmpty(cancelquery)) {
			cancelUrl = Url.appendQuery(cancelUrl, cancelquery);
			if (cancelUrl.length() > 254)
				// Truncate the query back to the base url
				cancelUrl = redirectUrl;
		}
		CallbackUrls callbacks = new CallbackUrls(successUrl, errorUrl, cancelUrl);
		
		boolean reidentify = Boolean.parseBoolean(getFirstParamValue("reidentify"));
		if (reidentify) {
			Logger.logTrace("Identity must be re-identified.");

			RemSigProvAccnt account = null;
			// Account lookup order: the account with remsigaccountid among the user's accounts,
			// else the first of them, else the session cache. An id that matches none gives null
			// and skips the cache.
			Long remsigaccountid = getLongParamValue("remsigaccountid");
			List<RemSigProvAccnt> accounts;
			// Internal users are searched by user id, external users by email address with the
			// lenient lookup.
			if (userId != null)
				accounts = acctDao.findAccountsByUserIdAndTypeChecked(userId, sigprovider.getRemSigProvTypeId(), orgId, dbc);
			else if (emailAddress != null)
				accounts = acctDao.findAccountsByExternalUserAndTypeLenient(emailAddress, sigprovider.getRemSigProvTypeId(), orgId, dbc);
			else
				throw new SecResultException("Cannot start reidentification for user. Neither UsyerId nor external username was given.", 400);
			if (remsigaccountid != null)
				account = findAccountById(accounts, remsigaccountid);
			else {
				if(!accounts.isEmpty()) {
					account = accounts.get(0);
				}
				else {
					// If we did not find an account, try the session cache
					account = session.getRemoteSigAccount(sigprovider.getRemSigProvTypeId().intValue());
				}
			}
			// Last resort: an account built from the username parameter, or failing that from
			// identifierid; username wins when both are set.
			if (account == null) {
				// Fall back to the parameters "username" or "identifierid" sent from the client
				String requestedUsername = getFirstParamValue("username");
				if (StringUtil.isNotEmpty(requestedUsername)) {
					account = new RemSigProvAccnt();
					account.setRemSigProvUserName(requestedUsername);
				}
				else {
					String identificationid = getFirstParamValue("identifierid");
					if (StringUtil.isNotEmpty(identificationid)) {
						account = new RemSigProvAccnt();
						account.setSignmeIdentityId(identificationid);
					}
				}
			}
			else if (!RemSigProvTypeBo.isSignMeType(account.getRemSigProvTypeId()))
				throw new SecResultException("Cannot re-identity userfor signme. The remote signature account belongs to remote signature provider of type " + RemSigProvTypeBo.getTypeName(account.getRemSigProvTypeId()));
			
			// The provider calls below need a user name or an identity id.
			if (account == null || (account.getRemSigProvUserName() == null && account.getSignmeIdentityId() == null))
				throw new SecResultException("Could not re-identify account and start identity verification process. Username and signer identity id is null.", 500);

			try {
				// When hasRemoteUserName holds, the verification starts from the identity id.
				// Otherwise it starts from the user name, which is then kept for the USERNAME
				// parameter of the process URL.
				if (RemSigProvAccntBo.hasRemoteUserName(account)) {
					identprocess = signme.createSignerVerification(account.getSignmeIdentityId(), callbacks, dbc);
				}
				else {
					identprocess = signme.createVerificationProcess(account.getRemSigProvUserName(), callbacks, dbc);
					username = account.getRemSigProvUserName();
				}
			} catch (SignMeException signmex) {
				Logger.logException(signmex);
				String ecode = signmex.getErrorCode();
				// If the account is already active on SignMe, create a result such that the workflow can continue
				if ("E002.000.27/08001b".equals(ecode)) {
					// With a non-null process result this leads to the already-identified branch
					// below when isUsable holds, and to the process-URL branch otherwise.
					identprocess = new IdentityVerificationProcess();
					identprocess.setProcessResult(SignerStatus.EMPTY);

					session.putRemoteSigAccount(sigprovider.getRemSigProvTypeId().intValue(), account);
				}
				// For other errors, throw
				else
					throw new SecResultException(signmex.translateMessage(getLanguage()), signmex);
			}
		}
		else {
			Logger.logTrace("New identity verification process is created for identity.");
			CountryDialingInfo mobprefix = getPhoneNumber("mobilephonenr");
			CountryDialingInfo landprefix = getPhoneNumber("landlinenr");
			// At least one of mobilephonenr and landlinenr must parse; a missing one is sent as an
			// empty string.
			if (mobprefix == null && landprefix == null)
				//TODO externalize text
				throw new SecResultException("At least one phone number must be specified.", 400);

			try {
				// The request parameter map is extended with the formatted numbers and handed to
				// the signer as person data; any failure here becomes a 400.
				Map<String,Object> dparams = getParams();
				dparams.put("mobilephonenr", mobprefix == null ? "" : mobprefix.getDialingLabel());
				dparams.put("landlinenr", landprefix == null ? "" : landprefix.getDialingLabel());
				signme.setParameters(dparams);
			} catch (Exception e) {
				throw new SecResultException("Cannot parse additional values for person identification: " + e.getMessage(), 400, e);
			}

			// The profile is saved before the provider call, for internal users with its own
			// commit, so a later registration failure does not undo it.
			saveProfile(orgId, rcontext, dbc);

			RemSigProvAccnt newaccount = null;
			if (shadowAccount) {
				try {
					// Shadow registration returns an identity id. It is stored with the ByUserName
					// upserts when accounts are stored, and is kept in an unsaved account
					// otherwise.
					identprocess = signme.registerShadowAccount(callbacks, dbc);
					String identityId = identprocess.getIdentityId();
					if (storeAccount) {
						if (userId != null)
							newaccount = acctDao.upsertUserAccountByUserName(userId, identityId, sigprovider.getRemSigProvTypeId(), orgId, dbc);
						else if (emailAddress != null)
							newaccount = acctDao.upsertExternalAccountByUserName(emailAddress, identityId, sigprovider.getRemSigProvTypeId(), orgId, dbc);
					}
					else {
						newaccount = new RemSigProvAccnt();
						newaccount.setSignmeIdentityId(identityId);
						newaccount.setRemSigProvTypeId(sigprovider.getRemSigProvTypeId());
					}
				} catch (SignMeException signmex) {
					Logger.logException(signmex);
					String ecode = signmex.getErrorCode();
					// Here identprocess and newaccount stay null, so null is cached for the type
					// and the response only logs that no process was created.
					if ("E002.000.27/08001b".equals(ecode)) {
						// Account is already active on SignMe; no account is stored
					}
					// For other errors, throw
					else
						throw new SecResultException(signmex.translateMessage(getLanguage()), signmex);
				}
			}
			else {
				username = getFirstParamValue("username");
				if (StringUtil.isNullOrEmpty(username))
					throw new SecResultException("Could not create account and start identity verification process. Given username is null", 400);

				String password = getFirstParamValue("password");
				try {
					// Only the username is required; the password is passed as received.
					identprocess = signme.registerPerson(username, password, callbacks, dbc);
					if (storeDocAccount) {
						if (userId != null)
							newaccount = acctDao.upsertUserAccount(userId, username, sigprovider.getRemSigProvTypeId(), orgId, dbc);
						else
							newaccount = acctDao.upsertExternalAccount(emailAddress, username, sigprovider.getRemSigProvTypeId(), orgId, dbc);
					}
					else {
						newaccount = new RemSigProvAccnt();
						newaccount.setRemSigProvUserName(username);
						newaccount.setRemSigProvTypeId(sigprovider.getRemSigProvTypeId());
					}
				} catch (SignMeException signmex) {
					Logger.logException(signmex);
					String ecode = signmex.getErrorCode();
					// If the account is already active on SignMe, store the account such that the workflow can continue
					if ("E002.000.27/08001b".equals(ecode)) {
						// This error stores the account the same way as success, but identprocess
						// stays null, so the response carries no process data.
						if (storeDocAccount) {
							if (userId != null)
								newaccount = acctDao.upsertUserAccount(userId, username, sigprovider.getRemSigProvTypeId(), getSessionOrgId(), dbc);
							else
								newaccount = acctDao.upsertExternalAccount(emailAddress, username, sigprovider.getRemSigProvTypeId(), getSessionOrgId(), dbc);
						}
						else {
							newaccount = new RemSigProvAccnt();
							newaccount.setRemSigProvUserName(username);
						}
					}
					// For other errors, throw
					else
						throw new SecResultException(signmex.translateMessage(getLanguage()), signmex);
				}
			}
			// Replaces the cached account for this provider type, possibly with null.
			session.putRemoteSigAccount(sigprovider.getRemSigProvTypeId().intValue(), newaccount);
		}

		session.resetSessionUserData();
		//Response fields. Careful with confidential information here!
		Map<String,Object> rvals = new HashMap<String, Object>();
		// No process gives an empty map. A usable process with a result returns that result plus
		// the identity state derived from it. Any other process returns its fields plus the
		// process URL, identificationid and datevalid.
		if (identprocess == null) {
			Logger.logInfo("Neither an identity verification process nor a registration process was created for SecSign ID '" + session.getUserIdentity() + "'.");
		}
		else if (identprocess.isUsable() && identprocess.getProcessResult() != null) {
			Logger.logInfo("No identity verification process was started as the user is already identified and has a signer status.");

			// Convert the process result to a map and derive the identity state from it
			Map<String,Object> processResult = SoapUtils.toMap(identprocess.getProcessResult(), false);
			Map<String,Object> identityState = rcontext.getService(RemoteSignatureStateService.class).getIdentityStateFromMap(processResult);
			rvals.putAll(processResult);
			rvals.putAll(identityState);
		}
		else {
			rvals.putAll(SoapUtils.toMap(identprocess, false));
			String processUrl = identprocess.getVerificationUrl();
			if (StringUtil.isNotEmpty(processUrl)) {
				// USERNAME is added only for username registrations, while LO with value M is
				// appended to every process URL.
				if (!shadowAccount && StringUtil.isNotEmpty(username))
					processUrl = Url.appendParam(processUrl, Pair.of("USERNAME", username));
				processUrl = Url.appendParam(processUrl, Pair.of("LO", "M"));
				rvals.put("identityverificationprocessurl", processUrl);
			}
			rvals.put("identificationid", identprocess.getIdentityVerificationProcessId());
			try {
				// An unparsable end timestamp is only logged, so datevalid is then missing and
				// registerIdentity stores a null creation date.
				rvals.put("datevalid", DateUtils.parseDate(identprocess.getUsableEndTimestamp()));
			}
			catch (ParseException parsex) {
				Logger.logException(parsex);
			}
		}

		return rvals;
	}

	/**
	 * Linear search returning the first account whose id equals accountId, skipping null entries;
	 * accountId must not be null, and no match gives null.
	 */
	private static RemSigProvAccnt findAccountById(List<RemSigProvAccnt> accounts, Long accountId) {
		for (RemSigProvAccnt candidate : accounts) {
			if (candidate != null && accountId.equals(candidate.getId()))
				return candidate;
		}
		return null;
	}

	/**
	 * Cancels a process at the provider and deletes the stored account. The session accounts are
	 * cleared before the remote call, so they are gone even when deletion at the provider fails.
	 * For types not matched by isSignMeType nothing else happens.
	 */
	private final void cancelIdentity(String identProcId, Long remsigprovid, Long accountid, RequestContext rcontext, Connection dbc) throws SecResultException, SQLException, SecSignerException {
		Logger.logInfo("Cancel identity verification process '" + identProcId + "' for session user '" + session.getUserDisplayName() + "'.");
		if (remsigprovid == null)
			throw unparsableParameter("RemoteSigProvider");

		Long orgId = getSessionOrgId();

		RemoteSigProvManager remsigprovmngr = new RemoteSigProvManager(rcontext, getIdentityProvider());
		RemoteSigProv sigprovider = remsigprovmngr.getByIdForOrg(remsigprovid, orgId, dbc);
		if (sigprovider == null)
			throw notFound("RemoteSigProvider", remsigprovid);

		// Remove any account from the session
		session.clearRemoteSigAccounts();
		session.resetSessionUserData();

		if (RemSigProvTypeBo.isSignMeType(sigprovider.getRemSigProvTypeId())) {
			SignMeRemoteSigner signme = new SignMeRemoteSigner(sigprovider.getSignmeApiUrl(), sigprovider.getOrgId(),
					sigprovider.getPartnerAccount(), sigprovider.getPartnerAccountPwd(), sigprovider.getPartnerRole(),
					sigprovider.getHttpBasicAuthUser(), sigprovider.getHttpBasicAuthPwd(), sigprovider.getPrefIdentVerType());

			try {
				signme.deleteSigner(identProcId);
			} catch (SignMeException signmex) {
				throw new SecResultException(signmex.translateMessage(getLanguage()), signmex);
			}
			if (accountid != null) {
				RemSigProvAccntBo acctDao = new RemSigProvAccntBo(rcontext, null);
				try {
					RemSigProvAccnt account = acctDao.getAccount(accountid, orgId, dbc);
					// The account is deleted only when it exists and its identity id passes
					// isValidHash64; a null accountid skips this step.
					if (account != null && SignMeRemoteSigner.isValidHash64(account.getSignmeIdentityId()))
						acctDao.deleteAccount(account.getId(), orgId, dbc);
				} catch (SecSignerException | SQLException sqlex) {
					// Both database and business errors surface as an internal error.
					throw internalError("Could not delete remote signature provider account", sqlex);
				}
			}
		}
	}


	/**
	 * Save the profile data sent with the request for the session user
	 * @param orgId
	 * @param rcontext
	 * @param dbc
	 * @throws SecSignerException
	 * @throws SecResultException 
	 * @throws SQLException 
	 */
	private final void saveProfile(Long orgId, RequestContext rcontext, Connection dbc) throws SecSignerException, SQLException, SecResultException {
		boolean isExternalSession = session instanceof ExternalSession;
		//TODO format telephone number, in profile and also in AddIdentity!

		boolean saveProfile = Boolean.parseBoolean(getFirstParamValue("saveinprofile"));
		
		WorkflowConf wfconf = loadWorkflowConf(orgId, rcontext, dbc);

		Long userId = null;
		String emailAddress = null;
		if (isExternalSession) {
			emailAddress = ((ExternalSession) session).getEmailAddress();
		}
		else
			userId = getSessionUserIdId();

		// External users are always updated
		if (isExternalSession) {
			// Without saveinprofile every detail field is passed as null. With it, each empty
			// request value falls back to the signer's current value.
			boolean anonymize = wfconf.isAnonymizeExternalUser();
			ExternalUserDao extUserDao = new ExternalUserDao(rcontext, getIdentityProvider());
			String title = null;
			String firstName = null;
			String lastName = null;
			String mobilePhoneNr = null;
			String language = null;
			if (saveProfile) {
				WorkflStepSigner signer = ((ExternalSession) session).getSigner();
				title = getFirstParamValue("title");
				if (StringUtil.isNullOrEmpty(title))
					title = signer.getSignerTitle();

				firstName = getFirstParamValue("firstname");
				if (StringUtil.isNullOrEmpty(firstName))
					firstName = signer.getSignerFirstName();

				lastName = getFirstParamValue("lastname");
				if (StringUtil.isNullOrEmpty(lastName))
					lastName = signer.getSignerLastName();

				// Note we store the sort key since this is an external user
				CountryDialingInfo cdi = getPhoneNumber("mobilephonenr");
				// A missing or unparsable number keeps the signer's stored number.
				if (cdi == null)
					mobilePhoneNr = signer.getMobilePhoneNr();
				else
					mobilePhoneNr = cdi.getSortKey();

				language = getFirstParamValue("language");
				if (StringUtil.isNullOrEmpty(language))
					language = signer.getMailLanguage();
			}
			extUserDao.saveExternalUserDetails(emailAddress, mobilePhoneNr, title, firstName, lastName, language, anonymize, orgId, dbc);
		}
		else {
			// Internal profiles are written only with saveinprofile, and the update is committed
			// here at once, apart from the caller's later work.
			if (saveProfile) {
				IdProfileDao idpdao = new IdProfileDao(rcontext, getIdentityProvider());
				IdProfile idprofile = createIdProfile(new ArrayList<String>());
				IdProfile entry = new IdProfile();
				entry.setUserIdId(userId);
				
				try {
					idpdao.update(idprofile, entry, dbc);

					dbc.commit();
				}
				catch (BoException dbex) {
					Logger.logException(dbex);
					throw new SecResultException("Cannot save profile data in database: " + dbex.getMessage(), 500, dbex);
				}
			}
		}
	}

	@Override
	public StringBuilder createHtml() {
		return null;
	}
}
