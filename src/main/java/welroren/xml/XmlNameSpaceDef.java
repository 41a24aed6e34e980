/*
 * Pairs an XML namespace prefix with its URI as a small serializable value. It also collects
 * constant prefixes and namespace URIs for XML Schema, XML Signature and Encryption, XAdES, DSS,
 * SOAP, SAML 2.0 and several web service APIs. The constants are independent strings that nothing
 * in the class links together. Callers pair them themselves, for example new
 * XmlNameSpaceDef(XmlDsigDefaultNameSpaceName, NS_DSIG).
 */
package welroren.xml;

import java.io.Serializable;

public class XmlNameSpaceDef implements Serializable
{
	/**
	 * Serializable
	 */
	private static final long serialVersionUID = 20190319001L;
	
	/**
	 * Prefix strings only; unlike the _URL and _PREFIX pairs further down, their names do not
	 * follow the NS_ scheme.
	 */
	public static final String XmlSchemaDefaultNameSpaceName="xsd";
	public static final String XmlSchemaInstanceDefaultNameSpaceName="xsi";
	public static final String XmlDsigDefaultNameSpaceName="dsig";
	public static final String XAdESDefaultNameSpace="xades";
	public static final String ECDSADefaultNameSpace="ecdsa";
	public static final String XPathFilter2DefaultNameSpace="dsig-xpath";
	
	public static final String NS_XML_SCHEMA 						= "http://www.w3.org/2001/XMLSchema";
	public static final String NS_XML_SCHEMA_INSTANCE 				= "http://www.w3.org/2001/XMLSchema-instance";
	public static final String NS_DSIG 								= "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * NS_ENCRYPTION has no prefix constant in this class.
	 */
	public static final String NS_ENCRYPTION 						= "http://www.w3.org/2001/04/xmlenc#";
	public static final String NS_XADES 							= "http://uri.etsi.org/01903/v1.3.2#";
	public static final String NS_ECDSA 							= "http://www.w3.org/2001/04/xmldsig-more#";
	/**
	 * From here on, constants come in _URL and _PREFIX pairs where both exist; NS_EID and the
	 * three SAML constants have a URI only.
	 */
	public static final String NS_DSS_URL							= "urn:oasis:names:tc:dss:1.0:core:schema";
	public static final String NS_DSS_PREFIX						= "dss";
	public static final String NS_XPATH_FILTER2 					= "http://www.w3.org/2002/06/xmldsig-filter2";
	
	public static final String NS_SOAP_ENVELOPE_URL 				= "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String NS_SOAP_ENVELOPE_PREFIX 				= "soapenv";
	
	/**
	 * Each connector URI ends in a version segment, so targeting another service version means
	 * changing the URI constant, while the prefix can stay the same.
	 */
	public static final String NS_GEMATIK_CONNECTOR_COMMON_URL 				= "http://ws.gematik.de/conn/ConnectorCommon/v5.0";
	public static final String NS_GEMATIK_CONNECTOR_COMMON_PREFIX 			= "gm-comm";
	
	public static final String NS_GEMATIK_CONNECTOR_CONTEXT_URL 				= "http://ws.gematik.de/conn/ConnectorContext/v2.0";
	public static final String NS_GEMATIK_CONNECTOR_CONTEXT_PREFIX 				= "gm-ctx";
	
	public static final String NS_GEMATIK_CONNECTOR_CARD_SERVICE_COMMON_URL 	= "http://ws.gematik.de/conn/CardServiceCommon/v2.0";
	public static final String NS_GEMATIK_CONNECTOR_CARD_SERVICE_COMMON_PREFIX	= "gm-srv-comm";
	
	public static final String NS_GEMATIK_CONNECTOR_CARD_SERVICE_URL 			= "http://ws.gematik.de/conn/CardService/v8.1";
	public static final String NS_GEMATIK_CONNECTOR_CARD_SERVICE_PREFIX			= "gm-crd-srv";
	
	public static final String NS_GEMATIK_CONNECTOR_CERTIFICATE_SERVICE_URL 	= "http://ws.gematik.de/conn/CertificateService/v6.0";
	public static final String NS_GEMATIK_CONNECTOR_CERTIFICATE_SERVICE_PREFIX	= "gm-crt-srv";
	
	public static final String NS_GEMATIK_CONNECTOR_EVENT_SERVICE_URL 			= "http://ws.gematik.de/conn/EventService/v7.2";
	public static final String NS_GEMATIK_CONNECTOR_EVENT_SERVICE_PREFIX		= "gm-evt";
	
	public static final String NS_GEMATIK_CONNECTOR_SIGNATURE_SERVICE_URL 		= "http://ws.gematik.de/conn/SignatureService/v7.4";
	public static final String NS_GEMATIK_CONNECTOR_SIGNATURE_SERVICE_PREFIX	= "gm-sig-srv";
	
	public static final String NS_SIGN_ME_URL 						= "https://www.sign-me.de/api/v2";
	public static final String NS_SIGN_ME_PREFIX 					= "signme";
	
	/**
	 * The types namespace extends the API URI with a types path and has its own prefix, so
	 * documents can bind both at once.
	 */
	public static final String NS_SIGN_ME_TYPES_URL 				= "https://www.sign-me.de/api/v2/types";
	public static final String NS_SIGN_ME_TYPES_PREFIX 				= "signme-types";
	
	public static final String NS_EID 								= "http://bsi.bund.de/eID/";
	
	public static final String NS_SAML2_METADATA					= "urn:oasis:names:tc:SAML:2.0:metadata";
	public static final String NS_SAML2_PROTOCOL					= "urn:oasis:names:tc:SAML:2.0:protocol";
	public static final String NS_SAML2_ASSERTION					= "urn:oasis:names:tc:SAML:2.0:assertion";
	

	private String prefix;
	private String uri;
	
	
	/**
	 * Stores both arguments as given, without any check; null values are kept as they are.
	 */
	public XmlNameSpaceDef(String prefix, String uri)
	{
		this.prefix=prefix;
		this.uri=uri;
	}
	
	/**
	 * Leaves prefix and uri null until setPrefix and setUri are called.
	 */
	public XmlNameSpaceDef()
	{
		
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
	
	
	
}
