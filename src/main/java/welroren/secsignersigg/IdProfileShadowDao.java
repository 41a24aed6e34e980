/*
 * Manages shadow copies of ID profiles, stored per shadow org id and user id with a creation time
 * and an action type. createShadow snapshots a current profile into an unsaved shadow, and inserts
 * go through saveBoFlagged with the flag false. The find and delete methods build a
 * query-by-example pattern from the org id, the user id and optionally action types. findByOrgId
 * also attaches to each shadow the SecSignID matched by its ShadowCreatedBy value, fetched in one
 * extra query. Every find and delete method rejects a null org id, and a null user id where it
 * takes one, with SecSignerException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;

public class IdProfileShadowDao extends BaseDao<IdProfileShadow> {

    public IdProfileShadowDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected IdProfileShadow createBo() {
        return new IdProfileShadow();
    }

    @Override
    public void insert(BusinessObject bo, Connection connection) throws SecSignerException, LengthLimitException, SQLException {
        saveBoFlagged(bo, connection, false);
    }

    public List<IdProfileShadow> findByOrgId(Long applicableOrgId, Connection connection) throws SQLException, SecSignerException {
        if(applicableOrgId == null) {
            throw new SecSignerException("Cannot get idprofile shadow entries. OrgId is null.");
        }
        IdProfileShadow idProfileShadowExample = new IdProfileShadow();
        idProfileShadowExample.setShadowOrgId(applicableOrgId);

        List<IdProfileShadow> idProfileShadowList = findByExample(idProfileShadowExample, connection);

        // The SecSignID lookup runs only when shadows exist, so an org without shadows costs a
        // single query.
        if(!idProfileShadowList.isEmpty()) {
            // Load the SecSignIDs of the users who created the shadow entries
            IdProfileShadow idProfileSelPtrn = new IdProfileShadow();
            idProfileSelPtrn.setShadowCreatedBy(-1L);

            IdProfileShadow idProfileShadowCndPtrn = new IdProfileShadow();
            idProfileShadowCndPtrn.setShadowOrgId(applicableOrgId);
            // The condition pattern is the org filter with the attributes set on idProfileSelPtrn
            // removed, and it is then marked for a nested select on the IdProfileShadow table.
            idProfileShadowCndPtrn.remove(idProfileSelPtrn);

            idProfileShadowCndPtrn.setTableNameForNestedSelect("IdProfileShadow");

            SecSignID secSignIdConditionPattern = new SecSignID();
            secSignIdConditionPattern.setOrgId(applicableOrgId);
            try {
                // The SecSignID query is limited to the same org and gets a condition tying
                // UserIdId to the nested shadow select; a BoException while adding that condition
                // is logged and rethrown as SecSignerException.
                secSignIdConditionPattern.addCondition("UserIdId", 12, idProfileShadowCndPtrn);
            } catch (BoException e) {
                Logger.logException(e);
                throw new SecSignerException("Cannot get SecSignID from database: " +e.getMessage(), e);
            }

            SecSignIdBL secSignIdBL = new SecSignIdBL(context, session);
            List<SecSignID> secSignIds = secSignIdBL.findByExample(secSignIdConditionPattern, connection);

            // The map is keyed by user id, so if two SecSignIDs share a user id the later one
            // wins; a shadow whose ShadowCreatedBy has no entry gets null.
            HashMap<Long, SecSignID> secSignIdMap = new HashMap<>();
            for(SecSignID secSignId:secSignIds) {
                secSignIdMap.put(secSignId.getUserIdId(), secSignId);
            }

            for(IdProfileShadow idProfileShadow:idProfileShadowList) {
                idProfileShadow.setSecSignId(secSignIdMap.get(idProfileShadow.getShadowCreatedBy()));
            }
        }


        return idProfileShadowList;
    }

    /**
     * Copies the profile's values into a new shadow, stamps the current time and sets the user id
     * explicitly; nothing is saved here, so the caller inserts the shadow when it is to be stored.
     */
    public IdProfileShadow createShadow(IdProfile currentIdProfile) {
        IdProfileShadow oldProfile = copyValues(currentIdProfile, createBo());
        oldProfile.setShadowDateCreated(new java.util.Date());
        oldProfile.setUserIdId(currentIdProfile.getUserIdId());
        return oldProfile;
    }

    /**
     * Passes no action types, so shadows of every action type are returned.
     */
    @NotNull
    public List<IdProfileShadow> findByUserIdAndOrgId(Long applicableUserIdId, Long applicableOrgId, Connection connection) throws SecSignerException, SQLException {
        return findByUserIdOrgIdAndActionTypes(applicableUserIdId, applicableOrgId, null, connection);
    }

    @NotNull
    public List<IdProfileShadow> findByUserIdOrgIdAndActionTypes(Long applicableUserIdId, Long applicableOrgId, List<Integer> actionTypes, Connection connection) throws SecSignerException, SQLException {
        if (applicableOrgId == null) {
            throw new SecSignerException("Cannot get idprofile shadow entries. OrgId is null.");
        }
        if(applicableUserIdId == null) {
            throw new SecSignerException("Cannot get idprofile shadow entries. UserIdId is null.");
        }
        IdProfileShadow qbePattern = new IdProfileShadow();
        qbePattern.setUserIdId(applicableUserIdId);
        qbePattern.setShadowOrgId(applicableOrgId);
        // Null or empty action types add no filter. Exactly one is set as a plain field value, and
        // two or more go through addCondition; for example, [1] filters on that field directly,
        // while [1, 3] uses the condition.
        if (CollectionUtils.isNotEmpty(actionTypes)) {
            if (CollectionUtils.size(actionTypes) == 1) {
                qbePattern.setShadowActionType(actionTypes.get(0));
            } else {
                try {
                    qbePattern.addCondition("shadowActionType", 12, actionTypes);
                } catch (BoException e) {
                    throw new SecSignerException("Cannot set QBE pattern for idprofile shadow entries: " + e.getMessage(), e);
                }
            }
        }
        return findByExample(qbePattern, connection);
    }

    /**
     * Returns the first shadow in the order findByExample yields them, or null when there is none.
     */
    public IdProfileShadow findFirstByUserIdAndOrgId(Long applicableUserIdId, Long applicableOrgId, Connection connection) throws SecSignerException, SQLException {
        List<IdProfileShadow> idProfileShadowList = findByUserIdAndOrgId(applicableUserIdId, applicableOrgId, connection);
        if (idProfileShadowList.isEmpty()) {
            return null;
        } else {
            return idProfileShadowList.get(0);
        }
    }

     /**
      * Deletes every shadow of the org across all users and returns the count from delete.
      */
     public long deleteByOrgId(Long applicableOrgId, Connection connection) throws SecSignerException, SQLException {
        if(applicableOrgId == null) {
            throw new SecSignerException("Cannot delete shadow entries for idprofile. OrgId is null.");
        }
        IdProfileShadow idProfileShadowExample = new IdProfileShadow();
        idProfileShadowExample.setShadowOrgId(applicableOrgId);

        return delete(idProfileShadowExample, connection);
    }

    public long deleteByUserIdAndOrgId(Long applicableUserIdId, Long applicableOrgId, Connection connection) throws SecSignerException, SQLException {
        if(applicableOrgId == null) {
            throw new SecSignerException("Cannot delete idprofile shadow entries. OrgId is null.");
        }
        if(applicableUserIdId == null) {
            throw new SecSignerException("Cannot delete idprofile shadow entries. UserIdId is null.");
        }

        IdProfileShadow qbePattern = new IdProfileShadow();
        qbePattern.setUserIdId(applicableUserIdId);
        qbePattern.setShadowOrgId(applicableOrgId);

        return delete(qbePattern, connection);
    }

    /**
     * All three values must be non-null, so this method never widens into a deletion over all
     * action types; deleteByUserIdAndOrgId is the method that covers that case.
     */
    public long deleteByUserIdOrgIdAndActionType(Long applicableUserIdId, Long applicableOrgId, Integer applicableActionType, Connection connection) throws SecSignerException, SQLException {
        if(applicableOrgId == null) {
            throw new SecSignerException("Cannot delete idprofile shadow for action type  entries. OrgId is null.");
        }
        if(applicableUserIdId == null) {
            throw new SecSignerException("Cannot delete idprofile shadow for action type entries. UserIdId is null.");
        }
        if(applicableActionType == null) {
            throw new SecSignerException("Cannot delete idprofile shadow for action type  entries. ActionTypeId is null.");
        }

        IdProfileShadow qbePattern = new IdProfileShadow();
        qbePattern.setUserIdId(applicableUserIdId);
        qbePattern.setShadowOrgId(applicableOrgId);
        qbePattern.setShadowActionType(applicableActionType);

        return delete(qbePattern, connection);
    }
}
