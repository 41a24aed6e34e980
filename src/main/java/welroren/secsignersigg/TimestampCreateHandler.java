package welroren.secsignersigg;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import welroren.dave.bo.CertOcspResp;

/**
 * Class for requests to create timestamps for entries in the {@code CertOcspResp} registry.
 * <p>
 * Only the HTTP POST request is implemented; HTTP GET and HTTP DELETE requests are rejected.
 */
public class TimestampCreateHandler extends CertOcspRespSearch {
  
  /**
   * GET requests are not supported by this resource.
   */
  @Override protected void doGet(RequestContext secService, Connection dbConn) throws RestException {
    throw methodNotAllowed();
  }
  
  /**
   * Creates a timestamp for each given entry, or for all entries matching the query if the URL parameter is {@code all}.
   *
   * @param secService
   * the service context of this call
   * @param dbConn
   * the database connection to use, never {@code null}
   * @throws RestException
   * if the request is invalid or a timestamp cannot be created
   */
  @Override protected void doPost(RequestContext secService, Connection dbConn) throws RestException, SecResultException {
    // Permission is checked first, so an unauthorised user gets 403 before any parameter
    // validation.
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.Timestamp.createTimestamp", secService, dbConn)) {
      throw new RestException("User '"
              + permissionChecker.getUserName() + "' is not allowed to create a timestamp in the certificate and OCSP response registry.", 403);
    }
    
    if (!isWrongParamCount()) {
      throw new RestException("Wrong number of parameter in url for this request.", 400);
    } 
    String[] ksToSign;
    
    // 'all' in any case timestamps every entry matching the request query; otherwise the keys come
    // from getUrlParams(0).
    if (getPathParam(0).equalsIgnoreCase("all")) {
      HttpRequest request = getRequest();
      try {
        ksToSign = findMatchingKeys(request, dbConn);
      } catch(Exception ex) {
        Logger.logException(ex);
        // Any failure while building the key list is reported as 400 with the request line.
        throw new RestException("Could not build the list of certificates and OCSP responses matching the specified query to create or fetch OCSP responses in the HTTP request '" + request.getRequestLine() + "': " + ex.getMessage(), 400);
      }
    } else {
      ksToSign = getUrlParams(0);
    }
    
    HttpRequest httpRequest = getRequest();
    
    String objToTimestamp = getFirstParamValue("obj_to_timestamp");
    String hashAlgName = getFirstParamValue("hash_alg");
    
    DocumentContent softKeyFile = httpRequest.getFile("softkeypkcs12");
    
