package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import welroren.bo.SchedulePeriod;

/**
 * A worker that starts a {@link ScheduleThread} repeatedly.
 */
public class ScheduleWorker extends Thread {

	private ScheduleThread scheduleThread;
	
	private String name;
	
	/**
	 * Time to start at or <code>null</code> for immediate.
	 */
	private Date firstRun;
	
	/**
	 * Limits the number of runs.
	 */
	private int maxRuns; 
	
	/**
	 * Number of times the schedule has been started.
	 */
	private long runCount; 
	
	/**
	 * Time periods when this schedule shall run.
	 */
	private PeriodSet periods;

	/**
	 * When this is set to <code>true</code> the scheduler shall stop soon. 
	 */
	private boolean stopRequested;

	/**
	 * Thread name before the run number is added.
	 */
	private String baseThreadName;

	/**
	 * Last computed start time.
	 */
	private long nextRun;
	
	/**
	 * Minimum time between starts of any scheduler.
	 */
	private long minGapMillis;

	/**
	 * Set of start times that are currently planned in all threads.
	 */
	private static Collection<Date> plannedStarts = new LinkedList<Date>(); 

	private Random random = new Random();
	
	/**
	 * Constructor
	 */
	public ScheduleWorker() {
	}
	
	/**
	 * Constructor
	 */
	public ScheduleWorker(String name, ScheduleThread scheduleThread) {
		this();
		this.name = name;
		this.scheduleThread = scheduleThread;
	}
	
	/**
	 * Initializes the scheduler.
	 * 
	 * @param periods list of time periods
	 * @param minGapMillis minimum time between starts of any scheduler
	 * @throws SecSignerException
	 */
	public void initialize(PeriodSet periods, long minGapMillis) throws SecSignerException {
		this.periods = periods;
		this.minGapMillis = minGapMillis;

		// Negative arguments mean no previous run and no wished limit; with checkMinGap true this
		// also reserves the first start slot.
		this.firstRun = computeStart(-1, -1, minGapMillis, true);
		// Captured once so each run can prefix its number and restore the plain name afterwards.
		baseThreadName = this.getName();
	}
	
