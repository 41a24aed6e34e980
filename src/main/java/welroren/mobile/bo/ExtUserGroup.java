/*
 * Describes a user group tied to an external provider: a name, a type id, a provider id, an
 * external id and an in-memory list of member ids. validate requires a name of at most 255
 * characters plus both ids. The type id decides which provider kind the group reports and which
 * tag buildKey places between the name and the provider id.
 */
package welroren.mobile.bo;

import java.util.List;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class ExtUserGroup extends BusinessObject {

  private static final String[] ATTRIBUTE_NAMES = new String[]{
      "name",
      "extUserGroupTypeId", "extUserGroupProvId",
      "orgId",
      "externalId",
  };

  private static final long serialVersionUID = 20220429001L;

  private Long userGroupId;
  private Long extUserGroupTypeId;
  private Long extUserGroupProvId;
  private String externalId;
  private List<Long> memberIds;

  public Long getUserGroupId() {
    return userGroupId;
  }

  public void setUserGroupId(Long userGroupId) {
    this.userGroupId = userGroupId;
  }

  public Long getExtUserGroupTypeId() {
    return extUserGroupTypeId;
  }

  public void setExtUserGroupTypeId(Long extUserGroupTypeId) {
    this.extUserGroupTypeId = extUserGroupTypeId;
  }

  public Long getExtUserGroupProvId() {
    return extUserGroupProvId;
  }

  public void setExtUserGroupProvId(Long extUserGroupProvId) {
    this.extUserGroupProvId = extUserGroupProvId;
  }

  /** The org ID is the one that the code keeps in the userGroupId field, stored in the column orgid. */
  public Long getOrgId() {
    return userGroupId;
  }

  /**
   * setOrgId and setUserGroupId write the same field, so whichever runs last decides what both
   * getters return.
   */
  public void setOrgId(Long orgId) {
    this.userGroupId = orgId;
  }

  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  @Override
  public void validate() throws LengthLimitException {
    String valueStr = getName();
    if (null == valueStr) {
      throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED);
    }

    if (valueStr.length() > 255) {
      throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);
    }

    if (null == getExtUserGroupTypeId()) {
      throw new LengthLimitException(this, "extUserGroupTypeId", BoErrorType.REQUIRED);
    }

    if (null == getExtUserGroupProvId()) {
      throw new LengthLimitException(this, "extUserGroupProvId", BoErrorType.REQUIRED);
    }
  }

  /**
   * Type id 1 gives true; a null type id gives false instead of failing on unboxing.
   */
  public boolean isLdapDir() {
    if (null == extUserGroupTypeId) {
      return false;
    } else {
      return extUserGroupTypeId.intValue() == 1;
    }
  }

  /**
   * Type id 2 gives true; the two checks exclude each other, so at most one tag goes into
   * buildKey.
   */
  public boolean isOidcIdentityProv() {
    if (null == extUserGroupTypeId) {
      return false;
    } else {
      return extUserGroupTypeId.intValue() == 2;
    }
  }

  @Override
  public String[] defAttributes() {
    return ATTRIBUTE_NAMES;
  }

  /**
   * Joins name, optional tag and provider id with underscores: name "staff" with type 1 and
   * provider 7 gives "staff_ExtLdapDirId_7", type 2 gives "staff_OidcIdentityProvId_7", and any
   * other type gives "staff_7". A null name or provider id appears as "null".
   */
  public String buildKey() {
    StringBuilder key = new StringBuilder();
    key.append(getName());
    key.append('_');
    if (isLdapDir()) {
      key.append("ExtLdapDirId");
      key.append('_');
    }
    if (isOidcIdentityProv()) {
      key.append("OidcIdentityProvId");
      key.append('_');
    }
    key.append(getExtUserGroupProvId());

    return key.toString();
  }

  @Override
  public String toString() {
    return "ExtUserGroup [getExtUserGroupTypeId()=" + getExtUserGroupTypeId() + ", getExtUserGroupProvId()="
        + getExtUserGroupProvId() + ", getId()=" + getId() + ", getName()=" + getName() + "]";
  }

  public List<Long> getMemberIds() {
    return memberIds;
  }

  public void setMemberIds(List<Long> memberIds) {
    this.memberIds = memberIds;
  }
}
