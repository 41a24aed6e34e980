package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Collection;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.IssuedTimestamp;
import welroren.secpki.bo.TimestampQuota;

/**
 * Provide RFC 3161 HTTP timestamps.
 *
 */
public class TimestampHttpHandler
{
  /**
   * Handle an HTTP request for an RFC 3161 timestamp.
   *
   * <p>
   * The request has to be an HTTP POST with Content-Type
   * application/timestamp-query and basic authentication. The timestamp
   * request is forwarded to the configured time stamp server, the timestamp
   * quota of the authenticated user is decremented, the issued timestamp is
   * stored in the database and the timestamp reply is sent back.
   *
   * @param input The HTTP request.
   * @param output Gets the HTTP response.
   * @param requestAddr Client IP address of the HTTP request received.
   * @param allowedAddresses If not null then the requestAddr must be contained in this collection.
   * @param scopeId Passed on when looking up the SecSignID and when reminding about the quota.
   * @param context Checks whether the requestAddr is allowed.
   * @param connection The database connection.
   *
   * @exception IOException
   *              Write errors and rejected requests.
   * @exception ParseException
   *              Failed to parse the received HTTP request.
   * @exception SecSignerException
   *              The received timestamp request is too long or could not be
   *              processed.
   */
  public TimestampHttpHandler(InputStream input, OutputStream output, InetAddress requestAddr, Collection<InetAddress> allowedAddresses, Long scopeId, RequestContext context, Connection connection) throws IOException, SecSignerException, ParseException
  {
    // Handle the incoming HTTP request.
    HttpRequest httpRequest = new HttpRequest(input);

    // The client has to identify itself using HTTP POST basic authentication.

    int responseStatus = 0;
    // responseStatus and status are reused by every rejection below; each branch sets status
    // before sending it so the client body and the thrown IOException carry the same text.
    String status = null;

    // If the client did not send a POST request (method code 3), return 405
    // Method Not Allowed and an explanation to the client.
    if (3 != httpRequest.getMethodCode())
    {
      // Every rejection writes a complete HTTP error response first and then throws, so the caller
      // must not write another response after catching the IOException.
      responseStatus = HttpURLConnection.HTTP_BAD_METHOD;
      status = "HTTP POST expected.";
      sendError(output, responseStatus, status);
      throw new IOException(status);
    } // else if the Content-Type header of the request is absent or not
      // application/timestamp-query, return 4xx and an explanation to the
      // client.
    String contentType = httpRequest.getContentType();
    // The Content-Type comparison ignores case, so "Application/Timestamp-Query" is accepted as
    // well.
    if (null == contentType)
    {
      responseStatus = HttpURLConnection.HTTP_BAD_REQUEST;
      status = "No Content-Type header found in HTTP request.";
      sendError(output, responseStatus, status);
      throw new IOException(status);
    } else if (!"application/timestamp-query".equalsIgnoreCase(contentType))
    {
      responseStatus = HttpURLConnection.HTTP_UNSUPPORTED_TYPE;
      status = "Expected a HTTP POST with Content-Type application/timestamp-query.";
      sendError(output, responseStatus, status);
      throw new IOException(status);
    }

    // Check if this service is enabled for the requesting clients IP address.
    if (!((allowedAddresses == null || allowedAddresses.contains(requestAddr)) & context.isAddressAllowed(requestAddr)))
    {
      status = "Your IP address is not allowed to request time stamps.";
      responseStatus = HttpURLConnection.HTTP_FORBIDDEN;
      sendError(output, responseStatus, status);
      throw new IOException(status);
    }

    // check credentials and find the user to serve
    String requestingUserName = httpRequest.getUserName();
    String clearPassword = httpRequest.getPassword();
    // Missing credentials get a 401 with a Basic challenge rather than a plain error, so standard
    // clients can retry with a username and password.
    if (null == requestingUserName || null == clearPassword)
    {
      status = "Missing basic authentication in the received HTTP POST with Content-Type application/timestamp-query.";
      sendAuthChallenge(output, status);
      throw new IOException(status);
    }

    // Identify the requesting user by his username and check the provided
    // password.
    SecSignIdBL secSignIdBL = new SecSignIdBL(context, null);
    Long requestingUserId = null;
    try
    {
      // Find the SecSignID
      final SecSignID requestingSecSignID = secSignIdBL.getSecSignIdForUsername(requestingUserName, scopeId, false,
          connection);
      // An unknown username is thrown inside the try block and ends up as a 500 response, not as a
      // 401.
      if (null == requestingSecSignID)
      {
        throw new SecSignerException(
            "No SecSignID found with username '" + requestingUserName + "' to verify the password of the received HTTP POST with Content-Type application/timestamp-query.");
      }

      // Check the password
      final boolean authOK = secSignIdBL.verifyPassword(requestingSecSignID, clearPassword, false, connection);
      // The commit runs whether or not the password matched, so anything verifyPassword wrote is
      // persisted in both cases.
      connection.commit();

      // A wrong password leaves requestingUserId null; the 401 for that case is sent after the try
      // block.
      if (authOK)
      {
        requestingUserId = requestingSecSignID.getUserIdId();
      }
    } catch (Exception e)
    {
      status = "Could not check the basic authentication in the received HTTP POST with Content-Type application/timestamp-query.";
      Logger.logError(status + " " + e.getMessage());
      Logger.logException(e);
      responseStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
      sendError(output, responseStatus, status);
      throw new IOException(status);
    }

    // Both a wrong password and a SecSignID without a user id reach this point with a null id.
    if (null == requestingUserId)
    {
      status = "Invalid basic authentication in the received HTTP POST with Content-Type application/timestamp-query.";
      sendAuthChallenge(output, status);
      throw new IOException(status);
    }

    // Check the timestamp quota.
    // Fetch the valid timestamp quota of the requesting user.
    TimestampQuota validQuota = null;
    TimestampQuotaDao timestampQuotaDao = new TimestampQuotaDao(RequestContext.getInstance(), null);
    try
    {
      validQuota = timestampQuotaDao.findValidQuota(requestingUserId, connection);
    } catch (Exception e)
    {
      status = "Timestamp quota check failed.";
      Logger.logError(status + " " + e.getMessage());
      Logger.logException(e);
      responseStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
      sendError(output, responseStatus, status);
      throw new IOException(status);
    }
    // The quota is checked before the body is read, so a user without quota never costs a
    // forwarded request.
    if (null == validQuota)
    {
      status = "All valid timestamp quotas of the authenticated user are exhausted.";
      responseStatus = HttpURLConnection.HTTP_PAYMENT_REQUIRED;
      sendError(output, responseStatus, status);
      throw new IOException(status);
    }
    Logger.logInfo("Will use the timestamp quota valid from " + validQuota.getValidFrom() + " until "
        + validQuota.getValidUntil() + " with " + validQuota.getRemainingQuota() + " of "
        + validQuota.getTotalQuota() + " timestamps remaining to serve this request of userId " + requestingUserId
        + ".");

    // Get the content length and reject requests which do not have a content
    // length.
    final long contentLength = httpRequest.getContentLength();
    // A zero or negative length is treated as a missing Content-Length header, so an empty body is
    // rejected with 411.
    if (contentLength < 1)
    {
      status = "Missing Content-Length header in HTTP request.";
      responseStatus = HttpURLConnection.HTTP_LENGTH_REQUIRED;
      sendError(output, responseStatus, status);
      throw new IOException(status);
    }

    // Accept only timestamp requests of up to 10240 bytes.
    if (contentLength > 10_000 + 240L)
    {
      throw new SecSignerException(
          "The received timestamp request is " + contentLength + " bytes long.");
    }

    // Load the timestamp request.
    final ByteArrayOutputStream tspReqBaos = new ByteArrayOutputStream();
    // The copy is limited to contentLength bytes, so bytes after the declared body are never read
    // into the request.
    StreamUtils.copyStreamLimited(input, tspReqBaos, contentLength);
    final byte[] tspReq = tspReqBaos.toByteArray();

    // Parse the received timestamp request.
    TimeStampRequest tspRequest = null;
    TimeStampResponse2 tspResp = null;
    try
    {
      tspRequest = new TimeStampRequest(tspReq);
    } catch (ParseException e)
    {
      Logger.logException(e);
      status = "Time stamp request parse error: " + e.getMessage();
      Logger.logError(status);
      // A parse error does not end the request: it becomes an encoded rejection response that is
      // still counted against the quota and stored below.
      tspResp = new TimeStampResponse2(status, false, false, false, true, false, false, false, false);
    }

    // Forward a valid timestamp request, otherwise answer with a rejection.
    if (null == tspResp)
    {
      if (tspRequest.isValid())
      {
        // Only a valid request is forwarded; a forwarding failure propagates as an IOException
        // before any quota is spent.
        tspResp = new TimeStampResponse2(forwardTimestampRequest(tspReq, tspRequest.getHash(), tspRequest.getNonce()));
      } else
      {
        // An invalid request is answered with a rejection carrying the parser's hash, policy and
        // extension flags, and it also consumes quota.
        tspResp = new TimeStampResponse2(tspRequest.getStatusMessage(), tspRequest.isHashMismatch(), false, false,
            false, tspRequest.isPolicyRejected(), tspRequest.isExtensionRejected(), false, false);
      }
    }

    // Answer with the timestamp response.
    final byte[] tspResponse = tspResp.getEncoded();

    // Update the quota.
    // Check whether the quota was not exhausted or removed in the meantime.
    TimestampQuota reloadedValidQuota = null;
    try
    {
      // The quota is looked up again because forwarding can take a while and the quota may have
      // been used up or removed in the meantime.
      reloadedValidQuota = timestampQuotaDao.findValidQuota(requestingUserId, connection);
    } catch (Exception e)
    {
      status = "Timestamp quota check failed.";
      Logger.logError(status + " " + e.getMessage());
      Logger.logException(e);
      sendError(output, HttpURLConnection.HTTP_INTERNAL_ERROR, status);
      throw new IOException(status);
    }
    if (null == reloadedValidQuota)
    {
      status = "All valid timestamp quotas of the authenticated user have gone.";
      responseStatus = HttpURLConnection.HTTP_PAYMENT_REQUIRED;
      sendError(output, responseStatus, status);
      throw new IOException(status);
    }

    // Update the remaining quota.
    final long remainingQuota = reloadedValidQuota.getRemainingQuota() - 1L;
    final TimestampQuota setQuota = new TimestampQuota();
    setQuota.setRemainingQuota(remainingQuota);
    final TimestampQuota whereQuota = new TimestampQuota();
    // The update matches only on the id, with no condition on the old remaining value, so two
    // concurrent requests can both write the same new value.
    whereQuota.setId(reloadedValidQuota.getId());

    // Update the timestamp quota.
    long updatedt = 0;
    try
    {
      updatedt = timestampQuotaDao.update(setQuota, whereQuota, connection);
    } catch (Exception e)
    {
      status = "'Could not update the timestamp quota.";
      Logger.logError(status + " " + e.getMessage());
      Logger.logException(e);
      responseStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
      sendError(output, responseStatus, status);
      throw new IOException(status);
    }

    // Any row count other than one is treated as a failure, including a row removed between the
    // reload and the update.
    if (updatedt != 1)
    {
      status = "'Could not update the timestamp quota.";
      Logger.logError(status + " The update affected " + updatedt + " rows instead of 1.");
      responseStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
      sendError(output, responseStatus, status);
      throw new IOException(status);
    }

    // Write an info message about the update of the timestamp quota to the
    // process log.
    Logger.logInfo("Updated the timestamp quota valid from " + reloadedValidQuota.getValidFrom() + " until "
        + reloadedValidQuota.getValidUntil() + " of userId " + requestingUserId + " to "
        + (reloadedValidQuota.getRemainingQuota().longValue() - 1L)
        + " of " + reloadedValidQuota.getTotalQuota() + " timestamps remaining.");

    // Store the issued timestamp in the database.
    IssuedTimestampDao issuedTimestampDao = new IssuedTimestampDao(RequestContext.getInstance(), null);
    IssuedTimestamp its = new IssuedTimestamp();
    its.setAuthUserIdId(requestingUserId);
    // The generation time comes from the response, so a rejection stores whatever time that
    // response reports.
    its.setGenTime(tspResp.getTime());
    its.setTimestamp(tspResponse);
    try
    {
      // The timestamp is stored before the reply is written, so a database failure is sent to the
      // client as a 500 and it never receives the token.
      issuedTimestampDao.save(its, connection);
    } catch (Exception e)
    {
      status = "'Could not store the timestamp in the database.";
      Logger.logError(status + " " + e.getMessage());
      Logger.logException(e);
      responseStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
      sendError(output, responseStatus, status);
      throw new IOException(status);
    }

    // Send HTTP headers for the timestamp response and send the timestamp
    // response.
    output.write("HTTP/1.1 200 OK\r\n".getBytes(StandardCharsets.UTF_8));
    output.write("Connection: close\r\n".getBytes(StandardCharsets.UTF_8));
    output.write("Content-Type: application/timestamp-reply\r\n".getBytes(StandardCharsets.UTF_8));
    output.write(("Content-Length: " + tspResponse.length + "\r\n").getBytes(StandardCharsets.UTF_8));
    output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    output.write(tspResponse);

    // If exactly 10% of the total quota remain then remind the user by
    // e-mail.
    if (reloadedValidQuota.getTotalQuota().longValue() / 10L == remainingQuota)
    {
      Logger.logInfo("Will remind the userID " + requestingUserId
          + " that his newest timestamp quota which is expiring on " + reloadedValidQuota.getValidUntil()
          + " is still good for " + reloadedValidQuota.getRemainingQuota() + " timestamps. This is 10% of the original total quota.");
      // The in-memory copy still holds the old value; it is set to the new remaining count before
      // being passed to the reminder.
      reloadedValidQuota.setRemainingQuota(remainingQuota);
      try
      {
        timestampQuotaDao.warnExpiringQuota(reloadedValidQuota, scopeId, connection);
      } catch (Exception e)
      {
        Logger.logException(e);
        Logger.logError("Could not send an e-mail to the userID + " + requestingUserId + " to remind about the timestamp quota expiring on "
            + reloadedValidQuota.getValidUntil() + " of which only 10% remain: " + e.getMessage());
      }
    }
  }

