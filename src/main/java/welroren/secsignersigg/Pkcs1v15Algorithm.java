package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The RSA PKCS#1 v1.5 padding of RSA signatures, with the date until which it may be used.
 */
public class Pkcs1v15Algorithm extends SignatureAlgorithm {

	/** Date until which the padding may be used, set from the algorithm catalog. */
	private static Date deadline = null;

	/**
	 * Set the date until which the RSA PKCS#1 v1.5 padding may be used.
	 * @param date the date, null for the default
	 */
	public static void setDeadline(Date date) {
		// Static, so the date applies to every instance. Null brings back the default date.
		Pkcs1v15Algorithm.deadline = date;
		Logger.logTrace("PKCS#1 v1.5 padding will loose its evidence value at " + date + ".");
	}

	@Override
	public String getType() {
		return "signature padding";
	}

	@Override
	public String getName() {
		return "PKCS#1 v1.5";
	}

	@Override
	public int getCode() {
		return 6029;
	}

	@Override
	public Date getExpirationDate(int len1, int len2) {
		// Both lengths are ignored. GregorianCalendar months count from 0, so month 0 is January;
		// the time is midnight in the default time zone.
		return null != deadline ? deadline : new GregorianCalendar(2026, 0, 1).getTime();
	}
}
