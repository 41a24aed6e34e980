/*
 * Manages SAML service provider records for the session's organization over REST and HTML. GET
 * returns either one provider's details or the provider list, POST creates a provider or updates
 * one named by a path id, and DELETE removes providers by id. Create and update write the provider
 * row and then rebuild its link rows to response attributes and user groups; delete also removes
 * auth-method rows. When no existing sign unit is chosen, a fresh RSA certificate is signed by a
 * shared SAML root CA, which is loaded from a stored sign unit or created and registered as a
 * trusted CA first. Each handler leaves its output in the inherited result map (getProviderDetails
 * also fills groupIdToName), and createHtml renders from that state, so it must run after the
 * handler on the same instance.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.utils.Lists;

import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SamlAttrFrmtType;
import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SamlServiceProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secsignid.saml.SamlSpAuthMethod;
import welroren.user.bo.UserGroup;

/**
 * Each handler checks its own permission key before any database work and reports denial as HTTP
 * 403; data failures in create and update surface as HTTP 400.
 */
public class SamlServiceProviderResource extends SamlServiceProviderResourceBase {
	/**
	 * Used as the trusted-CA id under which the root CA certificate is looked up, inserted and
	 * given access, and also passed to setValidationTime on every certificate built here; changing
	 * it moves where the root CA is registered.
	 */
	public static Long defaultCaId = 600L;
	/**
	 * Group id (as a decimal string) to group name, rebuilt by getProviderDetails and serialized
	 * by renderDetails into the %groups% placeholder; it is empty or stale unless
	 * getProviderDetails ran earlier on this instance.
	 */
	private Map<String, Object> groupIdToName;

