package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.secpki.bo.SmtpSignDivertTo;

/**
 * Data access for the divert rules (in and out pairs) of an SMTP sign configuration.
 */
public class SmtpSignDivertToDao extends BaseDao<SmtpSignDivertTo> {

	public SmtpSignDivertToDao(RequestContext context, DaoConfig appServer) {
		super(context, appServer);
	}

	@Override
	protected SmtpSignDivertTo createBo() {
		return new SmtpSignDivertTo();
	}

	/**
	 * Retrieve all SmtpSignDivertTo objects from the database
	 * for the given smtpSignConfigId.
	 * 
	 * @param connection Database connection.
	 * @return List of SmtpSignDivertTo objects. Empty list in case of errors.
	 */
	public List<SmtpSignDivertTo> getByConfigId(Long smtpSignConfigId, Connection connection) {
		Logger.logDump("Get SmtpSignDivertTo from database");
		SmtpSignDivertTo divertTo = new SmtpSignDivertTo();
		divertTo.setSmtpSignConfigId(smtpSignConfigId);
		// On an SQL error, the failure is logged and an immutable empty list is returned.
		try {
			return findByExample(divertTo, connection);
		} catch (SQLException e) {
			Logger.logException(e);
			return Collections.emptyList();
		}
	}

	/**
	 * Initialize the default SmtpSignDivertTo objects from the properties file.
	 * 
	 * @return List of SmtpSignDivertTo objects.
	 */
	public List<SmtpSignDivertTo> loadFromProperties() {
		Logger.logTrace("Read SmtpSignDivertTo from properties file");
		List<SmtpSignDivertTo> divertList = new ArrayList<>();
		ServerConfig settings = context.getSettings();
		boolean hasNext = true;
		int index = 0;
		while (hasNext) {
			String divertIn = settings.getSignDivertIn(index);
			String divertOut = settings.getSignDivertOut(index);
			if ((divertIn != null) && (divertOut != null)) {
				SmtpSignDivertTo sdt = new SmtpSignDivertTo();
				sdt.setDivertToIn(divertIn);
				sdt.setDivertToOut(divertOut);
				divertList.add(sdt);
				index++;
			} else {
				hasNext = false;
			}
		}
		return divertList;
	}

	/**
	 * Replaces all SmtpSignDivertTo objects of the given smtpSignConfigId with a new set.
	 * This instruction deletes the existing records and inserts the list of new ones instead.
	 * 
	 * @param divertList List containing the new set of SmtpSignDivertTo objects
	 * @param smtpSignConfigId SmtpSignConfig id, the new set applies to.
	 * @param connection Database connection.
	 * @throws SecSignerException in case of invalid objects or if the update failed critically
	 * @throws BoException
	 * @throws SQLException 
	 */
	public void replaceDivertTos(List<SmtpSignDivertTo> divertList, Long smtpSignConfigId, Connection connection)
			throws SecSignerException, BoException, SQLException {
		Logger.logDump("Update SmtpSignDivertTo");
		// Entries without a config id get this one, changing the passed objects. A different id
		// aborts before any delete, though entries already processed keep the id they were given.
		// A null smtpSignConfigId throws once an entry has an id of its own.
		for (SmtpSignDivertTo ssdt: divertList) {
			if (ssdt.getSmtpSignConfigId() == null) {
				ssdt.setSmtpSignConfigId(smtpSignConfigId);
			} else if (!smtpSignConfigId.equals(ssdt.getSmtpSignConfigId())) {
				throw new SecSignerException("Could not add SmtpSignDivertTo, expected smtpSignConfigId: "
						+ smtpSignConfigId + ", but objects smtpSignConfigId is: " + ssdt.getSmtpSignConfigId());
			}
		}
		SmtpSignDivertTo divertTos = new SmtpSignDivertTo();
		divertTos.setSmtpSignConfigId(smtpSignConfigId);
		// Delete and insert run on the same connection; only if the caller commits both together
		// is this atomic.
		deleteByBo(divertTos, connection);
		insertBatchList(divertList, connection);
	}
}