  /**
   * Forward an RFC 3161 time stamp request to the time stamp server
   * configured in the properties file.
   *
   * @param requestData the encoded time stamp request to be sent
   * @param hash the message imprint of the request
   * @param nonce the nonce of the request
   * @return the received time stamp
   * @throws IOException With error information. May include error messages
   * received from the time stamp server.
   */
  private static ArchiveTimestamp forwardTimestampRequest(byte[] requestData, byte[] hash, BigInteger nonce) throws IOException
          
  {
    ArchiveTimestamp tst;
    RequestContext context = RequestContext.getInstance();
    try
    {
      ServerConfig settings = context.getSettings();
      String tspURL = settings.getOversigTimeStampServerUrl();
      Logger.logTrace("Forward tspURL " + tspURL);
      // The URL is checked here before the Timestamper is built, since its constructor rejects a
      // null URL.
      if (null == tspURL)
      {
        throw new IOException(
            "To forwared a timestamp the URL of the timestamp server has to be configured in the properties file using the property 'oversig.timestampserver.url'.");
      }

      String tspUser = settings.getOversigTimeStampServerHttpUsername();
      Logger.logTrace("Forward tspUser name " + tspUser);
      String tspPass = settings.getOversigTimeStampServerHttpPassword();
      Logger.logTrace("Forward tspUser password is " + (tspPass == null?"not ":"") + "set.");
      int timestampSendRequestsMaxPerDay = settings.getTimestampSendRequestsMaxPerDay();
      // A negative daily maximum means no limit, so the limit is logged only when it is zero or
      // more.
      if (0 <= timestampSendRequestsMaxPerDay)
      {
        Logger.logTrace(
            "Will not forward more than " + timestampSendRequestsMaxPerDay + " timestamp requests per day.");
      }

      SoftCertKeyStore softCert = null;
      String pkcs12Filename = settings.getOversigTimeStampServerKeyFilename();
      if (pkcs12Filename != null)
      {
        Logger.logTrace("Loading software cert for forward timestamp request signature or TLS client authentication");
        final String pkcs12Password = settings.getOversigTimestampServerKeyPassword();
        softCert = new SoftCertKeyStore(new TimestampCertProvider(settings), pkcs12Filename, null, pkcs12Password);
      }

      TlsClientSessionCache tlsSessionCache;
      if (null != softCert)
      {
        // When request signing is configured, tlsSessionCache is left null and the key file is not
        // used for TLS client authentication.
        if (settings.isOversigTimeStampServerSignReq())
        {
          Logger.logWarning("Forward time stamp request signature not implemented yet.");
          
          tlsSessionCache = null;
        } else
        {
          // Use the software certificate for TLS client authentication.
          Logger.logTrace("Will authenticate the TLS connection if requested by the forward TSP server.");
          tlsSessionCache = new TlsClientSessionCache(new SecureRandomSource(RequestContext.getRandom()));
          tlsSessionCache.setHandler(new TlsAuthenticatorAdapter(softCert));
        }
      } else
      {
        // Do not send any client certificate at all.
        tlsSessionCache = new TlsClientSessionCache(new SecureRandomSource(RequestContext.getRandom()));
      }

      // The two zeros are the connect and read timeouts of the timestamp client: none is configured.
      Timestamper timestamper = new Timestamper(tspURL, tlsSessionCache, 0,
          0, RequestContext.getRandom(), timestampSendRequestsMaxPerDay, tspUser,
          tspPass, settings);

      Logger.logVerbose("Forwarding a time stamp request.");
      tst = null;
      // The loop body either returns a token or throws, so it runs once unless requestTimestamp
      // returns null.
      while (null == tst)
      {
        try
        {
          tst = timestamper.requestTimestamp(requestData, hash, nonce);
        } catch (Exception e)
        {
          Logger.logException(e);
          throw new SecSignerException("Forward time stamp request failed: " + e.getMessage());
        }
      }
      Logger.logInfo("Time stamp received from the forward server.");
    } catch (Exception e)
    {
      Logger.logException(e);
      // All failures, including missing configuration, reach the caller as an IOException with the
      // cause's message.
      throw new IOException("Could not get a time stamp from the forward server: " + e.getMessage());
    }
    return tst;
  }

