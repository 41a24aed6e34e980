package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.secpki.bo.SigDocOverHash;

/**
 * Data access for the over hashes of the hash tree. The seed row with the default id, which
 * OrgDao writes for the first organisation, is not counted and not listed.
 */
public class SigDocOverHashDao extends BaseDao<SigDocOverHash> {

	public SigDocOverHashDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	@Override
	protected SigDocOverHash createBo() {
		return new SigDocOverHash();
	}

	/**
	 * @return the table name with schema
	 */
	public String getTableName() {
		return getQualifiedTableName(createBo());
	}

	/**
	 * Inserts the given attributes as they are, the id included.
	 */
	public void insertRaw(SigDocOverHash bo, String tableName, String[] attributes, String[] values, boolean singleKey,
			Connection con) throws SecSignerException, SQLException {
		getDbAdapter().insertObject(bo, tableName, attributes, values, singleKey, con);
	}

	/**
	 * @return the number of rows that match the pattern, without the seed row
	 */
	public long countAll(SigDocOverHash pattern, Connection con) throws SQLException {
		// All matching rows are loaded and filtered in memory, so the count excludes the seed row.
		return withoutSeed(findByExample(pattern, con)).size();
	}

	/**
	 * @return all rows without the seed row, or null if there are none
	 */
	public List<SigDocOverHash> getAll(Connection con) throws SQLException {
		// Callers test for null rather than an empty list.
		List<SigDocOverHash> all = withoutSeed(readAllBos(con));
		return all.isEmpty() ? null : all;
	}

	private static List<SigDocOverHash> withoutSeed(List<SigDocOverHash> rows) {
		// Rows without an id are kept; only the one whose id equals the default value is dropped.
		return rows.stream().filter(r -> r.getId() == null || r.getId().longValue() != SigDocOverHash.defaultValue)
				.collect(Collectors.toList());
	}
}
