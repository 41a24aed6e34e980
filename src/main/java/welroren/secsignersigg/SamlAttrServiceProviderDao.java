/*
 * Gives data access for SAML attribute service provider records through AbstractEntityBl, with
 * createBo supplying an empty SamlAttrSrvProv.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.SamlAttrSrvProv;

public class SamlAttrServiceProviderDao
    extends AbstractEntityBl<SamlAttrSrvProv> {
    public SamlAttrServiceProviderDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }

    @Override
    protected SamlAttrSrvProv createBo() {
        return new SamlAttrSrvProv();
    }
}
