package welroren.secsignersigg;

import java.sql.Connection;

/**
 * Factory for {@link OcspChecker} instances, each accessing one database.
 */
public interface DbHandlerFactory extends CaLoader
{
	/**
	 * Creates a new DB Handler for one specific DB Connection.
	 *
	 * @param con The given SQL Database connection.
	 * @return A {@link OcspChecker} handler object accessing the database.
	 */
	public OcspChecker createDbHandler(final Connection con);
}
