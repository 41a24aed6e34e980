/*
 * Models one weekly time window of a schedule, from a start day-of-week id, hour and minute to an
 * end day-of-week id, hour and minute, with an optional interval in seconds between runs. Each
 * calculation turns these into a minute of the week as (dayId-1)*1440 + hour*60 + minute, so day
 * id 1 at 00:00 is minute 0 and the week spans 10080 minutes. compareTo orders periods by their
 * start, and compareToDate places a date relative to the window. isOverlapping and
 * getEstimatedRuns pass the fields to the static helpers rangesOverlap and countRuns. The numeric
 * interface getters expose the same fields by position.
 */
package welroren.bo;

import java.util.Calendar;
import java.util.Date;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.NumericFieldAccessors;

public class SchedulePeriod extends BusinessObject
	implements Comparable<SchedulePeriod>, NumericFieldAccessors
{
	private static final long serialVersionUID = 100010L;
		
	private Long scheduleId;
	
	
        private Long startDayOfWeekId;
	
	private Integer startHour;
	
	private Integer startMinute;
	
	
        private Long endDayOfWeekId;
	
	private Integer endHour;
	
	private Integer endMinute;
	
	private Integer interval;
	
    private static String methodNames [] = {
    		"isOverlapping",
            "getEstimatedRuns",
            "getContentAsString"
    };
    
	private static final String attributeNames[] = {
			"scheduleID",  // 0
			"startDayOfWeekID",    // 1
			"startHour",     // 2
			"startMinute",    // 3
			"endDayOfWeekID",    // 4
			"endHour",    // 5
			"endMinute",     // 6
			"interval",    // 7
				};
	
	/**
	 * Positional accessors of NumericFieldAccessors: the first and second longs are scheduleId and
	 * startDayOfWeekId, the third long is endDayOfWeekId, and ints one to five are start hour,
	 * start minute, end hour, end minute and interval.
	 */
	@Override
	public Long getFirstLongValue() {
		return scheduleId;
	}
	
	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}
	
	@Override
	public Long getSecondLongValue() {
		return startDayOfWeekId;
	}
	
	public void setStartDayOfWeekId(Long dayOfWeekId) {
		this.startDayOfWeekId = dayOfWeekId;
	}
	
	@Override
	public Integer getFirstIntValue() {
		return startHour;
	}	
	
	public void setStartHour(Integer startHour) {
		this.startHour = startHour;
	}

	@Override
	public Integer getSecondIntValue() {
		return startMinute;
	}	
	
	public void setStartMinute(Integer startMinute) {
		this.startMinute = startMinute;
	}

	@Override
	public Long getThirdLongValue() {
		return endDayOfWeekId;
	}
	
	public void setEndDayOfWeekId(Long dayOfWeekId) {
		this.endDayOfWeekId = dayOfWeekId;
	}
	
	@Override
	public Integer getThirdIntValue() {
		return endHour;
	}	
	
	public void setEndHour(Integer endHour) {
		this.endHour = endHour;
	}

	@Override
	public Integer getFourthIntValue() {
		return endMinute;
	}	
	
	public void setEndMinute(Integer endMinute) {
		this.endMinute = endMinute;
	}

	@Override
	public Integer getFifthIntValue() {
		return interval;
	}
	
	public void setInterval(Integer interval) {
		this.interval = interval;
	}
	
	@Override
	public int compareTo(SchedulePeriod obj) {
		// Null checks come first, so nulls sort lowest: a null argument or a null field in the
		// argument makes this period greater, and a null field here makes it smaller.
		if ( obj == null)
			return 1;
		if ( obj.startDayOfWeekId == null)
			return 1;
		if ( startDayOfWeekId == null)
			return -1;
		if ( obj.startHour == null)
			return 1;
		if ( startHour == null)
			return -1;
		if ( obj.startMinute == null)
			return 1;
		if ( startMinute == null)
			return -1;
		// Example: day id 2 at 9:30 gives 1*1440 + 570 = 2010.
		int a = (startDayOfWeekId.intValue()-1)*24*60 + startHour*60 + startMinute;
		int b = (obj.startDayOfWeekId.intValue()-1)*24*60 + obj.startHour*60 + obj.startMinute;
		
		return Integer.compare(a, b);
	}
	
	public int compareToDate(Date date) {
		// Uses a calendar in the default time zone; all six start and end fields must be set, or
		// unboxing them throws.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int day = cal.get(Calendar.DAY_OF_WEEK);
		// Calendar counts Sunday as 1 and Monday as 2; here Monday is day 0
		// and Sunday is the last day of the week
		if ( day == 1) 
			day = 6; // Sunday
		else
			day = day-2;
		day = day*24*60 + cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
		int start = (startDayOfWeekId.intValue()-1)*24*60 + startHour*60 + startMinute;
		int end = (endDayOfWeekId.intValue()-1)*24*60 + endHour*60 + endMinute;
		
		// Non-wrapping window: -1 before the start, 0 from the start up to but excluding the end,
		// and 1 at or after the end.
		if ( start <= end) {
			if ( day < start)
				return -1;
			if ( day < end)
				return 0;
			return 1;
		} else {
			// The window wraps past the week's end, so 1 is never returned. Example: Sunday 01:00
			// gives 6*1440 + 60 = 8700; with a window from day 7 at 22:00 (9960) to day 1 at 06:00
			// (360), 8700 is not below 360 but is below 9960, so the result is -1.
			if ( day < end)
				return 0;
			if ( day < start)
				return -1;
			return 0;
		}
		
	}
    
	/**
	 * Needs every start and end field of both periods set; converts both windows to minutes of the
	 * week and lets rangesOverlap decide.
	 */
	public boolean isOverlapping(SchedulePeriod obj) {
		return rangesOverlap(
				  (startDayOfWeekId.intValue()-1)*24*60 + startHour*60 + startMinute,
				  (endDayOfWeekId.intValue()-1)*24*60 + endHour*60 + endMinute,
				  (obj.startDayOfWeekId.intValue()-1)*24*60 + obj.startHour*60 + obj.startMinute,
				  (obj.endDayOfWeekId.intValue()-1)*24*60 + obj.endHour*60 + obj.endMinute
				);
	}
    
	public int getEstimatedRuns() {
		return countRuns(
				  startDayOfWeekId, startHour, startMinute, endDayOfWeekId, endHour, endMinute,
				  interval
				);
	}
    
    private static boolean isInRange(int minute, int start, int end) {
		// check if period is definitly within the same week
		if ( start < end) {
			return (minute>=start && minute<=end);
		} else { // period wraps past the end of the week
			// When start is not below end, the range is treated as wrapping, so a minute counts if
			// it is at or after the start or at or before the end.
			return (minute>=start || minute<=end);
		}
	}

	static boolean rangesOverlap(int p1Start, int p1End, int p2Start, int p2End) {
		// Two ranges overlap if any endpoint of one lies inside the other; for example, 480-600
		// and 540-700 overlap because 540 lies in 480-600.
		return (isInRange(p1Start,p2Start,p2End) || isInRange(p1End,p2Start,p2End) ||
				    isInRange(p2Start,p1Start,p1End) || isInRange(p2End,p1Start,p1End));
	}
	
        
	static int countRuns ( 
			Long startDayOfWeekId, Integer startHour, Integer startMinute,
			Long endDayOfWeekId, Integer endHour, Integer endMinute,
			Integer interval
			) {
		// With no interval the window counts as a single run.
		if ( null == interval)
			return 1;
		int a = (startDayOfWeekId.intValue()-1)*24*60 + startHour*60 + startMinute;
		int b = (endDayOfWeekId.intValue()-1)*24*60 + endHour*60 + endMinute;
		int duration = b-a;
		// A negative span means the window wraps, so a full week of 10080 minutes is added.
		if (duration<0)
			duration += 7*24*60;
		// Minutes times 60 gives seconds, which are divided by the interval in seconds; for
		// example, 08:00 to 10:00 with an interval of 1800 gives 1 + 7200/1800 = 5 runs.
		int runs =  1+((60*duration)/interval);
		return runs;
	}

	
	/**
	 * Returns the names of BO attributes
	 * 
	 * @return a String array containing BO attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
    @Override
    public String[] getOptionalAttributes() {
    	return methodNames;
    }
    

	public Long getStartDayOfWeekId() {
		return startDayOfWeekId;
	}

	public Integer getStartHour() {
		return startHour;
	}

	public Integer getStartMinute() {
		return startMinute;
	}

	public Long getEndDayOfWeekId() {
		return endDayOfWeekId;
	}

	public Integer getEndHour() {
		return endHour;
	}

	public Integer getEndMinute() {
		return endMinute;
	}

	/**
	 * @return the seconds between two runs, or null for a single run
	 */
	public Integer getInterval() {
		return interval;
	}

	public Long getScheduleID() {
		return scheduleId;
	}
}
