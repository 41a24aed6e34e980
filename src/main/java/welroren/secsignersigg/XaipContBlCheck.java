/*
 * Specializes BlSchemaChecker to XaipCont, with createBo returning a new XaipCont each time it is
 * called.
 */
package welroren.secsignersigg;

import welroren.secappserver.archisafe.bo.XaipCont;

public class XaipContBlCheck extends BlSchemaChecker<XaipCont> {
    public XaipContBlCheck(RequestContext ctx, DaoConfig daoConfig, String schemaName, String tableName) {
        super(ctx, daoConfig, schemaName, tableName);
    }

    @Override
    protected XaipCont createBo() {
        return new XaipCont();
    }
}
