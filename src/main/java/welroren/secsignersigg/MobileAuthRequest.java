/*
 * Abstract base for mobile authentication requests; it adds nothing beyond SecPKIRequest.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

public abstract class MobileAuthRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100005L;

}
