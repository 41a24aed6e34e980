package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.secpki.bo.SmtpSignSubjRepl;

/**
 * Data access for the subject replacement rules (in and out pairs) of an SMTP sign configuration.
 */
public class SmtpSignSubjReplDao extends BaseDao<SmtpSignSubjRepl> {

	public SmtpSignSubjReplDao(RequestContext context, DaoConfig appServer) {
		super(context, appServer);
	}

	@Override
	protected SmtpSignSubjRepl createBo() {
		return new SmtpSignSubjRepl();
	}

	/**
	 * Retrieve all SmtpSignSubjRepl objects from the database
	 * for the given smtpSignConfigId.
	 * 
	 * @param connection Database connection.
	 * @return List of SmtpSignSubjRepl objects. Empty list in case of errors.
	 */
	public List<SmtpSignSubjRepl> getByConfigId(Long smtpSignConfigId, Connection connection) {
		Logger.logDump("Get SmtpSignSubjRepl from database");
		SmtpSignSubjRepl replacements = new SmtpSignSubjRepl();
		replacements.setSmtpSignConfigId(smtpSignConfigId);
		// On an SQL error, the failure is logged and an immutable empty list is returned.
		try {
			return findByExample(replacements, connection);
		} catch (SQLException e) {
			Logger.logException(e);
			return Collections.emptyList();
		}
	}

	/**
	 * Initialize the default subject replacements from the properties file.
	 * 
	 * @return List of SmtpSignSubjRepl objects.
	 */
	public List<SmtpSignSubjRepl> loadFromProperties() {
		List<SmtpSignSubjRepl> replacemntList = new ArrayList<>();
		ServerConfig settings = context.getSettings();
		boolean hasNext = true;
		int index = 0;
		while (hasNext) {
			String replaceIn = settings.getSubjectReplaceInput(index);
			String replaOut = settings.getSubjectReplaceOutput(index);
			if ((replaceIn != null) && (replaOut != null)) {
				SmtpSignSubjRepl ssr = new SmtpSignSubjRepl();
				ssr.setSubjectReplaceIn(replaceIn);
				ssr.setSubjectReplaceOut(replaOut);
				replacemntList.add(ssr);
				index++;
			} else {
				hasNext = false;
			}
		}
		return replacemntList;
	}

	/**
	 * Replaces all SmtpSignSubjRepl objects of the given smtpSignConfigId with a new set.
	 * This instruction deletes the existing records and inserts the list of new ones instead.
	 * 
	 * @param replaceList List containing the new set of SmtpSignSubjRepl objects
	 * @param smtpSignConfigId SmtpSignConfig id, the new set applies to.
	 * @param connection Database connection.
	 * @throws SecSignerException in case of invalid objects or if the update failed critically
	 * @throws BoException
	 * @throws SQLException 
	 */
	public void replaceReplacements(List<SmtpSignSubjRepl> replaceList, Long smtpSignConfigId, Connection connection)
			throws SecSignerException, BoException, SQLException {
		Logger.logDump("Update SmtpSignSubjRepl");
		// Entries without a config id get this one, changing the passed objects. A different id
		// aborts before any delete, though entries already processed keep the id they were given.
		// A null smtpSignConfigId throws once an entry has an id of its own.
		for (SmtpSignSubjRepl ssr: replaceList) {
			if (ssr.getSmtpSignConfigId() == null) {
				ssr.setSmtpSignConfigId(smtpSignConfigId);
			} else if (!smtpSignConfigId.equals(ssr.getSmtpSignConfigId())) {
				throw new SecSignerException("Could not add SmtpSignSubjRepl, expected smtpSignConfigId: "
						+ smtpSignConfigId + ", but objects smtpSignConfigId is: " + ssr.getSmtpSignConfigId());
			}
		}
		SmtpSignSubjRepl replacements = new SmtpSignSubjRepl();
		replacements.setSmtpSignConfigId(smtpSignConfigId);
		// Delete and insert run on the same connection; only if the caller commits both together
		// is this atomic.
		deleteByBo(replacements, connection);
		insertBatchList(replaceList, connection);
	}
}
