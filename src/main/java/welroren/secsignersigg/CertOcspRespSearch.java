/*
 * Turns the query parameters of a REST search request into a CertOcspResp example object, runs it
 * through OcspResponseImporter.findByExample, optionally filters the hits by revocation state, and
 * returns the survivors as keys of the form issuerId-serialNumber. findMatchingKeys drives the
 * flow. It calls parseStatusFilter first, then buildSearchQuery, which uses parseOptionalBoolean
 * and parseNameAttributes to add ranges, relations, sort entries and a sub-query to the example.
 * It then asks matchesRevocationState about each returned row. parseRestKey reverses the key
 * format so a later request can address one row, and buildResultEntry wraps that row's stored
 * certificate in a parser chosen by its attribute-certificate flag. Bad client input raises
 * SecResultException with status 400, and illegal filter states raise it with 500; the class has
 * no fields of its own and takes the current user from the inherited permissionChecker.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.UsrCrtNameAttr;
import welroren.secpki.bo.TrustedCA;
import welroren.user.bo.UserId;

/**
 * Abstract subclass of RestRequest; the instance methods rely on inherited members
 * (permissionChecker, getIdentityProvider, parseDate, getSortColumn, getSortAsc), while the static
 * helpers work from their arguments alone.
 */
public abstract class CertOcspRespSearch extends RestRequest {

  /**
   * Splits a key such as "42-0A1B" on hyphens into issuer id 42 and serial number "0A1B", trimming
   * each part, and returns a CertOcspResp that holds only those two key fields. The key must split
   * into exactly two parts, so a serial number that itself contains a hyphen is rejected with
   * SecSignerException.
   */
  protected static CertOcspResp parseRestKey(String key) throws SecSignerException {

    // String.split drops trailing empty strings, so a key like "42-" yields a single part and
    // fails the length check, while "42-0A-1B" yields three parts and fails as well.
    String[] keyParts = key.split("-");
    if ((null == keyParts) || (2 != keyParts.length)) 
      throw new SecSignerException("The REST call key '" + key + "' to reference a "
          + "row in the table CertOcspResp has no valid format.");
    
    String certOcspRespCertIDIssuerId = keyParts[0].trim();
    Objects.requireNonNull(certOcspRespCertIDIssuerId, "The ocspCertIDIssuerId component "
        + "of the REST call key '" + key + "' to reference a row in the table " 
        + "CertOcspResp is null.");

    String certOcspRespCertSerialNumber = keyParts[1].trim();
    Objects.requireNonNull(certOcspRespCertSerialNumber, "The certSerialNum component "
        + "of the REST call key '" + key + "' to reference a row in the table " 
        + "CertOcspResp is null.");
    
    CertOcspResp certOcspResp = new CertOcspResp();
    // Long.valueOf throws the unchecked NumberFormatException, not SecSignerException, for a
    // non-numeric issuer part; for example "-0A1B" splits into an empty first part and "0A1B" and
    // fails here.
    certOcspResp.setOcspCertIdIssuerId(Long.valueOf(certOcspRespCertIDIssuerId));
    certOcspResp.setCertSerialNumber(certOcspRespCertSerialNumber);
    
    return certOcspResp;
  }

  /**
   * Picks the parser from the row's isAttribCert flag: only Boolean.TRUE selects
   * AltCertificateParser, so both FALSE and a null flag fall through to X509Cert. Parse and IO
   * failures of either constructor reach the caller unchanged.
   */
  protected static CertificateBase buildResultEntry(CertOcspResp certOcspResp) throws ParseException, IOException {
    if (Boolean.TRUE.equals(certOcspResp.getIsAttribCert()))
      return new AltCertificateParser(certOcspResp.getCertificate());
    return new X509Cert(certOcspResp.getCertificate());
  }

