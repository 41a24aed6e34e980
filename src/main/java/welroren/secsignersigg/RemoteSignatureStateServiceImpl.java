/*
 * Builds the remote-signature data the portal shows for the session user: the usable providers,
 * their accounts with identity verification state, the session account, a list of type-17
 * providers and workflow flags. getProvidersState drives the work. It calls loadProviders and
 * loadProviderAccounts, which cache their lists as session attributes. filterAccounts then calls
 * getAccountIdentityState for each account. That method asks Sign.me or Swisscom for a state, and
 * mergeIdentityState turns the state into the ___hasaccount, ___isidentified and ___reidentify
 * flags. Sign.me states are cached as expiring session attributes. Identity results are written to
 * stored accounts in the database, or set on accounts that are not saved yet.
 */
package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflowConf;

@ServiceComponent
public class RemoteSignatureStateServiceImpl implements
		RemoteSignatureStateService {

	/**
	 * Supplies the licence and is passed to the global-right check and to the provider and account
	 * helpers.
	 */
	@InjectDependency
	private RequestContext ctx;

	@InjectDependency
	private Connection con;

	/**
	 * Holds the cached provider lists, account lists and Sign.me states as attributes. Its
	 * concrete type separates external users from internal ones.
	 */
	@InjectDependency
	private ServerSession session;

	@InjectDependency
	private IdProfileService profileService;

	@InjectDependency
	private WorkflowConfProvider workflowConfigService;

	@Override
	public Map<String, Object> getProvidersState(Long remoteSignatureTypeId)
			throws SecSignerException, SQLException, SecResultException {
		// Read the providers (from the session cache or the database)
		List<RemoteSigProv> providers = loadProviders();

		// If requested, we restrict the result to the given signature type
		if (remoteSignatureTypeId != null) {
			// Type 21 keeps providers that have any type enabled for the session user's id value.
			// A type that WorkflActionTypeDao does not report as remote empties the list. Any
			// other type keeps only the providers that support exactly that type.
			if (remoteSignatureTypeId.intValue() == 21) {

				providers = providers
						.stream()
						.filter(provider -> RemoteSigProvManager
								.hasAnyEnabledType(provider,
										getSessionProfileId(), ctx, con))
						.collect(Collectors.toList());
			} else if (!WorkflActionTypeDao
					.isRemoteSignatureType(remoteSignatureTypeId.intValue())) {
				providers = Collections.emptyList();
			} else {
				providers = providers
						.stream()
						.filter(provider -> RemoteSigProvManager.hasSignatureType(
								provider, remoteSignatureTypeId.intValue()))
						.collect(Collectors.toList());
			}
		}

		// Get the existing accounts for the providers
		List<RemSigProvAccnt> accountList = loadProviderAccounts();

		// Get the current user's profile
		IdProfile sessionUserProfile = profileService.getCurrentIdProfile();

		// ...and bundle everything
		List<RemoteSigProvMapper> providerMappers = RemoteSigProvMapper
				.createForProviders(providers, accountList, sessionUserProfile);

		// Check the accounts
		filterAccounts(providerMappers);

		// Collect the data for the portal
		Map<String, Object> result = new HashMap<>();
		List<Object> providersToPortal = new ArrayList<>(providerMappers.size());
		// Each mapper becomes one provider map whose "accounts" entry lists account maps, with the
		// state computed by filterAccounts laid over the account fields.
		for (RemoteSigProvMapper mapper : providerMappers) {
			List<Object> accountsForProvider = new ArrayList<>();
			for (Pair<RemSigProvAccnt, Map<String, Object>> mapping : mapper.getAccountSettings()) {
				RemSigProvAccnt account = mapping.getKey();
				Map<String, Object> accountMap = BaseDao
						.getBoAsMap(account);

				Map<String, Object> state = mapping
						.getValue();
				// A null state leaves only the plain account fields.
				if (state != null) {
					accountMap.putAll(state);
				}
				accountsForProvider.add(accountMap);
			}

			Map<String, Object> providerDetails = getProviderDetails(mapper
					.getProvider());

			// Swisscom providers get one blank account map instead of the user's accounts, so the
			// client always sees exactly one entry for them.
			if(RemSigProvTypeBo.isSwisscomType(mapper.getProvider()
					.getRemSigProvTypeId())) {
				providerDetails.put(
						"accounts", 
						Collections.singletonList(
								BaseDao.getBoAsMap(new RemSigProvAccnt())));
			} else {
				providerDetails.put("accounts", accountsForProvider);
			}

			// Account of the session user for this provider type, if any
			RemSigProvAccnt sessionAccount = session
					.getRemoteSigAccount(mapper.getProvider()
							.getRemSigProvTypeId().intValue());

			// The session account is looked up by provider type, so providers of the same type
			// share it. Its identity state is computed again here and can update the database or
			// the account object, just as in filterAccounts.
			if (sessionAccount == null) {
				providerDetails.put("sessionaccount", null);
			} else {
				Map<String, Object> verificationState = getAccountIdentityState(
						mapper.getProvider(), sessionAccount,
						sessionUserProfile);

				Map<String, Object> sessionAccountMap = BaseDao
						.getBoAsMap(sessionAccount);
				if (verificationState != null) {
					sessionAccountMap.putAll(verificationState);
				}

				providerDetails.put("sessionaccount", sessionAccountMap);
			}
			providersToPortal.add(providerDetails);
		}

		result.put("userremsigprovlist", providersToPortal);

		// Now get the providers supporting signature type 17
		List<Object> verifierForPortal = new ArrayList<>(providerMappers.size());
		// Iterates the type-filtered providers rather than the mappers, so a provider dropped by
		// filterAccounts can still appear in this list. The capacity given above is only a sizing
		// hint.
		for (RemoteSigProv verifier : providers) {
			if (RemoteSigProvManager.hasSignatureType(verifier, 17)) {
				verifierForPortal.add(getProviderDetails(verifier));
			}
		}
		result.put("sealingremsigprovlist", verifierForPortal);

		result.put("config", getWorkflowConfigMap());
		return result;
	}
	
	/**
	 * Returns the provider list cached in the session, or builds it from getAvailableProviders.
	 * When the licence enables remote signature and a workflow configuration exists, only
	 * providers with at least one allowed kind whose paired flag is enabled are kept. While the
	 * attribute exists, later changes to rights or configuration are not seen by this session.
	 */
	private final List<RemoteSigProv> loadProviders() 
			throws SQLException, SecSignerException, SecResultException {
		Logger.logInfo("Get remote signature provider list for session user '"
						+ this.session.getUserDisplayName() + "'");
		
		// A cache hit skips both the database read and the workflow filter.
		if (this.session.hasAttribute(
				"RemoteSignatureProviderListForSessionUser")) {

			// Use stored values
			return (List<RemoteSigProv>) this.session.getAttribute(
					"RemoteSignatureProviderListForSessionUser");
		} 
		
		// Read values from database
		List<RemoteSigProv> result = getAvailableProviders();
		// A null list from the database is cached as an empty list.
		if (result == null) {
			result = Collections.emptyList();
		}
		else if (this.ctx.getLicence()
				.isRemoteSignatureEnabled()) {
			// Keep only providers supporting a signature type which is
			// enabled in the workflow configuration
			WorkflowConf workflowConf = 
					this.workflowConfigService.getWorkflowConf(
							getSessionUserId());
			
			if (workflowConf != null) {
				for (final Iterator<RemoteSigProv> it = result.iterator(); it
						.hasNext();) {
					RemoteSigProv p = it.next();
					boolean keepResult = false;
					// The checks run in a fixed order and the first match keeps the provider.
					// Example: a provider allowing only advanced signatures stays when flag 8 is
					// enabled, even if flag 9 is off.
					if (p.getQualSigAllowed() && 
							workflowConf.isFlagEnabledInOther(9)) {
						keepResult = true;
					}
					else if (p.getAdvancedSigAllowed() && 
							workflowConf.isFlagEnabledInOther(8)) {
						keepResult = true;
					}
					else if (p.getDigSealSigAllowed() && 
							workflowConf.isFlagEnabledInOther(17)) {
						keepResult = true;
					}
					else if (p.getSimpleSigAllowed() && 
							workflowConf.isFlagEnabledInOther(18)) {
						keepResult = true;
					}

					if (keepResult == false) {
						it.remove();
					}
				}
			}
		}
		
		// The filtered list, not the raw one, is what gets cached.
		this.session.putAttribute(
				"RemoteSignatureProviderListForSessionUser", (Object) result);

		return result;
	}

	/**
	 * Caches under its own session attribute, like loadProviders. External sessions find accounts
	 * by e-mail address and internal ones by user id, and both are scoped with the value from
	 * getSessionUserId.
	 */
	private final List<RemSigProvAccnt> loadProviderAccounts() throws SecSignerException, SQLException {
		Logger.logInfo("Get remote signature provider account list for session "
				+ "user '" + this.session.getUserDisplayName() + "'");
		if (this.session.hasAttribute(
				"RemoteSignatureAccountListForSessionUser")) {
			return (List<RemSigProvAccnt>) this.session.getAttribute(
					"RemoteSignatureAccountListForSessionUser");
		} 
		
		RemSigProvAccntBo provAccounts = 
				new RemSigProvAccntBo(this.ctx, null);

		List<RemSigProvAccnt> result; 
		if (this.session instanceof ExternalSession) {
			String emailAddress = ((ExternalSession)this.session).
					getEmailAddress();
			result = provAccounts.findAccountsByExternalUser(
					emailAddress, getSessionUserId(), this.con);
		}
		else {
			result = provAccounts.findAccountsByUserId(
					this.session.getUserId().getId(), 
					getSessionUserId(), this.con);
		}
		
		this.session.putAttribute(
				"RemoteSignatureAccountListForSessionUser", 
				(Object) result);

		return result;
	}
	
	/**
	 * Checks the identity verification state of the accounts. For Sign.me,
	 * an account with a remote user name but without a valid hash64 identity
	 * is deleted from the database and its provider entry is removed from the
	 * list.
	 *  
	 * @param remoteSignProviders
	 * 
	 * @throws RestException 
	 * @throws ServiceException 
	 * @throws SQLException 
	 */
	private final void filterAccounts(
			List<RemoteSigProvMapper> remoteSignProviders) 
					throws SecResultException, SecSignerException, SQLException {
		if (CollectionUtils.isEmpty(remoteSignProviders)) {
			return;
		}
		
		// We use this DAO for deleting data from the database.
		RemSigProvAccntBo accountDao = 
				new RemSigProvAccntBo(this.ctx, null);

		// Mappers are removed through the iterator, so the caller's list is shortened in place.
		for (final Iterator<RemoteSigProvMapper> it = remoteSignProviders.
				iterator(); it.hasNext();) {
			RemoteSigProvMapper p = it.next();
			RemoteSigProv provider = p.getProvider();

			for (final RemSigProvAccnt account : p.getAccounts()) {
				// Only check which account we can still use in 
				// Sign.me
				if (RemSigProvTypeBo.isSignMeType(
						provider.getRemSigProvTypeId())) {
					Logger.logInfo("Get remote identity verification state for "
							+ "remote signature account '" + account
							+ "' for remote signature provider '"
							+ RemSigProvTypeBo.getTypeName(
									account.getRemSigProvTypeId()) + "'");

					// The identity string checked here is the same one that
					// getAccountIdentityState later passes to getSignmeIdentityState.
					String userHash = RemSigProvAccntBo.getAccountIdentity(
							account);
					boolean hasUserName = RemSigProvAccntBo.hasRemoteUserName(
							account);
					boolean isValidHash = SignMeRemoteSigner.isValidHash64(
							userHash);
					
					// Example: an account with a user name whose identity string fails
					// isValidHash64 is deleted if it has an id, and its whole provider mapper is
					// dropped. The break skips the provider's remaining accounts, since the mapper
					// is gone.
					if (hasUserName && !isValidHash) {
						// Remove the stored account from our database.
						if (account.getId() != null) {
							accountDao.deleteAccount(
									account.getId(), getSessionUserId(), 
									this.con);
						}

						// Remove this provider entry from processing
						it.remove();
						break;
					}
				}
				
				// Consider identity verification state by 
				// connecting to the providers API
				Map<String, Object> verificationState = 
						getAccountIdentityState(provider, account, 
								p.getProfile());

				// Every remaining account gets a state, not only Sign.me accounts.
				// getAccountIdentityState throws for provider types it does not handle, which
				// aborts the whole getProvidersState call.
				p.addAccountSettings(account, verificationState);
			}
		}
	}

	/**
	 * Check the given remote signature account for the identity state
	 * of the remote signature subject and store that state in the database
	 * or, for an account not stored yet, in the account itself.
	 *    
	 * @param remoteSignatureProvider
	 * @param account
	 * @param sessionUserProfile
	 * 
	 * @throws RestException 
	 * @throws ServiceException
	 * @throws SQLException 
	 */
	@Override
	public Map<String, Object> getAccountIdentityState(
			RemoteSigProv remoteSignatureProvider, RemSigProvAccnt account, 
			IdProfile sessionUserProfile) 
					throws SecResultException, SecSignerException, SQLException {
		// Starting from the default flags means every branch returns ___hasaccount,
		// ___isidentified and ___reidentify. The Sign.me and Swisscom branches overlay them
		// through mergeIdentityState, whose boolean result is not used here.
		Map<String, Object> accountInfo = getDefaultIdentityState();

		if (RemSigProvTypeBo.isSignMeType(
				remoteSignatureProvider.getRemSigProvTypeId())) {
			
			Logger.logInfo("Get remote identity verification state for remote "
					+ "signature account '" + account
					+ "' for remote signature provider '"
					+ RemSigProvTypeBo.getTypeName(
							account.getRemSigProvTypeId()) + "'");
			
			// Consider identity verification state by 
			// connecting to the providers API.
			Map<String, Object> signMeSignerState = getSignmeIdentityState(
					remoteSignatureProvider, 
					RemSigProvAccntBo.getAccountIdentity(
							account), true);
			
			mergeIdentityState(signMeSignerState, 
					accountInfo, remoteSignatureProvider);

			String currentState = 
					Objects.toString(signMeSignerState.get(
							"currentidentityverificationstate"), null);
			String minimumState = 
					Objects.toString(signMeSignerState.get(
							"minimumidentityverificationstate"), null);

			// Only a value that is a Date counts as the end date. A value of any other type is
			// treated as absent.
			Date identityEndDate = null;
			if (signMeSignerState.containsKey(
					"identificationvalidityenddate")) {
				Object dateValue = signMeSignerState.get(
						"identificationvalidityenddate");
				if (dateValue instanceof Date) {
					identityEndDate = (Date) dateValue;
				}
			}

			// These flags are read from the raw Sign.me state, not from the merged accountInfo.
			boolean isSigningPossible = getBooleanFlag("signingpossible", 
					signMeSignerState);
			boolean isIdentityVerificationStateSufficient = 
					getBooleanFlag("identityverificationstatesufficient", 
							signMeSignerState);
			
			// Nothing is stored unless the provider reported a current state or an end date. An
			// account with an id is updated in the database, and a failure there is only logged.
			// An unsaved account gets the values set on the object instead.
			if (currentState != null || identityEndDate != null) {
				if (account.getId() != null) {
					RemSigProvAccntBo provAccounts = 
							new RemSigProvAccntBo(this.ctx, null);
					try {
						provAccounts.updateIdentValidity(
								account.getId(),
								identityEndDate, currentState, 
								minimumState,
								isIdentityVerificationStateSufficient,
								isSigningPossible,
								getSessionUserId(), this.con);
					} catch (Exception e) {
						// A failed update is only logged
						Logger.logException(e);
					}
				} else {
					account.setIdentValidUntil(identityEndDate);
					account.setIdentStatus(currentState);
					account.setMinIdentStatus(minimumState);
					account.setIdentSufficient(
							isIdentityVerificationStateSufficient);
					account.setSigningPossible(
							isSigningPossible);
				}					
			} 
		} else if (RemSigProvTypeBo.isSwisscomType(
				remoteSignatureProvider.getRemSigProvTypeId())) {
			Logger.logInfo("Get remote identity verification state for profile '"
					+ sessionUserProfile + "'"
					+ " for remote signature provider '"
					+ RemSigProvTypeBo.getTypeName(
							remoteSignatureProvider.getRemSigProvTypeId()) + "'");
			Map<String, Object> swisscomSignerState = 
					getSwisscomIdentityState(remoteSignatureProvider, 
							sessionUserProfile);
			
			mergeIdentityState(swisscomSignerState, accountInfo, 
					remoteSignatureProvider);
			
			String serialNumber = 
					Objects.toString(swisscomSignerState.get(
							"serialnumberfromverifycall"), null);

			// The serial number is stored as both the current and the minimum status, and marks
			// the identity sufficient and signing possible. Stored and unsaved accounts are
			// handled the same way as in the Sign.me branch.
			if (StringUtil.isNotEmpty(serialNumber) && account != null) {
				if (account.getId() != null) {
					// Save to database only
					RemSigProvAccntBo provAccounts = 
							new RemSigProvAccntBo(this.ctx, null);
					
					try {
						provAccounts.updateIdentValidity(
								account.getId(),
								null, serialNumber, 
								serialNumber,
								true,
								true,
								getSessionUserId(), this.con);
					} catch (Exception e) {
						// A failed update is only logged
						Logger.logException(e);
					}
				} else {
					// Simply add to account information for client 
					// processing
					account.setIdentStatus(serialNumber);
					account.setMinIdentStatus(serialNumber);
					account.setIdentSufficient(Boolean.TRUE);
					account.setSigningPossible(Boolean.TRUE);
				}
			} 
		} else if (RemSigProvTypeBo.isDocusignType(
				remoteSignatureProvider.getRemSigProvTypeId())) {
			// Docusign counts as identified without any remote call, while ___hasaccount stays
			// false from the defaults.
			accountInfo.put("___isidentified", Boolean.TRUE);
		} else {
			// Any other provider type aborts the request with HTTP 501.
			throw new RestException(
					"Cannot check identity verification state because an "
					+ "unknown remote signature provider (type "
					+ remoteSignatureProvider.getRemSigProvTypeId() 
					+ ") is configured.", HttpURLConnection.HTTP_NOT_IMPLEMENTED);
		}
		return accountInfo;
	}
	
	/**
	 * Connects to the Sign.me API in order to check if the passed identity is
	 * known to Sign.me. The result is cached in the session.
	 * 
	 * The parameter 'identityId' can be the user name or the hash64 value
	 * of the user name.
	 * 
	 * @param remoteSignatureProvider
	 * @param identityId
	 * @param doCheckStatus
	 * @return information from signme about the signer
	 * @throws ServiceException
	 */
	@Override
	public Map<String, Object> getSignmeIdentityState(
			RemoteSigProv remoteSignatureProvider,
			String identityId, boolean doCheckStatus) throws SecSignerException {
		
		Map<String, Object> result = new HashMap<>();
		// An empty identity returns a fresh empty map, which is not cached.
		if (StringUtil.isNullOrEmpty(identityId)) {
			Logger.logInfo("Will not check sigme identity state as sigme "
					+ "username or signme signer identity id is missing.");
			return result;
		}
		// When isUsable reports true, the empty map is returned at once, with no caching and no
		// API call.
		if (RemoteSigProvManager.isUsable(remoteSignatureProvider)) {
			return result;
		}

		// Example: identity "u1" with provider type 2 is cached under
		// "IdentityStateOfSessionUser::u1::forType:2", so each identity and provider type gets its
		// own entry.
		String sessionAttrName = 
				"IdentityStateOfSessionUser::" + identityId + "::forType:"
				+ remoteSignatureProvider.getRemSigProvTypeId();
		if (this.session.hasAttribute(sessionAttrName)) {
			Map<String, Object> hit = (Map<String, Object>) 
					this.session.getAttribute(sessionAttrName);
			Logger.logInfo("Use identity state for user '" + identityId 
					+ "' from cache: " + Json.toJson(hit));
			return hit;
		}

		Logger.logInfo("Will check if '" + identityId + "' is known to signme remote "
				+ "signature provider .");

		SignMeRemoteSigner signMeApi = new SignMeRemoteSigner(
				remoteSignatureProvider.getSignmeApiUrl(),
				remoteSignatureProvider.getOrgId(),
				remoteSignatureProvider.getPartnerAccount(),
				remoteSignatureProvider.getPartnerAccountPwd(),
				remoteSignatureProvider.getPartnerRole(),
				remoteSignatureProvider.getHttpBasicAuthUser(),
				remoteSignatureProvider.getHttpBasicAuthPwd(),
				remoteSignatureProvider.getPrefIdentVerType());
		
		// Set before the lookup, so the URL is reported even when no signer status comes back.
		result.put("identityverifierurl", signMeApi.getApiUrl());
		boolean isHash64 = SignMeRemoteSigner.isValidHash64(identityId);

		SignerStatus signerInfo;
		// isValidHash64 decides whether identityId is looked up as a signer identity id or as a
		// user name.
		if (isHash64) {
			signerInfo = signMeApi.getSignerStatusById(identityId);
		} else {
			signerInfo = signMeApi.getSignerStatus(identityId);
		}

		// Without a signer status, the map holds only identityverifierurl.
		if (signerInfo == null) {
			Logger.logTrace("Got no signerstatus for user name '" + identityId + "'.");
		} else {
			Map<String, Object> signerInfoMap = 
					SoapUtils.toMap(
							signerInfo, false);

			Logger.logTrace("Got signerstatus for user name/identity id '"
					+ identityId + "' / '" 
					+ signerInfo.getSignerIdentityId() + "': " 
					+ Json.toJson(signerInfoMap));

			// Without an active verification process URL, no check is triggered, even when
			// doCheckStatus is true.
			if (StringUtil.isNotEmpty(
					signerInfo.getActiveIdentityVerificationProcessUrl())) {

				String url = 
						signerInfo.getActiveIdentityVerificationProcessUrl();

				// USERNAME is appended only for plain user names, while LO=M is always appended.
				// The extended URL replaces the raw one in the returned map.
				if (!isHash64 && StringUtil.isNotEmpty(identityId)) {
					// Append the user name
					url = Url.appendParam(url, 
							Pair.<String, Object>of("USERNAME", identityId));
				}

				url = Url.appendParam(url, 
						Pair.<String, Object>of("LO", "M"));

				signerInfoMap.put("activeidentityverficationprocessurl", 
						url);
				
				if (doCheckStatus) {
					// Unless the state is LAWFULLY_VERIFIED_HIGH, a verification check is
					// triggered and the state is read again with doCheckStatus false, which limits
					// the recursion to one extra level. Check failures are only logged, so the
					// state is still read again.
					if (signerInfo.getCurrentIdentityVerificationState() !=
							IdentityVerificationState.LAWFULLY_VERIFIED_HIGH) {
						try {
							IdentityVerificationProcess verification = 
									signMeApi.checkVerification(identityId, 
											signerInfo.
											getActiveIdentityVerificationProcessId());
							Logger.logTrace("Checked identity verification "
									+ "process "
									+ signerInfo.getActiveIdentityVerificationProcessId() 
									+ ": " + verification);
						} catch (SecResultException | SignMeException e) {
							Logger.logException(e);
						}
						
						// Read the state again, without another check
						result = getSignmeIdentityState(
								remoteSignatureProvider, identityId, false);
					}
				}
			} 

			// signerInfoMap is merged last, so its values win over entries with the same keys
			// already in result.
			result.putAll(signerInfoMap);
		}

		// Cached even when no signer status was found, so the same identity is not looked up again
		// while the attribute lives. 60000 is passed as the lifetime.
		this.session.putExpiringAttribute(sessionAttrName, result, 60000l);
		return result;
	}

	@Override
	public Map<String, Object> getSwisscomIdentityState(
			RemoteSigProv remoteSignatureProvider, IdProfile sessionUserProfile) 
					throws SecResultException, SQLException {
		int providerType = remoteSignatureProvider.getRemSigProvTypeId().intValue();

		// Only provider types 3 and 4 are accepted; any other type is rejected with HTTP 415.
		if (providerType != 3 && 
				providerType != 4) {
			throw new RestException("Cannot get identity state for Swisscom. "
					+ "The identity verification provider is of type " 
					+ providerType, HttpURLConnection.HTTP_UNSUPPORTED_TYPE);
		}
		
		// The map carries only "signerexisting": false when isUsable reports true, otherwise true.
		// getIdentityStateFromVerifyCall turns this into the identity flags.
		if (RemoteSigProvManager.isUsable(remoteSignatureProvider)) {
			return MapHelper.singleton("signerexisting", Boolean.FALSE);
		}
		
		return MapHelper.singleton("signerexisting", Boolean.TRUE);
	}

	@Override
	public boolean mergeIdentityState(Map<String, Object> fromAccountState,
			Map<String, Object> forPortalConsumption, 
			RemoteSigProv verifier) {
		// The raw state is copied first and the computed flags are added after it, so the computed
		// ___hasaccount, ___isidentified and ___reidentify override raw entries with the same
		// names. For provider types other than Sign.me and Swisscom, only the copy happens and
		// false is returned.
		forPortalConsumption.putAll(fromAccountState);
		Map<String, Object> checkResult = null;
		
		if (RemSigProvTypeBo.isSignMeType(
					verifier.getRemSigProvTypeId())) {
			checkResult = getIdentityStateFromMap(fromAccountState);
		} else if (RemSigProvTypeBo.isSwisscomType(verifier.
				getRemSigProvTypeId())) {
			checkResult = getIdentityStateFromVerifyCall(fromAccountState);
		}

		if (checkResult != null) {
			// Add the computed signer state to the result of this method
			forPortalConsumption.putAll(checkResult);
			return getBooleanFlag("___isidentified", checkResult);
		}
		
		return false;
	}

	/**
	 * Builds the workflow configuration flags for the session user's
	 * organization.
	 * 
	 * @throws ServiceException
	 * @throws SQLException
	 */
	private final Map<String, Object> getWorkflowConfigMap() 
			throws SecSignerException, SQLException, SecResultException {
		// getSessionUserId returns the session's org id, so the configuration is read per
		// organization.
		Long orgId = getSessionUserId();

		WorkflowConf conf = this.workflowConfigService.getWorkflowConf(orgId);
		// Several flags have separate settings for external and internal users, and the session
		// type picks which one applies.
		boolean isExternalUser = this.session instanceof ExternalSession;
		boolean useShadowAccount = isExternalUser ? 
				conf.isShadowAccountsExternalUser() : 
					conf.isShadowAccountsInternalUser();
		
		Map<String, Object> invokerParams =  new HashMap<>();
		invokerParams.put("___external", isExternalUser);					
		invokerParams.put("___shadowaccount", useShadowAccount);					
		invokerParams.put("___allowuseraccount", isExternalUser ? 
				conf.isRemSigAccountExternalUser() : 
					conf.isRemSigAccountInternalUser());					
		invokerParams.put("___savedatainprofile", 
				conf.isStoreRemoteSigProvAccountDataInProfile());					
		invokerParams.put("___saveaccountexternal", 
				conf.isStoreRemoteSigProvAccountExternal());
		invokerParams.put("___showlandlinenrfields", 
				conf.isLandlinePhoneNrAllowed());					
		invokerParams.put("___showmobilephonenrfields", 
				conf.isMobilePhoneNrAllowed());					
		invokerParams.put("___showallphonenrfields", 
				conf.isAllPhoneNrAllowed());					
		invokerParams.put("___showidentbutton", isExternalUser ? 
				conf.getShowSignerOrdered() : conf.getSignerOrdered());	
		return invokerParams;
	}

	/**
	 * Constructs a map holding the identity verification state if the
	 * user is undefined.
	 * 
	 * We will signal that the user does not have an account, and
	 * is not identified at all.
	 */
	@Override
	public Map<String, Object> getDefaultIdentityState() {
		Map<String, Object> resultDefault = new HashMap<>();
		resultDefault.put("___hasaccount", Boolean.FALSE);
		resultDefault.put("___isidentified", Boolean.FALSE);
		resultDefault.put("___reidentify", Boolean.FALSE);
		return resultDefault;
	}

	/**
	 * Example: {signerexisting=false, serialnumberfromverifycall="X"} yields ___hasaccount=true
	 * and ___isidentified=true. ___reidentify is always false for this path.
	 */
	public Map<String, Object> getIdentityStateFromVerifyCall(
			Map<String, Object> swisscomSignerState) {
		
		// An existing signer or a serial number counts as identified
		boolean signerExisting = 
				getBooleanFlag("signerexisting", swisscomSignerState) 
				|| swisscomSignerState.get("serialnumberfromverifycall") != null;

		boolean isIdentified = signerExisting;
		
		Map<String, Object> resultIdentityState = new HashMap<>();
	
		resultIdentityState.put("___hasaccount", signerExisting);
		resultIdentityState.put("___isidentified", isIdentified);
		resultIdentityState.put("___reidentify", Boolean.FALSE);
		return resultIdentityState;
	}

	@Override
	public Map<String, Object> getIdentityStateFromMap(
			Map<String, Object> signerState) {
		boolean activeIdentityVerificationProcess = 
				signerState.get("activeidentityverficationprocessid") != null;

		boolean userExists = getBooleanFlag("signerexisting", 
				signerState);

		boolean signingPossible =  getBooleanFlag("signingpossible", 
				signerState);
		
		boolean isIdentityVerificationStateSufficient = 
				getBooleanFlag("identityverificationstatesufficient", 
						signerState);

		// Example: a signer that exists, with signing possible, an insufficient state and an
		// active process id, gives ___hasaccount=true, ___reidentify=true and
		// ___isidentified=false. A signer that does not exist never has to re-identify.
		boolean signerMustIdentify = 
				//	The user exists and
				userExists &&
				// either signing is not possible or the identity
				// verification state is not sufficient
				(	!signingPossible ||
					!isIdentityVerificationStateSufficient );

		boolean doReidentify = signerMustIdentify;

		// An active verification process alone blocks ___isidentified, even when all other flags
		// are true, and it does not set ___reidentify.
		boolean isIdentified = 
				// The user exists and has a valid identity
				userExists  && 
				isIdentityVerificationStateSufficient && signingPossible &&
				// and no identity verification process is active
					!activeIdentityVerificationProcess;

		Map<String, Object> resultIdentityState = new HashMap<>();

		resultIdentityState.put("___hasaccount", userExists);
		resultIdentityState.put("___isidentified", isIdentified);
		resultIdentityState.put("___reidentify", doReidentify);
		return resultIdentityState;
	}

	/**
	 * Construct the list of remote signature providers the session user
	 * may use.
	 * 
	 * @return list of available remote signature providers.
	 * 
	 * @throws SQLException
	 * @throws ServiceException
	 */
	@Override
	public List<RemoteSigProv> getAvailableProviders()
			throws SQLException, SecSignerException {

		// Without this global right, no provider is read and the list is empty.
		if (!ServerSession.hasGlobalRight("welroren.secsignid.rest.v1.RemoteSignature.createSignatureProcess", ctx)) {
			Logger.logWarning("Cannot get state of remote signature for user '"
					+ this.session.getUserDisplayName()
					+ "'. Licence option is missing. Inform the administrator.");

			return Collections.emptyList();
		}

		RemoteSigProvManager provContext = new RemoteSigProvManager(this.ctx, null);

		// The result is copied into an ArrayList so that removeIf below can modify it.
		List<RemoteSigProv> result = new ArrayList<>(
				provContext.listByOrg(true, getSessionUserId(), this.con));
		if (result.isEmpty()) {
			Logger.logInfo("No remote signature provider configured.");
			return Collections.emptyList();
		}

		if (this.session instanceof ExternalSession) {
			// Use the signature type of the current step, 9 if none is set
			final ExternalSession portfolioSigner = (ExternalSession) this.session;
			int signatureType = 9;
			// For external users, the step's type alone filters the providers, and the data
			// process rights are not consulted.
			Long sessionSignatureTypeId = portfolioSigner
					.loadStepSessionId(this.con);
			if (sessionSignatureTypeId != null) {
				signatureType = sessionSignatureTypeId.intValue();
			}

			// Filter existing remote signature providers for that signature
			// type
			return RemoteSigProvManager.filterByType(result, signatureType);
		} else {
			// The data process rights decide which signature types are
			// allowed
			boolean simpleSignatureAllowed = session.hasDataProcess(
					"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature", ctx, con);
			boolean advancedSignatureAllowed = session.hasDataProcess(
					"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature", ctx, con);
			boolean qualifiedSignatureAllowed = session.hasDataProcess(
					"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature", ctx, con);
			boolean digitalSealAllowed = session.hasDataProcess(
					"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature", ctx, con);

			// With none of the four rights, the list is empty. Otherwise removeIf keeps a provider
			// only if one of its allowed kinds matches a granted right. Example: a provider
			// allowing only advanced signatures is removed for a user holding only the simple
			// right, and kept once the advanced right is granted.
			if (!(simpleSignatureAllowed || advancedSignatureAllowed 
					|| qualifiedSignatureAllowed || digitalSealAllowed)) {
				Logger.logWarning("User '"
						+ this.session.getUserDisplayName()
						+ "' is not "
						+ "allowed to sign remotely due to insufficient user rights by "
						+ "data process rights.");

				return Collections.emptyList();
			}

			// Keep remote signature proviers allowed for the user only
			result.removeIf((remSigProv) -> !(remSigProv
					.getQualSigAllowed()
					&& qualifiedSignatureAllowed)
					&& !(remSigProv.getAdvancedSigAllowed()
							&& advancedSignatureAllowed)
					&& !(remSigProv
							.getDigSealSigAllowed()
							&& digitalSealAllowed)
					&& !(remSigProv
							.getSimpleSigAllowed() && simpleSignatureAllowed));
		}

		return result;
	}

	@Override
	public Map<String, Object> getProviderDetails(final RemoteSigProv t) {
		// Builds the client view of a provider from its field map, removes the credential entries
		// and adds display names and icons. The same view is used for the user list and the
		// type-17 list.
		Map<String, Object> value = 
				BaseDao.getBoAsMap(t);
		// signunitname is always present, and is null when no soft sign unit is set.
		if (t.getSoftSignUnit() != null) {
			value.put("signunitname", t.getSoftSignUnit().getName());
		} else {
			value.put("signunitname", null);
		}

		// We don't need the passwords and user names on the client
		value.remove("partneraccount");
		value.remove("partneraccountpwd");
		value.remove("httpbasicauthuser");
		value.remove("httpbasicauthpwd");

		// Add some more details to the object using different names
		// in order to make it better readable in the client.
		Long remoteSigProvTypeId = t.getRemSigProvTypeId();
		value.put("remsigtype", RemSigProvTypeBo.getTypeName(
						remoteSigProvTypeId));
		value.put("remotesigprovname", t.getName());
		value.put("remotesigprovicon", RemoteSigProvHandler
				.iconForType(
						remoteSigProvTypeId.intValue()));

		// Only type 5 providers expose their sign URL, under "dsasignurl".
		if (t.getRemSigProvTypeId().intValue() == 5) {
			value.put("dsasignurl", t.getSignUrl());
		}

		// Identity verifier data; the name falls back to the type name
		String name = t.getName();
		if (StringUtil.isNullOrEmpty(name)) {
			name = RemSigProvTypeBo.getTypeName(
					t.getRemSigProvTypeId());
		}
		
		value.put("identityverifierid", t.getId());
		value.put("identityverifiername", name);
		value.put("identityverifier", 
				RemSigProvTypeBo.getTypeName(
						t.getRemSigProvTypeId()));
		value.put("identityverifiertype", 
				t.getRemSigProvTypeId());
		value.put("identityverifiericon", 
				RemoteSigProvHandler.iconForType(
				t.getRemSigProvTypeId().intValue()));

		// Always null here. The Sign.me state map carries its own "identityverifierurl".
		value.put("identityverifierurl", null);

		return value;
	}
	
	/**
	 * Returns the session's user id value, which is used for the type-21 filter.
	 */
	private final Long getSessionProfileId() {
		return this.session.getUserIdValue();
	}
	
	/**
	 * Returns the session's org id, which callers pass as the scope for lookups, deletes and
	 * updates.
	 */
	private final Long getSessionUserId() {
		return this.session.getOrgId();
	}
	
	/**
	 * Reads a flag from a state map by key through MapHelper.getBoolean.
	 */
	private static Boolean getBooleanFlag(String propertyId, Map<String, Object> map) {
		return MapHelper.getBoolean(map, propertyId);
	}
}
