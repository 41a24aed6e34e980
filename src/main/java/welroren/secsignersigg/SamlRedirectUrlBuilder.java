/*
 * Turns an AuthnRequestBuilder into a SAML HTTP-Redirect URL. The request is serialized with an
 * XML declaration, raw-deflated, Base64-encoded and URL-encoded, then sent as the SAMLRequest
 * query parameter with an optional RelayState. When a KeyFilter is given, SamlUrlSigner builds the
 * query. Only after the URL is built is the request ID recorded through
 * SamlIdentityBroker.storeSentRequest. createAuthnRequest prepares a builder from the identity
 * provider settings.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import welroren.mobile.bo.SamlIdentityProv;

/**
 * This class provides methods for building SAML AuthnRequest redirect URLs.
 * 
 */
public class SamlRedirectUrlBuilder
{
  /**
   * The Deflater is created with nowrap set to true, which gives raw DEFLATE data without the zlib
   * header and checksum, as the redirect binding expects.
   */
  private static String deflateAndEncode( String xmlString ) throws IOException
  {
    // Deflate the XML string.
    Deflater deflater = new Deflater( Deflater.DEFAULT_COMPRESSION, true );
    ByteArrayOutputStream deflatedArrayOutputStream = new ByteArrayOutputStream();
    DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream( deflatedArrayOutputStream,
                                                                          deflater );
    deflaterOutputStream.write( xmlString.getBytes( StandardCharsets.UTF_8 ) );
    // close finishes the deflater and flushes the remaining output; reading the byte array before
    // this would give truncated data.
    deflaterOutputStream.close();

    // Encode the deflated byte array to Base64.
    String deflatedAndEncodedString = Base64Codec.encode(deflatedArrayOutputStream
            .toByteArray());
    // URL-encoding is needed because Base64 output can contain '+', '/' and '=', which have
    // meanings in a query string.
    deflatedAndEncodedString = StringUtil.urlEncodeUtf8(deflatedAndEncodedString);
    return deflatedAndEncodedString;
  }

  private static String buildRedirectUrl(String samlRequest, String relayState,
          String ssoBaseUrl, KeyFilter filter) throws SamlException {
    String samlRequestUrl;

    // On the signing path the RelayState is URL-encoded before it is passed to SamlUrlSigner,
    // matching the unsigned path below.
    if(filter!=null) {
      samlRequestUrl = SamlUrlSigner.signSamlUrl(samlRequest, null, 
                      relayState==null ? null : StringUtil.urlEncodeUtf8(relayState), filter);
    }
    else {
      samlRequestUrl = "SAMLRequest=" + samlRequest;

      if ((relayState != null)) {
        samlRequestUrl += "&RelayState=" + StringUtil.urlEncodeUtf8(relayState);
      }
    }
    // A '?' is always appended, so the base URL must not already contain a query string.
    return ssoBaseUrl + "?" + samlRequestUrl;
  }

  /**
   * The destination argument is only the base of the URL; it is not set on the builder. orgId,
   * providerName and sanitize only reach storeSentRequest, which runs after building and encoding
   * succeed, so a failure there records nothing.
   */
  public static String buildAuthnRedirectUrl(AuthnRequestBuilder authnRequestBuilder, String relayState, Long orgId, String destination, String providerName, boolean sanitize, KeyFilter filter) throws IOException, SamlException {
    XmlElement authnRequestXML = authnRequestBuilder.build();
    
    String authnRequestString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + authnRequestXML.toString();
    Logger.trace("Generated SAML Request: " + authnRequestString);
    
    String encodedAuthnRequestString = deflateAndEncode(authnRequestString);
    String authnRequestUrl = buildRedirectUrl(encodedAuthnRequestString, relayState, destination, filter);
    Logger.trace("Generated SAML Redirect URL: " + authnRequestUrl);

    SamlIdentityBroker.storeSentRequest(authnRequestBuilder.getRequestId(), providerName, orgId, sanitize);
    
    return authnRequestUrl;
  }

  /**
   * The issuer is the organisation's base URL. An assertion consumer URL is set only when the
   * provider forces authentication; otherwise it stays null and build leaves that attribute out.
   */
  public static AuthnRequestBuilder createAuthnRequest(SamlIdentityProv samlIdentityProvider, Long orgId) {
    String acsUrl = null;
    if (samlIdentityProvider.isForceAuthn()) {
      acsUrl = SamlIdentityBroker.getAssertionConsumerUrl(orgId, samlIdentityProvider.getName());
    }
    AuthnRequestBuilder authnRequestBuilder = new AuthnRequestBuilder(OrgConfigDao.getBaseUrl(orgId))
            .setNameIdFormat(samlIdentityProvider.getNameIdPolicy())
            .setIsPassive(samlIdentityProvider.getIsPassive())
            .setForceAuthn(samlIdentityProvider.isForceAuthn())
            .setAssertionConsumerUrl(acsUrl);
    return authnRequestBuilder;
  }
}
