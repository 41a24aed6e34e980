/*
 * Signs an uploaded trusted list with a PKCS#12 soft key and lets the user download the result.
 * POST checks permission and inputs, then runs three steps in order. It registers a signature
 * process holding the file, the soft key and its password. It finishes that process by signing the
 * documents and storing the signatures. It then reads the process status into the result map. GET
 * looks up the process named by the first path segment and puts either the signed content or the
 * original file into the result for download. createHtml chooses the signed-download page or the
 * sign form from the result map, and DELETE is rejected.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.SecSignID;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;
import welroren.user.bo.IdProfile;

/**
 * Unterklasse für Signaturerstellung einer Trusted List.
 */
public class TrustedListSignHandler extends RemoteSignatureService {
  
  @Override protected Set<Integer> allowedMethods() {
    // Limits the accepted HTTP methods to the inherited GET/POST/PUT set.
    return methodsGetPostPut;
  }
  
  @Override
  protected void doGet(RequestContext secService, Connection dbConn) throws RestException {
    // Berechtigung prüfen
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile", secService, dbConn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to sign a trusted list.", 403);
    }
    // GET and POST both require the same create-signature permission before doing anything else.
    HttpRequest req = getRequest();
    
    //-- Requested Download
    if (hasParameter("download-sig") || req.getStringParameter("download") != null) {
      // Any failure while loading the process or document is only logged, so the response carries
      // no download and no error.
      try {
        SignatureProcessBase sigProc = getSignatureProcess(session, getPathParam(0));
        SignatureDocument doc = sigProc.getDocument(0);
        DocumentContent file;
        // The download-sig parameter selects the signed content and its name; otherwise the
        // original file bytes and file name are returned.
        if (req.getStringParameter("download-sig") != null) {
          file = new DocumentContent(doc.getContentBytes(), doc.getContentName());
        } else {
          file = new DocumentContent(doc.getFileBytes(), doc.getFileName());
        }
        result.put("download", file);
      } catch(Exception e) {
        Logger.logException(e);
        Logger.logError(e.getMessage());
      }
    }
   
  }

  @Override
  protected void doPost(RequestContext secService, Connection dbConn) throws RestException {
    // Berechtigung prüfen
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile", secService, dbConn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to sign a trusted list.", 403);
    }
    
    HttpRequest req = getRequest();
    DocumentContent file = req.getFile("sig_file");
    // A missing or empty sig_file is answered with status 405 and a localized message.
    if (file != null && file.getLength() >= 1L) {
      DocumentContent softKeyFile = req.getFile("softkeypkcs12");
      byte[] softKeyByte;
      if (null == softKeyFile) {
        throw new RestException("No software key in PKCS#12 format uploaed.", 400);
      }
      softKeyByte = softKeyFile.getContent();
      
      // An empty password is rejected like a missing one, so a soft key is never stored without a
      // password.
      String softKeyPwd = req.getStringParameter("pwd");
      if (null == softKeyPwd || softKeyPwd.isEmpty()) {
        throw new RestException("No password/PIN for the uploaded softkey specified.", 400);
      }
      
      try {
        // Each step runs only if the previous map has no error entry, and each step's map replaces
        // result, so the last map reached is returned. If an exception is thrown, its message is
        // added under error to the current result, which makes createHtml show the sign form
        // again.
        result = startSignatureProcess(CollectionUtils.listOf(file), softKeyByte, softKeyPwd, secService, dbConn);
        if (result.get("error") == null) {
          String sigProcId = (String)result.get("sigprocessid");
          result = finishSignatureProcess(sigProcId, secService, dbConn);
          if (result.get("error") == null) {
            result = getSignatureStatus(sigProcId, secService, dbConn);
          }
        }
      } catch(Exception e) {
        Logger.logException(e);
        result.put("error", e.getMessage());
      }
      
    } else {
      throw new RestException(CertificateMessages.getMessageForLanguage(getLanguageId(), 56900001), 405);
    }
    
  }
  
  @Override
  protected void doDelete(RequestContext secService, Connection dbConn) throws RestException {
    throw methodNotAllowed();
    
  }
  
  /**
   * Legt für die hochgeladenen Dateien einen Signaturprozess mit dem Softkey und dessen Passwort an.
   * 
   * @param files die zu signierenden Dateien
   * @param softKeyByte der Softkey im PKCS#12-Format
   * @param softKeyPwd das Passwort des Softkeys
   * @return Map mit der ID des Signaturprozesses und dem Signaturstatus oder einer Fehlermeldung
   * @throws RestException
   */
  private final Map<String, Object> startSignatureProcess(List<DocumentContent> files, byte[] softKeyByte, String softKeyPwd, RequestContext secService, Connection dbConn) throws RestException {
    // An empty file list is rejected with status 400 before any process is created.
    if (CollectionUtils.isEmpty(files)) {
      throw new RestException(CertificateMessages.getMessageForLanguage(getLanguageId(), 56900001), 400);
    }
    Logger.logInfo("Create signature creation process for: " + files);
    
    // build the document list for the signature process
    List<SignatureDocument> sigFileList = new ArrayList<>(files.size());
    for (DocumentContent file : files) {
      SignatureDocument sigFile = new SignatureDocument();
      // Only the file name part of the uploaded name is kept for the document.
      sigFile.setFileName(EnvPathUtils.getFileName(file.getName()));
      sigFile.setContentBytes(file.getContent());
      sigFileList.add(sigFile);
    }
    
    SignatureProcessBase sigProc = new SignatureProcessBase(getSessionOrgId());
    // The signer ID is set only when a permission checker exists.
    if (permissionChecker != null) {
      sigProc.setSignerId(permissionChecker.getCurrentUser().getId());
    }
    sigProc.setDocuments(sigFileList);
    // The soft key is kept in the process data field and the password in its content-type field;
    // finishSignatureProcess reads both back from there.
    sigProc.setData(softKeyByte);
    sigProc.setContentType(softKeyPwd);
    String sigProcId = null;
    Map<String,Object> returnMap = new HashMap<>();
    try {
      // The process is registered with the mobile auth service, and the returned ID is the key
      // later steps and download URLs use.
      sigProcId = getMobileAuthService().registerProcess(sigProc, getSessionOrgId());
      returnMap.put("sigprocessid", sigProcId);
      returnMap.put("signaturestate", "NONE");
    } catch(NullPointerException npe) {
      Logger.logException(npe);
      returnMap.put("error", "A NullPointerException occured: secService=" + secService + ", signatureProcessId=" + sigProcId);
    } catch(Exception e) {
      Logger.logException(e);
      returnMap.put("error", e.getMessage());
    }
    return returnMap;
  }
  
  /**
   * Ermittelt zu dem vorhandenen Signaturauftrag alle signaturrelevanten Daten, legt diese in eine
   * ReqSign-Agenda, lässt die Dokumente signieren und speichert die erzeugten Signaturen.
   * 
   * @param signatureProcessId die ID des Signaturprozesses
   * @return Map mit dem Signaturstatus oder einer Fehlermeldung
   * @throws RestException
   */
  private final Map<String, Object> finishSignatureProcess(String signatureProcessId, RequestContext secService, Connection dbConn) throws RestException, SQLException, ServiceException, SecResultException {
    Logger.logInfo("Finish signature creation process for signature process id " + signatureProcessId);
    // The process is looked up in the session with the ID returned by startSignatureProcess.
    SignatureProcessBase sigProc = getSignatureProcess(session, signatureProcessId);
    if (sigProc == null) {
      throw new RestException("Did not find a signature process for id '" + signatureProcessId + "'.", 404);
    }
    SecSignatureService sigService = new SecSignatureService(secService, getIdentityProvider());
    // The current user's SecSignID supplies the ID profile for the annotation and, without a soft
    // key, the signing user ID.
    SecSignID secSignID = findSecSignIdByUserId(permissionChecker.getCurrentUser().getId(), secService, dbConn);
    
    
    Map<String,Object> returnMap = new HashMap<>();
    returnMap.put("sigprocessid", signatureProcessId);
    // The workflow entries mark the signature as not part of a multi-step workflow.
    returnMap.put("lastworkflowstep", Boolean.FALSE);
    returnMap.put("workflowcreator", null);
    
    byte[] softKeyByte = sigProc.getData();
    String softKeyPwd = sigProc.getContentType();
    // A soft key without a password is rejected with 400. After POST's checks this can only happen
    // if the stored process lost its password.
    if (null != softKeyByte && null == softKeyPwd) {
      throw new RestException("If a soft key has been uploaded to sign this request with then a decryption password for the softkey must be given in the request too.", 400);
    }
    
    // build document signatures
    IdProfile idProfile = getIdProfile(secSignID, secService);
    // The visible PDF annotation is built from the request parameters merged with two configured
    // text annotations and the signer's ID profile. The same single annotation is used for every
    // PDF document.
    PDFAnnotationDataItem dataItem = annotationFromParams(getParams());
    SigAnnotation textDataItem1 = getSigAnnotation(2, secService, dbConn);
    SigAnnotation textDataItem2 = getSigAnnotation(6, secService, dbConn);
    PDFAnnotationDataItem mergedAnnotation = mergeAnnotationItem(dataItem, textDataItem1, textDataItem2, idProfile, false, getParams(), null, secService, dbConn);
    PDFAnnotationDataItem[] pdfAnnotations = { mergedAnnotation };
    List<DocumentSig> docSigs = new LinkedList<>();
    for (SignatureDocument sigFile : sigProc.getDocuments()) {
      byte[] docData = getDocumentBytes(sigFile, secService, dbConn);
      // document type: 0 = other, 3 = PDF, 4 = XML
      int docType = 0;
      // Detection works on the document bytes, not the file name. Only PDF documents get the
      // annotation attached.
      if (StringUtil.isPdf(docData)) {
        docType = 3;
        sigFile.setAnnotations(pdfAnnotations);
      } else if (StringUtil.isXml(docData, null)) {
        docType = 4;
      }
      
      // The reference number is the document ID, else the org ID, else the current time in
      // milliseconds. That time is written back into the org ID so later runs reuse the same
      // number.
      Long refNo = sigFile.getDocumentId();
      if (refNo == null) {
        refNo = sigFile.getOrgId();
      }
      if (refNo == null) {
        refNo = System.currentTimeMillis();
        sigFile.setOrgId(refNo);
      }
      docSigs.add(createDocumentSig(docData, sigFile.getFileName(), docType, refNo, pdfAnnotations,
          sigFile.getFields(),
          sigFile.isEnabled(), secService));
    }
    try {
      ReqSign reqSign = new ReqSign();
      // The signer waits up to 10 seconds for card and PIN.
      reqSign.setWaitForCardAndPin(true);
      reqSign.setWaitForCardAndPinTimeoutSeconds(10);
      // A soft key takes priority; only without one is the request tied to the user's SecSignID
      // user ID.
      if (null != softKeyByte) {
        reqSign.setEncryptedSoftkey(softKeyByte);
        reqSign.setSoftkeyPassword(softKeyPwd);
      } else {
        reqSign.setUserId(secSignID.getUserIdId().intValue());
      }
      reqSign.setDocumentSig(docSigs.toArray(new DocumentSig[0]));
      
      SignatureResponse sigResp = sigService.signDocuments(reqSign, getSessionOrgId(), dbConn);
      Logger.logInfo("Signature creation result: SecPKIStatus=" + sigResp.getStatusCode());
      // Any status code other than 0 is reported with the service's status message, and nothing is
      // stored.
      if (sigResp.getStatusCode() != 0) {
        returnMap.put("error", sigResp.getStatusMsg());
        return returnMap;
      }
      // The returned signatures are written into the process's documents, which getSignatureStatus
      // and the GET download later read.
      addSignatures(sigProc, sigResp.getSignatures(), secService, dbConn);
    } catch(Exception e) {
      Logger.logExceptionWithMessage(e, "Could not finish signature process: " + e.getMessage());
      // The returned map keeps its sigprocessid but gains an error and no signaturestate, so
      // createHtml shows the sign form.
      returnMap.put("error", "Could not finish signature process: " + e.getMessage());
      return returnMap;
    }
    returnMap.put("signaturestate", "SIGNED");
    return returnMap;
  }
  
  
  /**
   * Builds the status map for one document of the process, chosen by getDownloadIndex. An unknown
   * process ID is reported as an error entry, not thrown.
   */
  protected Map<String, Object> getSignatureStatus(String sigProcId, RequestContext secService, Connection dbConn) throws RestException {
    SignatureProcessBase sigProc = getSignatureProcess(session, sigProcId);
    Map<String, Object> settings = new HashMap<>();
    if (sigProc == null) {
      settings.put("error", "Did not find a signature process for id '" + sigProcId + "'.");
      return settings;
    }
    SignatureDocument sigDoc = sigProc.getDocument(getDownloadIndex().intValue());
    byte[] fileBytes = getDocumentBytes(sigDoc, secService, dbConn);
    settings.put("docfilename", sigDoc.getFileName());
    settings.put("docfilesize", fileBytes.length);
    settings.put("sigfilename", sigDoc.getContentName());
    // Without signature bytes the signature size is reported as 0, and the state below becomes
    // NONE.
    settings.put("sigfilesize", sigDoc.getContentBytes() != null ? sigDoc.getContentBytes().length : 0);
    settings.put("signatureonpage", 0);
    settings.put("sigprocessid", sigProcId);
    settings.put("numberofdocs", sigProc.getDocumentCount());
    settings.put("sigworkflowid", null);
    if (sigDoc.getContentBytes() != null) {
      settings.put("signaturestate", "SIGNED");
    } else {
      settings.put("signaturestate", "NONE");
    }
    
    return settings;
  }

  /**
   * Reads the document index from download-sig first, then download-report, then download. A
   * missing value, or one Integer.decode rejects, falls back to 0.
   */
  protected Integer getDownloadIndex() {
    String downloadIndex;
    if (hasParameter("download-sig")) {
      downloadIndex = getFirstParamValue("download-sig");
    } else if (hasParameter("download-report")) {
      downloadIndex = getFirstParamValue("download-report");
    } else {
      downloadIndex = getFirstParamValue("download");
    }
    Integer index = null;
    if (downloadIndex != null) {
      try {
        // Integer.decode accepts hex and octal forms: "0x2" gives 2, and "010" gives 8 because a
        // leading zero means octal.
        index = Integer.decode(downloadIndex);
      } catch(Exception e) {
        // not a number, falls back to index 0
      }
    }
    if (index == null) {
      index = 0;
    }
    return index;
  }
  
  
  @Override
  public StringBuilder createHtml() {
    StringBuilder output;

    // The placeholders start from the result map's values, and the signed page adds its URLs on
    // top.
    Map<String, String> placeholder = toReplaceValues(result);
    // A process ID with no error means signing completed, so the download page is shown; otherwise
    // the sign form is shown again.
    if (result.get("sigprocessid") != null && result.get("error") == null) { // show signed page
      output = getPatternText("pattern/pattern_trustedlist_signed_download.html");
      // With resource path /res and process ID abc, the item URL is /res/abc, the signature URL
      // /res/abc?download-sig and the document URL /res/abc?download.
      String restpath = getResourcePath() + "/" + result.get("sigprocessid");
      placeholder.put("%itemresturl%", restpath);
      placeholder.put("%sigdownloadurl%", restpath + "?download-sig");
      placeholder.put("%docdownloadurl%", getResourcePath() + "/" + result.get("sigprocessid") + "?download");
    } else { // show sign form
      output = getPatternText("pattern/pattern_trustedlist_sign.html");
      
    }
    // Replacement is done with escaping, so values from the result map are escaped before being
    // inserted into the HTML.
    StringUtil.replaceKeysEscaped(output, placeholder);
    return output;
  }
  
}
