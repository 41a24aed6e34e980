/*
 * Response type adding no state to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class StatusResponse3 extends SecPKIResponse{

    private static final long serialVersionUID = 100003L;

    /**
     * An empty body still runs super() implicitly.
     */
    public StatusResponse3() {}

    public StatusResponse3(int err, String msg)  {
    super(err, msg);
    }

}
