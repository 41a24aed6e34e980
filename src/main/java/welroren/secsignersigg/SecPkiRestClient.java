package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.user.bo.IdProfile;

/**
 * Exchanges data with SecPKI
 */
public class SecPkiRestClient {
	
	// bytes are converted to the string using UTF8 encoding:
	private static final String UTF8_NAME = "UTF-8";
	// JSON accepted:
	private static final String APPLICATION_JSON = "application/json";
	// param name used to carry the cert profile id:
	private static final String CERTPROFILEID_ID = "certprofileid";
	// param name used to carry data provided to recreate a smartcard:
	private static final String RENEWALAUTHCODE = "renewalAuthCode";

	/**
	 * Sent as "Bearer <token>" in the Authorization header of every request; when null, requests
	 * go out without that header.
	 */
	private String bearerToken;
	/**
	 * Passed straight to HttpRequest.send for every call made by this client.
	 */
	boolean verifySsl;
	/**
	 * Handed unchanged to HttpClient.httpRequest with every request.
	 */
	private TlsClientSessionCache settings;
	private String baseUrl;

	/**
	 * Constructor
	 */
	public SecPkiRestClient(String baseUrl, TlsClientSessionCache settings, String bearerToken, boolean verifySsl) {
		// Every endpoint URL is built by appending a "/rest/v..." path to this value, so it should
		// not end with a slash.
		this.baseUrl = baseUrl;
		this.settings = settings;
		this.bearerToken = bearerToken;
		this.verifySsl = verifySsl;
	}

	/**
	 * Sends an HTTP request with the bearer token added as value of the Authorization
	 * HTTP header.
	 */
	private final DocumentContent sendBearerRequest(final String url, final String method, Map<String, String> requestHeaders, final byte[] requestBody, final String contentType, final boolean returnErrorBody) throws ServiceException {
		
		// add the bearer token to the existing headers:
		Map<String, String> requestHeaders2;
		// Without a token the caller's headers are passed on unchanged, which may be null.
		if (null == this.bearerToken) {
			// No copy is made in this branch, so HttpClient receives the caller's own map.
			requestHeaders2 = requestHeaders;
		} else {
			// The singleton map cannot be modified, so it is only used directly when the caller
			// supplied no headers.
			Map<String, String> bearerHeader = Collections.singletonMap("Authorization", "Bearer " + this.bearerToken);
			if (null == requestHeaders) {
				requestHeaders2 = bearerHeader;
			} else {
				// A new map is built so the caller's header map is not modified; putting the
				// bearer header last makes it replace any Authorization header the caller set.
				requestHeaders2 = new HashMap<String, String>();
				requestHeaders2.putAll(requestHeaders);
				// HashMap keys are case-sensitive, so a caller's "authorization" header is not
				// replaced by this put. It would remain as a separate entry next to
				// "Authorization".
				requestHeaders2.putAll(bearerHeader);
			}
		}
		try {
			// The fixed 0, Integer.MAX_VALUE, null and false arguments are the same for every
			// SecPKI call made through this client.
			return HttpClient.httpRequest(
					url,
					method,
					requestHeaders2,
					requestBody,
					contentType,
					returnErrorBody,
					this.verifySsl,
					this.settings,
					0,
					Integer.MAX_VALUE,
					null,
					false);
		} catch (Exception e) {
			// Any failure, checked or unchecked, is logged and rethrown as ServiceException with
			// the original as cause.
			Logger.logException(e);
			// The cause is kept here, while the public methods that call this one rethrow without
			// it.
			throw new ServiceException("Failed to send the request to SecPKI at '" + url + "' authenticated with a bearer token: " + e.getMessage(), e);
		}
	}
	
	// ###########################################################
	// ## GET LIST OF ACTIVE ASSIGNED SMARTCARD PROFILES
	// ###########################################################
	
	/**
	 * Returns a collection of the currently active smartcard profiles assigned to
	 * the user authenticating with the bearer token.
	 * @return Active profiles
	 */
	public Collection<SmartcardProfile> listActiveSmartcardProfiles() throws ServiceException, ParseException {
		// Only profiles that are active and assigned to the bearer token's user are returned by
		// this endpoint.
		final String url = baseUrl + "/rest/v1/SmartcardProfile/ActiveAssignedToUserOnly";
		final String method = "GET";
		final Map<String, String> requestHeaders = new HashMap<String, String>();
		// We want JSON
		requestHeaders.put("Accept", APPLICATION_JSON);
		DocumentContent response;
		try {
			response = sendBearerRequest(
				url,
				method,
				requestHeaders,
				// It's a GET request, no data sent to the web server:
				null,
				// No request data sent to the web server:
				APPLICATION_JSON,
				// Don't want to see error response even if returned:
				false
			);
		} catch (Exception e) {
			// Unlike sendBearerRequest, this wrapper drops the cause, so only the message is kept
			// in the new exception.
			Logger.logException(e);
			throw new ServiceException("SecPKI smartcard profile list request '" + url + "' failed: " + e.getMessage());
		}
		
		// A response carrying errorcode or errormsg already fails here with a ParseException.
		final JsonObject json = parseJsonResponse(response);		
		// Extract the list of smartcard profiles
		final Set<String> spkeys = json.getKeys();
		// Result order follows the key set's iteration order, so callers should not rely on it. An
		// empty JSON object yields an empty list.
		final List<SmartcardProfile> rv = new ArrayList<SmartcardProfile>(spkeys.size());
		// The keys of the list object are not used as profile ids. Each id is read from the "id"
		// field inside the entry.
		for (String key: spkeys) {
			final JsonObject spJson;
			try {
				// A key whose value is null or absent gives a null spJson, which makes
				// parseSmartcardProfile fail with a NullPointerException rather than a
				// ParseException.
				spJson = json.getObject(key);
			} catch (JsonParseException e) {
				Logger.logError("SecPKI's smartcard profile list JSON response: " + json);
				Logger.logException(e);
				throw new ParseException("SecPKI's smartcard profile list JSON response contains an unsupported JSON Object type " + e.getMessage(), 1);
			}
			// The whole list object is passed only so that it can be logged when a single profile
			// fails to parse.
			final SmartcardProfile smartCProf = parseSmartcardProfile(spJson, json);
			rv.add(smartCProf);
		}
		return rv;
	}
	
