/*
 * Data access for signature annotation rows of workflow documents; createBo supplies empty
 * instances, and save is overridden only to call the base save unchanged.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflDocSigAnnot;

public class WflDocSigAnnotDao extends BaseDao<WflDocSigAnnot> {
    public WflDocSigAnnotDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WflDocSigAnnot createBo() {
        return new WflDocSigAnnot();
    }

    @Override
    public void save(BusinessObject bo, Connection conn) throws BoException, SecSignerException, SQLException, LengthLimitException {
        super.save(bo, conn);
    }
}
