package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.SigDocOverSig;

/**
 * Data access for the over signatures (time stamps) of the hash tree.
 */
public class SigDocOverSigDao extends BaseDao<SigDocOverSig> {

	public SigDocOverSigDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	@Override
	protected SigDocOverSig createBo() {
		return new SigDocOverSig();
	}

	/**
	 * Writes the attributes that are set in update to the rows that match where.
	 *
	 * @return the number of changed rows
	 */
	public long updateWhere(SigDocOverSig update, SigDocOverSig where, Connection con)
			throws SQLException, SecSignerException {
		// The column list comes from update alone, and update's table name is used for the
		// statement.
		String[] attributes = update.defAttributes();
		return getDbAdapter().updateKeyedObject(update, where, getQualifiedTableName(update), attributes, attributes, null, null,
				con);
	}
}
