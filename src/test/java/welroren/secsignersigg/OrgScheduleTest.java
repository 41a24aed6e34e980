/*
 * Tests the built-in schedules of organisations. checkDefaultSchedules stores, for a new
 * organisation, the schedules that its licence allows. A schedule thread refuses a built-in
 * process without a licence. The admin client's stop request deactivates only the schedule it
 * names.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import welroren.bo.Schedule;
import welroren.user.bo.UserId;

/**
 * The built-in schedules of the organisations (DefaultOrgSchedule): the start puts them into the
 * database as far as the licence allows, and the schedule threads run them.
 */
class OrgScheduleTest {

    /**
     * Server process names of two built-in schedules: the first needs the SecSign ID licence, and
     * the second is stored without it.
     */
    private static final String GRACE_PERIOD_DELETION = "welroren.mobile.bl.SecSignIDBL.deleteExpiredGracePeriodIds";
    private static final String INACTIVE_PROFILE_DELETION = "welroren.mobile.bl.SecSignIDUseBL.deleteProfileOfInactiveSecSignIDUsers";

    @Test
    void organisationGetsTheBuiltInSchedulesThatTheLicenceAllows() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            // An id between 1,000,000 and 1,999,999 that changes from run to run; a nanoTime of
            // 123456789012, for example, gives 1,789,012.
            long orgId = 1_000_000L + System.nanoTime() % 1_000_000L;
            try (PreparedStatement st = con.prepareStatement("INSERT INTO " + context.getSettings().getDbSchema("secpkidb")
                    + ".Org (OrgId, shortName, name) VALUES (?, ?, ?)")) {
                st.setLong(1, orgId);
                st.setString(2, "org" + orgId);
                st.setString(3, "Test org");
                st.executeUpdate();
            }
            DefaultOrgSchedule.checkDefaultSchedules(orgId, context, con);

            OrgScheduleDao dao = new OrgScheduleDao(context, null);
            // After the check, a row exists for the profile deletion and none for the grace period
            // deletion.
            assertNotNull(dao.getScheduleByProcess(INACTIVE_PROFILE_DELETION, orgId, con));
            assertNull(dao.getScheduleByProcess(GRACE_PERIOD_DELETION, orgId, con), "the SecSign ID schedules need their licence");
        });
    }

    @Test
    void scheduleThreadOfBuiltInProcessNeedsLicence() throws Exception {
        RequestContext context = StartedServer.start();
        Schedule schedule = new Schedule();
        schedule.setServerProcess(GRACE_PERIOD_DELETION);
        schedule.setName("grace period");
        assertTrue(DefaultOrgSchedule.isDefaultProcess(GRACE_PERIOD_DELETION));
        // The constructor itself refuses the built-in process, so no thread is created, and the
        // message names the licence.
        ServiceException refused = assertThrows(ServiceException.class, () -> new ScheduleThread(context, schedule, null, "test", true));
        assertTrue(refused.getMessage().contains("Licence"), refused.getMessage());
    }

    @Test
    void adminClientStopsTheScheduleItNames() throws Exception {
        UserId admin = SecPkiRequester.admin("schedstop");
        // Two active schedules with the same process and organisation, so the check below shows
        // that the stop selects by id and not by process.
        long other = StartedServer.sql("INSERT INTO secpki.schedule(orgid, serverprocess, description, active) VALUES (?, ?, ?, ?) RETURNING scheduleid",
                admin.getOrgId(), INACTIVE_PROFILE_DELETION, "other", 1);
        long id = StartedServer.sql("INSERT INTO secpki.schedule(orgid, serverprocess, description, active) VALUES (?, ?, ?, ?) RETURNING scheduleid",
                admin.getOrgId(), INACTIVE_PROFILE_DELETION, "running", 1);
        StopSchedulerRequest stop = new StopSchedulerRequest();
        stop.setSchedulerId((int) id);
        ProfileResponse stopped = (ProfileResponse) SecPkiApiRequestsTest.execute(stop, admin);
        assertEquals(0, stopped.getStatusCode(), stopped.getStatusMsg());
        // The stopped schedule's active flag becomes 0, while the other schedule's flag stays 1.
        assertEquals(0, StartedServer.sql("SELECT active FROM secpki.schedule WHERE scheduleid = ?", id));
        assertEquals(1, StartedServer.sql("SELECT active FROM secpki.schedule WHERE scheduleid = ?", other), "only the named schedule stops");
    }
}
