/*
 * Carries a SecSign ID, organisation id, new state, previous state and reason code for the mobile
 * server's state update. Failures come back as an UpdateStateErrorResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class UpdateStateRequest extends MobileAuthRequest {


    private static final long serialVersionUID = 100005L;
    /**
     * The state, previous state and reason are boxed Integers, so null (not set) can be told apart
     * from 0. Their codes are not defined here.
     */
    private Integer state;
    private Integer previousState;
    private Integer reason;
    private String secSignId;
    private Long orgId;

    public void setSecSignId(final String secSignId) {
        this.secSignId = secSignId;
    }

    public void setOrgId(final Long orgId) {
        this.orgId = orgId;
    }

    public void setState(final Integer state) {
        this.state = state;
    }

    public void setPreviousState(final Integer previousState) {
        this.previousState = previousState;
    }

    public void setReason(final Integer reason) {
        this.reason = reason;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.updateSecSignIDState";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // Failures use the state-specific subclass of MobileAuthErrorResponse.
        return new UpdateStateErrorResponse(errorCode, errorMessage);
    }

    public String getSecSignId() {
        return secSignId;
    }

    public Integer getState() {
        return state;
    }
}
