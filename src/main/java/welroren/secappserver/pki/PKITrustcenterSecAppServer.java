package welroren.secappserver.pki;

import java.net.Socket;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.RevokedCert;
import welroren.secpki.bo.RevokedCertificat;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;
import welroren.secsignersigg.AbstractRequestHandler;
import welroren.secsignersigg.ArchiveResponse;
import welroren.secsignersigg.CertStackDownldDao;
import welroren.secsignersigg.ConfirmResponse;
import welroren.secsignersigg.CrlHistoryDao;
import welroren.secsignersigg.CrlHistoryListResponse;
import welroren.secsignersigg.CrlHistoryResponse;
import welroren.secsignersigg.CrlImporter;
import welroren.secsignersigg.DatesResponse;
import welroren.secsignersigg.DeleteTrustedCaCertsRequest;
import welroren.secsignersigg.DownloadCrlsRequest;
import welroren.secsignersigg.ImportCertBatchRequest;
import welroren.secsignersigg.InsertCrlRequest;
import welroren.secsignersigg.InsertScheduleForCrlRequest;
import welroren.secsignersigg.InsertTrustedCaAccessRequest;
import welroren.secsignersigg.InsertTrustedCaCertsRequest;
import welroren.secsignersigg.IntegerArrayResponse;
import welroren.secsignersigg.OrgCACheckConfManager;
import welroren.secsignersigg.OrgCaCheckConfRequest;
import welroren.secsignersigg.ReadCrlHistoryListRequest;
import welroren.secsignersigg.ReadCrlRequest;
import welroren.secsignersigg.ReadLastCRLDownloadListRequest;
import welroren.secsignersigg.ReadLastCRLHistoryRequest;
import welroren.secsignersigg.ReadScheduleForCRLRequest;
import welroren.secsignersigg.ReadTrustedCACertsRequest;
import welroren.secsignersigg.RemoveKnownCaCertsRequest;
import welroren.secsignersigg.ReplaceTrustedCasRequest;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.RevokedCertificatesResponse;
import welroren.secsignersigg.ScheduleDao;
import welroren.secsignersigg.SecAppServerThread;
import welroren.secsignersigg.StartCRLDownloadsRequest;
import welroren.secsignersigg.StartSchedulerRequest;
import welroren.secsignersigg.StatusCodeResponse;
import welroren.secsignersigg.StringResponse;
import welroren.secsignersigg.TrustedCAAccessDao;
import welroren.secsignersigg.TrustedCAManager;
import welroren.secsignersigg.TrustedCaAccessListResponse;
import welroren.secsignersigg.TrustedCaCertService;
import welroren.secsignersigg.TrustedCaCertsListResponse;
import welroren.secsignersigg.TrustedCaListResponse;
import welroren.secsignersigg.TrustedCaUrlDao;
import welroren.secsignersigg.UpdateTrustedCARequest;
import welroren.secsignersigg.UploadResponse;

/**
 * Executes the trust center requests of the SecPKI API: the session calls the method that the
 * request names ("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadScheduleForCRL")
 * after the requester was authenticated and allowed to run it. A failure thrown here is sent back
 * as the request's error response by the session.
 */
public class PKITrustcenterSecAppServer extends AbstractRequestHandler
{
  /**
   * The session creates one handler per request with its configuration, session and client socket.
   */
  public PKITrustcenterSecAppServer ( RequestContext configuration , SecAppServerThread session , final Socket client )
  {  super ( configuration , session , client );  }

