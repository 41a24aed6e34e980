package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.ContactShadow;
import welroren.mobile.bo.SecSignID;

/**
 * Business Logic for entity class ContactShadow.
 *
 */
public class ContactShadowBl extends BaseDao<ContactShadow> {

    public ContactShadowBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected ContactShadow createBo() {
        return new ContactShadow();
    }

    /**
     * Deletes the given object with the delete flag set to false.
     * <p/>
     * See {@link welroren.secsignersigg.AbstractEntityBl#deleteByBo(BusinessObject, Connection)}.
     *
     * @param obj the object to be deleted.
     * @param con the database connection to use.
     * @throws SecSignerException if an error has occurred.
     * @throws SQLException       if an error has occurred.
     */
    @Override
    public void deleteByBo(BusinessObject obj, Connection con) throws SecSignerException, LengthLimitException, SQLException {
        delete(obj, con);
    }

    /**
     * Creates a contact shadow based on the object to be copied from and sets the date.
     *
     * @param fromObj The source object.
     * @return A shadow from the source object.
     */
    public ContactShadow createShadow(BusinessObject fromObj) {
        // The copy is made into a fresh BO, so the source object is left unchanged.
        ContactShadow contactSh = copyValues(fromObj, createBo());
        // The creation date is the time the shadow is built, not the time it is stored.
        contactSh.setDateCreated(new Date());
        return contactSh;
    }

    /**
     * Gets a list of shadow contacts that belong to an organization.
     *
     * @param orgId The orgId
     * @param con   The connection to use.
     * @return A list of shadow contacts for the given organization.
     * @throws java.sql.SQLException
     */
    public List<ContactShadow> getShadowsByOrg(Long orgId, Connection con) throws SQLException, SecSignerException {
        if (orgId == null) {
            // The organization is required so the query cannot return shadows from all
            // organizations.
            throw new SecSignerException("Cannot get contact shadow entries. OrgId is null.");
        }

        ContactShadow shadowQuery = new ContactShadow();
        shadowQuery.setOrgId(orgId);
        List<ContactShadow> shadows = findByExample(shadowQuery, con);

        // Attach the SecSignIDs matching the creators of the shadows
        if (!shadows.isEmpty()) {
            ContactShadow shadowSubQuery = new ContactShadow();
            // This placeholder value on the column is used only to build the subquery below.
            shadowSubQuery.setCreatedBy(-1L);

            ContactShadow subJoin = new ContactShadow();
            subJoin.setOrgId(orgId);
            // The subquery selects the createdBy values of this organization's shadows.
            subJoin.remove(shadowSubQuery);
            subJoin.setName("ContactShadow");

            SecSignID secSignIdQuery = new SecSignID();
            secSignIdQuery.setOrgId(orgId);
            try {
                // Restricts SecSignIDs to users who created a shadow, using operator code 12 with
                // the subquery.
                secSignIdQuery.addCondition("UserIdId", 12, subJoin);
            } catch (BoException ex) {
                Logger.logException(ex);
                throw new SecSignerException("Cannot get SecSignID from database: " + ex.getMessage(), ex);
            }

            List<SecSignID> secSignIdList = new SecSignIdBL(context, session).findByExample(secSignIdQuery, con);

            // When one user has several IDs, the last one found wins.
            Map<Long, SecSignID> secSignId = new HashMap<>();
            for (SecSignID id : secSignIdList) {
                secSignId.put(id.getUserIdId(), id);
            }

            for (ContactShadow shadow : shadows) {
                // Shadows whose creator has no SecSignID get null.
                shadow.setSecSignId(secSignId.get(shadow.getCreatedBy()));
            }
        }

        return shadows;
    }

    /**
     * Inserts a shadow entry for a contact.
     *
     * @param contactId ID of the contact.
     * @param orgId     The orgId.
     * @return The number returned by the insert.
     * @throws SecSignerException
     */
    public long deleteByContact(Long contactId, Long orgId, Connection con) throws SecSignerException, SQLException {
        if (orgId == null) {
            throw new SecSignerException("Cannot delete contact shadow entries. OrgId is null.");
        }
        if (contactId == null) {
            throw new SecSignerException("Cannot delete contact shadow entries. ContactId is null.");
        }

        ContactShadow shadowQuery = new ContactShadow();
        shadowQuery.setShadowContactId(contactId);
        shadowQuery.setOrgId(orgId);

        // The shadow row only records the contact and its organization.
        return insertBo(shadowQuery, con);
    }

    /**
     * Inserts a shadow entry for a person.
     *
     * @param personId ID of the person.
     * @param orgId    The orgId.
     * @return The number returned by the insert.
     * @throws SecSignerException
     */
    public long deleteByPerson(Long personId, Long orgId, Connection con) throws SecSignerException, SQLException {
        if (orgId == null) {
            throw new SecSignerException("Cannot delete contact shadow entries. OrgId is null.");
        }
        if (personId == null) {
            throw new SecSignerException("Cannot delete contact shadow entries. PersonId is null.");
        }

        ContactShadow shadowQuery = new ContactShadow();
        shadowQuery.setPersonId(personId);
        shadowQuery.setOrgId(orgId);

        // Inserts a shadow row for the person; nothing is deleted.
        return insertBo(shadowQuery, con);
    }

    /**
     * Gets a list of shadow contacts that belong to an organization and that belong to a shadow contact ID.
     *
     * @param contactId The contact ID of the original, but removed contact.
     * @param orgId     The orgId
     * @param con       The connection to use.
     * @return A list of contact shadows matching the criteria.
     * @throws SecSignerException
     * @throws SQLException
     */
    public List<ContactShadow> getShadowsByContact(Long contactId, Long orgId, Connection con) throws SecSignerException, SQLException {
        if (orgId == null) {
            throw new SecSignerException("Cannot get contact shadow entries. OrgId is null.");
        }
        if (contactId == null) {
            throw new SecSignerException("Cannot get contact shadow entries. ContactId is null.");
        }

        ContactShadow shadowQuery = new ContactShadow();
        shadowQuery.setShadowContactId(contactId);
        shadowQuery.setOrgId(orgId);
        return findByExample(shadowQuery, con);
    }

    /**
     * Gets a shadow contact related to an original contact.
     *
     * @param contactId The contact ID of the original, but removed contact.
     * @param orgId     The orgId
     * @param con       The connection to use.
     * @return The first matching contact shadow or null if there is none.
     * @throws SecSignerException
     * @throws SQLException
     */
    public ContactShadow getShadowByContact(Long contactId, Long orgId, Connection con) throws SecSignerException, SQLException {
        // The validation and null checks are done in getShadowsByContact.
        List<ContactShadow> contacts = getShadowsByContact(contactId, orgId, con);
        if (contacts.isEmpty()) {
            return null;
        }
        // If several shadows match, which one comes first depends on the query order.
        return contacts.get(0);
    }

    /**
     * Inserts a shadow entry for an organization.
     *
     * @param orgId The orgId.
     * @return The number returned by the insert.
     * @throws SecSignerException
     */
    public long deleteByOrg(Long orgId, Connection con) throws SecSignerException, SQLException {
        if (orgId == null) {
            throw new SecSignerException("Cannot delete shadow entries for contact. OrgId is null.");
        }

        ContactShadow shadowQuery = new ContactShadow();
        shadowQuery.setOrgId(orgId);

        // Inserts one shadow row that carries only the organization.
        return insertBo(shadowQuery, con);
    }

}
