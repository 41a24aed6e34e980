/*
 * A SecPKI client that also answers host and credential queries: it returns a fixed proxy host
 * list for any host name, looks up a name and password per proxy server, and rejects every call to
 * registerPath. Signing and certificate listing are delegated to a SoftKeyReader, and files are
 * read from a directory or loaded as documents. limitTlsVersion leaves the TLS version unchanged,
 * and the constructor only passes its arguments on to the base class.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPkiApiOptions;

/******************************************************************************************************************/
public class ProxyAuthSecPkiClient extends AbstractSecPkiClient implements SignatureService, ServerPool
{
  private TCPHostPort[] proxyHosts;
  /**
   * Holds credentials per proxy server; queryValues treats a missing array, or a null element 0,
   * as undefined.
   */
  private Hashtable<TCPHostPort,String[]> proxyCredentials;
  private String fileDirectory;
  private SoftKeyReader proxyClient;
/******************************************************************************************************************/
  public ProxyAuthSecPkiClient (SecPkiApiOptions options, ResourceJar credentials, TlsSessionCacheHolder keyProvider)
  {
    super (options, credentials, keyProvider);
  } // ProxyAuthSecPkiClient
/******************************************************************************************************************/
  @Override
  public TCPHostPort[] lookupHosts (String hostname)
  {
    // The host name is ignored, so every lookup gets the same array, which may be null.
    return this.proxyHosts;
  } // lookupHosts
/*****************************************************************************************************************/
  @Override
  public String[] queryValues (TCPHostPort server, String key)
  {
    // Missing credentials only log a warning; a null array, or an array whose first element is
    // null, is still returned.
    String[] credentials = (null == this.proxyCredentials) ? null : this.proxyCredentials.get (server);
    if (null == credentials || null == credentials[0])
    {
      Logger.logWarning ("HTTP proxy asks for name and password, but none are defined in property file.");
    }
    return credentials;
  } // queryValues
/*****************************************************************************************************************/
  @Override
  public void registerPath (TCPHostPort server, String authHeader)
  throws ServiceException
  {
    // Always rejects with status 422, reported as a missing or wrong proxy password.
    throw new ServiceException (422, "No or wrong password for proxy configured.");
  } // registerPath
/*****************************************************************************************************************/
  @Override
  public byte[] download (String url)
  throws IOException
  {
    File target;
    // A url is resolved under fileDirectory when one is set; for example, directory docs and url
    // a.pdf give docs/a.pdf.
    if (null != this.fileDirectory)
    {
      File parent = new File (this.fileDirectory);
      target = new File (parent, url);
    }
    else
    {
      target = new File (url);
    }
    // When the resolved file exists, FileUtil.readFileBytes is called with the url as given;
    // otherwise FileUtils.loadDocument fetches the url, and its content bytes are returned.
    if (target.exists())
    {
      return FileUtil.readFileBytes (url);
    }
    else
    {
      FileUtils fileLoader = new FileUtils();
      return fileLoader.loadDocument (null, url, false).getContent();
    }
  } // download
/******************************************************************************************************************/
  @Override
  public byte[] signWithAuthenticationKey (byte[] data, byte[] keyRef, HashAlgorithm hashAlgorithm, boolean parameterEmpty,
                       boolean asciiArmor)
    throws SecSignerException
  {
    // Delegates to the SoftKeyReader's key signing with the data, key reference, hash algorithm
    // and parameter flag.
    return this.proxyClient.signWithKey (data, keyRef, hashAlgorithm, parameterEmpty);
  } // signWithAuthenticationKey
/******************************************************************************************************************/
  @Override
  public X509Cert[] listSignatures()
  {
    return this.proxyClient.listSignatures();
  } // listSignatures
/******************************************************************************************************************/
  @Override
  public boolean hasEcKey()
  {
    // Only the first listed certificate is checked, and it counts as EC when it has an EC public
    // key.
    return (null != listSignatures()[0].getEcPublicKey());
  } // hasEcKey
/******************************************************************************************************************/
  @Override
  protected int limitTlsVersion(int minorVersion)
  {
    // No limit applies, so client-authenticated connections keep the configured maximum.
    return minorVersion;
  } // limitTlsVersion
} // ProxyAuthSecPkiClient
