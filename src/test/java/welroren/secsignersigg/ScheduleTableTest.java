package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.util.Arrays;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import welroren.bo.SchedulePeriod;

/**
 * The period table of the schedule edit page (SecPKI server pages): a period's interval is shown
 * as days, hours, minutes and seconds, switching the loop off moves the end onto the start, and a
 * period that runs into the previous one is marked red.
 */
class ScheduleTableTest {

    /**
     * Periods always start on the full hour and end at half past, so only days and hours vary.
     */
    private static SchedulePeriod period(long startDay, int startHour, long endDay, int endHour, Integer interval) {
        SchedulePeriod period = new SchedulePeriod();
        period.setStartDayOfWeekId(startDay);
        period.setStartHour(startHour);
        period.setStartMinute(0);
        period.setEndDayOfWeekId(endDay);
        period.setEndHour(endHour);
        period.setEndMinute(30);
        period.setInterval(interval);
        return period;
    }

    @Test
    void intervalIsSplitAndTheLoopSwitchesOff() {
        SchedulePeriodTableModel model = new SchedulePeriodTableModel();
        // Interval 93784 s = 86400 + 7200 + 180 + 4, which is 1 day, 2 hours, 3 minutes and 4
        // seconds in columns 7 to 10.
        model.setPeriods(Arrays.asList(period(2, 8, 3, 18, 93784)));

        // Day ids are shown as abbreviations: 2 is "Die", 3 is "Mit"; column 3 is true while an
        // interval is set.
        assertEquals("Die", model.getValueAt(0, 0));
        assertEquals(Boolean.TRUE, model.getValueAt(0, 3));
        assertEquals("Mit", model.getValueAt(0, 4));
        assertEquals(Arrays.asList(1, 2, 3, 4),
                Arrays.asList(model.getValueAt(0, 7), model.getValueAt(0, 8), model.getValueAt(0, 9), model.getValueAt(0, 10)));

        // Switching the loop off clears the interval and moves the end onto the start, day 2 at
        // 08:00.
        model.setValueAt(Boolean.FALSE, 0, 3);
        SchedulePeriod edited = model.getPeriod(0);
        assertNull(edited.getInterval());
        assertEquals(Long.valueOf(2), edited.getEndDayOfWeekId());
        assertEquals(Integer.valueOf(8), edited.getEndHour());
        assertEquals(Integer.valueOf(0), edited.getEndMinute());
    }

    @Test
    void aPeriodRunningIntoThePreviousOneIsMarked() {
        SchedulePeriodTableModel model = new SchedulePeriodTableModel();
        // Monday 08:00 to Tuesday 18:30 and Tuesday 10:00 to 12:30 overlap; Friday does not.
        model.setPeriods(Arrays.asList(period(1, 8, 2, 18, 600), period(2, 10, 2, 12, 600), period(5, 8, 5, 9, 600)));
        JTable table = new JTable(model);
        ScheduleCellRenderer renderer = new ScheduleCellRenderer();

        // Row 1 starts on day 2 at 10:00, before row 0 ends at 18:30, so its start cell turns red.
        assertEquals(Color.red, renderer.getTableCellRendererComponent(table, "Die", false, false, 1, 0).getBackground());
        assertNotEquals(Color.red, renderer.getTableCellRendererComponent(table, "Fre", false, false, 2, 0).getBackground());
        // Only the start columns are marked.
        assertNotEquals(Color.red, renderer.getTableCellRendererComponent(table, "Die", false, false, 1, 4).getBackground());
    }
}
