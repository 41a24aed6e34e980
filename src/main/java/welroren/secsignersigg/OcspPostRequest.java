package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;

/**
   This class encapsulates an OCSP HTTP POST request.
*/
public class OcspPostRequest
  extends UrlConnectionHttpConnection
{

    /**
       Constructor used to send the given request and to
       retrieve the response.

       @param url
       The URL to which to send the request.

       @param timeoutSec
       The timeout passed on to the connection.

       @param requestContent
       The content of the request to be sent.

       @exception MalformedURLException
       If the URL is not well-formed.

       @exception IOException
       If an error occurs during the HTTP POST communication.
    */
    public OcspPostRequest(String url, int timeoutSec, byte[] requestContent)
      throws MalformedURLException, IOException, SecSignerException
    {
      // A single timeoutSec is passed. Unlike OcspHttpClient, there is no separate connect timeout
      // and no response length argument.
      super(url, timeoutSec, null, requestContent, "application/ocsp-request", null);
    }


} // OcspPostRequest
