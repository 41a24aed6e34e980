/*
 * Answers a PIN change with just a status code and message; the two-argument constructor serves
 * for errors.
 */
package welroren.pintan.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * Result of a PIN change.
 */
public class ResChangePin extends SecPKIResponse {

    private static final long serialVersionUID = 100116L;

    public ResChangePin() {
    }

    public ResChangePin(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
