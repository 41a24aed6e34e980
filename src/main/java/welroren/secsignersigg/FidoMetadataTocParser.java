/*
 * Turns a metadata TOC JWT into its verified claims. The header's alg must be ES256 or RS256. Its
 * x5c certificates are chained to one of two built-in root certificates, chosen by the conformance
 * flag, and each certificate must be signed by the next. The JWT signature is then checked with
 * the first certificate's key over a SHA-256 hash of the signed content. In conformance mode every
 * certificate in the chain, the root included, must also pass a CRL check. Any failure throws.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FidoMetadataTocParser {

  /**
   * Keyed by distribution point URL and never evicted, so a CRL fetched once is reused for the
   * life of the class.
   */
  private static Map<String, byte[]> crlCache = new HashMap<>();

  /**
   * Parses and verifies the JWT
   */
  public static JsonObject parseAndVerify(byte[] tocBytes, boolean isConformanceTest) throws ParseException, IOException, VerificationException, JsonException {
    Logger.logTrace("Parsing and verifying FIDO Meta Data TOC");
    JwtParser tocJwt = new JwtParser(new String(tocBytes));
    String alg = tocJwt.getHeader().getString("alg");
    // Compared case-insensitively, so "es256" is accepted too; any other value throws before any
    // certificate is parsed.
    if (!alg.equalsIgnoreCase("ES256") && !alg.equalsIgnoreCase("RS256")) {
      throw new IllegalArgumentException("FIDO Meta Data TOC JWT has alg " + alg + " but we expected ES256 or RS256");
    }

    List<String> certList = tocJwt.getHeader().getArray("x5c").toStringList();
    // For example, an x5c with two certificates gives an array of three: those two at index 0 and
    // 1 and the built-in root at index 2.
    X509Cert[] certs = new X509Cert[certList.size() + 1]; //+1 for the trusted root cert
    int i = 0;
    while (i < certList.size()) {
      certs[i] = new X509Cert(Base64Codec.decode(certList.get(i)));
      i++;
    }

    DocumentContent[] rootCerts;
    // Only the first certificate of the parsed PEM text is used below.
    if (isConformanceTest) {
      rootCerts = PemUtils.parsePemString("-----BEGIN CERTIFICATE-----\nMIICaDCCAe6gAwIBAgIPBCqih0DiJLW7+UHXx/o1MAoGCCqGSM49BAMDMGcxCzAJ\nBgNVBAYTAlVTMRYwFAYDVQQKDA1GSURPIEFsbGlhbmNlMScwJQYDVQQLDB5GQUtF\nIE1ldGFkYXRhIDMgQkxPQiBST09UIEZBS0UxFzAVBgNVBAMMDkZBS0UgUm9vdCBG\nQUtFMB4XDTE3MDIwMTAwMDAwMFoXDTQ1MDEzMTIzNTk1OVowZzELMAkGA1UEBhMC\nVVMxFjAUBgNVBAoMDUZJRE8gQWxsaWFuY2UxJzAlBgNVBAsMHkZBS0UgTWV0YWRh\ndGEgMyBCTE9CIFJPT1QgRkFLRTEXMBUGA1UEAwwORkFLRSBSb290IEZBS0UwdjAQ\nBgcqhkjOPQIBBgUrgQQAIgNiAASKYiz3YltC6+lmxhPKwA1WFZlIqnX8yL5RybSL\nTKFAPEQeTD9O6mOz+tg8wcSdnVxHzwnXiQKJwhrav70rKc2ierQi/4QUrdsPes8T\nEirZOkCVJurpDFbXZOgs++pa4XmjYDBeMAsGA1UdDwQEAwIBBjAPBgNVHRMBAf8E\nBTADAQH/MB0GA1UdDgQWBBQGcfeCs0Y8D+lh6U5B2xSrR74eHTAfBgNVHSMEGDAW\ngBQGcfeCs0Y8D+lh6U5B2xSrR74eHTAKBggqhkjOPQQDAwNoADBlAjEA/xFsgri0\nxubSa3y3v5ormpPqCwfqn9s0MLBAtzCIgxQ/zkzPKctkiwoPtDzI51KnAjAmeMyg\nX2S5Ht8+e+EQnezLJBJXtnkRWY+Zt491wgt/AwSs5PHHMv5QgjELOuMxQBc=\n-----END CERTIFICATE-----");
    } else {
      rootCerts = PemUtils.parsePemString("-----BEGIN CERTIFICATE-----\nMIIDXzCCAkegAwIBAgILBAAAAAABIVhTCKIwDQYJKoZIhvcNAQELBQAwTDEgMB4G\nA1UECxMXR2xvYmFsU2lnbiBSb290IENBIC0gUjMxEzARBgNVBAoTCkdsb2JhbFNp\nZ24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMDkwMzE4MTAwMDAwWhcNMjkwMzE4\nMTAwMDAwWjBMMSAwHgYDVQQLExdHbG9iYWxTaWduIFJvb3QgQ0EgLSBSMzETMBEG\nA1UEChMKR2xvYmFsU2lnbjETMBEGA1UEAxMKR2xvYmFsU2lnbjCCASIwDQYJKoZI\nhvcNAQEBBQADggEPADCCAQoCggEBAMwldpB5BngiFvXAg7aEyiie/QV2EcWtiHL8\nRgJDx7KKnQRfJMsuS+FggkbhUqsMgUdwbN1k0ev1LKMPgj0MK66X17YUhhB5uzsT\ngHeMCOFJ0mpiLx9e+pZo34knlTifBtc+ycsmWQ1z3rDI6SYOgxXG71uL0gRgykmm\nKPZpO/bLyCiR5Z2KYVc3rHQU3HTgOu5yLy6c+9C7v/U9AOEGM+iCK65TpjoWc4zd\nQQ4gOsC0p6Hpsk+QLjJg6VfLuQSSaGjlOCZgdbKfd/+RFO+uIEn8rUAVSNECMWEZ\nXriX7613t2Saer9fwRPvm2L7DWzgVGkWqQPabumDk3F2xmmFghcCAwEAAaNCMEAw\nDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFI/wS3+o\nLkUkrk1Q+mOai97i3Ru8MA0GCSqGSIb3DQEBCwUAA4IBAQBLQNvAUKr+yAzv95ZU\nRUm7lgAJQayzE4aGKAczymvmdLm6AC2upArT9fHxD4q/c2dKg8dEe3jgr25sbwMp\njjM5RcOO5LlXbKr8EpbsU8Yt5CRsuZRj+9xTaGdWPoO4zzUhw8lo/s7awlOqzJCK\n6fBdRoyV3XpYKBovHd7NADdBj+1EbddTKJd+82cEHhXXipa0095MJ6RMG3NzdvQX\nmcIfeg7jLQitChws/zyrVQ4PkX4268NXSb7hLi18YIvDQVETI53O9zJrlAGomecs\nMx86OyXShkDOOyyGeMlhLxS67ttVb9+E7gUJTb0o2HLO02JQZR7rkpeDMdmztcpH\nWD9f\n-----END CERTIFICATE-----");
    }

    certs[certs.length - 1] = new X509Cert(rootCerts[0].getContent());
    // Verify cert chain
    i = 0;
    // Each certificate must verify against the next one, ending at the root; in the example above,
    // 0 is checked against 1 and 1 against 2. With an empty x5c the loop runs no checks, and
    // certs[0] is the root itself.
    while (i < certs.length - 1) {
      if (!certs[i].verifySignature(certs[i + 1])) {
        Logger.logError("FIDO Meta Data TOC JWT cert chain is not valid. Cert=" + certs[i] + " Issuer=" + certs[i + 1]);
        throw new IllegalArgumentException("FIDO Meta Data TOC JWT cert chain is not valid: " + i + " is not signed by " + (i + 1));
      }
      i++;
    }

    // Verify JWT
    byte[] content = tocJwt.getSignedContent();
    // Hashed once here and used by both branches; the RS256 branch also passes this digest's OID.
    HashAlgorithm dc = new Sha256Digest();
    dc.update(content);
    byte[] hashedContent = dc.doFinal();

    boolean verifyOk = true;
    byte[] sig = tocJwt.getSignature();
    if (alg.equalsIgnoreCase("ES256")) {
      // ES256 signatures are read as raw r and s of 32 bytes each, taken as unsigned big-endian
      // integers; a signature shorter than 64 bytes makes arraycopy throw.
      byte[] r = new byte[32];
      byte[] s = new byte[32];

      System.arraycopy(sig, 0, r, 0, 32);
      System.arraycopy(sig, 32, s, 0, 32);

      EcParameters ec = certs[0].getEcPublicKey();
      EcdsaVerifier verifier = new EcdsaVerifier(ec.getCurve());
      verifyOk = verifier.verifyRaw(new BigInteger(1, r), new BigInteger(1, s), hashedContent, ec);
    } else if (alg.equalsIgnoreCase("RS256")) {
      RsaPublicKey key = new RsaPublicKey(new BigInteger(certs[0].getRsaModulus()), new BigInteger(certs[0].getRsaPublicExponent()));
      verifyOk = RsaSignatureAlgorithm.verify(sig, hashedContent, 0, dc.getOid(), key);
    } else {
      throw new IllegalArgumentException("FIDO Meta Data TOC JWT has alg " + alg + " but we expected ES256 or RS256");
    }

    if (!verifyOk) {
      throw new IllegalArgumentException("Can't verify FIDO Meta Data TOC because the sig " + HexUtil.toHex(sig) + " doesn't match the expected hash " + HexUtil.toHex(hashedContent));
    }

    // Revocation is checked only in conformance mode and only after the signature has passed; the
    // loop includes the root at the last index.
    if (isConformanceTest) {
      for (i = 0; i < certs.length; i++) {
        if (!isNotRevoked(certs[i])) {
          throw new IllegalArgumentException("FIDO Meta Data TOC JWT cert chain is not valid: Certificate[" + i + "] was revoked in CRL");
        }
      }
    }

    Logger.logTrace("Successfully parsed and verified FIDO meta data TOC with " + tocJwt.getClaims().getArray("entries").size() + " entries.");
    return tocJwt.getClaims();
  }

  /**
   * Checks whether the certificate has not been revoked according to the CRLs of its distribution points.
   */
  private static boolean isNotRevoked(X509Cert certificate) {
    RequestContext rctx = RequestContext.getInstance();

    BigInteger certSN = certificate.getSerialNumber();
    // A certificate without extensions under this OID is reported as not revoked without any
    // download. Each extension found is cast to CRLDistributionPoints, and all of its URLs are
    // checked.
    CertificateExtension[] extensions = certificate.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.ISSUING_DISTRIBUTION_POINT));
    if (extensions != null && extensions.length > 0) {
      Logger.logTrace("Found CRL Distribution Points certificate extension. Checking if certificate is revoked");
      for (CertificateExtension xt : extensions) {
        CRLDistributionPoints crlDistributionPoints = (CRLDistributionPoints) xt;
        for (String dlUrl : crlDistributionPoints.getUrls()) {
          try {
            byte[] crlBytes = crlCache.get(dlUrl);
            // Only successful downloads reach the cache, because an exception skips the put.
            if (crlBytes == null) {
              crlBytes = HttpClient.httpGet(dlUrl, rctx.getSettings().isUseJdkUrlConnection(), rctx.getTlsSessionCache(), rctx.getMinVersion(), rctx.getMaxVersion(), false).getContent();
              crlCache.put(dlUrl, crlBytes);
            }
            Asn1Object crlObject = DerParser.parseDer(crlBytes);
            SignedRevocationList revocationList = new SignedRevocationList((Sequence) crlObject);
            RevocationList tbs = revocationList.getTbsList();
            for (RevokedCertEntry entry : tbs.getRevokedList()) {
              DistinguishedName issuer = tbs.getIssuer();
              // The issuer defaults to the CRL's issuer and is replaced by the entry's own issuer
              // extension when one is present.
              CertificateIssuer certIssuer = (CertificateIssuer) entry.findExtension(ObjectIdentifier.fromDer(ObjectIdentifier.HOLD_INSTRUCTION));
              if (certIssuer != null) {
                issuer = certIssuer.getCrlIssuerName();
              }

              // A revocation needs both the serial number and the issuer to match; an equal serial
              // under another issuer does not count.
              if (entry.getSerialNumber().equals(certSN) && certificate.getIssuer().equals(issuer)) {
                Logger.logTrace("Certificate with SN " + entry.getSerialNumber() + " was revoked on " + entry.getRevocationDate());
                return false;
              }
            }

          } catch (Exception e) {
            Logger.logException(e);
            Logger.logTrace("Could not check revocation status of certificate with SN " + certSN + " using CRL " + dlUrl);
            // Any failure, whether in the download, the parsing or a cast, counts as revoked, so
            // parseAndVerify then rejects the TOC.
            return false;
          }
        }
      }
    }

    Logger.logTrace("Certificate with SN " + certSN + " was not revoked.");
    return true;
  }
}
