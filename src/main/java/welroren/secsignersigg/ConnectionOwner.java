package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The database that builds and prepares the statements of the DAOs: it knows how its dialect
 * quotes names and binds values, and it fills business objects from result rows.
 */
public interface ConnectionOwner {

	/**
	 * Prepares a statement on the driver connection; PooledConnection calls this on a cache miss.
	 */
	PreparedStatement createPreparedStatement(Connection con, String sql, boolean update) throws SQLException;

	/**
	 * @return "SELECT " and the quoted column list of the object
	 */
	StringBuilder buildSelectHeader(Object bo);

	/**
	 * Appends a WHERE clause on the one field and prepares the query with the value bound.
	 */
	PreparedStatement prepareByIdStatement(StringBuilder query, Object value, String field, Connection conn) throws SQLException;

	/**
	 * Appends a WHERE clause on every attribute that is set in the pattern object and prepares
	 * the query with those values bound.
	 */
	PreparedStatement prepareWithTable(StringBuilder query, BusinessObject bo, String[] attributes, Connection conn,
			String tableName) throws SQLException;

	/**
	 * Prepares the finished query; the caller binds its parameters.
	 */
	PreparedStatement prepareFromNames(String query, BusinessObject bo, String[] attributes, Connection conn,
			String tableName) throws SQLException;

	/**
	 * Fills the object's attributes from the current row.
	 */
	void fillObject(BusinessObject bo, ResultSet row) throws SQLException;

	/**
	 * @return the number of rows that match the set attributes of the pattern object
	 */
	long countRows(BusinessObject bo, String tableName, String[] attributes, Connection conn) throws SQLException;

	/**
	 * @return the sum of the field over the rows that match the pattern object, 0 for none
	 */
	long sumColumn(BusinessObject bo, String field, String tableName, String[] attributes, Connection conn)
			throws SQLException;

	/**
	 * @return the maximum of the field over the rows that match the pattern object, or null
	 */
	Long maxColumn(BusinessObject bo, String tableName, String[] attributes, String field, Connection conn)
			throws SQLException;
}
