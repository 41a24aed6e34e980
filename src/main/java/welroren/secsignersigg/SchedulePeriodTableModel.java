/*
 * Holds an editable list of SchedulePeriod objects and shows each one as an 11-column table row.
 * Each period's interval, stored in seconds, is split into day, hour, minute and second columns
 * for display. When one of those parts is edited, the interval is rebuilt from all four. The list
 * is re-sorted by SchedulePeriod's natural order after adds, replacements and start-time edits, so
 * row indices refer to sorted positions. Setting or clearing Loop creates or removes the interval.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import welroren.bo.SchedulePeriod;

class SchedulePeriodTableModel extends AbstractTableModel {
    /**
     * Header texts use HTML line breaks for two-line captions; positions match the
     * getValueAt/setValueAt switch cases and the renderer's tooltips.
     */
    private String[] columnNames = { "<html>Start<br>Tag</html>", //StartDay
            "<html><br>Stunde</html>", //StartHour
            "<html><br>Minute</html>", //StartMinute
            "Schleife", //Loop
            "<html>Ende<br>Tag</html>", //EndDay
            "<html><br>Stunde</html>", //EndHour
            "<html><br>Minute</html>", //EndMinute
            "<html>Takt<br>Tage</html>", //DayInterval
            "<html><br>Stunden</html>", //HourInterval
            "<html><br>Minuten</html>", //MinuteInterval
            "<html><br>Sekunden</html>" }; //SecondInterval
    /**
     * Indexed by day id minus one; parseDayOfWeek maps these texts back by prefix, e.g. "Mit" to 3
     * and "Son" to 7.
     */
    private String[] dayNames = { "Mon", "Die", "Mit", "Don", "Fre", "Sam", "Son" };
    private ArrayList<SchedulePeriod> periods = new ArrayList<SchedulePeriod>();

    public SchedulePeriodTableModel() {
        super();
    }

    /**
     * The list is re-sorted, so the new period may not end up in the last row.
     */
    public void addPeriod(SchedulePeriod period) {
        periods.add(period);
        sortPeriods();
    }

    /**
     * A null list leaves the model empty.
     */
    public void setPeriods(List<SchedulePeriod> newPeriods) {
        periods.clear();

        if (null != newPeriods) {
            periods.addAll(newPeriods);
        }

        sortPeriods();
    }

    public SchedulePeriod getPeriod(int row) {
        return periods.get(row);
    }

    /**
     * Returns the internal list itself, so changes made through it reach the model without firing
     * table events.
     */
    public List<SchedulePeriod> getPeriods() {
        return periods;
    }

    /**
     * Rows may move when sorted, so a full data-changed event is fired instead of row-level
     * events.
     */
    private final void sortPeriods() {
        Collections.sort(periods);
        fireTableDataChanged();
    }

    /**
     * The size is read before clearing so the deleted range can be reported; nothing is fired when
     * the list was already empty.
     */
    public void clearPeriods() {
        int size = periods.size();
        periods.clear();

        if (size > 0) {
            fireTableRowsDeleted(0, size - 1);
        }
    }

    public String getColumnName(int c) {
        return columnNames[c];
    }

    public int getRowCount() {
        return periods.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * The interval is split by whole units, e.g. 93784 seconds: 1 day (86400), remainder 7384
     * gives 2 hours, remainder 184 gives 3 minutes and 4 seconds.
     */
    public Object getValueAt(int row, int column) {
        SchedulePeriod period = periods.get(row);
        Integer secs = period.getInterval();
        int days = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        if (null != secs) {
            int l = secs.intValue();
            days = l / 86400;
            l = l % 86400;
            hours = l / 3600;
            l = l % 3600;
            minutes = l / 60;
            seconds = l % 60;
        }

        switch (column) {
            case 0: { //StartDay
                // Day ids 1..7 map to indices 0..6; any other id throws.
                return dayNames[period.getStartDayOfWeekId().intValue() - 1];
            }

            case 1: { //StartHour
                return period.getStartHour();
            }

            case 2: { //StartMinute
                return period.getStartMinute();
            }

            case 3: { //Loop
                // The Loop column is true exactly when an interval is set.
                return (secs != null);
            }

            case 4: { //EndDay
                return dayNames[period.getEndDayOfWeekId().intValue() - 1];
            }

            case 5: { //EndHour
                return period.getEndHour();
            }

            case 6: { //EndMinute
                return period.getEndMinute();
            }

            case 7: { //DayInterval
                return Integer.valueOf(days);
            }

            case 8: { //HourInterval
                return Integer.valueOf(hours);
            }

            case 9: { //MinuteInterval
                return Integer.valueOf(minutes);
            }

            case 10: { //SecondInterval
                return Integer.valueOf(seconds);
            }

            default:
                return "#";
        }
    }

    /**
     * The current interval is first split into parts so that editing one part keeps the other
     * three when the total is rebuilt below.
     */
    public void setValueAt(Object val, int row, int column) {
        SchedulePeriod period = periods.get(row);
        Integer secs = period.getInterval();
        int days = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        if (null != secs) {
            int l = secs.intValue();
            days = l / 86400;
            l = l % 86400;
            hours = l / 3600;
            l = l % 3600;
            minutes = l / 60;
            seconds = l % 60;
        }

        boolean updateInterval = false;
        boolean sortRequired = false;

        switch (column) {
            case 0: { //StartDay
                period.setStartDayOfWeekId(Long.valueOf(parseDayOfWeek((String) val)));
                sortRequired = true;
                break;
            }

            case 1: { //StartHour
                // Hours are clamped into 0..23, e.g. 25 becomes 23 and -3 becomes 0; minutes below
                // are clamped into 0..59 the same way.
                period.setStartHour(Integer.valueOf(Math.max(0, Math.min(23, ((Integer) val).intValue()))));
                sortRequired = true;
                break;
            }

            case 2: { //StartMinute
                period.setStartMinute(Integer.valueOf(Math.max(0, Math.min(59, ((Integer) val).intValue()))));
                sortRequired = true;
                break;
            }

            case 3: { //Loop
                // Checking Loop replaces any existing interval with 60 seconds.
                if (((Boolean) val).booleanValue()) {
                    // set interval to 60 seconds so it contains a value
                    period.setInterval(Integer.valueOf(60));
                } else {
                    // disable loop by setting interval to null and reset end date to start date
                    period.setInterval((Integer) null);
                    period.setEndDayOfWeekId(period.getStartDayOfWeekId());
                    period.setEndHour(period.getStartHour());
                    period.setEndMinute(period.getStartMinute());
                }

                // update table
                fireTableRowsUpdated(row, row);
                break;
            }

            case 4: { //EndDay
                // End edits set updateInterval, so the interval is rebuilt and stored even when
                // none was set, e.g. 0 seconds when all parts were zero, which makes Loop read
                // true.
                period.setEndDayOfWeekId(Long.valueOf(parseDayOfWeek((String) val)));
                updateInterval = true;
                break;
            }

            case 5: { //EndHour
                period.setEndHour(Integer.valueOf(Math.max(0, Math.min(23, ((Integer) val).intValue()))));
                updateInterval = true;
                break;
            }

            case 6: { //EndMinute
                period.setEndMinute(Integer.valueOf(Math.max(0, Math.min(59, ((Integer) val).intValue()))));
                updateInterval = true;
                break;
            }

            case 7: { //DayInterval
                days = ((Integer) val).intValue();
                updateInterval = true;
                break;
            }

            case 8: { //HourInterval
                hours = ((Integer) val).intValue();
                updateInterval = true;
                break;
            }

            case 9: { //MinuteInterval
                minutes = ((Integer) val).intValue();
                updateInterval = true;
                break;
            }

            case 10: { //SecondInterval
                seconds = ((Integer) val).intValue();
                updateInterval = true;
                break;
            }
        }

        if (updateInterval) {
            // limit intervals to a maximum of one week
            if (days >= 7) {
                days = 7;
                hours = 0;
                minutes = 0;
                seconds = 0;
            }

            // For example, 1 day, 2 hours, 3 minutes and 4 seconds give 86400 + 7200 + 180 + 4 =
            // 93784.
            int newInterval = days * 24 * 60 * 60 + hours * 60 * 60 + minutes * 60 + seconds;
            period.setInterval(Integer.valueOf(newInterval));

            // update table
            fireTableDataChanged();
        }

        // Start-day, start-hour and start-minute edits can change the sort order, so the list is
        // re-sorted, which also refreshes the whole table.
        if (sortRequired) {
            sortPeriods();
        }
    }

    // maps a German day name to its id, Monday = 1 ... Sunday = 7
    private static int parseDayOfWeek(String day) {
        // Matching is by lowercase prefix; any text not matching the first six prefixes maps to 7,
        // and a null argument throws a NullPointerException.
        String text = day.toLowerCase();

        if (text.startsWith("mo")) {
            return 1;
        }

        if (text.startsWith("di")) {
            return 2;
        }

        if (text.startsWith("mi")) {
            return 3;
        }

        if (text.startsWith("do")) {
            return 4;
        }

        if (text.startsWith("fr")) {
            return 5;
        }

        if (text.startsWith("sa")) {
            return 6;
        }

        return 7;
    }

    /**
     * Every cell is editable, including end and interval cells the renderer shows as disabled.
     */
    public boolean isCellEditable(int row, int column) {
        return true;
    }

    /**
     * JTable picks default editors by these classes, which must match the casts in setValueAt:
     * Boolean for Loop, String for day names, Integer for all others.
     */
    public Class<?> getColumnClass(int column) {
        if (column == 3) {
            return Boolean.class;
        }

        if ((column == 0) || (column == 4)) {
            return String.class;
        }

        return Integer.class;
    }

    /**
     * Removing a row keeps the remaining order intact, so only a single-row delete is fired, with
     * no re-sort.
     */
    public void removePeriod(int row) {
        periods.remove(row);
        fireTableRowsDeleted(row, row);
    }
}
