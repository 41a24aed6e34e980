/*
 * Decides whether a SecPKI server's TLS certificate is accepted. The constructor collects trusted
 * server certificates by index from the options. For each index it takes the Base64 form if
 * present; otherwise it downloads from a URL and falls back to the resource JAR or FileUtils
 * resources. It stops at the first index that has neither. writeCookies accepts a server whose
 * leaf encoding is in that set. When the set is empty, it instead validates the chain against a CA
 * store that is loaded lazily and requires a DNS name that matches the connected host. Any other
 * outcome throws IOException.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import welroren.secpki.api.SecPkiApiOptions;

public class SslOptions implements CookieWriter
{
  /**
   * Holds the encoded trusted certificates wrapped as ByteKey; writeCookies looks up the server's
   * encoding here.
   */
  private HashSet <ByteKey> trustedCerts;
  private CertificateChainValidator chainValidator;
  private ResourceJar resourceLoader;

  public SslOptions (Downloader downloader, SecPkiApiOptions options, ResourceJar resourceLoader)
  {
    this.resourceLoader = resourceLoader;
    byte[] trustedCert;
    trustedCerts = new HashSet <ByteKey> ();
    // The loop has no condition and ends only at the return below. For example, if indexes 0 and 1
    // are configured and 2 is not, two entries are loaded and the loop stops at 2.
    for (int i = 0; ; ++i)
    {
      trustedCert = null;
      String trstdBase64 = options.getTrustedSecPKIServerTlsCertBase64 (i);
      if (null != trstdBase64)
      {
        Logger.logTrace ("Trusted SecPKI server certificate " + i + " specified as Base64.");
        trustedCert = Base64Codec.decode (trstdBase64);
      }
      else
      {
        String certUrl = options.getSecAppServerTlsCert (i);
        if (null == certUrl)
        {
          if (trustedCerts.isEmpty ())
          {
            Logger.logInfo ("No SecPKI server trusted TLS certificate configured. The server's certificate will still be accepted if its CA is trusted and the host name matches.");
          }
          else
          {
            Logger.logInfo (trustedCerts.size () + " trusted SecPKI server TLS certificates configured.");
          }
          return;
        }

        Logger.logTrace ("Loading trusted SecPKI server certificate " + i + " (" + certUrl + ").");
        try
        {
          // A download failure is logged, and trustedCert stays null so the resource fallback
          // runs.
          trustedCert = downloader.download (certUrl);
        }
        catch (Exception scse)
        {
          Logger.logException (scse);
          Logger.logWarning ("Trusted SecPKI server certificate " + i + " (" + certUrl + ") not found in download location: " + scse);
        }
        if (null == trustedCert)
        {
          // Without a resource JAR, the certificate is looked up through FileUtils instead.
          if (null == resourceLoader) trustedCert = FileUtils.readResource (certUrl);
          else
          {
            trustedCert = resourceLoader.getEntryBytes (certUrl);
          }
          if (null == trustedCert)
          { // no cert found
            Logger.logWarning ("Trusted SecPKI server certificate " + i + " (" + certUrl + ") not found in resource.");
          }
        }
      }

      if (null != trustedCert)
      {
        try
        {
          X509Cert trustedCertInfo = new X509Cert (trustedCert);
          Logger.logInfo ("Will trust SecPKI server's TLS certificate of \"" + trustedCertInfo.getSubject ().toDisplayString () + "\".");
        }
        catch (Exception pe)
        {
          Logger.logError ("Configured Trusted SecPKI server TLS certificate " + i + " cannot be parsed: " + pe.getMessage ());
          Logger.logException (pe);
        }
        // Parsing above only feeds the log; the raw bytes are added whether or not parsing
        // succeeded.
        trustedCerts.add (new ByteKey (trustedCert));
      }
    }
  }

  private final CertificateChainValidator getChainValidator ()
  {
    // Built on first use and reused afterwards; only the path without configured trusted
    // certificates asks for it.
    if (null == chainValidator)
    {
      CertStackLoader cLDAPIO = new CertStackLoader (resourceLoader);
      CaCertStore caCertStore = cLDAPIO.loadCaCertStore ();
      chainValidator = new CertificateChainValidator (caCertStore);
    }
    return chainValidator;
  }

  @Override
  public void writeCookies (X509Cert[] serverCerts, String connectedUrlHost) throws IOException
  {
    X509Cert serverCert;
    X509Cert[] intermediates;
    byte[] encoded;
    intermediates = null;
    try
    {
      serverCert = serverCerts[0];
      encoded = serverCert.getEncoded ();
      // The rest of the chain becomes intermediates; a single-certificate chain leaves them null.
      if (1 < serverCerts.length)
      {
        intermediates = new X509Cert[serverCerts.length - 1];
        System.arraycopy (serverCerts, 1, intermediates, 0, serverCerts.length - 1);
      }
    }
    catch (Exception cle)
    {
      // An empty array or an encoding failure is reported as IOException.
      throw new IOException (CertificateMessages.getMessage (95000005) + cle);
    }

    if ((null == trustedCerts) || !trustedCerts.contains (new ByteKey (encoded)))
    { // the server certificate is not one of the configured trusted certificates
      // When trusted certificates are configured and the server's certificate is not among them,
      // there is no CA fallback and the server is rejected.
      boolean trustConfiguredCert = (null != trustedCerts) && !trustedCerts.isEmpty ();
      if (!trustConfiguredCert)
      { // no trusted certificates configured, so we trust the CA's (if HN matches)
        CertificateChainValidator validator = getChainValidator ();
        // A null validator skips validation and leads to rejection below.
        if (validator == null);
        else
        {
          List<String> vErrors = new ArrayList<String> ();
          ArrayList vWarn = new ArrayList ();
          boolean ignoreRevokedExpired = false;
          boolean requireTlsUsage = true;
          boolean requireQuaaCa = false;
          boolean requireQseal = false;
          validator.addCaCerts (intermediates);
          // A return value of 1 means the chain was accepted; any other value is logged with its
          // errors and rejected.
          int vRet = validator.validate (serverCert, new Date (), vErrors, vWarn, ignoreRevokedExpired, requireTlsUsage, requireQuaaCa, requireQseal);
          if (1 != vRet)
          {
            Logger.logWarning ("SecPKI Server certificate of " + serverCert.getSubject ().toDisplayString () + " not accepted during certificate chain validation.");
            for (String e : vErrors)
            {
              Logger.logWarning (e);
            }
          }
          else
          {
            // The first DNS name that matches accepts the server, which is signalled by returning
            // without an exception.
            for (String dNsName : serverCert.getDnsNames ())
            {
              if (SslOptions.matchesHostName (connectedUrlHost, dNsName))
              { // we accept the certificate and trust via CA
                Logger.logTrace ("SecPKI Server certificate of " + serverCert.getSubject ().toDisplayString ()
                    + " contains the subject name \"" + dNsName +
                    "\" which matches the connected host name \"" + connectedUrlHost + "\".");
                return;
              }
            }
            Logger.logWarning ("SecPKI Server certificate of " + serverCert.getSubject ().toDisplayString ()
                + " does not contain a subject name matching the connected host name \"" + connectedUrlHost + "\".");
          }
        }
      }

      // The message is chosen by whether trusted certificates were configured; in that case the
      // server certificate is also logged.
      String errMsg = CertificateMessages.getMessage (
          trustConfiguredCert ? 95000006 : 95000007);
      Logger.logError (errMsg + (trustConfiguredCert ? serverCert.toString() : ""));
      throw new IOException (errMsg);
    }
    else
    {
      Logger.logInfo ("SecPKI server's certificate of "
          + serverCert.getSubject ().toDisplayString () + " is identical to a configured trusted certificate.");
    }

  }

  /** returns true if the server's HN matches the certificate's subject name.
   *  A wildcard name "*.domain" matches hosts below that domain.
   *  Both hN and DN strings are lowercased before comparison.
   * @param hN: host name in http connection
   * @param certDn: subject name in certificate
   * @return true iff names match
   */
  public static boolean matchesHostName (String hN, String certDn)
  {
    // Both names are lowercased, so "Host.A.B" matches "host.a.b".
    String url = hN.toLowerCase();
    String certSN = certDn.toLowerCase();

    boolean startsWithWildcard = certSN.startsWith ("*.");
    if (startsWithWildcard)
    {
      certSN = certSN.substring (2);
    }

    // Rejects names with no dot or a leading dot. For example, "*.com" reduces to "com" and is
    // refused, and "localhost" is refused too.
    if (0 >= certSN.indexOf ('.'))
    {
      Logger.logWarning ("Certified host name " + certDn + " ignored since it does not contain enough dots.");
      return false; // invalid name
    }

    // "*.a.b" matches "x.a.b" and "y.x.a.b" but not "a.b" itself. A name without a wildcard must
    // equal the host exactly.
    return startsWithWildcard ? url.endsWith ("." + certSN) : url.equals (certSN);
  }

}
