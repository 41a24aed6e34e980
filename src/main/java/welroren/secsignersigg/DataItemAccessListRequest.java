/*
 * Names the server operation listing data item access entries and carries an optional limit. A
 * failure is returned as a DataItemAccessListResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DataItemAccessListRequest extends SecPKIRequest
{
    private static final long serialVersionUID = 100007L;

    /**
     * Stays -1 unless setLimit is called, so the server receives -1 whenever no limit was set.
     */
    private int limit = -1;

    public void setLimit(int aLimit)
    {
        limit = aLimit;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getDataItemAccessList";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new DataItemAccessListResponse(aErrorCode, aErrorMessage);
    }

    public int getLimit()
    {
        return limit;
    }
}
