/*
 * Carries a list of names and names the control operation that creates database tables. A failure
 * is returned as an AckResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CreateDbTablesRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100004L;

    private String[] names;

    /**
     * Keeps the caller's array itself rather than a copy, so later changes to that array show up
     * in getNames.
     */
    public void setNames(String[] aNames)
    {
        names = aNames;
    }

    public String[] getNames()
    {
        return names;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.ControlSecAppServer.reqCreateDbTables";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new AckResponse(aErrorCode, aErrorMessage);
    }

}
