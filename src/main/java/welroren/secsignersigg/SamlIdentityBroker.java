/*
 * Supports SAML identity brokering for one context. Each instance loads its identity provider by
 * name once, then finds, creates or updates the SecSign ID of a user named in a SAML response.
 * updateUser maps each profile field from a claim, using the provider's configured attribute name
 * or else a standard claim URI. Two static maps are shared by all instances and threads. Sent
 * requests are stored when sent and removed when the answer arrives, and pending responses are
 * stored and then removed per context.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Helper functions for the SAML identity broker: loads the identity provider and creates or updates the users of SAML
 * responses.
 */
public class SamlIdentityBroker {

	/**
	 * Keyed by request ID. The concurrent map allows the cleanup in storeSentRequest to remove
	 * entries while iterating.
	 */
	private static Map<String, SentSamlRequest> sentRequests = new ConcurrentHashMap<String, SamlIdentityBroker.SentSamlRequest>();
	/**
	 * There is one slot per context ID, so storing a second response for the same context replaces
	 * the first.
	 */
	private static Map<Long, SamlResponse> pendingResponses = new ConcurrentHashMap<Long, SamlResponse>();

	/**
	 * The identity provider this broker works with.
	 */
	private SamlIdentityProv identityProvider;

	/**
	 * The context Id for which this Broker operates.
	 */
	private Long contextId;

	public SamlIdentityBroker(Long contextId, Connection con, String idpName) {
		// The context ID must be assigned first because the provider lookup filters by it.
		this.contextId = contextId;
		// Null when no provider matches or the lookup fails. createUser and updateUser read the
		// provider's name and attributes, so they need a non-null provider.
		identityProvider = loadIdentityProvider(idpName, con);
	}

	/**
	 * Loads an {@link SamlIdentityProv} by its name.
	 * 
	 * @param idpName the name of the identity broker
	 * @return the {@link SamlIdentityProv} with the matching name, or <code>null</code> if no matching identity broker could
	 *         be found.
	 */
	private final SamlIdentityProv loadIdentityProvider(String idpName, Connection con) {

		SamlIdentityProvDao dao = new SamlIdentityProvDao(RequestContext.getInstance(), null);
		try {
			// When several providers match, the first one returned is used. Errors are logged and
			// turned into null.
			List<SamlIdentityProv> providers = dao.findByCriteria(idpName, null, contextId, con);

			if (providers.isEmpty()) {
				return null;
			} else {
				return providers.get(0);
			}
		} catch (Exception e) {
			Logger.logError("Cannot retrieve an Identity Provider during an Identity Broker request due to: " + e.getMessage());
			Logger.logException(e);
		}

		return null;
	}

	public SecSignID findExistingUser(final String secsignIdUserName, Connection con) throws CodedException2 {

		SecSignIdBL secSignIdBL = new SecSignIdBL(RequestContext.getInstance(), null);
		try {
			// May return null when no such user exists. Lookup errors become CodedException2 with
			// code 6.
			return secSignIdBL.getSecSignIdForUsername(secsignIdUserName, contextId, false, con);
		} catch (SQLException | SecSignerException e) {
			Logger.logException(e);
			throw new CodedException2("There was an error when checking whether the user of a SAML response locally exists.",
					6);
		}

	}

