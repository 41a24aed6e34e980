/*
 * Serves the REST resource for the registry of certificates and their OCSP responses. GET lists,
 * shows, exports or cross-checks entries; POST imports data, timestamps a selection or changes the
 * exportable flag; DELETE removes entries or only their current OCSP responses. Every handler
 * reads the inherited request, writes its answer into the inherited result map and reports
 * progress through the inherited progress, progressMax, nameOverride and canceled fields, so long
 * loops check canceled between steps. Entries are addressed by keys of the form
 * issuerId-serialNumber. The export and the signed ZIP import share one row-hash and overhash
 * scheme, so identical content yields identical digests on both sides.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.CryptoAlg;
import welroren.dave.bo.OcspRespArchived;
import welroren.dave.bo.UsrCrtNameAttr;
import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedList;
import welroren.user.bo.UserId;

/**
 * Relies on inherited helpers such as buildSearchQuery, findMatchingKeys, parseRestKey and
 * buildResultEntry to turn request parameters, path keys and stored bytes into lookup beans and
 * parsed certificates. Only the HTTP handlers and their import, export and rendering logic are in
 * this class.
 */
public class CertOcspRestHandler extends CertOcspRespSearch {
  
  /**
   * Keys of the list entries, in the order buildCertOcspList added them. buildListPage walks this
   * list rather than the result map, so page rows keep the query order and the summary values
   * stored in the same map, such as overallResultCount, never become rows.
   */
  private List<String> resultKeys = new ArrayList<>();
  
