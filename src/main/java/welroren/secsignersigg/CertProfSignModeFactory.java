/*
 * Ties the generic BaseDao to CertProfSignMode: the constructor passes both context objects to the
 * base, and createBo returns a new empty instance.
 */
package welroren.secsignersigg;

import welroren.ca.certmanage.bo.CertProfSignMode;

public class CertProfSignModeFactory extends BaseDao<CertProfSignMode> {

  public CertProfSignModeFactory(RequestContext appThread, DaoConfig clientThread) {
    super(appThread, clientThread);
  }

  @Override
  protected CertProfSignMode createBo() {
    return new CertProfSignMode();
  }
}
