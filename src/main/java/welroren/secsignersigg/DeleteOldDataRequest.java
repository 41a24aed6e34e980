/*
 * Carries a cutoff date and names the long-term archive operation that deletes old data. A failure
 * is returned as a CountResponse holding the code and message.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteOldDataRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100006L;

    private Date cutoffDate;

    public void setCutoffDate(Date aCutoffDate)
    {
        // Keeps the caller's mutable Date object itself, so changing it later also changes this
        // request.
        cutoffDate = aCutoffDate;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqDeleteOldData";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new CountResponse(aErrorCode, aErrorMessage);
    }

}
