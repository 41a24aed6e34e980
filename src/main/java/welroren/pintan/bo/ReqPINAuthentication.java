/*
 * Asks the server to check a PIN for an account of an organisation; the constructor stores the
 * three values through setApplicationPINAuthentication of the base class, and getAccount, getPIN
 * and getOrgShortName read them back for equals and hashCode, so two requests with the same values
 * work as the same key in a map or set.
 */
package welroren.pintan.bo;

import java.util.Objects;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Authenticates a PIN account; the account, its PIN and its organisation are the request's
 * PIN authentication. Two requests with the same of these are equal.
 */
public class ReqPINAuthentication extends SecPKIRequest {

    private static final long serialVersionUID = 100113L;

    public ReqPINAuthentication() {
    }

    public ReqPINAuthentication(String account, String pin, String orgShortName) {
        setApplicationPINAuthentication(account, pin, orgShortName);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReqPINAuthentication))
            return false;
        ReqPINAuthentication other = (ReqPINAuthentication) obj;
        // Objects.equals counts two nulls as equal, so two requests that both lack an account
        // still match on that value.
        return Objects.equals(getAccount(), other.getAccount()) && Objects.equals(getPIN(), other.getPIN())
            && Objects.equals(getOrgShortName(), other.getOrgShortName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getAccount(), getPIN(), getOrgShortName());
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pintan.PINTANSecAppServer.pinAuthentication";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new ResPINAuthentication(errorCode, errorMessage);
    }
}