	/**
	 * Makes a SmartcardProfile from a JSON object
	 */
	private static SmartcardProfile parseSmartcardProfile(final JsonObject spJson, final JsonObject spParent) throws ParseException {
		
		// tokenlabel, defaultsecoficrpin and profilename are optional and stay null when absent.
		final String tokenlabel = spJson.getString("tokenlabel");
		final String defaultsecoficrpin = spJson.getString("defaultsecoficrpin");
		final String profilename = spJson.getString("profilename");
		final String idNullable = spJson.getString("id");
		final Long id;
		try {
			// A missing id gives Long.valueOf(null), which throws NumberFormatException and so is
			// reported as "no integer".
			id = Long.valueOf(idNullable);
		} catch (Exception e) {
			Logger.logError("SecPKI's smartcard profile list JSON response: " + spParent);
			Logger.logException(e);
			throw new ParseException(
					"SecPKI's smartcard profile list JSON response contains the smartcard profile ID '"
							+ idNullable + "' which is no integer: " + e.getMessage(), 1);
		}
		// userpinlen is mandatory like id. A missing value gives Long.valueOf(null) and is
		// reported as "no integer".
		final String userPinLenString = spJson.getString("userpinlen");
		final Long userPinLen;
		try {
			userPinLen = Long.valueOf(userPinLenString);
		} catch (Exception e) {
			Logger.logError("SecPKI's smartcard profile list JSON response: " + spParent);
			Logger.logException(e);
			throw new ParseException("SecPKI's smartcard profile list JSON response contains the smartcard profile user PIN length '"
					+ userPinLenString + "' which is no integer: " + e.getMessage(), 1);
		}
		final String genRandomUserPinString = spJson.getString("genrandomuserpin");
		final Boolean genRandomUserPin;
		// An absent flag means false; any value other than "true" (ignoring case) also gives false
		// through Boolean.valueOf.
		if (genRandomUserPinString == null) {
			genRandomUserPin = Boolean.FALSE;
		} else {
			// "TRUE" and "True" both give true, while "1" and "yes" give false.
			genRandomUserPin = Boolean.valueOf(genRandomUserPinString);
		}

		final SmartcardProfile rv = new SmartcardProfile();
		rv.setId(id);
		rv.setUserPinLength(userPinLen);
		rv.setTokenLabel(tokenlabel);
		rv.setProfileName(profilename);
		rv.setDefaultSecOficrPin(defaultsecoficrpin);
		rv.setGenRandomUserPin(genRandomUserPin);
		
		return rv;
	}
	
	// ###########################################################
	// ## GET LIST OF CERT PROFILES OF A SMARTCARD PROFILE
	// ###########################################################
	
	/**
	 * Returns the smartcard certificate profiles.
	 * @return certificate profiles
	 */
	public Collection<SmartCrdCertProf> getSmartcardProfileCertProfiles(final long smartcardProfileId) throws ServiceException, ParseException {
		// The profile id goes into the path as a decimal number, for example 42 gives
		// ".../SmartcardProfile/42".
		final String url = baseUrl + "/rest/v1/SmartcardProfile/" + smartcardProfileId;
		final String method = "GET";
		final Map<String, String> requestHeaders = new HashMap<String, String>();
		// We want JSON
		requestHeaders.put("Accept", APPLICATION_JSON);
		
		DocumentContent response;
		try {
			response = sendBearerRequest(
				url,
				method,
				requestHeaders,
				// It's a GET request, no data sent to the web server:
				null,
				// No request data sent to the web server:
				APPLICATION_JSON,
				// Don't want to see error response even if returned:
				false
			);
		} catch (Exception e) {
			Logger.logException(e);
			throw new ServiceException("SecPKI smartcard profile details request '" + url + "' failed: " + e.getMessage());
		}
		final JsonObject json = parseJsonResponse(response);
		// Every nested certificate profile is fully parsed here. One that has neither or both of
		// RSA bits and ECC curve OID makes the whole call fail, even though only the keys are
		// returned.
		final Map<SmartCrdCertProf, CertProfile> certProfs = parseCertProfileMap(json, smartcardProfileId);
		// Only the smartcard-side entries are returned; the parsed CertProfile values are dropped,
		// though each one is still validated during parsing.
		return certProfs.keySet();
	}

