/*
 * Carries two email signing conditions, the current one and a new one, and names the server
 * operation that handles them. Both are stored and returned as given. A failure is returned as an
 * EmailSignConResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.EmailSignCon;

public class EmailSignConditionRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100005L;

    private EmailSignCon condition;

    /**
     * Separate from condition, so a single request can carry both the existing condition and its
     * replacement. Either one stays null unless set.
     */
    private EmailSignCon newCondition;

    public void setCondition(EmailSignCon aCondition)
    {
        condition = aCondition;
    }

    public void setNewCondition(EmailSignCon aNewCondition)
    {
        newCondition = aNewCondition;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqEmailSignCondition";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new EmailSignConResponse(aErrorCode, aErrorMessage);
    }

    public EmailSignCon getCondition()
    {
        return condition;
    }

    public EmailSignCon getNewCondition()
    {
        return newCondition;
    }
}