	/**
	 * @param nextStart start of the last run, or a negative number if there was none
	 * @param nextLimit start time wished by the schedule or 0
	 * @param minGapMillis minimum time between starts of any scheduler
	 * @param checkMinGap <code>true</code> to keep the minimum gap to other schedulers' starts
	 * @return start date
	 * @throws SecSignerException
	 */
	private final Date computeStart(long nextStart, long nextLimit, long minGapMillis, boolean checkMinGap) throws SecSignerException {
		long millisToNextStart = -1;
		
		Date now = new Date();
		SchedulePeriod current = null;
		SchedulePeriod next = null;
		
		boolean beforeSchedule = true;
		for (Iterator<SchedulePeriod> it = periods.iterator(); it.hasNext(); ) {
			SchedulePeriod p = it.next();
			// A result of 0 means now lies inside p; positive periods are skipped, and the first
			// negative one becomes the next period.
			int result = p.compareToDate(now);
			if (0 == result) {
				current = p;
				if (it.hasNext())
					next = it.next();
				break;
			}
			if (0 < result) {
				beforeSchedule = false;
				continue;
			}
			// Special case where the currently active period is the last one, reaching into the first:
			if (beforeSchedule && periods.size() > 1) {
				SchedulePeriod last = periods.last();
				if (last.compareToDate(now) == 0) {
					current = last;
					break;
				}
			}
			next = p;
			break;
		}

		/* Find next execution time within current period.
		 */
		if (null != current) {
			Integer interval = current.getFifthIntValue();
			int intervalSeconds = 0;
			if (null != interval) {
				intervalSeconds = interval.intValue();
			}
			if (1 <= intervalSeconds) {
				if (nextStart < 0) {
					long start = now.getTime();
					// Aligning backwards gives the period's start in this week at or before now,
					// the base for interval stepping.
					nextStart = alignToPeriod(current, start, true);
					// Step in whole intervals from the period's start up to now.
					for (millisToNextStart = nextStart; millisToNextStart < start; millisToNextStart += intervalSeconds * 1000L) {
					}
				} else {
					// Steps from the previous planned start, not from the actual end of the run,
					// so run time does not shift later starts.
					millisToNextStart = nextStart + intervalSeconds * 1000; 
					if (nextLimit > 0 && nextLimit < millisToNextStart) {
						millisToNextStart = nextLimit;
					}
				}
				// If the stepped time leaves the current period, fall back to the next period's
				// weekly start point.
				if (0 != current.compareToDate(new Date(millisToNextStart))) {
					millisToNextStart = -1;
				}
			}
		}
		
		/* Each period has startpoints, depending on a weekly cycle.
		 * Use the next startpoint. 
		 */
		if (millisToNextStart < 0) {
			if (null == next) {
				/* Wrap around to the first period. */
				next = periods.first();
			}
			if (nextStart < 0)
				nextStart = now.getTime();
			// Example: next period is Monday 08:00 and now is Monday 09:00, so the result is the
			// following Monday 08:00.
			millisToNextStart = alignToPeriod(next, nextStart, false);
		}
		
		
		/* If planned start time is close to another schedule's
		 * planned start time, try to shift our start time.
		 */
		if (checkMinGap && minGapMillis > 0) {
			int maxShift = 10;
			
			// Adds 0 to 1023 ms of random offset so workers with equal periods do not all try the
			// same slot first.
			for (millisToNextStart += random.nextInt() & 0x3ff; ; ) {
				if (reserveStart(millisToNextStart, minGapMillis)) {
					break;
				}
				Logger.logVerbose("Planned start at " + new Date(millisToNextStart) + " is rather close to another scheduler's start. Will wait " + minGapMillis + " more millis.");
				// Each rejected slot moves the start later by one full gap, and the loop tries
				// again.
				millisToNextStart += minGapMillis;
				// After repeated shifts the last candidate is kept without a reservation, so a
				// close neighbour is then possible.
				if (--maxShift < 0) {
					Logger.logVerbose("Rescheduled the planned start " + 10 + " times. Will use it anyway.");
					break;
				}
			}
		}
		
		return new Date(millisToNextStart);
	}

	/**
	 * 
	 * @param p the period whose weekly start point is used
	 * @param millisNow reference time
	 * @param isBackwards use <code>true</code> if a time before <code>millisNow</code> may be returned.
	 * @return the period's start point in milliseconds
	 * @throws SecSignerException
	 */
	private static long alignToPeriod(SchedulePeriod p, long millisNow, boolean isBackwards)
			throws SecSignerException {
		Date now = new Date(millisNow);

		/* DB values 1 to 7 run from Monday to Sunday, java.util.Calendar starts with Sunday. */
		int calendarDayOfWeek;
		Long dayOfWeek = p.getSecondLongValue();
		// Any value other than 1 to 7 throws, so a bad period stops the schedule computation
		// instead of guessing a day.
		switch (dayOfWeek.intValue()) {
		case 1:
			calendarDayOfWeek = Calendar.MONDAY;
			break;
		case 2:
			calendarDayOfWeek = Calendar.TUESDAY;
			break;
		case 3:
			calendarDayOfWeek = Calendar.WEDNESDAY;
			break;
		case 4:
			calendarDayOfWeek = Calendar.THURSDAY;
			break;
		case 5:
			calendarDayOfWeek = Calendar.FRIDAY;
			break;
		case 6:
			calendarDayOfWeek = Calendar.SATURDAY;
			break;
		case 7:
			calendarDayOfWeek = Calendar.SUNDAY;
			break;
		default:
			throw new SecSignerException("Invalid day-of-week ID: "
					+ dayOfWeek);
		}
		Calendar next = Calendar.getInstance();
		next.setTime(now);
		// The fields are set within the week of millisNow; the following checks move the result by
		// whole weeks to the requested side.
		next.set(Calendar.DAY_OF_WEEK, calendarDayOfWeek);
		next.set(Calendar.HOUR_OF_DAY, p.getFirstIntValue().intValue());
		next.set(Calendar.MINUTE, p.getSecondIntValue().intValue());
		next.set(Calendar.SECOND, 0);
		
		// Backwards allows a result equal to millisNow; forwards requires a time strictly after
		// it.
		if (isBackwards)
		{
			if (next.getTime().after(now))
				next.add(Calendar.WEEK_OF_YEAR, -1);
		}
		else if (!next.getTime().after(now))
			next.add(Calendar.WEEK_OF_YEAR, 1);
	
		return next.getTime().getTime();
	}