  /**
   * Deletes certificates of a trusted CA.
   */
  public void reqDeleteTrustedCACerts () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new TrustedCaCertService(context, session).deleteCaCert((DeleteTrustedCaCertsRequest) getRequest(), con), con);
  }

  /**
   * Downloads the CRLs of the requester's organisation.
   */
  public void reqDownloadCRLs () throws Exception
  {
    Connection con = getConnection();
    // The organisation ID limits the download to the requester's CRLs.
    sendResponse(new CrlImporter(context, session).downloadCrls((DownloadCrlsRequest) getRequest(), session.getSessionOrgId(), con), con);
  }

  /**
   * Stores the schedule of a CRL download.
   */
  public void reqInsertScheduleForCRL () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new TrustedCAManager(context, session).saveCrlSchedule((InsertScheduleForCrlRequest) getRequest(), con), con);
  }

  /**
   * Reads the schedule of a CRL download.
   */
  public void reqReadScheduleForCRL () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new TrustedCAManager(context, session).getCrlSchedule((ReadScheduleForCRLRequest) getRequest(), con), con);
  }

  /**
   * Imports a signed batch of trusted CAs and their certificates.
   */
  public void reqImportCertBatch () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new TrustedCAManager(context, session).importCertBatch((ImportCertBatchRequest) getRequest(), session.getSessionOrgId(), false, con), con);
  }

  /**
   * Removes and grants the organisations' access to the requester's trusted CAs.
   */
  public void reqInsertTrustedCAAccess () throws Exception
  {
    Connection con = getConnection();
    // The organisation ID marks whose trusted CAs the access changes apply to.
    sendResponse(new TrustedCAAccessDao(context, session).processAccessRequest((InsertTrustedCaAccessRequest) getRequest(), session.getSessionOrgId(), con), con);
  }

  /**
   * Reads the trusted CA accesses of the requester's organisation.
   */
  public void reqReadTrustedCAMandantAccess () throws Exception
  {
    Connection con = getConnection();
    TrustedCAAccess filter = new TrustedCAAccess();
    filter.setTrustedCAId(session.getSessionOrgId());
    // Status 0 with "OK" is the success answer in every method here. Failures are thrown and sent
    // back by the session instead.
    TrustedCaAccessListResponse response = new TrustedCaAccessListResponse(0, "OK");
    response.setCaAccesses(new TrustedCAAccessDao(context, session).findByExample(filter, con));
    sendResponse(response, con);
  }

  /**
   * Stores the certificates of a trusted CA.
   */
  public void reqInsertTrustedCACerts () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new TrustedCaCertService(context, session).insertCaCerts((InsertTrustedCaCertsRequest) getRequest(), session.getSessionOrgId(), con), con);
  }

  /**
   * Splits the given CA certificates into those that are new and those that are known already.
   */
  public void reqRemoveKnownCACertsFromList () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new TrustedCaCertService(context, session).importCaCerts((RemoveKnownCaCertsRequest) getRequest(), false, con), con);
  }

  /**
   * Replaces the trusted CAs by those of the request.
   */
  public void reqReplaceTrustedCAs () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new TrustedCAManager(context, session).synchronizeTrustedCAs((ReplaceTrustedCasRequest) getRequest(), false, session.getSessionOrgId(), con), con);
  }

  /**
   * Changes a trusted CA with its CRL URLs; the sort order carries the differing check type.
   */
  public void reqUpdateTrustedCA () throws Exception
  {
    Connection con = getConnection();
    UpdateTrustedCARequest request = (UpdateTrustedCARequest) getRequest();
    // The request's sort order is passed on as the check type.
    new TrustedCAManager(context, session).updateTrustedCA(request.getTrustedCA(), request.getTrustedCAURLs(), true, request.getSortOrder(), session.getSessionOrgId(), con);
    // The answer is always OK; a failed update throws before this line.
    sendResponse(new ArchiveResponse(0, "OK"), con);
  }

  /**
   * Lists the trusted CAs with their CRL URLs.
   */
  public void reqReadTrustedCAList () throws Exception
  {
    Connection con = getConnection();
    TrustedCaListResponse response = new TrustedCaListResponse(0, "OK");
    response.setTrustedCas(new TrustedCAManager(context, session).listTrustedCAs(false, con));
    sendResponse(response, con);
  }

  /**
   * Lists the certificates of a trusted CA.
   */
  public void reqReadTrustedCACerts () throws Exception
  {
    Connection con = getConnection();
    TrustedCACerts filter = new TrustedCACerts();
    // A missing trust center ID throws NullPointerException on unboxing, which the session returns
    // as the error response.
    filter.setTrustedCAId(((ReadTrustedCACertsRequest) getRequest()).getTrustCenterId().longValue());
    TrustedCaCertsListResponse response = new TrustedCaCertsListResponse(0, "OK");
    response.setCaCerts(new TrustedCaCertService(context, session).findByExample(filter, con));
    sendResponse(response, con);
  }

  /**
   * Lists the CRLs imported from the CRL URLs of a trusted CA.
   */
  public void reqReadCRLHistoryList () throws Exception
  {
    Connection con = getConnection();
    TrustedCAURL urlFilter = new TrustedCAURL();
    urlFilter.setTrustedCAId(((ReadCrlHistoryListRequest) getRequest()).getTrustCenterId().longValue());
    CrlHistoryDao historyDao = new CrlHistoryDao(context, session);
    List<CRLHistory> history = new ArrayList<CRLHistory>();
    // One history query runs per CRL URL, and results stay grouped by URL. A CA without URLs gives
    // an empty list.
    for (TrustedCAURL url : new TrustedCaUrlDao(context, session).findByExample(urlFilter, con)) {
      CRLHistory filter = new CRLHistory();
      filter.setTrustedCaUrlId(url.getId());
      history.addAll(historyDao.findByExample(filter, con));
    }
    CrlHistoryListResponse response = new CrlHistoryListResponse(0, "OK");
    response.setCrlHistory(history);
    sendResponse(response, con);
  }

  /**
   * Reads the latest CRL of a trusted CA.
   */
  public void reqReadLastCRLHistory () throws Exception
  {
    Connection con = getConnection();
    CrlHistoryResponse response = new CrlHistoryResponse(0, "OK");
    response.setLatestCrl(new CrlHistoryDao(context, session).findLatestCrl(((ReadLastCRLHistoryRequest) getRequest()).getTrustCenterId().longValue(), con));
    sendResponse(response, con);
  }

  /**
   * Reads the import dates of the latest CRLs of the given trusted CAs, null where none was imported.
   */
  public void reqReadLastCRLDownloadList () throws Exception
  {
    Connection con = getConnection();
    Long[] ids = ((ReadLastCRLDownloadListRequest) getRequest()).getIds();
    CrlHistoryDao historyDao = new CrlHistoryDao(context, session);
    // The dates are aligned by index with the requested IDs. A null ID throws on unboxing.
    Date[] dates = new Date[ids.length];
    for (int i = 0; i < ids.length; i++) {
      CRLHistory latest = historyDao.findLatestCrl(ids[i].longValue(), con);
      dates[i] = null == latest ? null : latest.getImportDate();
    }
    DatesResponse response = new DatesResponse(0, "OK");
    response.setDates(dates);
    sendResponse(response, con);
  }

  /**
   * Imports a CRL file; the CRL URL and the signing CA are found from the CRL itself.
   */
  public void reqInsertCRL () throws Exception
  {
    Connection con = getConnection();
    // The null arguments leave the CRL URL and the signing CA to be found from the CRL itself.
    new CrlImporter(context, session).importCrl(((InsertCrlRequest) getRequest()).getCrlData(), null, false, null, session.getSessionOrgId(), con);
    sendResponse(new ConfirmResponse(0, "OK"), con);
  }

  /**
   * Lists the certificates revoked by an imported CRL.
   */
  public void reqReadCRL () throws Exception
  {
    Connection con = getConnection();
    RevokedCert filter = new RevokedCert();
    filter.setCrlHistoryId(((ReadCrlRequest) getRequest()).getCrlId().longValue());
    List<RevokedCertificat> revoked = new ArrayList<RevokedCertificat>();
    // Only the serial number, revocation date and CA certificate ID are copied into each answer
    // entry.
    for (RevokedCert entry : new CrlImporter(context, session).findByExample(filter, con)) {
      RevokedCertificat certificate = new RevokedCertificat();
      certificate.setSerialNumber(entry.getSerialNumber());
      certificate.setRevocationDate(entry.getRevocationDate());
      certificate.setTrustedCaCertId(entry.getTrustedCaCertId());
      revoked.add(certificate);
    }
    RevokedCertificatesResponse response = new RevokedCertificatesResponse(0, "OK");
    response.setRevokedCertificates(revoked);
    sendResponse(response, con);
  }

  /**
   * Reads the certificate check type that the requester's organisation set for a trusted CA, null
   * where it set none.
   */
  public void reqGetOrgCaCheckConf () throws Exception
  {
    Connection con = getConnection();
    OrgCACheckConf filter = new OrgCACheckConf();
    // The checkConfId field carries the trusted CA ID. The organisation filter keeps other
    // organisations' settings out.
    filter.setTrustedCaId(((OrgCaCheckConfRequest) getRequest()).getCheckConfId().longValue());
    filter.setOrgId(session.getSessionOrgId());
    List<OrgCACheckConf> confs = new OrgCACheckConfManager(context, session).findByExample(filter, con);
    StatusCodeResponse response = new StatusCodeResponse(0, "OK");
    // Only the first match is used, and null is answered where none exists.
    response.setCaCheckConf(confs.isEmpty() ? null : Integer.valueOf(confs.get(0).getCertStatChkTypeId().intValue()));
    sendResponse(response, con);
  }

  /**
   * Reads the name of the certificate batch that was imported last.
   */
  public void reqLastImportedCertBatch () throws Exception
  {
    Connection con = getConnection();
    StringResponse response = new StringResponse(0, "OK");
    response.setValue(new CertStackDownldDao(context, session).loadCertStack(con).getCertStackName());
    sendResponse(response, con);
  }

  /**
   * Starts the CRL download schedules of the given trusted CAs and downloads the CRLs of those
   * whose flag is set at once; the answer carries the first failed download.
   */
  public void reqStartCRLDownloads () throws Exception
  {
    Connection con = getConnection();
    StartCRLDownloadsRequest request = (StartCRLDownloadsRequest) getRequest();
    SecPKIResponse response = new UploadResponse(0, "OK");
    // IDs and flags are paired by index, so the flags array must be at least as long as the IDs
    // array.
    for (int i = 0; i < request.getIds().length; i++) {
      Long scheduleId = new TrustedCAManager(context, session).findById(request.getIds()[i].intValue(), con).getScheduleId();
      // A CA without a schedule is only downloaded, not scheduled.
      if (null != scheduleId) {
        StartSchedulerRequest start = new StartSchedulerRequest();
        start.setSchedulerId(scheduleId.intValue());
        new ScheduleDao(context, session).startSchedule(start, con);
      }
      // Boolean.TRUE.equals treats a null flag as false.
      if (Boolean.TRUE.equals(request.getFlags()[i])) {
        DownloadCrlsRequest download = new DownloadCrlsRequest();
        download.setCaId(request.getIds()[i]);
        SecPKIResponse result = new CrlImporter(context, session).downloadCrls(download, session.getSessionOrgId(), con);
        // Only the first failure is kept. Later downloads still run, and the answer stays OK when
        // every download succeeds.
        if (0 != result.getStatusCode() && 0 == response.getStatusCode())
          response = new UploadResponse(result.getStatusCode(), result.getStatusMsg());
      }
    }
    sendResponse(response, con);
  }

  /**
   * Answers the lowest and the highest ID of the customer CAs that the licence holds, which a
   * certificate batch does not change; none without such CAs.
   */
  public void getCustomerTrustedCAIdBounds () throws Exception
  {
    Connection con = getConnection();
    IntegerArrayResponse response = new IntegerArrayResponse(0, "OK");
    // The bounds come from the licence, not from the database, so importing a certificate batch
    // leaves them unchanged.
    response.setCounts(context.getLicence().getCustomerCaIdBounds());
    sendResponse(response, con);
  }
}
