package welroren.secsignersigg;

import java.sql.Connection;

/**
 * Interface for sending push messages who are platform specific.
 * 
 *
 */
public interface PushSender {

	/**
	 * Sends one message to all given device tokens for an org, using the given connection.
	 */
	public void send(String message, Long orgId, String[] tokens, byte[] keyHash, Connection c) throws SecSignerException;
	
	/**
	 * Looks up an ID for a user
	 * @param userName
	 * @param orgName
	 * @param c database connection
	 * @return the ID
	 * @throws SecSignerException
	 */
	public Long lookupId(String userName, String orgName, Connection c) throws SecSignerException;
}
