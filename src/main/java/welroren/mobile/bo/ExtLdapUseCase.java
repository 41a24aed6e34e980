/*
 * Links one directory, by id and index, to a use-case type id and a required-user-group string;
 * ExtLdapDir finds entries by type id and may split that string at ';'. Its identity is the pair
 * of directory id and type id rather than a single key.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

public class ExtLdapUseCase
    extends BusinessObject {
  private static final long serialVersionUID = 20200812001L;

  private Long extLdapDirId;
  private Long extLdapDirIndex;
  private Long ldapUseCaseTypeId;
  private String requiredUserGroup;

  private static final String[] ATTRIBUTE_NAMES = new String[]{
      "extLdapDirID",
      "extLdapDirIndex",
      "ldapUseCaseTypeId",
      "requiredUserGroup",
  };

  @Override
  public String[] defAttributes() {
    return ATTRIBUTE_NAMES;
  }

  /**
   * The key names use the spelling extLdapDirID, matching ATTRIBUTE_NAMES and getExtLdapDirID,
   * while the setter is named setExtLdapDirId.
   */
  @Override
  public String getIdName() {
    return "extLdapDirID,ldapUseCaseTypeId";
  }

  @Override
  public boolean isSingleKey() {
    return false;
  }

  public void setExtLdapDirId(Long extLdapDirId) {
    this.extLdapDirId = extLdapDirId;
  }

  public void setExtLdapDirIndex(Long extLdapDirIndex) {
    this.extLdapDirIndex = extLdapDirIndex;
  }

  public Long getLdapUseCaseTypeId() {
    return ldapUseCaseTypeId;
  }

  public void setLdapUseCaseTypeId(Long ldapUseCaseTypeId) {
    this.ldapUseCaseTypeId = ldapUseCaseTypeId;
  }

  public String getRequiredUserGroup() {
    return requiredUserGroup;
  }

  public void setRequiredUserGroup(String requiredUserGroup) {
    this.requiredUserGroup = requiredUserGroup;
  }

  public Long getExtLdapDirID() {
    return extLdapDirId;
  }

  public Long getExtLdapDirIndex() {
    return extLdapDirIndex;
  }
}