	/**
	 * Parses the certificate profile map of a smartcard profile
	 */
	private static Map<SmartCrdCertProf, CertProfile> parseCertProfileMap(final JsonObject json, final long smartcardProfileId) throws ParseException {
		final JsonObject sccproftmp;
		try {
			sccproftmp = json.getObject("sccertprofiles");
		} catch (JsonParseException e) {
			Logger.logError("SecPKI's smartcard profile details '" + smartcardProfileId + "' JSON response: " + json);
			Logger.logException(e);
			throw new ParseException("SecPKI's smartcard profile details '" + smartcardProfileId +
					"' JSON response contains an unsupported JSON Object type " + e.getMessage(), 1);
		}
		// A missing sccertprofiles is an error, while an empty sccertprofiles object yields an
		// empty map.
		if (null == sccproftmp) {
			throw new ParseException("Missing sccertprofiles in SecPKI's smartcard profile details '" + smartcardProfileId +
					"' JSON response: " + json, 1);
		}
		// Read the SmartCrdCertProf objects
		final Set<String> sccpkeys = sccproftmp.getKeys();
		// Keyed by SmartCrdCertProf, so if that class does not override equals/hashCode, every
		// entry stays distinct.
		final Map<SmartCrdCertProf, CertProfile> rv = new HashMap<SmartCrdCertProf, CertProfile>(sccpkeys.size());
		for (String key: sccpkeys) {
			final JsonObject tmp;
			try {
				// A null or absent entry gives a null tmp, which fails on the next line with a
				// NullPointerException.
				tmp = sccproftmp.getObject(key);
			} catch (JsonParseException e) {
				Logger.logError("SecPKI's smartcard profile details '" + smartcardProfileId + "' JSON response: " + json);
				Logger.logException(e);
				throw new ParseException("SecPKI's smartcard profile details '" + smartcardProfileId +
						"' JSON response contains an unsupported JSON Object type in sccertprofiles " + e.getMessage(), 1);
			}
			final String certLabel = tmp.getString("certlabel");
			final String keyLabel = tmp.getString("keylabel");
			final String certProfileIdString = tmp.getString("certprofileid");
			final Long certProfileId;
			try {
				// certprofileid is mandatory here; when it is missing, Long.valueOf(null) throws
				// and this becomes a ParseException.
				certProfileId = Long.valueOf(certProfileIdString);
			} catch (Exception e) {
				Logger.logError("SecPKI's smartcard profile details '" + smartcardProfileId + "' JSON response: " + json);
				Logger.logException(e);
				throw new ParseException("SecPKI's smartcard profile details '" + smartcardProfileId +
						"' JSON response contains the certificate profile ID '" + certProfileIdString
						+ "' in sccertprofiles which is no integer: " + e.getMessage(), 1);
			}
			final SmartCrdCertProf sccp = new SmartCrdCertProf();
			sccp.setCertLabel(certLabel);
			sccp.setKeyLabel(keyLabel);
			sccp.setCertProfileId(certProfileId);
			final JsonObject certProfileDetails;
			try {
				certProfileDetails = tmp.getObject("certprofiledetails");
			} catch (JsonParseException e) {
				Logger.logError("SecPKI's smartcard profile details '" + smartcardProfileId + "' JSON response: " + json);
				Logger.logException(e);
				throw new ParseException("SecPKI's smartcard profile details '" + smartcardProfileId +
						"' JSON response contains an unsupported JSON Object type in certprofiledetails " + e.getMessage(), 1);
			}
			// A missing certprofiledetails gives null, which fails inside parseCertProfile with a
			// NullPointerException.
			final CertProfile certProf = parseCertProfile(certProfileDetails, certProfileId);
			rv.put(sccp, certProf);
		}
		return rv;
	}
	
	// ###########################################################
	// ## GET A CERTIFICATE PROFILE
	// ###########################################################

	/**
	 * Returns a certificate profile.
	 */
	public CertProfile getCertProfile(final long certProfileId) throws ServiceException, ParseException {
		// The fetched JSON object is the profile itself, with no wrapper.
		final String url = baseUrl + "/rest/v1/CertProfile/" + certProfileId;
		final String method = "GET";
		final Map<String, String> requestHeaders = new HashMap<String, String>();
		// We want JSON
		requestHeaders.put("Accept", APPLICATION_JSON);
		DocumentContent response;
		try {
			response = sendBearerRequest(
					url,
					method,
					requestHeaders,
					// It's a GET request, no data sent to the web server:
					null,
					// No request data sent to the web server:
					APPLICATION_JSON,
					// Don't want to see error response even if returned:
					false
			);
		} catch (Exception e) {
			Logger.logException(e);
			throw new ServiceException("SecPKI certificate profile details request '" + url + "' failed: " + e.getMessage());
		}
		final JsonObject json = parseJsonResponse(response);
		// The returned profile carries certProfileId from the request, whatever the response
		// contains.
		return parseCertProfile(json, certProfileId);
	}
	
