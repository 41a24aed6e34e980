/*
 * Data-access class for group member business objects built on the portal base class: createBo
 * supplies empty instances, and save always goes through saveBoFlagged with the flag set to false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.SecSnIdGroupMbr;

public class SecSignIdGroupMemberRepository extends PortalBL<SecSnIdGroupMbr> {
    public SecSignIdGroupMemberRepository(RequestContext context, DaoConfig thread) {
        super(context, thread);
    }

    @Override
    protected SecSnIdGroupMbr createBo() {
        return new SecSnIdGroupMbr();
    }

    @Override
    public void save(BusinessObject bo, Connection con) throws ServiceException, LengthLimitException, SQLException {
        saveBoFlagged(bo, con, false);
    }
}
