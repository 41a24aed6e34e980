package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request to add a customer trusted CA.
 */
public class AddCustomerTrustedCaRequest
extends
  SecPKIRequest
{

  private static final long serialVersionUID = 100005L;

  /**
   * Creates a new request for adding a customer trusted CA.
   */
  public AddCustomerTrustedCaRequest (
  ) {}

  @Override
  public String getRequestName (
  ) {
    // The request carries no data of its own; the name alone selects the trust centre operation.
    return "welroren.secappserver.pki.PKITrustcenterSecAppServer."
      + "addCustomerTrustedCA";
  }

  @Override
  public SecPKIResponse getErrorResponse (
    final int commState,
    final String errorCode
  ) {
    
    // Errors are wrapped in a StatusResponse2.
    return new StatusResponse2 (commState, errorCode);
  }
}
