/*
 * Carries a set of email ids and names the email server operation that deletes those emails. A
 * failure is returned as a ValueResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteEmailsRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100001L;

    private long[] emailIds;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.EmailSecAppServer.deleteEmails";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new ValueResponse(aErrorCode, aErrorMessage);
    }

    public void setEmailIds(long[] aEmailIds)
    {
        // Stores the caller's array itself, so changes made to it later are visible through
        // getEmailIds.
        emailIds = aEmailIds;
    }

    public long[] getEmailIds()
    {
        return emailIds;
    }

}
