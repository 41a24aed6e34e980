/*
 * Keeps parsed identity provider metadata per metadata URL for the whole process. getMetadata
 * reads the map without locking and returns an entry that has not expired; otherwise it falls back
 * to loadMetadata, which runs under the class lock, drops expired entries, downloads and parses
 * fresh metadata, and stores it. Metadata without validUntil stays cached until a caller passes
 * forceClean.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class SamlMetadataCache {
  /**
   * Keys are the metadata URLs exactly as the callers pass them, so differently written forms of
   * one URL are cached separately.
   */
  private static Map<String, SamlIdpMetadata> metadataCache = new HashMap<String, SamlIdpMetadata>();

  public static SamlIdpMetadata getMetadata(String metadataUrl) throws IOException, SecSignerException, ParseException, VerificationException {
    SamlIdpMetadata result = metadataCache.get(metadataUrl);

    if (result != null) {
      if (result.isNotExpired()) {
        Logger.trace("SAML Metadata found in cache for " + metadataUrl);
        return result;
      }
    }

    // Calls without forceClean, so an unexpired entry stored by another thread in the meantime is
    // reused instead of downloaded again.
    return loadMetadata(metadataUrl, false);
  }

  /**
   * An expired entry is removed before downloading, but with forceClean the old entry stays in the
   * map until put replaces it, so a failed download leaves it in place.
   */
  public static synchronized SamlIdpMetadata loadMetadata(String metadataUrl, boolean forceClean) throws IOException, SecSignerException, ParseException, VerificationException {
    SamlIdpMetadata result = metadataCache.get(metadataUrl);

    if (result != null) {
      Logger.trace("SAML Metadata found in cache for " + metadataUrl);
      if (!result.isNotExpired()) {
        Logger.trace("SAML Metadata has expired -> removing cached version");
        result = null;
        metadataCache.remove(metadataUrl);
      } else if (forceClean) {
        Logger.trace("A fresh copy of the SAML Metadata was requested -> removing cached version");
        result = null;
      }
    }

    if (result == null) {
      Logger.trace("Downloading SAML Metadata from " + metadataUrl);
      result = downloadMetadata(metadataUrl);
      metadataCache.put(metadataUrl, result);
      Logger.trace("Successfully downloaded SAML Metadata from " + metadataUrl + " with " + result.getSigningCerts().size() + " Signing Certs and " + result.getEncryptionCerts().size() + " Encryption Certs for Single-Sign-On-Server " + result.getSingleSignOnUrl());
    }

    return result;
  }

  private static SamlIdpMetadata downloadMetadata(String metadataUrl) throws IOException, SecSignerException, ParseException, VerificationException {
    RequestContext context = RequestContext.getInstance();

    // the HTTP clients take the proxy of the server from its proxy settings
    DocumentContent content = HttpClient.httpRequest(
        metadataUrl, //URL
        "GET", null, null, null,
        true, // read the content
        context.getSettings().isUseJdkUrlConnection(), //Use JDK Url Connection
        context.getTlsSessionCache(),
        context.getMinVersion(), context.getMaxVersion(), null, false
    );

    // The body is decoded as UTF-8 whatever encoding the XML declaration names.
    String metadataXml = new String(content.getContent(), StandardCharsets.UTF_8);

    // Passes no trusted certificates, so unsigned metadata is accepted and signed metadata only
    // has to verify.
    return new SamlIdpMetadata(metadataXml, null);
  }
}
