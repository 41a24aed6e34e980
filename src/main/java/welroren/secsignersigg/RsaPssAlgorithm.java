package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The RSA-PSS padding of RSA signatures, with the date until which it may be used.
 */
public class RsaPssAlgorithm extends SignatureAlgorithm {

	/** Date until which the padding may be used, set from the algorithm catalog. */
	private static Date deadline = null;

	/**
	 * Set the date until which the RSA-PSS padding may be used.
	 * @param date the date, null for the default
	 */
	public static void setDeadline(Date date) {
		// The date is static and applies to every instance; null brings back the default.
		RsaPssAlgorithm.deadline = date;
		Logger.logTrace("RSA-PSS padding will loose its evidence value at " + date + ".");
	}

	@Override
	public String getType() {
		return "signature padding";
	}

	@Override
	public String getName() {
		return "RSA-PSS";
	}

	@Override
	public int getCode() {
		return 6029;
	}

	@Override
	public Date getExpirationDate(int len1, int len2) {
		// The default is 1 January 2031, because GregorianCalendar counts months from 0, in the
		// default time zone. The two lengths do not change the date.
		return null != deadline ? deadline : new GregorianCalendar(2031, 0, 1).getTime();
	}
}