	/**
	 * With a provider id in the path (first path parameter) this returns that provider's details,
	 * otherwise the provider list from the base class.
	 */
	@Override
	protected void doGet(RequestContext serviceContext, Connection connection)
			throws SQLException, SecSignerException, SecResultException, ConfigException {
		if (isUsingRestDefaults()) {
			Long providerId = getPathParamLong(0);

			result = getProviderDetails(providerId, serviceContext, connection);
		} else {
			result = getServiceProviders(serviceContext, connection);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws SecResultException
	 */
	@Override
	protected void doPost(RequestContext serviceContext, Connection connection) throws SecResultException {
		// A path id selects update of that provider; without one a new provider is created and its
		// id comes from the save.
		if (isUsingRestDefaults()) {
			Long providerId = getPathParamLong(0);

			Map<String, Object> resultMap = updateProvider(providerId, serviceContext, connection);

			// result still holds whatever was set before this call; a non-null "warning" entry
			// there is carried into the new response as the value true before result is replaced.
			if (result.get("warning") != null) {
				resultMap.put("warning", true);
			}
			result = resultMap;
		} else {
			result = createProvider(serviceContext, connection);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doDelete(RequestContext serviceContext, Connection connection)
			throws SQLException, SecSignerException, SecResultException {
		// The first path segment may name several ids, each deleted in turn; an exception on one
		// id stops the loop and leaves the later ids untouched.
		if (isUsingRestDefaults()) {
			Long[] ids = getPathParamLongs(0);
			// A null id array means nothing to delete and the request succeeds without touching
			// the database.
			if (ids != null) {
				for (Long id : ids) {
					deleteProvider(id, serviceContext, connection);
				}
			}
		} else {
			// A DELETE without a path id is refused as a wrong parameter count rather than
			// deleting all providers.
			throw wrongParameterCount();
		}
	}

	/**
	 * Has two modes: with both "update" and "groups" parameters only the user-group links change,
	 * otherwise all provider fields, response-attribute links and user-group links are rewritten
	 * from the request. Any exception inside the try block, including SecResultExceptions raised
	 * there, is logged and rethrown as HTTP 400 with the original message appended.
	 */
	private final Map<String, Object> updateProvider(Long id, RequestContext serviceContext, Connection connection)
			throws SecResultException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider",
				serviceContext, connection)) {
			throw new SecResultException(
					"User '" + permissionChecker.getUserName() + "' is not allowed to update a saml service provider.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		// The org check runs before any write, so a provider of another organization is refused
		// with 403 and nothing is changed.
		checkProviderOrg(id, "update", serviceContext, connection);

		try {
			SamlServiceProv samlServiceProvider = null;
			// Group-only mode: the "groups" values are group names, not ids, and are deduplicated
			// by the HashSet.
			if (hasParameter("update") && hasParameter("groups")) {
				Set<String> groups = new HashSet<>(getParamStrings("groups"));
				// Boolean.valueOf returns false for a missing or non-"true" value, so omitting
				// "add" replaces the assignment. Example: existing groups {A, B} and groups=[C]
				// give {A, B, C} with add=true, but only {C} otherwise.
				Boolean isAddedOrRemoved = Boolean.valueOf(getFirstParamValue("add"));
				SamlSPUserGroupDao samlspUserGroupDao = new SamlSPUserGroupDao(serviceContext, getIdentityProvider());
				UserGroupDao userGroupDao = new UserGroupDao(serviceContext, getIdentityProvider());
				Long orgId = getSessionOrgId();
				// Current assignments are read back and their names merged into the set before the
				// delete below, because the delete wipes every link of this provider.
				if (isAddedOrRemoved) {
					// keep the groups already assigned to the service provider
					try {
						SamlSPUserGroup samlspUserGroups = new SamlSPUserGroup();
						samlspUserGroups.setSamlServiceProvId(id);
						List<SamlSPUserGroup> groupEntries = samlspUserGroupDao
								.findByExample(samlspUserGroups, connection);
						UserGroup group;
						for (SamlSPUserGroup entry : groupEntries) {
							// The group is looked up only within the session organization; its
							// name is read straight from the result.
							group = userGroupDao.findByIdAndOrg(entry.getUserGroupId(), orgId, connection);

							groups.add(group.getName());
						}
					} catch (SecSignerException e) {
						Logger.logExceptionWithMessage(e,
								"Cannot get usergroups of saml sp with id '" + id + "' :" + e.getMessage());
						throw new SecResultException("User groups of saml sp cannot be updated: " + e.getMessage(),
								HttpURLConnection.HTTP_INTERNAL_ERROR);
					}
				}
				// delete all entries
				SamlSPUserGroup samlSPUserGroup = new SamlSPUserGroup();
				samlSPUserGroup.setSamlServiceProvId(id);
				// All link rows for this provider are removed and the merged set is reinserted, so
				// the final links equal the set exactly.
				samlspUserGroupDao.delete(samlSPUserGroup, connection);
				Long groupId;
				for (String group : groups) {
					// Each name is resolved to an id in the session organization before the link
					// row is written.
					groupId = userGroupDao.findIdByName(group, orgId, connection);
				    SamlSPUserGroup newSamlSPUserGroup = new SamlSPUserGroup();
				    newSamlSPUserGroup.setSamlServiceProvId(id);
				    newSamlSPUserGroup.setUserGroupId(groupId);
					samlspUserGroupDao.insert(newSamlSPUserGroup, connection);
				}
				// In group-only mode the returned map is built from an object carrying just the
				// id, not the stored provider fields.
				samlServiceProvider = new SamlServiceProv();
				samlServiceProvider.setId(id);
			} else {
				String name = getFirstParamValue("name");
				String issuer = getFirstParamValue("issuer");
				String assertConsumerUrl = getFirstParamValue("consumerurl");
				String relayStateIdpInit = getFirstParamValue("relaystateidp");
				String nameIdAttrName = getFirstParamValue("srcattrname");
				String audience = getFirstParamValue("audiencerestrict");
				String authnContextRef = getFirstParamValue("authncontext");
				String signunitIdStr = getFirstParamValue("softkey");
				Long signunitId;

				// don't create a new SOFT KEY SignUnit when not needed!
				if (StringUtil.isNotEmpty(signunitIdStr) && !signunitIdStr.equals("new")) {
					try {
						signunitId = Long.valueOf(signunitIdStr);
					} catch (final NumberFormatException nfe) {
						throw new SecResultException("Could not read signunit id: " + nfe.getMessage(), nfe);
					}
				} else {
					// A null organization id is passed as the first argument of
					// createSoftSignUnit, while getOrgIdOrDefault supplies the key organization.
					final Long orgId = null;
					// create a new soft key and certificate
					CertKeyPair issuer2 = getOrCreateRootCa(serviceContext, connection);
					CertKeyPair certKeyPair = createCertificate("SAML " + name, issuer2, false, connection);
					byte[] cert2 = certKeyPair.getCertificate();
					RsaPrivateKey2 key = certKeyPair.getPrivateKey();
					X509Cert[] ldapCerts = new X509Cert[] { new X509Cert(cert2) };
					ldapCerts[0].setValidationTime(defaultCaId);
					// The single-certificate chain and the new private key are wrapped in a
					// PKCS#12 keystore, serialized below with the generated password.
					final Pkcs12Keystore ks = new Pkcs12Keystore(ldapCerts, null, null, key, null, null);
					final SecSignIdManager secSignIdManager = getMobileAuthService();
					// The same generated password both encrypts the PKCS#12 bytes and is handed to
					// the sign unit, which needs it to open the keystore later.
					final String password = secSignIdManager.generatePassword("", 3,
							getOrgIdOrDefault(), connection);
					final SoftSignUnit softSignUnit = secSignIdManager.createSoftSignUnit(orgId, // Long
																									// orgId
							ks.toPkcs12Bytes(password), // byte[] key
							null, // byte[] certChain
							password, // String password
							null, // String identifier
							null, // byte[] mobileInitKey
							getOrgIdOrDefault(), // long keyOrgId
							null, // Long userId
							true, // boolean setAsDefaultKeystore
							false, 1, // int
																													// holderId
							Lists.newArrayList(), null, // List<UserGroup>
																				// userGroups
							null, // SignUnitEmail
							null, // SymmetricEncryptionParameters
									// symmetricEncParameters
							null, // SignUnitPolicy policy
							null, // PkiDetails pkiDetails
							"SAML Response certificate", // String holder
							connection);

					// The id of the newly stored sign unit becomes the provider's sign unit.
					signunitId = softSignUnit.getId();
				}

				Long nameIdFormatId = null;
				String nameIdFormatIdStr = getFirstParamValue("attrfrmttype");
				// A missing or non-numeric format id is swallowed and leaves the id null, which
				// then lands in the missing-attribute list instead of failing the request.
				try {
					nameIdFormatId = Long.valueOf(nameIdFormatIdStr);
				} catch (NumberFormatException ignored) {
				}

				String description = getFirstParamValue("logindescription");

				byte[] imageBlob = null;
				if (hasParameter("loginLogo")) {
					String loginLogoBase64 = getFirstParamValue("loginLogo");
					// The logo arrives as a data URI; the decoded bytes must pass the raster type
					// check or the SVG check, otherwise the request is rejected with 400.
					imageBlob = ImageUtils.fromDataUri(loginLogoBase64);
					if (!ImageUtils.isImageOfType(imageBlob, 1, 3)
							&& !StringUtil.isSvg(imageBlob, null)) {
						throw new SecResultException("Uploaded base64 SAML SP login logo is of an unsupported type.",
								HttpURLConnection.HTTP_BAD_REQUEST);
					}
				}

				// Collects the field names whose request value is absent (or unparseable), passed
				// to the update below via setUpdateNullAttributes; an absent logo parameter adds
				// "LoginLogo".
				List<String> missingAttributes = new ArrayList<>();
				if (name == null) {
					missingAttributes.add("Name");
				}
				if (issuer == null) {
					missingAttributes.add("Issuer");
				}
				if (assertConsumerUrl == null) {
					missingAttributes.add("AssertConsumerUrl");
				}
				if (relayStateIdpInit == null) {
					missingAttributes.add("RelayStateIdpInit");
				}
				if (nameIdAttrName == null) {
					missingAttributes.add("NameIdSrcAttrName");
				}
				if (audience == null) {
					missingAttributes.add("AudienceRestrict");
				}
				if (authnContextRef == null) {
					missingAttributes.add("AuthnContextClsRef");
				}
				if (signunitId == null) {
					missingAttributes.add("SignUnitId");
				}
				if (nameIdFormatId == null) {
					missingAttributes.add("NameIdFormatId");
				}
				if (description == null) {
					missingAttributes.add("LoginDescription");
				}
				if (imageBlob == null) {
					missingAttributes.add("LoginLogo");
				}
				// The second argument to update holds only the id, so the provider row is selected
				// by id.
				SamlServiceProv combination = new SamlServiceProv();
				combination.setId(id);

				final SamlServiceProv samlServiceProvider2 = new SamlServiceProv();
				samlServiceProvider2.setName(name);
				samlServiceProvider2.setIssuer(issuer);
				samlServiceProvider2.setAssertConsumerUrl(assertConsumerUrl);
				samlServiceProvider2.setRelayStateIdpInit(relayStateIdpInit);
				samlServiceProvider2.setNameIdSrcAttrName(nameIdAttrName);
				samlServiceProvider2.setAudienceRestrict(audience);
				samlServiceProvider2.setAuthnContextClsRef(authnContextRef);
				samlServiceProvider2.setNameIdFormatId(nameIdFormatId);
				samlServiceProvider2.setSignUnitId(signunitId);
				samlServiceProvider2.setLoginDescription(description);
				samlServiceProvider2.setLoginLogo(imageBlob);
				// The missing names go with the new values so the update call knows which fields
				// came in without a value.
				samlServiceProvider2.setUpdateNullAttributes(missingAttributes.toArray(new String[0]));

				SamlServiceProvDao samlspDao = new SamlServiceProvDao(serviceContext, getIdentityProvider());
				samlspDao.update(samlServiceProvider2, combination, connection);

				List<Long> samlRespAttribIds = getParamLongs("samlattr");

				SamlAttrServiceProviderDao samlAttrSrvProvDao = new SamlAttrServiceProviderDao(serviceContext,
						getIdentityProvider());

				SamlAttrSrvProv samlAttrSrvProvToDelete = new SamlAttrSrvProv();
				samlAttrSrvProvToDelete.setSamlServiceProvId(id);
				// All attribute links of the provider are removed first and rebuilt from
				// "samlattr", so the stored set matches the request; an empty list leaves none.
				long deleted = samlAttrSrvProvDao.delete(samlAttrSrvProvToDelete, connection);

				Logger.logTrace("Deleted " + deleted + " entries in table SamlAttrSrvProv.");

				// Each response-attribute id gets one link row; duplicate ids in the request yield
				// one insert attempt each.
				for (Long samlRespAttribId : samlRespAttribIds) {
					SamlAttrSrvProv samlAttrSrvProv = new SamlAttrSrvProv();
					samlAttrSrvProv.setSamlRespAttribId(samlRespAttribId);
					samlAttrSrvProv.setSamlServiceProvId(id);

					samlAttrSrvProvDao.insert(samlAttrSrvProv, connection);
				}
				samlServiceProvider = samlServiceProvider2;
				samlServiceProvider.setId(id);

				SamlSPUserGroupDao samlspUserGroupDao = new SamlSPUserGroupDao(serviceContext, getIdentityProvider());

				SamlSPUserGroup samlSPUserGroup = new SamlSPUserGroup();
				samlSPUserGroup.setSamlServiceProvId(id);

				// User-group links are replaced wholesale from the "allowedGroup" values, which
				// here are numeric ids rather than names.
				samlspUserGroupDao.delete(samlSPUserGroup, connection);

				// Each value goes through Long.valueOf; a non-numeric id throws and the outer
				// catch turns it into a 400 after earlier writes in this method.
				String[] allowedGroupIds = getParameterValues("allowedGroup");
				for (String groupId : allowedGroupIds) {

					SamlSPUserGroup newSamlSPUserGroup = new SamlSPUserGroup();
					newSamlSPUserGroup.setSamlServiceProvId(id);
					newSamlSPUserGroup.setUserGroupId(Long.valueOf(groupId));
					samlspUserGroupDao.insert(newSamlSPUserGroup, connection);
				}

			}
			// Marks single sign-on as available in the permission checker after a successful
			// write.
			permissionChecker.setAttribute("singleSignOnAvailable", Boolean.TRUE);
			return toMap(samlServiceProvider);
		} catch (Exception e) {
			// Logged before wrapping so the full stack trace survives, since the client only sees
			// the message text.
			Logger.logException(e);
			throw new SecResultException("SAML service provider could not be created: " + e.getMessage(),
					HttpURLConnection.HTTP_BAD_REQUEST);
		}
	}

	/**
	 * Dependent rows are deleted before the provider row: response-attribute links, user-group
	 * links, auth-method rows, then the provider itself.
	 */
	private final void deleteProvider(Long id, RequestContext serviceContext, Connection connection)
			throws SecSignerException, SQLException, SecResultException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider",
				serviceContext, connection)) {
			throw new SecResultException(
					"User '" + permissionChecker.getUserName() + "' is not allowed to delete a saml service provider.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		// Ids below 1000 are refused with 403 regardless of permission, e.g. 999 is rejected and
		// 1000 proceeds to the org check.
		if (id < 1000) {
			throw new SecResultException("User '" + permissionChecker.getUserName()
					+ "' is not allowed to delete a basic known SAML service provider.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		// Must pass before anything is deleted, so a provider of another org keeps its link rows.
		checkProviderOrg(id, "delete", serviceContext, connection);

		// SamlAttrSrvProv
		SamlAttrServiceProviderDao samlAttrServiceProviderDao = new SamlAttrServiceProviderDao(serviceContext,
				getIdentityProvider());
		SamlAttrSrvProv samlAttrSrvProv = new SamlAttrSrvProv();
		samlAttrSrvProv.setSamlServiceProvId(id);
		long deleted = samlAttrServiceProviderDao.delete(samlAttrSrvProv, connection);

		Logger.logTrace("Deleted " + deleted + " entries in table SamlAttrSrvProv.");

		// SamlSPUserGroup
		SamlSPUserGroupDao samlspUserGroupDao = new SamlSPUserGroupDao(serviceContext, getIdentityProvider());
		SamlSPUserGroup samlSPUserGroup = new SamlSPUserGroup();
		samlSPUserGroup.setSamlServiceProvId(id);
		deleted = samlspUserGroupDao.delete(samlSPUserGroup, connection);

		Logger.logTrace("Deleted " + deleted + " entries in table SamlSPUserGroup.");

		// SamlSPAuthMethod
		SamlSpAuthMethodDao samlSpAuthMethodDao = new SamlSpAuthMethodDao(serviceContext, getIdentityProvider());
		SamlSpAuthMethod samlSpAuthMethod = new SamlSpAuthMethod();
		samlSpAuthMethod.setLoginTypeId(id);
		// The auth-method filter sets the login-type id field to the provider id; rows matching
		// that field are removed.
		deleted = samlSpAuthMethodDao.delete(samlSpAuthMethod, connection);

		Logger.logTrace("Deleted " + deleted + " entries in table SamlSPUserGroup.");

		// SamlServiceProv
		SamlServiceProvDao samlServiceProvDao = new SamlServiceProvDao(serviceContext, getIdentityProvider());
		SamlServiceProv samlServiceProvider = new SamlServiceProv();
		samlServiceProvider.setId(id);
		deleted = samlServiceProvDao.delete(samlServiceProvider, connection);

		// Exactly one provider row must vanish; zero (already gone) or more than one is reported
		// as HTTP 500 after the link rows were already deleted.
		if (deleted != 1) {
			throw new SecResultException("Deleted " + deleted + " SAML service provider from database. Should have been exactly 1.",
					HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		Logger.logTrace("Deleted " + deleted + " entry in table SamlServiceProv.");
	}

	/**
	 * Throws 403 unless the provider exists and its org id equals the session org id; any failure
	 * while reading it becomes 500 instead. Example: provider org 5 with session org 5 passes, a
	 * missing provider or a null org id is refused.
	 */
	private final void checkProviderOrg(Long id, String action, RequestContext serviceContext, Connection connection)
			throws SecResultException {
		boolean sameOrg;
		try {
			SamlServiceProvDao samlServiceProvDao = new SamlServiceProvDao(serviceContext, getIdentityProvider());
			SamlServiceProv samlServiceProv = samlServiceProvDao.findById(id, connection);
			// The null checks keep a missing provider or one without an org from throwing here and
			// make both count as a foreign org.
			sameOrg = samlServiceProv != null && samlServiceProv.getOrgId() != null
					&& samlServiceProv.getOrgId().equals(getSessionOrgId());
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecResultException("SAML service provider could not be read: " + e.getMessage(),
					HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		if (!sameOrg) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to " + action
					+ " saml service provider of another org.", HttpURLConnection.HTTP_FORBIDDEN);
		}
	}

	/**
	 * Builds the detail map merged from the provider row, its groups, auth methods, attribute
	 * links, sign-unit label, name-id format and logo; the "groups" or "authMethods" parameters
	 * make it return only that partial map.
	 */
	private final Map<String, Object> getProviderDetails(Long id, RequestContext serviceContext, Connection connection)
			throws SQLException, SecSignerException, SecResultException, SignerException, ConfigException {
		if (!permissionChecker
				.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails",
						serviceContext, connection)) {
			throw new SecResultException("User '" + permissionChecker.getUserName()
					+ "' is not allowed to get the details of saml service provider.", HttpURLConnection.HTTP_FORBIDDEN);
		}

		// The metadata URL is the server base URL with "/SAML_MetaData" appended, exposed to the
		// template as idpimporturl.
		String metadata = getServerBaseUrl() + "/SAML_MetaData";
		// Get user groups for SAML service provider
		SamlSPUserGroupDao samlspUserGroupDao = new SamlSPUserGroupDao(serviceContext, getIdentityProvider());
		SamlSPUserGroup samlSPUserGroup = new SamlSPUserGroup();
		samlSPUserGroup.setSamlServiceProvId(id);
		List<SamlSPUserGroup> groupEntries = samlspUserGroupDao.findByExample(samlSPUserGroup, connection);
		Map<String, Object> groupsTemplateMap = new HashMap<String, Object>();
		// Reset on every call so that renderDetails sees only the groups of this provider.
		groupIdToName = new HashMap<String, Object>();
		UserGroup group;
		if (!groupEntries.isEmpty()) {
			UserGroupDao userGroupDao = new UserGroupDao(serviceContext, getIdentityProvider());
			Map<String, Object> groupTemplateMap;
			for (SamlSPUserGroup groupEntry : groupEntries) {
				group = userGroupDao.getById(groupEntry.getUserGroupId(), connection);
				groupTemplateMap = toMap(group, userGroupDao, (ExtUserGroupService) null, connection);
				// Groups are keyed by name, so two linked groups with the same name keep only the
				// last one's map.
				groupsTemplateMap.put(group.getName(), groupTemplateMap);
				groupIdToName.put(String.valueOf(group.getId()), group.getName());
			}
		}

		// workaround to display checked user groups in the edit dialog
		if (hasParameter("groups")) {
			// This early return serves the edit dialog, which needs only the provider's group map.
			return groupsTemplateMap;
		}
		SamlServiceProvDao samlServiceProvDao = new SamlServiceProvDao(serviceContext, getIdentityProvider());
		SamlServiceProv samlServiceProv = samlServiceProvDao.findById(id, connection);
		// The provider's org id must equal the session org id, otherwise the details are refused
		// with 403.
		if (!samlServiceProv.getOrgId().equals(getSessionOrgId())) {
			throw new SecResultException("User '" + permissionChecker.getUserName()
					+ "' is not allowed to get the details of saml service provider of another org.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		Map<String, Object> templateMap = toMap(samlServiceProv);
		templateMap.put("groups", groupsTemplateMap);

		// Get active authentication methods for the SAML Service Provider
		SamlSpAuthMethodDao samlSpAuthMethodDao = new SamlSpAuthMethodDao(serviceContext, getIdentityProvider());
		// Loaded before the org-specific fields so the "authMethods" request can return early
		// below.
		List<SamlSpAuthMethod> authMethods = samlSpAuthMethodDao.findAuthMethods(id, connection);
		Map<String, Object> methodNames = new HashMap<String, Object>();

		if (!authMethods.isEmpty()) {
			Long samlServiceProvId;
			List<Long> methodIds = new LinkedList<>();
			for (SamlSpAuthMethod authMethod : authMethods) {
				samlServiceProvId = authMethod.getSamlServiceProvId();
				// Each auth method's getSamlServiceProvId value is used as the map key (as a
				// string) and as the login-type code whose name is looked up.
				methodNames.put(samlServiceProvId.toString(), LoginType.getLoginTypeName(samlServiceProvId.intValue()));

				methodIds.add(samlServiceProvId);
			}

			// Besides the per-id names the map carries all ids under "auth_method"; with no
			// methods the map stays empty and this key is absent.
			methodNames.put("auth_method", methodIds.toArray(new Long[0]));
		}

		// set active authentication methods for the SAML Service Provider
		// workaround to get active authentication methods of the SAML service provider for the edit dialog
		if (hasParameter("authMethods")) {
			// Returns only the method map for the edit dialog, skipping the rest of the details.
			return methodNames;
		}
		templateMap.put("activeAuthMethods", methodNames);

		// distribute server base URL to the template that displays the SAML service provider details
		templateMap.put("idpimporturl", metadata);
		templateMap.put("serverurl", getServerBaseUrl());

		SamlAttrServiceProviderDao samlAttrServiceProviderDao = new SamlAttrServiceProviderDao(serviceContext,
				getIdentityProvider());
		SamlAttrSrvProv filterSamlAttrSrvProv = new SamlAttrSrvProv();
		filterSamlAttrSrvProv.setSamlServiceProvId(id);

		List<SamlAttrSrvProv> findEntries = samlAttrServiceProviderDao.findByExample(filterSamlAttrSrvProv, connection);

		// An empty link list is stored as null, which renderDetails treats as no selected
		// attributes.
		templateMap.put("samlattrsrvprovids", findEntries.isEmpty() ? null : findEntries);
		templateMap.put("personDataTypeMap", SamlResponseAttribResource.getPersonDataTypes(getSessionOrgId(), connection));

		SamlRespAttribDao samlRespAttribDao = new SamlRespAttribDao(serviceContext, getIdentityProvider());
		try {
			// A lookup failure here is logged and the key is left out instead of failing the whole
			// request.
			templateMap.put("samlrespattr", samlRespAttribDao.findByServiceProvider(id, connection));
		} catch (BoException e) {
			Logger.logError("Could not retrieve the configured SAML response attributes for the SAML service provider with ID " + id);
			Logger.logException(e);
		}

		if (samlServiceProv.getSignUnitId() != null) {
			SoftSignUnitDao signUnitDao = new SoftSignUnitDao(serviceContext, null);
			SoftSignUnit exampleUnit = new SoftSignUnit();
			exampleUnit.setId(samlServiceProv.getSignUnitId());
			List<SoftSignUnit> signUnits = signUnitDao.findByExample(exampleUnit, connection);
			int numSignUnits = signUnits.size();
			// Exactly one sign unit must match the id; zero or several raise a SignerException. A
			// match is shown as holder plus id, e.g. "SAML Response certificate (ID: 42)".
			if (1 == numSignUnits) {
				SoftSignUnit signUnit = signUnits.get(0);
				templateMap.put("softkeyname", signUnit.getHolder() + " (ID: " + signUnit.getId() + ")");
			} else {
				throw new SignerException(2, false, "Found " + numSignUnits
						+ " sign units having the ID " + samlServiceProv.getSignUnitId() + ".");
			}
		} else {
			templateMap.put("softkeyname", null);
		}

		// The directory URL is a translated text resource fetched by key, not stored on the
		// provider.
		String extLdapDirUrl = translate("50011174");
		templateMap.put("extldapdirurl", extLdapDirUrl);

		// Get name id format
		if (samlServiceProv.getNameIdFormatId() != null) {
			// The format entity is loaded by id and exposed both as a full map and, separately, by
			// name.
			Long formatId = samlServiceProv.getNameIdFormatId().longValue();
			SamlAttrFormatTypeDao samAttrFormatTypeDao = new SamlAttrFormatTypeDao(serviceContext, getIdentityProvider());
			SamlAttrFrmtType samlAttrFormatType = samAttrFormatTypeDao.getById(formatId, connection);
			Map<String, Object> attrFormatTypeMap = toMap(samlAttrFormatType);

			attrFormatTypeMap.put("name", samlAttrFormatType.getName());

			templateMap.put("samlattrfrmt", attrFormatTypeMap);
			templateMap.put("samlattrfrmtname", samlAttrFormatType.getName());
		} else {
			templateMap.put("samlattrfrmtname", null);
		}

		templateMap.put("logindescription", samlServiceProv.getLoginDescription());
		if(samlServiceProv.getLoginLogo() != null) {
			// The stored logo bytes are Base64-encoded for the template, and isLoginLogoSet lets
			// the template tell a stored logo from none.
			templateMap.put("loginLogo", Base64Codec.encode(samlServiceProv.getLoginLogo()));
			templateMap.put("isLoginLogoSet", true);
		} else {
			templateMap.put("isLoginLogoSet", false);
			templateMap.put("loginLogo", null);
		}
		return templateMap;
	}

	/**
	 * Create provider
	 *
	 * @throws SecResultException
	 */
	private final Map<String, Object> createProvider(RequestContext serviceContext, Connection connection)
			throws SecResultException {
		// Mirrors the update path for a new provider, with the org id taken from the session.
		// Every exception in the try block is logged and rethrown as HTTP 400.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider",
				serviceContext, connection)) {
			throw new SecResultException(
					"User '" + permissionChecker.getUserName() + "' is not allowed to create a saml service provider.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}

		try {
			String name = getFirstParamValue("name");
			String attrName = getFirstParamValue("srcattrname");
			String issuer = getFirstParamValue("issuer");
			String assertConsumerUrl = getFirstParamValue("consumerurl");
			String relayStateIdpInit = getFirstParamValue("relaystateidp");
			String audience = getFirstParamValue("audiencerestrict");
			String authnContextRef = getFirstParamValue("authncontext");

			Long signunitId = null;
			// Here the new-key sentinel is the literal "Create new key"; any other non-empty value
			// must parse as a sign-unit id, and an empty one also creates a key.
			String signunitIdStr = getFirstParamValue("softkey");

			// don't create a new SOFT KEY SignUnit when not needed!
			if (StringUtil.isNotEmpty(signunitIdStr) && !signunitIdStr.equals("Create new key")) {
				try {
					signunitId = Long.valueOf(signunitIdStr);
				} catch (final NumberFormatException nfe) {
					throw new SecResultException("Could not read signunit id: " + nfe.getMessage(), nfe);
				}
			} else {
				final Long orgId = null;
				// create a new soft key and certificate
				CertKeyPair issuerKeyPair = getOrCreateRootCa(serviceContext, connection);
				CertKeyPair newCertKey = createCertificate("SAML " + name, issuerKeyPair, false, connection);
				byte[] subjectCert = newCertKey.getCertificate();
				RsaPrivateKey2 subjectPrivKey = newCertKey.getPrivateKey();
				final X509Cert signerCert = new X509Cert(subjectCert);
				signerCert.setValidationTime(defaultCaId);
				final X509Cert[] signerCerts = new X509Cert[] { signerCert };
				final Pkcs12Keystore ks = new Pkcs12Keystore(signerCerts, null, null, subjectPrivKey, null, null);
				final SecSignIdManager secSignIdManager = getMobileAuthService();
				final String password = secSignIdManager.generatePassword("", 3, getOrgIdOrDefault(), connection);
				final SoftSignUnit softSignUnit = secSignIdManager.createSoftSignUnit(orgId, // Long
																								// orgId
						ks.toPkcs12Bytes(password), // byte[] key
						null, // byte[] certChain
						password, // String password
						null, // String identifier
						null, // byte[] mobileInitKey
						getOrgIdOrDefault(), // long keyOrgId
						null, // Long userId
						true, // boolean setAsDefaultKeystore
						false, 1, // int holderId
						Lists.newArrayList(), null, // List<UserGroup>
																			// userGroups
						null, // SignUnitEmail
								// signUnitExportEmailAddresses
						null, // SymmetricEncryptionParameters
								// symmetricEncParameters
						null, // SignUnitPolicy policy
						null, // PkiDetails pkiDetails
						"SAML Response certificate", // String holder
						connection);

				signunitId = softSignUnit.getId();
			}
			Long nameIdFormatTypeId = null;
			String nameIdFormatTypeIdStr = getFirstParamValue("attrfrmttype");
			// An empty format value stays null, while a non-numeric one fails the request, unlike
			// the update path, which ignores it.
			if (StringUtil.isNotEmpty(nameIdFormatTypeIdStr)) {
				try {
					nameIdFormatTypeId = Long.valueOf(nameIdFormatTypeIdStr);
				} catch (final NumberFormatException nfe) {
					throw new SecResultException("Could not read attribute format type: " + nfe.getMessage(), nfe);
				}
			}

			String description = getFirstParamValue("logindescription");
			byte[] imageBlob = null;
			if(hasParameter("loginLogo")) {
				String loginLogo = getFirstParamValue("loginLogo");
				imageBlob = ImageUtils.fromDataUri(loginLogo);
				if (!ImageUtils.isImageOfType(imageBlob, 1, 3)
						&& !StringUtil.isSvg(imageBlob, null)) {
					throw new SecResultException("Uploaded base64 SAML SP login logo is of an unsupported type.",
							HttpURLConnection.HTTP_BAD_REQUEST);
				}
			}

			final SamlServiceProv samlServiceProvider = new SamlServiceProv();
			// The provider is bound to the session organization; checkProviderOrg later compares
			// against this value.
			samlServiceProvider.setOrgId(getSessionOrgId());
			samlServiceProvider.setName(name);
			samlServiceProvider.setIssuer(issuer);
			samlServiceProvider.setAssertConsumerUrl(assertConsumerUrl);
			samlServiceProvider.setRelayStateIdpInit(relayStateIdpInit);
			samlServiceProvider.setNameIdSrcAttrName(attrName);
			samlServiceProvider.setAudienceRestrict(audience);
			samlServiceProvider.setAuthnContextClsRef(authnContextRef);
			samlServiceProvider.setNameIdFormatId(nameIdFormatTypeId);
			samlServiceProvider.setSignUnitId(signunitId);
			samlServiceProvider.setLoginDescription(description);
			samlServiceProvider.setLoginLogo(imageBlob);

			SamlServiceProvDao samlspDao = new SamlServiceProvDao(serviceContext, getIdentityProvider());
			// The link rows below use samlServiceProvider.getId(), so save must populate the
			// generated id on the object.
			samlspDao.save(samlServiceProvider, connection);

			List<Long> samlRespAttribIds = getParamLongs("samlattr");

			SamlAttrServiceProviderDao samlAttrSrvProvDao = new SamlAttrServiceProviderDao(serviceContext,
					getIdentityProvider());
			// One link row per id in "samlattr"; with none given the provider starts without
			// response attributes.
			for (Long samlRespAttribId : samlRespAttribIds) {
				SamlAttrSrvProv samlAttrSrvProv = new SamlAttrSrvProv();
				samlAttrSrvProv.setSamlRespAttribId(samlRespAttribId);
				samlAttrSrvProv.setSamlServiceProvId(samlServiceProvider.getId());

				samlAttrSrvProvDao.insert(samlAttrSrvProv, connection);

			}
			SamlSPUserGroupDao samlspUserGroupDao = new SamlSPUserGroupDao(serviceContext, getIdentityProvider());

			// delete old entries for saml sp
			SamlSPUserGroup samlSPUserGroup = new SamlSPUserGroup();
			samlSPUserGroup.setSamlServiceProvId(samlServiceProvider.getId());
			// Clears any group links already stored under the new id before inserting the
			// requested ones.
			samlspUserGroupDao.delete(samlSPUserGroup, connection);

			String[] allowedGroupIds = getParameterValues("allowedGroup");
			// Group values must be numeric ids; parsing failures abort with 400 after the provider
			// row was saved.
			for (String groupId : allowedGroupIds) {

				SamlSPUserGroup newSamlSPUserGroup = new SamlSPUserGroup();
				newSamlSPUserGroup.setSamlServiceProvId(samlServiceProvider.getId());
				newSamlSPUserGroup.setUserGroupId(Long.valueOf(groupId));
				samlspUserGroupDao.insert(newSamlSPUserGroup, connection);
			}

			permissionChecker.setAttribute("singleSignOnAvailable", Boolean.TRUE);
			// Also sets the single sign-on flag, as on update, before returning the saved
			// provider.
			return toMap(samlServiceProvider);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecResultException("SAML service provider could not be created: " + e.getMessage(),
					HttpURLConnection.HTTP_BAD_REQUEST);
		}
	}

	/**
	 * Sets the differing check type of the given trusted CA and then files an access request for
	 * it within the session org. A non-zero status from the request becomes a SecResultException,
	 * and a BoException is rethrown as HTTP 500.
	 */
	private final void updateTrustCenterAccess(Long orgCaId, RequestContext serviceContext, Connection connection)
			throws SQLException, SecSignerException, BoException, SecResultException {
		TrustedCAManager trustCAManager = new TrustedCAManager(serviceContext, getIdentityProvider());
		trustCAManager.setDifferingCheckType(orgCaId, Integer.valueOf(4),
				getSessionOrgId(), connection);
		// activate trust center of organization for trust center management
		Integer organizationCaId = (orgCaId != null) ? orgCaId.intValue() : null;
		InsertTrustedCaAccessRequest insertTrustAccessRequest = new InsertTrustedCaAccessRequest();
		// One array is used for both the trusted-CA ids and the access-user ids, so both hold the
		// single CA id; a null orgCaId yields an array holding one null.
		Integer[] organizationCaIds = { organizationCaId };
		insertTrustAccessRequest.setTrustedCaIds(organizationCaIds);
		insertTrustAccessRequest.setAccessUserIds(organizationCaIds);
		TrustedCAAccessDao trustedCaAccessDao = new TrustedCAAccessDao(serviceContext, getIdentityProvider());
		try {
			CancelResponse2 trustedCaAccessResponse = trustedCaAccessDao.processAccessRequest(insertTrustAccessRequest,
					getSessionOrgId(), connection);
			// Zero is the only status treated as success; any other code carries its status
			// message into the thrown exception.
			if (trustedCaAccessResponse.getStatusCode() != 0) {
				String detailedMessage = "Cannot update access of trustcenter in database: "
						+ trustedCaAccessResponse.getStatusMsg();
				Logger.logError(detailedMessage);
				throw new SecResultException(detailedMessage);
			}
		} catch (BoException e) {
			final String detailedMessage = "Cannot update access of trustcenter in database: " + e.getMessage();
			Logger.logExceptionWithMessage(e, detailedMessage);
			throw new SecResultException(detailedMessage, HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Stores one certificate under the given trusted-CA id; any failure, including a non-zero
	 * status, is logged and rethrown as HTTP 500.
	 */
	private final void insertCaCertificates(Long orgCaId, byte[] cert, RequestContext serviceContext,
			Connection connection) throws SecResultException {
		// insert CA certificates
		TrustedCaCertService caCertService = new TrustedCaCertService(serviceContext, getIdentityProvider());
		try {
			TrustedCACerts trustedCaCerts = new TrustedCACerts();
			trustedCaCerts.setCertificate(cert);
			trustedCaCerts.setTrustedCAId(orgCaId);
			List<TrustedCACerts> trustedCACerts = new ArrayList<TrustedCACerts>();
			trustedCACerts.add(trustedCaCerts);
			InsertTrustedCaCertsRequest insertCaCertsRequest = new InsertTrustedCaCertsRequest();
			insertCaCertsRequest.setCerts(trustedCACerts);
			TrustedCaCertsFlagsResponse trustedCaCertsResponse = caCertService.insertCaCerts(insertCaCertsRequest,
					getSessionOrgId(), connection);
			if (trustedCaCertsResponse.getStatusCode() != 0) {
				String detailedMessage = "Cannot insert CA certificates into database: "
						+ trustedCaCertsResponse.getStatusMsg();
				Logger.logError(detailedMessage);
				throw new SecResultException(detailedMessage);
			}
		} catch (Exception e) {
			// The catch also wraps the SecResultException thrown for a bad status, so the message
			// gains the prefix twice.
			final String detailedMessage = "Cannot insert CA certificates into database: " + e.getMessage();
			Logger.logExceptionWithMessage(e, detailedMessage);
			throw new SecResultException(detailedMessage, HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Returns the SAML root CA key and certificate, reusing a stored sign unit when one with
	 * holder "SAML Root CA" exists and creating, storing and registering one otherwise. Both paths
	 * commit through serviceContext before returning. SQL, signer, session and Bo exceptions are
	 * only logged and end in an HTTP 500 SecResultException.
	 */
	private final CertKeyPair getOrCreateRootCa(RequestContext serviceContext, Connection connection)
			throws ParseException, IOException, SecResultException, SecSignerCheckException {
		try {
			TrustedCaCertService caCertService = new TrustedCaCertService(serviceContext, getIdentityProvider());
			SoftSignUnitDao signUnitDao = new SoftSignUnitDao(serviceContext, getIdentityProvider());
			DistinguishedName subject = new DistinguishedName();
			subject.setCommonName("SAML Root CA");
			subject.setOrganization(new OrgDao(RequestContext.getInstance(), null).getOrg(getOrgIdOrDefault(), connection).getShortName());
			subject.setOrganizationalUnit(new OrgDao(RequestContext.getInstance(), null).getOrg(getOrgIdOrDefault(), connection).getName());

			SoftSignUnit signunitData = new SoftSignUnit();
			signunitData.setHolder("SAML Root CA");
			// The sign unit is found by its holder text; when several match, the first in the
			// returned list is used.
			List<SoftSignUnit> existingSignunits = signUnitDao.findByExample(signunitData, connection);

			if (!existingSignunits.isEmpty()) {
				final byte [] cert = existingSignunits.get(0).getCert();
				final X509Cert certificate = new X509Cert(cert);

				TrustedCACerts certificateData = new TrustedCACerts();
				certificateData.setCertificate(cert);
				certificateData.setTrustedCAId(defaultCaId);
				List<TrustedCACerts> existingCerts = caCertService.findByExample(certificateData, connection);

				// Trust-center access is refreshed on every reuse, not only when the certificate
				// is first inserted.
				this.updateTrustCenterAccess(defaultCaId, serviceContext, connection);

				// The certificate is inserted only when no entry with these bytes exists under the
				// CA id, so repeated calls don't duplicate it.
				if (existingCerts.isEmpty()) {
					this.insertCaCertificates(defaultCaId, cert, serviceContext, connection);
				}
				// Committed here so the CA registration persists before the caller continues with
				// its own writes.
				serviceContext.commit(connection);

				// The private key is recovered by opening the stored PKCS#12 bytes with the
				// decrypted password and taking its signature entry.
				byte[] signKsBytes = existingSignunits.get(0).getKey();
				String signKsPassword = existingSignunits.get(0).getEncrPasswordDecrypted();
				ByteArrayInputStream pkcs12 = new ByteArrayInputStream(signKsBytes);
				Pkcs12Keystore signKeystore = new Pkcs12Keystore(pkcs12, signKsPassword);
				KeyFilter signKey = signKeystore.getSignatureEntry();
				return new CertKeyPair((RsaPrivateKey2) signKey, existingSignunits.get(0).getCert());
			} else {
				// With no issuer and isCA true, createCertificate returns a self-signed CA
				// certificate.
				CertKeyPair rootCa = createCertificate("SAML Root CA", null, true, connection);
				byte[] rootCert = rootCa.getCertificate();
				RsaPrivateKey2 rootKey = rootCa.getPrivateKey();
				final X509Cert certificate = new X509Cert(rootCert);
				certificate.setValidationTime(defaultCaId);
				final X509Cert[] certificates = new X509Cert[] { certificate };
				final Pkcs12Keystore ks = new Pkcs12Keystore(certificates, null, null, rootKey, null, null);
				final SecSignIdManager secSignIdManager = getMobileAuthService();
				final String password = secSignIdManager.generatePassword("", 3, getOrgIdOrDefault(), connection);
				// The root CA is stored with setAsDefaultKeystore false, unlike the per-provider
				// response keys.
				final SoftSignUnit softSignUnit = secSignIdManager.createSoftSignUnit(
						null, // Long orgId
						ks.toPkcs12Bytes(password), // byte[] key
						null, // byte[] certChain
						password, // String password
						null, // String identifier
						null, // byte[] mobileInitKey
						getOrgIdOrDefault(), // long keyOrgId
						null, // Long userId
						false, // boolean setAsDefaultKeystore
						false, 1, // not validated: the self-signed CA is trusted only once it is inserted below
						Lists.newArrayList(), null, // List<UserGroup>
																			// userGroups
						null, // SignUnitEmail
								// signUnitExportEmailAddresses
						null, // SymmetricEncryptionParameters
								// symmetricEncParameters
						null, // SignUnitPolicy policy
						null, // PkiDetails pkiDetails
						"SAML Root certificate", // String holder
						connection);

				// A null sign unit stops here before the CA is registered or committed.
				if (softSignUnit == null) {
					Logger.logError("No sign unit created!");
					throw new SecResultException("No sign unit created!");
				}
				
				this.updateTrustCenterAccess(defaultCaId, serviceContext, connection);

				// The new root certificate is inserted unconditionally here, since it was just
				// created and can't already be stored.
				this.insertCaCertificates(defaultCaId, rootCert, serviceContext, connection);
				serviceContext.commit(connection);
				return rootCa;
			}
		} catch (SQLException e) {
			Logger.logError("SQL Exception on create or get CA cert for SAML" + e.getMessage());
		} catch (SecSignerException | AuthSessionException e) {
			Logger.logError("SecExceptionCommunication on create or get CA cert for SAML" + e.getMessage());
		} catch (BoException e) {
			Logger.logError("BoException on create or get CA cert for SAML:" + e.getMessage());
		}
		// Reached only after one of the catches above logged a failure, so the cause stays in the
		// log and not in the response.
		throw new SecResultException("SAML root CA could not be read or created.", HttpURLConnection.HTTP_INTERNAL_ERROR);
	}

	/**
	 * Creates an RSA key pair and certificate to be used for SAML.
	 *
	 * @param subjectCN
	 *            Common name for certificate subject.
	 * @param issuer
	 *            Issuer to use or <code>null</code> to self-sign the certificate.
	 * @param isCA
	 *            If the new certificate is to be a CA or not.
	 * @throws ParseException
	 * @returns Private key and certificate.
	 */
	private final CertKeyPair createCertificate(String subjectCN, CertKeyPair issuer, boolean isCA, Connection connection) throws ParseException {
		SecureRandomSource random = null;
		try {
			random = new SecureRandomSource(new SecureRandom());
		} catch (SecSignerException e2) {
			Logger.logError("SecExceptionCommunication on creating SecRandom: " + e2.getMessage());
		}
		// The certificate is built with a SHA-256 digest and a subject of the given common name
		// plus the org short name and name; a failing org lookup is reported as a ParseException.
		X509Cert subjectCertificate = new X509Cert(new Sha256Digest());
		DistinguishedName distinguishedName = new DistinguishedName();
		try {
			distinguishedName.setCommonName(subjectCN);
			distinguishedName
					.setOrganization(new OrgDao(RequestContext.getInstance(), null).getOrg(getOrgIdOrDefault(), connection).getShortName());
			distinguishedName.setOrganizationalUnit(new OrgDao(RequestContext.getInstance(), null).getOrg(getOrgIdOrDefault(), connection).getName());
		} catch (Exception ex) {
			throw new ParseException("Cannot set subject common name of certificate: " + ex.getMessage(), 0);
		}
		subjectCertificate.setSubject(distinguishedName);
		// Validity starts at the current time and ends exactly five calendar years later.
		Calendar now = Calendar.getInstance();
		Calendar inFiveYears = Calendar.getInstance();
		inFiveYears.add(Calendar.YEAR, 5);
		subjectCertificate.setNotBefore(now.getTime());
		subjectCertificate.setNotAfter(inFiveYears.getTime());
		final RsaKeyGenerator generator;
		final RsaKeyPair keyPair;
		try {
			// Each call generates a fresh 3072-bit RSA key pair with the random source above.
			generator = new RsaKeyGenerator(3072, random);
			keyPair = generator.generate();
		} catch (Exception ex) {
			Logger.logException(ex);
			throw new ParseException("Cannot generate key: " + ex, 0);
		}
		RsaPrivateKey2 subjectPrivKey = keyPair.getPrivateKey();
		RsaPublicKey subjectPubKey = keyPair.getPublicKey();
		BigInteger modulus = subjectPubKey.getModulus();
		byte[] publicExponent = subjectPubKey.getPublicExponent().toByteArray();
		// BigInteger.toByteArray returns two's-complement bytes, so a 3072-bit modulus with its
		// top bit set is encoded as 385 bytes with a leading zero.
		subjectCertificate.setRsaPublicKey(modulus.toByteArray(), publicExponent);
		// The serial number is the current time in milliseconds, so two certificates built in the
		// same millisecond share a serial.
		subjectCertificate.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		RsaPrivateKey2 issuerPrivKey = null;
		// Without an issuer the subject doubles as issuer and the new key signs its own
		// certificate.
		if (null == issuer) {
			subjectCertificate.setIssuer(distinguishedName);
			issuerPrivKey = subjectPrivKey;
		} else {
			try {
				final X509Cert crt = new X509Cert(issuer.getCertificate());
				subjectCertificate.setIssuer(crt.getSubject());
			} catch (IOException e) {
				throw new ParseException("CA certificate could not be parsed: " + e.getMessage(), 0);
			}
			issuerPrivKey = issuer.getPrivateKey();
		}
		// CA and leaf certificates receive different extension sets: only a CA gets a
		// BasicConstraints extension, and the KeyUsage flags differ.
		if (isCA) {
			subjectCertificate.addExtension(new BasicConstraints(true, 1));
			subjectCertificate.addExtension(new KeyUsage(false, false, false, false, false, true, false));
		} else {
			subjectCertificate.addExtension(new KeyUsage(true, true, false, false, false, false, false));
		}
		try {
			// PKCS#1 v1.5 signature over the encoded TBS certificate
			byte[] tbsEncoded = subjectCertificate.getEncodedTbs();
			// The signature length equals the issuer modulus size in bytes, e.g. a 3072-bit key
			// gives 3072 / 8 = 384.
			int fillLength = (issuerPrivKey.getModulus().bitLength() / 8);
			byte[] padded = RsaPadding.encodeDigestInfo(tbsEncoded);
			padded = RsaPadding.padPkcs1(padded, fillLength, (byte) 1);
			// The private-key operation applied to the padded block produces the signature value.
			byte[] signature = issuerPrivKey.decrypt(padded);
			// The raw result is fitted to exactly fillLength bytes so the signature always has the
			// modulus length.
			subjectCertificate.setSignature(ArrayUtils.fitToLength(signature, fillLength));
		} catch (Exception ex) {
			Logger.logException(ex);
			throw new ParseException("Cannot sign certificate: " + ex.getMessage(), 0);
		}
		return new CertKeyPair(subjectPrivKey, subjectCertificate.getEncoded());
	}

	/**
	 * Only GET, POST and DELETE reach this resource.
	 */
	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}

	@Override
	public StringBuilder createHtml() {
		// Without a path id the list view with the create form is rendered, otherwise the details
		// of one provider.
		if (getPathParamCount() < 1) {
			return renderCreateForm();
		} else {
			return renderDetails();
		}
	}

	private final StringBuilder renderDetails() {
		// The details page follows the create/update dialog template so the same page can edit the
		// shown provider.
		final StringBuilder t = getPatternText("pattern/pattern_saml_servprov_dialog_create_update.html");
		t.append(getPatternText("pattern/pattern_saml_servprov_details.html"));
		final Map<String, Object> m = createItemReplacements(result);
		m.put("%multivalue%", "false");
		@SuppressWarnings("unchecked")
		List<SamlAttrSrvProv> samlAttrSrvProvIds = (List<SamlAttrSrvProv>) result.get("samlattrsrvprovids");
		// handle special case for multi values
		Long[] samlAttrSrvProvIdsArray = new Long[0];
		// Only the response-attribute ids are taken from the link rows; a null list yields an
		// empty array.
		if (samlAttrSrvProvIds != null) {
			samlAttrSrvProvIdsArray = new Long[samlAttrSrvProvIds.size()];
			int i = 0;
			for (SamlAttrSrvProv samlAttrSrvProv : samlAttrSrvProvIds) {
				samlAttrSrvProvIdsArray[i++] = samlAttrSrvProv.getSamlRespAttribId();
			}
		}
		// Arrays.toString gives the bracketed list the template expects, e.g. ids 3 and 7 become
		// "[3, 7]", and none gives "[]".
		m.put("%samlattrsrvprovids%", Arrays.toString(samlAttrSrvProvIdsArray));
		SamlRespAttrib[] samlRespAttribs = (SamlRespAttrib[]) result.get("samlrespattr");

		StringBuilder attribBuilder = new StringBuilder();
		Map<String, String> ldapAttrName = (Map<String, String>) result.get("personDataTypeMap");
		if (null == ldapAttrName) {
			Logger.logWarning(
					"personDataTypeMap is null. Will not be able to resolve the description of ExtPersonData entries of this person in the SAML service provider details.");
		}
		if (samlRespAttribs != null) {
			attribBuilder.append("<ul>");
			for (SamlRespAttrib samlRespAttrib : samlRespAttribs) {
				attribBuilder.append("<li>");

				// A response attribute shows its source attribute name, or if it has none its
				// fixed value wrapped in double quotes.
				final String c;

				if (samlRespAttrib.getSourceAttrName() != null) {
					// ldap attr name
					c = samlRespAttrib.getSourceAttrName();
				} else {
					// fixed value
					c = "\"" + samlRespAttrib.getFixedAttrValue() + "\"";
				}

				final String escapedLdapName;
				if (c != null) {
					escapedLdapName = StringUtil.escapeXmlAttribute(c);
				} else {
					escapedLdapName = "";
				}

				final String displayName = samlRespAttrib.getName();
				// Each item reads "name → source"; both sides are XML-escaped before they enter
				// the HTML.
				attribBuilder.append(displayName != null ? StringUtil.escapeXmlAttribute(displayName) : displayName)
						.append(" \u2192 ");
				attribBuilder.append(escapedLdapName);

				attribBuilder.append("</li>");
			}
			attribBuilder.append("</ul>");
		}

		// The group list HTML is built from the groups map that getProviderDetails placed in
		// result.
		StringBuilder groupBuilder = PatternHtmlBuilder.renderUserGroups(this, (Map<String, Object>) result.get("groups"));
		Map<String, Object> samlAttrMap = new HashMap<String, Object>();
		samlAttrMap.put("%samlrespattr%", attribBuilder.toString());
		samlAttrMap.put("%groupsitem%", groupBuilder.toString());
		// The raw HTML fragments are substituted in their own pass with the flag false, while the
		// remaining values go through the escaped replacement below.
		StringUtil.replaceKeysWithFlag(t, samlAttrMap, false);
		// The JSON of groupIdToName lets the edit dialog tick the groups already assigned.
		m.put("%groups%", Json.toJson(groupIdToName, false, false));

		StringUtil.replaceKeysEscaped(t, m);
		return t;
	}

	private final StringBuilder renderCreateForm() {
		final StringBuilder t = getPatternText("pattern/pattern_saml_servprov_dialog_create_update.html");
		// The list of all providers is appended under the shared dialog template, with empty
		// defaults for the detail-only placeholders.
		t.append(renderMapListView(result, "saml_servprov", true));
		final Map<String, Object> m = new HashMap<>();
		m.put("%samlattrsrvprovids%", "");
		m.put("%multivalue%", "false");
		StringUtil.replaceKeysEscaped(t, m);
		return t;
	}

	public static String detectVendor(String issuer) {
	    // The issuer is lowercased and tested against fixed keywords in a set order, so the first
	    // matching keyword wins when several occur; no match gives the fallback value, and a null
	    // issuer throws a NullPointerException.
	    String lowerIssuer = issuer.toLowerCase();

	    if (lowerIssuer.contains("aws") || lowerIssuer.contains("amazon")) {
	        return "amazon";
	    }
	    if (lowerIssuer.contains("microsoft") || lowerIssuer.contains("azure")) {
	        return "microsoft";
	    }
	    if (lowerIssuer.contains("confluence")) {
	        return "confluence";
	    }
	    if (lowerIssuer.contains("jira")) {
	        return "jira";
	    }
	    if (lowerIssuer.contains("docusign")) {
	        return "docusign";
	    }
	    if (lowerIssuer.contains("nextcloud")) {
	        return "nextcloud";
	    }
	    if (lowerIssuer.contains("github")) {
	        return "github";
	    }
	    if (lowerIssuer.contains("salesforce")) {
	        return "salesforce";
	    }
	 
	    // Default fallback
	    return "secsign";
	}

	/**
	 * Pairs an RSA private key with its encoded certificate so both pass between the certificate,
	 * root-CA and key-storage steps together.
	 */
	class CertKeyPair {
		private RsaPrivateKey2 privateKey;
		private byte[] certificate;

		public CertKeyPair(RsaPrivateKey2 privateKey, byte[] certificate) {
			this.privateKey = privateKey;
			this.certificate = certificate;
		}

		public RsaPrivateKey2 getPrivateKey() {
			return privateKey;
		}

		public byte[] getCertificate() {
			return certificate;
		}
	}
}
