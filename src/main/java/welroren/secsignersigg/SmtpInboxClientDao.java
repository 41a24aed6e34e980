package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.secpki.bo.SmtpInboxClient;

/**
 * Data access for the client entries of an SMTP inbox configuration.
 */
public class SmtpInboxClientDao extends BaseDao<SmtpInboxClient> {

	public SmtpInboxClientDao(RequestContext context, DaoConfig appServer) {
		super(context, appServer);
	}

	@Override
	protected SmtpInboxClient createBo() {
		return new SmtpInboxClient();
	}

	/**
	 * Retrieve a List of SmtpInboxClient objects for the passed smtpInboxConfigId.
	 * 
	 * @param smtpInboxConfigId
	 * @param connection Database connection.
	 * @return List of SmtpInboxClient objects. Empty list in case of errors.
	 */
	public List<SmtpInboxClient> getByConfigId(Long smtpInboxConfigId, RequestContext context, Connection connection) {
		SmtpInboxClient recipient = new SmtpInboxClient();
		recipient.setSmtpInboxConfigId(smtpInboxConfigId);
		// On an SQL error, the failure is logged and an empty list is returned.
		try {
			return findByExample(recipient, connection);
		} catch (SQLException e) {
			Logger.logException(e);
			return new ArrayList<>();
		}
	}

	/**
	 * Initialize the default SmtpInboxClients from the properties file.
	 * 
	 * @return List of SmtpInboxClient objects. Never {@code null}.
	 */
	public List<SmtpInboxClient> loadFromProperties() {
		ServerConfig settings = context.getSettings();

		List<SmtpInboxClient> prefillClients = new ArrayList<>();
		boolean hasNext = true;
		int index = 0;
		while (hasNext) {
			final String clientAllowed = settings.getInboxClientAllowed(index);
			if (clientAllowed != null) {
				SmtpInboxClient client = new SmtpInboxClient();
				client.setClientAllowed(clientAllowed);
				prefillClients.add(client);
				index++;
			} else {
				hasNext = false;
			}
		}
		return prefillClients;
	}

	/**
	 * Replaces all SmtpInboxClients of the given smtpInboxConfigId with a new set.
	 * This instruction deletes the existing records and inserts the list of new ones instead.
	 * 
	 * @param emailClientList List containing the new set of SmtpInboxClients
	 * @param smtpInboxConfigId SmtpInboxConfig id, the new set applies to.
	 * @param connection Database connection.
	 * @throws SecSignerException in case of invalid objects or if the update failed critically
	 * @throws SQLException 
	 */
	public void replaceClients(List<SmtpInboxClient> emailClientList, Long smtpInboxConfigId, Connection connection)
			throws SecSignerException, SQLException, BoException {
		SmtpInboxClient example = new SmtpInboxClient();
		example.setSmtpInboxConfigId(smtpInboxConfigId);
		// Delete and insert run on the same connection; only if the caller commits both together
		// is this atomic.
		deleteByBo(example, connection);

		insertBatchList(emailClientList, connection);
	}

}
