/*
 * Reads and deletes transaction history rows through the example-based finder and delete inherited
 * from BaseDao. Each method builds a fresh TransRelHstry pattern and runs it on the connection the
 * caller passes in. Old-history cleanup reads its retention period from the organisation's
 * UserConfig and logs a deletion record when rows were removed.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.TransRelHstry;
import welroren.user.bo.UserConfig;

public class TransRelHstryBl extends BaseDao<TransRelHstry> {

    public TransRelHstryBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected TransRelHstry createBo() {
        return new TransRelHstry();
    }

    public TransRelHstry findLatestByUserId(@NotNull Long userIdId, @NotNull Connection connection) throws SQLException {
        // Fails with a NullPointerException carrying this message before any query runs.
        Objects.requireNonNull(userIdId, "The userIdId is null -> can't get TransRelHstry item");

        TransRelHstry transRelHstry = new TransRelHstry();
        transRelHstry.setUserIdId(userIdId);
        // Newest rows come first, so index 0 is the latest match; the example also sets
        // authSessionId to 1.
        transRelHstry.setOrderBy("dateCreated DESC");
        transRelHstry.setAuthSessionId(1L);

        List<TransRelHstry> transRelHstryList = findByExample(transRelHstry, connection);
        // No matching row yields null rather than an exception.
        if (!transRelHstryList.isEmpty()) {
            return transRelHstryList.get(0);
        }
        return null;
    }

    public void deleteOldTransHistory(OrgSchedule sched, Connection connection) throws SecSignerException, SQLException, BoException {
        Long orgId = sched.getOrgId();

        UserConfig config = new UserConfigDao(context, session).findConfig(orgId, connection);
        // Without a config there is no retention period, so nothing is deleted.
        if (config == null) {
            Logger.logTrace("Did not find a user config for org with ID '" + orgId + "'. Cannot delete old transaction history.");
            return;
        }

        Long timePeriod = config.getDltTransHistOlder();
        // A null, zero or negative period skips deletion. The period is negated for daysFromNow,
        // so a period of 30 passes -30.
        if (timePeriod != null && timePeriod > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
            Date days = DateUtils.daysFromNow(-1 * timePeriod.intValue());
            Logger.logVerbose("Deleting transaction history of org '" + orgId + "' which is older than " + sdf.format(days) + ".");

            TransRelHstry pattern = new TransRelHstry();
            // Restricting to the org keeps other organisations' history untouched.
            pattern.setOrgId(orgId);
            // operator 9 is " <= ?"
            pattern.addCondition("DateCreated", 9, days);
            long records = delete(pattern, connection);

            Logger.logVerbose("Deleted " + records + " transaction history entries of org '" + orgId + "' because they were older than " + sdf.format(days) + ".");
            // The deletion record is written only when at least one row was removed; an empty pass
            // leaves no record.
            if (records > 0) {
                DataDeletionHistDao dataDeletionHistDao = new DataDeletionHistDao(context, session);
                dataDeletionHistDao.logDeletion(2, records, "Schedule TransRelHstryBL.deleteTransactionHistoryOfSecSignIDUsers", orgId, connection);
            }
        } else {
            Logger.logVerbose("Did not delete any transaction history because no time period is configured in the user config");
        }
    }

    /**
     * Delete records from TRANSRELHSTRY for a given userId.
     *
     * @param userIdId id of the user
     * @return amount of deleted entries
     */
    public long deleteByUserId(@NotNull Long userIdId, @NotNull Connection connection) throws SecSignerException, SQLException {
        Objects.requireNonNull(userIdId, "The userIdId is null -> can't delete TransRelHstry");

        // The first pass removes rows where the user is the main user, the second rows where the
        // user is the PIN user. A row matching both is removed in the first pass, so the returned
        // sum counts it only once.
        TransRelHstry pattern = new TransRelHstry();
        pattern.setUserIdId(userIdId);
        long records = delete(pattern, connection);
        Logger.logVerbose("Deleted " + records + " transaction history entries of userIdId '" + userIdId);

        pattern = new TransRelHstry();
        pattern.setPinUserIdId(userIdId);
        long pinUsers = delete(pattern, connection);
        Logger.logVerbose("Deleted " + pinUsers + " transaction history entries of pinUserIdId '" + userIdId);

        return records + pinUsers;
    }
}
