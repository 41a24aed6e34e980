/*
 * Sends SecPKI requests to a list of application servers and returns their deserialized responses.
 * The wire format is chosen at construction: gzip-serialized Java objects posted over HTTPS, SOAP
 * over a raw TLS socket, or gzip-serialized objects over a raw TLS socket. A subclass must call
 * createSessionManager and then setServers before any request, because the send path reads the
 * server array and the TLS path reports peer certificates through writeCookies to the session
 * manager. sendRequest picks a server by round robin or in order and moves on after failures,
 * sendRequestToServer wraps one attempt, and sendRequestWithRetry can resend signature requests to
 * each server by index. The round-robin cursor, failure timestamps and last seen server
 * certificate are instance state shared by all calls.
 */
package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.api.SecPkiApiOptions;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;

/******************************************************************************************************************/
abstract class AbstractSecPkiClient implements CookieWriter, Downloader
{
  private ResourceJar credentials;
  /**
   * Set from the options, but setServers turns it off for good when fewer than two servers are
   * configured.
   */
  private boolean roundRobin;
  /**
   * True only when the configured data format equals application/java-serialized-object, ignoring
   * case; it selects HTTPS posting in sendHttpRequest.
   */
  private boolean serializedFormat;
  /**
   * True only for the format soap, ignoring case; when both format flags are false, serialized
   * objects are sent over a raw TLS socket.
   */
  private boolean soapFormat;
  /**
   * Seconds a server is skipped after a failed attempt; 0 disables skipping, and setServers
   * allocates lastContactTimes only when this is positive.
   */
  private int waitBeforeReconnect;
  //
  // time of the last failed contact per server; only allocated if a wait before reconnecting is configured
  private long[] lastContactTimes;
  /**
   * When set, signature requests (ReqSign) whose first attempt fails are resent to each server by
   * index in sendRequestWithRetry.
   */
  private boolean reassignFailedRequests;
  //
  // the actively used list of servers
  private TCPHostPort[] hosts;
  /**
   * Length of hosts, or 0 for a null array; it bounds the retry loop in sendRequestWithRetry.
   */
  private int serverCount;
  /**
   * Round-robin cursor holding the index where the next search starts; it is kept across calls so
   * that successive requests begin at different servers.
   */
  private int currentServerIndex;
  //
  private SslOptions sessionManager;
  /**
   * Supplies the TLS session cache given to every HttpClient call and every TlsSocket.
   */
  private TlsSessionCacheHolder keyProvider;
  // certificate of the server contacted last
  private X509Cert serverCertificate;
  private SecPkiApiOptions options;
  private double randomOffset;
  // default org short name, used for requests that do not carry one
  private String orgShortName;
  /**
   * Passed to each TlsSocket as its connection timeout.
   */
  private int connectionTimeout;
/******************************************************************************************************************/
 /*
  constructor parameters:
   - SecPkiApiOptions with the data format mode for transport to the application server ("soap",
      "application/java-serialized-object" or null/empty for serialized objects over TLS) and the load balancing settings
   - image loader
   - provider of the TLS session cache
  */
  protected AbstractSecPkiClient (SecPkiApiOptions options, ResourceJar credentials, TlsSessionCacheHolder keyProvider)
  {
    this.options = options;
    this.credentials = credentials;
    this.keyProvider = keyProvider;
    //
    String dataFormatMode = options.getSecAppServerDataFormat();
    if (null != dataFormatMode)
    {
      this.soapFormat = dataFormatMode.equalsIgnoreCase ("soap");
      this.serializedFormat = dataFormatMode.equalsIgnoreCase ("application/java-serialized-object");
    }
    // The default org short name comes from the options; sendHttpRequest copies it into requests
    // that carry none, and setOrgShortName can replace it later.
    if (null == orgShortName)
    {
      this.orgShortName = options.getOrgShortName();
    }
    this.roundRobin = options.isLoadbalancingRoundRobin();
    this.waitBeforeReconnect = options.getLoadbalancingWaitBeforeNewContact();
    this.reassignFailedRequests = options.isLoadbalancingReassignFailedSignRequests();
    //
    Logger.logInfo ("Data format to SecPKI = " + (serializedFormat ? "serialized Java objects over HTTPS" : soapFormat ? "SOAP" : "serialized Java objects over TLS"));
    Logger.logInfo ("Use round robin = " + roundRobin);
    Logger.logInfo ("Wait for server to reconnect = " + waitBeforeReconnect + "s.");
    if (reassignFailedRequests)
    {
      Logger.logInfo ("Reassign failed requests = true");
    }
    this.randomOffset = Math.random();
  } // constructor
  /*****************************************************************************************************************
  Creates the session manager for this client; called by subclasses.
  */
  protected void createSessionManager()
  {
    // Receives this client together with the options and credentials; it must run before the first
    // TLS exchange, because writeCookies forwards to the object created here.
    this.sessionManager = new SslOptions (this, options, credentials);
  } // createSessionManager
/******************************************************************************************************************/
  protected void setServers (TCPHostPort[] servers)
  {
    this.hosts = servers;
    this.serverCount = (null == servers) ? 0 : servers.length;
    //
    if (this.roundRobin && this.serverCount < 2)
    {
      this.roundRobin = false; // switch round robin off
      Logger.logWarning ("Round robin requires the configuration of more than one SecPKIServer. Only " +
                      this.serverCount + " servers are configured for this client. Load balancing is switched off.");
    }
    //
    if (this.waitBeforeReconnect > 0)
    {
      // One timestamp per server, starting at 0 so every server is eligible on first use;
      // replacing the server list resets all timestamps.
      this.lastContactTimes = new long[this.serverCount];
    }
  } // setServers
/******************************************************************************************************************/
  /*
  Sends the request to the configured servers, either in round robin or one after the other, and returns the first
    response received. Throws a ServiceException if no server could be reached.
  */
  protected Serializable sendRequest (SecPKIRequest secPkiRequest, boolean isClientAuthentication)
    throws ServiceException
  {
    // use a round robin in this array
    boolean[] messageSent = null;
    // number of configured servers
    int count = this.hosts.length;
    // enable round robin
    if (this.roundRobin)
    {
      // track servers that may still be tried in this round
      messageSent = new boolean[count];
      // all servers are fine for this round robin (set to false once a client call failed)
      Arrays.fill (messageSent, true);
    }
    // Doubles as the loop flag, so with an empty server list the loop is skipped and the method
    // goes straight to the ServiceException.
    boolean requestSucceeded = (count > 0);
    int currentServer = 0;
    // The starting cursor marks where the round-robin search gives up after wrapping around once.
    int startPos = this.currentServerIndex;
    Exception exception = null;
    // send a request
    while (requestSucceeded)
    {
      // find next server depending on round robin
      if (this.roundRobin)
      {
        // Searches from the cursor for a server not yet excluded in this call, wrapping at the
        // end; reaching startPos again means every server was excluded, which is signalled by -1.
        // With two servers and startPos 0, server 0 is tried and fails, then server 1 is tried and
        // fails, then the search steps from 0 to 1 to 0, meets startPos and yields -1.
        currentServer = this.currentServerIndex;
        while ((currentServer >= 0) && !messageSent[currentServer])
        {
          // check next
          if (++currentServer >= count)
          {
            // wrap around
            currentServer = 0;
          }
          if (currentServer == startPos)
          {
            // signal no server available
            currentServer = -1;
          }
        }
        if (currentServer >= 0)
        {
          // Moves the cursor past the chosen server so the next attempt, and the next call, start
          // at the following one; with 3 servers, choosing server 2 sets it to 0.
          this.currentServerIndex = (currentServer+1) % count;
        }
      }
      // finish loop operation as failure if no server found
      requestSucceeded = ((currentServer >= 0) && (currentServer < count));
      if (requestSucceeded)
      {
        Logger.logInfo ("SecPKIApi" + ": Request is sent to server " + currentServer + ": " + (this.hosts[currentServer] != null ? this.hosts[currentServer].toString() : "null"));
        try
        {
          // A server is used if no wait is configured or if more than waitBeforeReconnect seconds
          // have passed since its last failure. With a 30 s wait, a server that failed 20000 ms
          // ago is skipped, its timestamp is left alone, and it is treated like a failure below.
          if ((0 == this.waitBeforeReconnect) ||
              (this.waitBeforeReconnect * 1000 < System.currentTimeMillis() - this.lastContactTimes[currentServer]))
          {
            // The first response received ends the whole search; errors from sendRequestToServer
            // arrive as exceptions and are caught below.
            return sendRequestToServer (secPkiRequest, isClientAuthentication, currentServer);
          }
          else
          {
            Logger.logWarning ("Not trying to reconnect to server " + currentServer + ", since " + this.waitBeforeReconnect + " s have not yet passed since last attempt.");
          }
        }
        catch (Exception E)
        {
          // Only the most recent failure is kept for the final exception message.
          exception = E;
          if (this.waitBeforeReconnect > 0)
          {
            // Records the failure time so this server is skipped for the configured wait, both in
            // this call and in later ones.
            this.lastContactTimes[currentServer] = System.currentTimeMillis();
          }
          Logger.logError ("Request could not be sent to server " + currentServer + ": " + E.getMessage());
        }
        // if this server cannot be contacted, try the next one
        if (this.roundRobin)
        {
          // exclude this server if request could not be sent there
          messageSent[currentServer] = false;
        }
        // in fallback mode (non-round-robin), continue with the next server
        else
        {
          // Moves to the next index; the test above ends the loop once it reaches count.
          currentServer++;
        }
      }
    }
    // Reached only when no server gave a response, either because every server failed or was
    // skipped, or because the list is empty. A skipped server leaves exception untouched, so the
    // message carries only the last real failure.
    String message = CertificateMessages.getMessage (95000000);
    if (null != exception)
    {
      message += " " + exception.getMessage();
    }
    throw new ServiceException (message);
  } // sendRequest
/*****************************************************************************************************************/
  private final Serializable sendRequestToServer (SecPKIRequest secPkiRequest, boolean isClientAuthentication, int currentServer)
    throws ServiceException
  {
    int count = this.hosts.length;
    // Rejects an index outside the server array before hosts is read.
    if (currentServer < 0 || currentServer >= count)
    {
      throw new ServiceException (CertificateMessages.formatMessage (95000001, new String[]{""+currentServer, ""+count}));
    }
    try
    {
      // Every failure of the exchange, including a ServiceException from sendHttpRequest, is
      // logged and rethrown as a new ServiceException whose message names the server index, the
      // server count, the host and the port.
      return sendHttpRequest (this.hosts[currentServer].getHostName(), this.hosts[currentServer].getPort(), secPkiRequest, isClientAuthentication);
    }
    catch (Exception E)
    {
      Logger.logException (E);
      // A null host name appears as an empty string in the message parameters.
      String usedHost = (this.hosts[currentServer].getHostName() == null ? "" : this.hosts[currentServer].getHostName());
      String[] msgParams = {"TLS", ""+currentServer, ""+count,
                            usedHost,
                            (""+this.hosts[currentServer].getPort())};
      throw new ServiceException (CertificateMessages.formatMessage (95000002, msgParams) + E.getMessage());
    }
  } // sendRequestToServer
/******************************************************************************************************************/
  @Override
  public void writeCookies (X509Cert[] certChain, String hostname) throws IOException
  {
    // Called by sendHttpRequest after the TLS handshake, and this client is also handed to
    // HttpClient in HTTPS mode. It forwards the chain to the session manager, then records element
    // 0, the server's own certificate in a standard X.509 chain, as the certificate of the last
    // contacted server.
    this.sessionManager.writeCookies (certChain, hostname);
    this.serverCertificate = certChain[0];
  } // writeCookies
/******************************************************************************************************************/
  // certificate of the server contacted last
  public X509Cert getServerCertificate()
  {
    return this.serverCertificate;
  } // getServerCertificate
/******************************************************************************************************************/
  /*
    Send an SecPKI request to the server with a retry mechanism to reassign the request to an other server, if the request
    fails at the server level.
    @param  secPkiRequest           the SecPKI request
    @param  isClientAuthentication  the client authentication flag
    @return                         the SecPKI response
    @throw  ServiceException        if the request fails
  */
  protected Serializable sendRequestWithRetry(SecPKIRequest secPkiRequest, boolean isClientAuthentication) throws ServiceException
  {
    Serializable serviceResp = null;
    // -1 marks the first, load-balanced attempt; 0 and above are server indexes used directly for
    // retries.
    int retry = -1;
    boolean send = true;
    boolean retryOnServerError = false;
    ReqSign cloneSignatureReq = null;
    // Test if the supported service is a signature request
    if ((this.reassignFailedRequests) && (secPkiRequest instanceof ReqSign))
    {
      ReqSign signatureReq = (ReqSign) secPkiRequest;
      cloneSignatureReq = signatureReq.cloneEveryThingButDocumentSigArray();
      //
      DocumentSig[] documentSigList = signatureReq.getDocumentSig();
      cloneSignatureReq.setDocumentSig(documentSigList.clone());
      // allow this request to be resent to all servers
      retryOnServerError = true;
    }
    while (send)
    {
      try
      {
        if (retry < 0)
        {
          serviceResp = sendRequest(secPkiRequest, isClientAuthentication);
        }
        else
        {
          // Each retry sends a new copy built from the saved clone, with its own copy of the
          // DocumentSig array; the saved clone itself is never sent.
          ReqSign otherSignatureReq = cloneSignatureReq.cloneEveryThingButDocumentSigArray();
          // Clone the documents signature list
          DocumentSig[] documentSigList = cloneSignatureReq.getDocumentSig();
          otherSignatureReq.setDocumentSig(documentSigList.clone());

          // Retries address servers directly by index 0, 1, 2 and so on, bypassing round robin and
          // the reconnect wait, so a server that just failed may be tried again.
          serviceResp = sendRequestToServer(otherSignatureReq, isClientAuthentication, retry);
        }
        send = false;
      }
      // Catch exception if the request failed at the server level.
      catch (ServiceException exception)
      {
        retry++;
        // With three servers, the first attempt fails and retry becomes 0, which goes to server 0,
        // then server 1, then server 2. When server 2 fails, retry becomes 3, which is not below
        // serverCount, and that last exception is thrown; at most serverCount + 1 attempts are
        // made.
        if ((retryOnServerError) && (retry < this.serverCount))
        {
          Logger.logWarning(" Request failed: " + exception + " Reassigning request to server " + retry);
        }
        else
        {
          if (retryOnServerError)
          {
            Logger.logWarning(" Request failed: " + exception + " No server left to reassigning request.");
          }
          else
          {
            // Without reassignment, the single failure is logged with its stack trace and rethrown
            // unchanged.
            Logger.logException(exception);
          }
          throw exception;
        }// end else
      }// end catch
    }// end while
    return serviceResp;
  } // sendRequestWithRetry

/*****************************************************************************************************************/
  /*
  Sends the request to the given server, either as serialized Java objects over HTTPS, as SOAP over TLS or as serialized
    Java objects over TLS, and returns the response.
  */
  private final Serializable sendHttpRequest(String hostname, int port, SecPKIRequest secPkiReq, boolean isClientAuthentication)
    throws ServiceException, TlsException, SecSignerException
  {
    // Stays null in HTTPS mode, where HttpClient handles the connection, so the finally block
    // closes a socket only in the TLS modes.
    TlsSocket secureSocket = null;
    try
    {
      if (null != secPkiReq)
      {
        // A request's own org short name takes precedence over the default and is only logged; a
        // request without one gets the default, which may itself be null. Either way the caller's
        // request object is the one changed.
        String reqOrgShortName = secPkiReq.getOrgShortName();
        if (null != reqOrgShortName)
        {
          if (null != this.orgShortName)
          {
            Logger.logWarning ("Overwriting the default org short name \"" + this.orgShortName + "\" with the org short name \"" + reqOrgShortName + "\" found in the current request.");
          }
        }
        else
        {
          secPkiReq.setOrgShortName (this.orgShortName);
        }
      }
      if (null != secPkiReq)
      {
        String reqCustomerRequestId = secPkiReq.getCustomerRequestId ();
        if (null != reqCustomerRequestId)
        {
          Logger.logInfo ("Costumer Request ID: " + reqCustomerRequestId);
        }
      }
      // The gzip-serialized body is built in every mode but written only in the two
      // serialized-object modes; SOAP builds its own XML below.
      byte[] data = SoapUtils.serializeGzip (secPkiReq);
      // serialized Java objects over HTTPS
      if (serializedFormat)
      {
        String contentType = "application/java-serialized-object";
        String urlString = "https://" + hostname + ":" + port + "/SecPkiApi";
        String reqMethod = "POST";
        Map<String,String> requestProperties = new HashMap<String,String>();
        requestProperties.put ("Accept", "application/java-serialized-object");
        // Posts the bytes to /SecPkiApi on the chosen host and port, passing the session cache,
        // the configured TLS version range and this client.
        DocumentContent httpResp = HttpClient.httpRequest (urlString, reqMethod, requestProperties, data,
                contentType, true, this.options.isUseJdkUrlConnection(),
                this.keyProvider.getSessionCache(),
                this.options.getTlsMinVersionMinor(), this.options.getTlsMaxVersionMinor(), this,
                false);
        // A streamed response is decoded directly from its stream, and any other DocumentContent
        // is decoded from its full byte array; both are read as gzip-compressed serialized
        // objects.
        if (httpResp instanceof StreamDocument)
        {
          InputStream is = ((StreamDocument) httpResp).getStream();
          @SuppressWarnings("resource")
          BufferedInputStream bfr = new BufferedInputStream (is);
          //
          return (Serializable) SoapUtils.readGzipObject (bfr);
        }
        // else: proceed with the byte array content
        else
        {
          return (Serializable) SoapUtils.readGzipObject (new ByteArrayInputStream (httpResp.getContent()));
        }
      }
      else
      {
        int tlsMaxVersionMinor = this.options.getTlsMaxVersionMinor();
        // With client authentication, the maximum TLS minor version is handed to the subclass only
        // when it is above 3; values of 3 or lower are used as they are. DirectSecPkiClient, for
        // example, turns 4 into 3.
        if (isClientAuthentication && tlsMaxVersionMinor > 3)
        {
          tlsMaxVersionMinor = limitTlsVersion (tlsMaxVersionMinor);
        }
        secureSocket = new TlsSocket (this.keyProvider.getSessionCache(), this.options.getTlsMinVersionMinor(), tlsMaxVersionMinor,
                hostname, port, isClientAuthentication, hostname, this.connectionTimeout);
        secureSocket.setKeepAlive (true);
        // The peer certificate from the handshake is recorded here and again by writeCookies,
        // which also reports the whole chain to the session manager.
        this.serverCertificate = secureSocket.getPeerCertificates()[0];
        writeCookies (secureSocket.getPeerCertificates(), hostname);
        //
        // Handle SOAP connections
        if (this.soapFormat)
        {
          //
          String urlString = "https://" + hostname + ":" + port + "/SOAP";
          // The SOAP envelope is built from the request and the /SOAP URL and written raw onto the
          // TLS socket; the gzip data is not used on this path.
          byte[] xmlData = SoapUtils.buildSecPkiRequest (secPkiReq, urlString);
          // Send XML data
          secureSocket.getOutputStream().write (xmlData);
          // Read response
          InputStream inputStream = secureSocket.getInputStream();
          // Process to the response analyze
          HttpResponse httpResponse = new HttpResponse (inputStream);
          // A non-200 status is only logged, and the body is still parsed, because SOAP faults
          // arrive in the body and are handled below.
          if (httpResponse.getStatusCode() != HttpURLConnection.HTTP_OK)
          {
            Logger.logWarning ("SOAP request failed: " + httpResponse.getReasonPhrase());
          }
          // extract the entities
          long contentLength = httpResponse.getContentLength();
          ByteArrayOutputStream os;
          // Without a positive Content-Length the body is read until the stream ends; otherwise
          // exactly that many bytes are copied into a buffer of matching size.
          if (contentLength <= 0)
          {
            os = new ByteArrayOutputStream();
            StreamUtils.copyStream (inputStream, os);
          }
          else
          {
            os = new ByteArrayOutputStream ((int) contentLength);
            StreamUtils.copyStreamLimited (inputStream, os, contentLength);
          }
          byte[] resultBytes = os.toByteArray();
          if (resultBytes == null)
          {
            throw new ServiceException (CertificateMessages.formatMessage (95000008, urlString));
          }
          else
          {
            // SOAP fault
            XmlElement responseNode;
            try
            {
              responseNode = XmlParser.parseUtf8 (resultBytes);
              if (null == responseNode)
              {
                throw new ServiceException (CertificateMessages.getMessage (95000009));
              }
              // Expects an envelope root with a Body child; a missing root and a missing Body each
              // raise their own ServiceException.
              responseNode = responseNode.getChild ("Body");
              if (null == responseNode)
              {
                throw new ServiceException (CertificateMessages.getMessage (95000010));
              }
              // A Fault element ends in one of two ways: an ordinary return of a contained
              // response, or an exception.
              XmlElement fault = responseNode.getChild ("Fault");
              if (fault != null)
              {
                // Unwrap fault code and detail, if it is a SecPKI fault
                StringBuilder faultText = new StringBuilder();
                // The faultcode text goes into the message and, if it parses as an integer,
                // becomes the exception's status code. For example, a faultcode of 12 gives code
                // 12, while non-numeric text only logs an error and leaves the code null.
                Integer usedCode = null;
                XmlElement isNode = fault.getChild ("faultcode");
                if (null != isNode)
                {
                  faultText.append (isNode.getTextValue());
                  try
                  {
                    usedCode = Integer.valueOf (isNode.getTextValue());
                  }
                  catch (NumberFormatException E)
                  {
                    Logger.logError ("Status code is no integer: " + isNode.getTextValue());
                  }
                }
                isNode = fault.getChild ("detail");
                if (null != isNode)
                {
                  // could be a SecPKI response
                  XmlElement node = null;
                  try
                  {
                    node = isNode.getChild ((String) null);
                  }
                  catch (ParseException E)
                  {
                    Logger.logWarning ("Could not get the SecPKI response object within the SOAP fault's detail: " + E.getMessage());
                    Logger.logException (E);
                  }
                  if (null != node)
                  {
                    // This might be the real wrapper
                    try
                    {
                      node = node.getChild ((String) null);
                    }
                    catch (ParseException E)
                    {
                      Logger.logWarning ("Could not get the unwrapped SecPKI response object within the SOAP fault: " + E.getMessage());
                      Logger.logException (E);
                      node = null; // do not parse
                    }
                    if (null != node)
                    {
                      // unwrap a bit more
                      String className = node.getLocalName();
                      Serializable secPkiResponse = null;
                      try
                      {
                        secPkiResponse = SoapUtils.fromXmlElement (Class.forName (className), node);
                      }
                      catch (Exception E)
                      {
                        Logger.logWarning (CertificateMessages.formatMessage (95000016, className) + E);
                        Logger.logException (E);
                      }
                      // A converted SecPKIResponse inside a fault is returned as an ordinary
                      // response, provided its status code equals a numeric faultcode; with no
                      // numeric faultcode, no comparison is made. Anything else falls through to
                      // the faultstring path.
                      if (secPkiResponse instanceof SecPKIResponse)
                      {
                        // the fault code must match the status of the contained response
                        if (null != usedCode &&
                            ((SecPKIResponse) secPkiResponse).getStatusCode() != usedCode.intValue())
                        {
                          throw new ServiceException ("SOAP fault code " +
                                  usedCode + " differs from the contained SecPKI response status " +
                                  ((SecPKIResponse) secPkiResponse).getStatusCode());
                        }
                        return secPkiResponse;
                      }
                    }
                  }
                }
                // The faultstring text is appended directly after the faultcode with no separator,
                // and the combined text follows the text of message 95000012 in the exception.
                isNode = fault.getChild ("faultstring");
                if (null != isNode)
                {
                  faultText.append (isNode.getTextValue());
                }
                if (null != usedCode)
                {
                  throw new ServiceException (usedCode.intValue(), CertificateMessages.getMessage (95000012) + faultText);
                }
                else
                {
                  throw new ServiceException (CertificateMessages.getMessage (95000012) + faultText);
                }
              }
            }
            catch (ParseException E)
            {
              // Any ParseException from parsing the reply or navigating to the fault becomes a
              // ServiceException.
              Logger.logException (E);
              throw new ServiceException (CertificateMessages.getMessage (95000013) + E);
            }
            //
            // result
            try
            {
              // A normal reply is descended two levels below Body, a result wrapper and then the
              // response object, and each level fails with its own message if it is absent.
              responseNode = responseNode.getChild ((String) null);
            }
            catch (ParseException E)
            {
              Logger.logException (E);
              throw new ServiceException (CertificateMessages.formatMessage (95000014, "") + E);
            }
            if (null == responseNode)
            {
              throw new ServiceException (CertificateMessages.formatMessage (95000015, "result"));
            }
            //
            // object
            try
            {
              responseNode = responseNode.getChild ((String) null);
            }
            catch (ParseException E)
            {
              Logger.logException (E);
              throw new ServiceException (CertificateMessages.formatMessage (95000014, " object") + E);
            }
            if (null == responseNode)
            {
              throw new ServiceException (CertificateMessages.formatMessage (95000015, "response"));
            }
            // The element's local name is the class name to load, so it must be a fully qualified
            // name that Class.forName can resolve.
            String className = responseNode.getLocalName();
            Serializable secPkiResponse;
            try
            {
              secPkiResponse = SoapUtils.fromXmlElement (Class.forName (className), responseNode);
            }
            catch (Exception E)
            {
              Logger.logException (E);
              throw new ServiceException (CertificateMessages.formatMessage (95000016, className) + E);
            }
            if (null == secPkiResponse)
            {
              throw new ServiceException (CertificateMessages.getMessage (95000017));
            }
            return secPkiResponse;
          }
        }// end SOAP connections
        //
        // Handle serialized java object connections
         else
        {
          // Writes the gzip bytes and flushes, then decodes one gzip-compressed serialized object
          // from the buffered input.
          OutputStream cout = secureSocket.getOutputStream();
          cout.write (data);
          cout.flush();
          InputStream isIn = secureSocket.getInputStream();
          isIn = new BufferedInputStream (isIn);
          //
          return (Serializable) SoapUtils.readGzipObject (isIn);
        }
      } // serialized
    }// end try generals
    catch (IOException E)
    {
      // I/O failures in any mode, including the HTTPS path, are logged and turned into a
      // ServiceException.
      Logger.logException (E);
      throw new ServiceException (CertificateMessages.getMessage (95000018) + E);
    }
    finally
    {
      try
      {
        // Errors while closing are only logged, so they never replace the result or an exception
        // already on its way out.
        if (null != secureSocket)
        {
          secureSocket.close();
        }
      }
      catch (Exception E)
      {
        Logger.logExceptionWithMessage (E, "close");
      }
    }// end finally
  }// end sendHttpRequest
/******************************************************************************************************************/
  public int getServerCount()
  {
    // Counts from the array itself, giving 0 while no list is set.
    return (this.hosts == null) ? 0 : this.hosts.length;
  } // getServerCount
/******************************************************************************************************************/
  public TCPHostPort getFirstServer()
  {
    // Returns null when no list is set or when the list is empty.
    return (this.hosts == null) ? null : ((this.hosts.length < 1) ? null : this.hosts[0]);
  } // getFirstServer
/******************************************************************************************************************/
  public void setOrgShortName(String orgShortName)
  {
    // Replaces the default inserted into requests that carry no org short name; with null, such
    // requests keep null.
    this.orgShortName = orgShortName;
  } // setOrgShortName
/******************************************************************************************************************/
  public String getOrgShortName()
  {
    return this.orgShortName;
  } // getOrgShortName
/******************************************************************************************************************/
  protected abstract int limitTlsVersion(int i);
/******************************************************************************************************************/
  public boolean isAvailable()
  {
    // Availability comes straight from the options' proxy-maintain-system-properties setting, and
    // no server is contacted.
    return this.options.isProxyMaintainSystemProperties ();
  } // isAvailable
} // AbstractSecPkiClient
