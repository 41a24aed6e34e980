package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.LicenceCounter;

/**
 * The licence counters' one row, against the PostgreSQL server of this machine: the counters'
 * update thread writes it with empty old values, as LicenceCounters does.
 */
class LicenceCountersTest {

    @Test
    void theOneRowIsUpdatedWithEmptyOldValues() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            LicenceCounterDao dao = new LicenceCounterDao(context, null);
            List<?> existing = dao.readAllBos(con);
            // On an empty table one row is inserted first, so the update has a row to change.
            if (existing == null || existing.isEmpty()) {
                LicenceCounter first = new LicenceCounter();
                first.setResetDate(new Date());
                dao.insert(first, con);
            }
            LicenceCounter counters = new LicenceCounter();
            counters.setSms(Long.valueOf(42));
            // Empty old values must still match the one row, changing only the SMS counter.
            assertEquals(1, dao.update(counters, new LicenceCounter(), con));
            List<?> rows = dao.readAllBos(con);
            // The first row is taken as the only one.
            assertEquals(Long.valueOf(42), ((LicenceCounter) rows.get(0)).getSms());
        });
    }
}
