/*
 * Talks to a gematik connector over SOAP, using the Event, Certificate, Card, AuthSignature and
 * Signature services. The constructor checks the configuration, optionally installs a software TLS
 * client key in the shared session cache, and then calls loadServiceDirectory, which reads
 * connector.sds and fills the endpoint URL fields that every later request depends on. Each public
 * operation builds a fresh request XmlElement and passes it to sendSoapRequest. sendSoapRequest
 * wraps it in an envelope, inserts the Context at a caller-chosen child position, posts it, turns
 * SOAP faults into ParseException and returns the Body node for the caller to walk. Every HTTPS
 * call uses the same tlsContext, timeouts and a new ConnectorCertificateChecker.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import welroren.cryptolib.SoftKey;

/** 
 * Class for communication with a gematik connector via SOAP.
 *
 * <p>
 * The http endpoint URL provided in the ConnectorConfig is used to read the
 * service directory. If a TLS client authentication key is configured there,
 * it is used for the TLS connections to the connector. If a PIN is configured,
 * it is sent as HTTP basic authentication.
 *
 * <p>
 * At the endpoint, the connector offers several services. The ConnectorClient
 * understands five of these services: Event, Certificate, Card, AuthSignature
 * and Signature Service.
 */ 
public class ConnectorClient {
	/**
	 * Holds the configured connector URL after StringUtil.appendIfMissing with "/";
	 * loadServiceDirectory builds the directory URL by appending "connector.sds" directly to it.
	 */
	private String baseUrl;
	/**
	 * The four context ids must all be non-null, which the constructor enforces; sendSoapRequest
	 * copies each of them into the Context element of every request.
	 */
	private String mandantId, workplaceId, clientSystemId, userId;

	/**
	 * Basic authentication is switched on only by pin being non-null; username is then sent as is,
	 * together with the pin.
	 */
	private String username; // valid only with pin auth
	private String pin; // valid only with pin auth

	/**
	 * DER bytes that ConnectorCertificateChecker compares byte for byte with the connector's first
	 * presented certificate; when null, any certificate is accepted as long as at least one is
	 * presented.
	 */
	private byte[] allowedTlsCertificate;
	/**
	 * Shared by the directory read and every SOAP call; when a client key is configured, the
	 * constructor installs a CardSigner handler on it before the first connection.
	 */
	private TlsClientSessionCache tlsContext;

	/**
	 * Passed unchanged, in this order, to every HttpClient.httpRequest call made by this client.
	 */
	private int connectTimeout, readTimeout;

	// TLS endpoint URLs read from the service directory:
	private String eventServiceUrl;
	/**
	 * certificateServiceUrl, cardServiceUrl, authSignatureServiceUrl and eventServiceUrl are all
	 * required; loadServiceDirectory throws if any of them stays null, so they are set on every
	 * constructed client.
	 */
	private String certificateServiceUrl;
	private String cardServiceUrl;
	private String authSignatureServiceUrl;
	/**
	 * The only endpoint that may stay null after construction, because it is taken only from
	 * SignatureService versions starting with "7.4."; signDocuments and getNextJobNumber therefore
	 * check it before they build a request.
	 */
	private String signatureServiceUrl;

	/** Creates a connector client and reads the connector's service directory. */
	public ConnectorClient(ConnectorConfig config, TlsClientSessionCache tlsContext,
			int connectTimeout, int readTimeout) throws IOException,
			ParseException, ServiceException {
		// The null check runs on the value returned by appendIfMissing, so the configured URL is
		// read and transformed before it is validated.
		this.baseUrl = StringUtil.appendIfMissing(config.getConnectorUrl(), "/");
		Objects.requireNonNull(baseUrl, "Connector URL must not be null.");
		
		// Each context id is checked right after it is read, so a missing one stops construction
		// with a NullPointerException that names the field, before any network access is made.
		this.mandantId = config.getMandantId();
		Objects.requireNonNull(mandantId, "Connector MandantId must not be null.");
		
		this.workplaceId = config.getWorkplaceId();
		Objects.requireNonNull(workplaceId, "Connector WorkplaceId must not be null.");
		
		this.clientSystemId = config.getClientSystemId();
		Objects.requireNonNull(clientSystemId, "Connector ClientSystemId must not be null.");
		
		this.userId = config.getUserId();
		Objects.requireNonNull(userId, "Connector UserId must not be null.");

		// Neither HTTP credential is required; a null pin simply means no Authorization header is
		// added anywhere in this class.
		this.username = config.getHttpUserName();
		this.pin = config.getHttpUserPassword();

		this.tlsContext = tlsContext;

		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;

		// Optional; a null value turns off certificate pinning in ConnectorCertificateChecker.
		this.allowedTlsCertificate = config.getAllowedConnectorTlsCertDer();

		// The client key is optional, but once key bytes are configured the password becomes
		// mandatory, and its absence fails construction with a NullPointerException.
		byte[] tlsClientAuthKey = config.getTlsClientAuthKeyBase64();
		String tlsClientAuthKeyPassword = config.getTlsClientAuthKeyPassword();
		if (null != tlsClientAuthKey) {
			Objects.requireNonNull(tlsClientAuthKeyPassword, "A connector TLS client authentication private key was configured, but no decryption password for it was configured.");

			SoftKey clientKey;
			// Any failure while building the SoftKey from the configured bytes is rethrown as an
			// IOException that carries only the original message.
			try { clientKey = new SoftKey(tlsClientAuthKey, (byte[][]) null); }
			catch(Exception e) { throw new IOException("Connector TLS client authentication private key not readable: " + e.getMessage()); }

			// Wraps the key in a SoftKeyReader (with the password and a new Random) inside a
			// CardSigner and installs it as the tlsContext handler. This must happen before
			// loadServiceDirectory, which is the first call that hands tlsContext to HttpClient.
			try { tlsContext.setHandler(new CardSigner(new SoftKeyReader(clientKey, tlsClientAuthKeyPassword, new Random()))); }
			catch(SecSignerException e) { throw new IOException("Connector TLS client authentication key not usable: " + e.getMessage()); }
		}

		// Runs last, once credentials and TLS settings are in place; any IOException or
		// ParseException from it escapes the constructor, so no client exists without the four
		// mandatory endpoint URLs.
		loadServiceDirectory();
	}

	/**
	 * Returns the list of currently accessible cards.
	 *
	 * @return the list of cards.
	 */
	public ConnectorSession[] getCards() throws IOException, ParseException {
		// Sent as the mandant-wide attribute of both GetCards requests, so both queries use the
		// same scope.
		boolean mandantWide = false;

		// HBAx cards are queried first and SM-B cards second. A null result from getCardsOfType
		// counts as zero cards, and a failure in either query throws before anything is returned.
		ConnectorSession[] hbax = getCardsOfType("HBAx", mandantWide);
		int nh = hbax == null ? 0 : hbax.length;

		ConnectorSession[] smcb = getCardsOfType("SM-B", mandantWide);
		int ns = smcb == null ? 0 : smcb.length;

		// Concatenates the two lists with HBAx sessions first; for example, 2 HBAx and 1 SM-B give
		// a length-3 array with the SM-B session at index 2. When neither type has cards, the
		// result is an empty array, never null.
		ConnectorSession[] cards = new ConnectorSession[nh + ns];

		if (nh > 0)
			System.arraycopy(hbax, 0, cards, 0, nh);

		if (ns > 0)
			System.arraycopy(smcb, 0, cards, nh, ns);

		return cards;
	}