  /**
   * Send an HTTP 401 response with an authentication challenge.
   *
   * @param output Will get the HTTP response.
   * @param errUserMsg Will go into the HTTP response body.
   * @throws IOException Connection write error.
   */
  private static void sendAuthChallenge(OutputStream output, String errUserMsg) throws IOException
  {
    // 401 Unauthorized must include a WWW-Authenticate response header field
    // with at least one challenge.
    sendHttpResponse(output, HttpURLConnection.HTTP_UNAUTHORIZED, "WWW-Authenticate: Basic realm=SecPKI\r\n",
        errUserMsg);
  }

  /**
   * Send an HTTP error response.
   *
   * @param output Will get the HTTP response.
   * @param statusCode The HTTP status code.
   * @param errUserMsg Will go into the HTTP response body.
   * @throws IOException Connection write error.
   */
  private static void sendError(OutputStream output, int statusCode, String errUserMsg) throws IOException
  {
    sendHttpResponse(output, statusCode, null, errUserMsg);
  }

  /**
   * The status line always carries the same reason text whatever statusCode is; only the code
   * number varies.
   */
  private static void sendHttpResponse(OutputStream output, int statusCode, String extraHeaderFields, String errUserMsg)
      throws IOException
  {
    output.write(("HTTP/1.1 " + statusCode + " Timestamp request could not be processed.\r\n")
        .getBytes(StandardCharsets.UTF_8));
    if (null != extraHeaderFields)
    {
      // Additional HTTP header stuff.
      output.write(extraHeaderFields.getBytes(StandardCharsets.UTF_8));
    }
    output.write("Connection: close\r\n".getBytes(StandardCharsets.UTF_8));
    // No Content-Length is sent, so the client finds the end of the body when the connection is
    // closed.
    output.write("Content-Type: text/html\r\n\r\n<HTML><BODY>\r\n".getBytes(StandardCharsets.UTF_8));
    output.write((errUserMsg + "\r\n</BODY></HTML>").getBytes(StandardCharsets.UTF_8));
  }
}
