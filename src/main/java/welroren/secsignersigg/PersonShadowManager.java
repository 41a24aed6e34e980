/*
 * Manages person shadow rows, which hold values copied from a Person per organisation, through the
 * example-based queries of BaseDao. Shadows are built in memory from a Person and stored
 * afterwards with save, while lookups and deletions filter by organisation and optionally by
 * person id. Listing by organisation also joins each shadow with the SecSignID whose user id
 * matches the shadow's creator, fetched in one second query. Every lookup and delete rejects a
 * null orgId with SecSignerException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.Person;
import welroren.user.bo.PersonShadow;

public class PersonShadowManager extends BaseDao<PersonShadow> {

    public PersonShadowManager(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected PersonShadow createBo() {
        return new PersonShadow();
    }

    @Override
    public void save(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
        this.save(bo, conn, false);
    }


    /**
     * The returned shadow is not stored: it carries the person's copied values, the current time
     * as creation date and the source person's id, and must be saved separately.
     */
    public PersonShadow createShadow(Person srcPerson) {
        PersonShadow destShadow = copyValues(srcPerson, createBo());
        destShadow.setShadowDateCreated(new Date());
        destShadow.setPersonId(srcPerson.getId());
        return destShadow;
    }

    /**
     * Returns a list with all shadow entries for persons of this org
     * @param orgId     the id of the organisation to which the persons have been assigned
     * @param conn      the given connection to execute queries for
     * @return          list with all shadow entries for all persons of the organisation that have been assigned with the given orgId
     * @throws SQLException
     * @throws SecSignerException
     */
    public @NotNull List<PersonShadow> getShadowsByOrg(Long orgId, Connection conn) throws SQLException, SecSignerException {
        if(null == orgId)
            throw new SecSignerException("Cannot get person shadow entries. OrgId is null.");

        PersonShadow bo = new PersonShadow();
        bo.setShadowOrgId(orgId);

        // The example has only shadowOrgId set, so every shadow of the organisation is returned;
        // when the list is empty the SecSignID query is skipped and the empty list comes back.
        List<PersonShadow> ret = this.findByExample(bo, conn);
        if(!ret.isEmpty()) {
            PersonShadow selectListPattern = new PersonShadow();
            selectListPattern.setShadowCreatedBy(-1L);

            // The where object describes a nested select over PersonShadow rows of the same org,
            // which addCondition ties to the SecSignID query on its UserIdId column.
            PersonShadow whereBo = new PersonShadow();
            whereBo.setShadowOrgId(orgId);
            whereBo.remove(selectListPattern);
            whereBo.setTableNameForNestedSelect("PersonShadow");

            SecSignID secsignId = new SecSignID();
            secsignId.setOrgId(orgId);

            try {
                secsignId.addCondition("UserIdId", 12, whereBo);
            } catch (BoException be) {
                Logger.logException(be);
                throw new SecSignerException("Cannot get SecSignID from database: " + be.getMessage(), be);
            }

            List<SecSignID> secsignIdList = new SecSignIdBL(context,session).findByExample(secsignId, conn);

            // map the SecSignIDs by their userIdId
            HashMap<Long,SecSignID> secsignIDMap = new HashMap<>();
            for(SecSignID ssid : secsignIdList) {
               secsignIDMap.put(ssid.getUserIdId(), ssid);
            }

            for(PersonShadow psEntry : ret) {     // join shadow lines for persons with secsignIds
                // A shadow whose creator has no matching SecSignID gets null. Example: a shadow
                // created by 7, with IDs loaded for users 5 and 7, gets the ID of user 7.
                SecSignID ssid = secsignIDMap.get(psEntry.getShadowCreatedBy());
                psEntry.setSecSignId(ssid);
            }
        }

        return ret;
    }
    @NotNull
    public List<PersonShadow> getShadowsForPerson(Long personId, Long orgId, Connection conn) throws SecSignerException, SQLException {
        if(null == orgId)
            throw new SecSignerException("Cannot get person shadow entries. OrgId is null.");
        if(null == personId)
            throw new SecSignerException("Cannot get person shadow entries. PersonId is null.");

        PersonShadow bo = new PersonShadow();
        bo.setPersonId(personId);
        bo.setShadowOrgId(orgId);

        // Both personId and orgId are set on the example, so the person's shadows in other
        // organisations are excluded.
        return findByExample(bo, conn);
    }

    /**
     * Returns the first of the person's shadows in the org, or null when there are none; no order
     * is set, so with several rows the query decides which comes first.
     */
    public PersonShadow getShadowForPerson(Long personId, Long orgId, Connection conn) throws SecSignerException, SQLException {

        List<PersonShadow> ret = getShadowsForPerson(personId, orgId, conn);
        if(ret.isEmpty())
            return null;
        return ret.get(0);
    }

    public long deleteShadowsByOrg(Long orgId, Connection conn) throws SecSignerException, SQLException {
        if(null == orgId)
            throw new SecSignerException("Cannot delete shadow entries for person. OrgId is null.");

        PersonShadow bo = new PersonShadow();
        bo.setShadowOrgId(orgId);

        // Deletes every shadow of the organisation and returns the count reported by delete.
        return delete(bo, conn);
    }

    public long deleteShadowsForPerson(Long personId, Long orgId, Connection conn) throws SecSignerException, SQLException {
        if(null == orgId)
            throw new SecSignerException("Cannot delete person shadow entries. OrgId is null.");
        if(null == personId)
            throw new SecSignerException("Cannot delete person shadow entries. PersonId is null.");

        PersonShadow bo = new PersonShadow();
        bo.setPersonId(personId);
        bo.setShadowOrgId(orgId);

        // Removes only the given person's shadows within the given org and returns the count
        // reported by delete.
        return delete(bo, conn);
    }
}