	/**
	 * Starts thread that will call a schedule's {@link ScheduleThread} task until canceled.
	 */
	@Override
	public void run() {
		Logger.logInfo("Starting Scheduler '" + name + "'");
		SimpleDateFormat df = createDateFormat();
		
		if (null != firstRun) {
			String firstRunStr = df.format(firstRun);
			Logger.logInfo("First scheduled run of '" + name + "' at " + firstRunStr);
			
			try {
				sleepUntil(firstRun);
			} catch (InterruptedException ix) {
				String errorMsg = "Scheduler " + name + " interrupted while waiting for its first start: " + ix;
				if (stopRequested)
					Logger.logVerbose(errorMsg + ", because schedule shall end.");
				else
					Logger.logWarning(errorMsg);
			}
		}
		// Checked even if the sleep ended normally, because cancel() may have set the flag without
		// the interrupt landing in the sleep.
		if (stopRequested) {
			Logger.logWarning("Scheduler '" + name + "' ends before its first run.");
			return;
		}
		
		Date nextExec = firstRun;
		long nextLimit = 0;
		int runs = 0;
		boolean abort = false;
		// && binds tighter than ||: with maxRuns 0 the loop does not end here, and it returns only
		// on a stop request or a failed computeStart.
		while (maxRuns == 0 || runs <= maxRuns && !abort) {
			// nextRun is 0 only before the first run, which therefore starts right after the
			// initial sleep without recomputing.
			if (nextRun != 0) {
		        try {
		        	nextExec = computeStart(nextRun, nextLimit, minGapMillis, true);
		        	// A wished start is used for exactly one computation.
		        	nextLimit = 0;
				} catch (Exception e) {
					Logger.logError("Next scheduled run of '" + name + "' " +
							"cannot be computed. Schedule ends ." + e.getMessage());
					Logger.logException(e);
					return;
				}
				String nextExecStr = df.format(nextExec);
		        Logger.logVerbose("Next scheduled run of '" + name + "' at " + nextExecStr);
		        
				try {
					sleepUntil(nextExec);
				} catch (InterruptedException ix) {
					String errorMsg = "Scheduler " + name + " interrupted while waiting for its next run: " + ix; 
					if (stopRequested)
						Logger.logVerbose(errorMsg + ", because schedule shall end.");
					else
						Logger.logError(errorMsg);
				}
				if (stopRequested) {
					Logger.logInfo("Scheduler ends '" + name + "'");
					return;
				}
			}
			long nowMillis = System.currentTimeMillis();
			try {
				// checkMinGap is false so this estimate does not reserve a slot in the shared
				// start list.
				scheduleThread.getSchedule().setProbableNextStart(computeStart(System.currentTimeMillis(), 0, minGapMillis, false));
			}
			catch (Exception e ) {
				// Not fatal: the next start is computed again later.
				Logger.logError("Probable next scheduled run of '" + name + "' " +
				"cannot be computed: " + e.getMessage());
			}
			
	        runCount++;
	        setName("run" + runCount + ">" + baseThreadName);
	        
			try {
				abort = scheduleThread.runSchedule(true);
			} finally {
				// Restored in finally, so a throwing run does not leave the run number in the
				// thread name.
				setName(baseThreadName);
			}

			if (null != scheduleThread) {
				 /* Did the schedule request to be restarted soon? */
				Date wishNextRun = scheduleThread.getSchedule().getWishedNextStart();
				if (null != wishNextRun) {
					scheduleThread.getSchedule().setWishedNextStart(null);
					SimpleDateFormat dmf = createDateFormat();
					Logger.logVerbose("Schedule '" + name + "' wishes to be started again at " + dmf.format(wishNextRun));
					// A wish at or before this run's start is ignored, as it could not move the
					// next start forward.
					if (wishNextRun.getTime() > nowMillis)
						nextLimit = wishNextRun.getTime();
					else
						Logger.logWarning("Schedule '" + name + "' wishes to be started again at " + dmf.format(wishNextRun)
								+ " but that's before the current start. Therefore the wish is most likely not reasonable and will be denied.");
				}
			}
			runs += maxRuns == 0 ? 0 : 1;
			
			// Keeps the planned time, not the actual one, so the next interval is counted from the
			// plan.
			nextRun = nextExec == null ? nowMillis : nextExec.getTime();
		}
	}
	