	public SecSignID createUser(String secsignIdUserName, Connection con) throws CodedException2 {
		// create new SecSign ID for authenticated user
		IdProfile userProfile = new IdProfile();
		try {
			Logger.logTrace("Creates a new user for SAML-Response. Username: " + secsignIdUserName);
			SecSignIdManager mobileAuthService = RequestContext.getInstance().getSecSignIdManager();
			Long accountId = null;
			byte[] password = null;
			// The origin tag records the provider as its name followed by its SSO service URL in
			// parentheses.
			final OriginTag originTag = new OriginTag(SessionOrigin.SAML,
					identityProvider.getName() + " (" + identityProvider.getSsoServiceUrl() + ")");
			mobileAuthService.createSecSignId(secsignIdUserName, contextId, userProfile, true, password, false, null, true, accountId,
					originTag, con);
			// The ID is read back after creation so the caller gets the stored object. If it is
			// not found, the result is code 6.
			final SecSignID userFoundAtSecSignIDServer = findExistingUser(secsignIdUserName, con);
			if (userFoundAtSecSignIDServer == null) {
				throw new CodedException2("Could not get the newly created SecSign ID " + secsignIdUserName, 6);
			}
			return userFoundAtSecSignIDServer;
		} catch (AuthSessionException e) {
			Logger.logError("Could not create a new user during an identity broker onboarding attempt. conflicted identity broker: '"
					+ identityProvider.getName() + "' with the configured Service Url " + identityProvider.getSsoServiceUrl()
					+ "'. Errormessage: " + e.getMessage());
			Logger.logException(e);
			throw new CodedException2("Could not create SecSign ID " + secsignIdUserName, 6);
		}

	}

	public void updateUser(SecSignID samlUser, SamlResponse secSignResponse, Connection con) throws CodedException2 {

		// get user data from the SAML response and the configured attribute names of the identity provider
		final String lastname = identityProvider.getAttrForLastName() != null
				? secSignResponse.getClaim(identityProvider.getAttrForLastName())
				: secSignResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname");
		final String firstname = identityProvider.getAttrForFirstName() != null
				? secSignResponse.getClaim(identityProvider.getAttrForFirstName())
				: secSignResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname");
		final String email = identityProvider.getAttrForEmail() != null
				? secSignResponse.getClaim(identityProvider.getAttrForEmail())
				: secSignResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress");
		final String country = identityProvider.getAttrForCountry() != null
				? secSignResponse.getClaim(identityProvider.getAttrForCountry())
				: secSignResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/country");
		final String state = identityProvider.getAttrForState() != null
				? secSignResponse.getClaim(identityProvider.getAttrForState())
				: secSignResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/stateorprovince");
		final String city = identityProvider.getAttrForLocation() != null
				? secSignResponse.getClaim(identityProvider.getAttrForLocation())
				: secSignResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/location");

		final String department = identityProvider.getAttrForDepartmnt() != null
				? secSignResponse.getClaim(identityProvider.getAttrForDepartmnt())
				: secSignResponse.getClaim("http://schemas.templafy.com/2016/06/identity/claims/department");
		final String company = identityProvider.getAttrForCompany() != null
				? secSignResponse.getClaim(identityProvider.getAttrForCompany())
				: secSignResponse.getClaim("http://schemas.templafy.com/2016/06/identity/claims/companyname");
		final String position = identityProvider.getAttrForPosition() != null
				? secSignResponse.getClaim(identityProvider.getAttrForPosition())
				: secSignResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/role");

		final String userPrincipalName = identityProvider.getAttrForUpn() != null
				? secSignResponse.getClaim(identityProvider.getAttrForUpn())
				: secSignResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn");
		final String objectGuid = identityProvider.getAttrForAdGuid() != null
				? secSignResponse.getClaim(identityProvider.getAttrForAdGuid())
				: secSignResponse.getClaim("http://schemas.microsoft.com/identity/claims/objectidentifier");
		final String objectSid = identityProvider.getAttrForAdSid() != null
				? secSignResponse.getClaim(identityProvider.getAttrForAdSid())
				: secSignResponse.getClaim("http://schemas.microsoft.com/ws/2008/06/identity/claims/primarysid");

		IdProfileDao idProfileDao = new IdProfileDao(RequestContext.getInstance(), null);

		// update user
		Logger.logTrace("update user '" + samlUser.getUserName() + "'.");
		// The new profile holds only the claim values, while the old profile carries just the user
		// ID that identifies the row to update.
		IdProfile userProfile = new IdProfile();
		userProfile.setFirstName(firstname);
		userProfile.setLastName(lastname);
		userProfile.setEmailAddress(email);
		userProfile.setCountry(country);
		userProfile.setState(state);
		userProfile.setCity(city);
		userProfile.setDepartment(department);
		userProfile.setCompanyName(company);
		userProfile.setPosition(position);
		// The e-mail address is marked verified on every update, including when the email claim is
		// absent.
		userProfile.setEmailAddressVerifd(Boolean.TRUE);
		userProfile.setUserPrincipalName(userPrincipalName);
		userProfile.setAdObjectGUID(objectGuid);
		userProfile.setAdObjectSid(objectSid);
		IdProfile oldUserProfile = new IdProfile();
		oldUserProfile.setId(samlUser.getUserIdId());

		try {
			idProfileDao.update(userProfile, oldUserProfile, con);
		} catch (BoException | SecSignerException | SQLException e) {
			Logger.logError("Could not update a user '" + samlUser.getUserName()
					+ "' during an SAML identity broker update attempt. conflicted identity broker: '" + identityProvider.getName()
					+ "' with the configured Service Url " + identityProvider.getSsoServiceUrl() + "'. Errormessage: " + e.getMessage());
			Logger.logException(e);
			throw new CodedException2("Can't update user data for SecSign ID " + samlUser.getUserName(), 6);
		}

	}

