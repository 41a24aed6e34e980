package welroren.secsignersigg;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.OcspCertIDIssuer;
import welroren.user.bo.UserId;

/**
 * REST handler which requests and imports OCSP responses, and which creates and signs OCSP responses with an uploaded soft key.
 */
public class OcspResponseRestHandler extends CertOcspRespSearch
{

  /**
   * GET is not supported by this handler.
   */
  @Override
  protected void doGet(final RequestContext pQueryContext, final Connection pConnection) throws SecResultException
  {
    // GET is rejected; only POST does work in this handler.
    throw methodNotAllowed();
  }


  /**
   * Imports, creates or signs OCSP responses, depending on the content of the request.
   */
  @Override
  protected void doPost(final RequestContext pQueryContext, final Connection pConnection) throws SQLException, SecSignerException, SecResultException
  {
    final HttpRequest request = getRequest();
    final JsonObject jsonContent = request.getJsonBody();

    String sDefaultUrl = null;
    boolean alwaysUseDefaultUrl = false;
    if (null != jsonContent)
    {
      sDefaultUrl = jsonContent.getString("default_ocsp_url");
      // A checkbox-style flag: only the text "on", in any case, enables it.
      alwaysUseDefaultUrl = "on".equalsIgnoreCase(jsonContent.getString("always_use_default_ocsp_url"));
    }

    if (isUsingRestDefaults())
    {
      String[] aIds;
      // The path element "all" selects every key matching the query. Any other path is read as a
      // list of keys.
      if (getPathParam(0).equalsIgnoreCase("all"))
      {
        try
        {
          aIds = findMatchingKeys(request, pConnection);
        }
        catch (final Exception e)
        {
          Logger.logException(e);
          // Failures while building the key list are reported as 400 and attributed to the
          // request.
          throw new SecResultException("Could not build the list of certificates and OCSP responses matching the specified query to create or fetch OCSP responses in the HTTP request '" + request.getRequestLine() + "': " + e.getMessage(),
                                       400);
        }
      }
      else
        aIds = getPathParamList(0);

      String sGood = null,
             sProducedAt = null,
             sRevocationTime = null,
             sRevocationReason = null,
             sThisUpdate = null,
             sNextUpdate = null;
      String sHashAlg = getFirstParamValue(new String[] { "hash_alg" });
      boolean revocationDateAfterCertValidNotAfterDateAllowed = false,
              aRevokeGoodAllowed = false;
      final DocumentContent pkcs12Content = request.getFile("softkeypkcs12");
      // aPkcs12Bytes stays null when no file was uploaded. Signing rejects that case.
      final byte[] aPkcs12Bytes = null == pkcs12Content ? null : pkcs12Content.getContent();
      final String sPkcs12Password = request.getStringParameter("softkeypwd");

      if (null != jsonContent)
      {
        sGood = jsonContent.getString("status_good");
        sProducedAt = jsonContent.getString("produced_at");
        sRevocationTime = jsonContent.getString("revocation_time");
        sRevocationReason = jsonContent.getString("revocation_reason");
        sThisUpdate = jsonContent.getString("this_update");
        sNextUpdate = jsonContent.getString("next_update");
        // A hash_alg value in the JSON body replaces the one from the query parameters, even if
        // the JSON value is null.
        sHashAlg = jsonContent.getString("hash_alg");
        revocationDateAfterCertValidNotAfterDateAllowed = "on".equalsIgnoreCase(jsonContent.getString("ocspRevocationDateAfterCertValidNotAfterDateAllowed"));
        aRevokeGoodAllowed = "on".equalsIgnoreCase(jsonContent.getString("revokeGoodAllowed"));
      }

      // The import path runs only when none of the creation or signing fields were sent. Any one
      // of them switches to create or sign mode. Among those two, a present producedAt selects
      // creation; otherwise the request signs.
      if ((null == sProducedAt) &&
          (null == sThisUpdate) &&
          (null == sNextUpdate) &&
          (null == sGood) &&
          (null == sRevocationTime) &&
          (null == sRevocationReason) &&
          (null == sHashAlg))
      {
        // Request and import OCSP responses for the specified certificates
        final ImportResult aResult = importOcspResponses(Arrays.asList(aIds), sDefaultUrl, alwaysUseDefaultUrl, pQueryContext, pConnection);
        result = new HashMap<>();
        // For a key list, "requested" is the number of given keys, even when a key matches several
        // rows or none.
        result.put("numberOfOcspRespRequested", (long)aIds.length);
        result.put("numberOfOcspRespImported", (long)aResult.getImportedCount());
        result.put("numberOfOcspRespSkipped", (long)aResult.getSkippedCount());
        result.put("numberOfOcspRespError", (long)aResult.getErrorMessages().size());
        result.put("importErrMsg", aResult.getErrorMessages());
      }
      else if (null != sProducedAt)
      {
        // Generate and store OCSP responses to be signed in the next step
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.OcspResp.createOcspResp", pQueryContext, pConnection))
          throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create an OCSP response in the certificate and OCSP response registry.",
                                       403);
        final CertificateValidator validator = RequestContext.getInstance().getCertificateValidator(pConnection);
        progress = 0L;
        // Progress counts keys, one step per certificate.
        progressMax = aIds.length;
        int numberOfOcspResponsesGenerated = 0;
        for (final String aId : aIds)
        {
          createOcspResponse(aId, sGood, sProducedAt, sRevocationTime, sRevocationReason, sThisUpdate, sNextUpdate, revocationDateAfterCertValidNotAfterDateAllowed, aRevokeGoodAllowed, validator, pConnection);
          numberOfOcspResponsesGenerated++;
          progress = progress + 1;
          // Cancellation is checked after each certificate. Responses prepared before the cancel
          // stay stored in the database.
          if (canceled)
            throw new SecSignerException("The OCSP response preparation was canceled.");
        }

        result = new HashMap<>();
        result.put("numberOfOcspResponsesGenerated", (long)numberOfOcspResponsesGenerated);
      }
      else
      {
        // Sign the OCSP responses which have been generated and stored in the previous step
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.OcspResp.signOcspResp", pQueryContext, pConnection))
          throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to sign an OCSP response in the certificate and OCSP response registry.",
                                       403);
        progress = 0L;
        progressMax = aIds.length;
        int numberOfOcspResponsesSigned = 0;
        for (final String aId : aIds)
        {
          signOcspResponse(aId, sHashAlg, aPkcs12Bytes, sPkcs12Password, pConnection);
          numberOfOcspResponsesSigned++;
          progress = progress + 1;
          // Cancellation is checked after each signature. Responses signed before the cancel stay
          // stored.
          if (canceled)
            throw new SecSignerException("The signing of OCSP responses was canceled.");
        }

        result = new HashMap<>();
        result.put("numberOfOcspResponsesSigned", (long)numberOfOcspResponsesSigned);
      }
    }
    else
    {
      // Request and import OCSP responses without a list of certificate IDs
      final ImportResult aResult = importOcspResponses(null, sDefaultUrl, alwaysUseDefaultUrl, pQueryContext, pConnection);
      result = new HashMap<>();
      // Without a key list, "requested" is computed as imported plus failed. Rows skipped for lack
      // of an OCSP URL are not included, so this can be lower than the number of rows processed.
      result.put("numberOfOcspRespRequested", (long)(aResult.getImportedCount() + aResult.getErrorMessages().size()));
      result.put("numberOfOcspRespImported", (long)aResult.getImportedCount());
      result.put("numberOfOcspRespSkipped", (long)aResult.getSkippedCount());
      result.put("numberOfOcspRespError", (long)aResult.getErrorMessages().size());
      result.put("importErrMsg", aResult.getErrorMessages());
    }
  }


  /**
   * DELETE is not supported by this handler.
   */
  @Override
  protected void doDelete(final RequestContext pQueryContext, final Connection pConnection) throws SecResultException
  {
    // DELETE is rejected.
    throw methodNotAllowed();
  }


  /**
   * Requests an OCSP response from the OCSP server for the matching or the specified certificates in the database and imports the response in the
   * CertOcspResp table.
   *
   * @param pKeys           IDs of the certificates to get an OCSP response for, or null to use all entries without an OCSP producedAt date.
   * @param pDefaultUrl     The URL of the OCSP responder to use. Can be null.
   * @param pDefaultUrlOnly True only if the defined URL shall be used, but no other URL retrieved from the certificate.
   * @param pQueryContext   The web request context to process.
   * @param pConnection     Database connection which can be used.
   * @return The numbers of imported and skipped OCSP responses and the error messages of the failed OCSP requests.
   */
  private final ImportResult importOcspResponses(final List<String> pKeys, final String pDefaultUrl, final boolean pDefaultUrlOnly, final RequestContext pQueryContext, final Connection pConnection) throws SecResultException, SecSignerException, SQLException
  {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.OcspResp.retrieveOcspResp", pQueryContext, pConnection))
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of a certificate in the certificate and OCSP response registry.",
                                   403);

    final UserId aUserId = permissionChecker.getCurrentUser();
    // requireNonNull throws NullPointerException with this message when nobody is logged in.
    Objects.requireNonNull(aUserId, "Cannot request OCSP responses since the logged-in UserId is null.");
    final Long orgId = aUserId.getOrgId();
    // The organisation ID is stored with each imported response, so it must be present.
    Objects.requireNonNull(orgId, "Cannot request OCSP responses since the logged-in UserId does not have an orgId.");

    final OcspResponseImporter importer = new OcspResponseImporter(pQueryContext, getIdentityProvider());

    // Find the stored certificates and OCSP responses to get OCSP responses for
    List<CertOcspResp> aRows;
    if (null == pKeys)
    {
      // Get all stored certificates and OCSP responses to get OCSP responses for
      final CertOcspResp aCertOcspRespKey = new CertOcspResp();
      // With no key list, only rows whose OcspProducedAt is null are selected, which means rows
      // that have never received a response.
      aCertOcspRespKey.setSortAttributes(new String[] { "OcspProducedAt" });
      aRows = importer.findByExample(aCertOcspRespKey, pConnection);
    }
    else
    {
      // Get the specified certificates and OCSP responses to get OCSP responses for
      aRows = new ArrayList<>();
      // Each key may match several rows, and all of them are collected.
      for (final String aDbKey : pKeys)
        aRows.addAll(importer.findByExample(parseRestKey(aDbKey), pConnection));
    }

    // For all the entries get an OCSP response
    int numberOfOcspResponseImported = 0,
        numberOfOcspRequestFailed = 0,
        numberOfOcspResponseSkipped = 0;
    final LinkedList<String> importErrMessages = new LinkedList<>();
    if (!aRows.isEmpty())
    {
      progress = 0L;
      // Progress here counts rows found, not keys given.
      progressMax = aRows.size();

      final CertificateValidator validator = RequestContext.getInstance().getCertificateValidator(pConnection);
      // The validator is shared through the request context, so it is reset before this batch.
      validator.reset();

      try
      {
        final Map<String,Object> ocspStatusRespMap = new HashMap<>();

        for (final CertOcspResp aCertOcspResp : aRows)
        {
          progress = progress + 1;
          nameOverride = "Requesting an OCSP response for certificate SN " + aCertOcspResp.getCertSerialNumber();
          // Cancellation is checked before each request. Rows imported so far remain stored.
          if (canceled)
            throw new SecSignerException("The OCSP response retrieval was canceled.");

          // Validate the certificate and get an OCSP response
          final CertificateBase aResult = buildResultEntry(aCertOcspResp);
          final CertStatusRequest aCertStatusRequest = new CertStatusRequest(aResult);
          // The cache is bypassed so a fresh response is fetched from the responder instead of a
          // cached status.
          aCertStatusRequest.setCacheEnabled(false);
          // The validation date is the earlier of valid-not-after and now. For example, a
          // certificate that expired last year is checked at its expiry instant, and a still-valid
          // one is checked at the current time.
          Date aDateTime = aResult.getNotAfter();
          final Date now = new Date();
          if (aDateTime.after(now))
            aDateTime = now;
          aCertStatusRequest.setDateToCheck(aDateTime);
          // The CRL fallback is switched off because only an OCSP response can be imported here.
          aCertStatusRequest.setCheckType(0);
          aCertStatusRequest.setOcspUrl(pDefaultUrl);
          aCertStatusRequest.setForceDefaultOcsp(pDefaultUrlOnly);
          boolean aIsImported = false;
          try
          {
            // Any failure from validate is caught per row, so one certificate cannot abort the
            // loop. The OCSP results attached to the request are still read afterwards, so a
            // response can be imported even when validation reported an error code.
            validator.validateChain(aCertStatusRequest, true, Integer.valueOf(0), null, orgId, pConnection);
            Logger.trace("OCSP validation successful. Status OK.");
          }
          catch (final SecSignerException e)
          {
            ocspStatusRespMap.put("exception", e);
            ocspStatusRespMap.put("error", e.getMessage());

            String sMsg = null;
            switch (e.getStatus())
            {
              // No OCSP check possible for this certificate since its certificate chain can not be validated.
              case 304:
              case 325:
                sMsg = "No OCSP check possible for this certificate since its certificate chain can not be validated: " + e.getMessage();
                break;

              // Code 308 records no error message and is not counted as failed. Any OCSP response
              // received for it is still imported below.
              case 308:
                break;

              // OCSP server cannot be reached
              case 313:
                sMsg = "OCSP server cannot be reached: " + e.getMessage();
                break;

              // No OCSP URL known for this certificate
              case 316:
                Logger.debug("No OCSP URL known for this certificate: " + e.getMessage());
                ++numberOfOcspResponseSkipped; // One "OCSP request" skipped since no OCSP responder URL is known for it.
                break;

              // OCSP status Unknown
              case 319:
                sMsg = "OCSP status Unknown: " + e.getMessage();
                break;

              // Any other code is counted as a failure, and the certificate is logged for
              // diagnosis.
              default:
                sMsg = "Unsupported OCSP response status: " + e.getStatus() + ": " + e.getMessage();
                Logger.error(aResult.toString());
                Logger.error(sMsg);
            }
            if (null != sMsg)
            {
              Logger.error(sMsg);
              importErrMessages.add(sMsg);
            }
          }
          catch (final Exception e)
          {
            Logger.logExceptionWithMessage(e, "OCSP server cannot be reached: " + e.getMessage());
          }

          // Get the OCSP response and store the OCSP status info locally
          final OcspResult[] aOcspResults = aCertStatusRequest.getExtensions();
          if (null != aOcspResults && aOcspResults.length > 0)
          {
            final byte[] aResponse = aOcspResults[0].getResponseBytes();
            final OcspResponse ocspResponse = new OcspResponse(aResponse);
            final CertStatus[] aCertStatuses = ocspResponse.getSingleResponses();
            // Only a response with exactly one certificate status is stored. Zero or several
            // statuses only log a warning, and the row is not counted as imported.
            if (null != aCertStatuses && aCertStatuses.length == 1)
            {
              final CertStatus aCertStatus = aCertStatuses[0];
              final Date aThisUpdate = aCertStatus.getThisUpdate();
              final Date aNextUpdate = aCertStatus.getNextUpdate();
              final Date aRevokedAt = aCertStatus.getRevocationTime();
              final Integer aRevokedReason = aCertStatus.getRevocationReason();

              final boolean aNewValidationOutcome = true,
                            aValidatedBySecSigner = true;
              // The result key has the form "<issuerId>-<serialNumber>", for example "17-4711".
              final String resultKey = aCertOcspResp.getOcspCertIdIssuerId().toString() + "-" + aCertOcspResp.getCertSerialNumber();

              importer.importOcspResponse(ocspResponse, aResponse, aCertStatus.getStatus(), aThisUpdate,
                                         aNextUpdate, ocspResponse.getProducedAt(), aRevokedAt, aRevokedReason,
                                         aCertOcspResp.getOcspCertIdIssuerId(), aCertOcspResp.getCertSerialNumber(), aNewValidationOutcome,
                                         aValidatedBySecSigner, orgId, pConnection);

              ocspStatusRespMap.put(resultKey, aCertStatus.getStatus());
              aIsImported = true;
            }
            else
              Logger.warn("OCSP response cert status missing in OCSP response for " + aResult);

          }

          if (aIsImported)
            ++numberOfOcspResponseImported;

          // A progress line is written whenever imported plus skipped is a multiple of 200. The
          // sum is still 0 while only failures occur, so in that case the line is written for
          // every row.
          if (0 == (numberOfOcspResponseImported + numberOfOcspResponseSkipped) % 200)
            Logger.trace("So far " + numberOfOcspResponseImported + " OCSP responses imported, " +
                         importErrMessages.size() + " OCSP requests failed and " + numberOfOcspResponseSkipped +
                         " OCSP requests skipped because no OCSP URL is known.");
        }

        numberOfOcspRequestFailed = importErrMessages.size();
        Logger.info("Overall " + numberOfOcspResponseImported + " OCSP responses imported, " + numberOfOcspRequestFailed + " OCSP requests failed and " + numberOfOcspResponseSkipped + " OCSP requests skipped because no OCSP URL is known.");
      }
      catch (final Exception e)
      {
        Logger.logException(e);
        throw new SecSignerException("Failed to generate a REST response list for the certificates and OCSP responses found in the database: " + e.getMessage());
      }
    }

    // Only the imported and skipped counts and the error messages carry data here; the other
    // counters are passed as 0.
    return new ImportResult(0, 0, numberOfOcspResponseImported, numberOfOcspResponseSkipped, 0, 0, importErrMessages);
  }


  /**
   * Prepares for the signing of an OCSP response, storing the generated data for it in the database, but without a signature.
   *
   * @param pId                        ID of the certificate to generate an OCSP response for, consisting of its serial number and its issuer ID.
   * @param pStatusGood                Specifies if the OCSP response shall be created with status Good. Otherwise, the status will be "Revoked".
   *                                   If not specified, the status is Good unless a revocation date is known.
   * @param pProducedAt                The date and time when the OCSP response has been produced.
   * @param pRevocationTime            The date when the certificate was revoked. null, if the status of the OCSP response is "Good".
   * @param pRevocationReasonId        The ID of the reason why the certificate was revoked. null or "none", if no reason is specified.
   * @param pThisUpdate                The thisUpdate field to be included in the OCSP response.
   * @param pNextUpdate                The nextUpdate field to be included in the OCSP response.
   * @param pAllowRevocationAfterValid True only if the revocation time specified to create the OCSP response does not need to be before the
   *                                   valid-not-after date of the certificate for which this OCSP response will be generated.
   * @param pAllowRevokeGood           True only if a revocation may be specified although an OCSP response with status Good is stored for the
   *                                   certificate.
   * @param pValidator                 The certificate validator used to find the known revocation information of the certificate.
   * @param pConnection                Database connection which can be used.
   */
  private final void createOcspResponse(final String pId, final String pStatusGood, final String pProducedAt, final String pRevocationTime, final String pRevocationReasonId, final String pThisUpdate, final String pNextUpdate, final boolean pAllowRevocationAfterValid, final boolean pAllowRevokeGood, final CertificateValidator pValidator, final Connection pConnection) throws SecResultException
  {
    final RequestContext ctx = RequestContext.getInstance();
    final UserId aUserId = permissionChecker.getCurrentUser();
    Objects.requireNonNull(aUserId, "Cannot create an OCSP response since the logged-in UserId is null.");
    final Long orgId = aUserId.getOrgId();
    Objects.requireNonNull(orgId, "Cannot create an OCSP response since the logged-in UserId does not have an orgId.");

    // pProducedAt null is not allowed. That date needs to be specified.
    if (null == pProducedAt)
      throw new SecResultException("No producedAt date for the OCSP response to generate specified.", 400);

    // pId null is not allowed. That ID needs to be specified.
    if (null == pId)
      throw new SecResultException("No ID of the certificate to generate an OCSP response for specified.", 400);

    // pThisUpdate null is not allowed. That date needs to be specified.
    if (null == pThisUpdate)
      throw new SecResultException("No thisUpdate date for the OCSP response to generate specified.", 400);

    // pNextUpdate null is not allowed. That date needs to be specified.
    if (null == pNextUpdate)
      throw new SecResultException("No nextUpdate date for the OCSP response to generate specified.", 400);

    final OcspResponseImporter importer = new OcspResponseImporter(ctx, getIdentityProvider());

    // Split the pId parameter into serial number and OCSP cert ID issuer ID.
    CertOcspResp aCertOcspRespKey;
    try
    {
      aCertOcspRespKey = parseRestKey(pId);
    }
    catch (final SecSignerException aE)
    {
      // A key that cannot be split is reported as a client error (400).
      throw new SecResultException("Could not split the specified certificate ID to generate an OCSP response for into serial number and issuer ID: " + aE.getMessage(), 400);
    }

    nameOverride = "Generating an OCSP response for certificate SN " + aCertOcspRespKey.getCertSerialNumber();

    // Find the stored certificate and OCSP responses to get OCSP responses for
    List<CertOcspResp> aRows;
    try
    {
      aRows = importer.findByExample(aCertOcspRespKey, pConnection);
    }
    catch (final Exception aE)
    {
      Logger.logException(aE);
      throw new SecResultException("The entry '" + pId + "' in the table CertOcspResp cannot be retrieved to create an OCSP response: " + aE.getMessage(), 500, aE);
    }
    final int rowCount = aRows.size();
    if (1 != rowCount)
      throw new SecResultException("The query for the entry '" + pId + "' in the table CertOcspResp to create an OCSP response has found " + rowCount + " rows instead of one.", 500);

    final CertOcspResp certOcspResp = aRows.get(0);

    // Parse the dates
    Date producedAtDate;
    try
    {
      producedAtDate = parseDate(pProducedAt);
    }
    catch (final ParseException aE)
    {
      throw new SecResultException("Could not parse the specified producedAt date to create an OCSP response: " + aE.getMessage(), 400);
    }
    Date thisUpdateDate;
    try
    {
      thisUpdateDate = parseDate(pThisUpdate);
    }
    catch (final ParseException aE)
    {
      throw new SecResultException("Could not parse the specified thisUpdate date to create an OCSP response: " + aE.getMessage(), 400);
    }
    Date nextUpdateDate;
    try
    {
      nextUpdateDate = parseDate(pNextUpdate);
    }
    catch (final ParseException aE)
    {
      throw new SecResultException("Could not parse the specified nextUpdate date to create an OCSP response: " + aE.getMessage(), 400);
    }

    // Revocation date and reason already known for the certificate
    final Date aStoredRevocationTime;
    final Long aStoredRevocationReason;
    try
    {
      // Known revocation data for the certificate is read from earlier OCSP responses or CRLs and
      // is checked against the request below.
      final CertStatusInfo aCertStatusInfo = OcspResponseImporter.checkRevocation(certOcspResp, pId, pValidator, orgId, false, pConnection);
      aStoredRevocationTime = aCertStatusInfo.getInvalidityDate();
      aStoredRevocationReason = aCertStatusInfo.getRevocationReason();
    }
    catch (final SecSignerException aE)
    {
      Logger.logException(aE);
      throw new SecResultException("Could not create an OCSP response since the revocation date covering the certificate " + pId + " could not be read from the database: " + aE.getMessage(), 400);
    }

    Boolean aStatusGood = null;
    // Boolean.valueOf yields true only for "true", ignoring case. Any other non-empty text, for
    // example "yes", means an explicit Revoked status.
    if (null != pStatusGood && !pStatusGood.isEmpty())
      aStatusGood = Boolean.valueOf(pStatusGood);

    Date aRevocationTime = null;
    if (null != pRevocationTime && !pRevocationTime.isEmpty())
    {
      try
      {
        aRevocationTime = parseDate(pRevocationTime);
      }
      catch (final ParseException aE)
      {
        throw new SecResultException("Could not parse the specified revocation time to create an OCSP response: " + aE.getMessage(), 400);
      }
    }

    Long aRevocationReason = null;
    // An empty reason or "none" means no reason. Any other value must parse as a decimal long,
    // otherwise the request fails with 400.
    if (null != pRevocationReasonId && !pRevocationReasonId.isEmpty() && !pRevocationReasonId.equalsIgnoreCase("none"))
    {
      try
      {
        aRevocationReason = Long.valueOf(pRevocationReasonId);
      }
      catch (final Exception aE)
      {
        throw new SecResultException("Could not parse the specified revocation reason ID to create an OCSP response: " + aE.getMessage(), 400);
      }
    }

    // An explicit status of Good is rejected as soon as any revocation time or reason is known,
    // whether it came from the request or from earlier OCSP or CRL data.
    if (null != aStatusGood && aStatusGood && (null != aStoredRevocationTime || null != aRevocationTime || null != aStoredRevocationReason || null != aRevocationReason))
      throw new SecResultException("Could not create an OCSP response with status Good because a revocation date (" + aRevocationTime + ") or a revocation reason (" + aRevocationReason + ") was specified in the request or a revocation date (" + aStoredRevocationTime + ") or a revocation reason (" + aStoredRevocationReason + ") is already known from a previous OCSP response or a CRL covering the certificate " + pId + ".", 400);

    // A requested revocation time must equal the one already known. A differing value is rejected
    // rather than overwriting it.
    if (null != aStoredRevocationTime && null != aRevocationTime && !aStoredRevocationTime.equals(aRevocationTime))
      throw new SecResultException("Could not create an OCSP response because the revocation date (" + aRevocationTime + ") specified in the request does not equal the revocation date (" + aStoredRevocationTime + ") known already from a previous OCSP response or a CRL covering the certificate " + pId + ".", 400);

    // Reasons are compared as int values because both sides are Long objects, and comparing the
    // objects would test identity, not value.
    if (null != aStoredRevocationReason && null != aRevocationReason && aStoredRevocationReason.intValue() != aRevocationReason.intValue())
      throw new SecResultException("Could not create an OCSP response because the revocation reason (" + aRevocationReason + ") specified in the request does not equal the revocation reason (" + aStoredRevocationReason + ") known already from a previous OCSP response or a CRL covering the certificate " + pId + ".", 400);

    // A revocation contradicting a stored OCSP response with status GOOD needs to be allowed explicitly.
    if ((null != aRevocationReason || null != aRevocationTime) && null != certOcspResp.getOcspResp() && 0 == certOcspResp.getOcspCertStatus().intValue())
    {
      final String aMsg = "The revocation date (" + aRevocationTime + ") or revocation reason (" + aRevocationReason + ") specified in the request contradicts the OCSP response with status GOOD found in the database for the certificate with the serial number " + certOcspResp.getCertSerialNumber() + ".";
      if (pAllowRevokeGood)
        Logger.warn(aMsg + " Will create an OCSP response with status REVOKED anyway since the user has explicitly allowed this in this request.");
      else
        throw new SecResultException(aMsg + " Please allow this status change to REVOKED explicitly and send the request again.", 400);
    }

    // A revocation time after the valid-not-after time of the certificate needs to be allowed explicitly.
    if (null != aRevocationTime && null != certOcspResp.getCertValidNotAfter() && certOcspResp.getCertValidNotAfter().before(aRevocationTime))
    {
      final String aMsg = "The revocation date (" + aRevocationTime + ") specified in the request is after the valid-not-after-date (" + certOcspResp.getCertValidNotAfter() + ") of the certificate with the serial number " + certOcspResp.getCertSerialNumber() + ".";
      if (pAllowRevocationAfterValid)
        Logger.warn(aMsg + " Will create an OCSP response anyway since the user has explicitly allowed this in this request.");
      else
        throw new SecResultException(aMsg + " Please allow this late revocation date explicitly and send the request again.", 400);
    }

    // The revocation time/reason already known for the certificate take precedence.
    if (null != aStoredRevocationTime)
      aRevocationTime = aStoredRevocationTime;
    if (null != aStoredRevocationReason)
      aRevocationReason = aStoredRevocationReason;

    // A reason alone is not enough. A revocation time must exist from the request or from stored
    // data.
    if (null != aRevocationReason && null == aRevocationTime)
      throw new SecResultException("Could not create an OCSP response since a revocation reason (" + aRevocationReason + ") has been specified in the request but no revocation date was specified in the request and no revocation date from a previous OCSP response or a CRL covering the certificate " + pId + " is available.", 400);

    // An explicit Revoked status needs a revocation time from the request or from stored data.
    if (Boolean.FALSE.equals(aStatusGood) && null == aRevocationTime)
      throw new SecResultException("Could not create an OCSP response with status Revoked since no revocation date was specified in the request, no previous OCSP response is available and no revocation date from a CRL covering the certificate " + pId + " is available.", 400);

    // Without an explicit status, the status is Good unless a revocation date is known.
    final boolean isStatusGood = (null != aStatusGood ? aStatusGood : null == aRevocationTime);

    // The serial number is stored as a decimal string, so it is parsed with radix 10.
    final BigInteger sn = new BigInteger(certOcspResp.getCertSerialNumber(), 10);
    Logger.debug("Storing the information for an OCSP response to be signed by another user for ocspCertIdIssuer=" + certOcspResp.getOcspCertIdIssuerId() + ", SN=" + sn + ", producedAtDate=" + producedAtDate + ", thisUpdate=" + thisUpdateDate + ", nextUpdate=" + nextUpdateDate + " with status " + (isStatusGood ? "Good" : "Revoked at " + aRevocationTime + " with reason " + aRevocationReason + "(" + (null == aRevocationReason ? "<not specified>" : CertStatus.reasonName(aRevocationReason.intValue())) + ")") + ".");

    // Any existing response for this issuer and serial number is deleted before the row is
    // rewritten. The prepared data must then not be mixed with an earlier signed response.
    new OcspResponseStore(RequestContext.getInstance(), getIdentityProvider()).storeOcspResponse(certOcspResp.getOcspCertIdIssuerId(),
                                                                                                 certOcspResp.getCertSerialNumber(),
                                                                                                 null,
                                                                                                 false,
                                                                                                 pConnection);

    // Update the database
    final long recordsUpdated;
    // The stored status code is 0 for Good and 1 for Revoked, matching the value the signing step
    // writes.
    final int aOcspCertStatus = (isStatusGood ? 0 : 1);

    final CertOcspResp aCertOcspRespUpdate = new CertOcspResp();
    // Clearing OcspResp marks the row as prepared but unsigned. signOcspResponse relies on exactly
    // this state.
    aCertOcspRespUpdate.setUpdateNullAttributes(new String[] { "OcspResp", "ocspTimestamp" });
    aCertOcspRespUpdate.setOcspCertStatus(Long.valueOf(aOcspCertStatus));
    aCertOcspRespUpdate.setOcspThisUpdate(thisUpdateDate);
    aCertOcspRespUpdate.setOcspNextUpdate(nextUpdateDate);
    aCertOcspRespUpdate.setOcspProducedAt(producedAtDate);
    aCertOcspRespUpdate.setOcspRevocationTime(aRevocationTime);
    aCertOcspRespUpdate.setOcspRevocReason(aRevocationReason);

    final CertOcspResp aCertOcspRespKeys = new CertOcspResp();
    aCertOcspRespKeys.setOcspCertIdIssuerId(certOcspResp.getOcspCertIdIssuerId());
    aCertOcspRespKeys.setCertSerialNumber(certOcspResp.getCertSerialNumber());

    try
    {
      recordsUpdated = importer.update(aCertOcspRespUpdate, aCertOcspRespKeys, pConnection);
    }
    catch (final Exception aE)
    {
      Logger.logException(aE);
      throw new SecResultException("The information for an OCSP response to be generated could not be stored in the entry '" + pId + "' in the table CertOcspResp: " + aE.getMessage(), 500, aE);
    }

    // The update must hit exactly one row. 0 or several rows mean the key no longer identifies a
    // single entry.
    if (1 != recordsUpdated)
      throw new SecResultException("The SQL update to store the information for an OCSP response to be generated for the entry '" + pId + "' in the table CertOcspResp has updated " + recordsUpdated + " rows instead of one.", 500);
  }


  /**
   * Signs an OCSP response which has been prepared before and stores the signed OCSP response in the database.
   *
   * @param pId             ID of the certificate to sign an OCSP response for, consisting of its serial number and its issuer ID.
   * @param pHashAlg        Name of the hash algorithm to sign the OCSP response with.
   * @param pPkcs12Bytes    PKCS#12 software key to sign the OCSP response with.
   * @param pPkcs12Password PIN/password of the PKCS#12 software key to sign the OCSP response with.
   * @param pConnection     Database connection which can be used.
   */
  private final void signOcspResponse(final String pId, final String pHashAlg, final byte[] pPkcs12Bytes, final String pPkcs12Password, final Connection pConnection) throws SecResultException
  {
    final RequestContext ctx = RequestContext.getInstance();
    final UserId aUserId = permissionChecker.getCurrentUser();
    Objects.requireNonNull(aUserId, "Cannot sign an OCSP response since the logged-in UserId is null.");
    final Long orgId = aUserId.getOrgId();
    Objects.requireNonNull(orgId, "Cannot sign an OCSP response since the logged-in UserId does not have an orgId.");

    // pId null is not allowed. That ID needs to be specified.
    if (null == pId)
      throw new SecResultException("No ID of the certificate to sign an OCSP response for specified.", 400);

    // pHashAlg null is not allowed. That algorithm needs to be specified.
    if (null == pHashAlg)
      throw new SecResultException("No hash algorithm name for the OCSP response to generate specified.", 400);

    // Make sure that the OCSP responses can be signed
    if (null == pPkcs12Bytes)
      throw new SecResultException("No software key in PKCS#12 format to sign OCSP responses uploaded.", 400);
    // An empty password is rejected just like a missing one.
    if (null == pPkcs12Password || pPkcs12Password.isEmpty())
      throw new SecResultException("No password/PIN for the uploaded softkey to sign OCSP responses specified.", 400);

    final OcspResponseImporter importer = new OcspResponseImporter(ctx, getIdentityProvider());

    // Split the pId parameter into serial number and OCSP cert ID issuer ID.
    CertOcspResp aCertOcspRespKey;
    try
    {
      aCertOcspRespKey = parseRestKey(pId);
    }
    catch (final SecSignerException aE)
    {
      throw new SecResultException("Could not split the specified certificate ID to sign an OCSP response for into serial number and issuer ID: " + aE.getMessage(), 400);
    }

    nameOverride = "Signing an OCSP response for certificate SN " + aCertOcspRespKey.getCertSerialNumber();

    // Find the stored certificate and OCSP responses to get OCSP responses for
    List<CertOcspResp> aRows;
    try
    {
      aRows = importer.findByExample(aCertOcspRespKey, pConnection);
    }
    catch (final Exception aE)
    {
      Logger.logException(aE);
      throw new SecResultException("The entry '" + pId + "' in the table CertOcspResp cannot be retrieved to sign an OCSP response: " + aE.getMessage(), 500, aE);
    }
    final int rowCount = aRows.size();
    // The parsed key must identify exactly one row. Otherwise the failure is reported as a server
    // error (500).
    if (1 != rowCount)
      throw new SecResultException("The query for the entry '" + pId + "' in the table CertOcspResp to sign an OCSP response has found " + rowCount + " rows instead of one.", 500);

    final CertOcspResp certOcspResp = aRows.get(0);

    // Get the OcspCertIDIssuer row of the specified certificate
    final OcspCertIDIssuerDao aOcspCertIDIssuer = new OcspCertIDIssuerDao(ctx, getIdentityProvider());
    final OcspCertIDIssuer aOcspCertIDIssuerKey = new OcspCertIDIssuer();
    aOcspCertIDIssuerKey.setId(certOcspResp.getOcspCertIdIssuerId());
    List<OcspCertIDIssuer> aIssuerRows;
    try
    {
      aIssuerRows = aOcspCertIDIssuer.findByExample(aOcspCertIDIssuerKey, pConnection);
    }
    catch (final Exception aE)
    {
      Logger.logException(aE);
      throw new SecResultException(
          "The entry with ID " + certOcspResp.getOcspCertIdIssuerId() + " in the table OcspCertIDIssuer cannot be retrieved to sign an OCSP response: " +
          aE.getMessage(), 500, aE);
    }
    final int aIssuerRowCount = aIssuerRows.size();
    // The issuer row referenced by the certificate row must exist exactly once.
    if (1 != aIssuerRowCount)
      throw new SecResultException(
          "The query for the entry with ID " + certOcspResp.getOcspCertIdIssuerId() + " in the table OcspCertIDIssuer to sign an OCSP response has found " +
          aIssuerRowCount + " rows instead of one.", 500);

    final OcspCertIDIssuer aCertIDIssuer = aIssuerRows.get(0);

    // A signed OCSP response must not be stored for this entry yet
    if (null != certOcspResp.getOcspResp())
      throw new SecResultException("Cannot create and sign an OCSP response for the entry with ID " + certOcspResp.getOcspCertIdIssuerId() + " in the table OcspCertIDIssuer because there is a signed OCSP response already.", 500);

    // Open the uploaded soft key to sign the OCSP response with
    final SignUnitManager signUnitManager = RequestContext.getInstance().getSignUnitManager();
    final SignUnit aSignUnit;
    try
    {
      // Opening the uploaded PKCS#12 key with the wrong password, or from invalid data, is
      // reported as 400 because the fault lies in the request.
      aSignUnit = signUnitManager.uploadSoftSignUnit(pPkcs12Bytes, pPkcs12Password, pConnection);
    }
    catch (final Exception e)
    {
      throw new SecResultException("Cannot use the soft key which has been uploaded to sign this OCSP response with: " + e.getMessage(), 400);
    }

    HashAlgorithm hashAlgo;
    try
    {
      // An unknown hash algorithm name is reported as 400.
      hashAlgo = DigestFactory.forName(pHashAlg);
    }
    catch (final Exception aE)
    {
      throw new SecResultException("Unknown hash algorithm \"" + pHashAlg + "\" for the OCSP response to sign specified.", 400);
    }

    // Create the OCSP response with all information from the database, except of the signature
    final Date aProducedAtDate = certOcspResp.getOcspProducedAt();
    final Date thisUpdateDate = certOcspResp.getOcspThisUpdate();
    final Date nextUpdateDate = certOcspResp.getOcspNextUpdate();
    // The revocation time and reason come from the row written by createOcspResponse, not from
    // this request.
    final Date aRevocationTime = certOcspResp.getOcspRevocationTime();
    final Long aRevocationReason = certOcspResp.getOcspRevocReason();
    // The reason is narrowed from Long to Integer for the CertStatus and store calls. A null
    // reason stays null.
    final Integer cRlReason = (null == aRevocationReason ? null : Integer.valueOf(aRevocationReason.intValue()));
    final boolean useRsaPss = true;
    final BigInteger sn = new BigInteger(certOcspResp.getCertSerialNumber(), 10);
    // Every signature here uses RSA-PSS. The same flag is passed to the response constructor and
    // to the sign call.
    Logger.debug("Signing an OCSP response with PSS padding=" + useRsaPss + " for ocspCertIdIssuer=" + aCertIDIssuer.getId() + ", SN=" + sn + ", producedAtDate=" + aProducedAtDate + ", thisUpdate=" + thisUpdateDate + ", nextUpdate=" + nextUpdateDate + " with status " + (null == aRevocationTime ? "OK" : "revoked at " + aRevocationTime) + ".");
    final OcspResponse aOcspResponse;
    final int aOcspCertStatus;
    try
    {
      // Build the OCSP response to be signed
      final CertificateBase aResult = buildResultEntry(certOcspResp);

      final byte[] aCertIDIssuerNameHash = Base64Codec.decode(aCertIDIssuer.getIssuerNameSha256());
      final byte[] aCertIDIssuerKeyHash = Base64Codec.decode(aCertIDIssuer.getIssuerKeySha256());

      final CertStatus aCertStatus = new CertStatus();
      aCertStatus.setThisUpdate(new AsnTime(thisUpdateDate, false));
      aCertStatus.setNextUpdate(new AsnTime(nextUpdateDate, false));
      // The CertID always uses SHA-256 as its algorithm identifier, independent of pHashAlg. The
      // stored issuer name and key hashes are inserted as decoded, so they must match that
      // identifier.
      aCertStatus.setCertId(new OcspCertId(new AlgorithmIdentifier(new Sha256Digest().getOid(), AsnNull.INSTANCE),
                                           aCertIDIssuerNameHash,
                                           aCertIDIssuerKeyHash,
                                           sn));
      // The status is derived only from the stored revocation time: 1 (revoked) when one is
      // present, otherwise 0 (good). The status chosen during preparation is reflected only
      // through that stored time.
      aOcspCertStatus = (null != aRevocationTime ? 1 : 0);
      aCertStatus.setStatus(aOcspCertStatus);
      // Revocation reason and time are only set for a revoked certificate
      if (null != aRevocationTime)
      {
        aCertStatus.setRevocationReason(cRlReason);
        aCertStatus.setRevocationTime(aRevocationTime);
      }

      // Hash of the certificate
      final Sha256Digest aHashAlgorithm = new Sha256Digest();
      // The certificate hash is always SHA-256 over the stored certificate bytes.
      aHashAlgorithm.update(certOcspResp.getCertificate());
      aCertStatus.setCertHash(aHashAlgorithm.doFinal());
      aCertStatus.setCertHashAlgorithm(new AlgorithmIdentifier(aHashAlgorithm.getOid(), AsnNull.INSTANCE));

      // Certificate of the signer
      final X509Cert aSignerCertificate = aSignUnit.getSigningCert();

      CertificateChainValidator certificateChainValidator;
      try
      {
        // Get the cert chain validator for this organization
        certificateChainValidator = RequestContext.getInstance().getCertificateValidator(pConnection).getChainValidator(orgId, pConnection);
      }
      catch (final Exception e)
      {
        Logger.logException(e);
        throw new SecSignerException("Could not get a certificate chain validator to find the issuer of the certificate for which an OCSP response shall be signed: " + e.getMessage());
      }

      // Find the most appropriate date for the certificate chain validation.
      Date aValidationDate = aResult.getNotAfter();
      final Date now = new Date();
      if (aValidationDate.after(now))
        aValidationDate = now;

      // Use that certificate chain validator to validate the cert for which the certid is created, and to get its
      // trusted issuer to set in the CertStatus object.
      final List<String> errorMessages = new ArrayList<>();
      final ArrayList<String> warningMessages = new ArrayList<>();
      final List<CertificateBase> completeChain = new ArrayList<>();
      final int chainValidationResult = certificateChainValidator.validate(aResult,
                                                                                aValidationDate,
                                                                                errorMessages,
                                                                                warningMessages,
                                                                                completeChain,
                                                                                null,
                                                                                true,
                                                                                true,
                                                                                false,
                                                                                null,
                                                                                false);
      // The chain validator reports success with the value 1. Any other value aborts the signing,
      // and the first error message is included in the report.
      if (1 != chainValidationResult)
      {
        final String sMessage = "Cannot sign an OCSP response for the certificate with SN=" + aResult.getSerialNumber().toString(10) + " issued by " + aResult.getIssuer().toDisplayString() + " since the certificate chain validation failed: " +
                                (errorMessages.isEmpty() ? "" : errorMessages.get(0));

        // Log error
        Logger.error("Certificate to generate an OCSP response for, with validation error: " + aResult);
        final RequestContext ctx2 = RequestContext.getInstance();
        ctx2.recordRejected(certOcspResp.getCertificate(), sMessage);

        throw new ChainValidationException(sMessage, null);
      }
      // The chain is ordered with the certificate itself at index 0 and its issuer at index 1.
      // Without an issuer the CertStatus cannot be completed.
      if (completeChain.size() < 2)
      {
        final String sMessage = "Cannot sign an OCSP response for the certificate with SN=" + aResult.getSerialNumber().toString(10) + " issued by " + aResult.getIssuer().toDisplayString() + " since the certificate chain validator did not return an issuer certificate for it.";

        // Log error
        Logger.error("Certificate to generate an OCSP response for, without issuer certificate: " + aResult);
        final RequestContext ctx2 = RequestContext.getInstance();
        ctx2.recordRejected(certOcspResp.getCertificate(), sMessage);

        throw new ChainValidationException(sMessage, null);
      }
      // The issuer certificate from the validated chain is attached to the status.
      aCertStatus.setIssuerCertificate(completeChain.get(1).getEncoded());

      // The response is built unsigned here. The signature is added after signing below.
      aOcspResponse = new OcspResponse(aSignerCertificate, useRsaPss, aProducedAtDate, null, new CertStatus[] {aCertStatus}, null, hashAlgo);
    }
    catch (final Exception aE)
    {
      Logger.logException(aE);
      throw new SecResultException("Cannot create the OCSP response: " + aE.getMessage(), 400);
    }

    // Sign that OCSP response
    final byte[] aSignedOcspResponse;
    try
    {
      final byte[] aHash = aOcspResponse.computeTbsHash();
      // The hash is padded for the selected algorithm before signing. The sign unit receives both
      // the raw and the padded hash.
      final byte[] aPaddedHash = RsaPadding.encodeDigestInfo(aHash, hashAlgo);
      final byte[] aSignature = aSignUnit.signData(aHash,
                                               aPaddedHash,
                                               hashAlgo,
                                               useRsaPss,
                                               false,
                                               null,
                                               false);

      // Close the temporary sign unit since the OCSP response has been signed.
      Logger.debug("Closing the temporary sign unit " + aSignUnit + " since the OCSP response has been signed.");
      aSignUnit.close();

      // The signature is set before encoding so that the stored bytes include it.
      aOcspResponse.setSignature(aSignature);

      // Create a binary representation of the OCSP response to store
      aSignedOcspResponse = aOcspResponse.getEncoded();

      // The encoded response is parsed again and verified, so a signature that does not match the
      // encoded data is never stored.
      final OcspResponse aVerificationOcspResponse = new OcspResponse(aSignedOcspResponse);
      if (!aVerificationOcspResponse.verify((X509Cert) null))
        throw new SecSignerException("The generated and signed OCSP response could not be verified.");
    }
    catch (final Exception aE)
    {
      Logger.logException(aE);
      throw new SecResultException("Could not sign the OCSP response: " + aE.getMessage(), 500);
    }

    // Store the OCSP status, and binary representation of the OCSP response to store
    try
    {
      // Unlike the import path, a signed response is stored with aNewValidationOutcome false. It
      // is still marked as validated.
      final boolean aNewValidationOutcome = false,
                    aValidatedBySecSigner = true;
      importer.importOcspResponse(aOcspResponse, aSignedOcspResponse, aOcspCertStatus, thisUpdateDate,
                                 nextUpdateDate, aProducedAtDate, aRevocationTime, cRlReason,
                                 aCertOcspRespKey.getOcspCertIdIssuerId(), aCertOcspRespKey.getCertSerialNumber(), aNewValidationOutcome,
                                 aValidatedBySecSigner, orgId, pConnection);
    }
    catch (final ChainValidationException aE)
    {
      // Only ChainValidationException is converted here. Other failures from the store call
      // propagate unchanged.
      Logger.logException(aE);
      throw new SecResultException("Could not store the generated and signed OCSP response: " + aE.getMessage(), 500);
    }
  }


  @Override
  public StringBuilder createHtml()
  {
    return new StringBuilder();
  }

  @Override
  protected Set<Integer> allowedMethods()
  {
    return methodsGetPostDelete;
  }
}
