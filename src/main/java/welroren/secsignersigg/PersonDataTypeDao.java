package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;

import welroren.user.bo.IdProfile;
import welroren.user.bo.OrgPersonData;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserId;

public class PersonDataTypeDao extends BaseDao<PersonDataType> {
    private static int maxId = 20;
    private static int idCount = 10;
    /**
     * Holds the ids 1..10, filled by the static block below.
     */
    public static Long[] ids = new Long[idCount];

    static {
        for (int i = 1; i <= idCount; ++i) {
            ids[i - 1] = (long) i;
        }
    }

    /**
     * True only for 1..10; null counts as -1 and is out of range.
     */
    public static boolean isIdInRange(Long id) {
        int tmpId = (null == id) ? -1 : id.intValue();
        return tmpId > 0 && tmpId <= idCount;
    }

    /**
     * Compares the int value, so very large Long values wrap before comparing with 20.
     */
    public static boolean isAboveMaxId(Long id) {
        if (id == null) {
            return false;
        } else {
            return id.intValue() > maxId;
        }
    }

    /**
     * The range 11..20 lies between the ids in ids and maxId.
     */
    public static boolean isInExtendedRange(Long id) {
        if (id == null) {
            return false;
        } else {
            return id.intValue() >= 11 && id.intValue() <= 20;
        }
    }

    public PersonDataTypeDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    /**
     * Never throws: on success status 0 with the types, or null when the table is empty; on any
     * error status 115 and no types.
     */
    public PersonDataTypesResponse getAllTypes(Connection con) {
        PersonDataTypesResponse ret = new PersonDataTypesResponse();
        PersonDataType personDataType = new PersonDataType();
        try {
            List<PersonDataType> books = findByExample(personDataType, con);
            PersonDataType[] rVal = null;
            if (!books.isEmpty()) {
                rVal = books.toArray(new PersonDataType[0]);
            }
            ret.setTypes(rVal);
            ret.setStatusMsg("OK");
            ret.setStatusCode(0);
        } catch (Exception e) {
            Logger.logException(e);
            Logger.logInfo("Could not access personal data type base table : " + e.getMessage());
            ret.setStatusMsg("Could not access personal data type base table.");
            ret.setStatusCode(115);
        }
        return ret;
    }

    /**
     * Looks up only and never creates; returns null if not found or on error.
     */
    public Long findIdByDescription(Connection con, String description) {
        boolean createDefault = false;
        Long defaultOrgId = getSessionOrgId();
        return findIdOrCreate(con, description, defaultOrgId, createDefault);
    }

    /**
     * Returns the id of the PersonDataType with the given description, or null if there is none (and none was
     * created) or the lookup failed.
     */
    public Long findIdOrCreate(Connection con, String description, Long orgId, boolean createIfUnavailable) {
        try {
            PersonDataType type = findOrCreate(description, createIfUnavailable, orgId, con);
            return type == null ? null : type.getId();
        } catch (SecSignerException | SQLException e) {
            Logger.logExceptionWithMessage(e, "Could not get person data type from database: " + e.getMessage());
            return null;
        }
    }

    public PersonDataType findByDescription(String description, Connection con)
            throws SecSignerException, SQLException {
        return findOrCreate(description, false, getSessionOrgId(), con);
    }

    /**
     * 
     * @param description
     *            fieldName in the DB
     * @param createIfUnavailable
     *            if <code>true</code>, a missing person data type with the given <code>description</code> is
     *            created and added as optional to the organization <code>orgId</code>
     * @param orgId
     *            ID of the organization.
     */
    public PersonDataType findOrCreate(String description, boolean createIfUnavailable, Long orgId, Connection con)
            throws SecSignerException, SQLException {
        if (description == null) {
            throw new SecSignerException("Cannot get the person data type. Fieldname/Description is null.");
        }
        PersonDataType lookupTpl = new PersonDataType();
        lookupTpl.setDescription(description);
        // Description must identify at most one type; several matches throw below.
        List<PersonDataType> types = this.findByExample(lookupTpl, con);

        int typesSize = types.size();
        if (typesSize == 0) {
            Logger.logTrace("No person datatype corresponds to '" + description + "'.");
            if (createIfUnavailable) {
                Logger.logInfo("Create person datatype for field '" + description + "' in org '" + orgId + "' as it does not exists.");
                if (orgId == null) {
                    throw new SecSignerException("Cannot create the person data type. OrgId is null.");
                }
                PersonDataType fallback = new PersonDataType();
                fallback.setDescription(description);
                fallback.setCreatedBy(null);

                // if the creation fails, the unsaved fallback is returned
                try {
                    // lookupTpl carries only the description; createType fills the other defaults.
                    return this.createType(lookupTpl, orgId, con);
                } catch (BoException | SQLException e) {
                    // The fallback has no id, so findIdOrCreate returns null for it.
                    return fallback;
                }
            } else {
                return null;
            }
        } else if (typesSize > 1) {
            throw new SecSignerException("Found '" + typesSize + "' person datatype entries which corresponds to '"
                    + description + "'. Must be exactly one.");
        }
        return types.get(0);
    }