	/** Returns the list of cards of the given type, or null if there are none. */
	private final ConnectorSession[] getCardsOfType(String type, boolean mandantWide)
			throws IOException, ParseException {
		// request card list
		XmlElement request = new XmlElement("gm-evt", "GetCards");
		// Boolean.toString gives exactly "true" or "false" as the attribute value.
		request.setAttribute("mandant-wide", Boolean.toString(mandantWide));

		XmlElement cardTypeNode = new XmlElement("gm-srv-comm", "CardType");
		cardTypeNode.addText(new XmlText(type));
		request.addChild(cardTypeNode);

		// Context goes to position 0, ahead of CardType; checkStatus is true, so a Status Result
		// of "ERROR" in the response throws before any card is read.
		XmlElement response = sendSoapRequest(request, eventServiceUrl, null, 0,
				true);

		XmlElement getCardsResponse;
		try {
			// sendSoapRequest returns the Body node, not its child, so the lookup starts from the
			// response element's name.
			getCardsResponse = response.getChild("GetCardsResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the GetCardsResponse node in the Connector's GetCardsResponse '"
							+ response + "': " + e, 0);
		}
		if (null == getCardsResponse)
			throw new ParseException(
					"GetCardsResponse node not found in the Connector's GetCardsResponse '"
							+ response + "'.", 0);

		XmlElement cards;
		try {
			cards = getCardsResponse.getChild("Cards");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the Cards node in the Connector's GetCardsResponse '"
							+ response + "': " + e, 0);
		}
		if (null == cards)
			throw new ParseException(
					"Cards node not found in the Connector's GetCardsResponse '"
							+ response + "'.", 0);

		// A null result from getChildrenNamed is treated as "no cards" and returns null, unlike
		// readCardCertificates, which throws when its list is empty.
		XmlElement[] cardNodes = cards.getChildrenNamed("Card");

		if (null == cardNodes) {
			Logger.logInfo("No cards found in the Connector's GetCardsResponse.");
			return null;
		}

		// One session per Card node, kept in the order the connector listed them.
		ConnectorSession[] sessions = new ConnectorSession[cardNodes.length];
		for (int i = 0; i < cardNodes.length; i++) {
			XmlElement cardInfoNode = cardNodes[i];
			XmlElement cardHandleNode, cardTypeResponseNode, iccsnNode, ctIdNode, slotIdNode, insertTimeNode, cardHolderNameNode, certificateExpirationDateNode;

			try {
				// CardHandle and CardType are mandatory and a missing one throws; Iccsn, CtId,
				// SlotId, InsertTime, CardHolderName and CertificateExpirationDate are optional
				// and become null when absent.
				cardHandleNode = cardInfoNode.getChild("CardHandle");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the CardHandle node in the Connector's GetCardsResponse '"
								+ response + "'.", 0);
			}
			if (null == cardHandleNode)
				throw new ParseException(
						"CardHandle node not found in the Connector's GetCardsResponse '"
								+ response + "'.", 0);
			String cardHandle = cardHandleNode.getText();

