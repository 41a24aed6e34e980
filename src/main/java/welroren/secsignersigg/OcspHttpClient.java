package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;

/**
   This class encapsulates an OCSP HTTP POST request which sends
   an OCSP request to an OCSP responder.
*/
public class OcspHttpClient
  extends SocketHttpConnection
{

    /**
       Constructor used for sending the supplied request.

       @param url
       The URL to which to send the request.

       @param sessionCache
       The TLS session cache to be used or null.

       @param connectTimeoutSec
       The connect timeout passed on to the connection.

       @param readTimeoutSec
       The read timeout passed on to the connection.

       @param maxResponseLength
       The maximum length of acceptable responses.

       @param requestContent
       The bytes to send as content of the HTTP request.

       @exception MalformedURLException
       If the URL is malformed.

       @exception IOException
       If there is an error with the connection.
    */
    public OcspHttpClient(String url, TlsClientSessionCache sessionCache,
                          int connectTimeoutSec, int readTimeoutSec,
                          int maxResponseLength,
                          byte[] requestContent)
      throws MalformedURLException, IOException
    {
        // Sends requestContent as the request body with the OCSP request media type
        // application/ocsp-request. maxResponseLength limits the accepted reply, and the remaining
        // null and false arguments are passed through unchanged.
        super(url,
              sessionCache,
              connectTimeoutSec, readTimeoutSec, null,
              false,
              maxResponseLength,
              null,
              requestContent,
              "application/ocsp-request",
              false);
    }


} // OcspHttpClient
