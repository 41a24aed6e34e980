package welroren.secappserver.pki;

import java.net.Socket;
import java.sql.Connection;

import welroren.secsignersigg.AbstractRequestHandler;
import welroren.secsignersigg.CrlImporter;
import welroren.secsignersigg.DeleteTrustedCaCertsRequest;
import welroren.secsignersigg.DownloadCrlsRequest;
import welroren.secsignersigg.InsertScheduleForCrlRequest;
import welroren.secsignersigg.ReadScheduleForCRLRequest;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.SecAppServerThread;
import welroren.secsignersigg.TrustedCAManager;
import welroren.secsignersigg.TrustedCaCertService;

/**
 * Executes the trust center requests of the SecPKI API: the session calls the method that the
 * request names ("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadScheduleForCRL")
 * after the requester was authenticated and allowed to run it. A failure thrown here is sent back
 * as the request's error response by the session.
 */
public class PKITrustcenterSecAppServer extends AbstractRequestHandler
{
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
    sendResponse(new CrlImporter(context, session).downloadCrls((DownloadCrlsRequest) getRequest(), session.getSessionOrgId2(), con), con);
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
}
