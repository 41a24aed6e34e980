package welroren.secappserver.pki;

import java.net.Socket;
import java.sql.Connection;
import java.util.List;

import welroren.secpki.bo.ImportCont;
import welroren.secpki.bo.ImportMedium;
import welroren.secsignersigg.AbstractRequestHandler;
import welroren.secsignersigg.ImportContDao;
import welroren.secsignersigg.ImportContListRequest;
import welroren.secsignersigg.ImportContResponse;
import welroren.secsignersigg.ImportMediumDao;
import welroren.secsignersigg.ImportMediumListRequest;
import welroren.secsignersigg.ImportMediumResponse;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.SecAppServerThread;

/**
 * Executes the signature import requests of the SecPKI API: the session calls the method that the
 * request names ("welroren.secappserver.pki.SigImportSecAppServer.reqGetImportMediumList") after
 * the requester was authenticated and allowed to run it. A failure thrown here is sent back as the
 * request's error response by the session.
 */
public class SigImportSecAppServer extends AbstractRequestHandler
{
  public SigImportSecAppServer ( RequestContext configuration , SecAppServerThread session , final Socket client )
  {  super ( configuration , session , client );  }

  /**
   * Lists the imported media of the requester's organisation whose verification started in the
   * given dates and whose ID lies in the given bounds (the medium ID and the status); a bound that
   * is not given does not limit the list.
   */
  public void reqGetImportMediumList () throws Exception
  {
    Connection con = getConnection();
    ImportMediumListRequest request = (ImportMediumListRequest) getRequest();
    ImportMedium filter = new ImportMedium();
    // Only media of the session's organisation are read, so rows of other organisations never
    // reach the filter below.
    filter.setOrgId(session.getSessionOrgId());
    List<ImportMedium> mediums = new ImportMediumDao(context, session).findByExample(filter, con);
    // Both dates are inclusive because before and after leave out equal instants. A medium without
    // a verification start is dropped as soon as either date is given.
    mediums.removeIf(medium -> (null != request.getMediumId() && medium.getId().longValue() < request.getMediumId().longValue())
        || (null != request.getStatus() && medium.getId().longValue() > request.getStatus().longValue())
        || (null != request.getFromDate() && (null == medium.getVerifyStart() || medium.getVerifyStart().before(request.getFromDate())))
        || (null != request.getToDate() && (null == medium.getVerifyStart() || medium.getVerifyStart().after(request.getToDate()))));
    ImportMediumResponse response = new ImportMediumResponse(0, "OK");
    response.setImportMediums(mediums);
    sendResponse(response, con);
  }

  /**
   * Lists the verified contents of an imported medium.
   */
  public void reqGetImportContList () throws Exception
  {
    Connection con = getConnection();
    // A request without an import ID throws a NullPointerException here, before any query runs.
    final long importId = ((ImportContListRequest) getRequest()).getImportId().longValue();
    ImportMedium owned = new ImportMedium();
    owned.setOrgId(session.getSessionOrgId());
    // The medium must belong to the session's organisation. Another organisation's medium gets the
    // same "not found" error as an unknown ID, so its contents are never listed.
    if (new ImportMediumDao(context, session).findByExample(owned, con).stream()
        .noneMatch(medium -> null != medium.getId() && medium.getId().longValue() == importId))
      throw new Exception("Import medium not found");
    ImportCont filter = new ImportCont();
    filter.setImportMediumId(importId);
    ImportContResponse response = new ImportContResponse(0, "OK");
    response.setImportConts(new ImportContDao(context, session).findByExample(filter, con));
    sendResponse(response, con);
  }
}