	/**
	 * Returns the certificate profile from the JSON object
	 */
	private static CertProfile parseCertProfile(final JsonObject json, final long certProfileId) throws ParseException {
		final CertProfile rv = new CertProfile();
		final Long rsakeybits = parseOptionalLong(json, "rsakeybits");
		final String ecccurveoid = json.getString("ecccurveoid");
		// Exactly one key type must be defined. An RSA bit count and an ECC curve OID are mutually
		// exclusive, and a profile with neither is rejected as well.
		if (null == rsakeybits && null == ecccurveoid) {
			throw new ParseException("A certificate profile must contain either the number of RSA key bits or the ECC curve OID.", 0);
		}
		if (null != rsakeybits && null != ecccurveoid) {
			throw new ParseException("A certificate profile must contain either the number of RSA key bits or the ECC curve OID, not both of them.", 0);
		}
		rv.setRsaKeyBits(rsakeybits);
		rv.setEccCurveOid(ecccurveoid);
		rv.setProfileName(json.getString("profilename"));
		rv.setCustomer(json.getString("customer"));
		rv.setValidDays(parseOptionalLong(json, "validdays"));
		rv.setHashAlgId(parseOptionalLong(json, "hashalgid"));
		rv.setCommonNameVal(json.getString("commonnameval"));
		rv.setCommonNameSel(parseOptionalLong(json, "commonnamesel"));
		rv.setGivenNameVal(json.getString("givennameval"));
		rv.setGivenNameSel(parseOptionalLong(json, "givennamesel"));
		rv.setSurNameVal(json.getString("surnameval"));
		rv.setSurNameSel(parseOptionalLong(json, "surnamesel"));
		rv.setTitleVal(json.getString("titleval"));
		rv.setTitleSel(parseOptionalLong(json, "titlesel"));
		rv.setCountryNameVal(json.getString("countrynameval"));
		rv.setCountryNameSel(parseOptionalLong(json, "countrynamesel"));
		rv.setStateOrProvinceVal(json.getString("stateorprovinceval"));
		rv.setStateOrProvinceSel(parseOptionalLong(json, "stateorprovincesel"));
		rv.setLocalityNameVal(json.getString("localitynameval"));
		rv.setLocalityNameSel(parseOptionalLong(json, "localitynamesel"));
		rv.setStreetAddressVal(json.getString("streetaddressval"));
		rv.setStreetAddressSel(parseOptionalLong(json, "streetaddresssel"));
		rv.setPostalCodeVal(json.getString("postalcodeval"));
		rv.setPostalCodeSel(parseOptionalLong(json, "postalcodesel"));
		rv.setOrgNameVal(json.getString("orgnameval"));
		rv.setOrgNameSel(parseOptionalLong(json, "orgnamesel"));
		rv.setOrgUnitNameVal(json.getString("orgunitnameval"));
		rv.setOrgUnitNameSel(parseOptionalLong(json, "orgunitnamesel"));
		rv.setSanRfc822NameVal(json.getString("sanrfc822nameval"));
		rv.setSanRfc822NameSel(parseOptionalLong(json, "sanrfc822namesel"));
		rv.setSanDnsNamesMax(parseOptionalLong(json, "sandnsnamesmax"));
		// The JSON keys are spelled "usrprinciplname..." and must match SecPKI's field names
		// exactly.
		rv.setUsrPrincipalNameVal(json.getString("usrprinciplnameval"));
		rv.setUsrPrincipalNameSel(parseOptionalLong(json, "usrprinciplnamesel"));
		rv.setRestrictionVal(json.getString("restrictionval"));
		rv.setRestrictionSel(parseOptionalLong(json, "restrictionsel"));
		rv.setOcspUrlVal(json.getString("ocspurlval"));
		rv.setOcspUrlSel(parseOptionalLong(json, "ocspurlsel"));
		rv.setCrlDistPointVal(json.getString("crldistpointval"));
		rv.setCrlDistPointSel(parseOptionalLong(json, "crldistpointsel"));
		// The id comes from the caller's argument, not from the JSON. Any "id" field in the
		// certificate profile object is ignored.
		rv.setId(Long.valueOf(certProfileId));
		return rv;
	}

	// ###########################################################
	// ## GET AN IDENTITY PROFILE IDENTIFIED BY A NAME
	// ###########################################################

	/**
	 * Gets the identity profile identified by the given name
	 */
	public IdProfile getIdProfile(final String userIdName) throws ServiceException, ParseException {
		// the name is URL encoded so that it cannot add further query parameters
		final String encodedName = null == userIdName ? userIdName : StringUtil.urlEncodeUtf8(userIdName);
		// With a null name the query becomes "name=null".
		final String url = baseUrl + "/rest/v1/SmartcardProfile/SecSignId?name=" + encodedName + "&forbidRevokedLdapUser=true";
		final String method = "GET";
		final Map<String, String> requestHeaders = new HashMap<String, String>();
		// We want JSON
		requestHeaders.put("Accept", APPLICATION_JSON);
		DocumentContent response;
		try {
			response = sendBearerRequest(
					url,
					method,
					requestHeaders,
					// It's a GET request, no data sent to the web server:
					null,
					// No request data sent to the web server:
					APPLICATION_JSON,
					// Don't want to see error response even if returned:
					false
			);
		} catch (Exception e) {
			Logger.logException(e);
			throw new ServiceException("SecPKI SecSign ID profile details request '" + url + "' failed: " + e.getMessage());
		}
		final JsonObject json = parseJsonResponse(response);
		final JsonObject idProfTmp;
		try {
			// The response is keyed by the requested name, so the raw, unencoded name is used for
			// the lookup.
			idProfTmp = json.getObject(userIdName);
		} catch (Exception e) {
			Logger.logException(e);
			throw new ServiceException("Could not parse '" + userIdName + "' in SecPKI SecSign ID profile response '" + json
					+ "': " + e.getMessage());
		}
		return parseIdProfile(idProfTmp, json);
	}
	
