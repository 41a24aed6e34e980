package welroren.secsignersigg;

import java.util.Date;

/**
 * Holds a start and an end date exactly as given. The constructor checks neither their order nor
 * null.
 */
public class DateRange {
	private Date start;
	private Date end;

	/**
	 * Creates a new initialized DateRange object.
	 *
	 * @param start
	 *            the start date
	 * @param end
	 *            the end date
	 */
	public DateRange(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

}