    byte[] softKeyByte = softKeyFile == null ? null : softKeyFile.getContent();
    String softKeyPwd = httpRequest.getStringParameter("softkeypwd");
    
    
    // With no keys the loop never runs, so a missing obj_to_timestamp or hash_alg goes unnoticed
    // and 0 is reported.
    int numberOfTimestampsGenerated = 0;
    // Each entry is stored as soon as it is timestamped; an exception aborts the loop, leaves
    // earlier timestamps stored and puts no count into the result.
    for (String itemKey : ksToSign) {
      createTimestampFor(itemKey, objToTimestamp, hashAlgName, softKeyByte, softKeyPwd, dbConn);
      ++numberOfTimestampsGenerated;
    }
    result.put("numberOfTimestampsGenerated", Long.valueOf(numberOfTimestampsGenerated));
  }
  
  /**
   * Delete request in the {@code CertOcspResp} registry to be denied by the system
   * 
   *
   * @param secService
   * the service context of this call
   * @param dbConn
   * the database connection to use, never {@code null}
   * @throws RestException
   */
  @Override protected void doDelete(RequestContext secService, Connection dbConn) throws RestException {
    throw methodNotAllowed();
  }
  
  /**
   * Creates a timestamp over the certificate or the OCSP response of the specified registry entry and stores it.
   *
   * @param certIdKey
   * the specified key of the {@code CertOcspResp} for which a timestamp is to be created
   * @param objToTimestamp
   * which object shall be timestamped, either {@code OcspResp} or {@code Certificate}
   * @param hashAlgName
   * the string representig the timestamp hash algorithm to be used
   * @param softKeyByte
   * the PKCS#12 file to use as generation request signing key, or {@code null}
   * @param softKeyPwd
   * the password to decrypt the PKCS#12 file with the generation request signing key
   * @param dbConn
   * the database connection to use, never {@code null}
   * @throws RestException
   */
  private final void createTimestampFor(String certIdKey, String objToTimestamp, String hashAlgName, final byte[] softKeyByte, String softKeyPwd, Connection dbConn) throws RestException, SecResultException {
    RequestContext secService = RequestContext.getInstance();
    boolean isCert;
    // These checks run for each entry inside the loop, not once per request.
    if (null == objToTimestamp) {
      throw new RestException("Not specified which object shall be timestamped.", 400);
    }
    if (null == hashAlgName) {
      throw new RestException("No hash algorithm name for the timestamp to generate specified.", 400);
    }
    OcspResponseImporter importer = new OcspResponseImporter(secService, getIdentityProvider());
    CertOcspResp entryInRegistry;
    try {
      // The key is split into serial number and issuer ID; a malformed key is a client error.
      entryInRegistry = parseRestKey(certIdKey);
    } catch(SecSignerException ex) {
      throw new RestException("Could not split the specified certificate ID into serial number and issuer ID to generate a timestamp: " + ex.getMessage(), 400);
    }
    List<CertOcspResp> matchingRows;
    try {
      matchingRows = importer.findByExample(entryInRegistry, dbConn);
    } catch(Exception ex) {
      Logger.logException(ex);
      throw new RestException("The entry '" + certIdKey + "' in the table CertOcspResp cannot be retrieved to create a timestamp: " + ex.getMessage(), 500, ex);
    }
    int rowCount = matchingRows.size();
    // The key must identify exactly one registry row; zero or several rows are treated as a server
    // error (500).
    if (1 != rowCount) {
      throw new RestException("The query for the entry '" + certIdKey + "' in the table CertOcspResp to create a timestamp has found " + rowCount + " rows instead of one.", 500);
    }
    
    final CertOcspResp certOcspResp = matchingRows.get(0);
    final byte[] objectToTimestamp;
    // Matching is case-insensitive, e.g. 'ocspresp' selects the OCSP response; isCert records the
    // choice and is stored with the timestamp.
    if ("OcspResp".equalsIgnoreCase(objToTimestamp)) {
      objectToTimestamp = certOcspResp.getOcspResp();
      isCert = false;
    } else if ("Certificate".equalsIgnoreCase(objToTimestamp)) {
      objectToTimestamp = certOcspResp.getCertificate();
      isCert = true;
    } else {
      throw new RestException("The object to timestamp must either be 'OcspResp' or 'Certificate', not '" + objToTimestamp + "'.", 400);
    }
    // A row may lack the chosen object; that is reported as 400.
    if (null == objectToTimestamp) {
      throw new RestException("The object to timestamp (" + objToTimestamp + ") is null in the entry '" + certIdKey + "' in the table CertOcspResp.", 400);
    }
    
    
    HashAlgorithm digestAlgorithm;
    try {
      // An unknown name becomes 400 and the cause is not passed on.
      digestAlgorithm = DigestFactory.forName(hashAlgName);
    } catch(Exception ex) {
      throw new RestException("Unknown hash algorithm \"" + hashAlgName + "\" for the timestamp to generate specified.", 400);
    }
    
    TimestampResult timestampResult;
    try {
      // softKeyByte and softKeyPwd are passed through unchanged; softKeyByte is null when no
      // PKCS#12 file was uploaded.
      timestampResult = TimestampSigner.signTimestamp(objectToTimestamp, digestAlgorithm, softKeyByte, softKeyPwd, dbConn);
    } catch(Exception ex) {
      Logger.logException(ex);
      throw new RestException("Could not generate a timestamp: " + ex.getMessage(), 400);
    }
    
    // if was successful we will now write this content into the database
    importer.storeTimestamp(timestampResult.getTimestampToken(), timestampResult.getSignatureAlgorithm(), timestampResult.getDigestAlgorithm(), digestAlgorithm.getOid(), timestampResult.getSignerCertificate(), certOcspResp.getOcspCertIdIssuerId(), certOcspResp.getCertSerialNumber(), isCert, dbConn);
  }
  
  @Override protected Set<Integer> allowedMethods() {
    return methodsPostPut;
  }
  
  @Override public StringBuilder createHtml() {
    // This resource renders no HTML; an empty builder is returned.
    return new StringBuilder();
  }
}