  /**
   * Reads the optional ocspCertStatus and crlCertStatus parameters into a StatusFilter. When both
   * are absent, the status is null and all three flags stay false.
   */
  protected static StatusFilter parseStatusFilter(HttpRequest httpRequest)
          throws SecResultException {
    boolean revokedInOcsp = false;
    Long statusInCertOcspResp = null;
    String valueStr = httpRequest.getStringParameter("ocspCertStatus");
    if (null != valueStr) {
      try {
        // Any numeric ocspCertStatus is kept as the status to match. Text that is not a number is
        // rejected with 400 before any flag is set.
        long value = Long.parseLong(valueStr);
        // 101: revoked in the CRL or in the OCSP response
        if (value == 101L)
          revokedInOcsp = true;
        // 101 is stored as the status as well as setting the flag. buildSearchQuery later refuses
        // to put 101 on the example, so for 101 only the revocation flag has an effect.
        statusInCertOcspResp = value;
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified ocspCertStatus "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    
    boolean revokedOrSuspendedInCrl = false;
    boolean revokedInCrl = false;
    String crlCertStatusStr = httpRequest.getStringParameter("crlCertStatus");
    if (null != crlCertStatusStr) {
      Long crlCertStatus = null;
      try {
        // crlCertStatus is parsed separately so that a non-numeric value gets its own 400 message;
        // after this point crlCertStatus is never null.
        crlCertStatus = Long.parseLong(crlCertStatusStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified crlCertStatus integer "
            + "to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
      // Only two values are accepted, each setting exactly one flag. For example,
      // crlCertStatus=102 sets revokedInCrl, 103 sets revokedOrSuspendedInCrl, and 104 is rejected
      // with 400.
      if (crlCertStatus.longValue() == 102L) {
        revokedInCrl = true;
      } else if (crlCertStatus.longValue() == 103L) {
        revokedOrSuspendedInCrl = true;
      } else 
        throw new SecResultException("The specified crlCertStatus has the invalid value "
            + crlCertStatus + ".", 400);
    }
    
    // The raw status and the three flags are passed positionally in this order, so swapping
    // arguments changes which flag the filter's getters later report.
    return new StatusFilter(statusInCertOcspResp, revokedInOcsp, revokedOrSuspendedInCrl,
        revokedInCrl);
  }

  /**
   * Determines whether the revocation state of the given certificate matches
   * the status filter.
   * 
   * @param certOcspResp The certificate and OCSP response to check.
   * @param certIdentifier The ID to identify the certificate for log messages.
   * @param statusFilter The status filter with revocation state flags.
   * @param certOcspRespImporter The importer for certificates and OCSP responses.
   * @param validator The certificate validator.
   * @param orgId The organization ID of the logged-in user.
   * @param dbConn The open database connection to use for all queries.
   * @return Does the revocation state match the status filter?
   * @throws SecResultException The combination of revocation state flags is illegal.
   */
  protected static boolean matchesRevocationState(CertOcspResp certOcspResp,
      String certIdentifier, StatusFilter statusFilter, 
      OcspResponseImporter certOcspRespImporter, CertificateValidator validator,
      Long orgId, Connection dbConn) throws SecResultException {
    // Without a revocation check, every row passes. This is why findMatchingKeys may hand in a
    // null validator and a null orgId in that case.
    if (statusFilter.isRevocationCheck()) {
      // Revocation in CRL or OCSP cannot be combined with either CRL-specific flag. Such a filter
      // is treated as an internal error with status 500, not as a client error.
      if (statusFilter.isRevokedInCrlOrOcsp() 
          && (statusFilter.isRevokedInCrl() || statusFilter.isNotListedInCrl())) 
        throw new SecResultException("Illegal combination of revocation state "
            + "parameters revokedInCrlOrOcsp=" + statusFilter.isRevokedInCrlOrOcsp()
            + ", revokedInCrl=" + statusFilter.isRevokedInCrl()
            + ", notListedInCrl=" + statusFilter.isNotListedInCrl() + ".",
            500);
      Date revocationDate;
      try {
        // The boolean argument is true when either CRL-specific flag is set. From the returned
        // result, only the invalidity date is used: null or not null decides the match below.
        revocationDate = OcspResponseImporter.checkRevocation(certOcspResp, 
            certIdentifier, validator, orgId, 
            statusFilter.isRevokedInCrl() || statusFilter.isNotListedInCrl(), dbConn)
            .getInvalidityDate();
        // Example: with the revoked-in-CRL flag, a row whose check yields an invalidity date
        // matches and one without a date does not. With the not-listed-in-CRL flag it is the
        // reverse. A filter that reaches this point with none of the three flags set is rejected
        // with 500.
        if (statusFilter.isRevokedInCrlOrOcsp() || statusFilter.isRevokedInCrl()) {
          return (null != revocationDate) ? true : false;
        } else if (statusFilter.isNotListedInCrl()) {
          return (null == revocationDate) ? true : false;
        } else 
          throw new SecResultException("Illegal revocation state "
              + "parameters revokedInCrlOrOcsp=" + statusFilter.isRevokedInCrlOrOcsp()
              + ", revokedInCrl=" + statusFilter.isRevokedInCrl()
              + ", notListedInCrl=" + statusFilter.isNotListedInCrl() + ".",
              500);
      } catch (SecSignerException ssex) {
        // A failing check is logged and the row is dropped from the result instead of aborting the
        // whole search. The SecResultException thrown in the branches above is not caught here and
        // still propagates.
        Logger.logError("No revocation time is known for the certificate  "
            + certIdentifier + " in the result set: " + ssex.getMessage());
        return false;
      }
    }
    // Also reached when no revocation flag is set, so such rows are always kept.
    return true;
  }

  /**
   * Finds all certificates with and without OCSP responses matching all
   * criteria of a REST request.
   * 
   * @param httpRequest The request object with the search criteria.
   * @param dbConn The open database connection to use for all queries.
   * @return A list containing the keys of the matching {@link CertOcspResp}
   *     entries in the format <code>ocspCertIDIssuerId-certSerialNumber</code>.
   * @throws SecResultException Specified search criteria are invalid.
   * @throws SecSignerException Unexpected error condition, which is not just a flag returned.
   * @throws SQLException Database communication failed.
   */
  protected String[] findMatchingKeys(HttpRequest httpRequest,
      Connection dbConn) throws SecResultException, SecSignerException, SQLException {

    // Status parameters are parsed first, so their 400 errors surface before any user lookup or
    // database access.
    StatusFilter statusFilter = parseStatusFilter(httpRequest);
    Long orgId = null;
    CertificateValidator validator = null;
    // The user, orgId and validator are needed only for revocation checks. Otherwise they stay
    // null and matchesRevocationState returns true before it reads them.
    if (statusFilter.isRevocationCheck()) {
      UserId loggedInUserId = permissionChecker.getCurrentUser();
      // A missing user or orgId ends the request with a NullPointerException carrying this
      // message, not with a SecResultException.
      Objects.requireNonNull(loggedInUserId, "Cannot find revocation dates from a CRL "
          + "for the searched certificate details since the logged-in UserId is null.");
      orgId = loggedInUserId.getOrgId();
      Objects.requireNonNull(orgId, "Cannot find revocation dates from a CRL for the "
          + "searched certificate details since the logged-in UserId does not have an orgId.");
      RequestContext requestContext = RequestContext.getInstance();
      // The validator is fetched from the shared RequestContext using the same connection that
      // later runs the queries.
      validator = requestContext.getCertificateValidator(dbConn);
    }
    
    // ignoreSort is true because only keys are returned here. As a result, buildSearchQuery sets
    // no ORDER BY, adds no trusted-CA join for sorting, and adds no sort column to the sub-query.
    CertOcspResp searchPattern = buildSearchQuery(httpRequest, statusFilter, true);

    searchPattern.reset();
    // One importer instance serves both the example search and the per-row reloads below, and all
    // of them run on dbConn.
    OcspResponseImporter certOcspRespImporter = new OcspResponseImporter(
        RequestContext.getInstance(), getIdentityProvider());
    // A single query fetches all rows matching the example. Revocation filtering then happens row
    // by row, so a revocation search adds at least one reload query per hit on top of whatever the
    // check itself needs.
    List<CertOcspResp> certOcspRespList = certOcspRespImporter.findByExample(searchPattern, dbConn);
    List<String> certOcspRespKeys = new ArrayList<String>();
    for (CertOcspResp certOcspRespMatch : certOcspRespList) {
      CertOcspResp certOcspRespResult;
      if (statusFilter.isRevocationCheck()) {
        // Reload the complete entry by its composite key.
        CertOcspResp compositKey = new CertOcspResp();
        compositKey.setOcspCertIdIssuerId(certOcspRespMatch.getOcspCertIdIssuerId());
        compositKey.setCertSerialNumber(certOcspRespMatch.getCertSerialNumber());
        List<CertOcspResp> certOcspRespListToCheck = certOcspRespImporter.
            findByExample(compositKey, dbConn);
        // Exactly one row must come back for a composite key. Zero or several rows abort the whole
        // search with SecSignerException, discarding keys already collected.
        long matchCount = certOcspRespListToCheck.size();
        if (matchCount!= 1)
          throw new SecSignerException("The query for CertOcspResp "
              + "for (CertSerialNumber,OcspCertIDIssuerId) = (" + certOcspRespMatch.getCertSerialNumber() + "," 
              + certOcspRespMatch.getOcspCertIdIssuerId() + ") has returned " + matchCount + " results instead of "
              + "exactly one.");
        certOcspRespResult = certOcspRespListToCheck.get(0);
      } else 
        certOcspRespResult = certOcspRespMatch;
      
      // The key is taken from the row of the example search and uses the same
      // issuerId-serialNumber form that parseRestKey splits; for example, issuer 42 and serial
      // 0A1B give "42-0A1B".
      String certIdentifier = certOcspRespMatch.getOcspCertIdIssuerId().toString() 
          + "-" +  certOcspRespMatch.getCertSerialNumber();
      // The key is added only when the revocation state matches. Without a revocation check, every
      // found row is added.
      if (matchesRevocationState(certOcspRespResult, certIdentifier, 
          statusFilter, certOcspRespImporter, validator, orgId, dbConn))
        certOcspRespKeys.add(certIdentifier);
    }
    
    // When nothing matches, the result is an empty array, never null. Keys keep the order of
    // findByExample's result.
    return certOcspRespKeys.toArray(new String[0]);
  }

  /**
   * Creates a {@link CertOcspResp} database entry with the correct conditions
   * from the search criteria of a REST request.
   * 
   * @param httpRequest The request object with the search criteria.
   * @param statusFilter The status check filter.
   * @param ignoreSort Ignore the sort ordering in <code>httpRequest</code>?
   * @return The {@link CertOcspResp} database entry with the correct conditions.
   * @throws SecResultException Specified search criteria are invalid.
   * @throws SecSignerException Unexpected error condition, which is not just a flag returned.
   */
  protected CertOcspResp buildSearchQuery(HttpRequest httpRequest,
      StatusFilter statusFilter, boolean ignoreSort)
          throws SecResultException, SecSignerException {

    // Every search parameter is optional. An absent one stays null (or false for the two refers-to
    // flags) and adds nothing to the example. All parsing runs before the example object is
    // created, so malformed input fails with 400 without touching it.
    String certSerialNumber = httpRequest.getStringParameter("certSerialNumber");
    
    // Each date is parsed by the inherited parseDate, and its ParseException becomes a 400 naming
    // the parameter. The same pattern repeats for every begin/end pair below.
    Date certValidNotAfterBegin = null;
    String certValidNotAfterBeginStr = httpRequest.getStringParameter("certValidNotAfterBegin");
    if (null != certValidNotAfterBeginStr) {
      try {
        certValidNotAfterBegin = parseDate(certValidNotAfterBeginStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified certValidNotAfterBegin "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }
    Date certValidNotAfterEnd = null;
    String certValidNotAfterEndStr = httpRequest.getStringParameter("certValidNotAfterEnd");
    if (null != certValidNotAfterEndStr) {
      try {
        certValidNotAfterEnd = parseDate(certValidNotAfterEndStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified certValidNotAfterEnd "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }
    
    Date certValidNotBeforeBegin = null;
    String certValidNotBeforeBeginStr = httpRequest.getStringParameter("certValidNotBeforeBegin");
    if (null != certValidNotBeforeBeginStr) {
      try {
        certValidNotBeforeBegin = parseDate(certValidNotBeforeBeginStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified certValidNotBeforeBegin "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }
    Date certValidNotBeforeEnd = null;
    String certValidNotBeforeEndStr = httpRequest.getStringParameter("certValidNotBeforeEnd");
    if (null != certValidNotBeforeEndStr) {
      try {
        certValidNotBeforeEnd = parseDate(certValidNotBeforeEndStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified certValidNotBeforeEnd "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }
    
    // The public key hex string is passed through as given, without any parsing or validation.
    String certPublicKeyHex = httpRequest.getStringParameter("certPubKeyHex");
    Long certPublicKeyAlgId = null;
    String certPublicKeyAlgIdStr = httpRequest.getStringParameter("certPubKeyAlgId");
    if (null != certPublicKeyAlgIdStr) {
      try {
        // Long.valueOf rejects non-numeric text and values outside the long range with
        // NumberFormatException, which is turned into a 400 naming certPubKeyAlgId; the same
        // applies to every numeric id below.
        certPublicKeyAlgId = Long.valueOf(certPublicKeyAlgIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified certPubKeyAlgId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    
    Long certSignAlgIdVal = null;
    String certSignAlgIdStr = httpRequest.getStringParameter("certSigAlgId");
    if (null != certSignAlgIdStr) {
      try {
        certSignAlgIdVal = Long.valueOf(certSignAlgIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified certSigAlgId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    
    Long certHashAlgIdVal = null;
    String certHashAlgIdStr = httpRequest.getStringParameter("certHashAlgId");
    if (null != certHashAlgIdStr) {
      try {
        certHashAlgIdVal = Long.valueOf(certHashAlgIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified certHashAlgId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    
    Date algExpireDateBegin = null;
    String algExpireDateBeginStr = httpRequest.getStringParameter("cryptAlgEvidenceExpireBegin");
    if (null != algExpireDateBeginStr) {
      try {
        algExpireDateBegin = parseDate(algExpireDateBeginStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified cryptAlgEvidenceExpireBegin "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }
    Date algExpireDateEnd = null;
    String algExpireDateEndStr = httpRequest.getStringParameter("cryptAlgEvidenceExpireEnd");
    if (null != algExpireDateEndStr) {
      try {
        algExpireDateEnd = parseDate(algExpireDateEndStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified cryptAlgEvidenceExpireEnd "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }
    // The two refers-to flags use Boolean.parseBoolean, which returns true only for "true" in any
    // letter case. Values such as "yes" or "1" therefore mean false, and false is also the default
    // when the parameter is absent.
    boolean algExpireRefersToCert = false;
    String algExpireRefersToCertStr = httpRequest.getStringParameter("cryptAlgEvidenceExpireRefersToCert");
    if (null != algExpireRefersToCertStr) {
      try {
        algExpireRefersToCert = Boolean.parseBoolean(algExpireRefersToCertStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified cryptAlgEvidenceExpireRefersToCert "
            + "boolean to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    boolean algExpireRefersToOcspResp = false;
    String algExpireRefersToOcspRespStr = httpRequest.getStringParameter("cryptAlgEvidenceExpireRefersToOcsp");
    if (null != algExpireRefersToOcspRespStr) {
      try {
        algExpireRefersToOcspResp = Boolean.parseBoolean(algExpireRefersToOcspRespStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified cryptAlgEvidenceExpireRefersToOcsp "
            + "boolean to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }

    // The trusted CA id ends up as a plain field on the example; it only affects sorting when
    // orderBy is trustedCAId.
    Long trustedCaId = null;
    String trustedCaIdStr = httpRequest.getStringParameter("trustedCAId");
    if (null != trustedCaIdStr) {
      try {
        trustedCaId = Long.valueOf(trustedCaIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified trustedCAId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    
    // Unlike the refers-to flags, these flags are three-state: null when the parameter is absent,
    // otherwise TRUE or FALSE as produced by parseOptionalBoolean.
    Boolean isAttribCert = parseOptionalBoolean(httpRequest, "isAttribCert");
    
    Boolean isCertKeyUsageDigitalSignature = parseOptionalBoolean(
        httpRequest, "isCrtKUDigSig");
    Boolean isCertKeyUsageNonRepudiation = parseOptionalBoolean(
        httpRequest, "isCrtKUNonRep");
    Boolean isCertKeyUsageKeyEncipherment = parseOptionalBoolean(
        httpRequest, "isCrtKUKeyEnc");
    Boolean isCertKeyUsageDataEncipherment = parseOptionalBoolean(
        httpRequest, "isCrtKUDataEnc");
    Boolean isCertKeyUsageKeyAgreement = parseOptionalBoolean(
        httpRequest, "isCrtKUKeyAgr");
    Boolean isCertKeyUsageKeyCertSign = parseOptionalBoolean(
        httpRequest, "isCrtKUKeyCertSign");
    Boolean isCertKeyUsageCrlSign = parseOptionalBoolean(
        httpRequest, "isCrtKUCrlSign");
    Boolean isCertKeyUsageEncipherOnly = parseOptionalBoolean(
        httpRequest, "isCrtKUEncipherOnly");
    Boolean isCertKeyUsageDecipherOnly = parseOptionalBoolean(
        httpRequest, "isCrtKUDecipherOnly");
    Boolean isCertKeyUsageTspSigning = parseOptionalBoolean(
        httpRequest, "isCrtKUTspSign");
    Boolean isCertKeyUsageOcspSigning = parseOptionalBoolean(
        httpRequest, "isCrtKUOcspSign");
    Boolean isCertKeyUsageTslSigning = parseOptionalBoolean(
        httpRequest, "isCrtKUTslSign");
    Boolean isCertKeyUsageTlsClientAuth = parseOptionalBoolean(
        httpRequest, "isCrtKUTlsClientAuth");
    Boolean isCertKeyUsageEmailSignature = parseOptionalBoolean(
        httpRequest, "isCrtKUEmailSig");
    Boolean isRootCert = parseOptionalBoolean(httpRequest, "isRootCert");
     
    // Base-certificate serial and issuer id are read raw and numerically here and are set on the
    // example's base fields further down.
    String refersToCertSerial = httpRequest.getStringParameter("baseCertSerialNum");
    Long baseOcspCrtIDIssIdVal = null;
    String baseOcspCrtIDIssIdStr = httpRequest.getStringParameter("baseOcspCrtIDIssId");
    if (null != baseOcspCrtIDIssIdStr) {
      try {
        baseOcspCrtIDIssIdVal = Long.valueOf(baseOcspCrtIDIssIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified baseOcspCrtIDIssId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    
    // isOcspRespSigned and hasOcspResp are not set as column values; further down each adds a sort
    // entry instead. Boolean.valueOf gives FALSE for any text other than "true" in any case.
    Boolean ocspRespSigned = null;
    String ocspRespSignedStr = httpRequest.getStringParameter("isOcspRespSigned");
    if (null != ocspRespSignedStr) {
      try {
        ocspRespSigned = Boolean.valueOf(ocspRespSignedStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified isOcspRespSigned "
            + "boolean to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    Boolean hasOcspResponse = null;
    String hasOcspResponseStr = httpRequest.getStringParameter("hasOcspResp");
    if (null != hasOcspResponseStr) {
      try {
        hasOcspResponse = Boolean.valueOf(hasOcspResponseStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified hasOcspResp "
            + "boolean to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }

    // The four OCSP time ranges are parsed like the validity dates and later turned into range or
    // one-sided conditions by the same begin/end rule.
    Date thisUpdateBegin = null;
    String thisUpdateBeginStr = httpRequest.getStringParameter("ocspThisUpdateBegin");
    if (null != thisUpdateBeginStr) {
      try {
        thisUpdateBegin = parseDate(thisUpdateBeginStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified ocspThisUpdateBegin "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }
    Date thisUpdateEnd = null;
    String thisUpdateEndStr = httpRequest.getStringParameter("ocspThisUpdateEnd");
    if (null != thisUpdateEndStr) {
      try {
        thisUpdateEnd = parseDate(thisUpdateEndStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified ocspThisUpdateEnd "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }
    Date nextUpdateBegin = null;
    String nextUpdateBeginStr = httpRequest.getStringParameter("ocspNextUpdateBegin");
    if (null != nextUpdateBeginStr) {
      try {
        nextUpdateBegin = parseDate(nextUpdateBeginStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified ocspNextUpdateBegin "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }
    Date nextUpdateEnd = null;
    String nextUpdateEndStr = httpRequest.getStringParameter("ocspNextUpdateEnd");
    if (null != nextUpdateEndStr) {
      try {
        nextUpdateEnd = parseDate(nextUpdateEndStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified ocspNextUpdateEnd "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }
    Date producedAtBegin = null;
    String producedAtBeginStr = httpRequest.getStringParameter("ocspProducedAtBegin");
    if (null != producedAtBeginStr) {
      try {
        producedAtBegin = parseDate(producedAtBeginStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified ocspProducedAtBegin "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }
    Date producedAtEnd = null;
    String producedAtEndStr = httpRequest.getStringParameter("ocspProducedAtEnd");
    if (null != producedAtEndStr) {
      try {
        producedAtEnd = parseDate(producedAtEndStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified ocspProducedAtEnd "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }
    Date revocationTimeBegin = null;
    String revocationTimeBeginStr = httpRequest.getStringParameter("ocspRevocationTimeBegin");
    if (null != revocationTimeBeginStr) {
      try {
        revocationTimeBegin = parseDate(revocationTimeBeginStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified ocspRevocationTimeBegin "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }
    Date revocationTimeEnd = null;
    String revocationTimeEndStr = httpRequest.getStringParameter("ocspRevocationTimeEnd");
    if (null != revocationTimeEndStr) {
      try {
        revocationTimeEnd = parseDate(revocationTimeEndStr);
      } catch (ParseException pe) {
        throw new SecResultException("Could not parse the specified ocspRevocationTimeEnd "
            + "date to filter certificates and OCSP responses: " + pe.getMessage(), 
            400);
      }
    }

    // The following algorithm ids, for the OCSP response, the OCSP signer certificate and the
    // timestamps of certificate and OCSP response, are each parsed independently and set
    // one-to-one on matching fields.
    Long ocspRespSigAlgIdVal = null;
    String ocspRespSigAlgIdStr = httpRequest.getStringParameter("ocspSigAlgId");
    if (null != ocspRespSigAlgIdStr) {
      try {
        ocspRespSigAlgIdVal = Long.valueOf(ocspRespSigAlgIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified ocspSigAlgId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    Long ocspRespHashAlgIdVal = null;
    String ocspRespHashAlgIdStr = httpRequest.getStringParameter("ocspHashAlgId");
    if (null != ocspRespHashAlgIdStr) {
      try {
        ocspRespHashAlgIdVal = Long.valueOf(ocspRespHashAlgIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified ocspHashAlgId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    
    Long ocspCrtSigAlgIdVal = null;
    String ocspCrtSigAlgIdStr = httpRequest.getStringParameter("ocspCrtSigAlgId");
    if (null != ocspCrtSigAlgIdStr) {
      try {
        ocspCrtSigAlgIdVal = Long.valueOf(ocspCrtSigAlgIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified ocspCrtSigAlgId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    Long ocspCrtHashAlgIdVal = null;
    String ocspCrtHashAlgIdStr = httpRequest.getStringParameter("ocspCrtHashAlgId");
    if (null != ocspCrtHashAlgIdStr) {
      try {
        ocspCrtHashAlgIdVal = Long.valueOf(ocspCrtHashAlgIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified ocspCrtHashAlgId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    
    Long certTspSigAlgIdVal = null;
    String certTspSigAlgIdStr = httpRequest.getStringParameter("certTspSigAlgId");
    if (null != certTspSigAlgIdStr) {
      try {
        certTspSigAlgIdVal = Long.valueOf(certTspSigAlgIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified certTspSigAlgId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    Long certTspHashAlgIdVal = null;
    String certTspHashAlgIdStr = httpRequest.getStringParameter("certTspHashAlgId");
    if (null != certTspHashAlgIdStr) {
      try {
        certTspHashAlgIdVal = Long.valueOf(certTspHashAlgIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified certTspHashAlgId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    Long certTspMsgImpAlgIdVal = null;
    String certTspMsgImpAlgIdStr = httpRequest.getStringParameter("certTspMsgImpAlgId");
    if (null != certTspMsgImpAlgIdStr) {
      try {
        certTspMsgImpAlgIdVal = Long.valueOf(certTspMsgImpAlgIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified certTspMsgImpAlgId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    
    Long ocspTspSigAlgIdVal = null;
    String ocspTspSigAlgIdStr = httpRequest.getStringParameter("ocspTspSigAlgId");
    if (null != ocspTspSigAlgIdStr) {
      try {
        ocspTspSigAlgIdVal = Long.valueOf(ocspTspSigAlgIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified ocspTspSigAlgId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    Long ocspTspHashAlgIdVal = null;
    String ocspTspHashAlgIdStr = httpRequest.getStringParameter("ocspTspHashAlgId");
    if (null != ocspTspHashAlgIdStr) {
      try {
        ocspTspHashAlgIdVal = Long.valueOf(ocspTspHashAlgIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified ocspTspHashAlgId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    Long ocspTspMsgImpAlgIdVal = null;
    String ocspTspMsgImpAlgIdStr = httpRequest.getStringParameter("ocspTspMsgImpAlgId");
    if (null != ocspTspMsgImpAlgIdStr) {
      try {
        ocspTspMsgImpAlgIdVal = Long.valueOf(ocspTspMsgImpAlgIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified ocspTspMsgImpAlgId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    
    // The revocation reason is parsed as a number and later set on the example as ocspRevocReason.
    Long ocspRevocationReasonId = null;
    String ocspRevocationReasonIdStr = httpRequest.getStringParameter("ocspRevocationReasonId");
    if (null != ocspRevocationReasonIdStr) {
      try {
        ocspRevocationReasonId = Long.valueOf(ocspRevocationReasonIdStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified ocspRevocationReasonId "
            + "integer to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    
    Boolean isExportable = null;
    String isExportableStr = httpRequest.getStringParameter("isExportable");
    if (null != isExportableStr) {
      try {
        isExportable = Boolean.valueOf(isExportableStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified isExportable "
            + "boolean to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    
    // With ignoreSort true, orderBy stays null, so both the ORDER BY clause and the sort-specific
    // sub-query fields below are skipped.
    String orderBy = null;
    if (!ignoreSort) {
      orderBy = getSortColumn("certSerialNumber");
    }
    // The sort direction is read even when sorting is ignored, but it is used only when orderBy is
    // set.
    boolean isAscending = getSortAsc(true);
    
    // parseNameAttributes reads the same four array parameters twice. The false call keeps entries
    // whose indicator is not "true" (searched certificate), and the true call keeps those flagged
    // for the base certificate, so each entry lands in exactly one list.
    List<UsrCrtNameAttr> certNameAttributeList = parseNameAttributes(httpRequest, false);
    List<UsrCrtNameAttr> refersToCertNameAttributeList = parseNameAttributes(httpRequest, true);

    // All setters, conditions and relations run inside one try block. Any exception, including the
    // 400 SecResultException thrown for the algorithm expiry parameters, is logged by the catch
    // below and rethrown as SecSignerException.
    CertOcspResp certOcspResp = new CertOcspResp();
    try {
      certOcspResp.setCertSerialNumber(certSerialNumber);
      // Condition types: 10 = between begin and end, 9 = up to end, 7 = from begin on.
      if (null != certValidNotAfterEnd) {
        if (null != certValidNotAfterBegin)
          certOcspResp.addRange("certValidNotAfter", 
              10, certValidNotAfterBegin, certValidNotAfterEnd);
        else
          certOcspResp.addCondition("certValidNotAfter", 
              9, certValidNotAfterEnd);
      } else if (null != certValidNotAfterBegin)
        certOcspResp.addCondition("certValidNotAfter", 
            7, certValidNotAfterBegin);
      // The validity start date follows the same three-way rule on its own column.
      if (null != certValidNotBeforeEnd) {
        if (null != certValidNotBeforeBegin)
          certOcspResp.addRange("certValidNotBefore", 
              10, certValidNotBeforeBegin, certValidNotBeforeEnd);
        else
          certOcspResp.addCondition("certValidNotBefore", 
              9, certValidNotBeforeEnd);
      } else if (null != certValidNotBeforeBegin)
        certOcspResp.addCondition("certValidNotBefore", 
            7, certValidNotBeforeBegin);
      
      certOcspResp.setCertPubKeyHex(certPublicKeyHex);
      certOcspResp.setCertPubKeyAlgId(certPublicKeyAlgId);
      certOcspResp.setCertSigAlgId(certSignAlgIdVal);
      certOcspResp.setCertHashAlgId(certHashAlgIdVal);
      certOcspResp.setTrustedCaId(trustedCaId);
      certOcspResp.setIsAttribCert(isAttribCert);
      certOcspResp.setCrtKuDigSig(isCertKeyUsageDigitalSignature);
      certOcspResp.setCrtKuNonRep(isCertKeyUsageNonRepudiation);
      certOcspResp.setCrtKuKeyEnc(isCertKeyUsageKeyEncipherment);
      certOcspResp.setCrtKuDataEnc(isCertKeyUsageDataEncipherment);
      certOcspResp.setCrtKuKeyAgr(isCertKeyUsageKeyAgreement);
      certOcspResp.setCrtKuKeyCertSign(isCertKeyUsageKeyCertSign);
      certOcspResp.setCrtKuCrlSign(isCertKeyUsageCrlSign);
      certOcspResp.setCrtKuEncipherOnly(isCertKeyUsageEncipherOnly);
      certOcspResp.setCrtKuDecipherOnly(isCertKeyUsageDecipherOnly);
      certOcspResp.setCrtKuTspSign(isCertKeyUsageTspSigning);
      certOcspResp.setCrtKuOcspSign(isCertKeyUsageOcspSigning);
      certOcspResp.setCrtKuTslSign(isCertKeyUsageTslSigning);
      certOcspResp.setCrtKuTlsClientAuth(isCertKeyUsageTlsClientAuth);
      certOcspResp.setCrtKuEmailSig(isCertKeyUsageEmailSignature);
      certOcspResp.setIsRootCert(isRootCert);

      certOcspResp.setBaseCertSerialNum(refersToCertSerial);
      certOcspResp.setBaseOcspCrtIdIssId(baseOcspCrtIDIssIdVal);
      
      // Status 101 is left off the example because in parseStatusFilter it only drives the
      // revocation check. Any other status, for example 1, is set on the example's ocspCertStatus
      // field.
      Long ocspCertStatus = statusFilter.getOcspCertStatus();
      if ((null != ocspCertStatus) 
          && (ocspCertStatus.intValue() != 101))
        certOcspResp.setOcspCertStatus(ocspCertStatus);
      
      // OCSP thisUpdate, nextUpdate, producedAt and revocation time each apply the begin/end rule
      // to their own column, independently of one another.
      if (null != thisUpdateEnd) {
        if (null != thisUpdateBegin)
          certOcspResp.addRange("ocspThisUpdate", 
              10, thisUpdateBegin, thisUpdateEnd);
        else
          certOcspResp.addCondition("ocspThisUpdate", 
              9, thisUpdateEnd);
      } else if (null != thisUpdateBegin)
        certOcspResp.addCondition("ocspThisUpdate", 
            7, thisUpdateBegin);
      if (null != nextUpdateEnd) {
        if (null != nextUpdateBegin)
          certOcspResp.addRange("ocspNextUpdate", 
              10, nextUpdateBegin, nextUpdateEnd);
        else
          certOcspResp.addCondition("ocspNextUpdate", 
              9, nextUpdateEnd);
      } else if (null != nextUpdateBegin)
        certOcspResp.addCondition("ocspNextUpdate", 
            7, nextUpdateBegin);
      if (null != producedAtEnd) {
        if (null != producedAtBegin)
          certOcspResp.addRange("ocspProducedAt", 
              10, producedAtBegin, producedAtEnd);
        else
          certOcspResp.addCondition("ocspProducedAt", 
              9, producedAtEnd);
      } else if (null != producedAtBegin)
        certOcspResp.addCondition("ocspProducedAt", 
            7, producedAtBegin);
      if (null != revocationTimeEnd) {
        if (null != revocationTimeBegin)
          certOcspResp.addRange("ocspRevocationTime", 
              10, revocationTimeBegin, revocationTimeEnd);
        else
          certOcspResp.addCondition("ocspRevocationTime", 
              9, revocationTimeEnd);
      } else if (null != revocationTimeBegin)
        certOcspResp.addCondition("ocspRevocationTime", 
            7, revocationTimeBegin);

      // Every algorithm id, the revocation reason and isExportable are set even when null, which
      // keeps absent parameters null on the example.
      certOcspResp.setOcspSigAlgId(ocspRespSigAlgIdVal);
      certOcspResp.setOcspHashAlgId(ocspRespHashAlgIdVal);
      certOcspResp.setOcspCrtSigAlgId(ocspCrtSigAlgIdVal);
      certOcspResp.setOcspCrtHashAlgId(ocspCrtHashAlgIdVal);
      certOcspResp.setCertTspSigAlgId(certTspSigAlgIdVal);
      certOcspResp.setCertTspHashAlgId(certTspHashAlgIdVal);
      certOcspResp.setCertTspMsgImpAlgId(certTspMsgImpAlgIdVal);
      certOcspResp.setOcspTspSigAlgId(ocspTspSigAlgIdVal);
      certOcspResp.setOcspTspHashAlgId(ocspTspHashAlgIdVal);
      certOcspResp.setOcspTspMsgImpAlgId(ocspTspMsgImpAlgIdVal);
      certOcspResp.setOcspRevocReason(ocspRevocationReasonId);
      certOcspResp.setIsExportable(isExportable);
      
      // hasOcspResp adds a sort entry on OcspProducedAt, with code 2 for true and 1 for false.
      // When the parameter is absent, nothing is added.
      if (null != hasOcspResponse) {
        String[] attributes = { "OcspProducedAt" };
        if (hasOcspResponse.booleanValue())
          certOcspResp.addSort(attributes[0], 2);
        else
          certOcspResp.addSort(attributes[0], 1);
      }
      
      // isOcspRespSigned works the same way on the ocspResp attribute.
      if (null != ocspRespSigned) {
        String[] attributes = { "ocspResp" };
        if (ocspRespSigned.booleanValue())
          certOcspResp.addSort(attributes[0], 2);
        else
          certOcspResp.addSort(attributes[0], 1);
      }
      
      // Each searched-certificate name filter is linked to this row by pairing the row's
      // certSerialNumber and ocspCertIDIssuerId with the same columns of the attribute row.
      for (UsrCrtNameAttr nameAttribute : certNameAttributeList) {
        nameAttribute.setLinkedAttr(new UsrCrtNameAttr());
        certOcspResp.addRelation(nameAttribute, 
            new String[] { "certSerialNumber", "ocspCertIDIssuerId" }, 
            new String[] { "certSerialNumber", "ocspCertIDIssuerId" });
      }
      
      // Base-certificate filters pair this row's baseCertSerialNum and baseOcspCrtIDIssId with the
      // attribute's certSerialNumber and ocspCertIDIssuerId, so they look at the name attributes
      // of the certificate the row refers to.
      for (UsrCrtNameAttr nameAttribute : refersToCertNameAttributeList) {
        nameAttribute.setLinkedAttr(new UsrCrtNameAttr());
        certOcspResp.addRelation(nameAttribute, 
            new String[] { "baseCertSerialNum", "baseOcspCrtIDIssId" }, 
            new String[] { "certSerialNumber", "ocspCertIDIssuerId" });
      }
      
      // A single begin or end bound is enough to require at least one refers-to flag. Example:
      // cryptAlgEvidenceExpireEnd set with both flags false fails, and because the throw is inside
      // the try, the caller sees it as SecSignerException.
      if ((null != algExpireDateEnd) || (null != algExpireDateBegin)) {
        if (algExpireRefersToCert || algExpireRefersToOcspResp) {
          CryptoAlgStore.buildExpiringAlgorithmFilter(certOcspResp, algExpireDateBegin, algExpireDateEnd,
              algExpireRefersToCert, algExpireRefersToOcspResp);
        } else {
          String errorMessage = "If an evidence value expiration date interval was "
              + "specified then it also has to be specified whether it refers to the certificate "
              + "(and its timestamp) or to the OCSP response (and its timestamp) or both of them.";
          throw new SecResultException(errorMessage, 400);
        }
      }
      
      if (null != orderBy) {
        // Sorting by trustedCAId orders by the column b.name instead of the id. Every other
        // orderBy value is used verbatim as the column name, followed by ASC or DESC.
        String orderAttribute = "trustedCAId".equalsIgnoreCase(orderBy) ? "b.name" : orderBy;
        certOcspResp.setOrderBy(orderAttribute + " " + (isAscending ? "ASC" : "DESC"));
      }

      // Only specify the sort attributes in the sub-query
      CertOcspResp certOcspRespSubQry = new CertOcspResp();
      // The sub-query always names the two key columns; the branch below adds at most one more
      // field, for the chosen sort column.
      certOcspRespSubQry.setCertSerialNumber("");
      certOcspRespSubQry.setOcspCertIdIssuerId(Long.valueOf(1));
      if (null != orderBy) {
        // Only these sort columns get a sub-query field. Any other orderBy, such as
        // certSerialNumber, adds nothing beyond the key columns.
        if ("certValidNotAfter".equalsIgnoreCase(orderBy)) {
          certOcspRespSubQry.setCertValidNotAfter(new Date());
        } else if ("certValidNotBefore".equalsIgnoreCase(orderBy)) {
          certOcspRespSubQry.setCertValidNotBefore(new Date());
        } else if ("trustedCAId".equalsIgnoreCase(orderBy)) {
          // Join the trusted CA to sort by its name.
          TrustedCA trustedCA = new TrustedCA();
          // The trusted-CA relation is added to the main example, not to the sub-query. Its parent
          // TrustedCA has its name field set, and the two are joined on trustedCaId.
          TrustedCA refersTo = new TrustedCA();
          refersTo.setName("");
          trustedCA.setParent(refersTo);
          certOcspResp.addRelation(trustedCA, new String[] { "trustedCaId" }, 
              new String[] { "trustedCaId" });
        } else if ("ocspCertStatus".equalsIgnoreCase(orderBy)) {
          certOcspRespSubQry.setOcspCertStatus(1L);
        } else if ("ocspThisUpdate".equalsIgnoreCase(orderBy)) {
          certOcspRespSubQry.setOcspThisUpdate(new Date());
        } else if ("ocspNextUpdate".equalsIgnoreCase(orderBy)) {
          certOcspRespSubQry.setOcspNextUpdate(new Date());
        } else if ("ocspProducedAt".equalsIgnoreCase(orderBy)) {
          certOcspRespSubQry.setOcspProducedAt(new Date());
        } else if ("ocspRevocationTime".equalsIgnoreCase(orderBy)) {
          certOcspRespSubQry.setOcspRevocationTime(new Date());
        } else if ("ocspRevocationReason".equalsIgnoreCase(orderBy)) {
          certOcspRespSubQry.setOcspRevocReason(1L);
        } else if ("isAttribCert".equalsIgnoreCase(orderBy)) {
          certOcspRespSubQry.setIsAttribCert(Boolean.FALSE);
        } else if ("baseCertSerialNum".equalsIgnoreCase(orderBy)) {
          certOcspRespSubQry.setBaseCertSerialNum("");
        }
      }
      // The sub-query is attached in every case, including when orderBy is null.
      certOcspResp.setSubQuery(certOcspRespSubQry);
      
      return certOcspResp;
    } catch (Exception ex) {
      // Logging before rethrowing keeps the original stack trace in the log, since only the
      // message text is carried into the new SecSignerException.
      Logger.logException(ex);
      throw new SecSignerException("Could not assemble the SQL selection to build "
          + "the filtered list of certificates and OCSP responses: " + ex.getMessage());
    }
  }

  /**
   * Parses a Boolean REST request parameter.
   * 
   * @param httpRequest The request object.
   * @param key The attribute name of the parameter.
   * @return The parsed parameter, or <code>null</code> if it was not in the request.
   * @throws SecResultException The parameter contains an invalid value.
   */
  private static Boolean parseOptionalBoolean(HttpRequest httpRequest, String key)
          throws SecResultException {
    // An absent parameter gives null. A present one goes through Boolean.valueOf, so only "true"
    // in any letter case gives TRUE and any other text, such as "yes", gives FALSE.
    String valueStr = httpRequest.getStringParameter(key);
    if (null != valueStr) {
      try {
        return Boolean.valueOf(valueStr);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified " + key + " "
            + "boolean to filter certificates and OCSP responses: " + nfe.getMessage(), 
            400);
      }
    }
    return null;
  }

  /**
   * Returns a list with name attribute filters of a certificate from the
   * array parameters of a REST request.
   *     
   * @param httpRequest
   *            The HTTP request with the name attribute array parameters.
   * @param refersToBaseCert
   *            Return the filters for the base certificate instead of the
   *            searched certificate?
   * @return A list of objects representing filter values for name attributes.
   *         The list is empty if name attributes are not searched.
   *     
   * @throws SecResultException
   *             The values are not valid.
   */
  private static List<UsrCrtNameAttr> parseNameAttributes(HttpRequest httpRequest,
      boolean refersToBaseCert) throws SecResultException {
    
    // Parse the string values and options from the HTTP request array.
    LinkedList<UsrCrtNameAttr> nameAttributeList = new LinkedList<>();
    // Each of the four array parameters (Value, Oid, TypeId, RefersToBaseCert) may arrive in
    // square brackets. A leading "[" and a trailing "]" are stripped independently before
    // splitting on commas, so "[a,b]" and "a,b" both give a and b.
    String[] nameAttributeValuesArray;
    // The same parameter names are read for both lists; base-certificate entries are told apart
    // only by their RefersToBaseCert indicator.
    String nameAttributeValuesStr = httpRequest.getStringParameter("Value");
    if (nameAttributeValuesStr != null) {
      if (nameAttributeValuesStr.startsWith("["))
        nameAttributeValuesStr = nameAttributeValuesStr.substring(1);
      if (nameAttributeValuesStr.endsWith("]"))
        nameAttributeValuesStr = nameAttributeValuesStr.substring(0, nameAttributeValuesStr.length() - 1);
      nameAttributeValuesArray = StringUtil.splitOnCharFiltered(nameAttributeValuesStr, ',', false);
    } else {
      nameAttributeValuesArray = null;
    }
    String[] nameAttributeOidsArray;
    String nameAttributeOidsStr = httpRequest.getStringParameter("Oid");
    if (nameAttributeOidsStr != null) {
      if (nameAttributeOidsStr.startsWith("["))
        nameAttributeOidsStr = nameAttributeOidsStr.substring(1);
      if (nameAttributeOidsStr.endsWith("]"))
        nameAttributeOidsStr = nameAttributeOidsStr.substring(0, nameAttributeOidsStr.length() - 1);
      nameAttributeOidsArray = StringUtil.splitOnCharFiltered(nameAttributeOidsStr, ',', false);
    } else {
      nameAttributeOidsArray = null;
    }
    String[] nameAttributeTypeIdsArray;
    String nameAttributeTypeIdsStr = httpRequest.getStringParameter("TypeId");
    if (nameAttributeTypeIdsStr != null) {
      if (nameAttributeTypeIdsStr.startsWith("["))
        nameAttributeTypeIdsStr = nameAttributeTypeIdsStr.substring(1);
      if (nameAttributeTypeIdsStr.endsWith("]"))
        nameAttributeTypeIdsStr = nameAttributeTypeIdsStr.substring(0, nameAttributeTypeIdsStr.length() - 1);
      nameAttributeTypeIdsArray = StringUtil.splitOnCharFiltered(nameAttributeTypeIdsStr, ',', false);
    } else {
      nameAttributeTypeIdsArray = null;
    }
    String[] refersToBaseCertNameAttributeIndicatorsArray;
    String refersToBaseCertNameAttributeIndicatorsStr = httpRequest.getStringParameter("RefersToBaseCert");
    if (refersToBaseCertNameAttributeIndicatorsStr != null) {
      if (refersToBaseCertNameAttributeIndicatorsStr.startsWith("["))
        refersToBaseCertNameAttributeIndicatorsStr = refersToBaseCertNameAttributeIndicatorsStr.substring(1);
      if (refersToBaseCertNameAttributeIndicatorsStr.endsWith("]"))
        refersToBaseCertNameAttributeIndicatorsStr = refersToBaseCertNameAttributeIndicatorsStr.substring(0, refersToBaseCertNameAttributeIndicatorsStr.length() - 1);
      refersToBaseCertNameAttributeIndicatorsArray = StringUtil.splitOnCharFiltered(refersToBaseCertNameAttributeIndicatorsStr, ',', false);
    } else {
      refersToBaseCertNameAttributeIndicatorsArray = null;
    }

    // No name attribute parameters at all: nothing to filter.
    if ((nameAttributeValuesArray == null) && (nameAttributeOidsArray == null)
        && (nameAttributeTypeIdsArray == null) && (refersToBaseCertNameAttributeIndicatorsArray == null))
      return nameAttributeList;

    // If not all arrays are set then the client has specified an invalid list of search values.
    if ((nameAttributeValuesArray == null) || (nameAttributeOidsArray == null)
        || (nameAttributeTypeIdsArray == null) || (refersToBaseCertNameAttributeIndicatorsArray == null))
      throw new SecResultException("Could not parse the specified values to filter "
            + "certificates and OCSP responses. One parameter array is null. ", 
            400);
    
    // Name attribute arrays must have corresponding values.
    if ((nameAttributeValuesArray.length != nameAttributeOidsArray.length)
        || (nameAttributeValuesArray.length != nameAttributeTypeIdsArray.length)
        || (nameAttributeValuesArray.length != refersToBaseCertNameAttributeIndicatorsArray.length))
      throw new SecResultException("Could not parse the specified values to filter "
          + "certificates and OCSP responses. One parameter has not enough values.", 
          400);
    
    // Create a filter for the entry of each certificate name attribute value.
    for (int fieldIndex = 0; fieldIndex < nameAttributeValuesArray.length; fieldIndex++) {
      // Boolean.parseBoolean maps anything but "true" to false. Example: indicators [false,true]
      // with values [Smith,Berlin] make the false call keep Smith and the true call keep Berlin.
      boolean refersToBase = Boolean.parseBoolean(refersToBaseCertNameAttributeIndicatorsArray[fieldIndex]);
      if (refersToBaseCert != refersToBase)
        continue;
      
      Long parsedNameAttributeTypeId;
      try {
        // The type id is parsed only for entries of the requested list, so a bad type id in the
        // other list surfaces in that list's call.
        parsedNameAttributeTypeId = Long.valueOf(nameAttributeTypeIdsArray[fieldIndex]);
      } catch (NumberFormatException nfe) {
        throw new SecResultException("Could not parse the specified "
            + nameAttributeTypeIdsArray[fieldIndex] + " (integer) to filter certificates "
            + "and OCSP responses: " + nfe.getMessage(), 
            400);
      }
      String nameAttributeOid = nameAttributeOidsArray[fieldIndex];
      // An empty OID is set as null on the filter; an OID given as text is kept as is.
      if (nameAttributeOid != null && nameAttributeOid.isEmpty())
        nameAttributeOid = null;
      String nameAttributeValue = nameAttributeValuesArray[fieldIndex];
      // Unlike the OID, the value must not be empty; an entry without a value rejects the whole
      // request with 400.
      if (null == nameAttributeValue || nameAttributeValue.isEmpty())
        throw new SecResultException("Missing the parameter " + nameAttributeValuesArray[fieldIndex] + " "
            + "(string) to filter certificates and OCSP responses.", 
            400);

      UsrCrtNameAttr nameAttribute = new UsrCrtNameAttr();
      nameAttribute.setNameTypeId(parsedNameAttributeTypeId);
      nameAttribute.setOid(nameAttributeOid);
      try {
        // The value is upper-cased and wrapped in percent signs under condition type 5; for
        // example, "smith" becomes "%SMITH%". Any exception while adding the condition or the
        // ordering becomes a 400.
        nameAttribute.addCondition("value",
            5, "%" + nameAttributeValue.toUpperCase() + "%");
        nameAttribute.setOrderBy("value");
      } catch (Exception ex) {
        throw new SecResultException("The parameter value " + nameAttributeValue + " (string) "
            + "to filter certificates and OCSP responses is not valid: " + ex.getMessage(), 
            400);
      }
      // Entries are appended in request order, so the filters keep the order of the parameter
      // arrays.
      nameAttributeList.add(nameAttribute);
      Logger.logTrace("Search criterion: Name type = " + parsedNameAttributeTypeId
          + ", OID = " + nameAttributeOid + ", value = " + nameAttributeValue
          + " in the " + (refersToBaseCert ? " base certificate of " : "") + "searched certificate.");
    }
    // The list is empty when all four parameters are absent or when no entry carries the requested
    // indicator.
    return nameAttributeList;
  }
}
