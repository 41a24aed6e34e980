/*
 * Request bundling a TrustedCA, its list of TrustedCAURL entries, an active flag and a boxed sort
 * order, identified by the fixed name from getRequestName. getErrorResponse wraps a given error
 * code and text in an ArchiveResponse.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAURL;

public class UpdateTrustedCARequest extends SecPKIRequest {
  private static final long serialVersionUID = 20200617001l;
  
  private TrustedCA trustedCA;
  /**
   * Kept by reference, so changes the caller makes to the list after setting it are visible
   * through getTrustedCAURLs.
   */
  private List<TrustedCAURL> trustedCAURLs;
  /**
   * Primitive boolean, so it is false unless setActive(true) is called.
   */
  private boolean active;
  /**
   * Boxed, so it stays null when no sort order is given.
   */
  private Integer sortOrder;
  
  public void setTrustedCA(TrustedCA trustedCA) {
    this.trustedCA = trustedCA;
  }
  public void setTrustedCAURLs(List<TrustedCAURL> trustedCAURLs) {
    this.trustedCAURLs = trustedCAURLs;
  }
  public void setActive(boolean active) {
    this.active = active;
  }
  public void setSortOrder(Integer sortOrder) {
    this.sortOrder = sortOrder;
  }
  
  public String getRequestName() {
    return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqUpdateTrustedCA";
  }
  public SecPKIResponse getErrorResponse(int errCode, String errText) {
    return new ArchiveResponse(errCode, errText);
  } 

  public TrustedCA getTrustedCA() {
    return trustedCA;
  }

  public List<TrustedCAURL> getTrustedCAURLs() {
    return trustedCAURLs;
  }

  public Integer getSortOrder() {
    return sortOrder;
  }
}