			try {
				cardTypeResponseNode = cardInfoNode.getChild("CardType");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the CardType node in the Connector's GetCardsResponse '"
								+ response + "'.", 0);
			}
			if (null == cardTypeResponseNode)
				throw new ParseException(
						"CardType node not found in the Connector's GetCardsResponse '"
								+ response + "'.", 0);
			String cardType = cardTypeResponseNode.getText();

			try {
				iccsnNode = cardInfoNode.getChild("Iccsn");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the Iccsn node in the Connector's GetCardsResponse '"
								+ response + "'.", 0);
			}
			// A missing Iccsn is only traced, not treated as an error.
			if (null == iccsnNode)
				Logger.logTrace("Iccsn node not found in the Connector's GetCardsResponse.");
			String iccsn = null == iccsnNode ? null : iccsnNode.getText();

			try {
				ctIdNode = cardInfoNode.getChild("CtId");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the CtId node in the Connector's GetCardsResponse '"
								+ response + "'.", 0);
			}
			String ctId = null == ctIdNode ? null : ctIdNode.getText();

			try {
				slotIdNode = cardInfoNode.getChild("SlotId");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the SlotId node in the Connector's GetCardsResponse '"
								+ response + "'.", 0);
			}
			String slotId = null == slotIdNode ? null : slotIdNode.getText();

			try {
				insertTimeNode = cardInfoNode.getChild("InsertTime");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the InsertTime node in the Connector's GetCardsResponse '"
								+ response + "'.", 0);
			}
			// insertTime, like certificateExpirationDate below, is only logged and is not passed
			// to the ConnectorSession.
			String insertTime = null == insertTimeNode ? null : insertTimeNode
					.getText();

			try {
				cardHolderNameNode = cardInfoNode.getChild("CardHolderName");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the CardHolderName node in the Connector's GetCardsResponse '"
								+ response + "'.", 0);
			}
			if (null == cardHolderNameNode)
				Logger.logTrace("CardHolderName node not found in the Connector's GetCardsResponse.");
			String cardHolderName = cardHolderNameNode == null ? null
					: cardHolderNameNode.getText();

			try {
				certificateExpirationDateNode = cardInfoNode
						.getChild("CertificateExpirationDate");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the CertificateExpirationDate node in the Connector's GetCardsResponse '"
								+ response + "'.", 0);
			}
			if (null == certificateExpirationDateNode)
				Logger.logTrace("CertificateExpirationDate node not found in the Connector's GetCardsResponse.");
			String certificateExpirationDate = null == certificateExpirationDateNode ? null
					: certificateExpirationDateNode.getText();

			Logger.logInfo("Card reported by the Connector: cardHandle=\""
					+ cardHandle + "\", cardType=\"" + cardType + "\", iccsn=\""
					+ iccsn + "\", ctId=\"" + ctId + "\", slotId=\"" + slotId
					+ "\", insertTime=\"" + insertTime + "\", cardHolderName=\""
					+ cardHolderName + "\", certificateExpirationDate=\""
					+ certificateExpirationDate + "\".");

			// Each session keeps a reference to this client together with the card's identifying
			// data.
			sessions[i] = new ConnectorSession(this, cardHandle, cardType,
					iccsn, ctId, slotId, cardHolderName);
		}

		return sessions;
	}

	/**
	 * Returns the certificates of the given card.
	 *
	 * @param cardHandle
	 *            The connector's cardHandle of the card under consideration.
	 * @return the list of certificates as der encodings.
	 */
	public byte[][] readCardCertificates(String cardHandle, String crtRefs[],
			boolean ecc) throws IOException, ParseException {
		// request certificate
		XmlElement request = new XmlElement("gm-crt-srv", "ReadCardCertificate");

		// CardHandle is added first so that the Context, inserted at position 1 by
		// sendSoapRequest, lands directly after it.
		XmlElement cardHandleNode = new XmlElement("gm-comm", "CardHandle");
		cardHandleNode.addText(new XmlText(cardHandle));
		request.addChild(cardHandleNode);

		// When crtRefs is null no CertRefList element is sent at all; an empty array sends an
		// empty CertRefList.
		if (null != crtRefs) {
			XmlElement certRefListNode = new XmlElement("gm-crt-srv", "CertRefList");
			request.addChild(certRefListNode);

			for (String crtRef : crtRefs) {
				XmlElement certRefNode = new XmlElement("gm-crt-srv", "CertRef");
				certRefNode.addText(new XmlText(crtRef));
				certRefListNode.addChild(certRefNode);
			}
		}

		XmlElement cryptNode = new XmlElement("gm-crt-srv", "Crypt");
		// The ecc flag selects which key type's certificates are requested: "ECC" or "RSA".
		cryptNode.addText(new XmlText(ecc ? "ECC" : "RSA"));
		request.addChild(cryptNode);

		// Position 1 puts the Context after CardHandle; the response Status is checked before the
		// certificates are parsed.
		XmlElement response = sendSoapRequest(request, certificateServiceUrl,
				null, 1, true);

		XmlElement readCardCertificateResponse;
		try {
			readCardCertificateResponse = response
					.getChild("ReadCardCertificateResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the ReadCardCertificateResponse node in the Connector's ReadCardCertificateResponse '"
							+ response + "': " + e, 0);
		}
		if (null == readCardCertificateResponse)
			throw new ParseException(
					"ReadCardCertificateResponse node not found in the Connector's ReadCardCertificateResponse '"
							+ response + "'.", 0);

		XmlElement x509DataInfoList;
		try {
			x509DataInfoList = readCardCertificateResponse
					.getChild("X509DataInfoList");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the X509DataInfoList node in the Connector's ReadCardCertificateResponse '"
							+ response + "': " + e, 0);
		}
		if (null == x509DataInfoList)
			throw new ParseException(
					"X509DataInfoList node not found in the Connector's ReadCardCertificateResponse '"
							+ response + "'.", 0);

		XmlElement[] x509DataInfos = x509DataInfoList
				.getChildrenNamed("X509DataInfo");

		// No X509DataInfo at all is an error here, so a successful call always returns at least
		// one certificate.
		if (null == x509DataInfos)
			throw new ParseException(
					"No X509DataInfo found in the Connector's ReadCardCertificateResponse.", 0);

		// Collects the decoded DER encodings in the order of the X509DataInfo nodes; each node
		// must hold X509Data and then X509Certificate, or the whole call fails.
		ArrayList certs = new ArrayList();
		for (int i = 0; i < x509DataInfos.length; i++) {
			XmlElement x509DataInfoNode = x509DataInfos[i];

			XmlElement x509DataNode;
			try {
				x509DataNode = x509DataInfoNode.getChild("X509Data");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the X509Data node in the Connector's ReadCardCertificateResponse '"
								+ response + "'.", 0);
			}
			if (null == x509DataNode)
				throw new ParseException(
						"X509Data node not found in the Connector's ReadCardCertificateResponse '"
								+ response + "'.", 0);

			XmlElement x509CertificateNode;
			try {
				x509CertificateNode = x509DataNode.getChild("X509Certificate");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the X509Certificate node in the Connector's ReadCardCertificateResponse '"
								+ response + "'.", 0);
			}
			if (null == x509CertificateNode)
				throw new ParseException(
						"X509Certificate node not found in the Connector's ReadCardCertificateResponse '"
								+ response + "'.", 0);

			// The X509Certificate text is base64 and is decoded to DER before it is stored.
			byte[] certDer = Base64Codec.decode(x509CertificateNode.getText());
			certs.add(certDer);

			// The certificate is parsed only to log its subject; the array returned holds the raw
			// decoded bytes.
			X509Cert cert = new X509Cert(certDer);
			Logger.logInfo("Certificate delivered by the Connector for cardHandle=\""
					+ cardHandle + "\" subject=" + cert.getSubject() + ".");
		}

		// Passing a zero-length byte[][] makes toArray return a correctly typed byte[][] sized to
		// the list.
		byte certArray[][] = (byte[][]) certs.toArray(new byte[0][]);
		return certArray;
	}

	/**
	 * Lets the card sign the given data via the connector's ExternalAuthenticate operation.
	 *
	 * @param cardHandle
	 *            The connector's cardHandle of the card under consideration.
	 * @return the signature
	 */
	public byte[] externalAuthenticate(String cardHandle, byte[] authData,
			boolean useRsaPss, boolean ecc) throws IOException, ParseException {
		// The element order is CardHandle, then Context (inserted at index 1 later), then
		// OptionalInputs, then BinaryString.
		XmlElement request = new XmlElement("gm-sig-srv", "ExternalAuthenticate");

		XmlElement cardHandleNode = new XmlElement("gm-comm", "CardHandle");
		cardHandleNode.addText(new XmlText(cardHandle));
		request.addChild(cardHandleNode);

		XmlElement optionalInputsNode = new XmlElement("gm-sig-srv", "OptionalInputs");
		request.addChild(optionalInputsNode);

		XmlElement signatureTypeNode = new XmlElement("dss", "SignatureType");
		optionalInputsNode.addChild(signatureTypeNode);
		// The ecc flag selects the signature type URN: the BSI ECDSA type for elliptic keys, or
		// RFC 3447 (RSA) otherwise.
		signatureTypeNode.addText(new XmlText(
				ecc ? "urn:bsi:tr:03111:ecdsa" : "urn:ietf:rfc:3447"));

		// A SignatureSchemes element is sent only for RSA, so useRsaPss has no effect when ecc is
		// true.
		if (!ecc) {
			XmlElement signatureSchemesNode = new XmlElement("gm-sig-srv",
					"SignatureSchemes");
			optionalInputsNode.addChild(signatureSchemesNode);
			signatureSchemesNode
					.addText(new XmlText(useRsaPss ? "RSASSA-PSS"
							: "RSASSA-PKCS1-v1_5"));
		}

		XmlElement binaryStringNode = new XmlElement("gm-sig-srv", "BinaryString");
		request.addChild(binaryStringNode);

		XmlElement base64DataNode = new XmlElement("dss", "Base64Data");
		binaryStringNode.addChild(base64DataNode);
		// The caller's bytes are sent base64-encoded with a fixed octet-stream MimeType.
		base64DataNode.addText(new XmlText(Base64Codec.encode(authData)));
		base64DataNode.setAttribute("MimeType", "application/octet-stream");

		// The response Status is checked inside sendSoapRequest, so a Result of "ERROR" throws
		// before the signature nodes are read.
		XmlElement response = sendSoapRequest(request, authSignatureServiceUrl, null, 1,
				true);

		XmlElement externalAuthenticateResponseNode;
		try {
			externalAuthenticateResponseNode = response
					.getChild("ExternalAuthenticateResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the ExternalAuthenticateResponse node in the Connector's ExternalAuthenticateResponse '"
							+ response + "': " + e, 0);
		}
		if (null == externalAuthenticateResponseNode)
			throw new ParseException(
					"ExternalAuthenticateResponse node not found in the Connector's ExternalAuthenticateResponse '"
							+ response + "'.", 0);

		XmlElement signatureObjectNode;
		try {
			signatureObjectNode = externalAuthenticateResponseNode
					.getChild("SignatureObject");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the SignatureObject node in the Connector's ExternalAuthenticateResponse '"
							+ response + "': " + e, 0);
		}
		if (null == signatureObjectNode)
			throw new ParseException(
					"SignatureObject node not found in the Connector's ExternalAuthenticateResponse '"
							+ response + "'.", 0);

		XmlElement base64SignatureNode;
		try {
			base64SignatureNode = signatureObjectNode
					.getChild("Base64Signature");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the Base64Signature node in the Connector's ExternalAuthenticateResponse '"
							+ response + "': " + e, 0);
		}
		if (null == base64SignatureNode)
			throw new ParseException(
					"Base64Signature node not found in the Connector's ExternalAuthenticateResponse '"
							+ response + "'.", 0);

		// The signature arrives as base64 under
		// ExternalAuthenticateResponse/SignatureObject/Base64Signature; each level is mandatory.
		byte[] sigRes = Base64Codec.decode(base64SignatureNode.getText());

		// ECC results pass through EcdsaVerifier.plainToDer before they are returned; RSA results
		// are returned exactly as decoded.
		if (ecc)
			sigRes = EcdsaVerifier.plainToDer(sigRes);

		return sigRes;
	}

	/**
	 * Signs all documents in a single SignDocument request. Each decoded signature is written back
	 * with setOcspData on the document whose array index equals the response's RequestID, so the
	 * array must not change between building the request and reading the response.
	 */
	public void signDocuments(String cardHandle, String jobNumber,
			DatabaseDocument[] documents) throws IOException, ParseException {
		// Fails before building anything when the directory offered no 7.4.x SignatureService
		// endpoint.
		if (null == signatureServiceUrl)
			throw new ParseException(
					"This connector does not offer a SignatureService endpoint. It cannot create qualified signatures. Maybe a firmware update will help.", 0);

		// prepare request
		XmlElement request = new XmlElement("gm-sig-srv", "SignDocument");

		XmlElement cardHandleNode = new XmlElement("gm-comm", "CardHandle");
		cardHandleNode.addText(new XmlText(cardHandle));
		request.addChild(cardHandleNode);

		// TvMode is always "UNCONFIRMED"; callers cannot choose it.
		XmlElement tvModeNode = new XmlElement("gm-sig-srv", "TvMode");
		tvModeNode.addText(new XmlText("UNCONFIRMED"));
		request.addChild(tvModeNode);

		// The job number comes from the caller; getNextJobNumber can obtain one from the same
		// endpoint.
		XmlElement jobNumberNode = new XmlElement("gm-sig-srv", "JobNumber");
		jobNumberNode.addText(new XmlText(jobNumber));
		request.addChild(jobNumberNode);

		// reqID is the array index and is sent both as the RequestID attribute and in the
		// ShortText, which is how responses are matched back to documents.
		for (int reqID = 0; reqID < documents.length; reqID++) {
			DatabaseDocument document = documents[reqID];

			XmlElement signRequestNode = new XmlElement("gm-sig-srv", "SignRequest");
			request.addChild(signRequestNode);

			XmlElement optionalInputsNode = new XmlElement("gm-sig-srv",
					"OptionalInputs");
			signRequestNode.addChild(optionalInputsNode);

			String signatureTypeURN;
			// The document's retry count chooses the signature format: 0 gives RFC 5652, 3 gives
			// the ETSI 02778-3 type and 4 gives RFC 3275. Any other value, for example 1, throws
			// before the request is sent, even if earlier documents were already added.
			switch (document.getRetryCount()) {
			case 0:
				signatureTypeURN = "urn:ietf:rfc:5652";
				break;
			case 3:
				signatureTypeURN = "http://uri.etsi.org/02778/3";
				break;
			case 4:
				signatureTypeURN = "urn:ietf:rfc:3275";
				break;
			default:
				throw new ParseException("SecSigner's signature format type "
						+ document.getRetryCount()
						+ " is not supported by a gematik connector.", 0);
			}
			XmlElement signatureTypeNode = new XmlElement("dss", "SignatureType");
			optionalInputsNode.addChild(signatureTypeNode);
			signatureTypeNode.addText(new XmlText(signatureTypeURN));

			XmlElement documentNode = new XmlElement("gm-sig-srv", "Document");
			signRequestNode.addChild(documentNode);
			// The ShortText carries the request index, for example "Short text? 0" for the first
			// document.
			documentNode.setAttribute("ShortText", "Short text? " + reqID);

			XmlElement base64DataNode = new XmlElement("dss", "Base64Data");
			documentNode.addChild(base64DataNode);
			base64DataNode.addText(new XmlText(Base64Codec.encode(document
					.getData())));
			// The MimeType is fixed to "application/pdf-a" whatever the document data is.
			base64DataNode.setAttribute("MimeType", "application/pdf-a");

			XmlElement includeRevocationInfoNode = new XmlElement("gm-sig-srv",
					"IncludeRevocationInfo");
			signRequestNode.addChild(includeRevocationInfoNode);
			// Revocation info is never requested; the element always carries the text "false".
			includeRevocationInfoNode.addText(new XmlText(Boolean
					.toString(false)));

			signRequestNode.setAttribute("RequestID", Integer.toString(reqID));
		}

		// send request and process response
		XmlElement response = sendSoapRequest(request, signatureServiceUrl,
				"http://ws.gematik.de/conn/SignatureService/v7.4#SignDocument",
				1,
				false);

		XmlElement signDocumentResponse;
		try {
			signDocumentResponse = response.getChild("SignDocumentResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the SignDocumentResponse node in the Connector's SignDocumentResponse '"
							+ response + "': " + e, 0);
		}
		if (null == signDocumentResponse)
			throw new ParseException(
					"SignDocumentResponse node not found in the Connector's SignDocumentResponse '"
							+ response + "'.", 0);

		// A null result from getChildrenNamed means no SignResponse at all and is an error.
		XmlElement[] signResponses = signDocumentResponse
				.getChildrenNamed("SignResponse");
		if (null == signResponses)
			throw new ParseException(
					"SignResponse nodes not found in the Connector's SignDocumentResponse '"
							+ signDocumentResponse + "'.", 0);
		// Exactly one SignResponse per document is required; for example, 2 responses for 3
		// documents throw before any document is updated.
		if (signResponses.length != documents.length)
			throw new ParseException("Found " + signResponses.length
					+ " SignResponse nodes for " + documents.length
					+ " sign requests in the Connector's SignDocumentResponse '"
					+ signDocumentResponse + "'.", 0);

		for (int i = 0; i < signResponses.length; i++) {
			XmlElement signResponse = signResponses[i];

			PrefixedName requestIDAttribute = signResponse
					.getAttributeNode("RequestID");
			// RequestID is mandatory because it, not the response order, decides which document
			// receives the signature.
			if (null == requestIDAttribute)
				throw new ParseException(
						"Missing RequestID in a SignResponse in the Connector's SignDocumentResponse '"
								+ signDocumentResponse + "'.", 0);

			int requestID;
			try {
				// The attribute node's string form must parse as a decimal integer; any failure
				// becomes a ParseException naming the attribute.
				requestID = Integer.parseInt(requestIDAttribute.toString());
			} catch (Exception e) {
				throw new ParseException("RequestID " + requestIDAttribute
						+ " is no integer in a SignResponse in the Connector's SignDocumentResponse '"
						+ signDocumentResponse + "'.", 0);
			}
			// Rejects ids beyond the last index; with 3 documents, a RequestID of 3 or more
			// throws.
			if (requestID > documents.length - 1)
				throw new ParseException(
						"RequestID "
								+ requestIDAttribute
								+ " is larger than the number of documents "
								+ documents.length
								+ " passed to the Connector. Connector's SignDocumentResponse '"
								+ signDocumentResponse + "'.", 0);

			// Each SignResponse carries its own Status: "Warning" is logged and "ERROR" throws.
			// Documents handled earlier in this loop keep the signature already set on them.
			checkSoapStatus(signResponse, signDocumentResponse);

			XmlElement optionalOutputsNode;
			try {
				optionalOutputsNode = signResponse.getChild("OptionalOutputs");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the OptionalOutputs node in the Connector's SignDocumentResponse '"
								+ signDocumentResponse + "': " + e, 0);
			}
			// OptionalOutputs must be present even though nothing inside it is read.
			if (null == optionalOutputsNode)
				throw new ParseException(
						"OptionalOutputs node not found in the Connector's SignDocumentResponse '"
								+ signDocumentResponse + "'.", 0);

			XmlElement signatureObjectNode;
			try {
				// SignatureObject is looked up directly under SignResponse, not under
				// OptionalOutputs.
				signatureObjectNode = signResponse.getChild("SignatureObject");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the SignatureObject node in the Connector's SignDocumentResponse '"
								+ signDocumentResponse + "': " + e, 0);
			}
			if (null == signatureObjectNode)
				throw new ParseException(
						"SignatureObject node not found in the Connector's SignDocumentResponse '"
								+ signDocumentResponse + "'.", 0);

			XmlElement base64SignatureNode;
			try {
				base64SignatureNode = signatureObjectNode
						.getChild("Base64Signature");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the Base64Signature node in the Connector's SignDocumentResponse '"
								+ signDocumentResponse + "': " + e, 0);
			}
			if (null == base64SignatureNode)
				throw new ParseException(
						"Base64Signature node not found in the Connector's SignDocumentResponse '"
								+ signDocumentResponse + "'.", 0);

			// The base64 signature text is decoded to raw bytes before it is stored on the
			// document.
			byte[] signature = Base64Codec.decode(base64SignatureNode.getText());

			// Indexes by RequestID rather than by i, so responses returned in any order still
			// reach the right document.
			documents[requestID].setOcspData(signature);
		}
	}

	/**
	 * Asks the signature endpoint for the next job number; like signDocuments, it requires the
	 * 7.4.x SignatureService endpoint.
	 */
	public String getNextJobNumber() throws IOException, ParseException {
		if (null == signatureServiceUrl)
			throw new ParseException(
					"This connector does not offer a SignatureService endpoint. It cannot create qualified signatures. Maybe a firmware update will help.", 0);

		// The request has no children of its own, so the Context inserted at position 0 is its
		// only content.
		XmlElement request = new XmlElement("gm-sig-srv", "GetJobNumber");

		// The response Status is not checked here; only the presence of
		// GetJobNumberResponse/JobNumber is required.
		XmlElement response = sendSoapRequest(request, signatureServiceUrl, null,
				0, false);

		XmlElement getJobNumberResponse;

		try {
			getJobNumberResponse = response.getChild("GetJobNumberResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the GetJobNumberResponse node in the Connector's GetJobNumberResponse '"
							+ response + "': " + e, 0);
		}
		if (null == getJobNumberResponse)
			throw new ParseException(
					"GetJobNumberResponse node not found in the Connector's GetJobNumberResponse '"
							+ response + "'.", 0);

		XmlElement jobNumberNode;
		try {
			jobNumberNode = getJobNumberResponse.getChild("JobNumber");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the JobNumber node in the Connector's GetJobNumberResponse '"
							+ response + "': " + e, 0);
		}
		if (null == jobNumberNode)
			throw new ParseException(
					"JobNumber node not found in the Connector's GetJobNumberResponse '"
							+ response + "'.", 0);

		// The job number's text is returned unchanged and also logged.
		String jobNumber = jobNumberNode.getText();
		Logger.logInfo("Next signature job number at the connector will be: \""
				+ jobNumber + "\".");

		return jobNumber;
	}

	/**
	 * Asks the connector to verify the given PIN type on the card; it returns normally only when
	 * PinResult is exactly "OK".
	 */
	public void verifyPin(String cardHandle, String pinType) throws IOException, ParseException {
		XmlElement request = new XmlElement("gm-crd-srv", "VerifyPin");

		XmlElement cardHandleNode = new XmlElement("gm-comm", "CardHandle");
		cardHandleNode.addText(new XmlText(cardHandle));
		request.addChild(cardHandleNode);

		// The pin type string is passed through unchecked as the PinTyp text.
		XmlElement pinTypNode = new XmlElement("gm-srv-comm", "PinTyp");
		pinTypNode.addText(new XmlText(pinType));
		request.addChild(pinTypNode);

		// Position 0 places the Context before CardHandle, unlike the certificate and signature
		// calls, which use position 1.
		XmlElement response = sendSoapRequest(request, cardServiceUrl, null, 0, true);

		XmlElement verifyPinResponse;

		try {
			verifyPinResponse = response.getChild("VerifyPinResponse");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the VerifyPinResponse node in the Connector's VerifyPinResponse '"
							+ response + "': " + e, 0);
		}
		if (null == verifyPinResponse)
			throw new ParseException(
					"VerifyPinResponse node not found in the Connector's VerifyPinResponse '"
							+ response + "'.", 0);

		XmlElement pinResultNode;
		try {
			pinResultNode = verifyPinResponse.getChild("PinResult");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the PinResult node in the Connector's VerifyPinResponse '"
							+ response + "': " + e, 0);
		}
		if (null == pinResultNode)
			throw new ParseException(
					"PinResult node not found in the Connector's VerifyPinResponse '"
					+ response + "'.", 0);
		// PinResult is mandatory; LeftTries below is optional.
		String pinResult = pinResultNode.getText();

		XmlElement leftTriesNode;
		try {
			leftTriesNode = verifyPinResponse.getChild("LeftTries");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the LeftTries node in the Connector's VerifyPinResponse '" +
							response + "': " + e, 0);
		}
		// A missing LeftTries shows as "<unknown>" in both the log line and any failure message.
		String leftTries = null == leftTriesNode ? "<unknown>" : leftTriesNode.getText();

		Logger.logInfo("PIN verify result \"" + pinResult + "\", " + leftTries + " left tries.");

		// The comparison is exact and case-sensitive; any other result string throws a
		// ParseException carrying the result and the remaining tries.
		if (!"OK".equals(pinResult))
			throw new ParseException("The Connector reported that the PIN verify failed with result \"" +
					pinResult + "\", " + leftTries + " left tries.", 0);
	}

	/** Sends a SOAP request at the given URL,
	 * and parses and returns the SOAP response body.
	 *
	 * <p>In case of a SOAP fault, a ParseException describing
	 * the fault is thrown.
	 */
	private final XmlElement sendSoapRequest(XmlElement message, String url,
			String action, /* index at which the context is inserted into the message */
			int messagePosition, boolean checkStatus) throws IOException,
			ParseException {
		// prepare soap envelope
		XmlElement envelope = new XmlElement("soapenv", "Envelope");
		// All namespace prefixes used by the request builders in this class are declared once on
		// the Envelope, each bound to a fixed service version.
		envelope.setNamespace("soapenv",
				"http://schemas.xmlsoap.org/soap/envelope/");
		envelope.setNamespace("gm-evt",
				"http://ws.gematik.de/conn/EventService/v7.2");
		envelope.setNamespace("gm-comm",
				"http://ws.gematik.de/conn/ConnectorCommon/v5.0");
		envelope.setNamespace("gm-ctx",
				"http://ws.gematik.de/conn/ConnectorContext/v2.0");
		envelope.setNamespace("gm-srv-comm",
				"http://ws.gematik.de/conn/CardServiceCommon/v2.0");
		envelope.setNamespace("gm-crd-srv",
				"http://ws.gematik.de/conn/CardService/v8.1");
		envelope.setNamespace("gm-crt-srv",
				"http://ws.gematik.de/conn/CertificateService/v6.0");
		envelope.setNamespace("gm-sig-srv",
				"http://ws.gematik.de/conn/SignatureService/v7.4");
		envelope.setNamespace("dss", "urn:oasis:names:tc:dss:1.0:core:schema");

		// The Body gets the message only after the Context has been inserted, so the envelope is
		// built in full before it is serialized.
		XmlElement body = new XmlElement("soapenv", "Body");
		envelope.addChild(body);

		// insert the context into the message at the given position
		XmlElement contextNode = new XmlElement("gm-ctx", "Context");
		// This mutates the caller's message; every public method builds a fresh request, because
		// reusing one would add a second Context.
		message.addChild(messagePosition, contextNode);

		// The Context children are always sent in this order: MandantId, ClientSystemId,
		// WorkplaceId, UserId.
		XmlElement mandantIdNode = new XmlElement("gm-comm", "MandantId");
		mandantIdNode.addText(new XmlText(mandantId));
		contextNode.addChild(mandantIdNode);

		XmlElement clientSystemIdNode = new XmlElement("gm-comm", "ClientSystemId");
		clientSystemIdNode.addText(new XmlText(clientSystemId));
		contextNode.addChild(clientSystemIdNode);

		XmlElement workplaceIdNode = new XmlElement("gm-comm", "WorkplaceId");
		workplaceIdNode.addText(new XmlText(workplaceId));
		contextNode.addChild(workplaceIdNode);

		XmlElement userIdNode = new XmlElement("gm-comm", "UserId");
		userIdNode.addText(new XmlText(userId));
		contextNode.addChild(userIdNode);

		body.addChild(message);

		// encode the envelope
		StringBuilder builder = new StringBuilder();
		// A UTF-8 XML declaration with CRLF is prepended, matching the UTF-8 byte encoding of the
		// whole string below.
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

		try {
			// Any serialization failure becomes a ParseException, so encoding problems are
			// reported like malformed responses.
			builder.append(envelope.toXmlString());
		} catch (Exception e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not encode the SOAP envelope for the Connector: " +
							e.getMessage(), 0);
		}

		String xmlRequest = builder.toString();
		byte[] xmlBytes = xmlRequest.getBytes(StandardCharsets.UTF_8);

		// prepare headers
		Map<String, String> headers = new HashMap();

		// The Authorization header value is "Basic " plus the base64 of "username:pin" in UTF-8;
		// for username "u" and pin "1234" the encoded input is "u:1234".
		if (pin != null) {
			Logger.logInfo("Adding PIN auth to a SOAP request to the connector.");
			String userPass = username + ":" + pin;
			headers.put("Authorization", "Basic " + new String(Base64Codec.encode(userPass.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8));
		}

		// Only signDocuments passes a non-null action; the other operations send no SOAPAction
		// header.
		if (null != action) {
			Logger.logInfo("Adding SOAPAction to a SOAP request to the connector: '" + action + "'.");
			headers.put("SOAPAction", action);
		}

		// send request
		Logger.logTrace("Sending a SOAP request to the connector at '" + url
				+ "':\n" + xmlRequest);

		DocumentContent response;
		try {
			// POSTs the UTF-8 bytes as "text/xml; charset=utf-8" using the shared tlsContext and
			// timeouts, with a new ConnectorCertificateChecker for each request.
			response = HttpClient.httpRequest(
					url,
					"POST",
					headers,
					xmlBytes,
					"text/xml; charset=utf-8", // SOAP is 1.1, not 1.2
					true,
					false,
					tlsContext,
					connectTimeout, // lowest TLS version
					readTimeout, // highest TLS version
					new ConnectorCertificateChecker(),
					false);
		} catch (Exception e) {
			// Every transport failure, whatever its type, is rethrown as an IOException naming the
			// URL.
			Logger.logException(e);
			throw new IOException(
					"Could not send a SOAP request to the Connector at '"
							+ url + "': " + e);
		}

		// parse response
		XmlElement responseElement;
		try {
			// The response is parsed with the encoding the HTTP layer reports for it.
			responseElement = XmlParser.parse(response.getContent(), response.getEncoding(), true);
		} catch (Exception e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the SOAP response envelope from the Connector at '"
							+ url + "': " + e, 0);
		}

		XmlElement bodyNode;

		try {
			// A missing Body is reported through the catch block below, which adds the URL to the
			// message.
			bodyNode = responseElement.getChild("Body");
			if (null == bodyNode)
				throw new ParseException(
						"Did not find the body node in the SOAP response envelope from the Connector at '"
								+ url + "'.", 0);

			// is this a SOAP fault?
			XmlElement fault = bodyNode.getChild("Fault");
			// A SOAP fault is checked before anything else in the body, so a fault always yields a
			// ParseException even when other children are present.
			if (fault != null) {
				// try to decode and deliver the SOAP fault
				StringBuilder faultwriter = new StringBuilder();

				Integer soapStatus = null;
				// A faultcode whose text parses as an integer is reported as a status code;
				// otherwise only an error is logged and the message leaves the status out.
				XmlElement faultCode = fault.getChild("faultcode");
				if (null != faultCode) {
					faultwriter.append("faultcode: ");
					faultwriter.append(faultCode.getTextValue());
					
					try {
						soapStatus = Integer.valueOf(faultCode.getTextValue());
					}
					catch(NumberFormatException e) {
						Logger.logError("SOAP fault status code from the Connector is no integer: " + faultCode.getTextValue());
					}
				}
				
				XmlElement faultString = fault.getChild("faultstring");
				if (null != faultString) {
					faultwriter.append(", faultstring: ");
					faultwriter.append(faultString.getTextValue());
				}
				
				// The detail element is appended in its string form, so nested fault data appears
				// verbatim in the message.
				XmlElement faultDetail = fault.getChild("detail");
				if (null != faultDetail) {
					faultwriter.append(", detail: ");
					faultwriter.append(faultDetail);
				}
				
				if (null != soapStatus)
					throw new ParseException("Received a SOAP fault with status code " + soapStatus + " from the " +
							"Connector at '" + url + "': " + faultwriter, 0);
				else
					throw new ParseException("Received a SOAP fault from the Connector at '" + url + "': " + faultwriter, 0);
			}

			// The body must hold exactly one child node; a body with, for example, two response
			// elements is rejected.
			NodeSet responseBodyChildren = bodyNode.getChildNodes();
			if (1 != responseBodyChildren.size())
				throw new ParseException(
						"The SOAP body from the Connector does not contain exactly ony child: "
								+ bodyNode, 0);

			// The status check applies to that single child, but the Body node itself is returned,
			// so callers start their own lookups from the response element name.
			if (checkStatus)
				checkSoapStatus((XmlElement) responseBodyChildren.get(0), bodyNode);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the SOAP response body from the Connector at '"
							+ url + "': " + e, 0);
		}

		// return the response
		return bodyNode;
	}

	/**
	 * Reads Status/Result from the given response: "Warning" is only logged and "ERROR" throws.
	 * Any other result passes silently. Both comparisons are exact and case-sensitive.
	 * enclosingNode is used only in error messages.
	 */
	private static void checkSoapStatus(XmlElement response, XmlElement enclosingNode)
			throws ParseException {
		XmlElement statusNode;
		try {
			statusNode = response.getChild("Status");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the Status node in the Connector's response '"
							+ enclosingNode + "': " + e, 0);
		}
		// Status and its Result child are mandatory; the Error text is optional and only appears
		// in messages.
		if (null == statusNode)
			throw new ParseException(
					"Status node not found in the Connector's response '"
							+ enclosingNode + "'.", 0);

		XmlElement errorNode;
		try {
			errorNode = statusNode.getChild("Error");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the Error node in the Connector's response '"
							+ enclosingNode + "': " + e, 0);
		}
		// A missing Error node leaves the text null, which shows as "null" in the messages.
		String error = null == errorNode ? null : errorNode.getText();

		XmlElement resultNode;
		try {
			resultNode = statusNode.getChild("Result");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the Result node in the Connector's response '"
							+ enclosingNode + "': " + e, 0);
		}
		if (null == resultNode)
			throw new ParseException(
					"Result node not found in the Connector's response '"
							+ enclosingNode + "'.", 0);

		String result = resultNode.getText();

		// A warning does not stop processing; control falls through to the ERROR check, which
		// cannot match at the same time.
		if ("Warning".equals(result)) {
			Logger.logWarning("The connector's response status is \""
					+ result + "\" with an error text \"" + error + "\".");
		}

		if ("ERROR".equals(result))
			throw new ParseException("The connector's response status is \""
					+ result + "\" with an error text \"" + error + "\".", 0);
	}

	/**
	 * Reads connector.sds over HTTPS and stores the TLS endpoint location of each known service.
	 * Product data is optional and only logged, while the TLS flags and service list are
	 * mandatory. It is called only from the constructor, after the credentials and tlsContext are
	 * set.
	 */
	private void loadServiceDirectory() throws IOException, ParseException {
		// The directory URL is the base URL, which already ends with "/", plus "connector.sds".
		String discoveryUrl = baseUrl + "connector.sds";

		// Add sds headers
		Map<String, String> headers = new HashMap();
		// The same basic-auth header as in sendSoapRequest is built here, because the directory
		// read does not go through that method.
		if (pin != null) {
			Logger.logInfo("Adding PIN auth to the SOAP request to read the connector's service directory.");
			String userPass = username + ":" + pin;
			headers.put("Authorization", "Basic " + new String(Base64Codec.encode(userPass.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8));
		}

		// load the directory
		DocumentContent res;
		try {
			// A GET with no body and no content type, using the same tlsContext, timeouts and
			// certificate checker, so pinning already applies to this first connection.
			res = HttpClient.httpRequest(discoveryUrl, "GET", headers, null, null, true, false, tlsContext, connectTimeout, readTimeout, new ConnectorCertificateChecker(), false);
		} catch (Exception e) {
			Logger.logException(e);
			throw new IOException(
					"Could not read the connector's service directory at '"
							+ discoveryUrl + "': " + e);
		}

		// parse the directory
		XmlElement serviceDirectoryDocument;
		try {
			serviceDirectoryDocument = XmlParser.parse(res.getContent(), res
					.getEncoding(), true);
		} catch (Exception e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the connector's service directory from '"
							+ discoveryUrl + "': " + e, 0);
		}
		
		XmlElement productInformationNode;
		try {
			// ProductInformation may be absent, in which case only a warning is logged. Once it is
			// present, every node read below is mandatory and a missing one throws.
			productInformationNode = serviceDirectoryDocument.getChild("ProductInformation");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the ProductInformation node in the Connector service directory from '"
					+ discoveryUrl + "': " + e, 0);
		}
			
		if (null == productInformationNode)
			Logger.logWarning("ProductInformation node not found in the Connector Service Directory");
		else {
			XmlElement productTypeInformationNode;
			try {
				productTypeInformationNode = productInformationNode.getChild("ProductTypeInformation");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException("Could not parse the ProductTypeInformation node in the Connector service directory from '"
						+ discoveryUrl + "': " + e, 0);
			}
			if (null == productTypeInformationNode)
				throw new ParseException("ProductTypeInformation node not found in the Connector Service Directory", 0);

			XmlElement productTypeNode;
			try {
				productTypeNode = productTypeInformationNode.getChild("ProductType");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException("Could not parse the ProductType node in the Connector service directory from '"
						+ discoveryUrl + "': " + e, 0);
			}
			if (null == productTypeNode)
				throw new ParseException("ProductType node not found in the Connector Service Directory", 0);
			// The product values read in this block are only used for the log line at its end.
			String productType = productTypeNode.getText();

			XmlElement productTypeVersionNode;
			try {
				productTypeVersionNode = productTypeInformationNode.getChild("ProductTypeVersion");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException("Could not parse the ProductTypeVersion node in the Connector service directory from '"
						+ discoveryUrl + "': " + e, 0);
			}
			if (null == productTypeVersionNode)
				throw new ParseException("ProductTypeVersion node not found in the Connector Service Directory", 0);
			String productTypeVersion = productTypeVersionNode.getText();
			
			XmlElement productIdentificationNode;
			try {
				productIdentificationNode = productInformationNode.getChild("ProductIdentification");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException("Could not parse the ProductIdentification node in the Connector service directory from '"
						+ discoveryUrl + "': " + e, 0);
			}
			if (null == productIdentificationNode)
				throw new ParseException("ProductIdentification node not found in the Connector Service Directory", 0);

			XmlElement productVendorIdNode;
			try {
				productVendorIdNode = productIdentificationNode.getChild("ProductVendorID");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException("Could not parse the ProductVendorID node in the Connector service directory from '"
						+ discoveryUrl + "': " + e, 0);
			}
			if (null == productVendorIdNode)
				throw new ParseException("ProductVendorID node not found in the Connector Service Directory", 0);
			String productVendorId = productVendorIdNode.getText();

			XmlElement productCodeNode;
			try {
				productCodeNode = productIdentificationNode.getChild("ProductCode");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException("Could not parse the ProductCode node in the Connector service directory from '"
						+ discoveryUrl + "': " + e, 0);
			}
			if (null == productCodeNode)
				throw new ParseException("ProductCode node not found in the Connector Service Directory", 0);
			String productCode = productCodeNode.getText();

			XmlElement productVersionNode;
			try {
				productVersionNode = productIdentificationNode.getChild("ProductVersion");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException("Could not parse the ProductVersion node in the Connector service directory from '"
						+ discoveryUrl + "': " + e, 0);
			}
			// Like ProductVersion, the Local element below is needed only to reach HWVersion and
			// FWVersion.
			if (null == productVersionNode)
				throw new ParseException("ProductVersion node not found in the Connector Service Directory", 0);

			XmlElement productLocalVersionNode;
			try {
				productLocalVersionNode = productVersionNode.getChild("Local");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException("Could not parse the ProductVersion Local node in the Connector service directory from '"
						+ discoveryUrl + "': " + e, 0);
			}
			if (null == productLocalVersionNode)
				throw new ParseException("ProductVersion Local node not found in the Connector Service Directory", 0);

			XmlElement hwVersionNode;
			try {
				hwVersionNode = productLocalVersionNode.getChild("HWVersion");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException("Could not parse the ProductVersion Local HWVersion node in the Connector service directory from '"
						+ discoveryUrl + "': " + e, 0);
			}
			if (null == hwVersionNode)
				throw new ParseException("ProductVersion Local HWVersion node not found in the Connector Service Directory", 0);
			String hwVersion = hwVersionNode.getText();

			XmlElement fwVersionNode;
			try {
				fwVersionNode = productLocalVersionNode.getChild("FWVersion");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException("Could not parse the ProductVersion Local FWVersion node in the Connector service directory from '"
						+ discoveryUrl + "': " + e, 0);
			}
			if (null == fwVersionNode)
				throw new ParseException("ProductVersion Local FWVersion node not found in the Connector Service Directory", 0);
			String fwVersion = fwVersionNode.getText();
			
			XmlElement productMiscellaneousNode;
			try {
				productMiscellaneousNode = productInformationNode.getChild("ProductMiscellaneous");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException("Could not parse the ProductMiscellaneous node in the Connector service directory from '"
						+ discoveryUrl + "': " + e, 0);
			}
			if (null == productMiscellaneousNode)
				throw new ParseException("ProductMiscellaneous node not found in the Connector Service Directory", 0);

			XmlElement productVendorNameNode;
			try {
				productVendorNameNode = productMiscellaneousNode.getChild("ProductVendorName");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException("Could not parse the ProductVendorName node in the Connector service directory from '"
						+ discoveryUrl + "': " + e, 0);
			}
			if (null == productVendorNameNode)
				throw new ParseException("ProductVendorName node not found in the Connector Service Directory", 0);
			String productVendorName = productVendorNameNode.getText();

			XmlElement productNameNode;
			try {
				productNameNode = productMiscellaneousNode.getChild("ProductName");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException("Could not parse the ProductName node in the Connector service directory from '"
						+ discoveryUrl + "': " + e, 0);
			}
			if (null == productNameNode)
				throw new ParseException("ProductName node not found in the Connector Service Directory", 0);
			String productName = productNameNode.getText();
			
			// This summary is the only use of the product values; nothing in the client depends on
			// them.
			Logger.logInfo("Connected to a Connector of type \"" + productType + "\", version " + productTypeVersion +
					", vendor ID \"" + productVendorId +
					"\", code \"" + productCode +
					"\", HWVersion " + hwVersion +
					", FWVersion " + fwVersion +
					", name \"" + productName +
					"\", vendor \"" + productVendorName +
					"\"." );
		}
		
		// TLSMandatory and ClientAutMandatory must both be present, but their values are only
		// logged and change nothing in this class.
		XmlElement tlsMandatoryNode;
		try {
			tlsMandatoryNode = serviceDirectoryDocument.getChild("TLSMandatory");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the TLSMandatory node in the Connector service directory from '"
					+ discoveryUrl + "': " + e, 0);
		}
		if (null == tlsMandatoryNode)
			throw new ParseException("TLSMandatory node not found in the Connector Service Directory", 0);
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other text,
		// including an empty one, reads as false.
		boolean tlsMandatory = Boolean.parseBoolean(tlsMandatoryNode.getText());
		
		XmlElement clientAuthMandatoryNode;
		try {
			clientAuthMandatoryNode = serviceDirectoryDocument.getChild("ClientAutMandatory");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the ClientAutMandatory node in the Connector service directory from '"
					+ discoveryUrl + "': " + e, 0);
		}
		if (null == clientAuthMandatoryNode)
			throw new ParseException("ClientAutMandatory node not found in the Connector Service Directory", 0);
		boolean clientAuthMandatory = Boolean.parseBoolean(clientAuthMandatoryNode.getText());

		Logger.logInfo("Connector TLSMandatory=" + tlsMandatory +
				", ClientAutMandatory=" + clientAuthMandatory + ".");
		
		XmlElement serviceInformationNode;
		try {
			serviceInformationNode = serviceDirectoryDocument.getChild("ServiceInformation");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException(
					"Could not parse the ServiceInformation node in the Connector service directory from '"
							+ discoveryUrl + "': " + e, 0);
		}
		if (null == serviceInformationNode)
			throw new ParseException("ServiceInformation node not found in the Connector Service Directory", 0);

		// A null from getChildrenNamed means no services are listed, which is fatal.
		XmlElement[] services = serviceInformationNode.getChildrenNamed("Service");
		if (null == services)
			throw new ParseException(
					"No Service node found in the Connector Service Directory", 0);

		// Every Service needs a Name attribute, and every one of its Versions needs a Version
		// attribute and an EndpointTLS with a Location; a gap anywhere aborts the whole directory
		// read.
		for (XmlElement service : services) {
			PrefixedName nameAttr = service.getAttributeNode("Name");
			if (null == nameAttr)
				throw new ParseException(
						"No service name found in a Service node in the Connector Service Directory", 0);

			String serviceName = nameAttr.getValue(false);

			XmlElement versionsNode;
			try {
				versionsNode = service.getChild("Versions");
			} catch (ParseException e) {
				Logger.logException(e);
				throw new ParseException(
						"Could not parse the Versions node of the service \""
								+ serviceName
								+ "\" in the Connector service directory from '"
								+ discoveryUrl + "': " + e, 0);
			}
			if (null == versionsNode)
				throw new ParseException("Versions node not found in the service \""
						+ serviceName + "\" in the Connector Service Directory", 0);

			XmlElement[] versions = versionsNode.getChildrenNamed("Version");
			if (null == versions)
				throw new ParseException(
						"No Version found in the Versions node of the service \""
								+ serviceName
								+ "\" in the Connector Service Directory", 0);

			// Declared per Service node, so the best-version tracking restarts for each Service
			// element.
			String bestSigGVersion = null;
			for (XmlElement version : versions) {
				PrefixedName versionAttr = version.getAttributeNode("Version");
				if (null == versionAttr)
					throw new ParseException(
							"No version found of the service \""
									+ serviceName
									+ "\",Service node in the Connector Service Directory", 0);

				String versionStr = versionAttr.getValue(false);

				XmlElement endpointNode;
				try {
					endpointNode = version.getChild("EndpointTLS");
				} catch (ParseException e) {
					Logger.logException(e);
					throw new ParseException(
							"Could not parse the EndpointTLS node of the service \""
									+ serviceName
									+ "\", version "
									+ versionStr
									+ " in the Connector Service Directory: "
									+ e.getMessage(), 0);
				}
				if (null == endpointNode)
					throw new ParseException(
							"EndpointTLS node not found of the service \""
									+ serviceName + "\", version " + versionStr
									+ " in the Connector Service Directory", 0);

				PrefixedName locationAttr = endpointNode
						.getAttributeNode("Location");
				if (null == locationAttr)
					throw new ParseException(
							"No EndpointTLS location found of the service \""
									+ serviceName + "\", version " + versionStr
									+ " in the Connector Service Directory", 0);

				String location = locationAttr.getValue(false);

				Logger.logInfo("Connector offers service \"" + serviceName
						+ "\" in version " + versionStr
						+ " at the TLS endpoint " + location);

				// For the four services that have no version filter, each listed version
				// overwrites the previous one, so the last version in document order wins.
				if ("EventService".equals(serviceName))
					eventServiceUrl = location;

				if ("CertificateService".equals(serviceName))
					certificateServiceUrl = location;

				if ("CardService".equals(serviceName))
					cardServiceUrl = location;

				if ("AuthSignatureService".equals(serviceName)) {
					authSignatureServiceUrl = location;
				}

				if ("SignatureService".equals(serviceName)) {
					// Only versions that start with "7.4." are considered; for example "7.5.0", or
					// "7.4" without a trailing dot, is skipped with a warning.
					if (!versionStr.startsWith("7.4."))
						Logger.logWarning("SignatureService TLS endpoint '"
								+ location
								+ "' ignored since its version is not 7.4.x.");
					else {
						// the latest version, please!
						if (null == bestSigGVersion || bestSigGVersion.compareTo(versionStr) < 0) {
							signatureServiceUrl = location;
							bestSigGVersion = versionStr;
						}
					}
				}
			}
		}

		// These four endpoints are mandatory and the constructor fails without them; the signature
		// endpoint below is only logged when absent.
		if (null == eventServiceUrl)
			throw new ParseException(
					"No EventService TLS endpoint found in the Connector Service Directory from '"
							+ discoveryUrl + "'.", 0);
		if (null == certificateServiceUrl)
			throw new ParseException(
					"No CertificateService TLS endpoint found in the Connector Service Directory from '"
							+ discoveryUrl + "'.", 0);
		if (null == cardServiceUrl)
			throw new ParseException(
					"No CardService TLS endpoint found in the Connector Service Directory from '"
							+ discoveryUrl + "'.", 0);
		if (null == authSignatureServiceUrl)
			throw new ParseException(
					"No AuthSignatureService TLS endpoint found in the Connector Service Directory from '"
							+ discoveryUrl + "'.", 0);

		// A missing signature endpoint is logged at error level but does not fail construction;
		// signDocuments and getNextJobNumber report it when they are called.
		if (null == signatureServiceUrl)
			Logger.logError("No SignatureService TLS endpoint found in the Connector Service Directory from '"
					+ discoveryUrl + "'.");
		else
			Logger.logInfo("SignatureService TLS endpoint '"
					+ signatureServiceUrl + "' selected.");
	}

	/**
	 * Checks that the connector presents a TLS certificate and, if one is
	 * configured, that it is the allowed one.
	 */
	class ConnectorCertificateChecker implements CookieWriter {
		/**
		 * HttpClient is handed this object for every connector request; the method receives the
		 * peer certificate chain and reports a rejected connection by throwing an IOException.
		 */
		@Override
		public void writeCookies(X509Cert[] peerCerts, String httpPathAndQuery)
		throws IOException {
			// A connection that presents no certificate is rejected whether or not a certificate
			// is configured.
			if (null == peerCerts || peerCerts.length < 1)
				throw new IOException("Did not receive the Connector's TLS certificate.");

			// Only peerCerts[0] is compared, by its full DER encoding; with no configured
			// certificate the check ends here and the connection is accepted.
			if (null != allowedTlsCertificate &&
				!Arrays.equals(allowedTlsCertificate, peerCerts[0].getEncoded())) {
				// The configured certificate is parsed only to log it; if it cannot be parsed, the
				// thrown IOException says so instead of reporting the mismatch.
				try {
					Logger.logError("Allowed TLS certificate of the connector: " + new X509Cert(allowedTlsCertificate));
				}
				catch(ParseException e) {
					throw new IOException("Could not parse the configured allowed TLS certificate of the connector: " + e.getMessage());
				}
				Logger.logError("Received, different TLS certificate of the connector: " + peerCerts[0]);
				throw new IOException("The Connector did not authenticate using the expected TLS certificate.");
			}
		}
	} /* class ConnectorCertificateChecker */
	
} /* public class ConnectorClient */
