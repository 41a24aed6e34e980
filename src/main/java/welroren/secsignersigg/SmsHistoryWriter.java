package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;
import welroren.user.bo.IdProfile;

/**
 * Writes a SmsHistory entry.
 */
public class SmsHistoryWriter extends HistoryEntryWriter {

	/**
	 * When null, no IdProfile lookup is done and only the status and SecSign ID fields are
	 * written.
	 */
	private Long userIdId;

	/**
	 * Returns the Userid Id.
	 * @return Userid Id
	 */
	public Long getUserIdId() {
		return userIdId;
	}

	/**
	 * Sets the Userid Id.
	 * @param userIdId New Userid Id
	 */
	public void setUserIdId(final Long userIdId) {
		this.userIdId = userIdId;
	}

	/**
	 * Called to write a history entry.
	 */
	@Override
	public void writeHistory(final SmsHistory bo, final RemSigHstryConf smsHistoryConf,
			final RequestContext context, final DaoConfig daoConfig, final Connection con) throws SQLException, ServiceException {
		// Writes the value inherited from the base class and the Userid Id
		bo.setStatus(status);
		bo.setUserIdId(this.userIdId);
		// Writes the SecSign ID name
		final SecSignIdBL secSignIdDao = new SecSignIdBL(context, daoConfig);
		// Read even when isLogSecSignId is false; if no SecSignID is found, the SecSign ID field
		// is left unset.
		final SecSignID secSignID = secSignIdDao.readByUserIdId(this.userIdId, con);
		if (smsHistoryConf.isLogSecSignId() && secSignID != null) {
			bo.setSecSignId(secSignID.getSecSignId());
		}
		// Each profile field is copied only when both a profile exists and the matching log flag
		// in the config is enabled.
		if (getUserIdId() != null) {
			// Reads the SecSign ID details of the given Id from the database
			final IdProfileDao idProfileDao = new IdProfileDao(context, daoConfig);
			final IdProfile secsiggUserData = idProfileDao.readByUserIdId(getUserIdId(), con);
			if (secsiggUserData != null) {
				if (smsHistoryConf.isLogFirstName()) {
					bo.setFirstName(secsiggUserData.getFirstName());
				}
				if (smsHistoryConf.isLogLastName()) {
					bo.setLastName(secsiggUserData.getLastName());
				}
				if (smsHistoryConf.isLogDepartment()) {
					// Store the department into SmsHistory
					bo.setDepartment(secsiggUserData.getDepartment());
				}
				if (smsHistoryConf.isLogEmailAddress()) {
					// Store the e-mail address into SmsHistory
					bo.setEmailAddress(secsiggUserData.getEmailAddress());
				}
			} else {
				// A missing profile is only traced; the entry is still written without these
				// fields.
				Logger.logTrace("Could not get an IdProfile for the given useridid " + getUserIdId() + " profile info will not be written to SMS history.");
			}
		}
	}
}
