/*
 * Carries a user's contact, device and display details for starting an authentication session on
 * the mobile server operation named below. Failures come back as a DataBlobResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class RequestAuthSessionRequest extends SecPKIRequest {


    private static final long serialVersionUID = 20150728001L;

    private String email;
    private String firstName;
    private String lastName;
    private String phone;
    private String deviceName;
    private String pushToken;
    private String language;
    /**
     * Defaults to true, so confirmation is required unless setRequireConfirmation(false) is called
     * explicitly.
     */
    private boolean requireConfirmation = true;
    private String userDescription;
    private String loginTitle;
    /**
     * A primitive boolean, so it is false unless it is set.
     */
    private boolean clientEmulation;

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    public void setPushToken(final String pushToken) {
        this.pushToken = pushToken;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public void setRequireConfirmation(final boolean requireConfirmation) {
        this.requireConfirmation = requireConfirmation;
    }

    public void setUserDescription(final String userDescription) {
        this.userDescription = userDescription;
    }

    public void setLoginTitle(final String loginTitle) {
        this.loginTitle = loginTitle;
    }

    public void setClientEmulation(final boolean clientEmulation) {
        this.clientEmulation = clientEmulation;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.requestAuthSession";
    }

    /**
     * Callers handling errors must expect a DataBlobResponse, not a session-specific response
     * type.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new DataBlobResponse(errorCode, errorMessage);
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isRequireConfirmation() {
        return requireConfirmation;
    }
}