	/**
	 * Parses a IdProfile from SecPKI's JSON data
	 */
	private static IdProfile parseIdProfile(final JsonObject idProfileJson, final JsonObject originalResponse) throws ParseException {
		// Every field is optional; only the object itself must be present.
		if (idProfileJson == null) {
			// An IdProfile with no matching object is never returned. The null check runs before
			// any field is read.
			throw new ParseException("The IdProfile is missing in SecPKI SecSign ID profile response '" + originalResponse, 0);
		}
		final IdProfile rv = new IdProfile();
		rv.setMailSalutation (idProfileJson.getString ("mailsalutation") );
		rv.setCountry        (idProfileJson.getString ("country")        );
		rv.setState          (idProfileJson.getString ("state")          );
		rv.setZipCode        (idProfileJson.getString ("zip")            );
		rv.setLastName       (idProfileJson.getString ("lastname")       );
		rv.setBirthPlace     (idProfileJson.getString ("birthplace")     );
		rv.setFirstName      (idProfileJson.getString ("firstname")      );
		rv.setCity           (idProfileJson.getString ("city")           );
		rv.setTitle          (idProfileJson.getString ("title")          );
		rv.setCompanyName    (idProfileJson.getString ("company")        );
		rv.setEmailAddress   (idProfileJson.getString ("email")          );
		rv.setBirthCountry   (idProfileJson.getString ("birthcountry")   );
		rv.setDepartment     (idProfileJson.getString ("department")     );
		rv.setMobilPhoneNr   (idProfileJson.getString ("mobilephonenr")  );
		rv.setMiddleName     (idProfileJson.getString ("middlename")     );
		rv.setAddress1       (idProfileJson.getString ("address1")       );
		rv.setAddress2       (idProfileJson.getString ("address2")       );
		// useridid is the only IdProfile field read as a number. A non-numeric value fails the
		// whole parse.
		rv.setUserIdId       (parseOptionalLong(idProfileJson, "useridid"));
		rv.setUserPrincipalName (idProfileJson.getString ("upn")        );
		rv.setAdObjectGUID      (idProfileJson.getString ("adguid")     );
		rv.setAdObjectSid       (idProfileJson.getString ("adsid")      );
		return rv;
	}
	
	// ###########################################################
	// ## REQUEST A CERTIFICATE
	// ###########################################################
	
	/**
	 * Sends a request to SecPKI to have a certificate created.
	 * @return The requested certificate on success.
	 * @throws ServiceException if the SecPKI call fails
	 * @throws ParseException if the response couldn't be parsed
	 */
	public CertificateBase requestCertificate(final Long certProfileId, final String csrPem, final String csrfToken, final String renewalAuthCode) throws ServiceException, ParseException {
		// The optional renewal code is left out of the JSON entirely rather than sent as null.
		final Map<String, Object> jsonObject = new HashMap<String, Object>();
		if (null != renewalAuthCode) {
			jsonObject.put(RENEWALAUTHCODE, renewalAuthCode);
		}
		jsonObject.put("cert_profile", certProfileId);
		jsonObject.put("csr_pem", csrPem);
		// Both flags are fixed for every request sent by this method, so callers cannot change
		// them.
		jsonObject.put("insert_softsignunit_into_database", Boolean.FALSE);
		jsonObject.put("cert_is_for_smartcard", Boolean.TRUE);
		final String jsonString = Json.toJson(jsonObject);
		final byte[] request = jsonString.getBytes(StandardCharsets.UTF_8);
		// Send the JSON object
		final String url = baseUrl + "/rest/v1/SoftKey";
		final String method = "POST";
		final Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put("Accept", APPLICATION_JSON);
		// POST requests carry the caller's CSRF token, while the GET calls do not.
		requestHeaders.put("x-csrf-token", csrfToken);
		DocumentContent response;
		try {
			response = sendBearerRequest(
					url,
					method,
					requestHeaders,
					// It's a POST request, we send our request to SecPKI:
					request,
					// JSON sent to the web server
					APPLICATION_JSON,
					// Don't want to see error response even if returned:
					false
			);
		} catch (Exception e) {
			Logger.logException(e);
			throw new ServiceException("SecPKI request certificate request '" + url + "' failed: " + e.getMessage());
		}
		// SecPKI must have answered with a JSON object providing the p7b file
		final JsonObject idProfileJson = parseJsonResponse(response);
		// The certificate is taken only from p7bfile. Any other fields in the response are
		// ignored.
		final String p7bFileBase64 = idProfileJson.getString("p7bfile");
		if (null == p7bFileBase64) {
			throw new ServiceException("SecPKI request certificate request at '" + url + "' did not return a certificate in p7b format.");
		}
		// We have to decode the certificate chain (p7b)
		final DocumentContent[] responses;
		try {
			// p7bfile is base64 of PEM text; after decoding, parsePem splits it into PEM blocks.
			responses = PemUtils.parsePem(Base64Codec.decode(p7bFileBase64));
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ServiceException("Could not PEM decode the p7b certificate received from '" + url
					+ "': " + e.getMessage());
		}
		// This check covers a null result from parsePem, and a decoding failure has already been
		// turned into a ServiceException.
		if (null == responses) {
			throw new ServiceException("No p7b certificate found in the PEM decoded data from '" + url + "'.");
		}
		// The PEM encoded certificates must be of type p7b
		final byte[] p7b = responses[0].getContent();
		final SignedData signedData;
		try {
			signedData = new SignedData(p7b);
		} catch (Exception e) {
			Logger.logException(e);
			throw new ServiceException("Could not parse the PEM decoded p7b certificate received from '" + url
					+ "': " + e.getMessage());
		}
		// We are only interested in end entity certificates
		final Set<Object> intermediates = new HashSet<Object>();
		final CertificateBase[] allCerts = signedData.getCertificates(0);
		// Each certificate's issuer goes into this set, so any certificate that issued another one
		// in the bundle can be recognised. A self-issued root also lands here, because its issuer
		// equals its own subject.
		for (CertificateBase cert: allCerts) {
			intermediates.add(cert.getIssuer());
		}
		// Only the end entity must remain
		List<CertificateBase> endEntityCerts = new ArrayList<CertificateBase>();
		// The certificates are fetched again instead of reusing allCerts, which gives the same
		// result as long as getCertificates returns the same set.
		for (X509Cert cert: signedData.getCertificates(0)) {
			// A certificate stays only when its subject is not the issuer of any certificate in
			// the bundle. For a leaf issued by an intermediate, which is in turn issued by a root,
			// the set holds {intermediate, root}, so only the leaf is kept. This depends on the
			// objects from getIssuer and getSubject comparing equal when they name the same
			// entity.
			if (! intermediates.contains(cert.getSubject())) {
				endEntityCerts.add(cert);
			}
		}
		// Both zero and several end-entity certificates are rejected.
		if (endEntityCerts.size() != 1) {
			throw new ServiceException("Received end entity certificates from '" + url  + "' instead of 1.");
		}
		return endEntityCerts.get(0); 
	}

