package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.OrgProcessAccess;

public class OrgProcessAccessService  extends BaseDao<OrgProcessAccess>
{
    public OrgProcessAccessService(RequestContext context, DaoConfig session)
    {
        super(context, session);
    }

    @Override
    protected OrgProcessAccess createBo()
    {
        return new OrgProcessAccess();
    }

    /**
     * Get all org process access entries for the given organization id.
     *
     * @param orgId The organization id
     * @return A list of all assigned org process access entries or empty list
     */
    @NotNull
    public List<OrgProcessAccess> getOrgProcessAccesses(Long orgId, Connection conn) throws SQLException, SecSignerException {
        if(orgId == null) {
            throw new SecSignerException("Cannot get org process access entries. OrgID is null.");
        }

        final OrgProcessAccess orgProcessAccess = new OrgProcessAccess();
        orgProcessAccess.setOrgId(orgId);
        return findByExample(orgProcessAccess, conn);
    }
}
