/*
 * Carries one process id for getProcessAccessList, with failures reported as a
 * ProcessAccessResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ProcessAccessListRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100008L;

    /**
     * Starts at -1 rather than 0, so a request sent without calling setProcessId carries -1.
     */
    private int processId = -1;


    public void setProcessId(int processId) {
        this.processId = processId;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getProcessAccessList";
    }


    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new ProcessAccessResponse(errorCode, errorText);
    }

    public int getProcessId() {
        return processId;
    }
}
