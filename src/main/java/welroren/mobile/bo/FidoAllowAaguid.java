/*
 * Pairs an organization id with an aaguid string as a two-part key (isSingleKey false, id name
 * "orgId,aaguid"), and returns false from isPersistent. Both fields are stored without any checks.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

public class FidoAllowAaguid extends BusinessObject {
  private static final long serialVersionUID = 20230530001L;

  private Long orgId;
  private String aaguid;

  private static final String[] ATTRIBUTE_NAMES = {"orgId", "aaguid"};

  @Override
  public String[] defAttributes() {
    return ATTRIBUTE_NAMES;
  }

  @Override
  public String getIdName() {
    return "orgId,aaguid";
  }

  @Override
  public boolean isSingleKey() {
    return false;
  }

  @Override
  public boolean isPersistent() {
    return false;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public String getAaguid() {
    return aaguid;
  }

  public void setAaguid(String aaguid) {
    this.aaguid = aaguid;
  }

  public Long getOrgId() {
    return orgId;
  }
}
