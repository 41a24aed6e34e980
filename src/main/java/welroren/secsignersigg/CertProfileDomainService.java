/*
 * Data access for CertProfDomain records on top of BaseDao; createBo supplies a new, empty
 * CertProfDomain instance.
 */
package welroren.secsignersigg;

import welroren.ca.certmanage.bo.CertProfDomain;

public class CertProfileDomainService extends BaseDao<CertProfDomain> {

  public CertProfileDomainService(RequestContext context, DaoConfig serverThread) {
    super(context, serverThread);
  }

  @Override
  protected CertProfDomain createBo() {
    return new CertProfDomain();
  }

}
