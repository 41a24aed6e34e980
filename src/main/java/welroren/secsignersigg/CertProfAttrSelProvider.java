/*
 * Binds the generic BaseDao to CertProfAttrSel: the constructor passes context and configuration
 * to BaseDao, and createBo returns a new, empty instance on every call.
 */
package welroren.secsignersigg;

import welroren.ca.certmanage.bo.CertProfAttrSel;

/**
 * Provider class for CertProfAttrSel business objects.
 */
public class CertProfAttrSelProvider extends BaseDao<CertProfAttrSel>
{
  public CertProfAttrSelProvider(RequestContext ctx, DaoConfig thread)
  {
    super(ctx, thread);
  }

  @Override
  protected CertProfAttrSel createBo()
  {
    return new CertProfAttrSel();
  }
}
