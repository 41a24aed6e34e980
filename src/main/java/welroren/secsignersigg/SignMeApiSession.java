/*
 * Wraps a SOAP signing-service API in a stateful session object. createSession logs in with two
 * requests: the first returns a provisional token and a salt, and the second sends a salted
 * SHA-512 digest of the PIN and yields the session token. Every later operation builds a request
 * element, puts a security header made from the current token and client IP first, and passes it
 * to sendSoapRequest. That method wraps the request in an envelope, posts it with optional basic
 * auth, turns SOAP faults into exceptions and returns the response Body. The token is shared
 * mutable state that refreshLogin and both authorize steps replace, so instance operations are
 * synchronized.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.bo.Country;

/**
 * Internal class for representing a sign-me API session
 */
final class SignMeApiSession {

	/**
	 * Passed to buildRedirectUrls, which uses it to look up the base URL for default redirect
	 * targets; also exposed through getAppId.
	 */
	private final Long appId;

	// Time of ctor invocation
	private final Date creationTime;

	// Time of last updating its auth token
	private Date lastRefreshTime;

	/**
	 * Sent in the security header of every authenticated request. refreshLogin, authorizeProcess
	 * and authorizeProcessStep2 overwrite it, so each later request carries whichever token the
	 * most recent of those calls received.
	 */
	private String accessToken;

	// IP address of the requesting server, eg. 127.0.0.1
	private final String clientIpAddress;

	// Url of sign-me SOAP API
	private final String endpointUrl;

	// HTTP basic auth user name, optional
	private final String username;

	// HTTP basic auth password, optional
	private final String password;

	/**
	 * Private, so createSession is the only way to get an instance, and every instance starts from
	 * a completed two-step login.
	 */
	private SignMeApiSession(String accessToken, String clientIpAddress, String endpointUrl, String username,
			String password, Long appId) {
		Logger.trace("Create new SignMeApiSession for api end point '" + endpointUrl + "'.");
		this.accessToken = accessToken;
		this.clientIpAddress = clientIpAddress;
		this.endpointUrl = endpointUrl;
		this.username = username;
		this.password = password;
		this.appId = appId;
		// Both fields start out as the same Date object. refreshLogin later assigns a new Date
		// instead of changing this one, so creationTime keeps the construction instant.
		this.creationTime = this.lastRefreshTime = new Date();
	}

	/**
	 * Class-level synchronized, so concurrent logins run one at a time. The username and password
	 * parameters are HTTP basic-auth credentials for the transport, while loginName, pin and
	 * loginRole go inside the Login body. The first response's grant supplies a provisional token
	 * and a Base64 salt; the second response's grant supplies the session token. An absent or
	 * unparsable node at any level ends in RestException, and a SOAP fault that carries an error
	 * id ends in ConnectionException.
	 */
	static synchronized SignMeApiSession createSession(String endpointUrl, String username, String password,
			String loginName, String pin, String loginRole, Long appId) throws RestException, ConnectionException {
		Logger.info("Create signme client for '" + endpointUrl + "' using http basic auth account '" + username + "'.");

		// Authenticate
		String clientIpAddress = "127.0.0.1";
		// Fixed token type for this password-style login; authorizeProcess sends a different type
		// for its own selector.
		String authTokenType = "UIDPW";
		// Sent unchanged as the requiredIfRevision element.
		String requireRevision = "9310";
		// Prefixes used here and below must match the namespaces that sendSoapRequest declares on
		// the envelope.
		XmlElement loginNode = new XmlElement("signme", "Login");
		{
			XmlElement clientIpNode = new XmlElement(null, "clientIpAddress");
			clientIpNode.addText(new XmlText(clientIpAddress));
			loginNode.addChild(clientIpNode);

			XmlElement roleNode = new XmlElement(null, "roleName");
			roleNode.addText(new XmlText(loginRole));
			loginNode.addChild(roleNode);

			// Groups the token type and the login name; its children carry the types prefix, while
			// the outer Login fields carry none.
			XmlElement tokenSelectorNode = new XmlElement(null, "authenticationTokenSelector");
			loginNode.addChild(tokenSelectorNode);

			XmlElement authenticationTokenTypeNode = new XmlElement("signme-types",
					"authenticationTokenType");
			authenticationTokenTypeNode.addText(new XmlText(authTokenType));
			tokenSelectorNode.addChild(authenticationTokenTypeNode);

			XmlElement usernameNode = new XmlElement("signme-types", "username");
			// The login name goes through the escaping XmlText constructor, unlike the fixed
			// values above.
			usernameNode.addText(new XmlText(loginName, true));
			tokenSelectorNode.addChild(usernameNode);

			XmlElement requiredIfNode = new XmlElement(null, "requiredIfRevision");
			requiredIfNode.addText(new XmlText(requireRevision));
			loginNode.addChild(requiredIfNode);
		}
		
		{
			// Send
			XmlElement root = sendSoapRequest(loginNode, endpointUrl, username, password);

			// Get the login response
			final XmlElement loginResponseNode;
			try {
				// getChild may throw ParseException, and it may also return null when the node is
				// absent. Each case gets its own RestException message, and the whole response is
				// included for diagnosis.
				loginResponseNode = root.getChild("LoginResponse");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new RestException("Could not parse the LoginResponse node in sign-me's LoginResponse '" + root
						+ "': " + e.getMessage(), e);
			}
			if (null == loginResponseNode) {
				throw new RestException("LoginResponse node not found in the sign-me's LoginResponse '" + root + "'.");
			}

			// Get the login grant response
			final XmlElement accessTokenGrantNode;
			try {
				accessTokenGrantNode = loginResponseNode.getChild("accessTokenGrant");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new RestException("Could not read the accessTokenGrant node in sign-me's LoginResponse '" + root
						+ "': " + e.getMessage(), e);
			}
			if (null == accessTokenGrantNode) {
				throw new RestException(
						"accessTokenGrant node not found in the sign-me's LoginResponse '" + root + "'.");
			}

			// Retrieve the grant
			AccessTokenGrant accessTokenGrant;
			try {
				// Parses the provisional grant. Its access token is used only to authenticate step
				// two, and its authentication data holds the salt.
				accessTokenGrant = new AccessTokenGrant(accessTokenGrantNode);
			} catch (ParseException e) {
				Logger.logException(e);
				throw new RestException("Could not parse the accessTokenGrant node in sign-me's LoginResponse '" + root
						+ "': " + e.getMessage(), e);
			}

			// Calculate digest
			String firstToken = accessTokenGrant.getAccessToken();
			String pwSalt = accessTokenGrant.getAuthenticationData();
			// A null decode result stops the login before step two is sent, because no digest can
			// be formed without the salt.
			byte[] salt = Base64Codec.decode(pwSalt);
			if (null == salt) {
				throw new RestException("authenticationData node (password node) not found in the sign-me's accessTokenGrant '" + accessTokenGrantNode + "'.");
			}
			// Only the salt is traced in hex; the PIN and the digest never reach the log.
			Logger.trace("Password salt for sign-me LoginStep2: " + HexUtil.toHex(salt));
			
			// Send Hashed PW
			{
				// Assemble request
				XmlElement root2 = new XmlElement("signme", "LoginStep2");
				// Step two authenticates with the provisional token from step one, because no
				// session token exists yet.
				root2.addChild(buildSecurityHeader(firstToken, clientIpAddress));
				
				// Calculate digest
				Sha512Digest digestCreator = new Sha512Digest();
				// The update order defines the digest as SHA-512(salt followed by PIN). For a salt
				// S and PIN "1234", the hash input is the bytes of S followed by 0x31 0x32 0x33
				// 0x34; swapping the two calls yields a different digest.
				digestCreator.update(salt);
				byte[] passwordBytes = pin.getBytes(StandardCharsets.UTF_8);
				digestCreator.update(passwordBytes);
				byte[] digest = digestCreator.doFinal();
				{
					XmlElement pinNode = new XmlElement(null, "authenticationData");
					// The 64-byte SHA-512 result is sent Base64-encoded, so the clear PIN never
					// appears in this request.
					pinNode.addText(new XmlText(Base64Codec.encode(digest)));
					root2.addChild(pinNode);
				}
				
				// Send
				XmlElement root3 = sendSoapRequest(root2, endpointUrl, username, password);
				
				// Get the login response
				final XmlElement loginResponseNode2;
				try {
					loginResponseNode2 = root3.getChild("LoginStep2Response");
				} catch (ParseException e) {
					Logger.logException(e);
					throw new RestException("Could not parse the LoginResponse node in sign-me's LoginStep2Response '"
							+ root3 + "': " + e.getMessage(), e);
				}
				if (null == loginResponseNode2) {
					throw new RestException(
							"LoginResponse node not found in the sign-me's LoginStep2Response '" + root3 + "'.");
				}
	
				// Get the login grant response
				final XmlElement accessTokenGrantNode2;
				try {
					accessTokenGrantNode2 = loginResponseNode2.getChild("accessTokenGrant");
				} catch (ParseException e) {
					Logger.logException(e);
					throw new RestException("Could not read the accessTokenGrant node in sign-me's LoginStep2Response '"
							+ root3 + "': " + e.getMessage(), e);
				}
				if (null == accessTokenGrantNode2) {
					throw new RestException("accessTokenGrant node not found in the sign-me's LoginStep2Response '"
							+ root3 + "'.");
				}
	
				// Retrieve the grant
				AccessTokenGrant accessTokenGrant2;
				try {
					accessTokenGrant2 = new AccessTokenGrant(accessTokenGrantNode2);
				} catch (ParseException e) {
					Logger.logException(e);
					throw new RestException(
							"Could not parse the accessTokenGrant node in sign-me's LoginStep2Response '" + root3
									+ "': " + e.getMessage(), e);
				}

				// Retrieve the token
				String sid = accessTokenGrant2.getAccessToken();
				// Only the second grant's token is stored in the session; the provisional token is
				// dropped once step two succeeds.
				Logger.trace("Sign-me login returned an access token.");
	
				// Create session object
				return new SignMeApiSession(sid, clientIpAddress, endpointUrl, username, password, appId);
			}
		}
	}

