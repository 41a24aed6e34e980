/*
 * Request naming a user by a primitive long id together with two arrays, one of role names and one
 * of boxed role ids, under the fixed name from getRequestName. Errors are wrapped in a
 * KeyResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UpdateUserRoleRequest extends SecPKIRequest {
  private static final long serialVersionUID = 20241115001l;
  
  /**
   * Primitive long, so an unset user id reads 0.
   */
  private long userId;
  /**
   * Arrays are stored by reference, and the code does not require roles and roleIds to have
   * matching lengths.
   */
  private String[] roles;
  private Long[] roleIds;
  
  public void setUserId(long userId) {
    this.userId = userId;
  }
  public long getUserId() {
    return this.userId;
  }
  public void setRoles(String[] roles) {
    this.roles = roles;
  }
  public String[] getRoles() {
    return this.roles;
  }
  public Long[] getRoleIds() {
    return this.roleIds;
  }
  public void setRoleIds(Long[] roleIds) {
    this.roleIds = roleIds;
  }  
  @Override
  public String getRequestName() {
    return "welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateUserRole";
  }
  
  @Override
  public SecPKIResponse getErrorResponse(int errCode, String errText) {
    return new KeyResponse(errCode, errText);
  }
}
