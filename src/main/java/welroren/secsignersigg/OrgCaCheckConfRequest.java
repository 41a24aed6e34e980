/*
 * Carries an optional check configuration id for reqGetOrgCaCheckConf on
 * PKITrustcenterSecAppServer; failures are reported as a StatusCodeResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class OrgCaCheckConfRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100008L;

    /**
     * Boxed, so it stays null until setCheckConfId is called.
     */
    private Integer checkConfId;


    public void setCheckConfId(Integer checkConfId) {
        this.checkConfId = checkConfId;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqGetOrgCaCheckConf";
    }


    /**
     * Builds a new response from the given code and text each call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new StatusCodeResponse(errorCode, errorText);
    }

    public Integer getCheckConfId() {
        return checkConfId;
    }
}