	// ###########################################################
	// ## REGISTER A SMARTCARD
	// ###########################################################

	/**
	 * Creates a smartcard in SecPKI.
	 * @param probStubUsername Optional.
	 * @param probStubUserPin Optional.
	 */
	public String registerSmartcard(final Smartcard smartcard, final String probStubUsername,
			final String probStubUserPin, final List<OwnedValue> certAndProfileIds,
			final String csrfToken, final String renewalAuthCode) throws ServiceException, ParseException {
		final Map<String, Object> jsonObject = new HashMap<String, Object>();
		// The key name is the same one used as the query parameter in getSmartcardForRenewal.
		if (null != renewalAuthCode) {
			jsonObject.put(RENEWALAUTHCODE, renewalAuthCode);
		}
		jsonObject.put("scserialnumber", smartcard.getSerialNumber());
		jsonObject.put("scmanufacturer", smartcard.getManufacturer());
		jsonObject.put("scmodel", smartcard.getModel());
		jsonObject.put("schardwareversion", smartcard.getHardwareVersion());
		jsonObject.put("scfirmwareversion", smartcard.getFirmwareVersion());
		jsonObject.put("scminpinlen", smartcard.getMinPinLength());
		jsonObject.put("scmaxpinlen", smartcard.getMaxPinLength());
		jsonObject.put("securityofficerpin", smartcard.getSecurityOfficerPin());
		jsonObject.put("smartcardprofileid", smartcard.getSmartcardProfileId());
		// The username and user PIN keys are omitted when null rather than sent with a null value.
		if (null != probStubUsername) {
			jsonObject.put("smartcardusername", probStubUsername);
		}
		if (null != probStubUserPin) {
			jsonObject.put("smartcarduserpin", probStubUserPin);
		}
		// Certificates are sent as numbered pairs "cert-N" and "certprofileid-N" starting at 0, so
		// the value at index N belongs to the certificate at the same index.
		int i = 0;
		// An empty list sends no certificate keys at all. The smartcard fields are still sent.
		for (OwnedValue certAndProfileId: certAndProfileIds) {
			// getOwner is the certificate, sent as base64 of its encoded form; getValue is its
			// profile id.
			jsonObject.put("cert-" + i, Base64Codec.encode(certAndProfileId.getOwner().getEncoded()));
			// With two list entries the request carries "cert-0", "certprofileid-0", "cert-1" and
			// "certprofileid-1". The list order therefore decides which profile id is paired with
			// which certificate.
			jsonObject.put(CERTPROFILEID_ID + "-" + i, certAndProfileId.getValue());
			i++;
		}
		final String jsonString = Json.toJson(jsonObject);
		final byte[] request = jsonString.getBytes(StandardCharsets.UTF_8);
		// Send the JSON object
		final String url = baseUrl + "/rest/v2/Smartcard";
		final String method = "POST";
		final Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put("Accept", APPLICATION_JSON);
		// The POST carries the CSRF token in the same way as requestCertificate.
		requestHeaders.put("x-csrf-token", csrfToken);
		DocumentContent response;
		try {
			response = sendBearerRequest(
					url,
					method,
					requestHeaders,
					// It's a POST request, we send our request to SecPKI:
					request,
					// JSON sent to the web server
					APPLICATION_JSON,
					// Don't want to see error response even if returned:
					false
			);
		} catch (Exception e) {
			Logger.logException(e);
			throw new ServiceException("SecPKI register smartcard request at '" + url + "' failed: " + e.getMessage());
		}
		// SecPKI must have answered with a JSON object providing the PIN letter
		final JsonObject responseJson = parseJsonResponse(response);
		// Returns null when the response has no pinletter.
		return responseJson.getString("pinletter");
	}
	
