/*
 * Response exposing major and minor version numbers and a version name through its getters. Each
 * field is an object type and so is null until assigned.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class VersionInfoResponse extends SecPKIResponse {
  private static final long serialVersionUID = 20151110001l;
  
  private Integer majorVersion;
  private Integer minorVersion;
  private String versionName;
  
  
  public VersionInfoResponse() {
  }
  
  public VersionInfoResponse(int errCode, String errText){
    super(errCode, errText);
  }
  
  public Integer getMajorVersion() {
    return majorVersion;
  }
  public Integer getMinorVersion() {
    return minorVersion;
  }
  public String getVersionName() {
    return versionName;
  }
}
