package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import welroren.secpki.bo.SmtpCheckClient;

/**
 * Data access for the client entries of an SMTP check configuration.
 */
public class SmtpCheckClientDao extends BaseDao<SmtpCheckClient> {

	public SmtpCheckClientDao(RequestContext context, DaoConfig appServer) {
		super(context, appServer);
	}

	@Override
	protected SmtpCheckClient createBo() {
		return new SmtpCheckClient();
	}

	/**
	 * Retrieve all SmtpCheckClients with the passed smtpCheckConfigId.
	 * 
	 * @param smtpCheckConfigId
	 * @param connection Database connection.
	 * @return List of SmtpCheckClient objects. Empty list in case of errors.
	 */
	public List<SmtpCheckClient> getByConfigId(Long smtpCheckConfigId, Connection connection) {
		// A null config id is rejected, because an example with no filter set could match every
		// row.
		Objects.requireNonNull(smtpCheckConfigId, "Can not get SmtpCheckClients, smtpCheckConfigId was null");
		Logger.logDump("Get SmtpCheckClients for smtpCheckConfigId: " + smtpCheckConfigId);
		SmtpCheckClient recipient = new SmtpCheckClient();
		recipient.setSmtpCheckConfigId(smtpCheckConfigId);

		// On an SQL error, the failure is logged and an empty list is returned, so callers cannot
		// tell an error from no matches.
		try {
			return findByExample(recipient, connection);
		} catch (SQLException e) {
			Logger.logException(e);
			Logger.logTrace("Found no SmtpCheckClients for smtpCheckConfigId: " + smtpCheckConfigId);
			return new ArrayList<>();
		}
	}

	/**
	 * Initialize the default SmtpCheckClients from the properties file.
	 * 
	 * @return List of SmtpCheckClient objects. Never {@code null}.
	 */
	public List<SmtpCheckClient> loadFromProperties() {
		Logger.logTrace("Get SmtpCheckClients from properties file");
		ServerConfig settings = context.getSettings();

		List<SmtpCheckClient> prefillClients = new ArrayList<>();
		boolean hasNext = true;
		int index = 0;
		while (hasNext) {
			final String clientAllowed = settings.getSigCheckClientAllowed(index);
			if (clientAllowed != null) {
				SmtpCheckClient client = new SmtpCheckClient();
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
	 * Replaces all smtp check clients of the given smtpCheckConfigId with a new set.
	 * This instruction deletes the existing records and inserts the list of new ones instead.
	 * 
	 * @param emailClientList List containing the new set of smtp check clients
	 * @param smtpCheckConfigId SmtpCheckConfig id, the new set applies to.
	 * @param connection Database connection.
	 * @throws SecSignerException in case of invalid objects or if the update failed critically
	 * @throws SQLException 
	 */
	public void replaceClients(List<SmtpCheckClient> emailClientList, Long smtpCheckConfigId, Connection connection)
			throws SecSignerException, SQLException, BoException {
		Logger.logDump("Update SmtpCheckClient");
		// Every client must already carry exactly this config id, because this method never fills
		// in a missing one; one mismatch or a null id aborts before anything is deleted.
		Objects.requireNonNull(smtpCheckConfigId, "Can not update SmtpCheckClient. Given smtpCheckConfigId is null");
		
		// Validation of all assigned configIds
	    if (emailClientList.stream().anyMatch(client -> !smtpCheckConfigId.equals(client.getSmtpCheckConfigId()))) {
	        throw new SecSignerException("Can not update SmtpCheckClients, found at least one object without valid smtpCheckConfigId");
	    }
		
		SmtpCheckClient example = new SmtpCheckClient();
		example.setSmtpCheckConfigId(smtpCheckConfigId);
		Logger.logTrace("Delete SmtpCheckClients for smtpCheckConfigId: " + smtpCheckConfigId);
		// Delete and insert run on the same connection; only if the caller commits both together
		// does a failed insert not leave the configuration without clients.
		deleteByBo(example, connection);

		Logger.logTrace("Insert SmtpCheckClients for smtpCheckConfigId: " + smtpCheckConfigId);
		// An empty list removes all clients of the configuration.
		insertBatchList(emailClientList, connection);
	}
}
