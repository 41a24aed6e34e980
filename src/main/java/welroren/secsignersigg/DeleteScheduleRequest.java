/*
 * Carries a schedule id and names the server operation that deletes that schedule. A failure is
 * returned as a StatusErrorResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteScheduleRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100006L;

    /**
     * A primitive int, so it is 0 when setScheduleId is never called.
     */
    private int scheduleId;

    public void setScheduleId(int aScheduleId)
    {
        scheduleId = aScheduleId;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.deleteSchedule";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new StatusErrorResponse(aErrorCode, aErrorMessage);
    }

    public int getScheduleId()
    {
        return scheduleId;
    }
}
