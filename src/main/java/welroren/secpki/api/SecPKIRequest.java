package welroren.secpki.api;

import java.io.Serializable;

/**
 * Base of all requests to the SecPKI application server.
 * <p>
 * A request travels either as a serialized Java object or as a SOAP body whose element is the
 * request's class name. The server runs the handler method named by {@link #getRequestName()}
 * ("class.method") and answers with a {@link SecPKIResponse}; when it fails before the handler
 * answers, it sends {@link #getErrorResponse(int, String)}.
 * The optional account, PIN and organisation short name authenticate an application by PIN.
 */
public abstract class SecPKIRequest implements Serializable {

    /**
     * Requests travel as serialized Java objects, so client and server must agree on this value.
     * Changing it makes objects sent by the other side fail to deserialize.
     */
    private static final long serialVersionUID = 100001L;

    /**
     * Account, PIN and organisation short name stay null unless a caller sets them.
     */
    private String account;
    private String pin;
    private String orgShortName;
    private String customerRequestId;
    /**
     * Long rather than long, so that null can mean no organisation was given.
     */
    private Long orgId;

    /**
     * @return the name of the server's handler, "class.method"; the server dispatches on it.
     */
    public abstract String getRequestName();

    /**
     * @return a response of the type this request expects, carrying the given error.
     */
    public abstract SecPKIResponse getErrorResponse(int errorCode, String errorMessage);

    /**
     * Sets the PIN authentication of an application account.
     * @param account the PIN account name, or null
     * @param pin the PIN of the account, or null
     * @param orgShortName the short name of the account's organisation, or null
     */
    public void setApplicationPINAuthentication(String account, String pin, String orgShortName) {
        // All three fields are overwritten together, so passing null here clears a value set
        // earlier by its own setter.
        this.account = account;
        this.pin = pin;
        this.orgShortName = orgShortName;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPIN() {
        return pin;
    }

    public void setPIN(String pin) {
        this.pin = pin;
    }

    public String getOrgShortName() {
        return orgShortName;
    }

    public void setOrgShortName(String orgShortName) {
        this.orgShortName = orgShortName;
    }

    /**
     * @return the id a customer gave this request to find it in the logs, or null
     */
    public String getCustomerRequestId() {
        return customerRequestId;
    }

    public void setCustomerRequestId(String customerRequestId) {
        this.customerRequestId = customerRequestId;
    }

    /**
     * @return the id of the organisation the request is about, or null
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
