/*
 * Keeps SchedulePeriod entries in a sorted set and sums their getEstimatedRuns values. An empty
 * set yields 0.
 */
package welroren.secsignersigg;

import java.util.Iterator;
import java.util.TreeSet;

import welroren.bo.SchedulePeriod;

public class PeriodSet extends TreeSet<SchedulePeriod> {

    public int totalDuration() {
        int totalDays = 0;

        final Iterator it = iterator();
        while (it.hasNext()) {
            totalDays += ((SchedulePeriod) it.next()).getEstimatedRuns();
        }

        return totalDays;
    }

}
