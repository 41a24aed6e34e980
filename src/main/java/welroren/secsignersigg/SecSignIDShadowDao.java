/*
 * Stores shadow copies of SecSignID records and reads them back per organization or per SecSignID.
 * createShadow copies a SecSignID's values into a new shadow linked by secSignIdId and stamped
 * with the current time. fillFromSecSignId sets a salt and password derived from a given password,
 * and saving goes through saveBoFlagged with the flag false. findByOrgId also attaches to each
 * shadow the SecSignID whose UserIdId equals the shadow's ShadowCreatedBy.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;

public class SecSignIDShadowDao extends BaseDao<SecSignIDShadow> {

    public SecSignIDShadowDao(RequestContext requestContext, DaoConfig appThread) {
        super(requestContext, appThread);
    }

    @Override
    protected SecSignIDShadow createBo() {
        return new SecSignIDShadow();
    }

    @Override
    public void save(BusinessObject entity, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
        saveBoFlagged(entity, conn, false);
    }

    public SecSignIDShadow createShadow(SecSignID secSignID) {
        // The shadow's own secSignIdId is set after copyValues, so it points at the source
        // record's ID.
        SecSignIDShadow shadow = copyValues(secSignID, createBo());
        shadow.setSecSignIdId(secSignID.getId());
        shadow.setShadowDateCreated(new Date());
        return shadow;
    }

    @NotNull
    public List<SecSignIDShadow> findByOrgId(Long orgId, Connection conn) throws SecSignerException, SQLException {
        if (orgId == null) {
            throw new SecSignerException("Cannot get secsignid shadow entries. OrgId is null.");
        }
        SecSignIDShadow pattern = new SecSignIDShadow();
        pattern.setOrgId(orgId);
        List<SecSignIDShadow> signIDShadows = findByExample(pattern, conn);

        // The second query runs only when shadows were found; an empty list is returned as is.
        if (!signIDShadows.isEmpty()) {
            // unusedPattern names ShadowCreatedBy as the column of a nested select over this org's
            // SecSignIDShadow rows. The SecSignID search then keeps IDs in this org whose UserIdId
            // is among those creators.
            SecSignIDShadow unusedPattern = new SecSignIDShadow();
            unusedPattern.setShadowCreatedBy(-1L);
            SecSignIDShadow colFilter = new SecSignIDShadow();
            colFilter.setOrgId(orgId);
            colFilter.remove(unusedPattern);
            colFilter.setName("SecSignIDShadow");

            SecSignID secSignIDSearch = new SecSignID();
            secSignIDSearch.setOrgId(orgId);
            try {
                secSignIDSearch.addCondition("UserIdId", 12, colFilter);
            } catch (BoException e) {
                // A BoException from building the condition is logged and rethrown as
                // SecSignerException with the cause kept.
                Logger.logException(e);
                throw new SecSignerException("Cannot get SecSignID from database: " + e.getMessage(), e);
            }
            List<SecSignID> secSignIDs =  new SecSignIdBL(this.context, this.session).findByExample(secSignIDSearch, conn);

            // The map is keyed by UserIdId; if two SecSignIDs share a UserIdId, the one seen last
            // wins.
            Map<Long, SecSignID> secsignById = new HashMap<>();
            for (SecSignID secSignId : secSignIDs) {
                secsignById.put(secSignId.getUserIdId(), secSignId);
            }

            for (SecSignIDShadow shadow : signIDShadows) {
                // A shadow whose creator has no match gets null from the map, so its
                // SecSignIdRecord is set to null.
                shadow.setSecSignIdRecord(secsignById.get(shadow.getShadowCreatedBy()));
            }
        }

        return signIDShadows;
    }

    @NotNull
    public List<SecSignIDShadow> findByIdAndOrg(Long secSignIdId, Long orgId, Connection conn) throws SecSignerException, SQLException {
        if (orgId == null) {
            throw new SecSignerException("Cannot get secsignid shadow entries. OrgId is null.");
        }
        if(secSignIdId == null) {
            throw new SecSignerException("Cannot get secsignid shadow entries. SecSignIdId is null.");
        }
        SecSignIDShadow pattern = new SecSignIDShadow();
        pattern.setSecSignIdId(secSignIdId);
        pattern.setOrgId(orgId);
        return findByExample(pattern, conn);
    }

    /**
     * Returns the first row of findByIdAndOrg in whatever order findByExample gives, or null when
     * none exists. Both IDs must be non-null.
     */
    public SecSignIDShadow findFirstByIdAndOrg(Long secSignIdId, Long orgId, Connection conn) throws SecSignerException, SQLException {
        List<SecSignIDShadow> secSignIdShadowList = findByIdAndOrg(secSignIdId, orgId, conn);

        if (secSignIdShadowList.isEmpty()){
            return null;
        }

        return secSignIdShadowList.get(0);
    }

    /**
     * Changes and returns the given shadow; only the salt and password are taken from the
     * SecSignID built by createWithPassword.
     */
    public static SecSignIDShadow fillFromSecSignId(SecSignIDShadow shadow, String lastPassword) {
        SecSignID secSignID = SecSignIdBL.createWithPassword(lastPassword);
        shadow.setSalt(secSignID.getSalt());
        shadow.setPassword(secSignID.getPassword());
        return shadow;
    }

    /**
     * Returns the count reported by delete, so 0 means the org had no shadow rows to remove.
     */
    public long deleteByOrgId(Long orgId, Connection connection)
            throws SecSignerException, SQLException
    {
        if ( orgId == null ) {
            throw new SecSignerException("Cannot delete shadow entries for secsign id. OrgId is null.");
        }

        SecSignIDShadow critPattern = new SecSignIDShadow();
        critPattern.setOrgId(orgId);
        return delete(critPattern, connection);
    }

    public long deleteByIdAndOrg(Long secSignIdId, Long orgId, Connection conn) throws SecSignerException, SQLException {
        if (orgId == null) {
            throw new SecSignerException("Cannot delete shadow entries for secsign id. OrgId is null.");
        }
        if(secSignIdId == null) {
            throw new SecSignerException("Cannot delete shadow entries for secsign id. SecSignIdId is null.");
        }
        SecSignIDShadow pattern = new SecSignIDShadow();
        pattern.setOrgId(orgId);
        pattern.setSecSignIdId(secSignIdId);
        return delete(pattern, conn);
    }
}
