/*
 * Checks how the user status history DAO orders and limits its queries. Each test stores one user
 * with two active statuses through historyOfTwo and reads them back on a connection that
 * StartedServer.rolledBack hands in. The DAO's own lookups and findByExample are checked, with the
 * order and the row limit set on the example object.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.user.bo.UserId;
import welroren.user.bo.UserStatusHistory;

/**
 * The order that a query's business object is given (setOrderBy, setCode) and its row limit, against the PostgreSQL server
 * of this machine.
 */
class QueryOrderTest {

    @Test
    void theLastStatusIsTheNewestAndTheFirstAfterADateTheOldest() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            UserStatusHistoryDao history = new UserStatusHistoryDao(context, null);
            Long userIdId = historyOfTwo(context, history, con);
            // getLastActiveUserStatus picks the later of the two stored dates, 2_000_000_000_000
            // ms, not the one inserted first.
            assertEquals(new Date(2_000_000_000_000L), history.getLastActiveUserStatus(con, userIdId).getStatusChangeDate());
            // With Date(0) before both rows, the first status of type 1 after it is the earlier
            // one, 1_000_000_000_000 ms.
            assertEquals(new Date(1_000_000_000_000L),
                    history.getFirstUserStatusOfTypeAfter(1, new Date(0), con, userIdId).getStatusChangeDate());
        });
    }

    @Test
    void orderItemsThatAreNoAttributeOrDirectionAreLeftOut() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            UserStatusHistoryDao history = new UserStatusHistoryDao(context, null);
            UserStatusHistory pattern = new UserStatusHistory();
            pattern.setUserIdId(historyOfTwo(context, history, con));
            // Split at the commas, the first two items carry extra SQL text, so only
            // "statusChangeDate desc" can order the rows. Both rows still come back, newest first.
            pattern.setOrderBy("1; DELETE FROM UserStatusHistory, pinErrorCount DESC; --, statusChangeDate desc");
            List<UserStatusHistory> found = history.findByExample(pattern, con);
            assertEquals(2, found.size());
            assertEquals(new Date(2_000_000_000_000L), found.get(0).getStatusChangeDate());
        });
    }

    @Test
    void theOrderOfSetCodeAndTheRowLimitOfEitherSetterAreRendered() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            UserStatusHistoryDao history = new UserStatusHistoryDao(context, null);
            UserStatusHistory newest = new UserStatusHistory();
            newest.setUserIdId(historyOfTwo(context, history, con));
            newest.setCode("statusChangeDate DESC");
            // setModifiedTime(1) limits the result to one row. With the DESC order from setCode,
            // that row is the newest.
            newest.setModifiedTime(1);
            List<UserStatusHistory> found = history.findByExample(newest, con);
            assertEquals(1, found.size());
            assertEquals(new Date(2_000_000_000_000L), found.get(0).getStatusChangeDate());
            UserStatusHistory any = new UserStatusHistory();
            any.setUserIdId(newest.getUserIdId());
            // setMaxBoNr is the second setter that limits the rows, here with no order given, so
            // only the count is checked.
            any.setMaxBoNr(1);
            assertEquals(1, history.findByExample(any, con).size());
        });
    }

    /**
     * @return a new user with an active status of 2001 stored before one of 2033
     */
    private static Long historyOfTwo(RequestContext context, UserStatusHistoryDao history, Connection con)
            throws Exception {
        UserId user = new UserId();
        user.setOrgId(1L);
        user.setUserIdTypeId(1L);
        // Saving the user gives it the id that each status row and the return value use.
        new UserIdService(context, null).saveBoFlagged(user, con, true);
        // The older date is inserted first, so an order by insertion and an order by date agree on
        // the oldest row but not on the newest.
        for (long time : new long[] { 1_000_000_000_000L, 2_000_000_000_000L }) {
            UserStatusHistory status = new UserStatusHistory();
            status.setUserIdId(user.getId());
            status.setUserStatusTypeId(1L);
            status.setStatusChangeDate(new Date(time));
            history.insert(status, con);
        }
        return user.getId();
    }
}
