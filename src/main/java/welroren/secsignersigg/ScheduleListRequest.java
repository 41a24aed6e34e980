/*
 * Carries an optional schedule name for the getScheduleList operation, with failures reported as a
 * ScheduleListResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ScheduleListRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100008L;

    /**
     * Stays null until setScheduleName is called; no trimming or emptiness check is applied.
     */
    private String scheduleName;


    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getScheduleList";
    }


    /**
     * Builds a new response from the given code and text.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new ScheduleListResponse(errorCode, errorText);
    }

    public String getScheduleName() {
        return scheduleName;
    }
}
