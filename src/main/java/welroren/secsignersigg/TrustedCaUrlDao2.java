/*
 * Data access object for trusted CA URL types: it inherits its database operations from BaseDao
 * and only supplies createBo, which makes empty TrustedCAURLType objects.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.TrustedCAURLType;

public class TrustedCaUrlDao2 extends BaseDao<TrustedCAURLType> {

  public TrustedCaUrlDao2(RequestContext requestContext, DaoConfig config) {
    super(requestContext, config);
  }

  @Override protected TrustedCAURLType createBo() {
    return new TrustedCAURLType();
  }

}
