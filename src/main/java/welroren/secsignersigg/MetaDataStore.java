package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Contract for storing portfolio meta data and listing meta data types per organization; both work
 * on the organization of the current session.
 */
public interface MetaDataStore {

	/**
	 * Store meta data on a portfolio. Each element in {@code metaData}
	 * needs a value for the key "key"; elements without it are skipped.
	 * Optionally, an element can have a value for the key "value" and either
	 * a "metadatatypeid" or a "metadatatypeshortname". If a meta data type
	 * is found for the organization, the value is checked to be set if it is
	 * required and validated against the data type of that meta data type.
	 * Afterwards the portfolio meta data is saved.
	 * @param metaData object with meta data entries
	 * @param portfolioId ID of the portfolio for which the meta data should be stored
	 * @throws SQLException if a database error occurs
	 * @throws SecSignerException if a non-DB error occurs
	 * @throws SecResultException if some validation of the meta data fails
	 */
	void storeMetaData(List<Map<String, Object>> metaData, Long portfolioId)
		throws SQLException, SecSignerException, SecResultException;

	/**
	 * Gets a mapping of meta data types, either of the given
	 * locations or all meta data types for the organization of the current session.
	 * @param locations Delimited list of locations; if empty, all types of the organization are returned.
	 * @return the types as map.
	 */
	Map<String, Object> getMetaDataTypes(String locations)
		throws SecSignerException, SQLException;
}