	// ###########################################################
	// ## GET SMARTCARD DETAILS
	// ###########################################################

	/**
	 * Gets details about the given smartcard.
	 * @param serialNumber Serial number of the smartcard.
	 * @return null if no such smartcard exists, otherwise a new Smartcard object containing details.
	 */
	public Smartcard getSmartcard(final String probStubUsername, final String serialNumber) throws ServiceException, ParseException {
		// The serial number is base64-encoded and then URL-encoded, but the username goes into the
		// path without any encoding.
		final String url = baseUrl + "/rest/v2/Smartcard/" + probStubUsername + "?scSerNumB64=" + StringUtil.urlEncodeUtf8(Base64Codec.encode(serialNumber));
		final String method = "GET";
		final Map<String, String> requestHeaders = new HashMap<String, String>();
		// We want JSON
		requestHeaders.put("Accept", APPLICATION_JSON);
		DocumentContent response;
		try {
			response = sendBearerRequest(
					url,
					method,
					requestHeaders,
					// It's a GET request, no data sent to the web server:
					null,
					// No request data sent to the web server:
					APPLICATION_JSON,
					// Don't want to see error response even if returned:
					false
			);
		} catch (Exception e) {
			Logger.logException(e);
			throw new ServiceException("SecPKI smartcard details request '" + url + "' failed: " + e.getMessage());
		}

		final JsonObject scJsonTmp = parseJsonResponse(response);
		// Extract the smartcard details
		final Set<String> scJsonKeys = scJsonTmp.getKeys();
		// An empty object means the card is not known; it is not an error.
		if (scJsonKeys.isEmpty()) {
			Logger.logInfo("No such smartcard found in SecPKI's database.");
			return null;
		} else if (scJsonKeys.size() != 1) {
			throw new ServiceException("SecPKI smartcard details request '" + url + "' has returned " + scJsonKeys.size() + " matches but our request was supposed to be unique.");
		}
		// The single key's name is not compared with the requested serial number. The card data is
		// read only from the object stored under it.
		final String key = scJsonKeys.iterator().next();
		final JsonObject spJson;
		try {
			spJson = scJsonTmp.getObject(key);
		} catch (JsonParseException e) {
			Logger.logError("SecPKI's smartcard details '" +  key + "' JSON response: " + scJsonTmp);
			Logger.logException(e);
			throw new ParseException("SecPKI's smartcard profile details '" + key +
					"' JSON response contains an unsupported JSON Object type " + e.getMessage(), 1);
		}
		// A smartcard whose numeric fields are not integers fails here with a ParseException
		// instead of returning partial data.
		return parseSmartcard(spJson);
	}

	/**
	 * Parses a Smartcard from a JSON Object
	 */
	private static Smartcard parseSmartcard(final JsonObject scJson) throws ParseException {
		final Smartcard smartcard = new Smartcard();
		smartcard.setSerialNumber(scJson.getString("scserialnumber"));
		smartcard.setManufacturer(scJson.getString("scmanufacturer"));
		smartcard.setModel(scJson.getString("scmodel"));
		smartcard.setHardwareVersion(scJson.getString("schardwareversion"));
		smartcard.setFirmwareVersion(scJson.getString("scfirmwareversion"));
		smartcard.setMinPinLength(parseOptionalLong(scJson, "scminpinlen"));
		smartcard.setMaxPinLength(parseOptionalLong(scJson, "scmaxpinlen"));
		smartcard.setSecurityOfficerPin(scJson.getString("securityofficerpin"));
		smartcard.setSmartcardProfileId(parseOptionalLong(scJson, "smartcardprofileid"));
		// The user id is read from useridid, the same key name used in the IdProfile data.
		smartcard.setUserId(parseOptionalLong(scJson, "useridid"));
		// datecreated is read as epoch milliseconds.
		final Long datecreated = parseOptionalLong(scJson, "datecreated");
		if (null != datecreated) {
			// For example, a datecreated of 86400000 gives a registration date one day after the
			// epoch. When the field is absent, the registration date is left unset.
			smartcard.setRegistrationDate(new Date(datecreated));
		}
		return smartcard;
	}

	// ###########################################################
	// ## GET SMARTCARD DETAILS TO RENEW IT
	// ###########################################################