  @Override
  protected void doGet(RequestContext requestContext, Connection conn) throws SQLException, SecSignerException, SecResultException {
    HttpRequest request = getRequest();
    // Only the presence of these parameters counts; their values are never read, so export= with
    // no value still selects the export.
    boolean export = request.hasParameter("export");
    boolean overhash = request.hasParameter("overhash");
    if (isUsingRestDefaults()) {
      
      String[] full_ids;
      // The keyword all, compared case-insensitively, replaces a list of IDs with every entry
      // matching the query parameters. A failure while building that list is reported to the
      // client as status 400 and includes the request line.
      if (getPathParam(0).equalsIgnoreCase("all")) {
        // Build the list of certificates to return from the URL:
        try {
        full_ids = findMatchingKeys(request, conn);
        } catch (Exception e) {
          Logger.logException(e);
          throw new SecResultException("Could not build the list of certificates and OCSP responses matching the specified query to export certificates in the HTTP request '"+request.getRequestLine()+"': "+e.getMessage(), 400);
        }
      } else {
      full_ids = getUrlParams(0);
      }
      
      // With one ID the details map itself becomes the result, so its fields sit at the top level
      // of the response. With several IDs each details map is nested under its own id, for example
      // under 7-123 and 7-456 for two entries of issuer 7.
      if (full_ids.length == 1) {
        String full_id = full_ids[0];
        
        result = buildCertOcspDetails(full_id, requestContext, conn);
        
      } else {
        for (String full_id : full_ids) {
          
          Map<String, Object> map = buildCertOcspDetails(full_id, requestContext, conn);
          result.put((String)map.get("id"), map);
          
        }
      }
      
      // Export to download a ZIP of all certificates and OCSP responses:
    } else if (export) {
      
      try {
        // The finished ZIP is returned as a downloadable document named signedCertExport.zip, and
        // the downloadMarker cookie is set alongside it. Any failure, including a missing trusted
        // list or sign unit, is rethrown with status 303 and the original message.
        byte[] zipData = exportAllZip(requestContext, conn);
        
        result.put("signedCertExport.zip", new DocumentContent(zipData, "signedCertExport.zip"));
        addCookie(new Cookie("downloadMarker", "KOMMTnoch", null, false, false, false));
        
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException(e.getMessage(), 303, e);
      }
      
      // Recompute the hash over all certificates and OCSP responses in the databases:
    } else if (overhash) {
      // The overhash has its own permission because it reads all rows of three databases.
      // progressMax is 3, and progress advances by one before each database is hashed.
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.checkReplication", requestContext, conn))
        throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to compute a hash over "
            + "the the certificates and OCSP responses in the registry.", 403);
      String displayText;
      this.progressMax = 3;
      // Hash over all certificates and OCSP responses in my own database:
      displayText = "Computing an overhash over all certificates and OCSP responses in my own database.";
      Logger.logTrace(displayText);
      ++this.progress;
      this.nameOverride = displayText;
      // Passing no ZIP stream and false for onlyExportable and verbose makes
      // writeCertsAndComputeOverhash hash every row, exportable or not, without writing entries or
      // changing the progress counters.
      byte[] internal_overhash = writeCertsAndComputeOverhash(null, false, false, requestContext, conn);
      Logger.logVerbose("Overhash over all certificates and OCSP responses in my own database: " + HexUtil.toHex(internal_overhash));
      
      // Hash over all certificates and OCSP responses in database of OCSP responder A:
      displayText = "Computing an overhash over all certificates and OCSP responses in the database of OCSP responder A.";
      Logger.logTrace(displayText);
      ++this.progress;
      this.nameOverride = displayText;
      // The cancel flag is checked only between databases; a running hash is interrupted by the
      // check inside writeCertsAndComputeOverhash.
      if (canceled)
        throw new SecSignerException("The overhash computation was canceled");
      byte[] ocspA_overhash;
      Connection ocspaConn = null;
      try {
        // Each responder database gets its own connection with auto-commit switched off. In the
        // finally block the connection is always passed to handleError, whose failure is logged as
        // a failed rollback, and is then closed, whether or not the hash succeeded. Any error
        // while hashing is wrapped into a SecSignerException naming responder A.
        ocspaConn = requestContext.getDatabase("daveocspadb").openConnection();
        ocspaConn.setAutoCommit(false);
        ocspA_overhash = writeCertsAndComputeOverhash(null, false, false, requestContext, ocspaConn);
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("Could not compute the overhash over all certificates and OCSP responses in the database of the OCSP responder A: "+e.getMessage());
      } finally {
        if (null != ocspaConn) {
          try {
            requestContext.getDatabase("daveocspadb").handleError(ocspaConn, new Exception());
          } catch (Exception e) {
            Logger.logException(e);
            Logger.logError("Rollback after computing the overhash over all certificates and OCSP responses in the database of the OCSP responder A failed due to: "+e.getMessage());
          }
          requestContext.getDatabase("daveocspadb").closeConnection(ocspaConn);
        }
      }
      Logger.logVerbose("Overhash over all certificates and OCSP responses in the database of OCSP responder A: " + HexUtil.toHex(ocspA_overhash));
      
      // Hash over all certificates and OCSP responses in database of OCSP responder B:
      displayText = "Computing an overhash over all certificates and OCSP responses in the database of OCSP responder B.";
      Logger.logTrace(displayText);
      ++this.progress;
      this.nameOverride = displayText;
      if (canceled)
        throw new SecSignerException("The overhash computation was canceled");
      byte[] ocspB_overhash;
      Connection ocspbConn = null;
      try {
        // Same sequence as for responder A: own connection, auto-commit off, and handleError plus
        // close in the finally block regardless of the outcome.
        ocspbConn = requestContext.getDatabase("daveocspbdb").openConnection();
        ocspbConn.setAutoCommit(false);
        ocspB_overhash = writeCertsAndComputeOverhash(null, false, false, requestContext, ocspbConn);
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("Could not compute the overhash over all certificates and OCSP responses in the database of the OCSP responder B: "+e.getMessage());
      } finally {
        if (null != ocspbConn) {
          try {
            requestContext.getDatabase("daveocspbdb").handleError(ocspbConn, new Exception());
          } catch (Exception e) {
            Logger.logException(e);
            Logger.logError("Rollback after computing the overhash over all certificates and OCSP responses in the database of the OCSP responder B failed due to: "+e.getMessage());
          }
          requestContext.getDatabase("daveocspbdb").closeConnection(ocspbConn);
        }
      }
      Logger.logVerbose("Overhash over all certificates and OCSP responses in the database of OCSP responder B: " + HexUtil.toHex(ocspB_overhash));
      // The response carries the three overhashes as hex and two booleans that compare each
      // responder's raw overhash with this database's byte for byte. Equal values show that both
      // databases hold the same set of row contents under the hashing scheme of
      // writeCertsAndComputeOverhash.
      result.put("overHashInternal", HexUtil.toHex(internal_overhash));
      result.put("overHashOcspA", HexUtil.toHex(ocspA_overhash));
      result.put("overHashOcspB", HexUtil.toHex(ocspB_overhash));
      result.put("overHashOcspAEqual", Arrays.equals(internal_overhash, ocspA_overhash));
      result.put("overHashOcspBEqual", Arrays.equals(internal_overhash, ocspB_overhash));
      
    } else {

      // Plain list query:
      result = buildCertOcspList(requestContext, conn);
    }
  }
  
  @Override
  protected void doPost(RequestContext requestContext, Connection conn) throws SQLException, SecSignerException, SecResultException {
    HttpRequest request = getRequest();
    boolean export = request.hasParameter("export");
    
    if (isUsingRestDefaults()) {
      
      String[] full_ids;
      
      // The PKCS#12 soft key and its password are read before the branch, even when only the
      // exportable flag changes. A missing upload gives null, which is passed on unchanged to the
      // timestamp signer.
      DocumentContent exportcertstspsoftkeypkcs12File = request.getFile("expcertstspsoftkeypkcs12");
      byte[] exportcertstspsoftkeypkcs12 = (exportcertstspsoftkeypkcs12File == null) ? null : exportcertstspsoftkeypkcs12File.getContent();
      String exportcertstspsoftkeypwd = request.getStringParameter("expcertstspsoftkeypwd");
      
      if (getPathParam(0).equalsIgnoreCase("all")) {
        // Build the list of certificates to return from the URL:
        try {
          full_ids = findMatchingKeys(request, conn);
        } catch (Exception e) {
          Logger.logException(e);
          throw new SecResultException("Could not build the list of certificates and OCSP responses matching the specified query to export certificates in the HTTP request '"+request.getRequestLine()+"': "+e.getMessage(), 400);
        }
      } else {
        full_ids = getUrlParams(0);
      }
      
      if (export) {
        
        try {
          // The selected IDs are exported together with their stored certificate timestamps, and
          // the inner ZIP is then timestamped with the uploaded key. As with the GET export,
          // failures leave with status 303.
          byte[] zipData = exportTimestampedZip(full_ids, exportcertstspsoftkeypkcs12, exportcertstspsoftkeypwd, requestContext, conn);
          
          result.put("timestampedCertExport.zip", new DocumentContent(zipData, "timestampedCertExport.zip"));
          addCookie(new Cookie("downloadMarker", "KOMMTnoch", null, false, false, false));
          
        } catch (Exception e) {
          Logger.logException(e);
          throw new SecResultException(e.getMessage(), 303, e);
        }
        
      } else {
        // Any value other than on, compared case-insensitively, clears the flag. Only a missing
        // parameter is rejected with status 400.
        String exportable_flag = request.getStringParameter("exportable_flag");
        if (exportable_flag == null)
          throw new SecResultException("Wrong number of parameter in url for this request.", 400);
        
        
        alterExportableFlag(full_ids, exportable_flag.equalsIgnoreCase("on"), requestContext, conn);
      }
      
    } else {
      // This local ImportResult hides the result map field, which is why the counters at the end
      // are written through this.result.
      ImportResult result = null;
      
      /*
       * Alternative request types, distinguished by the request parameters:
       *   1) an uploaded certificate, LDIF or ZIP file
       *   2) an LDAP URL and base DN to import certificates from
       *   3) a signed combined ZIP of certificates and OCSP responses
       *   4) a request to re-initialise the replication
       */
      
      DocumentContent uploadFile       = request.getFile("cert");
      DocumentContent zipSignatureFile = request.getFile("signed_certocsp_zip");
      String skipOcspUnknown  = request.getStringParameter("skip_ocsp_unknown");
      
      String ldapUrl = null;
      String ldapBaseDn = null;
      boolean re_init = false;
      // The JSON body may carry the LDAP source and the re-initialisation switch. Both LDAP
      // strings are trimmed. re_init becomes true only for the text true in any letter case, since
      // Boolean.parseBoolean returns false for null and for every other string.
      JsonObject json = request.getJsonBody();
      if (null != json) {
        ldapUrl = json.getString("ldapurl");
        if (null != ldapUrl)
          ldapUrl = ldapUrl.trim();
        ldapBaseDn = json.getString("ldapbasedn");
        if (null != ldapBaseDn)
          ldapBaseDn = ldapBaseDn.trim();
        re_init = Boolean.parseBoolean(json.getString("re_init_replication"));
      }
      
      if (null != uploadFile) {
        // The import permission is checked here for uploads, and importFromLdap checks the same
        // permission itself. The signed ZIP and the re-initialisation paths check their own
        // permissions.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.importCert", requestContext, conn))
          throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to import a certificate into the OCSP responder.", 403);
          
        // The handling of an upload is chosen first by name and then by content: a name ending in
        // .ldif goes to importLdif, bytes recognised as a ZIP go to importZip, and anything else
        // is treated as a single certificate or OCSP response in DER or PEM form.
        if (EnvPathUtils.endsWithAny(uploadFile.getName(), new String[] {".ldif"})) {
          
          result = this.importLdif(uploadFile.getContent(), requestContext, conn);
          
        } else if (StringUtil.isZip(uploadFile.getContent())) {
          
          result = this.importZip(uploadFile.getContent(), requestContext, conn);
          
        } else {
          
          int certsImported = 0;
          int certsSkipped = 0;
          int certsError = 0;
          
          List<String> errorMessages = new LinkedList<>();
          
          try {
            
            // A true outcome counts as imported. A false outcome, which importCertificate returns
            // after storing an OCSP response, increments certsError. A ChainValidationException
            // that carries a row means the certificate is already stored and counts as skipped;
            // one without a row contributes its message to errorMessages.
            CertImportOutcome certImportOutcome = importCertificate(uploadFile.getContent(), requestContext, conn);
            
            if (certImportOutcome.isSuccess()) {
              certsImported++;
            } else {
              certsError++;
            }
          } catch (ChainValidationException cve) {
            if (null != cve.getOcspResponse()) {
              certsSkipped++;
            } else {
              Logger.logException(cve);
              String err = cve.getMessage();
              
              errorMessages.add(err);
              
              Logger.logError("Certificate could not be imported: "+err);
            }
          }
          // Any exception other than ChainValidationException, such as an unparsable upload
          // reported with status 400, propagates out of doPost unchanged.
          result = new ImportResult(certsImported, certsSkipped, certsError, 0, 0, 0, errorMessages);
        }
      
      } else if (null != ldapUrl && null != ldapBaseDn) {
        
        result = this.importFromLdap(ldapUrl, ldapBaseDn, requestContext, conn);
      
      } else if (null != zipSignatureFile) {
        // skip_ocsp_unknown is true only for the value on, in any letter case; importSignedZip
        // then leaves out OCSP responses whose status it treats as unknown.
        result = this.importSignedZip(zipSignatureFile, "on".equalsIgnoreCase(skipOcspUnknown), requestContext, conn);
        
      } else if (re_init) {
        
        // Re-initialisation leaves result null, so no import counters are written to the response.
        reInitReplication(requestContext, conn);
        
      } else {
        // With none of the four inputs present the request is rejected with status 400.
        throw new SecResultException("The POST does not contain neither a certificate nor " + "a ZIP of certificates nor an LDAP URL to download certificates from.", 400);
      }
      // numberOfCertsError is the size of the collected message list rather than a counter, so
      // entries counted without a message do not raise it.
      if (null != result) {
        this.result.put("numberOfCertsImported", (long) result.getCertsImported());
        this.result.put("numberOfCertsSkipped", (long) result.getCertsSkipped());
        this.result.put("numberOfOcspRespImported", (long) result.getOcspImported());
        this.result.put("numberOfOcspRespSkipped", (long) result.getOcspSkipped());
        this.result.put("numberOfCRLsImported", (long) result.getCrlsImported());
        this.result.put("numberOfCRLsSkipped", (long) result.getCrlsSkipped());
        this.result.put("numberOfCertsError", (long) result.getErrors().size());
        this.result.put("importErrMsg", result.getErrors());
        Logger.logInfo("Overall " + result.getCertsImported() + " certificates imported, " + result.getCertsSkipped() + " certificates skipped, " + result.getOcspImported() + " OCSP responses imported, " + result.getCrlsImported() + " CRLs imported and " + result.getCrlsSkipped() + " CRLs skipped because they existed in the database already. " + result.getErrors().size() + " certificates, OCSP responses or CRLs not imported due to errors.");
      }
    }
  }
  
  @Override
  protected void doDelete(RequestContext requestContext, Connection conn) throws SecSignerException, SecResultException {
    
    if (isUsingRestDefaults()) {
      String[] full_ids;
      if (getPathParam(0).equalsIgnoreCase("all")) {
        
        HttpRequest request = getRequest();
        Logger.logTrace("Received HTTP request: "+request.getRequestLine());
        
        // Build the list of certificates to delete from the URL:
        try {
          full_ids = findMatchingKeys(request, conn);
        } catch (Exception e) {
          Logger.logException(e);
          throw new SecResultException("Could not build the list of certificates and OCSP responses to delete matching the specified query in the HTTP request '"+request.getRequestLine()+"': "+e.getMessage(), 400);
        }
      } else {
        full_ids = getUrlParams(0);
      }
      
      // Only the presence of delocsponly counts; its value is ignored.
      if (hasParameter("delocsponly")) {
        deleteOcspRespOnly(full_ids, requestContext, conn);
      } else {
        
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.deleteCertOcsp", requestContext, conn))
          throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete an entry in the certificate and OCSP response registry.", 403);
        
        deleteCertOcsp(full_ids, requestContext, conn);
      }
      
    } else
      throw wrongParameterCount();
    
  }
  
  /**
   * Build the list of certificates and OCSP responses matching the search query
   * specified in the HTTP request.
   * @throws SQLException
   * @throws SecSignerException
   * @throws SecResultException
   */
  private final Map<String, Object> buildCertOcspList(RequestContext requestContext, Connection conn) throws SQLException, SecSignerException, SecResultException {
    
    // Works in three stages: a limited candidate query, then one full reload per candidate that is
    // kept only if its revocation state passes the status filter, and finally conversion of the
    // kept rows from the start index onward. The logged-in user and its orgId are required because
    // the revocation checks are made for that organisation.
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspList", requestContext, conn))
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get the list of certificates and OCSP responses.", 403);

    
    OcspResponseImporter importer;
    HttpRequest request = getRequest();
    StatusFilter statusFilter = parseStatusFilter(request);
    UserId userId = permissionChecker.getCurrentUser();
    Objects.requireNonNull(userId, "Cannot find revocation dates from a CRL for the searched "
        + "certificate details since the logged-in UserId is null.");
    Long orgId = userId.getOrgId();
    Objects.requireNonNull(orgId, "Cannot find revocation dates from a CRL for the searched "
        + "certificate details since the logged-in UserId does not have an orgId.");
    
    
    // The validator is fetched once and reused for every revocation check in the loops below.
    CertificateValidator certificateValidator = requestContext.getCertificateValidator(conn);
    
    CertOcspResp filter             = buildSearchQuery(request, statusFilter, false);
    Long         resultListStartIndex = getResultListStartIndex();
    Long         resultListMaxLen     = statusFilter.isPersistent() ? null : getResultListMaxLen(); // ignore the max len for persistent views
    
    if (null != resultListMaxLen) {
      /*
       * The query has no offset, so fetch (start index + max len) rows
       * and skip the rows before the start index below.
       */
      long maxResults = resultListMaxLen;
      // Example: start index 20 and maximum length 10 fetch 30 rows. The loop further down skips
      // the first 20 rows that pass the revocation filter and converts at most the remaining 10.
      if (null != resultListStartIndex)
        maxResults += resultListStartIndex;
      
      filter.setMaxBoNr(maxResults);
      progressMax = maxResults;
    } else {
      // Without a limit the progress maximum is 100 until the candidate count is known, at which
      // point it is replaced by that count.
      progressMax = 100;
    }
    progress = 0;
    this.nameOverride = "Query database for matching certificate ID";
    
    // Find the list of filter match candidates:
    filter.reset();
    importer = new OcspResponseImporter(requestContext, this.getSqlSettings());
    
    List<CertOcspResp> certOcspList = importer.findByExample(filter, conn);

    /*
     * Load each matching row completely and keep only those matching the
     * requested revocation state.
     */
    List<CertOcspResp> certOcspListFiltered = null;
    if (!certOcspList.isEmpty()) {
      
      certOcspListFiltered = new ArrayList<>(certOcspList.size());
      
      progressMax = certOcspList.size();
      
      for (CertOcspResp certOcspResp : certOcspList) {
        
        progress += 1;
        nameOverride = "Query database for certificate SN " + certOcspResp.getCertSerialNumber();
        
        if (canceled)
          throw new SecSignerException("The retrieval of certificates was canceled");
        
        CertOcspResp fullCertOcspResp = new CertOcspResp();
        fullCertOcspResp.setOcspCertIdIssuerId(certOcspResp.getOcspCertIdIssuerId());
        fullCertOcspResp.setCertSerialNumber(certOcspResp.getCertSerialNumber());
        // Each candidate is reloaded by its issuer ID and serial number alone, and the reload must
        // return exactly one row; zero or several rows abort the whole list with a
        // SecSignerException.
        List<CertOcspResp> fullCertOcspRespList = importer.findByExample(fullCertOcspResp, conn);

        
        long len = fullCertOcspRespList.size();
        if (len != 1L)
          throw new SecSignerException("The query for CertOcspResp for (CertSerialNumber,OcspCertIDIssuerId) = (" + certOcspResp.getCertSerialNumber() + "," + certOcspResp.getOcspCertIdIssuerId() + ") has returned " + len + " results instead of exactly one.");
        
        
        fullCertOcspResp = fullCertOcspRespList.get(0);

        
        // matchesRevocationState decides on the reloaded row and its issuerId-serial key against
        // the status filter. Rows it rejects are dropped before paging, so they never occupy a
        // slot of the page window.
        if (matchesRevocationState(fullCertOcspResp, certOcspResp.getOcspCertIdIssuerId().toString() + "-" + certOcspResp.getCertSerialNumber(), statusFilter, importer, certificateValidator, orgId, conn)) {
          // all filters matched:
          certOcspListFiltered.add(fullCertOcspResp);
        }
        
      } // end for
      
    }
    
    Map<String, Object> result = new LinkedHashMap<>();
    nameOverride = "Query database for number of matching certificates";
    long overallResultCount = 0;
    
    if (null != certOcspListFiltered) {
    
      // With a limit, the overall count comes from a separate count query on a copy of the filter
      // with the row limit cleared and the filter value removed, and the copy gets its own
      // nested-select schema name. Without a limit the kept rows are the complete answer, and
      // their number is the count.
      if (null != resultListMaxLen) {
        // Count all matching rows, since only the first ones have been returned:
        filter.setMaxBoNr(0L); // reset the upper limit
        filter.setFilterValue((String)null);
        CertOcspResp countFilter = new CertOcspResp();
        try {
          countFilter.copyFrom(filter);
          countFilter.setSchemaNameForNestedSelect("certCountSubQueryName");
        } catch (DisallowedAttributeException e) {
          Logger.logException(e);
          // A copy failure is reported to the client as status 400, since the filter was built
          // from the request's query.
          throw new SecResultException("Could not prepare the SQL statement to count the results in the the list of certificates and OCSP responses matching the specified query: " + e.getMessage(), 400);
        }
        overallResultCount = importer.countBo(countFilter, conn);
        Logger.logTrace("The query for certificates and OCSP responses has " + overallResultCount + " results but only the first " + resultListMaxLen + " will be returned.");
      } else {
        overallResultCount = certOcspListFiltered.size();
      }
      
      long resultListItem = 0L;
      if (null != resultListStartIndex)
        resultListItem = resultListStartIndex;
      
      // All trusted CAs are loaded once and shared by every toResultMap call in the loop instead
      // of being looked up per row.
      Map<Long,TrustedCA> trustedCaMap = loadTrustedCAs(requestContext, conn);
      
      try {
        
        // For counting the referenced CRL URLs:
        Map<String,Integer> fileMap = new TreeMap<>();
        long positive = 0;
        long i = 0;
        
        for (CertOcspResp certOcspResp : certOcspListFiltered) {
          
          // The key has the same issuerId-serial form that the details, export and delete URLs
          // accept, so list entries can be passed straight back to them.
          String resultKey = certOcspResp.getOcspCertIdIssuerId().toString() + "-" + certOcspResp.getCertSerialNumber();
          
          if (canceled)
            throw new SecSignerException("The retrieval of certificates was canceled");
          
          // Rows before the start index are counted in i but not converted, which supplies the
          // offset the database query lacks.
          if (i >= resultListItem) {
            // Does this certificate claim to have a CRL distribution point?:
            CertificateExtension[] crlDistPoints = buildResultEntry(certOcspResp).getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.CRL_DISTRIBUTION_POINTS));
            boolean crlExtensionPresent = false;
            if (null != crlDistPoints) {
              for (CertificateExtension crldp : crlDistPoints) {
                for (String url : ((CRLDistributionPoints)crldp).getUrls()) {
                  crlExtensionPresent = true;
                  incrementCount(fileMap, url);
                }
              }
            }
            if (!crlExtensionPresent) {
              incrementCount(fileMap, "<no CRL URL>");
            }
            
            // The row map is built with details false, so the list carries only the summary
            // fields; resultKeys records the order for the HTML list page.
            result.put(resultKey, toResultMap(resultKey, certOcspResp, trustedCaMap, importer, false, certificateValidator, orgId, requestContext, conn));
            resultKeys.add(resultKey);
            ++positive;
            // The trace is written every 100 converted entries, for example after the 100th and
            // the 200th.
            if (positive % 100 == 0) {
              Logger.logTrace("So far " + positive + " certificates and OCSP response search results match the query.");
            }
          }
          ++i;
          
        } // end loop over all returned certs
        
        Logger.logTrace("Overall " + positive + " certificates and OCSP response search results match the query.");
        // print the count statistics over CRL URLs to log:
        fileMap.forEach((url,count) -> Logger.logTrace("CRL URL " + url + " referenced by " + count + " certificates."));
        
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("Failed to generate a REST response list for the certificates and OCSP responses found in the database: "+e.getMessage());
      }
      
    }
    
    // The paging values are echoed back to the client. resultListMaxLen is null for persistent
    // views, and overallResultCount stays 0 when the candidate query found nothing.
    result.put("overallResultCount", overallResultCount);
    result.put("resultListMaxLen", resultListMaxLen);
    result.put("resultListStartIndex", resultListStartIndex);
    
    return result;
  }
  
  /**
   * Adds one to the count stored for the key, starting at 1 for a key not seen before; two calls
   * with the same URL leave the value 2.
   */
  private static void incrementCount(Map<String,Integer> fileMap, String file) {
    Integer oldCount = fileMap.get(file);
    if (null == oldCount) {
      fileMap.put(file, 1);
    } else {
      fileMap.put(file, oldCount+1);
    }
  }
  
  /**
   * Reports via a REST response named elements of the <code>CertOcspResp</code> identified by
   * the full ID from the REST URL.
   * 
   * @param ocspCertIdIssuerId_certSerial The ID of the entry in the form ocspCertIdIssuerId-certSerialNumber.
   * @param requestContext The global application context.
   * @param conn An open database connection.
   * @return The query result to pass to the frontend.
   * @throws SQLException Database problems
   * @throws SecSignerException Other backend problems
   * @throws SecResultException Problems that the end user can be blamed for.
   */
  private final Map<String, Object> buildCertOcspDetails(String ocspCertIdIssuerId_certSerial, RequestContext requestContext, Connection conn) throws SQLException, SecSignerException, SecResultException {
    
    // Returns the details of exactly one entry. A lookup error becomes status 500 for the client,
    // while zero or several matching rows become a backend SecSignerException naming the count.
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspDetails", requestContext, conn))
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of a certificate in the certificate and OCSP response registry.", 403);
      
    
    OcspResponseImporter importer = new OcspResponseImporter(requestContext, this.getSqlSettings());
    
    // The key must have the issuerId-serial form produced by the list; parseRestKey turns it into
    // the lookup bean.
    CertOcspResp filter = parseRestKey(ocspCertIdIssuerId_certSerial);
    List<CertOcspResp> importerList;
    try {
      importerList = importer.findByExample(filter, conn);
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecResultException("The entry '"+ocspCertIdIssuerId_certSerial+"' in the table CertOcspResp cannot be retrieved: "+e.getMessage(), 500, e);
    }
    int len = importerList.size();
    if (1 != len)
      throw new SecSignerException("The details query for the entry '"+ocspCertIdIssuerId_certSerial+"' in the table CertOcspResp has found "+len+" rows instead of one.");
      
    Map<Long,TrustedCA> trustedCaMap = this.loadTrustedCAs(requestContext, conn);
    
    UserId userId = permissionChecker.getCurrentUser();
    Objects.requireNonNull(userId, "Cannot find revocation dates from a CRL for the searched "
        + "certificate details since the logged-in UserId is null.");
    Long orgId = userId.getOrgId();
    Objects.requireNonNull(orgId, "Cannot find revocation dates from a CRL for the searched "
        + "certificate details since the logged-in UserId does not have an orgId.");
    CertificateValidator certificateValidator = requestContext.getCertificateValidator(conn);
    
    try {
      // Passing details true makes toResultMap add algorithm information, key usage flags, the
      // OCSP response history and the timestamp texts on top of the summary fields.
      return toResultMap(ocspCertIdIssuerId_certSerial, importerList.get(0), trustedCaMap, importer, true, certificateValidator, orgId, requestContext, conn);
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Could not convert the the results of the details query for the entry '"+ocspCertIdIssuerId_certSerial+"' in the table CertOcspResp to a REST response: "+e.getMessage());
    }
  }
  
  /**
   * Generates a signed ZIP file of the German trusted list, the certificate stack,
   * the CRLs and all exportable certificates and OCSP responses in the database.
   * The result is a combined ZIP containing the unsigned ZIP and its signature,
   * as accepted by the method importSignedZip().
   * 
   * @param requestContext The active request context.
   * @param conn An open DB connection.
   * @return a ZIP file as a byte array.
   * @throws SQLException Database related problems.
   * @throws SecSignerException Other problems.
   * @throws SecResultException Problems to report to the client.
   * @throws TokenException 
   */
  private final byte[] exportAllZip(RequestContext requestContext, Connection conn) throws SQLException, SecSignerException, SecResultException, TokenException {
    
    // Builds the export in a fixed order, and the ZIP stream must stay open until the rows are
    // written, because writeCertsAndComputeOverhash closes it as its last step.
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.exportCertOcspList", requestContext, conn))
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to export all certificates and OCSP responses.", 403);
    
    ZipOutputStream out;
    
    TrustedListDao dao;
    TrustedList trustedList;
    
    // The base of four progress steps is raised later by the number of CRLs and, through
    // writeCertsAndComputeOverhash with verbose true, by the number of exported rows.
    this.progressMax = 4;
    progress = 0;
    String text = "Putting the German Trusted List into the ZIP.";
    Logger.logTrace(text);
    this.nameOverride = text;
    
    // 0) Load the German trusted list:
    dao = new TrustedListDao(requestContext, null);
    trustedList = new TrustedList();
    trustedList.setTrustedListName("DE");
    List<TrustedList> plainLists = dao.findByExample(trustedList, conn);
    int nTrustedLists = plainLists.size();
    // Exactly one cached trusted list named DE must exist; none or several abort the export before
    // any ZIP bytes are produced.
    if (nTrustedLists < 1)
      throw new SecSignerException("Cannot create the certificate and OCSP responses export ZIP file since no "
          + "cached eIDAS Trusted List for territory 'DE' was found in the database. Please download the trusted lists first.");
    else if (nTrustedLists > 1)
      throw new SecSignerException("Cannot create the certificate and OCSP responses export ZIP file since " + nTrustedLists + " "
          + "cached eIDAS Trusted Lists for territory 'DE' were found in the database. Database error.");
    
    trustedList = plainLists.get(0);
    
    // Set up the output stream:
    byte[] content;
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    out = new ZipOutputStream(byteOut);
    
    // 1) Write the trusted list into the ZIP file:
    try {
      // The entry trustedListDE.xml receives the bytes returned by getTlHash of the cached list;
      // importSignedZip reads this entry back under the same name and parses it as the trusted
      // list.
      out.putNextEntry(new ZipEntry("trustedListDE.xml"));
      out.write(trustedList.getTlHash());
      out.closeEntry();
      
    } catch (IOException e) {
      Logger.logException(e);
      throw new SecSignerException("Could not write the German trusted list into the export zip: "+e.getMessage());
    }
    
    // 2) Write a certificate stack into the ZIP file:
    ++this.progress;
    text = "Putting the WelroRen certificate stack into the ZIP.";
    Logger.logTrace(text);
    this.nameOverride = text;
    
    if (canceled)
      throw new SecSignerException("The export of all certificates and OCSP responses into a signed ZIP was canceled.");
    try {
      // A missing certificate stack only logs a warning and leaves certStack.pkcs7 out of the ZIP;
      // importSignedZip likewise only warns when that file is absent.
      content = new CertStackDownldDao(requestContext, null).loadCertStack(conn).getCertStack();
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Could not read the last imported certificate stack from the data base to create the certificate and OCSP responses export ZIP file: "+e);
    }
    if (null == content) {
      Logger.logWarning("Cannot put a certificate stack into the certificate and OCSP responses export ZIP file, "
          + "since there is no imported certificate stack in the data base yet. "
          + "You may want to run the certificate stack download once before creating the certificate and OCSP responses export ZIP file.");
    } else {
      try {
        out.putNextEntry(new ZipEntry("certStack.pkcs7"));
        out.write(content);
        out.closeEntry();
      } catch (IOException e) {
        Logger.logException(e);
        throw new SecSignerException("Could not write the certificate stack into the export zip: "+e.getMessage());
      }
    }
    
    // 3) Write CRLs into the ZIP file:
    try {
      CrlHistoryDao crlHistoryDao = new CrlHistoryDao(requestContext, null);
      CRLHistory filter = new CRLHistory();
      // The query bean carries a second CRLHistory, set through setFilter, whose only set field is
      // the CRL. Every returned row must then supply CRL bytes, and a row without them aborts the
      // export.
      CRLHistory crlFilter = new CRLHistory();
      crlFilter.setCrl(new byte[0]);
      filter.setFilter(crlFilter);
      List<CRLHistory> crlHistoryList = crlHistoryDao.findByExample(filter, conn);
      if (!crlHistoryList.isEmpty()) {
        this.progressMax += crlHistoryList.size();
        int i = 0;
        for (CRLHistory crlHistory : crlHistoryList) {
          ++this.progress;
          text = "Putting the " + i + ". CRL into the ZIP.";
          Logger.logTrace(text);
          this.nameOverride = text;
          
          if (canceled)
            throw new SecSignerException("The export of all certificates and OCSP responses into a signed ZIP was canceled.");
          
          byte[] oneCrl = crlHistory.getCrl();
          if (null == oneCrl)
            throw new SecSignerException("Found a CRLHistory entry in the database for which there is no CRL blob. Please make sure that the property to store the imported CRLs in the database is on.");          
          // Each CRL gets its own directory, crl/0/certRevocationList.crl,
          // crl/1/certRevocationList.crl and so on, with the index counting only CRLs already
          // written. The import accepts CRL files only inside a directory.
          final String path = "crl/" + i;
          String entryName = path + "/certRevocationList.crl";
          try {
            out.putNextEntry(new ZipEntry(entryName));
            out.write(oneCrl);
            out.closeEntry();
            ++i;
          } catch (IOException e) {
            Logger.logException(e);
            // IOExceptions are rethrown as ParseException merely to leave the loop; the outer
            // catch turns every exception of this step, including a cancel, into one
            // SecSignerException.
            throw new ParseException("Could not write the CRL to " + entryName + " in the export zip: "+e.getMessage(), 0);
          }
        }
        Logger.logTrace("Overall " + i + " CRLs written to the export ZIP file.");
      }
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Could not write the CRLs into the certificate and OCSP responses export ZIP file: "+e);
    }
    
    // 4) Write the certificates and OCSP responses into the ZIP file:
    ++this.progress;
    text = "Looking for the certificates and OCSP responses to export.";
    Logger.logInfo(text);
    this.nameOverride = text;
    
    if (canceled)
      throw new SecSignerException("The export of all certificates and OCSP responses into a signed ZIP was canceled.");
    // Writes one folder per exportable row plus the overhash file, then closes out. After this
    // call the inner ZIP must not be written to again, and only now does byteOut hold a complete
    // archive for signing.
    writeCertsAndComputeOverhash(out, true, true, requestContext, conn);
    
    // 5) Sign the ZIP file:
    ++this.progress;
    text = "Signing the ZIP file.";
    Logger.logTrace(text);
    this.nameOverride = text;
    
    if (canceled)
      throw new SecSignerException("The export of all certificates and OCSP responses into a signed ZIP was canceled.");
    // These are the bytes that get signed and that are later placed, unchanged, into the combined
    // ZIP as exportAll.zip.
    content = byteOut.toByteArray();
    
    // Get the ID of the soft sign unit to sign the export ZIP file:
    Long securityLevel = this.getOrgId();
    // The organisation ID from getOrgId is passed to findActiveSignUnits, whose configured
    // certificate export sign unit signs the ZIP. When no unit is selected the export stops.
    Long unitId = new ActiveSoftSignDao(requestContext, this.getSqlSettings()).findActiveSignUnits(securityLevel, conn).getCertExportSignUnit();
    if (null == unitId)
      throw new SecSignerException("A SignUnit needs to be selected first to sign certificate export ZIP files.");
    
    SoftSignUnitDao ssUnitDao = new SoftSignUnitDao(requestContext, null);
    
    SoftSignUnit ssUnit = new SoftSignUnit();
    ssUnit.setId(unitId);
    List<SoftSignUnit> list;
    try {
      list = ssUnitDao.findByExample(ssUnit, conn);
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("SoftSignUnit to sign certificate export ZIP files could not be found: "+e.getMessage());
    }
    int size = list.size();
    // The unit ID must match exactly one SoftSignUnit row; zero or several rows abort the export.
    if (0 == size)
      throw new SecSignerException("Could not find the certificate export ZIP file signing SignUnit with ID "+unitId+" in the database.");
    else if (1 < size)
      throw new SecSignerException("Found "+size+" certificate export ZIP file signing SignUnits with ID "+unitId+" in the database.");
    ssUnit = list.get(0);
    
    SignUnitManager smgr = requestContext.getSignUnitManager();
    // The soft sign unit is initialised from its database row, and a null result stops the export
    // before anything is signed.
    SignUnit signUnit = smgr.initialiseSoftSignUnit(ssUnit, conn);
    if (null == signUnit)
      throw new SecSignerException("Could not sign the generated certificate because the export ZIP file signing SignUnit is null.");

    SignableDocument signRequest = new SignableDocument(content, conn);
    // The signing time is set to the current time in milliseconds. The sign unit is closed in the
    // finally block whether signing succeeds or throws.
    signRequest.setSigningTime(System.currentTimeMillis());
    
    try {
      smgr.signDocuments(new SignableDocument[] {signRequest}, signUnit, unitId, null, null, null, true, true, 10);
    } finally {
      Logger.logVerbose("Closing the temporary export ZIP file signing sign unit "+signUnit+" since the document has been signed.");
      signUnit.close();
    }
    
    // 6) Merge the ZIP file and its detached signature into a combined ZIP file:
    ++this.progress;
    text = "Putting the ZIP file and its signature into a combined ZIP file.";
    Logger.logTrace(text);
    this.nameOverride = text;
    
    if (canceled)
      throw new SecSignerException("The export of all certificates and OCSP responses into a signed ZIP was canceled.");
    // A fresh stream is used for the outer ZIP, so the signed bytes in content stay exactly as
    // they were.
    byteOut = new ByteArrayOutputStream();
    out = new ZipOutputStream(byteOut);
    try {
      // The combined ZIP holds exportAll.zip and its signature, read from getOcspData of the
      // signed document, as exportAll.zip.pkcs7. importSignedZip accepts exactly these two names
      // and rejects any other entry.
      out.putNextEntry(new ZipEntry("exportAll.zip"));
      out.write(content);
      out.closeEntry();
      out.putNextEntry(new ZipEntry("exportAll.zip.pkcs7"));
      out.write(signRequest.getOcspData());
      out.closeEntry();
      out.close();
      
    } catch (IOException e) {
      Logger.logException(e);
      throw new SecResultException("Could not write the signature and the ZIP containing the exported certificates into a combined ZIP: "+e.getMessage(), 400);
    }
    content = byteOut.toByteArray();
    
    // The SHA-256 of the final bytes is logged so that a downloaded file can be compared with the
    // server log.
    Sha256Digest md = new Sha256Digest();
    md.update(content);
    byte[] sha256 = md.doFinal();
    Logger.logInfo("The exported ZIP file to download by the browser has a size of "+content.length+" bytes and the SHA256 hash: "+HexUtil.toHex(sha256));
    
    return content;
  }
  
  /**
   * Computes an overhash over all certificates and OCSP responses in the database:
   * for each row a SHA-256 hash over the certificate, the OCSP response and both
   * timestamps is computed, and the overhash is the SHA-256 hash over these sorted
   * row hashes. If a ZIP output stream is given, the row contents and the overhash
   * are written into it and the stream is closed.
   * 
   * @param out The ZIP to write into or null.
   * @param onlyExportable Whether to consider only the rows marked as exportable.
   * @param verbose Whether to update the progress display.
   * @param requestContext
   * @param conn
   * @return The overhash.
   * @throws SQLException
   * @throws SecSignerException
   */
  private final byte[] writeCertsAndComputeOverhash(
      ZipOutputStream out,
      boolean onlyExportable,
      boolean verbose,
      RequestContext requestContext,
      Connection conn) throws SQLException, SecSignerException {
    
    OcspResponseImporter importer = new OcspResponseImporter(requestContext, this.getSqlSettings());
    
    CertOcspResp filter = new CertOcspResp();
    // Only the export passes onlyExportable; the overhash checks hash every row so that databases
    // are compared in full.
    if (onlyExportable) {
      filter.setIsExportable(Boolean.TRUE);
    }
    List<CertOcspResp> certDataList = importer.findByExample(filter, conn);
    try {
      
      int i = 0;
      // Row hashes are collected in a TreeSet ordered by ByteKey, so the overhash depends on which
      // row contents exist and not on the order in which the database returns the rows.
      TreeSet<ByteKey> md = new TreeSet<>();
      if (!certDataList.isEmpty()) {
        
        if (verbose)
          this.progressMax += certDataList.size();
        
        for (CertOcspResp certData : certDataList) {
          
          // The index i gives each row its own folder, cert/0, cert/1 and so on, holding cert.der
          // and whichever of ocspResp.der, certTimestamp.der and ocspTimestamp.der the row has.
          // importSignedZip regroups the files by this folder.
          String path = "cert/" + i;
          
          if (verbose) {
            ++this.progress;
            this.nameOverride = "Exporting certificate SN " + certData.getCertSerialNumber();
          }
          
          if (canceled)
            throw new SecSignerException("The ZIP export and overhash computation of certificates and OCSP responses was canceled.");
          
          // The certificate is the only part written and hashed without a null check, so every row
          // is expected to have certificate bytes.
          byte[] entity = certData.getCertificate();
          if (null != out) {
            String entryName = path + "/cert.der";
            try {
              out.putNextEntry(new ZipEntry(entryName));
              out.write(entity);
              out.closeEntry();
              
            } catch (IOException e) {
              Logger.logException(e);
              throw new ParseException("Could not write the certificate to " + entryName + " in the export zip: "+e.getMessage(), 0);
            }
          }
          // The row hash covers the certificate, the OCSP response, the certificate timestamp and
          // the OCSP timestamp in that fixed order, each only when present. importSignedZip hashes
          // ZIP folders in the same order, so changing it breaks every comparison with imported
          // ZIPs and with the responder databases.
          Sha256Digest hash = new Sha256Digest();
          hash.update(entity);
          
          entity = certData.getOcspResp();
          if (null != entity) {
            hash.update(entity);
            if (null != out) {
              String entryName = path + "/ocspResp.der";
              try {
                out.putNextEntry(new ZipEntry(entryName));
                out.write(entity);
                out.closeEntry();
                
              } catch (IOException e) {
                Logger.logException(e);
                throw new ParseException("Could not write the OCSP response to " + entryName + " in the export zip: "+e.getMessage(), 0);
              }
            }
          }
          
          entity = certData.getCertTimestamp();
          if (null != entity) {
            hash.update(entity);
            if (null != out) {
              String entryName = path + "/certTimestamp.der";
              try {
                out.putNextEntry(new ZipEntry(entryName));
                out.write(entity);
                out.closeEntry();
                
              } catch (IOException e) {
                Logger.logException(e);
                throw new ParseException("Could not write the timestamp over the certificate to " + entryName + " in the export zip: "+e.getMessage(), 0);
              }
            }
          }
          
          entity = certData.getOcspTimestamp();
          if (null != entity) {
            hash.update(entity);
            if (null != out) {
              String entryName = path + "/ocspTimestamp.der";
              try {
                out.putNextEntry(new ZipEntry(entryName));
                out.write(entity);
                out.closeEntry();
                
              } catch (IOException e) {
                Logger.logException(e);
                throw new ParseException("Could not write the timestamp over the OCSP response to " + entryName + " in the export zip: "+e.getMessage(), 0);
              }
            }
          }
          
          // The row hash for generating an overhash over all rows:
          byte[] hashBytes = hash.doFinal();
          md.add(new ByteKey(hashBytes));
          
          ++i;
          
          // The trace is written whenever the row count reaches a multiple of 200.
          if ((i % 200) == 0)
            Logger.logTrace("So far " + i + " certificate and OCSP response search results prepared for the export.");
          
        } // End loop over all certificates
      }
      Logger.logTrace("Overall " + i + " certificate and OCSP response search results prepared for the export.");
      
      // Overhash over the sorted row hashes:
      Sha256Digest tmpcrtresp = new Sha256Digest();
      for (ByteKey hashKey : md) {
        tmpcrtresp.update(hashKey.getBytes());
      }
      byte[] crtresphash0 = tmpcrtresp.doFinal();
      
      if (null != out) {
        try {
          // The overhash file holds the raw digest bytes, not hex text; the import compares these
          // bytes directly with its own recomputed value.
          out.putNextEntry(new ZipEntry("certsAndOcspResponsesOverhash.txt"));
          out.write(crtresphash0);
          out.closeEntry();
          
        } catch (IOException e) {
          Logger.logException(e);
          throw new ParseException("Could not write the overhahs over all exported certificates and OCSP response to certsAndOcspResponsesOverhash.txt in the export zip: "+e.getMessage(), 0);
        }
        // Closing out here completes the caller's ZIP; exportAllZip depends on this and writes
        // nothing further to it.
        out.close();
      }
      return crtresphash0;
      
    } catch (Exception e) {
      // Cancels, ZIP write failures and database errors inside the loop all leave as one
      // SecSignerException that keeps the original message.
      Logger.logException(e);
      throw new SecSignerException("Failed to generate an export ZIP file containing all certificates and OCSP responses found in the database: "+e.getMessage());
    }
  }
  
  /*
   * Exports the selected certificates and their timestamps into a ZIP and
   * returns a ZIP containing that ZIP and a timestamp over it.
   */
  private final byte[] exportTimestampedZip(String[] selected_ids, byte[] exportcertstspsoftkeypkcs12, String exportcertstspsoftkeypwd, RequestContext requestContext, Connection conn) throws SecResultException, SecSignerException, SQLException {
    
    // Exports only the selected entries: each certificate and its stored certificate timestamp go
    // into an inner ZIP, and that ZIP is timestamped with the uploaded PKCS#12 key and password.
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.exportSelectedCertificates", requestContext, conn))
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to export the selected certificates as a timestamped ZIP file.", 403);
    
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    ZipOutputStream out = new ZipOutputStream(byteOut);
    
    
    OcspResponseImporter importer = new OcspResponseImporter(requestContext, this.getSqlSettings());
    
    CertOcspResp filter = new CertOcspResp();
    filter.setCertificate(new byte[0]);
    filter.setIsAttribCert(Boolean.FALSE);
    filter.setCertTimestamp(new byte[0]);
    filter.setCertSerialNumber("");
    
    progress = 0;
    // Progress counts one step per selected ID plus two for the timestamp and the outer ZIP; three
    // IDs give a maximum of 5.
    progressMax = selected_ids.length + 2;
    for (int i = 0; i < selected_ids.length; ++i) {
      
      CertOcspResp lookup = parseRestKey(selected_ids[i]);
      lookup.setFilter(filter);
      List<CertOcspResp> importerList = importer.findByExample(lookup, conn);
      
      int len = importerList.size();
      // Each ID must match exactly one row, otherwise the export stops at that ID.
      if (1 != len)
        throw new SecSignerException("The selection of the entry '"+selected_ids[i]+"' in the table CertOcspResp has matched "+len+" rows instead of one.");
      CertOcspResp fullResp = importerList.get(0);
      
      ++progress;
      nameOverride = "Exporting certificate with SN "+fullResp.getCertSerialNumber()+".";
      
      if (canceled)
        throw new SecSignerException("The export of selected certificates was canceled");
      
      
      try {
        CertificateBase certData;
        try {
          // The certificate is parsed only to obtain its serial number for the file names; the ZIP
          // receives the stored bytes unchanged.
          certData = buildResultEntry(fullResp);
        } catch (Exception e) {
          throw new SecSignerException("Could not parse the certificate with SN="+fullResp.getCertSerialNumber()+" to include it into the export zip: "+e.getMessage());
        }
        
        byte[] content = fullResp.getCertificate();
        final String certPrefix = fullResp.getIsAttribCert() ? "aCert" : "cert";
        // File names combine the prefix, the decimal serial number and the loop index, for example
        // cert_4660_0.der for the first ID. The index keeps names unique when two issuers use the
        // same serial number.
        String zipFileName = certPrefix + "_" + certData.getSerialNumber().toString(10) + "_" + i + ".der";
        try {
          out.putNextEntry(new ZipEntry(zipFileName));
          out.write(content);
          out.closeEntry();
          
        } catch (IOException e) {
          Logger.logException(e);
          throw new ParseException("Could not write the selected certificate to " + zipFileName + " into the export zip: "+e.getMessage(), 0);
        }
        
        content = fullResp.getCertTimestamp();
        if (null != content) {
          // The timestamp file name always uses the cert_ prefix, also for attribute certificates,
          // and ends in _timestamp.der; rows without a stored certificate timestamp get no such
          // file.
          String tsFileName = "cert_" + certData.getSerialNumber().toString(10) + "_" + i + "_timestamp.der";
          try {
            out.putNextEntry(new ZipEntry(tsFileName));
            out.write(content);
            out.closeEntry();
            
          } catch (IOException e) {
            Logger.logException(e);
            throw new ParseException("Could not write the timestamp of the selected certificate to " + tsFileName + " into the export zip: "+e.getMessage(), 0);
          }
        }
        
        // The trace is written when i is a multiple of 200, including for the first entry, where i
        // is 0.
        if ((i % 200) == 0)
          Logger.logTrace("So far " + i + " selected certificates prepared for the export.");
        
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("Failed to generate an export ZIP file containing the selected certificates from in the database: "+e.getMessage());
      }
      
    } // End loop over all certificates
    Logger.logTrace("Overall " + selected_ids.length + " certificates and prepared for the export.");
    
    try {
      // The inner ZIP must be closed before toByteArray, otherwise the bytes to timestamp would
      // lack the archive's central directory.
      out.close();
    } catch (IOException e) {
      Logger.logException(e);
      throw new SecSignerException("Failed to close the export ZIP file containing the selected certificates from in the database: "+e.getMessage());
    }
    byte[] content = byteOut.toByteArray();
    
    
    // Timestamp the ZIP file:
    String text = "Generating a timestamp for the ZIP containing the selected certificates.";
    Logger.logTrace(text);
    ++progress;
    nameOverride = text;
    
    if (canceled)
      throw new SecSignerException("The export of selected certificates was canceled");
    
    TimestampResult tst;
    try {      
      // The timestamp over the inner ZIP bytes uses SHA-256 with the uploaded PKCS#12 key and
      // password; any failure there is reported to the client with status 400.
      tst = TimestampSigner.signTimestamp(content, new Sha256Digest(), exportcertstspsoftkeypkcs12, exportcertstspsoftkeypwd, conn);
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecResultException("Could not generate a timestamp for the ZIP containing the selected certificates: "+e.getMessage(), 400);
    }
    
    // Create a ZIP file of the selected certificates and the timestamp:
    text = "Creating a ZIP file of the selected certificates and a timestamp.";
    Logger.logTrace(text);
    ++progress;
    nameOverride = text;
    
    if (canceled)
      throw new SecSignerException("The export of selected certificates was canceled");
    
    byteOut = new ByteArrayOutputStream();
    out = new ZipOutputStream(byteOut);
    
    try {
      // The outer ZIP pairs selectedCerts.zip with the DER timestamp token over exactly those
      // bytes, stored as selectedCerts.timestampDer.
      out.putNextEntry(new ZipEntry("selectedCerts.zip"));
      out.write(content);
      out.closeEntry();
      out.putNextEntry(new ZipEntry("selectedCerts.timestampDer"));
      out.write(tst.getTimestampToken());
      out.closeEntry();
      out.close();
      
    } catch (IOException e) {
      Logger.logException(e);
      throw new SecResultException("Could not write the timestamp and Zip containing the selected certificates into the export zip: "+e.getMessage(), 400);
    }
    
    return byteOut.toByteArray();
  }
  
  /**
   * Sets IsExportable on each listed entry through an update whose value bean holds only that flag
   * and whose condition is the parsed key. Each update must change exactly one row; otherwise
   * processing stops at that ID after the updates for earlier IDs have been issued. Only rows with
   * the flag set are written by exportAllZip.
   */
  private final void alterExportableFlag(String[] ocspCertIdIssuerId_certSerial_list, boolean isExportable, RequestContext requestContext, Connection conn) throws SecResultException, SecSignerException {
    
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.alterExportableCertOcspResp", requestContext, conn))
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to modify the exportable-flag of the selected certificates.", 403);
      
    
    OcspResponseImporter importer = new OcspResponseImporter(requestContext, this.getSqlSettings());
    
    progress = 0;
    progressMax = ocspCertIdIssuerId_certSerial_list.length;
    
    for (String ocspCertIdIssuerId_certSerial : ocspCertIdIssuerId_certSerial_list) {
      
      if (canceled)
        throw new SecSignerException("The exportable-flag alteration of certificates and OCSP responses was canceled.");
      
      CertOcspResp filter;
      
      filter = parseRestKey(ocspCertIdIssuerId_certSerial);
      CertOcspResp certOcspResp = new CertOcspResp();
      
      certOcspResp.setIsExportable(Boolean.valueOf(isExportable));
      String text = "Marking the certificate with SN "+filter.getCertSerialNumber()+" as "+(isExportable?"":"not ")+"exportable .";
      Logger.logVerbose(text);
      ++progress;
      nameOverride = text;
      
      long updCount;
      try {
        // An update error is reported to the client as status 500 and names the ID and the
        // requested flag value.
        updCount = importer.update(certOcspResp, filter, conn);
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException("The exportable-flag of the entry '"+ocspCertIdIssuerId_certSerial+"' in the table CertOcspResp cannot be set to "+isExportable+": "+e.getMessage(), 500, e);
      }
      if (1 != updCount)
        throw new SecSignerException("The alteration of the exportable-flag of the entry '"+ocspCertIdIssuerId_certSerial+"' in the table CertOcspResp has modified "+updCount+" rows instead of one.");
    }
  }
  
  /**
   * Deletes the given certificates together with their name attributes and
   * archived OCSP responses.
   * 
   * @param ocspCertIdIssuerId_certSerial_list The IDs of the entries to delete.
   * @param requestContext The application context.
   * @param conn An open DB connection.
   * @throws SecResultException Error to report to the client.
   * @throws SecSignerException Backend error.
   */
  private final void deleteCertOcsp(String[] ocspCertIdIssuerId_certSerial_list, RequestContext requestContext, Connection conn) throws SecResultException, SecSignerException {
    
    // The stores for name attributes and archived OCSP responses are created once and reused for
    // every ID in the loop.
    OcspResponseImporter importer = new OcspResponseImporter(requestContext, this.getSqlSettings());
    
    UserCrtNameAttrDao userCrtNameAttrDao = new UserCrtNameAttrDao(requestContext, this.getSqlSettings());
    OcspResponseStore ocspResponseStore = new OcspResponseStore(requestContext, this.getSqlSettings());
    
    progress = 0;
    progressMax = ocspCertIdIssuerId_certSerial_list.length;
    
    for (String ocspCertIdIssuerId_certSerial : ocspCertIdIssuerId_certSerial_list) {
      
      if (canceled)
        throw new SecSignerException("The deletion of certificates and OCSP responses was canceled.");
      
      CertOcspResp lookup = parseRestKey(ocspCertIdIssuerId_certSerial);
      
      ++progress;
      nameOverride = "Deleting certificate with SN "+lookup.getCertSerialNumber()+".";
      
      // The name attribute rows and the archived OCSP responses of the entry, matched by issuer ID
      // and serial, are deleted before the entry itself. The entry delete must then remove exactly
      // one row, otherwise the loop stops with a SecSignerException.
      UsrCrtNameAttr userAttrCondition = new UsrCrtNameAttr();
      userAttrCondition.setOcspCertIdIssuerId(lookup.getOcspCertIdIssuerId());
      userAttrCondition.setCertSerialNumber(lookup.getCertSerialNumber());
      try {
        userCrtNameAttrDao.deleteByBo(userAttrCondition, conn);
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException("The UsrCrtNameAttr rows for the entry '"+ocspCertIdIssuerId_certSerial+"' in the table CertOcspResp cannot be deleted: "+e.getMessage(), 500, e);
      }
      
      OcspRespArchived ocspRespCondition = new OcspRespArchived();
      ocspRespCondition.setOcspCertIdIssuerId(lookup.getOcspCertIdIssuerId());
      ocspRespCondition.setCertSerialNumber(lookup.getCertSerialNumber());
      try {
        ocspResponseStore.deleteByBo(ocspRespCondition, conn);
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException("The OcspRespArchived rows for the entry '"+ocspCertIdIssuerId_certSerial+"' in the table CertOcspResp cannot be deleted: "+e.getMessage(), 500, e);
      }
      
      long delCount;
      try {
        delCount = importer.delete(lookup, conn);
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException("The entry '"+ocspCertIdIssuerId_certSerial+"' in the table CertOcspResp cannot be deleted: "+e.getMessage(), 500, e);
      }
      if (1 != delCount)
        throw new SecSignerException("The deletion of the entry '"+ocspCertIdIssuerId_certSerial+"' in the table CertOcspResp has deleted "+delCount+" rows instead of one.");
      
    }
   
  }
  
  /**
   * Deletes the current OCSP response of the given certificates. If an archived
   * OCSP response exists, the newest one replaces the current one and is removed
   * from the archive; otherwise all OCSP columns are cleared.
   * 
   * @param ocspCertIdIssuerId_certSerial_list The IDs of the entries.
   * @param requestContext The application context.
   * @param conn An open DB connection.
   * @throws SecResultException Error to report to the client.
   * @throws SecSignerException Backend error.
   */
  private final void deleteOcspRespOnly(String[] ocspCertIdIssuerId_certSerial_list, RequestContext requestContext, Connection conn) throws SecResultException, SecSignerException {
    
    // Checks its own permission, which doDelete does not do for this path.
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.deleteOcspRespOnly", requestContext, conn))
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete an OCSP response from the certificate and OCSP response registry.", 403);
    
    OcspResponseImporter importer = new OcspResponseImporter(requestContext, this.getSqlSettings());
    OcspResponseStore ocspResponseStore = new OcspResponseStore(requestContext, this.getSqlSettings());
    
    progress = 0;
    progressMax = ocspCertIdIssuerId_certSerial_list.length;
    
    for (String ocspCertIdIssuerId_certSerial : ocspCertIdIssuerId_certSerial_list) {
      
      if (canceled)
        throw new SecSignerException("The deletion of OCSP responses was canceled.");
      
      CertOcspResp lookup = parseRestKey(ocspCertIdIssuerId_certSerial);
      
      OcspRespArchived archivedFilter = new OcspRespArchived();
      archivedFilter.setCertSerialNumber(lookup.getCertSerialNumber());
      archivedFilter.setOcspCertIdIssuerId(lookup.getOcspCertIdIssuerId());
      // Archived responses are read newest first by descending archive ID, so get(0) is the row
      // with the highest ID; with archive IDs 12 and 15, the response stored under 15 is restored.
      archivedFilter.setOrderBy("ocspRespArchivedId DESC");
      List<OcspRespArchived> archivedList;
      try {
        archivedList = ocspResponseStore.findByExample(archivedFilter, conn);
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException("Could not retrieve the previously archived OCSP responses of the entry '"+ocspCertIdIssuerId_certSerial+"' in the table CertOcspResp in order to delete the newest: "+e.getMessage(), 500, e);
      }
      
      CertOcspResp update = new CertOcspResp();
      if (!archivedList.isEmpty()) {
        // Restore the newest archived OCSP response and remove it from the archive:
        OcspRespArchived newest = archivedList.get(0);
        OcspRespArchived deleteFilter = new OcspRespArchived();
        // The archive row is deleted by its own ID and must be exactly one row before its values
        // are copied into the entry, so a restored response is never left in the archive as well.
        deleteFilter.setId(newest.getId());
        long delCount;
        try {
          delCount = ocspResponseStore.delete(deleteFilter, conn);
        } catch (Exception e) {
          Logger.logException(e);
          throw new SecResultException("The archived OCSP response with ID '"+deleteFilter.getId()+"' cannot be deleted: "+e.getMessage(), 500, e);
        }
        if (1 != delCount)
          throw new SecSignerException("The deletion of the archived OCSP response with ID '"+deleteFilter.getId()+"' has deleted "+delCount+" rows instead of one.");
        
        // The restore copies the OCSP response, status, update and production times, revocation
        // data and the four OCSP algorithm IDs from the archive row into the entry.
        update.setOcspResp(newest.getOcspResp());
        update.setOcspCertStatus(newest.getOcspCertStatus());
        update.setOcspThisUpdate(newest.getOcspThisUpdate());
        update.setOcspNextUpdate(newest.getOcspNextUpdate());
        update.setOcspProducedAt(newest.getOcspProducedAt());
        update.setOcspRevocationTime(newest.getOcspRevocationTime());
        update.setOcspRevocReason(newest.getOcspRevocReason());
        update.setOcspSigAlgId(newest.getOcspSigAlgId());
        update.setOcspHashAlgId(newest.getOcspHashAlgId());
        update.setOcspCrtSigAlgId(newest.getOcspCrtSigAlgId());
        update.setOcspCrtHashAlgId(newest.getOcspCrtHashAlgId());
      } else {
        // No archived OCSP response: clear all OCSP columns.
        update.setUpdateNullAttributes(new String[] {"OcspResp", "ocspCertStatus", "ocspThisUpdate", "ocspNextUpdate", "ocspProducedAt",
            "ocspRevocationTime", "ocspSigAlgId", "ocspHashAlgId", "ocspCrtSigAlgId", "ocspCrtHashAlgId",
            "ocspTimestamp", "ocspTspSigAlgId", "ocspTspHashAlgId", "ocspTspMsgImpAlgId"});
      }
      
      ++progress;
      nameOverride = "Deleting the OCSP response of the certificate with SN "+lookup.getCertSerialNumber()+".";
      
      long updCount;
      try {
        // The update is matched by the parsed key and must change exactly one row. Without an
        // archive, the listed OCSP and OCSP timestamp columns are set to null, while the
        // certificate and its own timestamp are left as they are.
        updCount = importer.update(update, lookup, conn);
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException("The OCSP response of the entry '"+ocspCertIdIssuerId_certSerial+"' in the table CertOcspResp cannot be deleted: "+e.getMessage(), 500, e);
      }
      if (1 != updCount)
        throw new SecSignerException("The deletion of the OCSP response of the entry '"+ocspCertIdIssuerId_certSerial+"' in the table CertOcspResp has updated "+updCount+" rows instead of one.");
    }
  }
  
  /**
   * Converts a <code>CertOcspResp</code> into a map for the REST response.
   * 
   * @param ocspCertIdIssuerId_certSerial The DB PK parts of the certificate.
   * @param details Whether to report just some important certificate attributes or also the decoded details.
   * @param conn An open DB connection.
   * @throws SecSignerException 
   */
  private final Map<String, Object> toResultMap(
      String ocspCertIdIssuerId_certSerial,
      CertOcspResp certOcspResp,
      Map<Long,TrustedCA> trustedCAs,
      OcspResponseImporter importer,
      boolean details,
      CertificateValidator certificateValidator,
      Long orgId,
      RequestContext requestContext,
      Connection conn) throws SecSignerException {  
    
    CertificateBase certData;
    try {
      // The stored certificate is parsed by buildResultEntry; its text form later feeds
      // CertContentText, and a parse failure aborts with the serial number in the message.
      certData = buildResultEntry(certOcspResp);
    } catch (Exception e) {
      throw new SecSignerException("Could not parse the certificate with SN=" + certOcspResp.getCertSerialNumber() + " to include it into the result list: " + e.getMessage());
    }
      
    String certificateText = certData.toString();
    boolean isAttributeCertificate = certOcspResp.getIsAttribCert();
    String label;
    // Attribute certificates get the fixed label attribute certificate; other certificates are
    // cast to LabeledStrings for their subject short name.
    if (isAttributeCertificate)
      label = "attribute certificate";
    else
      label = ((LabeledStrings)certData).getSubjectShortName();
    
    Map<String,Object> map = new HashMap<>();

    map.put("id", ocspCertIdIssuerId_certSerial);
    map.put("CertSubj", label);
    map.put("CertSerialNumber", certOcspResp.getCertSerialNumber());
    map.put("CertValidNotAfter", certOcspResp.getCertValidNotAfter());
    map.put("CertValidNotBefore", certOcspResp.getCertValidNotBefore());
    // TrustedCAId carries the CA name, not its ID, and the entry's trusted CA ID must be a key of
    // the preloaded trustedCAs map.
    String trustedCaName = trustedCAs.get(certOcspResp.getTrustedCaId()).getName();
    map.put("TrustedCAId", trustedCaName);
    map.put("IsExportable", certOcspResp.getIsExportable());
    
    // Optional OCSP fields are put only when present; buildListPage fills blanks for missing
    // status values, and the state shown there derives from HasOcspResp and OcspProducedAt.
    Date ocspRevocationDate = certOcspResp.getOcspRevocationTime();
    if (null != ocspRevocationDate)
      map.put("OcspRevocationDate", ocspRevocationDate);
    
    Long ocspCertStatus = certOcspResp.getOcspCertStatus();
    if (null != ocspCertStatus) {
      map.put("OcspCertStatus", ocspCertStatus.toString());
      map.put("OcspCertStatusStr", CertStatus.statusName(ocspCertStatus.intValue()));
    }
    boolean hasOcspResp = null != certOcspResp.getOcspResp();
    map.put("HasOcspResp", hasOcspResp);
    
    Date ocspProducedAt = certOcspResp.getOcspProducedAt();
    if (null != ocspProducedAt)
      map.put("OcspProducedAt", ocspProducedAt);
    
    try {
      // The revocation lookup is informational here: a SecSignerException is only logged and
      // leaves out CertRevocationDate and CertRevocationReason. When the lookup succeeds without a
      // reason, CertRevocationReason is empty.
      CertStatusInfo certStatusInfo = OcspResponseImporter.checkRevocation(certOcspResp, ocspCertIdIssuerId_certSerial, certificateValidator, orgId, false, conn);
      Date revocationDate = (null == certStatusInfo) ? null : certStatusInfo.getInvalidityDate();
      Long revocationReason = (null == certStatusInfo) ? null : certStatusInfo.getRevocationReason();
      
      if (null  != revocationDate)
        map.put("CertRevocationDate", revocationDate);
      map.put("CertRevocationReason", ((null == revocationReason) ? "" : CertStatus.reasonName(revocationReason.intValue())));
    } catch (SecSignerException e) {
      // The revocation state is only informational here:
      Logger.logError("No revocation time is known for the certificate  "+ocspCertIdIssuerId_certSerial+": "+e.getMessage());
    }
    
    // Report details of the certificate:
    if (details) {
        
      // The whole algorithm table is loaded once per details call and shared by all the algorithm
      // lookups below.
      CryptoAlgStore cryptoAlgStore = new CryptoAlgStore(requestContext, this.getSqlSettings());
      Map<Long,CryptoAlg> cryptoAlgMap;
      try {
        cryptoAlgMap = cryptoAlgStore.loadAllById(conn);
      } catch (SQLException e) {
        Logger.logException(e);
        throw new SecSignerException("Could not read the information about all cryptographic algorithms from the database: "+e.getMessage());
      }
      
      // Texts are Base64 encoded for transport in the response; buildDetailsPage decodes them
      // again for the HTML page.
      map.put("CertContentText", Base64Codec.encode(certificateText));
      map.put("CertPubKeyHex", certOcspResp.getCertPubKeyHex());
      putCryptoAlgInfo(certOcspResp.getCertPubKeyAlgId(), cryptoAlgMap, map, "CertPubKeyAlgInfo");
      putCryptoAlgInfo(certOcspResp.getCertSigAlgId(), cryptoAlgMap, map, "CertSigAlgInfo");
      putCryptoAlgInfo(certOcspResp.getCertHashAlgId(), cryptoAlgMap, map, "CertHashAlgInfo");
      
      putCryptoAlgInfo(certOcspResp.getOcspSigAlgId(), cryptoAlgMap, map, "OcspSigAlgInfo");
      putCryptoAlgInfo(certOcspResp.getOcspHashAlgId(), cryptoAlgMap, map, "OcspHashAlgInfo");
      putCryptoAlgInfo(certOcspResp.getOcspCrtSigAlgId(), cryptoAlgMap, map, "OcspCrtSigAlgInfo");
      putCryptoAlgInfo(certOcspResp.getOcspCrtHashAlgId(), cryptoAlgMap, map, "OcspCrtHashAlgInfo");
      
      putCryptoAlgInfo(certOcspResp.getCertTspSigAlgId(), cryptoAlgMap, map, "CertTspSigAlgInfo");
      putCryptoAlgInfo(certOcspResp.getCertTspHashAlgId(), cryptoAlgMap, map, "CertTspHashAlgInfo");
      putCryptoAlgInfo(certOcspResp.getCertTspMsgImpAlgId(), cryptoAlgMap, map, "CertTspMsgImpAlgInfo");
      
      putCryptoAlgInfo(certOcspResp.getOcspTspSigAlgId(), cryptoAlgMap, map, "OcspTspSigAlgInfo");
      putCryptoAlgInfo(certOcspResp.getOcspTspHashAlgId(), cryptoAlgMap, map, "OcspTspHashAlgInfo");
      putCryptoAlgInfo(certOcspResp.getOcspTspMsgImpAlgId(), cryptoAlgMap, map, "OcspTspMsgImpAlgInfo");
      
      map.put("isCrtKUDigSig", certOcspResp.getCrtKuDigSig());
      map.put("isCrtKUNonRep", certOcspResp.getCrtKuNonRep());
      map.put("isCrtKUKeyEnc", certOcspResp.getCrtKuKeyEnc());
      map.put("isCrtKUDataEnc", certOcspResp.getCrtKuDataEnc());
      map.put("isCrtKUKeyAgr", certOcspResp.getCrtKuKeyAgr());
      map.put("isCrtKUKeyCertSign", certOcspResp.getCrtKuKeyCertSign());
      map.put("isCrtKUCrlSign", certOcspResp.getCrtKuCrlSign());
      map.put("isCrtKUEncipherOnly", certOcspResp.getCrtKuEncipherOnly());
      map.put("isCrtKUDecipherOnly", certOcspResp.getCrtKuDecipherOnly());
      map.put("isCrtKUTspSign", certOcspResp.getCrtKuTspSign());
      map.put("isCrtKUOcspSign", certOcspResp.getCrtKuOcspSign());
      map.put("isCrtKUTslSign", certOcspResp.getCrtKuTslSign());
      map.put("isCrtKUTlsClientAuth", certOcspResp.getCrtKuTlsClientAuth());
      map.put("isCrtKUEmailSig", certOcspResp.getCrtKuEmailSig());
      map.put("isRootCert", certOcspResp.getIsRootCert());
      map.put("IsAttribCert", certOcspResp.getIsAttribCert());
      if (isAttributeCertificate) {
        // BaseCertSerialNum is reported only for attribute certificates, where importCertificate
        // stored it.
        map.put("BaseCertSerialNum", certOcspResp.getBaseCertSerialNum());
      }
      
      /*
       * Collect the current and all archived OCSP responses ordered by
       * their producedAt time.
       */
      TreeMap<java.util.Date,OcspResponse> treeMap = new TreeMap<>();
      
      // The current and the archived OCSP responses are keyed by producedAt in a TreeMap, so two
      // responses with the same producedAt keep only the one put last. Any response that fails to
      // parse aborts the details call.
      byte[] ocspRespData = certOcspResp.getOcspResp();
      if (null != ocspRespData) {
        OcspResponse prodOcspResp;
        try {
          prodOcspResp = new OcspResponse(ocspRespData);
          Logger.logTrace("Report the most recent OCSP response from " + prodOcspResp.getProducedAt() + " to the client.");
          treeMap.put(prodOcspResp.getProducedAt(), prodOcspResp);
        } catch (Exception e) {
          throw new SecSignerException("Cannot not parse the most recent OCSP response stored in the database for the certificate " + ocspCertIdIssuerId_certSerial + ": " + e.getMessage());
        }
      }
      
      OcspResponseStore ocspRespStore = new OcspResponseStore(requestContext, this.getSqlSettings());
      OcspRespArchived filter = new OcspRespArchived();
      filter.setCertSerialNumber(certOcspResp.getCertSerialNumber());
      filter.setOcspCertIdIssuerId(certOcspResp.getOcspCertIdIssuerId());
      List<OcspRespArchived> archivedOcspRespList;
      try {
        archivedOcspRespList = ocspRespStore.findByExample(filter, conn);
        for (OcspRespArchived archivedOcspResp : archivedOcspRespList) {
          OcspResponse prodOcspResp = new OcspResponse(archivedOcspResp.getOcspResp());
          Logger.logTrace("Report the archived OCSP response from " + prodOcspResp.getProducedAt() + " to the client.");
          treeMap.put(prodOcspResp.getProducedAt(), prodOcspResp);
        }
      } catch (Exception e) {
        throw new SecSignerException("Cannot not read an archived OCSP response stored in the database for the certificate " + ocspCertIdIssuerId_certSerial + ": " + e.getMessage());
      }
      
      final String SEP = "\n\n########################################################\n\n";
      try {
        
        // Descending order in order to have the most recent OCSP response at the top:
        NavigableSet<java.util.Date> navSet = treeMap.descendingKeySet();
        
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        // Example: three responses give the newest under the heading Aktuellste OCSP-Auskunft,
        // then the separator with 1. archivierte OCSP-Auskunft, then 2. archivierte OCSP-Auskunft.
        // Without any OCSP response the encoded text is empty.
        for (java.util.Date certDate : navSet) {
          if (i < 1) {
            stringBuilder.append("Aktuellste OCSP-Auskunft:\n");
          } else {
            stringBuilder.append(SEP);
            stringBuilder.append(i);
            stringBuilder.append(". archivierte OCSP-Auskunft:\n");
          }
          stringBuilder.append(treeMap.get(certDate).toString());
          ++i;
        }
        // The combined text is encoded as UTF-8 before Base64, matching the UTF-8 decoding in
        // buildDetailsPage.
        map.put("OcspRespContentText", Base64Codec.encode(stringBuilder.toString().getBytes(StandardCharsets.UTF_8)));
        
      } catch (Exception e) {
        throw new SecSignerException("Cannot not parse the OCSP response stored in the database for the certificate " + ocspCertIdIssuerId_certSerial + ": " + e.getMessage());
      }
      
      // Both stored timestamps are parsed as timestamp responses, and only the text of their token
      // is reported; a stored timestamp that does not parse aborts the details call.
      ocspRespData = certOcspResp.getOcspTimestamp();
      if (null != ocspRespData) {
        try {
          TimeStampResponse2 tsResp = new TimeStampResponse2(ocspRespData);
          ArchiveTimestamp tst = tsResp.getTimeStampToken();
          map.put("OcspTimestampContentText", Base64Codec.encode(tst.toString().getBytes(StandardCharsets.UTF_8)));
          
        } catch (Exception e) {
          throw new SecSignerException("Cannot not parse the timestamp over the OCSP response stored in the database for the certificate " + ocspCertIdIssuerId_certSerial + ": " + e.getMessage());
        }
        
      }
      
      ocspRespData = certOcspResp.getCertTimestamp();
      if (null != ocspRespData) {
        try {
          TimeStampResponse2 tsResp = new TimeStampResponse2(ocspRespData);
          ArchiveTimestamp tst = tsResp.getTimeStampToken();
          map.put("CertTimestampContentText", Base64Codec.encode(tst.toString().getBytes(StandardCharsets.UTF_8)));
          
        } catch (Exception e) {
          throw new SecSignerException("Cannot not parse the timestamp over the certificate response stored in the database for the certificate " + ocspCertIdIssuerId_certSerial + ": " + e.getMessage());
        }
        
      }
      
    }
    
    return map;
  }
  
  /**
   * Formats the information about a used cryptographic algorithm: its name,
   * bit length and the date until which it is suitable as evidence.
   * 
   * @param algId
   * @param cryptoAlgMap
   * @param map
   * @param key
   * @throws SecSignerException 
   */
  private static void putCryptoAlgInfo(Long algId, Map<Long,CryptoAlg> cryptoAlgMap, Map<String,Object> map, String key) throws SecSignerException {
    // A null ID adds no key, while an ID missing from the table is an error. The value reads name
    // (256 bits), evidence until yyyy-MM-dd, each suffix appended only when its column is set.
    if (null == algId) return;
    CryptoAlg cryptoAlg = cryptoAlgMap.get(algId);
    if (null == cryptoAlg)
      throw new SecSignerException("cryptoAlgId "+algId+" does not exist in the database.");
    
    // The algorithm's OID is resolved to a display name before the optional bit length and
    // evidence date are appended.
    String alg = OidResolver.lookupOid(cryptoAlg.getOid());
    Long len = cryptoAlg.getBitLen();
    if (null != len)
      alg += " (" + len + " bits)";
    Date evidenceValueUntil = cryptoAlg.getEvidenceValueUntil();
    if (null != evidenceValueUntil) {
      // A local SimpleDateFormat is created per call; that class is not thread-safe, so it should
      // not be shared between requests.
      SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
      alg += ", evidence until " + dateFmt.format(evidenceValueUntil);
    }
    map.put(key, alg);
  }
  
  /**
   * Loads all trusted CAs.
   * @param requestContext The global application context.
   * @param conn An open DB connection.
   * @return The map from the local DB PK to the bean.
   * @throws SQLException 
   */
  private final Map<Long,TrustedCA> loadTrustedCAs(RequestContext requestContext, Connection conn) throws SQLException {
    // An empty example bean is used to read all trusted CAs, which are then keyed by their ID as
    // toResultMap expects.
    TrustedCAManager trustedCAManager = new TrustedCAManager(requestContext, this.getSqlSettings());
    TrustedCA filter = new TrustedCA();
    List<TrustedCA> trustedCAList = trustedCAManager.findByExample(filter, conn);
    Map<Long,TrustedCA> trustedCaMap = new TreeMap<>();
    for (TrustedCA trustedCA : trustedCAList) {
      trustedCaMap.put(trustedCA.getId(), trustedCA);
    }
    return trustedCaMap;
  }
  
  /**
   * Imports CRLs and certificates from an uploaded LDIF file.
   * 
   * @param content The LDIF file content.
   * @param requestContext The application context.
   * @param conn A DB connection.
   * @return The import counters.
   * @throws SQLException Problems with the database.
   * @throws SecResultException Error to report to the client.
   * @throws SecSignerException Backend error. 
   */
  private final ImportResult importLdif(byte[] content, RequestContext requestContext, Connection conn) throws SQLException, SecSignerException, SecResultException {
    
    int certsImported = 0;
    int certsSkipped = 0;
    int certsError = 0;
    int crlsImported = 0;
    int crlsSkipped = 0;
    List<String> errorMessages = new LinkedList<>();
    
    this.progress = 0;
    this.nameOverride = "Parsing the LDIF file.";
    LdapEntry[] entries;
    try {
      // A file that does not parse as LDIF is rejected with status 400 before any entry is
      // imported.
      entries = LdifParser.parse(new ByteArrayInputStream(content));
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecResultException("Could not decode the posted LDIF file to import: "+e.getMessage(), 400);
    }
    // Progress counts one step per LDIF entry.
    this.progressMax = entries.length;
    
    for (LdapEntry entry : entries) {
      ++this.progress;
      if (canceled)
        throw new SecSignerException("The import of certificates from an LDAP server was canceled.");
      
      byte[] form = null;
      byte[] crlContent = null;
      // An entry may hold a CRL, a certificate or both. A CRL attribute without decoded bytes
      // records an error and skips the whole entry, including any certificate in it.
      LdapAttribute attr = entry.getAttribute("certificateRevocationList;binary");
      if (null != attr) {
        crlContent = attr.getValueBytes();
        if (null == crlContent) {
          String errText = "The LDIF entry " + entry.getDn() + " contains an attribute " + "certificateRevocationList;binary" + " without Base64 encoded content.";
          errorMessages.add(errText);
          Logger.logError(errText);
          continue;
        }
        Logger.logTrace("The LDIF entry " + entry.getDn() + " contains a CRL of " + crlContent.length + " bytes.");
        nameOverride = "Importing CRL from  " + entry.getDn() + ".";
        
        
        CrlImporter crlImporter = new CrlImporter(requestContext, this.getSqlSettings());
        
        try {
          // Each CRL is imported for the organisation returned by getOrgId.
          crlImporter.importCrl(crlContent, null, false, null, getOrgId(), conn);
          ++crlsImported;
          
        } catch (Exception e) {
          // Status 4004 from the CRL importer counts as skipped, the case the signed ZIP import
          // logs as a CRL already in the database. Every other failure is collected as a message
          // and the loop goes on with the next entry.
          if (e instanceof SecSignerException && ((SecSignerException)e).getStatus() == 4004) {
            ++crlsSkipped;
          } else {
            String errText = "Cannot insert the CRL found in the uploaded LDIF file at the LDIF entry "+entry.getDn()+"into the database: "+e.getMessage();
            Logger.logException(e);
            errorMessages.add(errText);
            Logger.logError(errText);
          }
        }
      }
      // userCertificate is preferred; SNcertificate is read only when the entry lacks
      // userCertificate.
      attr = entry.getAttribute("userCertificate");
      if (null == attr)
        attr = entry.getAttribute("SNcertificate");
      
      if (null != attr) {
        form = attr.getValueBytes();
        if (null == form) {
          String errText = "The LDIF entry " + entry.getDn() + " contains an attribute " + "userCertificate" + " or " + "SNcertificate" + " without Base64 encoded content.";
          errorMessages.add(errText);
          Logger.logError(errText);
          continue;
        }
        Logger.logTrace("The LDIF entry " + entry.getDn() + " contains a user certificate of " + form.length + " bytes.");
        nameOverride = "Importing certificate from  " + entry.getDn() + ".";
        try {
          CertImportOutcome certImportOutcome = importCertificate(form, requestContext, conn);
          // A false outcome, meaning an OCSP response was stored, increments certsSkipped; a
          // ChainValidationException with a stored row increments certsError; one without a row
          // adds its message. The counters are passed to ImportResult in the order shown at the
          // return.
          if (certImportOutcome.isSuccess()) {
            ++certsImported;
          } else {
            ++certsSkipped;
          }
        } catch (ChainValidationException cve) {
          if (null != cve.getOcspResponse()) {
            ++certsError;
          } else {
            Logger.logException(cve);
            String err = cve.getMessage();
            
            errorMessages.add(err);
            
            Logger.logError("Certificate from LDIF could not be imported: "+err);
          }
        }
      }
      
      // An entry with neither attribute adds a warning message, which also counts toward
      // numberOfCertsError in the response.
      if (null == form && null == crlContent) {
        String errText = "The LDIF entry " + entry.getDn() + " neither contains an attribute " + "userCertificate" + " nor an attribute " + "SNcertificate" + " nor an attribute " + "certificateRevocationList;binary";
        errorMessages.add(errText);
        Logger.logWarning(errText);
      }
    }
    return new ImportResult(certsImported, certsError, certsSkipped, 0, crlsImported, crlsSkipped, errorMessages);
  }
  
  /**
   * Imports certificates and OCSP responses from an uploaded ZIP file.
   * 
   * @param zipContent The ZIP file content.
   * @param requestContext The application context.
   * @param conn An DB connection.
   * @return The import counters.
   * @throws SQLException Problems with the database.
   * @throws SecResultException Error to report to the client.
   * @throws SecSignerException Backend error.
   */
  private final ImportResult importZip(byte[] zipContent, RequestContext requestContext, Connection conn) throws SQLException, SecSignerException, SecResultException {
    
    int certsImported = 0;
    int certsError = 0;
    int certsSkipped = 0;
    List<String> errorMessages = new LinkedList<>();
    
    try {
      
      // Every ZIP entry, whatever its name, goes to importCertificate, so a ZIP may mix PEM or DER
      // certificates and OCSP responses. An entry that no parser accepts aborts the whole import
      // with the status 400 raised by importCertificate.
      ZipArchive contents = new ZipArchive(zipContent);
      
      progress = 0;
      progressMax = contents.size();
      
      // Progress counts one step per ZIP entry.
      for (String filename : contents) {
        
        String text = "Importing certificate " + filename + " from ZIP.";
        Logger.logTrace(text);
        ++progress;
        nameOverride = text;
        
        if (canceled)
          throw new SecSignerException("The import of certificates from a ZIP was canceled");
        
        byte[] form = contents.getBytes(filename);
        
        try {
          CertImportOutcome certImportOutcome = importCertificate(form, requestContext, conn);
          if (certImportOutcome.isSuccess()) {
            ++certsImported;
          } else {
            ++certsSkipped;
          }
          
        } catch (ChainValidationException cve) {
          if (null != cve.getOcspResponse()) {
            ++certsError;
          } else {
            Logger.logException(cve);
            String err = cve.getMessage();
            errorMessages.add(err);
            Logger.logError("Certificate from ZIP could not be imported: "+err);
          }
        }
      }
      contents.clear();
      
    } catch (IOException e) {
      throw new SecSignerException("Could not read the ZIP file containing certificates to import: "+e.getMessage());
    }
    return new ImportResult(certsImported, certsError, certsSkipped, 0, 0, 0, errorMessages);
  }
  
  /**
   * Imports certificates from an external LDAP server.
   * @param ldapUrl An LDAP URL.
   * @param ldapBaseDn A base DN to start retrieving certificates from.
   * @param requestContext The application context.
   * @param conn An DB connection.
   * @return The import counters.
   * @throws SQLException Problems with the database.
   * @throws SecResultException Error to report to the client.
   * @throws SecSignerException Backend error.
   */
  private final ImportResult importFromLdap(String ldapUrl, String ldapBaseDn, RequestContext requestContext, Connection conn) throws SQLException, SecSignerException, SecResultException {
    
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.importCert", requestContext, conn))
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to import a certificate via LDAP into the OCSP responder.", 403);
      
    
    List<String> errorMessages;
    
    int certsImported = 0;
    int certsError = 0;
    int certsSkipped = 0;
    
    // The base DN is checked before the URL is parsed or any connection is opened.
    if (null == ldapBaseDn)
      throw new SecSignerException("Cannot look up certificates to import at an LDAP server, because no base DN was configured.");
    
    Url ldapConn2;
    try {
      ldapConn2 = new Url(ldapUrl);
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("LDAP URL \"" + ldapUrl + "\" to import certificates from is not a valid URL");
    }
    
    // Open the connection to the external LDAP server:
    String text = "Connecting to the LDAP server at " + ldapConn2 + " to import certificates from.";
    Logger.logVerbose(text);
    this.nameOverride = text;
    
    LdapClient outboundLdap;
    try {
      // The client connects immediately; a connection failure stops the import before any search.
      outboundLdap = new LdapClient(ldapConn2, true, requestContext);
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Connection to the external LDAP server at " + ldapConn2 + " to import certificates from failed: " + e.getMessage());
    }
    
    // Send the query to the external LDAP server:
    text = "Sending a query to the LDAP server at " + ldapConn2 + ".";
    Logger.logTrace(text);
    this.nameOverride = text;
    
    List<SearchResultEntry> entries;
    
    final String ATTRNAME = "x509userCert;binary";
    final String ATTRNAME2 = "x509caCert;binary";
    
    try {
      // Both binary certificate attributes are requested. The client is disconnected in finally
      // right after the search, before any result is processed, so the import works only on the
      // returned list.
      entries = outboundLdap.search(ldapBaseDn, new String[] {ATTRNAME2, ATTRNAME}, 2, 0, 0);
      
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("LDAP query for certificates to import failed due to "+e);
    } finally {
      outboundLdap.disconnect();
    }
    int size = (null == entries) ? 0 : entries.size();
    // An empty answer is an error rather than an empty import.
    if (size < 1)
      throw new SecSignerException("No certificates to import found in base DN=\""+ldapBaseDn+"\" at the external LDAP server '"+ldapUrl+"'.");
    
    this.progress = 0;
    this.progressMax = entries.size();
    errorMessages = new LinkedList<>();
    for (SearchResultEntry searchResultEntry : entries) {
      String entryDn = searchResultEntry.getDn();
      
      text = "Processing LDAP node "+entryDn;
      Logger.logTrace(text);
      ++progress;
      nameOverride = text;
      
      if (canceled)
        throw new SecSignerException("The import from an LDAP server was canceled.");
      
      
      List<byte[]> values = searchResultEntry.getValues(ATTRNAME);
      int len = (null == values) ? 0 : values.size();
      
      List<byte[]> values2 = searchResultEntry.getValues(ATTRNAME2);
      int len2 = (null == values2) ? 0 : values2.size();
      
      // Entries with neither attribute are ignored. An entry with more than one value in total,
      // for example one user certificate and one CA certificate, aborts the whole import.
      if (len+len2 > 0) {
        if (len+len2 != 1)
          throw new SecSignerException("Found " + len + " attributes '" + ATTRNAME + "' and " + len2 + " attributes '" + ATTRNAME2 + "' at the LDAP server for the entry in DN \"" + entryDn + "\". Expected only one.");
        
        byte[] derCertificate;
        String attrName;
        if (len == 1) {
          derCertificate = values.get(0);
          attrName = ATTRNAME;
        } else {
          derCertificate = values2.get(0);
          attrName = ATTRNAME2;
        }
        
        // Check that the value can be parsed as an X.509 certificate:
        try {
          // The value is parsed as X.509 here only so that a failure names the attribute and the
          // DN; importCertificate parses it again.
          new X509Cert(derCertificate);
        } catch (Exception e) {
          Logger.logException(e);
          throw new SecSignerException("The attribute '" + attrName + "' found at the LDAP server for the entry in DN \"" + entryDn + "\" does not contain a DER encoded X.509 certificate.");
        }
        try {
          CertImportOutcome certImportOutcome = importCertificate(derCertificate, requestContext, conn);
          if (certImportOutcome.isSuccess()) {
            ++certsImported;
          } else {
            ++certsSkipped;
          }
        } catch (ChainValidationException cve) {
          if (null != cve.getOcspResponse()) {
            ++certsError;
          } else {
            Logger.logException(cve);
            String err = cve.getMessage();
            
            errorMessages.add(err);
            
            Logger.logError("Certificate from LDAP could not be imported: "+err);
          }
        }
      }
    }
    
    return new ImportResult(certsImported, certsError, certsSkipped, 0, 0, 0, errorMessages);
  }
  
  /**
   * Imports a combined ZIP created by exportAllZip. It checks the signature against a configured
   * signer certificate, imports the certificate stack, the German trusted list, the certificates
   * with their OCSP responses and timestamps, and the CRLs, and then verifies the result against
   * the overhash file. On a server that reaches both OCSP responder databases it also deletes
   * entries missing from the ZIP and requires the local overhash to equal the ZIP's.
   */
  private final ImportResult importSignedZip(DocumentContent zipSignatureFile, boolean skipOcspUnknown, RequestContext requestContext, Connection conn) throws SQLException, SecSignerException, SecResultException {
    
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.importCertOcspList", requestContext, conn))
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to import a signed ZIP of all certificates and OCSP responses.", 403);
    
    UserId userId = permissionChecker.getCurrentUser();
    Objects.requireNonNull(userId, "Cannot import the signed ZIP file since the logged-in UserId is null.");
    Long orgId = userId.getOrgId();
    Objects.requireNonNull(orgId, "Cannot import the signed ZIP file since the logged-in UserId does not have an orgId.");
    
    Logger.logInfo("The import of the uploaded signed ZIP file will "+(skipOcspUnknown?"NOT":"also")+" import OCSP responses having the status UNKNOWN.");
    
    this.progressMax = 4;
    
    ++this.progress;
    this.nameOverride = "Extracting the combined ZIP file.";
    
    byte[] importZip = null;
    byte[] importSig = null;
    
    // Read the unsigned ZIP and its signature from the combined ZIP:
    try {
      
      ZipArchive contents = new ZipArchive(zipSignatureFile.getContent());
      
      // The combined ZIP may contain only exportAll.zip and exportAll.zip.pkcs7, with names
      // compared case-insensitively. Any other entry aborts the import, and each of the two files
      // must be present.
      for (String filename : contents) {
        
        if (canceled)
          throw new SecSignerException("The import of certificates and OCSP responses from a signed ZIP was canceled.");
        
        if (filename.equalsIgnoreCase("exportAll.zip")) {
          
          importZip = contents.getBytes(filename);
          Logger.logTrace("Unsigned ZIP read from the combined ZIP import file.");
          continue;
        }
        if (filename.equalsIgnoreCase("exportAll.zip.pkcs7")) {
          
          importSig = contents.getBytes(filename);
          Logger.logTrace("Signature over the unsigned ZIP read from the unsigned ZIP import file.");
          continue;
        }
        throw new SecSignerException("Found the unexpected file "+filename+" in the combined ZIP file to import. "
            + "It should only contain a ZIP and signature created by the exporting SecPKI server.");
      }
      contents.clear();
      
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("The combined import ZIP file could not be read: "+e.getMessage());
    }
    
    if (null == importZip)
      throw new SecSignerException("Did not find the unsigned ZIP in the combined ZIP file to import.");
    if (null == importSig)
      throw new SecSignerException("Did not find the signature created by the exporting SecPKI server in the combined ZIP file to import.");
    
    
    ++this.progress;
    this.nameOverride = "Checking the signature of the ZIP file.";
    
    // The file name of the trusted signer certificate comes from the server settings; without it
    // no signed ZIP can be imported.
    String certificateFileName = requestContext.getSettings().getOcspRegistryImportZipTrustedCertFile(); // trusted signing certificate of the import ZIP file
    if (null == certificateFileName)
      throw new SecSignerException("No trusted signing certificate of the certificate import ZIP file has been configured in the properties file.");
    
    Logger.logTrace("Loading trusted import Zip file signing certificate " + certificateFileName + ".");
    byte[] certificateData;
    X509Cert trustedImportZipCert;
    try {     
      certificateData = FileUtil.readFileBytes(certificateFileName);
      trustedImportZipCert = new X509Cert(certificateData);
      
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Could not load the trusted signing certificate of the certificate import ZIP file: "+e.getMessage());
    }
    
    // Validate the signature over the unsigned ZIP file and extract the signer's certificate:
    X509Cert signerCert;
    byte[] signerCertData;
    try {
      SignedData signature = new SignedData(importSig);
      // The signature is verified over the inner ZIP bytes, and the signer's encoded certificate
      // must then equal the configured file byte for byte. The file therefore has to hold the
      // exact DER encoding, and a valid signature by any other certificate is rejected with both
      // certificates' issuer and serial.
      if (!signature.verifyStreamed(0, importZip, null, null, null, null, true, null))
        throw new SecSignerException("The signature of the certificate import Zip is invalid.");
      
      signerCert = signature.getCertificate(0);
      signerCertData = signerCert.getEncoded();
      
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Could not validate the signature of the certificate import ZIP file: "+e.getMessage());
    }
    
    if (!Arrays.equals(signerCertData, certificateData)) {
      throw new SecSignerException("The loaded certificate import ZIP file was not signed by the trusted certificate" +
        " with SN=" + trustedImportZipCert.getSerialNumber() + " issued by " + trustedImportZipCert.getIssuer().toDisplayString()
        + ", but by SN=" + signerCert.getSerialNumber() + " issued by " + signerCert.getIssuer().toDisplayString() + ".");
    }
    
    // Only the internal server knows the databases of both OCSP responders:
    boolean env;
    // Resolving both responder databases decides the mode. If either lookup throws, env is false
    // and the import only adds data. If both succeed, entries missing from the ZIP are later
    // deleted, and the per-certificate hashes needed for that are collected only in this case.
    try {
      requestContext.getDatabase("daveocspadb");
      requestContext.getDatabase("daveocspbdb");
      env = true;
    } catch (Exception e) {
      env = false;
      Logger.logException(e);
    }
    
    
    ++this.progress;
    this.nameOverride = "Reading existing certificates in the database";
    
    
    if (canceled)
      throw new SecSignerException("The import of certificates and OCSP responses from a signed ZIP was canceled.");
        
    ++this.progress;
    this.nameOverride = "Reading the ZIP file.";
    
    byte[] overHashBytes = null;
    byte[] certStackData = null;
    byte[] plainListData = null;
    CertOcspResp certOcspResp;
    List<byte[]> crlList = new ArrayList<>();
    // Certificate folders are keyed by their path in a TreeMap, so the later import loop runs in
    // path order, for example cert/0, cert/1, cert/10, cert/2.
    Map<String,CertOcspResp> certMap = new TreeMap<>();
    // Hashes over the certificates in the ZIP file:
    Set<ByteKey> allCrtRespHashes = new TreeSet<>();
    
    try {
      
      ZipArchive contents = new ZipArchive(importZip);
      
      int certCounter = 0;
      int crlCount = 0;
      
      // First extract the certificates, CRLs and the other files:
      for (String entryName : contents) {
        
        if (canceled)
          throw new SecSignerException("The import of certificates and OCSP responses from a signed ZIP was canceled.");
        // Entry names are split at the last slash: cert/5/cert.der gives path cert/5 and file
        // cert.der, while a root entry has no slash, a null path and its whole name as the file
        // name.
        int pos = entryName.lastIndexOf('/');
        String path = null;
        if (0 < pos) {
          path = entryName.substring(0, pos);
        }
        String filename = entryName.substring(pos + 1);
        
        // The first pass collects the single files and creates one bean per certificate folder.
        // OCSP responses and timestamps are attached in a second pass, so the order of entries
        // inside the ZIP does not matter.
        if (filename.equalsIgnoreCase("certStack.pkcs7")) {
          certStackData = contents.getBytes(entryName);
          Logger.logVerbose("Certificate stack read from the zip import file.");
        } else if (filename.equalsIgnoreCase("trustedListDE.xml")) {
          plainListData = contents.getBytes(entryName);
          Logger.logVerbose("German Trusted List read from the zip import file.");
        } else if (filename.equalsIgnoreCase("certsAndOcspResponsesOverhash.txt")) {
          overHashBytes = contents.getBytes(entryName);
          Logger.logVerbose("Hash over all rows "+HexUtil.toHex(overHashBytes)+" read from the zip import file.");
        
        } else if (filename.equalsIgnoreCase("cert.der")) {
          
          byte[] certData = contents.getBytes(entryName);
          certOcspResp = new CertOcspResp();
          certOcspResp.setCertificate(certData);
          if (null == path)
            throw new SecSignerException("Found a certificate file outside of a directory in the import Zip file.");
          certMap.put(path, certOcspResp);
          // These hashes cover the certificate bytes alone, not the row hash, so the deletion step
          // below can recognise a stored entry by its certificate even when its OCSP data differs.
          if (env) {
            Sha256Digest md = new Sha256Digest();
            md.update(certData);
            allCrtRespHashes.add(new ByteKey(md.doFinal()));
          }
          ++certCounter;
        } else if (filename.equalsIgnoreCase("certRevocationList.crl")) {
          
          byte[] crl = contents.getBytes(entryName);
          if (null == path)
            throw new SecSignerException("Found a CRL file outside of a directory in the import Zip file.");
          crlList.add(crl);
          ++crlCount;
        }
        if ((certCounter % 200) == 0)
          Logger.logVerbose("So far " + certCounter + " certificates found in the import Zip file.");
        
      } // end loop over all archive entries
      Logger.logVerbose("Overall " + certCounter + " certificates and " + crlCount + " CRLs found in the import Zip file.");
      
      // progressMax becomes the number of certificates plus the number of CRLs plus 2.
      this.progressMax = certCounter + crlCount + 2;
      
      int ocspRespCounter = 0;
      int certTimestampCounter = 0;
      int ocspTimestampCounter = 0;
      
      // Now extract the OCSP responses and timestamps belonging to the certificates:
      for (String entryName : contents) {
        if (canceled)
          throw new SecSignerException("The import of certificates ocsp responses from a zip was canceled");
        int pos = entryName.lastIndexOf('/');
        if (0 < pos) {
          String path = entryName.substring(0, pos);
          String filename = entryName.substring(pos + 1);
          
          if (filename.equalsIgnoreCase("ocspResp.der")) {
            
            byte[] ocspResp = contents.getBytes(entryName);
            // A folder holding an OCSP response or timestamp without a cert.der is an error; files
            // with other names inside folders are ignored.
            certOcspResp = certMap.get(path);
            if (null == certOcspResp)
              throw new SecSignerException("The folder '" + path + "' of the imported Zip file contains an OCSP response but no certificate.");
            certOcspResp.setOcspResp(ocspResp);
            ++ocspRespCounter;
          } else if (filename.equalsIgnoreCase("certTimestamp.der")) {
            
            byte[] proof = contents.getBytes(entryName);
            certOcspResp = certMap.get(path);
            if (null == certOcspResp)
              throw new SecSignerException("The folder '" + path + "' of the imported Zip file contains a timestamp over a certificate but no certificate.");
            certOcspResp.setCertTimestamp(proof);
            ++certTimestampCounter;
          } else if (filename.equalsIgnoreCase("ocspTimestamp.der")) {
            
            byte[] proof = contents.getBytes(entryName);
            certOcspResp = certMap.get(path);
            if (null == certOcspResp)
              throw new SecSignerException("The folder '" + path + "' of the imported Zip file contains a timestamp over an OCSP response but no certificate.");
            certOcspResp.setOcspTimestamp(proof);
            ++ocspTimestampCounter;
          }
          
          if ((ocspRespCounter % 200) == 0)
            Logger.logVerbose("So far " + ocspRespCounter + " OCSP responses, " + certTimestampCounter + " timestamps over certificates and " + ocspTimestampCounter + " timestamps over OCSP responses found in the import Zip file.");
          
        }
      } // end loop over file entries
      contents.clear();
      
      Logger.logVerbose("Overall " + ocspRespCounter + " OCSP responses, " + certTimestampCounter + " timestamps over certificates and " + ocspTimestampCounter + " timestamps over OCSP responses found in the import Zip file.");
      
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("The import Zip file could not be read: "+e.getMessage());
    }
    
    // Import the certificate stack:
    if (null == certStackData) {
      Logger.logWarning("The file certStack.pkcs7 with the certificate stack is missing in the signed Zip to import.");
    } else {
      ++this.progress;
      this.nameOverride = "Importing the certificate stack";
      
      if (canceled)
        throw new SecSignerException("The import of certificates and OCSP responses from a signed ZIP was canceled.");
      
      try {
        // The exported certificate stack is imported with isEid false, the certificates taken from
        // the trusted list below with isEid true.
        boolean isEid = false;
        DocumentContent document = new DocumentContent(certStackData, "certStack.pkcs7");
        new TrustedCAManager(requestContext, null).importCertStack(document, isEid, conn);
        
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("The certificate stack found in the import Zip file cannot be imported: "+e.getMessage());
      }
    }
    
    
    ++this.progress;
    this.nameOverride = "Importing the German Trusted List";
    
    if (canceled)
      throw new SecSignerException("The import of certificates and OCSP responses from a signed ZIP was canceled.");
    
    // Parse and store the German trusted list:
    byte[] germanStackData;
    try {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      ZipOutputStream out = new ZipOutputStream(byteOut);
      
      X509Cert[] trustedCerts = null;
      // EuTrustedList is given no trusted signer certificates and writes into the in-memory ZIP
      // out; after closing, those bytes are imported as a certificate stack further down. The
      // first argument of saveTrustedList is true when a list named DE is already stored.
      EuTrustedList tl = new EuTrustedList(plainListData, trustedCerts, new TreeSet<>(), out);
      out.close();
      
      germanStackData = byteOut.toByteArray();
      TrustedListDao dao = new TrustedListDao(requestContext, null);
      String territory = "DE";
      TrustedList filter = new TrustedList();
      filter.setTrustedListName(territory);
      dao.saveTrustedList(0L < dao.countBo(filter, conn), tl, null, plainListData, territory, "http://dave.modul.datenbank-signatur/deutsche-TL.xml", conn);
      
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("The German eIDAS Trusted List found in the import Zip file cannot be parsed: "+e.getMessage());
    }
    
    // Import the certificates of the trusted list:
    try {
      boolean isEid = true;
      DocumentContent document = new DocumentContent(germanStackData, "trustedListsCertStack.zip");
      new TrustedCAManager(requestContext, null).importCertStack(document, isEid, conn);
       
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("The German Trusted List found in the import Zip file cannot be imported: "+e.getMessage());
    }
    
    // Make the organization of the logged-in user trust all CAs:
    TrustedCAManager truststoreMgr = new TrustedCAManager(requestContext, null);
    final TrustedCAAccessDao trustedCaAccessDao = new TrustedCAAccessDao(requestContext, null);
    List<TrustedCA> trustedCAs;
    try {
      trustedCAs = truststoreMgr.findByExample(new TrustedCA(), conn);
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Could not read the trustcenters from the database: " + e.getMessage());
    }
    for (TrustedCA trustedCA : trustedCAs) {
      try {
        trustedCaAccessDao.grantAccessIfMissing(trustedCA.getId(), orgId, conn);
        Logger.logVerbose("Ensured that the organization " + orgId + " trusts the imported CA with ID "+trustedCA.getId()+".");
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("Could not make the organization " + orgId + " trust the CA with ID " + trustedCA.getId() + ": " + e);
      }
    }
    
    // This reload must precede the certificate loop; certificates issued by CAs from this ZIP are
    // validated against the reloaded data.
    requestContext.getCertificateValidator(conn).reload(conn);
    
    int certImportCounter = 0;
    int certSkippedCounter = 0;
    int ocspImportCounter = 0;
    int ocspSkippedCounter = 0;
    List<String> errorMessages = new LinkedList<>();
    
    // Row hashes over all entries of the ZIP and over the entries which are not skipped:
    TreeSet<ByteKey> zipEntryHashes = new TreeSet<>();
    TreeSet<ByteKey> filteredCrtRespHashes = new TreeSet<>();
    
    for (CertOcspResp zipEntry : certMap.values()) {
      
      byte[] cert = zipEntry.getCertificate();
      // The row hash follows the same order as writeCertsAndComputeOverhash: certificate, OCSP
      // response, certificate timestamp, OCSP timestamp, each only when present.
      Sha256Digest tmpcrtresp = new Sha256Digest();
      tmpcrtresp.update(cert);
      
      byte[] ocspRespData = zipEntry.getOcspResp();
      if (null != ocspRespData) {
        tmpcrtresp.update(ocspRespData);
      }
      
      byte[] certTimestampData = zipEntry.getCertTimestamp();
      if (null != certTimestampData) {
        tmpcrtresp.update(certTimestampData);
      }
      
      byte[] ocspTimestampData = zipEntry.getOcspTimestamp();
      if (null != ocspTimestampData) {
        tmpcrtresp.update(ocspTimestampData);
      }
      
      // The certificate is parsed as X.509 or, failing that, as an attribute certificate, here
      // only for its serial number in the progress and log texts. When both parsers fail, both
      // errors are logged and the import stops.
      CertificateBase attrCertOrCert;
      try {
        attrCertOrCert = new X509Cert(cert);
      } catch (Exception e) {
        try {
          attrCertOrCert = new AltCertificateParser(cert);
        } catch (Exception e1) {
          Logger.logException(e);
          Logger.logException(e1);
          throw new SecSignerException("Could not parse a certificate from the import Zip: " + e.getMessage() + ", " + e1.getMessage());
        }
      }
      ++this.progress;
      nameOverride = "Importing the certificate SN "+attrCertOrCert.getSerialNumber()+".";
      
      if (canceled)
        throw new SecSignerException("The import of certificates and OCSP responses from a signed ZIP was canceled.");
      
      OcspResponse ocspResp = null;
      CertStatus singleResp = null;
      int certStatus = -1;
      boolean certUnknown = false;
      
      if (null != ocspRespData) {
        try {
          ocspResp = new OcspResponse(ocspRespData);
        } catch (Exception e) {
          Logger.logException(e);
          throw new SecSignerException("Could not parse an OCSP response from the import Zip: "+e.getMessage());
        }
        // The OCSP response must carry exactly one single response; a status value of 2 is what
        // the code flags as certUnknown and logs as UNKNOWN.
        CertStatus[] singleRespArray = ocspResp.getSingleResponses();
        if (null == singleRespArray || singleRespArray.length != 1)
          throw new SecSignerException("OCSP response cert status missing in OCSP response for " + attrCertOrCert);
        
        singleResp = singleRespArray[0];
        certStatus = singleResp.getStatus();
        certUnknown = certStatus == 2;
      }
      // Skipped UNKNOWN entries are neither imported nor part of the filtered overhash, and their
      // certificate hash is removed from allCrtRespHashes so that the internal server deletes any
      // stored copy later.
      if (certUnknown && skipOcspUnknown) {
        Logger.logWarning("The received OCSP response for " + attrCertOrCert + " has the status UNKNOWN."
          + " The user has decided that such OCSP responses will NOT be imported into the database.");
        ++certSkippedCounter;
        // Drop the certificate from the expected database content:
        Sha256Digest md = new Sha256Digest();
        md.update(cert);
        allCrtRespHashes.remove(new ByteKey(md.doFinal()));
      } else {
        
        CertOcspResp importedResp;
        try {
          // A certificate that is already stored arrives as a ChainValidationException carrying
          // its row, which is then used to compare and attach the OCSP response and timestamps. An
          // exception without a row, or an outcome saying the input was an OCSP response, aborts
          // the import.
          CertImportOutcome certImportOutcome = importCertificate(cert, requestContext, conn);
          importedResp = certImportOutcome.getResponse();
          if (!certImportOutcome.isSuccess())
            throw new SecSignerException("The certificate from the signed import Zip turned out to be an OCSP response.");
          ++certImportCounter;
          
        } catch (ChainValidationException cve) {
          
          importedResp = cve.getOcspResponse();
          
          if (null == importedResp) {
            Logger.logException(cve);
            String err = cve.getMessage();
            throw new SecSignerException("Certificate from the signed import Zip could not be imported: " + err);
          }
          ++certSkippedCounter;
        }
        
        if (null != ocspRespData) {
          // An OCSP response identical to the stored bytes is skipped; otherwise it is imported
          // with the dates and revocation data of its single response, under the issuer ID and
          // serial of the stored row.
          if (Arrays.equals(ocspRespData, importedResp.getOcspResp())) {
            Logger.logVerbose("Skipping the import of the OCSP response since the identical OCSP response bytes are in the database for this certificate already.");
            ++ocspSkippedCounter;
          } else {
            Date thisUpdate = singleResp.getThisUpdate();
            Date nextUpdate = singleResp.getNextUpdate();
            Date invalidityDate = singleResp.getRevocationTime();
            Integer reasonCode  = singleResp.getRevocationReason();
            
            OcspResponseImporter importer = new OcspResponseImporter(requestContext, this.getSqlSettings());
            try {
              importer.importOcspResponse(ocspResp, ocspRespData, certStatus, thisUpdate, nextUpdate, ocspResp.getProducedAt(), invalidityDate, reasonCode, importedResp.getOcspCertIdIssuerId(), importedResp.getCertSerialNumber(), false, true, orgId, conn);
              ++ocspImportCounter;
            } catch (Exception e) {
              Logger.logException(e);
              String err = e.getMessage();
              throw new SecSignerException("OCSP response from the signed import Zip could not be imported: " + err);
            }
          }
        }
        
        if (null != certTimestampData) {
          // A timestamp identical to the stored bytes is left alone without being counted.
          if (Arrays.equals(certTimestampData, importedResp.getCertTimestamp())) {
            Logger.logVerbose("Skipping the import of the timestamp over the certificate since the identical timestamp bytes are in the database for this certificate already.");
          } else {
            AlgorithmIdentifier sigAlg;
            AlgorithmIdentifier hashAlg;
            X509Cert tsaCert;
            ObjectIdentifier msgImprintAlg;
            try {
              TimeStampResponse2 tsResp = new TimeStampResponse2(certTimestampData);
              ArchiveTimestamp tst = tsResp.getTimeStampToken();
              // The timestamp signature is verified, and its signature, digest and message-imprint
              // algorithms and TSA certificate are extracted for storeTimestamp. Its boolean
              // argument is true for this certificate timestamp and false for the OCSP timestamp
              // below.
              tst.verifySignature((Date) null, (List) null);
              CmsSignerInfo signerInfo = tst.getSingleSignerInfo();
              sigAlg = signerInfo.getDigestEncryptionAlgorithm();
              hashAlg = signerInfo.getDigestAlgorithm();
              tsaCert = tst.getCertificate();
              msgImprintAlg = tsResp.getTstInfo().getHashAlgorithm().getAlgorithm();
            } catch (Exception e) {
              Logger.logException(e);
              throw new SecSignerException("Could not parse a timestamp for a certificate from the import Zip: " + e.getMessage());
            }
            OcspResponseImporter importer = new OcspResponseImporter(requestContext, this.getSqlSettings());
            try {
              importer.storeTimestamp(certTimestampData, sigAlg, hashAlg, msgImprintAlg, tsaCert, importedResp.getOcspCertIdIssuerId(), importedResp.getCertSerialNumber(), true, conn);
            } catch (Exception e) {
              Logger.logException(e);
              String err = e.getMessage();
              throw new SecSignerException("A timestamp for a certificate from the signed import Zip could not be imported: " + err);
            }
          }
        }
        
        if (null != ocspTimestampData) {
          if (Arrays.equals(ocspTimestampData, importedResp.getOcspTimestamp())) {
            Logger.logVerbose("Skipping the import of the timestamp over the OCSP response since the identical timestamp bytes are in the database for this certificate already.");
          } else {
            AlgorithmIdentifier sigAlg;
            AlgorithmIdentifier hashAlg;
            X509Cert tsaCert;
            ObjectIdentifier msgImprintAlg;
            try {
              TimeStampResponse2 tsResp = new TimeStampResponse2(ocspTimestampData);
              ArchiveTimestamp tst = tsResp.getTimeStampToken();
              tst.verifySignature((Date) null, (List) null);
              CmsSignerInfo signerInfo = tst.getSingleSignerInfo();
              sigAlg = signerInfo.getDigestEncryptionAlgorithm();
              hashAlg = signerInfo.getDigestAlgorithm();
              tsaCert = tst.getCertificate();
              msgImprintAlg = tsResp.getTstInfo().getHashAlgorithm().getAlgorithm();
            } catch (Exception e) {
              Logger.logException(e);
              throw new SecSignerException("Could not parse a timestamp for an OCSP response from the import Zip: " + e.getMessage());
            }
            OcspResponseImporter importer = new OcspResponseImporter(requestContext, this.getSqlSettings());
            try {
              importer.storeTimestamp(ocspTimestampData, sigAlg, hashAlg, msgImprintAlg, tsaCert, importedResp.getOcspCertIdIssuerId(), importedResp.getCertSerialNumber(), false, conn);
            } catch (Exception e) {
              Logger.logException(e);
              String err = e.getMessage();
              throw new SecSignerException("A timestamp for an OCSP response from the signed import Zip could not be imported: " + err);
            }
          }
        }
      }
      
      // Every ZIP row goes into zipEntryHashes, the set checked against the overhash file; skipped
      // UNKNOWN rows stay out of filteredCrtRespHashes, the set the local database is compared
      // with.
      byte[] entryHash = tmpcrtresp.doFinal();
      zipEntryHashes.add(new ByteKey(entryHash));
      if (certUnknown && skipOcspUnknown)
        continue;
      filteredCrtRespHashes.add(new ByteKey(entryHash.clone()));
      
    } // end loop over all certificates from the ZIP
    
    // Import the CRLs:
    CrlImporter crlImporter = new CrlImporter(requestContext, this.getSqlSettings());
    int crlImportCounter = 0;
    int crlSkippedCounter = 0;
    
    for (byte[] crl : crlList) {
      
      ++this.progress;
      this.nameOverride = "Importing the " + (crlSkippedCounter + crlImportCounter) + ". CRL";
      
      if (canceled)
        throw new SecSignerException("The import of CRLs from a signed ZIP was canceled.");
      
      try {
        // CRLs are imported after all certificates; status 4004 counts as an existing CRL and is
        // skipped, while any other failure stops the import.
        crlImporter.importCrl(crl, null, true, null, getOrgId(), conn);
        ++crlImportCounter;
        
      } catch (SecSignerException senci) {
        if (senci.getStatus() == 4004) {
          ++crlSkippedCounter;
          Logger.logVerbose("Skipped a CRL from the Zip because it already exists in the database: "+senci.getMessage());
          continue;
        }
        Logger.logException(senci);
        throw new SecSignerException("Cannot import a CRL from the Zip file into the data base: "+senci.getMessage());
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("Cannot import a CRL from the Zip file into the database: "+e.getMessage());
      }
      
    }
    
    Logger.logVerbose(crlImportCounter + " CRLs imported from the Zip file into the database.");
    
    // crtresphash1 recomputes the exporter's overhash over all ZIP rows, and crtresphash2 does the
    // same over the rows that were not skipped; when no UNKNOWN row was skipped the two are equal.
    Sha256Digest md1 = new Sha256Digest();
    for (ByteKey hash : zipEntryHashes) {
      md1.update(hash.getBytes());
    }
    byte[] crtresphash1 = md1.doFinal();
    
    Sha256Digest md2 = new Sha256Digest();
    for (ByteKey hash : filteredCrtRespHashes) {
      md2.update(hash.getBytes());
    }
    byte[] crtresphash2 = md2.doFinal();
    Logger.logVerbose("Overhash over all certificates and OCSP responses in the imported ZIP file: "+HexUtil.toHex(crtresphash1));
    Logger.logVerbose("Overhash over all certificates and OCSP responses in the imported ZIP file except for OCSP responses having the status Unknown: "+HexUtil.toHex(crtresphash2));
    
    // Compare with the overhash file from the ZIP:
    if (null == overHashBytes) {
      // A missing overhash file or any mismatch with crtresphash1 rejects the import, but only
      // after all the imports above have run on this connection.
      throw new SecSignerException("The file certsAndOcspResponsesOverhash.txt with the overhash of all rows is missing in the signed Zip to import.");
    } else if (!Arrays.equals(overHashBytes, crtresphash1)) {
      throw new SecSignerException("The file certsAndOcspResponsesOverhash.txt with the overhash of all rows in the signed Zip to import contains the hash "+HexUtil.toHex(overHashBytes)+" whereas the newly computed hash over all certificates and OCSP responses in the Zip file is "+HexUtil.toHex(crtresphash1)+".");
    }
    
    if (env) {
      Logger.logInfo("Signed certificate ZIP import is running on the internal server and will delete all certificates from its database which are not found in the imported ZIP in order to make this database content identical to the exporting database.");
      
      // The lookup reads every stored entry's serial, issuer ID and certificate through the bean
      // set with setFilter. Entries whose certificate hash is not in allCrtRespHashes are deleted
      // with deleteCertOcsp, which performs no permission check of its own.
      CertOcspResp lookup = new CertOcspResp();
      CertOcspResp filter2 = new CertOcspResp();
      filter2.setCertSerialNumber("");
      filter2.setOcspCertIdIssuerId(Long.valueOf(1L));
      filter2.setCertificate(new byte[0]);
      lookup.setFilter(filter2);
      
      List<CertOcspResp> importerList3 = new OcspResponseImporter(requestContext, this.getSqlSettings()).findByExample(lookup, conn);
      
      if (!importerList3.isEmpty()) {
        // Remove the certificates which are not part of the imported ZIP:
        for (CertOcspResp certOcspResp3 : importerList3) {
          
          CertOcspResp filter3 = new CertOcspResp();
          filter3.setCertSerialNumber(certOcspResp3.getCertSerialNumber());
          filter3.setOcspCertIdIssuerId(certOcspResp3.getOcspCertIdIssuerId());
          
          Sha256Digest tmpmd2 = new Sha256Digest();
          tmpmd2.update(certOcspResp3.getCertificate());
          
          if (!allCrtRespHashes.contains(new ByteKey(tmpmd2.doFinal()))) {
            Logger.logWarning("Will remove the certificates with SN="+certOcspResp3.getCertSerialNumber()+" from the database since it did not appear in the just imported Zip file or it has been skipped from there depeding on the skip-OCSP-unknown flag.");
            this.nameOverride = "Deleting a certificate";
            
            if (canceled)
              throw new SecSignerException("The deletion of certificates not found in a signed ZIP was canceled.");
            // The ID is rebuilt in the issuerId-serial form that deleteCertOcsp parses.
            String[] id = new String[] {filter3.getOcspCertIdIssuerId().toString() + "-" + filter3.getCertSerialNumber()};
            deleteCertOcsp(id, requestContext, conn);
          }
        }
        
      } else {
        Logger.logInfo("Signed certificate ZIP import is running on the signature module and will add the imported certificates to its database.");
      }
      
      // Check that the database content now matches the imported ZIP:
      this.nameOverride = "Computing an overhash to check that database and imported ZIP are identical.";
      Logger.logVerbose("Computing an overhash over all certificates and OCSP responses in my own database to compare with the imported Zip.");
      // After the deletions the whole local database is hashed again and must equal the ZIP
      // overhash, using the filtered one when UNKNOWN responses were skipped; any difference fails
      // the import.
      byte[] internal_overhash = writeCertsAndComputeOverhash(null, false, false, requestContext, conn);
      Logger.logVerbose("Overhash over all certificates and OCSP responses in my own database: "+HexUtil.toHex(internal_overhash));
      
      byte[] filtered_overhash = skipOcspUnknown ? crtresphash2 : crtresphash1;
      if (!Arrays.equals(filtered_overhash, internal_overhash)) {
        throw new SecSignerException("The file certsAndOcspResponsesOverhash.txt with the overhash of all rows in the signed Zip"+
            (skipOcspUnknown?" except for OCSP responses having the status Unknown":"")+
            " to import contains the hash "+HexUtil.toHex(filtered_overhash)+" "+
            "whereas the newly computed hash over all certificates and OCSP responses in the local database "+
            "after the import is "+HexUtil.toHex(internal_overhash)+".");
      }
    }
    
    // errorMessages stays empty here, since every failure in this method throws instead of being
    // collected.
    return new ImportResult(certImportCounter, certSkippedCounter, ocspImportCounter, ocspSkippedCounter, crlImportCounter, crlSkippedCounter, errorMessages);
  }
  
  
  /**
   * Stores one certificate or OCSP response given as DER or PEM. A certificate must pass chain
   * validation and a signature check against its issuer, and is then inserted with algorithm IDs,
   * key usage flags and name attributes, giving a true outcome with the new row. An OCSP response
   * is verified and imported for an already stored certificate, giving a false outcome. Duplicates
   * and validation failures throw ChainValidationException, with a row attached for duplicates.
   */
  private final CertImportOutcome importCertificate(
      byte[] oneCertData,
      RequestContext requestContext,
      Connection conn
  ) throws SQLException, SecSignerException, SecResultException, ChainValidationException {
    
    byte[] certData;
    
    // A PEM encoded certificate needs to be Base64 decoded:
    if (null != oneCertData && oneCertData.length > 1 && oneCertData[0] == (byte)'-') {
      String logText = new String(oneCertData, StandardCharsets.UTF_8);
      int pos = logText.indexOf('\n');
      if (pos < 0)
        throw new SecResultException("No linebreak found in the posted PEM certificate to import.", 400);
      logText = logText.substring(pos + 1);
      pos = logText.indexOf("---");
      // Strip the PEM footer:
      if (pos > 0) {
        logText = logText.substring(0, pos);
      }
      certData = Base64Codec.decode(logText);
    } else {
      certData = oneCertData;
    }
    
    CertificateBase attrCert = null;
    OcspResponse ocspResp = null;
    X509Cert userCert = null;
    BigInteger attrCertBaseSerialNum = null;
    DistinguishedName baseCertIssuerDn = null;
    
    // Parsers are tried in the order X.509 certificate, attribute certificate, OCSP response; only
    // when all three fail is the input rejected with status 400 and all three messages. The
    // attribute path also keeps the base certificate's serial number and issuer.
    try {
      attrCert = userCert = new X509Cert(certData);
    } catch (Exception e) {
      try {
        AltCertificateParser attributeCertificate = new AltCertificateParser(certData);
        
        attrCert = attributeCertificate;
        attrCertBaseSerialNum = attributeCertificate.getBaseSerialNumber();
        baseCertIssuerDn = attributeCertificate.getBaseIssuer();
        
      } catch (Exception e1) {
        try {
          ocspResp = new OcspResponse(certData);
          
        } catch (Exception e2) {
          Logger.logException(e);
          Logger.logException(e1);
          Logger.logException(e2);
          throw new SecResultException("Could not parse the posted certificate or OCSP response to import: "+e.getMessage() + ", " + e1.getMessage() + ", " + e2.getMessage(), 400);
        }
      }
    }
    UserId userId = permissionChecker.getCurrentUser();
    Objects.requireNonNull(userId, "Cannot import the certificate since the logged-in UserId is null.");
    Long orgId = userId.getOrgId();
    Objects.requireNonNull(orgId, "Cannot import the certificate since the logged-in UserId does not have an orgId.");
    
    if (null != ocspResp) {
      
      boolean verified;
      try {
        // The OCSP path requires a verified signature, the status SUCCESSFUL and exactly one
        // single response, and each failure is reported with status 400.
        verified = ocspResp.verify((X509Cert)null);
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException("Cannot import OCSP response because an error occured during its signature verification: "+e.getMessage(), 400);
      }
      if (!verified)
        throw new SecResultException("Cannot import OCSP response because its signature could not be verified.", 400);
      if (ocspResp.getResponseStatusCode() != OcspResponse.SUCCESSFUL) {
        throw new SecResultException("Can only import OCSP responses having the status SUCCESSFUL. This one has status "+ocspResp.getResponseStatusText(), 400);
      }
      CertStatus[] singleResponses = ocspResp.getSingleResponses();
      if (null == singleResponses) {
        Logger.logError(ocspResp.toString());
        throw new SecResultException("Cannot import the uploaded OCSP response since it does not contain a OCSPResponseStatus.", 400);
      }
      if (singleResponses.length != 1) {
        throw new SecResultException("Cannot import the uploaded OCSP response since it contains " + singleResponses.length + "OCSPResponseStatus.", 400);
      }
      CertStatus certStatus = singleResponses[0];
      OcspCertId ocspCertId = certStatus.getCertId();
      
      OcspResponseImporter importer = new OcspResponseImporter(requestContext, this.getSqlSettings());
      Date thisUpdate       = certStatus.getThisUpdate();
      Date nextUpdate       = certStatus.getNextUpdate();
      Date invalidityDate   = certStatus.getRevocationTime();
      Integer reasonCode    = certStatus.getRevocationReason();
      boolean handleError   = true;
      boolean accept        = false;
      
      Long ocspCertIdIssuerId;
      try {
        // An unknown issuer, or a certificate not yet stored, rejects the OCSP response: the
        // original input is recorded with recordRejected and a ChainValidationException without a
        // row is thrown.
        ocspCertIdIssuerId = OcspResponseImporter.findIssuerId(ocspCertId, true, conn);
      } catch (Exception e) {
        String err = "Cannot import the uploaded OCSP response referring to the certificate with SN=" + ocspCertId.getSerialNumber().toString(10) + " " + "since the certificate issuer it refers to is not in the database yet.";
        Logger.logError("Uploaded OCSP response for certificate with unknown issuer: " + ocspResp);
        requestContext.recordRejected(oneCertData, err);
        throw new ChainValidationException(err, null);
      }
      
      if (!importer.importOcspResponse(ocspResp, certData, certStatus.getStatus(), thisUpdate, nextUpdate, ocspResp.getProducedAt(), invalidityDate, reasonCode, ocspCertIdIssuerId, ocspCertId.getSerialNumber().toString(10), handleError, accept, orgId, conn)) {
        String err = "Cannot import the uploaded OCSP response referring to the certificate with SN=" + ocspCertId.getSerialNumber().toString(10) + " " + "since the certificate it refers to is not in the database yet.";
        Logger.logError("Uploaded OCSP response for unknown certificate: " + ocspResp);
        requestContext.recordRejected(oneCertData, err);
        throw new ChainValidationException(err, null);
      }
        
      // A false outcome with no row tells callers that an OCSP response, not a certificate, was
      // stored.
      return new CertImportOutcome(false, null);
    }
    
    // Validate the certificate chain of the imported certificate:
    CertificateChainValidator validator;
    try {
      validator = requestContext.getCertificateValidator(conn).getChainValidator(orgId, conn);
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Could not get a certificate chain validator to validate the certificate to import: "+e.getMessage());
    }
    
    // The chain is validated at the earlier of notAfter and now, so an expired certificate is
    // checked as of its expiry time, while a current certificate is checked at the present moment.
    Date date = attrCert.getNotAfter();
    Date now = new Date();
    if (date.after(now))
      date = now;
    
    List<String> validationErrors = new ArrayList<>();
    List<String> validationWarnings = new ArrayList<>();
    List<CertificateBase> chain = new ArrayList<>();
    
    // A return value of 1 from validate is taken as success, and the chain element at index 1 is
    // used as the issuer; it is null when the chain has fewer than two elements.
    if (1 == validator.validate(attrCert, date, validationErrors, validationWarnings, chain, null, true, true, false, null, false)) {
      
      X509Cert issuerCert = (X509Cert)(chain.size() < 2 ? null : chain.get(1));
      boolean verified;
      try {
        verified = attrCert.verifySignature(issuerCert);
      } catch (Exception e) {
        Logger.logException(e);
        throw new ChainValidationException("Failed to validate the signature of the certificate to import: " + attrCert + " with error: " + e.getMessage(), null);
      }
      if (!verified)
        throw new ChainValidationException("Invalid signature in the certificate to import: " + attrCert, null);
      
      OcspCertIDIssuerDao ocspCertIDIssuerMgr = new OcspCertIDIssuerDao(requestContext, this.getSqlSettings());
      
      Long ocspCertIdIssuerId;
      try {
        // The issuer's row in OcspCertIDIssuer is looked up or created, and its ID forms the first
        // half of the entry's key together with the decimal serial number.
        ocspCertIdIssuerId = ocspCertIDIssuerMgr.getOrCreateIssuerId(issuerCert, conn);
      } catch (BoException e) {
        Logger.logException(e);
        throw new SecSignerException("Could not find or create the entry in the table OcspCertIDIssuer for the issuer of the certificate to import: "+e.getMessage());
      }
      
      // Check whether the certificate has been imported before:
      CertOcspResp filter = new CertOcspResp();
      filter.setCertSerialNumber(attrCert.getSerialNumber().toString(10));
      filter.setOcspCertIdIssuerId(ocspCertIdIssuerId);
      OcspResponseImporter  importer = new OcspResponseImporter(requestContext, this.getSqlSettings());
      List<CertOcspResp> oldCertOcspRespList;
      
      try {
        oldCertOcspRespList = importer.findByExample(filter, conn);
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("Could not check whether the certificate to import already exists in the database: "+e.getMessage());
      }
      
      if (!oldCertOcspRespList.isEmpty()) {
        String text = "Did not import the certificate with SN="+attrCert.getSerialNumber().toString(10)+" issued by "+attrCert.getIssuer().toDisplayString()+" into the OCSP responder since it is already in the database.";
        Logger.logVerbose(text);
        throw new ChainValidationException(text, oldCertOcspRespList.get(0));
      }
      
      CertOcspResp certOcspResp = new CertOcspResp();
      certOcspResp.setCertSerialNumber(attrCert.getSerialNumber().toString(10));
      certOcspResp.setOcspCertIdIssuerId(ocspCertIdIssuerId);
      
      certOcspResp.setCertificate(certData);
      certOcspResp.setCertValidNotAfter(attrCert.getNotAfter());
      certOcspResp.setCertValidNotBefore(attrCert.getNotBefore());
      // New entries start as exportable, so exportAllZip includes them until the flag is cleared.
      certOcspResp.setIsExportable(Boolean.TRUE);
      
      CryptoAlgStore cryptoAlgStore = new CryptoAlgStore(requestContext, this.getSqlSettings());
      // Only plain X.509 certificates have their public key and key algorithm stored; the
      // signature and hash algorithm IDs are stored for both kinds, found or created in the
      // CryptoAlg table.
      if (null != userCert) {
        certOcspResp.setCertPubKeyHex(HexUtil.toHex(userCert.getEncodedPublicKey()));
        try {
          certOcspResp.setCertPubKeyAlgId(cryptoAlgStore.findOrCreateId(userCert.getPublicKeyAlgorithm().toDotString(), Long.valueOf(userCert.getPublicKeyBitLength()), conn));
        } catch (Exception e) {
          Logger.logException(e);
          throw new SecSignerException("Could not find or create the entry in the table CryptoAlg for the public key algorithm of the certificate to import: "+e.getMessage());
        }
      }
      try {
        certOcspResp.setCertSigAlgId(cryptoAlgStore.findOrCreateId(attrCert.getSignatureAlgOid().toDotString(), Long.valueOf(attrCert.getKeyBitLength()), conn));
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("Could not find or create the entry in the table CryptoAlg for the signature algorithm of the certificate to import: "+e.getMessage());
      }
      try {
        certOcspResp.setCertHashAlgId(cryptoAlgStore.findOrCreateId(attrCert.getAlgorithmInfo().getOid().toDotString(), null, conn));
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("Could not find or create the entry in the table CryptoAlg for the hash algorithm of the certificate to import: "+e.getMessage());
      }
      
      certOcspResp.setTrustedCaId(issuerCert.getValidationTime());
      
      // IsAttribCert follows from having a base serial number. For attribute certificates the
      // issuer of the base certificate must be found by the validator, else the import fails with
      // a ChainValidationException without a row.
      certOcspResp.setIsAttribCert(Boolean.valueOf(null != attrCertBaseSerialNum));
      if (null != attrCertBaseSerialNum) {
        certOcspResp.setBaseCertSerialNum(attrCertBaseSerialNum.toString(10));
        X509Cert baseCert;
        try {
          baseCert = validator.findIssuer(null, baseCertIssuerDn);
        } catch (Exception e) {
          Logger.logException(e);
          throw new SecSignerException("Cannot import the attribute certificate since the certificate chain validator is not able to find the issuer certificate: "+e.getMessage());
        }
        if (null == baseCert)
          throw new ChainValidationException("Cannot import the attribute certificate with SN="+attrCert.getSerialNumber().toString(10)+" whose base certificate was issued by "+baseCertIssuerDn.toDisplayString()+" since no issuer certificate for the base certificate has been imported into the SecPKI Server.", null);
        try {
          certOcspResp.setBaseOcspCrtIdIssId(ocspCertIDIssuerMgr.getOrCreateIssuerId(baseCert, conn));
        } catch (BoException e) {
          Logger.logException(e);
          throw new SecSignerException("Could not find or create the entry in the table OcspCertIDIssuer for the issuer of the base certificate of the attribute certificate to import: "+e.getMessage());
        }
      }
      
      try {
        // A failure to derive the key usage flags throws a ChainValidationException that carries
        // the prepared but not yet inserted row.
        OcspResponseImporter.setKeyUsageFlags(attrCert, certOcspResp);
      } catch (Exception e) {
        throw new ChainValidationException("Could not set the key usage flags for the database import: " + e.getMessage(), certOcspResp);
      }
      
      // A duplicate-key error on insert, for example when the same certificate was stored after
      // the lookup above, is turned into the same ChainValidationException as that lookup; other
      // insert errors are backend failures.
      try {
        importer.insert(certOcspResp, conn);
        Logger.logVerbose("Imported the certificate with SN=" + attrCert.getSerialNumber().toString(10) + " issued by " + attrCert.getIssuer().toDisplayString() + " into the OCSP responder.");
      } catch (Exception e) {
        
        if (!importer.isDuplicateError(e)) {
          Logger.logException(e);
          throw new SecSignerException("Could not store the certificate to import in the database: "+e.getMessage());
        }
        
        String text = "Did not import the certificate with SN=" + attrCert.getSerialNumber().toString(10) + " issued by " + attrCert.getIssuer().toDisplayString() + " into the OCSP responder since it is already in the database.";
        Logger.logVerbose(text);
        throw new ChainValidationException(text, certOcspResp);
      }
      
      // Store the components of subject, issuer and extensions:
      try {
        // Name attributes are stored with type 1 for subject components (X.509 only), type 2 for
        // issuer components and type 3 for each extension, saved as its OID and text form.
        UserCrtNameAttrDao ncMgr = new UserCrtNameAttrDao(requestContext, this.getSqlSettings());
        if (null != userCert)
          ncMgr.storeCertNameAttributes(userCert.getSubject(), ocspCertIdIssuerId, attrCert.getSerialNumber(), 1, conn);
        ncMgr.storeCertNameAttributes(attrCert.getIssuer(), ocspCertIdIssuerId, attrCert.getSerialNumber(), 2, conn);
        Iterator iter = attrCert.extensionIterator();
        while (iter.hasNext()) {
          CertificateExtension ext = (CertificateExtension) iter.next();
          UsrCrtNameAttr ncBean = new UsrCrtNameAttr();
          ncBean.setCertSerialNumber(attrCert.getSerialNumber().toString(10));
          ncBean.setOcspCertIdIssuerId(ocspCertIdIssuerId);
          ncBean.setNameTypeId(Long.valueOf(3L)); // extension
          ncBean.setOid(ext.getOid().toDotString());
          ncBean.setValue(ext.toString());
          ncMgr.save(ncBean, conn);
        }
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("Could not store the components of the certificate's subject, issuer and extensions in the database: "+e.getMessage());
      }
      
      // The returned row is the bean just inserted, which importSignedZip uses to attach OCSP
      // responses and timestamps.
      return new CertImportOutcome(true, certOcspResp);
      
    }
    
    // Failed validation records the original input with recordRejected and reports the first
    // validation error, or no detail when the error list is empty.
    String err = "Cannot import the certificate with SN=" + attrCert.getSerialNumber().toString(10) + " issued by " + attrCert.getIssuer().toDisplayString() + " since the certificate chain validation failed: " + (validationErrors.isEmpty() ? "" : validationErrors.get(0));
    Logger.logError("Certificate to import with validation error: " + attrCert);
    requestContext.recordRejected(oneCertData, err);
    throw new ChainValidationException(err, null);
  }
  
  /**
   * Re-initialise the database replication to both OCSP responders and
   * request a database snapshot to trigger it.
   * @param requestContext
   * @param conn
   * @throws SecResultException 
   */
  private void reInitReplication(RequestContext requestContext, Connection conn) throws SecResultException {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.reInitReplication", requestContext, conn))
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to re-initialise the database replication to the OCSP responses.", 403);
      
    
    // Only a server with OCSP connections active may do this, and the publication and both
    // subscriber names must be configured; each missing item is rejected with status 400.
    ServerConfig settings = requestContext.getSettings();
    if (!settings.isOcspConnectionsActive())
      throw new SecResultException("This SecPKI Server is not the internal server that is source of the replication to the OCSP responders.", 400);
    String publication = settings.getOcspReplicationPublication();
    if (null == publication)
      throw new SecResultException("No replication publication name configured in the properties file.", 400);
    String subscriberA = settings.getOcspReplicationSubscriberA();
    if (null == subscriberA)
      throw new SecResultException("No replication subscriber name for the first OCSP responder configured in the properties file.", 400);
    String subscriberB = settings.getOcspReplicationSubscriberB();
    if (null == subscriberB)
      throw new SecResultException("No replication subscriber name for the second OCSP responder configured in the properties file.", 400);
    
    DbOperations dbOperations = requestContext.getDbOperations();
    try {
      // The database operations run in a fixed order: subscriber A, subscriber B, then the
      // publication call that the log records as a snapshot request. A failure stops the sequence
      // at that step and is reported with status 400.
      dbOperations.renameTable(publication, subscriberA, conn);
    } catch (Exception e) {
      Logger.logException(e);
      String errText = "The replication to the first OCSP responder could not be re-initialised: " + e.getMessage();
      Logger.logError(errText);
      throw new SecResultException(errText, 400);
    }
    
    Logger.logInfo("The publication for the replication to the first OCSP responder has been re-initialised.");
    try {
      dbOperations.renameTable(publication, subscriberB, conn);
    } catch (Exception e) {
      Logger.logException(e);
      String errText = "The replication to the second OCSP responder could not be re-initialised: " + e.getMessage();
      Logger.logError(errText);
      throw new SecResultException(errText, 400);
    }
    
    Logger.logInfo("The publication for the replication to the second OCSP responder has been re-initialised.");
    try {
      dbOperations.dropTable(publication, conn);
    } catch (Exception e) {
      Logger.logException(e);
      String errText = "A database snapshot could not be created to trigger the replication to both OCSP responders: " + e.getMessage();
      Logger.logError(errText);
      throw new SecResultException(errText, 400);
    }
    
    Logger.logWarning("A database snapshot has been requested in order to trigger the replication to "
      + "both OCSP responders. Now the database system will overwrite the certificates and OCSP "
      + "responses at the OCSP responders with the content of the local database. "
      + "There will be no confirmation when the work is done.");
  }
  
  @Override
  protected Set<Integer> allowedMethods() {
    // GET, POST and DELETE are the accepted methods.
    return methodsGetPostDelete;
  }
  
  @Override
  public StringBuilder createHtml() {
    
    StringBuilder result = null;
    // Without a path parameter the list template is rendered, otherwise the details template; both
    // read the result map filled by doGet.
    if (getPathParamCount() < 1)
      result = buildListPage();
    else
      result = buildDetailsPage();
    
    return result;
  }
  
  /**
   * Builds the list page of certificates.
   * 
   * @return The GUI page.
   */
  private final StringBuilder buildListPage() {
    
    StringBuilder pattern = getPatternText("pattern/pattern_ocspcert_list.html");
    // The re-init replication part of the template is removed unless this server has OCSP
    // connections active, the same condition reInitReplication checks.
    boolean masterOrSlave = RequestContext.getInstance().getSettings().isOcspConnectionsActive();
    if (!masterOrSlave)
      StringUtil.removeBracketed(pattern, "%re-init-replication%");
    
    pattern.append(getPatternText("pattern/pattern_listview_start.html"));
    pattern.append(getPatternText("pattern/pattern_ocspcert_listhead.html"));
    if (result.isEmpty())
      pattern.append(getPatternText("pattern/pattern_listview_empty.html"));
    
    // Header placeholders are replaced from the whole result map, including the paging values.
    StringUtil.replaceKeysEscaped(pattern, addReplaceValues(new HashMap<String, String>(), result));
    
    StringBuilder patternItem = getPatternText("pattern/pattern_ocspcert_listitem.html");
    // Rows follow resultKeys, that is the query order; values that are not HashMaps are skipped.
    for (String resultKey : resultKeys) {
      
      Object entry = result.get(resultKey);
      
      if (entry instanceof HashMap) {
        
        Map<String, Object> entryMap = (Map<String, Object>)entry;
        
        Map<String, String> replaceKeysForResult = toReplaceValues(entryMap);
        
        /*
         * OCSP response signed state:
         * 0 = no OCSP response and no producedAt time
         * 1 = producedAt time only
         * 2 = OCSP response exists
         */
        
        int ocspRespSignedState = 0;
        // HasOcspResp is always present in list entries, so the unboxing cast does not meet a null
        // here.
        if ((Boolean)entryMap.get("HasOcspResp")) {
          ocspRespSignedState = 2;
        } else {
          if (entryMap.get("OcspProducedAt") != null)
            ocspRespSignedState = 1;
        }
        
        replaceKeysForResult.put("%OcspRespSignedState%", String.valueOf(ocspRespSignedState));
        
        // A missing revocation date or OCSP status gets empty replacements, so those placeholders
        // do not show up in the row.
        if (entryMap.get("CertRevocationDate") == null) {
          replaceKeysForResult.put("%CertRevocationDate%", "");
          replaceKeysForResult.put("%CertRevocationTime%", "");
        }
        
        
        if (entryMap.get("OcspCertStatus") == null) {
          replaceKeysForResult.put("%OcspCertStatus%", "");
          replaceKeysForResult.put("%OcspCertStatusStr%", "");
        }
        
        
        // Each row uses a fresh copy of the item template, since replaceKeysEscaped changes the
        // builder it is given.
        StringBuilder patternItemCopy = new StringBuilder(patternItem);
        StringUtil.replaceKeysEscaped(patternItemCopy, replaceKeysForResult);
        
        pattern.append(patternItemCopy);
      }
      
    }
    pattern.append(getPatternText("pattern/pattern_listview_end.html"));
    
    return pattern;
  }
  
  private final StringBuilder buildDetailsPage() {
    
    StringBuilder result = getPatternText("pattern/pattern_ocspcert_details.html");
    // The algorithm information keys and OcspProducedAt are removed from the map used for the
    // replacements, while the four Base64 texts are decoded as UTF-8 and put under their own
    // placeholders; a text that decodes to null becomes empty.
    String[] resultKeys_to_be_removed = {
      "OcspProducedAt",
      "CertPubKeyAlgInfo",
      "CertSigAlgInfo",
      "CertHashAlgInfo",
      "OcspSigAlgInfo",
      "OcspHashAlgInfo",
      "OcspCrtSigAlgInfo",
      "OcspCrtHashAlgInfo",
      "CertTspSigAlgInfo",
      "CertTspHashAlgInfo",
      "CertTspMsgImpAlgInfo",
      "OcspTspSigAlgInfo",
      "OcspTspHashAlgInfo",
      "OcspTspMsgImpAlgInfo",
    };
    Map<String, Object> resultMap = filterResultKeys(this.result, resultKeys_to_be_removed);
    byte[] certContentText = Base64Codec.decode((String)this.result.get("CertContentText"));
    String certificate;
    if (null != certContentText)
      certificate = new String(certContentText, StandardCharsets.UTF_8);
    else
      certificate = "";
    byte[] ocspRespContentText = Base64Codec.decode((String)this.result.get("OcspRespContentText"));
    String ocspresp;
    if (null != ocspRespContentText)
      ocspresp = new String(ocspRespContentText, StandardCharsets.UTF_8);
    else
      ocspresp = "";
    byte[] certTimestampContentText = Base64Codec.decode((String)this.result.get("CertTimestampContentText"));
    String certtsp;
    if (null != certTimestampContentText)
      certtsp = new String(certTimestampContentText, StandardCharsets.UTF_8);
    else
      certtsp = "";
    byte[] ocspTimestampContentText = Base64Codec.decode((String)this.result.get("OcspTimestampContentText"));
    String ocsptsp;
    if (null != ocspTimestampContentText)
      ocsptsp = new String(ocspTimestampContentText, StandardCharsets.UTF_8);
    else
      ocsptsp = "";
    
    resultMap.put("%certificate%", certificate);
    resultMap.put("%ocspresp%", ocspresp);
    resultMap.put("%certtsp%", certtsp);
    resultMap.put("%ocsptsp%", ocsptsp);
    StringUtil.replaceKeysEscaped(result, resultMap);
    return result;
  }
  
}
