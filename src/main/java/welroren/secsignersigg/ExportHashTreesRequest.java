/*
 * Carries a tree id and a date range and names the long-term archive operation that exports hash
 * trees. A failure is returned as a RetryCountResponse holding the code and message.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ExportHashTreesRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100010L;

    private String treeId;

    /**
     * Both range dates keep the caller's mutable Date objects and stay null unless set. This class
     * declares only setters for them.
     */
    private Date fromDate;

    private Date toDate;

    public void setTreeId(String aTreeId)
    {
        treeId = aTreeId;
    }

    public void setFromDate(Date aFromDate)
    {
        fromDate = aFromDate;
    }

    public void setToDate(Date aToDate)
    {
        toDate = aToDate;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqExportHashTrees";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new RetryCountResponse(aErrorCode, aErrorMessage);
    }

}
