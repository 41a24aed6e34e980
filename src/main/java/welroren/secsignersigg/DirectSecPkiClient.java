/*
 * Connects to exactly one SecPKI server, the one at index 0 in the options, using the
 * configuration object both as the resource source and as the TLS session cache holder. After each
 * send, whether it succeeds or fails, it clears the configuration's status. Downloads also go
 * through the configuration, and the TLS maximum version is capped at minor 3 when client
 * authentication is used.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.Serializable;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPkiApiOptions;

/******************************************************************************************************************/
public class DirectSecPkiClient extends AbstractSecPkiClient
{
  private SecPkiClient configuration;
/******************************************************************************************************************/
  public DirectSecPkiClient (SecPkiClient configuration, SecPkiApiOptions options)
  throws ServiceException
  {
    // The configuration serves both as the credential jar and as the session cache holder.
    super (options, configuration.getResources(), configuration);
    this.configuration = configuration;
    //
    createSessionManager();
    //
    String serverHost = options.getSecAppServer (0);
    int port = options.getSecAppServerPort (0);
    //
    if (null == serverHost)
    {
      // A missing host or a negative port aborts construction.
      throw new ServiceException ("No SecPKI host configured in the properties file and no document base available.");
    }
    if (port < 0)
    {
      throw new ServiceException ("No SecPKI port configured.");
    }
    Logger.logInfo ("SecPKI Server: " + serverHost + ":" + port);
    TCPHostPort[] endpoints = new TCPHostPort[1];
    endpoints[0] = new TCPHostPort (serverHost, port);
    setServers (endpoints);
  } // DirectSecPkiClient
/******************************************************************************************************************/
  @Override
  protected Serializable sendRequestWithRetry(SecPKIRequest secPkiReq, boolean sigggIsConfigured) throws ServiceException
  {
    try
    {
      return super.sendRequestWithRetry (secPkiReq, sigggIsConfigured);
    }
    finally
    {
      // Runs after a returned response and after a thrown exception alike.
      this.configuration.clearStatus();
    }
  } // sendRequestWithRetry
/******************************************************************************************************************/
  @Override
  public byte[] download (String url)
  throws IOException
  {
    // Delegates straight to the configuration's resource loader.
    return this.configuration.loadResourceBytes (url);
  } // download
/******************************************************************************************************************/
  @Override
  protected int limitTlsVersion(int i)
  {
    // sendHttpRequest calls this only when client authentication is requested and the maximum
    // exceeds 3, so the warning appears on each such connection.
    Logger.logWarning ("TLS version limited to 1.2 since client authentication is not implemented for TLS 1.3 in SecPKI-API yet."); 
    //
    if (3 < i)
    {
      // For example, 4 becomes 3, while 3 or less is returned unchanged.
      i = 3; // at most TLS 1.2
    }
    return i;
  }// limitTlsVersion
} // DirectSecPkiClient
