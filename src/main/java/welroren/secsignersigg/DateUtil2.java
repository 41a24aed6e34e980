package welroren.secsignersigg;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates for the licence counting: the counting year is the calendar year.
 */
public final class DateUtil2
{
    private DateUtil2()
    {
    }

    public static Date now()
    {
        return new Date();
    }

    /** @return the start of the current counting year, 1 January 00:00:00.000 local time */
    public static Date getStartOfCountingYear()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
