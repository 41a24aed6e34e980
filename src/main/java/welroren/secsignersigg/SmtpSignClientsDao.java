package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.secpki.bo.SmtpSignClients;

/**
 * Data access for the client entries of an SMTP sign configuration.
 */
public class SmtpSignClientsDao extends BaseDao<SmtpSignClients> {

	public SmtpSignClientsDao(RequestContext context, DaoConfig appServer) {
		super(context, appServer);
	}

	@Override
	protected SmtpSignClients createBo() {
		return new SmtpSignClients();
	}

	/**
	 * Retrieve all SmtpSignClients from the database for the passed smtpSignConfigId.
	 * 
	 * @param smtpSignConfigId
	 * @param connection Database connection.
	 * @return List of SmtpSignClients objects. Empty list in case of errors.
	 */
	public List<SmtpSignClients> getByConfigId(Long smtpSignConfigId, Connection connection) {
		Logger.logDump("Get SmtpSignClients from database");
		SmtpSignClients client = new SmtpSignClients();
		client.setSmtpSignConfigId(smtpSignConfigId);

		// On an SQL error, the failure is logged and an immutable empty list is returned, so
		// callers must not add to it.
		try {
			return findByExample(client, connection);
		} catch (SQLException e) {
			Logger.logException(e);
			return Collections.emptyList();
		}
	}

	/**
	 * Initialize the default SmtpSignClients from the properties file.
	 * 
	 * @return List of SmtpSignClients objects. Never {@code null}.
	 */
	public List<SmtpSignClients> loadFromProperties() {
		Logger.logTrace("Read SmtpSignClients from properties file");
		List<SmtpSignClients> clients = new ArrayList<>();
		ServerConfig settings = context.getSettings();
		boolean hasNext = true;
		int index = 0;
		while (hasNext) {
			String clientAllowed = settings.getSmtpClientAllowed(index);
			if (clientAllowed != null) {
				SmtpSignClients sc = new SmtpSignClients();
				sc.setClientAllowed(clientAllowed);
				clients.add(sc);
				index++;
			} else {
				hasNext = false;
			}
		}
		return clients;
	}

	/**
	 * Replaces all smtp sign clients of the given smtpSignConfigId with a new set.
	 * This instruction deletes the existing records and inserts the list of new ones instead.
	 * 
	 * @param clientList List containing the new set of smtp sign clients
	 * @param smtpSignConfigId SmtpSignConfig id, the new set applies to.
	 * @param connection Database connection.
	 * @throws SecSignerException in case of invalid objects or if the update failed critically
	 * @throws BoException
	 * @throws SQLException 
	 */
	public void replaceClients(List<SmtpSignClients> clientList, Long smtpSignConfigId, Connection connection)
			throws SecSignerException, SQLException, BoException {
		Logger.logDump("Update SmtpSignClients");
		// Clients without a config id get this one, changing the passed objects themselves. A
		// different id aborts before any delete, though clients already processed keep the id they
		// were given. A null smtpSignConfigId throws once a client has an id of its own.
		for (SmtpSignClients ssc: clientList) {
			if (ssc.getSmtpSignConfigId() == null) {
				ssc.setSmtpSignConfigId(smtpSignConfigId);
			} else if (!smtpSignConfigId.equals(ssc.getSmtpSignConfigId())) {
				throw new SecSignerException("Could not add SmtpSignClient, expected smtpSignConfigId: "
						+ smtpSignConfigId + ", but objects smtpSignConfigId is: " + ssc.getSmtpSignConfigId());
			}
		}
		SmtpSignClients signClients = new SmtpSignClients();
		signClients.setSmtpSignConfigId(smtpSignConfigId);
		// Delete and insert run on the same connection; only if the caller commits both together
		// is this atomic.
		deleteByBo(signClients, connection);
		insertBatchList(clientList, connection);
	}
}