	public SamlIdentityProv getIdentityProvider() {
		return this.identityProvider;
	}

	public static String getAssertionConsumerUrl(Long contextId, String identityProviderName) {
		if (identityProviderName == null) {
			Logger.logError("Can't get Assertion Consumer Service URL because the identity provider name is null");
			return null;
		}

		// The URL is built from the context ID, the SamlIdentityBrokerLogin/ segment and the
		// provider name.
		return UrlBuilder.buildUrl(contextId, "SamlIdentityBrokerLogin/", identityProviderName);
	}

	/**
	 * Holds information about a SAML request that the SecSign ID server has sent to a SAML Identity Provider.
	 */
	public static class SentSamlRequest {

		public String requestId;
		public Date sentAt;
		public String idpName;
		public Long contextId;
		public boolean signed;
	}

	public static void storeSentRequest(String requestId, String idpName, Long contextId, boolean signed) {
		// Cleanup runs only when more than 50 requests are stored. It removes only entries older
		// than ten minutes, so the map can stay above 50 when all entries are recent.
		if (sentRequests.size() > 50) {
			// Remove all Requests that are older than 10 minutes
			Logger.logTrace("Doing a cleanup of the Sent SAML Requests because the size of " + sentRequests.size()
					+ " exceeds the threshold of " + 50);
			Date expiryDate = getExpiryDate();
			sentRequests.forEach((reqId, sentReq) -> {
				if (sentReq.sentAt.before(expiryDate)) {
					Logger.logTrace("Removing sent SAML request with ID " + sentReq.requestId + " then was sent on " + sentReq.sentAt
							+ " for idp " + sentReq.idpName);
					sentRequests.remove(reqId);
				}
			});
			Logger.logTrace(sentRequests.size() + " remaining sent SAML requests");
		}

		SentSamlRequest sentRequest = new SentSamlRequest();
		sentRequest.requestId = requestId;
		sentRequest.idpName = idpName;
		sentRequest.contextId = contextId;
		sentRequest.sentAt = new Date();
		sentRequest.signed = signed;
		// Storing an existing request ID replaces the earlier entry and its timestamp.
		sentRequests.put(requestId, sentRequest);
	}

	public static SentSamlRequest removeSentRequest(String requestId) {
		// Returns null for an unknown request ID or one already removed or purged, so each stored
		// request can be taken only once.
		return sentRequests.remove(requestId);
	}

	public static SamlResponse removeResponse(Long contextId) {
		return pendingResponses.remove(contextId);
	}

	public static void storeResponse(Long contextId, SamlResponse response) {
		pendingResponses.put(contextId, response);
	}

	private static Date getExpiryDate() {
		// -10 * 60 seconds gives the time ten minutes before now.
		return DateUtils.secondsFromNow(-10 * 60);
	}
}
