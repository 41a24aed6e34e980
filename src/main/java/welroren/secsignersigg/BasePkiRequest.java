package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * Abstract base class for PKI requests.
 */
public abstract class BasePkiRequest
  extends
  SecPKIRequest
{
  /**
   * Subclasses inherit this class's request contract from SecPKIRequest.
   */
  private static final long serialVersionUID = 100004L;
}