	/**
	 * Static so that createSession can call it before any instance exists. Each call builds a
	 * fresh element, and every authenticated operation adds it as the first child of its request.
	 */
	private static XmlElement buildSecurityHeader(String accessToken, String clientIpAddress) {
		Logger.trace("Create security header for an access token.");
		XmlElement securityHeaderNode = new XmlElement(null, "securityHeader");
		{
			XmlElement accessTokenNode = new XmlElement("signme-types", "accessToken");
			accessTokenNode.addText(new XmlText(accessToken));
			securityHeaderNode.addChild(accessTokenNode);

			XmlElement clientIpAddressNode = new XmlElement("signme-types", "clientIpAddress");
			clientIpAddressNode.addText(new XmlText(clientIpAddress));
			securityHeaderNode.addChild(clientIpAddressNode);
		}

		return securityHeaderNode;
	}

	/**
	 * Binds the instance's endpoint and basic-auth credentials, so session operations cannot
	 * target another endpoint.
	 */
	private final XmlElement sendRequest(XmlElement bodyContent)
			throws RestException, ConnectionException {
		return sendSoapRequest(bodyContent, this.endpointUrl, this.username, this.password);
	}

	/**
	 * Wraps bodyContent in an envelope, serializes it with an XML declaration, posts it, and
	 * parses the reply. The return value is the response Body element itself, not its child, so
	 * each caller still looks up its own operation response by name. Transport and parse failures
	 * become RestException. A SOAP fault becomes ConnectionException when it carries an error id,
	 * and RestException when it does not.
	 */
	private static XmlElement sendSoapRequest(XmlElement bodyContent, String endpointUrl, String username, String password)
			throws RestException, ConnectionException {

		// Create SOAP envelope
		XmlElement envelope = new XmlElement("soapenv", "Envelope");
		{
			// These three prefix declarations cover every element this class builds; an element
			// with any other prefix would have no declared namespace.
			envelope.setNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
			envelope.setNamespace("signme", "https://www.sign-me.de/api/v2");
			envelope.setNamespace("signme-types", "https://www.sign-me.de/api/v2/types");
		}

		// Wrap content
		XmlElement bodyNode = new XmlElement("soapenv", "Body");
		envelope.addChild(bodyNode);
		bodyNode.addChild(bodyContent);

		// Serialize envelope
		StringBuilder content = new StringBuilder();
		{
			try {
				// The declared UTF-8 matches the byte encoding used for the request body and the
				// charset in the content type below.
				content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				content.append(envelope.toXmlString());
			} catch (Exception e) {
				Logger.logException(e);
				throw new RestException("Could not encode the SOAP envelope for sign-me: " + e.getMessage(), 0);
			}
		}
		String body2send = content.toString();

		// Send request
		DocumentContent httpResponse = null;
		{
			// Add auth
			Map<String, String> additionalHeaderFields = new HashMap<>();
			{
				// The Authorization header is added only when a password is given; a username
				// alone sends no credentials. For username "u" and password "p", the Base64 of
				// "u:p" is "dTpw", giving "Basic dTpw".
				if (null != password) {
					Logger.info("Adding PIN auth to a SOAP request to sign-me.");
					String clear = username + ":" + password;
					byte[] bytes = clear.getBytes(StandardCharsets.UTF_8);
					byte[] base64 = Base64Codec.encode(bytes, false);
					String base64string = new String(base64, StandardCharsets.UTF_8);
					additionalHeaderFields.put("Authorization", "Basic " + base64string);
				}
			}
			additionalHeaderFields.put("Accept", "text/xml, multipart/related");
			// SOAP 1.1 over HTTP expects a SOAPAction header; here it is sent as an empty quoted
			// string.
			additionalHeaderFields.put("SOAPAction", "\"\"");

			Logger.dump("Sending a SOAP request to sign-me at '" + endpointUrl + "':\n" + body2send);

			RequestContext ctx = RequestContext.getInstance();

			try {
				// The argument is passed as !allowGz, so true reaches that position in the call;
				// useSystemProxy is false.
				String test = "text/xml; charset=utf-8";
				boolean allowGz = false;
				boolean useSystemProxy = false;
				// The JDK-connection choice, the TLS session cache and the TLS version bounds all
				// come from the current request context.
				boolean useJdkUrlConnection = ctx.getSettings().isUseJdkUrlConnection();
				// the HTTP clients take the proxy of the server from its proxy settings
				httpResponse = HttpClient.httpRequest(endpointUrl, "POST", additionalHeaderFields,
						body2send.getBytes(StandardCharsets.UTF_8), test, !allowGz, useJdkUrlConnection,
						ctx.getTlsSessionCache(), ctx.getMinVersion(), ctx.getMaxVersion(), null, useSystemProxy);
			} catch (Exception e) {
				// Every failure from the HTTP layer, whatever its type, is rethrown as
				// RestException. This method creates a ConnectionException only for SOAP faults
				// that carry an error id.
				Logger.logException(e);
				throw new RestException(
						"Could not send a SOAP request to sign-me at '" + endpointUrl + "': " + e.getMessage(), e);
			}
		}

		// Parse body
		XmlElement result;
		{
			try {
				// The response is decoded with the encoding that the HTTP layer reports, not with
				// the UTF-8 used for the request.
				result = XmlParser.parse(httpResponse.getContent(), httpResponse.getEncoding(), true);
			} catch (Exception e) {
				Logger.logException(e);
				throw new RestException("Could not parse the SOAP response envelope from sign-me at '" + endpointUrl
						+ "': " + e.getMessage(), e);
			}
			Logger.dump("sign-me's SOAP response:\n" + result);
		}

		// Get SOAP body
		String detailedErrorId = null;
		try {
			// Missing-Body and fault-without-id cases are raised as ParseException so that the
			// single catch at the end turns them into RestException with the endpoint in the
			// message.
			XmlElement bodyNodeFromResponse = result.getChild("Body");
			if (null == bodyNodeFromResponse) {
				throw new ParseException(
						"Did not find the body node in the SOAP response envelope from sign-me at '" + endpointUrl
								+ "'.",
						0);
			}

			// The readable message collects faultcode, faultstring and the full detail element. If
			// detail/SignMeException/detailedErrorId is present, ConnectionException is thrown
			// with that id. For a fault with id "X" and no errorMessage, the call is
			// ConnectionException(faultstring, "X").
			XmlElement soapFaultElement = bodyNodeFromResponse.getChild("Fault");
			if (null != soapFaultElement) {
				StringBuilder msgBuilder = new StringBuilder();

				XmlElement faultCodeNode = soapFaultElement.getChild("faultcode");
				if (null != faultCodeNode) {
					msgBuilder.append("faultcode: ");
					msgBuilder.append(faultCodeNode.getTextValue());
					faultCodeNode.getTextValue();
				}

				XmlElement faultStringNode = soapFaultElement.getChild("faultstring");
				String faultstring=null;
				if (null != faultStringNode) {
					msgBuilder.append(", faultstring: ");
					msgBuilder.append(faultStringNode.getTextValue());
					faultstring = faultStringNode.getTextValue();
				}

				XmlElement detailNode = soapFaultElement.getChild("detail");
				String signmeErrorMessage=null;
				if (null != detailNode) {
					msgBuilder.append(", detail: ");
					// Appends the string form of the whole detail element, nested nodes included.
					msgBuilder.append(detailNode);

					XmlElement signmeExceptionNode=detailNode.getChild("SignMeException");
					if(null!=signmeExceptionNode) {
						XmlElement idNode=signmeExceptionNode.getChild("detailedErrorId");
						if(null!=idNode) {
							detailedErrorId=idNode.getTextValue();
						}
						
						XmlElement msgNode=signmeExceptionNode.getChild("errorMessage");
						if(null!=msgNode) {
							signmeErrorMessage=msgNode.getTextValue();
						}
					}
				}

				if (null!=detailedErrorId) {
					Logger.logError("Received a SOAP fault with detailedErrorId " + detailedErrorId + " from sign-me at '" + endpointUrl
							+ "': " + msgBuilder);
					// The service's errorMessage takes priority, and faultstring is the fallback;
					// both can be null.
					String msg=signmeErrorMessage!=null ? signmeErrorMessage : faultstring;
					throw new ConnectionException(msg, detailedErrorId);
				}
				
				// A fault without a detailed error id falls through to here and reaches the caller
				// as RestException.
				throw new ParseException(
						"Received a SOAP fault from sign-me at '" + endpointUrl + "': " + msgBuilder + "",
						0);
			} else {
				// Really a body?
				if (1 != bodyNodeFromResponse.getChildNodes().size()) {
					// A successful Body must contain exactly one child, the operation's response
					// element; zero or two or more children are rejected.
					throw new ParseException("The SOAP body from sign-me does not contain exactly ony child: "
							+ bodyNodeFromResponse, 0);
				}

				// Done
				return bodyNodeFromResponse;
			}
		} catch (ParseException e) {
			// Handles ParseException thrown by the checks above and by any getChild call alike.
			Logger.logException(e);
			throw new RestException("Could not parse the SOAP response body from sign-me at '" + endpointUrl + "': "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Log the client request out and/or destroy.
	 */
	final synchronized void logout() throws RestException, ConnectionException {
		// Sends Logout with the current token. Nothing in the reply is checked beyond
		// sendSoapRequest's own checks, and the session fields are left as they are.
		Logger.trace("Close app provider session.");

		XmlElement nodeRequest = new XmlElement("signme", "Logout");
		nodeRequest.addChild(buildSecurityHeader(this.accessToken, this.clientIpAddress));

		sendRequest(nodeRequest);
	}

	/**
	 * Update/refresh the session.<br>
	 * Resets the refresh time
	 */
	final synchronized boolean refreshLogin() throws RestException, ConnectionException {
		// Returns false without any network call when there is no token or refresh time to work
		// from.
		if (null == this.lastRefreshTime || null == this.accessToken) {
			return false;
		}

		// The window is 1000 × 60 × 10 = 600000 ms after the last refresh, and the comparison is
		// strict. With a last refresh at t = 0, a call at 599999 ms or 600000 ms refreshes, while
		// a call at 600001 ms returns false and the caller needs a new session.
		if (this.lastRefreshTime.getTime() + 1000 * 60 * 10 /* +10 min */ < System.currentTimeMillis()) {
			Logger.trace("Sign-me API session is older than ten minutes and cannot be refreshed. (last refresh time="
					+ this.lastRefreshTime + ")");
			return false;
		}

		Logger.trace("Sign-me API session is not older than ten minutes and can be refreshed. (last refresh time="
				+ this.lastRefreshTime + ")");
		// The refresh request authenticates with the token it is about to replace.
		XmlElement nodeRequest = new XmlElement("signme", "RefreshLogin");
		nodeRequest.addChild(buildSecurityHeader(this.accessToken, this.clientIpAddress));

		XmlElement root = sendRequest(nodeRequest);

		final XmlElement responseNode;
		try {
			responseNode = root.getChild("RefreshLoginResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException("Could not parse the RefreshLoginResponse node in sign-me's RefreshLoginResponse '"
					+ root + "': " + e.getMessage(), e);
		}
		if (null == responseNode) {
			throw new RestException("RefreshLoginResponse node not found in the sign-me's RefreshLoginResponse '" + root
					+ "'.");
		}

		final XmlElement tokenNode;
		try {
			tokenNode = responseNode.getChild("accessTokenGrant");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException("Could not read the accessTokenGrant node in sign-me's RefreshLoginResponse '"
					+ root + "': " + e.getMessage(), e);
		}
		if (null == tokenNode) {
			throw new RestException("accessTokenGrant node not found in the sign-me's RefreshLoginResponse '" + root
					+ "'.");
		}

		// Retrieve the token
		try {
			AccessTokenGrant accessTokenGrant = new AccessTokenGrant(tokenNode);
			// The token and refresh time change together, and only after the grant has parsed; if
			// parsing throws, both keep their old values.
			this.accessToken = accessTokenGrant.getAccessToken();
			this.lastRefreshTime = new Date();
			Logger.trace("Sign-me refresh-login returned an access token.");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException("Could not parse the accessTokenGrant node in sign-me's RefreshLoginResponse '"
					+ root + "': " + e.getMessage(), e);
		}

		return true;
	}

	/**
	 * Read by buildRedirectUrls call sites to resolve the default redirect base URL.
	 */
	final Long getAppId() {
		return this.appId;
	}

	/**
	 * Create a sign-me signature process
	 */
	final synchronized SignatureProcessResponse createSignatureProcess(String username, String identityId, String tokenId,
			List<SignatureDocument> signatureDocuments, CallbackUrls callbackUrls)
			throws RestException, ConnectionException {

		// Items to sign
		LinkedList<XmlElement> itemsToBeProcessed = buildDocumentItems(signatureDocuments);
		
		// Get signature type / hash algo from the first document
		final String signatureType = signatureDocuments.stream()
		  .map(SignatureDocument::getHashAlgorithm)
		  .filter(StringUtil::isNotEmpty)
		  .findFirst()
		  .orElse(null);

		// signatureType is the first non-empty hash algorithm in document order; for documents
		// with algorithms "", "A" and "B" it is "A". If none is found, null text is sent. Children
		// are added in this order: header, signatureType, optional signer fields, one item per
		// document, redirect URLs, suppressFinalDialog.
		XmlElement nodeRequest = new XmlElement("signme", "CreateSignatureProcess");
		nodeRequest.addChild(buildSecurityHeader(this.accessToken, this.clientIpAddress));
		{
			// Req
			XmlElement signatureTypeNode = new XmlElement(null, "signatureType");
			signatureTypeNode.addText(new XmlText(signatureType));
			nodeRequest.addChild(signatureTypeNode);

			// Each optional selector is added only when non-null. Only the username goes through
			// the escaping XmlText constructor; identityId and tokenId are passed as they are.
			if (null != username) {
				XmlElement signerUsernameNode = new XmlElement(null, "signerUsername");
				signerUsernameNode.addText(new XmlText(username, true));
				nodeRequest.addChild(signerUsernameNode);
			}
			if (null != identityId) {
				XmlElement signerIdentityIdNode = new XmlElement(null, "signerIdentityId");
				signerIdentityIdNode.addText(new XmlText(identityId));
				nodeRequest.addChild(signerIdentityIdNode);
			}

			if (null != tokenId) {
				XmlElement tokenIdNode = new XmlElement(null, "tokenId");
				tokenIdNode.addText(new XmlText(tokenId));
				nodeRequest.addChild(tokenIdNode);
			}

			// Docs to sign
			for (XmlElement itemToBeProcessed : itemsToBeProcessed) {
				// Items keep the order of signatureDocuments.
				nodeRequest.addChild(itemToBeProcessed);
			}

			// Return URLs
			nodeRequest.addChild(buildRedirectUrls(callbackUrls, this.getAppId()));

			// Opt: suppressFinalDialog=true
			Boolean suppressFinalDialog = Boolean.TRUE;
			// The final-dialog flag is always sent as "true".
			XmlElement suppressFinalDialogNode = new XmlElement(null, "suppressFinalDialog");
			suppressFinalDialogNode.addText(new XmlText(suppressFinalDialog.toString()));
			nodeRequest.addChild(suppressFinalDialogNode);
		}

		// The reply is unwrapped as CreateSignatureProcessResponse, then signatureProcess; an
		// absent or unparsable level raises RestException.
		XmlElement root = sendRequest(nodeRequest);

		final XmlElement responseNode;
		try {
			responseNode = root.getChild("CreateSignatureProcessResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the CreateSignatureProcessResponse node in sign-me's CreateSignatureProcessResponse '"
							+ root + "': " + e.getMessage(), e);
		}
		if (null == responseNode) {
			throw new RestException(
					"GetSignerStatusResponse node not found in the sign-me's CreateSignatureProcessResponse '" + root
							+ "'.");
		}

		final XmlElement signatureProcessNode;
		try {
			signatureProcessNode = responseNode.getChild("signatureProcess");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not read the signatureProcess node in sign-me's CreateSignatureProcessResponse '" + root
							+ "': " + e.getMessage());
		}
		if (null == signatureProcessNode) {
			throw new RestException(
					"signatureProcess node not found in the sign-me's CreateSignatureProcessResponse '" + root + "'.");
		}

		try {
			// The response records the username when one was given, and otherwise the identityId;
			// both may be null.
			return new SignatureProcessResponse(signatureProcessNode,
					null != username ? username : identityId);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the signatureProcess node in sign-me's CreateSignatureProcessResponse '" + root
							+ "': " + e.getMessage());
		}
	}

	/**
	 * Turns each document into an itemsToBeProcessed element with a name and Base64 content,
	 * keeping the list order. An empty list yields an empty result.
	 */
	private static LinkedList<XmlElement> buildDocumentItems(List<SignatureDocument> signatureDocuments) {
		LinkedList<XmlElement> itemsToBeProcessed = new LinkedList<XmlElement>();
		for (SignatureDocument pr : signatureDocuments) {
			// name
			String origFilename = pr.getFileName();
			byte[] content = pr.getSignatureBytes();
			String name2send;
			// A null or empty file name is replaced by the fixed name "document.ext".
			if (StringUtil.isNullOrEmpty(origFilename)) {
				name2send = "document.ext";
			} else {
				// The name is first reduced by EnvPathUtils.getFileName, then each of ! ? = : + ,
				// ; & % $ becomes an underscore; for example "x&y.pdf" becomes "x_y.pdf".
				String filename = EnvPathUtils.getFileName(origFilename);
				String filename2 = filename.replaceAll("([!?=:+,;&%$])", "_"); // replace all dodgy chars
				name2send = filename2;
			}
			// Limit the file name to 80 characters
			if (name2send.length() > 80) {
				// Shorten the stem, keep the extension
				String extensionWithDot = EnvPathUtils.getExtensionWithDot(name2send);
				// Names longer than 80 characters keep their extension and have the stem cut to 79
				// minus the extension length. A 100-character name ending in ".pdf" becomes a
				// 75-character stem plus ".pdf", 79 characters in all. A name of exactly 80
				// characters is left as it is.
				name2send = EnvPathUtils.stripExtension(name2send).substring(0, 79 - extensionWithDot.length())
						+ extensionWithDot;
			}

			XmlElement itemToBeSignedNode = new XmlElement(null, "itemsToBeProcessed");
			{
				// name
				XmlElement filenameNode = new XmlElement("signme-types", "name");
				// The name is escaped; the Base64 content is made of characters that need no
				// escaping.
				filenameNode.addText(new XmlText(name2send, true));
				itemToBeSignedNode.addChild(filenameNode);
				// content
				XmlElement contentNode = new XmlElement("signme-types", "content");
				contentNode.addText(new XmlText(Base64Codec.encode(content)));
				itemToBeSignedNode.addChild(contentNode);
			}

			itemsToBeProcessed.add(itemToBeSignedNode);
		}
		return itemsToBeProcessed;
	}

	/**
	 * The three flags are sent as "true" or "false" text. The reply is unwrapped like
	 * createSignatureProcess's, but no signer identifier is attached to the result.
	 */
	final synchronized SignatureProcessResponse getSignatureProcess(String signatureProcessId, boolean withContent,
			boolean withVerificationProcess, boolean withSignerIdentity) throws RestException, ConnectionException {
		Logger.info("Get signature creation process '" + signatureProcessId + "' with content=" + withContent
				+ ", verificationprocess=" + withVerificationProcess + ", signeridentity=" + withSignerIdentity + ".");

		XmlElement nodeRequest = new XmlElement("signme", "GetSignatureProcess");
		nodeRequest.addChild(buildSecurityHeader(this.accessToken, this.clientIpAddress));
		{
			XmlElement signatureProcessIdNode = new XmlElement(null, "signatureProcessId");
			signatureProcessIdNode.addText(new XmlText(signatureProcessId));
			nodeRequest.addChild(signatureProcessIdNode);

			// content or signedcontent
			XmlElement getContentOrSignedContentNode = new XmlElement(null, "getContentOrSignedContent");
			getContentOrSignedContentNode.addText(new XmlText(String.valueOf(withContent)));
			nodeRequest.addChild(getContentOrSignedContentNode);

			XmlElement getVerificationReportNode = new XmlElement(null, "getVerificationReport");
			getVerificationReportNode.addText(new XmlText(String.valueOf(withVerificationProcess)));
			nodeRequest.addChild(getVerificationReportNode);

			XmlElement getSignerIdentityNode = new XmlElement(null, "getSignerIdentity");
			getSignerIdentityNode.addText(new XmlText(String.valueOf(withSignerIdentity)));
			nodeRequest.addChild(getSignerIdentityNode);
		}

		// Send
		XmlElement root = sendRequest(nodeRequest);

		final XmlElement responseNode;
		try {
			responseNode = root.getChild("GetSignatureProcessResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the GetSignatureProcessResponse node in sign-me's GetSignatureProcessResponse '"
							+ root + "': " + e.getMessage(), e);
		}
		if (null == responseNode) {
			throw new RestException(
					"GetSignerStatusResponse node not found in the sign-me's GetSignatureProcessResponse '" + root
							+ "'.");
		}

		final XmlElement signatureProcessNode;
		try {
			signatureProcessNode = responseNode.getChild("signatureProcess");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not read the signatureProcess node in sign-me's GetSignatureProcessResponse '" + root
							+ "': " + e.getMessage());
		}
		if (null == signatureProcessNode) {
			throw new RestException(
					"signatureProcess node not found in the sign-me's GetSignatureProcessResponse '" + root + "'.");
		}

		try {
			return new SignatureProcessResponse(signatureProcessNode, null);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the signatureProcess node in sign-me's GetSignatureProcessResponse '" + root
							+ "': " + e.getMessage());
		}
	}

	/**
	 * Sends CancelSignatureProcess and only checks that the response element exists; nothing is
	 * returned.
	 */
	final synchronized void cancelSignatureProcess(String signatureProcessId) throws RestException, ConnectionException {
		Logger.info("Cancel signature creation process '" + signatureProcessId + "'.");

		XmlElement nodeRequest = new XmlElement("signme", "CancelSignatureProcess");
		nodeRequest.addChild(buildSecurityHeader(this.accessToken, this.clientIpAddress));
		{
			XmlElement signatureProcessIdNode = new XmlElement(null, "signatureProcessId");
			signatureProcessIdNode.addText(new XmlText(signatureProcessId));
			nodeRequest.addChild(signatureProcessIdNode);
		}

		XmlElement root = sendRequest(nodeRequest);

		final XmlElement responseNode;
		try {
			responseNode = root.getChild("CancelSignatureProcessResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the CancelSignatureProcessResponse node in sign-me's CancelSignatureProcessResponse '"
							+ root + "': " + e.getMessage(), e);
		}
		if (null == responseNode) {
			throw new RestException(
					"CancelSignatureProcessResponse node not found in the sign-me's CancelSignatureProcessResponse '"
							+ root + "'.");
		}
	}

	/**
	 * First half of a two-step authorization. It sends the role, a token selector with its own
	 * fixed type and the username, and the process id. The token from the grant replaces the
	 * session token, and the decoded authentication data is returned as a challenge. The caller
	 * signs the challenge and passes the result to authorizeProcessStep2, whose header then
	 * carries the new token.
	 */
	final synchronized byte[] authorizeProcess(String username, String roleName, String authorizationProcessId)
			throws RestException, ConnectionException {
		XmlElement xmlRequest = new XmlElement("signme", "AuthorizeProcess");
		xmlRequest.addChild(buildSecurityHeader(this.accessToken, this.clientIpAddress));
		{
			XmlElement roleNode = new XmlElement(null, "roleName");
			roleNode.addText(new XmlText(roleName));
			xmlRequest.addChild(roleNode);

			XmlElement tokenSelectorNode = new XmlElement(null, "authenticationTokenSelector");
			xmlRequest.addChild(tokenSelectorNode);
			{
				// Differs from the token type used in createSession's Login request.
				String authTokenType2 = "SIDTK";
				XmlElement authenticationTokenTypeNode = new XmlElement("signme-types",
						"authenticationTokenType");
				authenticationTokenTypeNode.addText(new XmlText(authTokenType2));
				tokenSelectorNode.addChild(authenticationTokenTypeNode);

				XmlElement usernameNode = new XmlElement("signme-types", "username");
				usernameNode.addText(new XmlText(username, true));
				tokenSelectorNode.addChild(usernameNode);
			}

			XmlElement processIdNode = new XmlElement(null, "processId");
			processIdNode.addText(new XmlText(authorizationProcessId));
			xmlRequest.addChild(processIdNode);
		}

		// Send
		XmlElement root = sendRequest(xmlRequest);

		final XmlElement responseNode;
		try {
			responseNode = root.getChild("AuthorizeProcessResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the AuthorizeProcessResponse node in sign-me's AuthorizeProcessResponse '" + root
							+ "': " + e.getMessage(), e);
		}
		if (null == responseNode) {
			throw new RestException("AuthorizeProcessResponse node not found in the sign-me's AuthorizeProcessResponse '"
					+ root + "'.");
		}

		final XmlElement accessTokenGrantNode;
		try {
			accessTokenGrantNode = responseNode.getChild("accessTokenGrant");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not read the accessTokenGrant node in sign-me's AuthorizeProcessResponse '" + responseNode
							+ "': " + e.getMessage());
		}
		if (null == accessTokenGrantNode) {
			throw new RestException(
					"accessTokenGrant node not found in the sign-me's AuthorizeProcessResponse '" + responseNode + "'.");
		}

		// Retrieve the grant
		final AccessTokenGrant accessTokenGrant;
		try {
			accessTokenGrant = new AccessTokenGrant(accessTokenGrantNode);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the accessTokenGrant node in sign-me's AuthorizeProcessResponse '" + responseNode
							+ "': " + e.getMessage(), e);
		}

		// Retrieve the token
		this.accessToken = accessTokenGrant.getAccessToken();
		Logger.trace("Sign-me AuthorizeProcess returned an access token.");

		// Challenge
		byte[] challenge = Base64Codec.decode(accessTokenGrant.getAuthenticationData());
		// The session token has already been replaced above, so a RestException here still leaves
		// the session holding the token from this step.
		if (null == challenge) {
			throw new RestException("authenticationData node (challenge) not found in the sign-me's accessTokenGrant '"
					+ accessTokenGrantNode + "'.");
		}
		Logger.trace("Challenge for sign-me AuthorizeProcessStep2: " + HexUtil.toHex(challenge));

		return challenge;
	}

	/**
	 * Must follow authorizeProcess, because its header uses the token set there. The signed
	 * challenge is sent Base64-encoded as authenticationData, and the token from the returned
	 * grant replaces the session token again.
	 */
	final synchronized void authorizeProcessStep2(byte[] signedChallenge) throws RestException, ConnectionException {
		XmlElement xmlRequest = new XmlElement("signme", "AuthorizeProcessStep2");
		xmlRequest.addChild(buildSecurityHeader(this.accessToken, this.clientIpAddress));
		{
			XmlElement pkcs7signatureNode = new XmlElement(null, "authenticationData");
			pkcs7signatureNode.addText(new XmlText(Base64Codec.encode(signedChallenge)));
			xmlRequest.addChild(pkcs7signatureNode);
		}

		// Send
		XmlElement root = sendRequest(xmlRequest);

		final XmlElement responseNode;
		try {
			responseNode = root.getChild("AuthorizeProcessStep2Response");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the AuthorizeProcessStep2Response node in sign-me's AuthorizeProcessStep2Response '"
							+ root + "': " + e.getMessage(), e);
		}
		if (null == responseNode) {
			throw new RestException(
					"AuthorizeProcessStep2Response node not found in the sign-me's AuthorizeProcessStep2Response '"
							+ root + "'.");
		}

		final XmlElement accessTokenGrantNode;
		try {
			accessTokenGrantNode = responseNode.getChild("accessTokenGrant");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not read the accessTokenGrant node in sign-me's AuthorizeProcessStep2Response '" + responseNode
							+ "': " + e.getMessage());
		}
		if (null == accessTokenGrantNode) {
			throw new RestException(
					"accessTokenGrant node not found in the sign-me's AuthorizeProcessStep2Response '" + responseNode + "'.");
		}

		// Retrieve the grant
		final AccessTokenGrant accessTokenGrant;
		try {
			accessTokenGrant = new AccessTokenGrant(accessTokenGrantNode);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the accessTokenGrant node in sign-me's AuthorizeProcessStep2Response '" + responseNode
							+ "': " + e.getMessage(), e);
		}
		
		// Retrieve the token
		this.accessToken = accessTokenGrant.getAccessToken();
		Logger.trace("Sign-me AuthorizeProcessStep2 returned an access token.");
	}
	

	/**
	 * Unlike the other lookups, an absent person node is not an error here; the method returns
	 * null in that case.
	 */
	final synchronized SignMeIdentity getIdentity(String username) throws RestException, ConnectionException {
		Logger.info("Get identity for user '" + username + "'.");

		XmlElement xmlRequest = new XmlElement("signme", "GetIdentity");
		xmlRequest.addChild(buildSecurityHeader(this.accessToken, this.clientIpAddress));
		{
			XmlElement identitySelectorNode = new XmlElement(null, "identitySelector");
			xmlRequest.addChild(identitySelectorNode);
			{
				XmlElement usernameNode = new XmlElement("signme-types", "username");
				usernameNode.addText(new XmlText(username, true));
				identitySelectorNode.addChild(usernameNode);
			}
		}

		// Send
		XmlElement root = sendRequest(xmlRequest);

		final XmlElement responseNode;
		try {
			responseNode = root.getChild("GetIdentityResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the GetIdentityResponse node in sign-me's GetIdentityResponse '" + root + "': "
							+ e.getMessage(), e);
		}
		if (null == responseNode) {
			throw new RestException("GetIdentityResponse node not found in the sign-me's GetIdentityResponse '" + root
					+ "'.");
		}

		final XmlElement personNode;
		try {
			personNode = responseNode.getChild("person");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException("Could not read the person node in sign-me's GetIdentityResponse '" + root + "': "
					+ e.getMessage());
		}

		try {
			return null == personNode ? null : new SignMeIdentity(personNode);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException("Could not parse the person node in sign-me's GetIdentityResponse '" + root + "': "
					+ e.getMessage());
		}
	}

	/**
	 * Builds the person element from map entries keyed email, language, lastname, firstname,
	 * birthdate, birthplace, address1, city, country, zip, nationality, mobilephonenr, landlinenr
	 * and smspin. Required text fields fall back to "" when a key is absent. Child order follows
	 * the statements below. Phone rules raise RestException, and DateUtils.parseDate is called on
	 * the birthdate text.
	 */
	private static XmlElement buildPerson(String username, String password, Map<String, Object> personValues, Connection con)
			throws ParseException, RestException {
		XmlElement personNode = new XmlElement(null, "person");

		// Fields: Req
		// Opt: username
		if (null != username) {
			XmlElement usernameNode = new XmlElement("signme-types", "username");
			usernameNode.addText(new XmlText(username, true));
			personNode.addChild(usernameNode);
		}

		// Opt: password
		if (null != password) {
			// The password element is added only when a password is supplied; shadow-account
			// callers pass null.
			XmlElement passwordNode = new XmlElement("signme-types", "passwd");
			passwordNode.addText(new XmlText(password, true));
			personNode.addChild(passwordNode);
		}

		// email
		{
			XmlElement emailNode = new XmlElement("signme-types", "emailAddress");
			String email = Objects.toString(personValues.get("email"), "");
			emailNode.addText(new XmlText(email, true));
			personNode.addChild(emailNode);
		}

		// Without password
		if (null == password) {
			// allowExtendedEmailAddressUse
			Boolean allowExtendedEmailAddressUse = Boolean.TRUE;
			// When no password is given, both extended-email-use and publishRequest are sent as
			// "true".
			XmlElement allowExtendedEmailAddressUseNode = new XmlElement("signme-types",
					"allowExtendedEmailAddressUse");
			allowExtendedEmailAddressUseNode.addText(new XmlText(allowExtendedEmailAddressUse.toString()));
			personNode.addChild(allowExtendedEmailAddressUseNode);

			// publishRequest
			Boolean publishRequest = Boolean.TRUE;
			XmlElement publishRequestNode = new XmlElement("signme-types", "publishRequest");
			publishRequestNode.addText(new XmlText(publishRequest.toString()));
			personNode.addChild(publishRequestNode);
		}

		// Indoctrination
		Boolean val = Boolean.TRUE;
		// indoctrination is always sent as "true".
		XmlElement node = new XmlElement("signme-types", "indoctrination");
		node.addText(new XmlText(val.toString()));
		personNode.addChild(node);
		// preferredLanguage
		String preferredLanguage = StringUtil.trimToNull(Objects.toString(personValues.get("language"), ""));
		// The language is trimmed and left out when blank.
		if (StringUtil.isNotEmpty(preferredLanguage)) {
			XmlElement preferredLanguageNode = new XmlElement("signme-types",
					"preferredLanguage");
			preferredLanguageNode.addText(new XmlText(preferredLanguage, true));
			personNode.addChild(preferredLanguageNode);
		}

		// Last name
		{
			XmlElement familyNamesNode = new XmlElement("signme-types", "familyNames");
			String lastName = Objects.toString(personValues.get("lastname"), "");
			familyNamesNode.addText(new XmlText(lastName, true));
			personNode.addChild(familyNamesNode);
		}
		// Given name
		{
			XmlElement givenNamesNode = new XmlElement("signme-types", "givenNames");
			String firstName = Objects.toString(personValues.get("firstname"), "");
			givenNamesNode.addText(new XmlText(firstName, true));
			personNode.addChild(givenNamesNode);
		}

		// date of birth: yyyyMMdd
		{
			// The birthdate is parsed by DateUtils.parseDate. When that yields null, the whole
			// dateOfBirth element is left out; otherwise the date is sent in yyyyMMdd form inside
			// a dateString child.
			Date dateOfBirth = DateUtils.parseDate(Objects.toString(personValues.get("birthdate"), ""));
			if (null != dateOfBirth) {
				String dateString = new SimpleDateFormat("yyyyMMdd").format(dateOfBirth);
				XmlElement dateOfBirthNode = new XmlElement("signme-types", "dateOfBirth");
				personNode.addChild(dateOfBirthNode);
				{
					XmlElement dateStringNode = new XmlElement("signme-types", "dateString");
					dateStringNode.addText(new XmlText(dateString, true));
					dateOfBirthNode.addChild(dateStringNode);
				}
			}
		}

		// place of birth
		{
			// placeOfBirth is always added, even when its freetextPlace text is empty.
			XmlElement placeOfBirthNode = new XmlElement("signme-types", "placeOfBirth");
			personNode.addChild(placeOfBirthNode);
			{
				XmlElement freetextPlaceNode = new XmlElement("signme-types", "freetextPlace");
				String birthplace = Objects.toString(personValues.get("birthplace"), "");
				freetextPlaceNode.addText(new XmlText(birthplace, true));
				placeOfBirthNode.addChild(freetextPlaceNode);
			}
		}

		// place of residence
		XmlElement placeOfResidenceNode = new XmlElement("signme-types", "placeOfResidence");
		// Residence children are added in this order: street, city, country, zip. Each is sent
		// even when empty.
		personNode.addChild(placeOfResidenceNode);
		// street
		XmlElement streetNode = new XmlElement("signme-types", "street");
		String street = Objects.toString(personValues.get("address1"), "");
		streetNode.addText(new XmlText(street, true));
		placeOfResidenceNode.addChild(streetNode);
		// city
		XmlElement cityNode = new XmlElement("signme-types", "city");
		String city = Objects.toString(personValues.get("city"), "");
		cityNode.addText(new XmlText(city, true));
		placeOfResidenceNode.addChild(cityNode);
		// country
		RequestContext ctx=RequestContext.getInstance();
		// Country codes are normalized through resolveCountryCode, which can consult the database
		// through con.
		String countryName = resolveCountryCode(Objects.toString(personValues.get("country"), ""), ctx, con);
		XmlElement countryNode = new XmlElement("signme-types", "country");
		countryNode.addText(new XmlText(countryName, true));
		placeOfResidenceNode.addChild(countryNode);
		// Postcode
		{
			XmlElement zipNode = new XmlElement("signme-types", "zipCode");
			String zip = Objects.toString(personValues.get("zip"), "");
			zipNode.addText(new XmlText(zip, true));
			placeOfResidenceNode.addChild(zipNode);
		}

		// Nationality: Optional
		{
			// Nationality goes through the same resolution, is then trimmed, and is left out when
			// empty.
			String nationality = StringUtil.trimToNull(
					resolveCountryCode(Objects.toString(personValues.get("nationality"), ""), ctx, con));
			if (StringUtil.isNotEmpty(nationality)) {
				XmlElement nationalityNode = new XmlElement("signme-types", "nationality");
				nationalityNode.addText(new XmlText(nationality, true));
				personNode.addChild(nationalityNode);
			}
		}
		
		// smsPin
		// mobilePhoneNumber
		{
			// Absent keys give null here, not "". The two checks below enforce that exactly one of
			// mobile and landline is non-empty; both empty and both filled are each rejected.
			String mobilePhoneNumber = Objects.toString(personValues.get("mobilephonenr"), null);
			String landlinePhoneNumber = Objects.toString(personValues.get("landlinenr"), null);
			
			// Exactly one phone number
			if(StringUtil.isNullOrEmpty(mobilePhoneNumber) && StringUtil.isNullOrEmpty(landlinePhoneNumber)) {
				throw new RestException("At least one phone number (mobile or landline) must be specified.");
			}
			if(StringUtil.isNotEmpty(mobilePhoneNumber) && StringUtil.isNotEmpty(landlinePhoneNumber)) {
				throw new RestException("Only one phone number (mobile or landline) must be specified.");
			}
			
			// Nr
			String real = StringUtil.isNullOrEmpty(mobilePhoneNumber) ? landlinePhoneNumber : mobilePhoneNumber;
			// The non-empty number is parsed. If PhoneNumberParser returns null, an empty string
			// is sent.
			CountryDialingInfo phone = PhoneNumberParser.parse(real);
			String phonenr = phone == null ? "" : phone.getDialingLabel();

			// Sent as mobile phone number in any case
			{
				// Whichever number was chosen, landline included, is sent in the mobilePhoneNumber
				// element.
				XmlElement node99 = new XmlElement("signme-types", "mobilePhoneNumber");
				node99.addText(new XmlText(phonenr, true));
				personNode.addChild(node99);
			}
			// SMS PIN: required for a landline number
			String smsPin = StringUtil.trimToNull(Objects.toString(personValues.get("smspin"), null));
			// The SMS PIN is trimmed before checking, so " 1234 " passes as "1234", while "123" is
			// rejected. With no PIN, the request is rejected only when the mobile number is empty,
			// which means a landline number was given.
			if (StringUtil.isNotEmpty(smsPin)) {
				if (smsPin.length() != 4) {
					throw new RestException("The SMS PIN must be of length 4.");
				}
				
				Logger.trace("User set PIN (" + smsPin.length() + "digits/chars) for the telefon number " + mobilePhoneNumber + ".");
				XmlElement node99 = new XmlElement("signme-types", "smsPin");
				node99.addText(new XmlText(smsPin, true));
				personNode.addChild(node99);
			} else {
				if (StringUtil.isNullOrEmpty(mobilePhoneNumber)) {
					throw new RestException("A landline number was specified. But the SMS PIN is missing.");
				}
			}
		}

		return personNode;
	}

	/**
	 * Null or empty input comes back unchanged. "DE" and "DEU", in any letter case, map to "D".
	 * Other two-character codes are looked up by upper-cased shortName2, and the first match's
	 * shortName3 is returned. Codes of any other length pass through.
	 */
	private static String resolveCountryCode(String code, RequestContext ctx, Connection con) {
		if (StringUtil.isNullOrEmpty(code)) {
			return code;
		}
		
		if (code.equalsIgnoreCase("DEU") || code.equalsIgnoreCase("DE")) {
			return "D";
		}
		
		// 2-digit
		if (code.length() == 2) {
			CountryBl countryDao = new CountryBl(ctx, null);
			
			Country cFilter=new Country();
			cFilter.setShortName2(code.toUpperCase());
			List<Country> list=null;
			try {
				// An SQLException is logged and then handled like an empty result, so the input
				// code is returned.
				list = countryDao.findByExample(cFilter, con);
			} catch (SQLException e1) {
				Logger.logException(e1);
			}
			if(null==list || list.isEmpty()) {
				Logger.logError("Did not find country instance in database for '"+code+"'.");
				return code;
			} else {
				// When several countries share the code, the first one returned by findByExample
				// wins.
				Country c=list.get(0);
				Logger.trace("Found country '"+c.getName()+"' in database for '"+code+"'.");
				return c.getShortName3();
			}
		}
		
		// Hope for 3-digit
		return code;
	}

	/**
	 * @return Identity verification response
	 */
	final synchronized IdentityVerificationProcess createReidentificationVerificationProcess(String verificationType, String username,
			CallbackUrls callbackUrls, Connection con) throws RestException, ConnectionException {
		Logger.info("Creating a sign-me re-identification verification process for '" + username + "'.");
		// Re-identification by username only; no person element is sent.
		return this.startIdentityVerification(verificationType, username, null, null, null, null, callbackUrls, con);
	}

	/**
	 * @return Identity verification response
	 */
	final synchronized IdentityVerificationProcess createReidentificationProcess(String verificationType, String identityId,
			CallbackUrls callbackUrls, Connection con) throws RestException, ConnectionException {
		Logger.info("Creating a sign-me re-identification process for the shadow account with signer identity ID "
				+ identityId + ".");
		// Re-identification by signer identity id only; no username or person element is sent.
		return this.startIdentityVerification(verificationType, null, identityId, null, null, null, callbackUrls, con);
	}

	/**
	 * Start an identity verification process
	 * 
	 * @return Identity verification response
	 */
	final synchronized IdentityVerificationProcess createIdentityVerificationProcess(String verificationType,
			String username, String password, Map<String, Object> personValues, CallbackUrls callbackUrls, Connection con)
			throws RestException, ConnectionException {
		// The person values are logged through maskSecrets, so secret entries appear as asterisks
		// in the log. The username and password travel inside the person element, not as the
		// top-level username selector.
		Logger.info("Creating a sign-me identity verification process for person with user name '" + username
				+ "' and person values " + maskSecrets(personValues) + ".");

		// Req
		return this.startIdentityVerification(verificationType, null, null, username, password, personValues,
				callbackUrls, con);
	}

	/**
	 * Start an identity verification process
	 * 
	 * @return Identity verification response
	 */
	final synchronized IdentityVerificationProcess createShadowIdentityVerificationProcess(String verificationType,
			Map<String, Object> personValues, CallbackUrls callbackUrls, Connection con)
			throws RestException, ConnectionException {
		// With no username or password, buildPerson adds the two extra email and publish flags.
		Logger.info("Creating a sign-me identity verification process for a new shadow account with person values "
				+ maskSecrets(personValues) + ".");

		// Req
		return this.startIdentityVerification(verificationType, null, null, null, null, personValues, callbackUrls, con);
	}

	/**
	 * Start an identity verification process
	 * 
	 * @return Identity verification response
	 */
	private final IdentityVerificationProcess startIdentityVerification(String verificationType, String username,
			String identityId, String appUsername, String password, Map<String, Object> personValues,
			CallbackUrls callbackUrls, Connection con) throws RestException, ConnectionException {
		
		// Children are added in this order: header, preferred type, optional username selector,
		// optional identityId, optional person, suppressConfirmationEmail, redirect URLs.
		XmlElement xmlRequest = new XmlElement("signme", "CreateIdentityVerificationProcess");
		xmlRequest.addChild(buildSecurityHeader(this.accessToken, this.clientIpAddress));
		{
			XmlElement typeNode = new XmlElement(null, "preferredIdentityVerificationType");
			typeNode.addText(new XmlText(verificationType));
			xmlRequest.addChild(typeNode);

			// username
			if (null != username) {
				XmlElement usernameNode = new XmlElement(null, "username");
				usernameNode.addText(new XmlText(username, true));
				xmlRequest.addChild(usernameNode);
			}

			// signerIdentityId
			if (null != identityId) {
				XmlElement identityIdNode = new XmlElement(null, "identityId");
				identityIdNode.addText(new XmlText(identityId));
				xmlRequest.addChild(identityIdNode);
			}

			// person
			if (null != personValues) {
				// Any exception from buildPerson, including its phone-rule RestExceptions, is
				// rewrapped as a RestException with this context and the original as the cause.
				try {
					XmlElement personNode = buildPerson(appUsername, password, personValues, con);
					xmlRequest.addChild(personNode);
				} catch (Exception e) {
					Logger.logException(e);
					throw new RestException(
							"Could not create the Person object for sign-me's CreateIdentityVerificationProcess: "
									+ e.getMessage(), e);
				}
			}

			// Opt: suppressConfirmationEmail=true
			Boolean suppressConfirmationEmail = Boolean.TRUE;
			XmlElement suppressConfirmationEmailNode = new XmlElement(null, "suppressConfirmationEmail");
			suppressConfirmationEmailNode.addText(new XmlText(suppressConfirmationEmail.toString()));
			xmlRequest.addChild(suppressConfirmationEmailNode);

			// callbackUrls
			xmlRequest.addChild(buildRedirectUrls(callbackUrls, this.getAppId()));
		}

		// Send
		XmlElement root = sendRequest(xmlRequest);

		final XmlElement responseNode;
		try {
			responseNode = root.getChild("CreateIdentityVerificationProcessResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the CreateIdentityVerificationProcessResponse node in sign-me's CreateIdentityVerificationProcessResponse '"
							+ root + "': " + e.getMessage(), e);
		}
		if (null == responseNode) {
			throw new RestException(
					"CreateIdentityVerificationProcessResponse node not found in the sign-me's CreateIdentityVerificationProcessResponse '"
							+ root + "'.");
		}

		final XmlElement ivProcessNode;
		try {
			ivProcessNode = responseNode.getChild("identityVerificationProcess");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not read the identityVerificationProcess node in sign-me's CreateSignatureProcessResponse '"
							+ root + "': " + e.getMessage());
		}
		if (null == ivProcessNode) {
			throw new RestException("identityVerificationProcess node not found in the sign-me's CreateSignatureProcessResponse '" + root + "'.");
		}

		final IdentityVerificationProcess ret;
		try {
			ret = new IdentityVerificationProcess(ivProcessNode, verificationType);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the identityVerificationProcess node in sign-me's CreateSignatureProcessResponse '"
							+ root + "': " + e.getMessage());
		}
		
		
		// After creation, the signer status is fetched by username if one was given, else by the
		// identityId argument, else by the identity id in the returned process, else not at all.
		// The nested call re-enters this object's monitor, which Java allows, and passes a null
		// signature type so the default is used.
		if(StringUtil.isNotEmpty(username)) {
			SignerStatus au=this.getSignerStatus(username, null, null);
			ret.setProcessResult(au);
		} else {
			if(StringUtil.isNotEmpty(identityId)) {
				SignerStatus au=this.getSignerStatus(null, identityId, null);
				ret.setProcessResult(au);
			} else {
				if(null!=ret.getIdentityId()) {
					SignerStatus au=this.getSignerStatus(null, ret.getIdentityId(), null);
					ret.setProcessResult(au);
				}
			}
		}
				
		return ret;
	}

	final synchronized IdentityVerificationProcess getIdentityVerificationProcess(String idVerificationProcessId,
			String verificationProcessType) throws RestException, ConnectionException {
		Logger.info("Get identity verification process '" + idVerificationProcessId + "'.");

		// A null id fails here with NullPointerException, before any request is sent.
		Objects.requireNonNull(idVerificationProcessId, "idVerificationProcessId is null");

		XmlElement xmlRequest = new XmlElement("signme", "GetIdentityVerificationProcess");
		xmlRequest.addChild(buildSecurityHeader(this.accessToken, this.clientIpAddress));
		{
			XmlElement idVerificationProcessIdNode = new XmlElement(null, "identityVerificationProcessId");
			idVerificationProcessIdNode.addText(new XmlText(idVerificationProcessId));
			xmlRequest.addChild(idVerificationProcessIdNode);
		}

		// Send
		XmlElement root = sendRequest(xmlRequest);

		final XmlElement responseNode;
		try {
			responseNode = root.getChild("GetIdentityVerificationProcessResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the GetIdentityVerificationProcessResponse node in sign-me's GetIdentityVerificationProcessResponse '"
							+ root + "': " + e.getMessage(), e);
		}
		if (null == responseNode) {
			throw new RestException(
					"GetIdentityVerificationProcessResponse node not found in the sign-me's GetIdentityVerificationProcessResponse '"
							+ root + "'.");
		}

		final XmlElement identityVerificationProcessNode;
		try {
			identityVerificationProcessNode = responseNode.getChild("identityVerificationProcess");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not read the identityVerificationProcess node in sign-me's GetIdentityVerificationProcessResponse '"
							+ root + "': " + e.getMessage());
		}
		if (null == identityVerificationProcessNode) {
			throw new RestException(
					"identityVerificationProcess node not found in the sign-me's GetIdentityVerificationProcessResponse '"
							+ root + "'.");
		}

		try {
			return new IdentityVerificationProcess(identityVerificationProcessNode, verificationProcessType);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the identityVerificationProcess node in sign-me's GetIdentityVerificationProcessResponse '"
							+ root + "': " + e.getMessage());
		}
	}

	/**
	 * Sends the cancel request and checks only that the response element exists.
	 */
	final synchronized void cancelIdentityVerificationProcess(String idVerificationProcessId)
			throws RestException, ConnectionException {
		Logger.info("Cancel identity verification process '" + idVerificationProcessId + "'.");

		XmlElement xmlRequest = new XmlElement("signme", "CancelIdentityVerificationProcess");
		xmlRequest.addChild(buildSecurityHeader(this.accessToken, this.clientIpAddress));
		{
			XmlElement idVerificationProcessIdNode = new XmlElement(null, "identityVerificationProcessId");
			idVerificationProcessIdNode.addText(new XmlText(idVerificationProcessId));
			xmlRequest.addChild(idVerificationProcessIdNode);
		}

		XmlElement root = sendRequest(xmlRequest);

		final XmlElement responseNode;
		try {
			responseNode = root.getChild("CancelIdentityVerificationProcessResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the CancelIdentityVerificationProcessResponse node in sign-me's CancelIdentityVerificationProcessResponse '"
							+ root + "': " + e.getMessage(), e);
		}
		if (null == responseNode) {
			throw new RestException(
					"CancelIdentityVerificationProcessResponse node not found in the sign-me's CancelIdentityVerificationProcessResponse '"
							+ root + "'.");
		}
	}
	
	/**
	 * When the signature type is null, the fixed default shown below is sent. Each selector is
	 * added only if non-null, so with both null only the type is sent. The reply is unwrapped as
	 * GetSignerStatusResponse, then signerStatus.
	 */
	final synchronized SignerStatus getSignerStatus(String username, String identityId, String apertus) throws RestException, ConnectionException {
		Logger.info("Get signer status for user '" + username + "', signer identity ID '" + identityId
				+ "' and signature type '" + apertus + "'.");

		if (null == apertus) {
			apertus = "S_QES_DIG_CADES4PADES_LT_1";
		}

		XmlElement xmlRequest = new XmlElement("signme", "GetSignerStatus");
		xmlRequest.addChild(buildSecurityHeader(this.accessToken, this.clientIpAddress));
		{
			// req
			XmlElement signatureTypeNode = new XmlElement(null, "signatureType");
			signatureTypeNode.addText(new XmlText(apertus));
			xmlRequest.addChild(signatureTypeNode);

			if (null != username) {
				XmlElement usernameNode = new XmlElement(null, "signerUsername");
				usernameNode.addText(new XmlText(username, true));
				xmlRequest.addChild(usernameNode);
			}
			if (null != identityId) {
				XmlElement identityIdNode = new XmlElement(null, "signerIdentityId");
				identityIdNode.addText(new XmlText(identityId));
				xmlRequest.addChild(identityIdNode);
			}
		}

		// Send
		XmlElement root = sendRequest(xmlRequest);

		final XmlElement responseNode;
		try {
			responseNode = root.getChild("GetSignerStatusResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the GetSignerStatusResponse node in sign-me's GetSignerStatusResponse '" + root
							+ "': " + e.getMessage(), e);
		}
		if (null == responseNode) {
			throw new RestException("GetSignerStatusResponse node not found in the sign-me's GetSignerStatusResponse '"
					+ root + "'.");
		}

		final XmlElement signerNode;
		try {
			signerNode = responseNode.getChild("signerStatus");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException("Could not read the signerStatus node in sign-me's GetSignerStatusResponse '" + root
					+ "': " + e.getMessage());
		}
		if (null == signerNode) {
			throw new RestException(
					"signerStatus node not found in the sign-me's GetSignerStatusResponse '" + root + "'.");
		}

		try {
			return new SignerStatus(signerNode);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new RestException(
					"Could not parse the signerStatus node in sign-me's GetSignerStatusResponse '" + root + "': "
							+ e.getMessage());
		}
	}

	private static XmlElement buildRedirectUrls(CallbackUrls callbackUrls, Long appId) {
		// The base URL is looked up by appId on every call, even when all three callbacks are
		// supplied.
		String baseUrl = OrgConfigDao.getBaseUrl(appId);

		String successRedirect = null;
		String cancelRedirect = null;
		String failRedirect = null;
		if (callbackUrls != null) {
			successRedirect = callbackUrls.getSuccessUrl();
			cancelRedirect = callbackUrls.getCancelUrl();
			failRedirect = callbackUrls.getFailUrl();
		}
		// Success falls back to the base URL, and cancel and fail then fall back to the resolved
		// success URL. With only a cancel URL "c", the result is success = base, cancel = "c",
		// fail = base. Null callbackUrls sends the base URL for all three.
		if (StringUtil.isNullOrEmpty(successRedirect)) {
			successRedirect = baseUrl;
		}
		if (StringUtil.isNullOrEmpty(cancelRedirect)) {
			cancelRedirect = successRedirect;
		}
		if (StringUtil.isNullOrEmpty(failRedirect)) {
			failRedirect = successRedirect;
		}

		XmlElement redirectURLs = new XmlElement(null, "redirectURLs");
		{
			XmlElement okNode = new XmlElement("signme-types", "redirectURLOnOk");
			okNode.addText(new XmlText(successRedirect, true));
			redirectURLs.addChild(okNode);
			XmlElement cancelNode = new XmlElement("signme-types", "redirectURLOnCancel");
			cancelNode.addText(new XmlText(cancelRedirect, true));
			redirectURLs.addChild(cancelNode);
			XmlElement failNode = new XmlElement("signme-types", "redirectURLOnFail");
			failNode.addText(new XmlText(failRedirect, true));
			redirectURLs.addChild(failNode);
		}
		return redirectURLs;
	}

	/**
	 * Copies the map into a new HashMap, so the caller's map is left unchanged. Non-empty smspin,
	 * smspin2, password and password2 values are replaced with "*****"; absent or empty entries
	 * stay as they are. A null map throws from the HashMap constructor.
	 */
	static Map<String, Object> maskSecrets(Map<String, Object> personValues) {
		Map<String, Object> map2show = new HashMap<String, Object>(personValues);
		if (StringUtil.isNotEmpty(Objects.toString(map2show.get("smspin"), ""))) {
			map2show.put("smspin", "*****");
		}
		if (StringUtil.isNotEmpty(Objects.toString(map2show.get("smspin2"), ""))) {
			map2show.put("smspin2", "*****");
		}
		if (StringUtil.isNotEmpty(Objects.toString(map2show.get("password"), ""))) {
			map2show.put("password", "*****");
		}
		if (StringUtil.isNotEmpty(Objects.toString(map2show.get("password2"), ""))) {
			map2show.put("password2", "*****");
		}
		return map2show;
	}
}
