/*
 * Carries signer settings that are set once through a package-private constructor and read through
 * getters; there are no setters. The lists are stored and returned as the same references that
 * were passed in, so callers share them.
 */
package welroren.secsignersigg;

import java.util.List;

public class SignerSettings
{
  private int level;
  private List <String> issuerNames;
  private List <String> subjectNames;
  private List <CertEntry> certList;
  private OcspResult policy;
  private Integer version;
  private String label;

  /**
   * Package-private, so only code in this package can create settings. version is an Integer and
   * can therefore be null.
   */
  SignerSettings(int level, List<String> issuerNames, List<String> subjectNames,
      List<CertEntry> certList,
      OcspResult policy,
      Integer version, String label )
  {
    super();
    this.level = level;
    this.issuerNames = issuerNames;
    this.subjectNames = subjectNames;
    this.certList = certList;
    this.policy = policy;
    this.version = version;
    this.label = label;
  }

  /**
   * return the level.
   * @return the level.
   */
  public int getLevel()
  {
    return this.level;
  }
  public List <String> getIssuerNames()
  {
    return this.issuerNames;
  }
  public List <String> getSubjectNames()
  {
    return this.subjectNames;
  }
  public List <CertEntry> getCertList()
  {
    return this.certList;
  }
  public OcspResult getPolicy()
  {
    return this.policy;
  }
  public Integer getVersion()
  {
    return this.version;
  }
  public String getLabel()
  {
    return this.label;
  }

}