    /**
     * Creates a new PersonDataType, returning the newly created PersonDataType with the assigned ID.
     * 
     * @param bo
     *            - a PersonDataType.
     * @param orgId
     *            ID of the organization the new type is added to as optional, with the next sort value.
     * @return the PersonDataType that was created, with the ID assigned.
     */
    public PersonDataType createType(PersonDataType bo, Long orgId, Connection con)
            throws BoException, SecSignerException, SQLException {
        if (StringUtil.isNullOrEmpty(bo.getDescription())) {
            throw new SecSignerException("Cannot create new ext person data type. Description field is null or empty.");
        }
        PersonDataType findExamplePt = new PersonDataType();
        findExamplePt.setDescription(bo.getDescription());
        // Rejects a duplicate description, since findOrCreate requires it to be unique.
        long existingPts = this.countBo(findExamplePt, con);
        if (existingPts > 0) {
            throw new SecSignerException(
                "Cannot create new ext person data type. There exists " + existingPts + " person data types with the same description."
            );
        }
        // The creator is only set when a user is known; otherwise it stays null.
        if (bo.getCreatedBy() == null && getUserId() != null) {
            bo.setCreatedBy(getUserId().getId());
        }
        if (bo.getDateCreated() == null) {
            bo.setDateCreated(new Date());
        }
        if (bo.getFixedType() == null) {
            bo.setFixedType(false);
        }
        if (bo.getUniqueValue() == null) {
            bo.setUniqueValue(false);
        }
        // save assigns the id that is linked to the org below.
        this.save(bo, con);

        OrgPersonDataDao orgPersonDataDao = new OrgPersonDataDao(context, session);
        OrgPersonData findSortExampleOrgPd = new OrgPersonData();
        findSortExampleOrgPd.setOrgId(orgId);
        // the number of entries of the org is used as sort value of the new entry
        Long sort = orgPersonDataDao.countBo(findSortExampleOrgPd, con);

        // add it to the org (MISC) config
        OrgPersonData orgPersonData = new OrgPersonData();
        orgPersonData.setOrgId(orgId);
        orgPersonData.setPersonDataTypeId(bo.getId());
        orgPersonData.setPersonDataStatusId(OrgPersonData.STATUS_OPTIONAL);
        orgPersonData.setSort(sort);
        orgPersonDataDao.save(orgPersonData, con);

        return bo;
    }

    /**
     * Validation is done against the type and then against the uniqueness.
     * 
     * @param userId
     *            Id of the user to update the external data for.
     * @param pt
     *            PersonDataType
     * @param value
     *            Value to validate.
     * @param orgId
     *            ID of the organization.
     * @param getIdProfileFromDb
     *            Function to retrieve profile with given pdType value and orgId.
     */
    public void validateUniqueness(Long userId, PersonDataType pt, String value, Long orgId,
            BiFunction<String, Long, IdProfile> getIdProfileFromDb, Connection con) throws SecSignerException {
        // An empty value or missing type is not checked.
        if (pt == null || StringUtil.isNullOrEmpty(value)) {
            return;
        }
        DataTypeBl dtBl = new DataTypeBl(context, session);
        if (pt.getDataTypeId() != null) {
            dtBl.validateValue(value, pt.getDataTypeId().intValue(), orgId, getIdProfileFromDb, con);
        }
        // getUniqueValue is unboxed; a null flag throws NullPointerException.
        if (pt.getUniqueValue()) {
            UserIdService userIdService = new UserIdService(context, session);
            List<UserId> foundUserIds = userIdService.getUserIdsForExtPersonData(value, pt.getId().intValue(), orgId, con);
            if (!foundUserIds.isEmpty()) {
                if (foundUserIds.size() > 1) {
                    String info1 =
                        "Cannot update SecSignID because ext person data of type " + pt.getId() + " and content '" + value + "' already exists. (";
                    String info2 = info1 + foundUserIds.size() + " instances exist)";
                    throw new SecSignerException(info2);
                }
                // A single match is allowed only when it belongs to the user being updated.
                if (!foundUserIds.get(0).getId().equals(userId)) {
                    String info3 = "Cannot update SecSignID because ext person data of type " + pt.getId() + " and content '" + value + "' already exists.";
                    throw new SecSignerException(info3);
                }
            }
        }
    }

    @Override
    protected PersonDataType createBo() {
        return new PersonDataType();
    }

}
