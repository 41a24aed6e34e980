/*
 * Response holding one boolean flag, which stays false until setFlag is called; the two-argument
 * constructor builds an error response instead.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class SecSignFlagResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100003L;

    public SecSignFlagResponse() {
    }

    public SecSignFlagResponse(int errorCode, String errorMsg) {

        super(errorCode, errorMsg);
    }


    private boolean flag;

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