	/**
	 * Gets data needed to recreate a smartcard.
	 */
	public CardEnrollmentData getSmartcardForRenewal(final String renewalAuthCode) throws ServiceException, ParseException {
		// The same response object holds the smartcard fields at top level together with nested id
		// and profile objects.
		final String url = baseUrl + "/rest/v2/Smartcard/?renewalAuthCode=" + StringUtil.urlEncodeUtf8(renewalAuthCode);
		final String method = "GET";
		final Map<String, String> requestHeaders = new HashMap<String, String>();
		// We want JSON
		requestHeaders.put("Accept", APPLICATION_JSON);
		DocumentContent response;
		try {
			response = sendBearerRequest(
					url,
					method,
					requestHeaders,
					// It's a GET request, no data sent to the web server:
					null,
					// No request data sent to the web server:
					APPLICATION_JSON,
					// Don't want to see error response even if returned:
					false
			);
		} catch (Exception e) {
			Logger.logException(e);
			throw new ServiceException("SecPKI smartcard details for renewal request '" + url + "' failed: " + e.getMessage());
		}

		final JsonObject scJsonTmp = parseJsonResponse(response);
		// Extract the smartcard details
		final Smartcard smartcard = parseSmartcard(scJsonTmp);
		// scSerNumToRenew is optional and is passed on as null when absent.
		final String scSerNumToRenewString = scJsonTmp.getString("scSerNumToRenew");
		final IdProfile idProfile;
		try {
			// A missing smartcardsecsigniddetails object is rejected by parseIdProfile with a
			// ParseException. A present but empty object yields an IdProfile with every field
			// null.
			idProfile = parseIdProfile(scJsonTmp.getObject("smartcardsecsigniddetails"), scJsonTmp);
		} catch (JsonParseException e) {
			Logger.logError("SecPKI's smartcard details (IdProfile) for renewal JSON response: " + scJsonTmp);
			Logger.logException(e);
			throw new ParseException("SecPKI's smartcard profile details JSON response contains an unsupported JSON Object type for smartcardsecsigniddetails: " +
					e.getMessage(), 1);
		}
		final JsonObject scpdJsonTmp;
		final SmartcardProfile sp;
		try {
			scpdJsonTmp = scJsonTmp.getObject("smartcardprofiledetails");
			// A missing smartcardprofiledetails gives a null scpdJsonTmp. That fails inside
			// parseSmartcardProfile with a NullPointerException, which this catch does not handle.
			sp = parseSmartcardProfile(scpdJsonTmp, scJsonTmp);
		} catch (JsonParseException e) {
			Logger.logError("SecPKI's smartcard details (SmartcardProfile) for renewal JSON response: " + scJsonTmp);
			Logger.logException(e);
			throw new ParseException("SecPKI's smartcard profile details JSON response contains an unsupported JSON Object type for smartcardprofiledetails: " +
					e.getMessage(), 1);
		}
		// The certificate profile map is nested inside smartcardprofiledetails, so the same
		// scpdJsonTmp object is parsed again for it.
		final Map<SmartCrdCertProf, CertProfile> certProfileMap = parseCertProfileMap(scpdJsonTmp, sp.getId());
		return new CardEnrollmentData(scSerNumToRenewString, smartcard, idProfile, sp, certProfileMap);
	}
	
	// ###########################################################
	// ## JSON PARSING HELPER METHODS
	// ###########################################################

	/**
	 * Return a long identified by a given key or null if the key is not in the JSON object.
	 * @param key Identifier
	 * @return Either a long or null.
	 * @throws ParseException if the value identified by the given key cannot be converted into a long
	 */
	private static Long parseOptionalLong(final JsonObject jsonObject, final String key) throws ParseException {
		final String longString = jsonObject.getString(key);
		// Only an absent key counts as "not set". Any string that is present must parse as a long.
		if (null == longString) {
			return null;
		}
		final Long rv;
		try {
			// Values outside the long range are rejected here as well. For example,
			// "9223372036854775808" throws NumberFormatException and becomes a ParseException,
			// just like a non-numeric value.
			rv = Long.valueOf(longString);
		} catch (Exception e) {
			Logger.logError("SecPKI's JSON response: " + jsonObject);
			Logger.logException(e);
			throw new ParseException("SecPKI's JSON response contains the '" + key + "' having the value '"
					+ longString + "' which is no integer: " + e.getMessage(), 1);
		}
		return rv;
	}

	/**
	 * Parses the JSON response from a SecPKI request
	 */
	private static JsonObject parseJsonResponse(final DocumentContent response) throws ParseException {
		final String charset = response.getEncoding();
		final String jsonString;
		try {
			// UTF-8 is used when the response declares no charset.
			jsonString = new String(response.getContent(), charset != null ? charset : UTF8_NAME);
		} catch (Exception e) {
			Logger.logException(e);
			// The error offset 0 marks a conversion failure of the raw bytes, while 1 is used for
			// JSON content errors.
			throw new ParseException("SecPKI's JSON response cannot be converted into a String: " + e.getMessage(), 0);
		}
		final JsonObject idProfileJson;
		try {
			idProfileJson = JsonParser.parse(jsonString);
		} catch (Exception e) {
			Logger.logError("SecPKI's unparseable JSON response: " + jsonString);
			Logger.logException(e);
			throw new ParseException("SecPKI's JSON response contains an unsupported JSON object type " + e.getMessage(), 1);
		}
		// Either field on its own marks the call as failed, even when the HTTP status reported
		// success.
		final String errorCode = idProfileJson.getString("errorcode");
		final String errorMessage = idProfileJson.getString("errormsg");
		// This check runs for every call in this class. A response with either field therefore
		// never reaches the caller's own parsing, and errorcode and errormsg cannot be used as
		// ordinary data keys.
		if (null != errorCode || null != errorMessage) {
				throw new ParseException("SecPKI request failed with code " + errorCode + " and message '" + errorMessage + "'.", 0);
		}
		return idProfileJson;
	}
}
