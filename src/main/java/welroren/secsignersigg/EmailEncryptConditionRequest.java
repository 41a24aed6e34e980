/*
 * Carries two email encryption conditions, the current one and a new one, and names the server
 * operation that handles them. Both are stored and returned as given. A failure is returned as an
 * EmailEncrConResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.EmailEncrCon;

public class EmailEncryptConditionRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100005L;

    private EmailEncrCon condition;

    /**
     * Separate from condition, so a single request can carry both the existing condition and its
     * replacement. Either one stays null unless set.
     */
    private EmailEncrCon newCondition;

    public void setCondition(EmailEncrCon aCondition)
    {
        condition = aCondition;
    }

    public void setNewCondition(EmailEncrCon aNewCondition)
    {
        newCondition = aNewCondition;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqEmailEncryptCondition";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new EmailEncrConResponse(aErrorCode, aErrorMessage);
    }

    public EmailEncrCon getCondition()
    {
        return condition;
    }

    public EmailEncrCon getNewCondition()
    {
        return newCondition;
    }
}
