package welroren.secpki.api;

import java.io.Serializable;

/**
 * Base of all responses of the SecPKI application server: a status code, 0 on success, and a
 * status message.
 */
public class SecPKIResponse implements Serializable {

    /**
     * Responses also travel as serialized objects, so changing this value breaks deserialization
     * between builds that differ.
     */
    private static final long serialVersionUID = 100002L;

    private int statusCode;
    private String statusMsg;

    /**
     * Leaves statusCode at 0, which reads as success until a caller sets it.
     */
    public SecPKIResponse() {
    }

    public SecPKIResponse(int statusCode, String statusMsg) {
        this.statusCode = statusCode;
        this.statusMsg = statusMsg;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }
}
