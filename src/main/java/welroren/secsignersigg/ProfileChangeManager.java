/*
 * Records, reads, formats and deletes the history of user profile changes through BaseDao's
 * example-based queries. Each change row holds a user, a change type, old and new values, who
 * modified it, who confirmed it and a creation time. Reads come back newest first and can be
 * turned into a display map keyed by change id. A null user id, and on insert a null type, is
 * rejected with IllegalArgumentException before any database call, while database failures are
 * logged and rethrown as SecSignerException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.user.bo.ProfileChange;

public class ProfileChangeManager extends BaseDao<ProfileChange> {

    public ProfileChangeManager(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected ProfileChange createBo() {
        return new ProfileChange();
    }

    /**
     * Old and new values, modifiedBy and confirmedBy may be null and are stored as given; the
     * creation date is always the current time, never a value from the caller.
     */
    public void addProfileChange(final Long userIdId, final Long profileChangeTypeId, final String oldValue,
                                 final String newValue, final Long modifiedBy, final Long confirmedBy,
                                 final Connection conn) throws SecSignerException {
        if (userIdId == null) {
            throw new IllegalArgumentException("userIdId is null");
        }
        if (profileChangeTypeId == null) {
            throw new IllegalArgumentException("profileChangeType is null");
        }

        ProfileChange change = new ProfileChange();
        change.setUserIdId(userIdId);
        change.setProfileChangeTypId(profileChangeTypeId);
        change.setOldValue(oldValue);
        change.setNewValue(newValue);
        change.setModifiedBy(modifiedBy);
        change.setConfirmedBy(confirmedBy);
        change.setDateCreated(new Date());
        try {
            save(change, conn);
        } catch (BoException | SecSignerException | SQLException e) {
            Logger.logException(e);
            Logger.logError("Can't insert profile change for userIdId " + userIdId + " and profileChangeType + "
                    + profileChangeTypeId + ": " + e.getMessage());
            throw new SecSignerException("Can't add to profile change history in db: " + e.getMessage());
        }
    }

    /**
     * Get all profile changes in descending date created order
     * @param userIdId the user for which the profile changes are to be retrieved
     * @param profileChangeTypeId the profile change type. If null, all profile changes for the user are returned.
     * @param conn the db connection
     * @return
     * @throws SecSignerException
     */
    public List<ProfileChange> getProfileChanges(final Long userIdId, final Long profileChangeTypeId,
                                                 final Connection conn) throws SecSignerException {
        if (userIdId == null) {
            throw new IllegalArgumentException("userIdId is null");
        }
        ProfileChange profileChange = new ProfileChange();
        profileChange.setUserIdId(userIdId);
        profileChange.setProfileChangeTypId(profileChangeTypeId);
        // Sorting by the dateCreated property descending puts the newest change at index 0.
        profileChange.setOrderBy("dateCreated DESC");
        try {
            return findByExample(profileChange, conn);
        } catch (SQLException e) {
            Logger.logException(e);
            Logger.logError("Can't get profile changes for userIdId " + userIdId + " and profileChangeType "
                    + profileChangeTypeId + ": " + e.getMessage());
            throw new SecSignerException("Can't get profile change history from db: " + e.getMessage());
        }
    }

    /**
     * Builds an insertion-ordered map from change id string to a map with type, dateCreated,
     * oldValue and newValue; a null list gives an empty map. Example: change 42 of type 1 with old
     * value null and new value "abc" becomes "42" mapped to type "Mobile Phone Number", its
     * formatted date, oldValue "" and newValue "abc".
     */
    public static Map<String, Object> formatChangesForDisplay(final List<ProfileChange> changes) {
        // A fresh formatter per call keeps this static method free of shared SimpleDateFormat
        // state, since that class is not thread-safe; it formats in the JVM's default time zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // LinkedHashMap keeps the input order, so a list read newest first stays newest first; a
        // repeated id overwrites the earlier entry in place.
        final Map<String, Object> changesMap = new LinkedHashMap<>();
        if (changes != null) {
            for (ProfileChange change : changes) {
                final Map<String, String> changeMap = new HashMap<>();
                changeMap.put("type", ProfileChangeTypeManager.describeType(change.getProfileChangeTypId().intValue()));
                changeMap.put("dateCreated", sdf.format(change.getDateCreated()));
                changeMap.put("oldValue", change.getOldValue() != null ? change.getOldValue() : "");
                changeMap.put("newValue", change.getNewValue() != null ? change.getNewValue() : "");
                changesMap.put(change.getId().toString(), changeMap);
            }
        }
        return changesMap;
    }

    /**
     * A null profileChangeTypeId leaves the type unset on the example, as in getProfileChanges, so
     * the delete covers all of the user's change types; the count reported by delete is returned.
     */
    public long deleteProfileChanges(final Long userIdId, final Long profileChangeTypeId, final Connection conn)
            throws SecSignerException {
        if (userIdId == null) {
            throw new IllegalArgumentException("userIdId is null");
        }
        ProfileChange toDelete = new ProfileChange();
        toDelete.setUserIdId(userIdId);
        toDelete.setProfileChangeTypId(profileChangeTypeId);
        try {
            return delete(toDelete, conn);
        } catch (SQLException | SecSignerException e) {
            Logger.logException(e);
            Logger.logError("Can't delete profile changes for userIdId " + userIdId + " and profileChangeType "
                    + profileChangeTypeId + ": " + e.getMessage());
            throw new SecSignerException("Can't delete profile change history from db: " + e.getMessage());
        }
    }
}