	/**
	 * Cancels the schedule's thread.
	 */
	public void cancel() {
		stopRequested = true;
		// The interrupt ends a pending sleep early; the flag tells the loop that the interruption
		// means stop.
		this.interrupt();
	}
	
	private static SimpleDateFormat createDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Gets the planned start time of the last run of this scheduler.
	 * The time gets updated after each run.
	 * 
	 * @return time in milliseconds or 0 if no run has finished so far.
	 */
	public long getNextRun() {
		return nextRun;
	}

	/**
	 * Man vergibt sich Plaetze fuer Starts, damit die Starts gewisse
	 * Abstaende haben. Diese Methode soll so schnell wie moeglich
	 * ausgefuehrt werden.
	 * 
	 * @param wishedStart
	 * @param minMillisGap
	 * @return <code>true</code> denn der wishedStart ist allein.
	 */
	synchronized private static boolean reserveStart(long wishedStart, long minMillisGap) {
		// Static and synchronized, so all workers check and add to the shared plannedStarts under
		// one class lock.
		Date now = new Date();

		/* Compare new candidate with all planned starts. */
		for (Iterator<Date> it = plannedStarts.iterator(); it.hasNext(); ) {
			Date d = it.next();
			// Starts already in the past are dropped here, and this is the only removal from the
			// list.
			if (d.before(now)) {
				it.remove();
				continue;
			}
			// Example: gap 5000 ms, planned 12:00:00.000, wished 12:00:03.000 gives a distance of
			// 3000 ms, so the wish is rejected.
			if (minMillisGap > Math.abs(d.getTime() - wishedStart)) {
				return false;
			}
		}
		/* Candidate accepted. Add to the plannedStarts. */
		plannedStarts.add(new Date(wishedStart));
		
		return true;
	}

	private final void sleepUntil(Date nextExec) throws java.lang.InterruptedException {
		// Waking 50 ms late makes sure the clock has passed the planned time when the loop exits.
		long wakeup = nextExec.getTime() + 50;
		for (long sleepMillis; (sleepMillis = wakeup - System.currentTimeMillis()) >= 50; ) {
			// Long sleeps take 99 % of the remaining time and then re-check the clock, e.g. 10050
			// ms remaining sleeps 9949 ms, then about 101 ms.
			if (sleepMillis > 1000)
				sleepMillis *= 0.99;
			Logger.logTrace("Schedule '" + name + "' will sleep " + sleepMillis + " millis");
			Thread.sleep(sleepMillis);
		}
	}

}
