/*
 * Reads ID cards through the base DAO and adds one lookup that lists all cards whose PERSONID
 * column equals a given id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.IdCard;

public class IdCardDao extends BaseDao<IdCard> {
	
	public IdCardDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected IdCard createBo() {
		return new IdCard();
	}
	
	/**
	 * Delegates to listBy with the column name PERSONID, so the argument is matched against that
	 * column.
	 */
	public List<IdCard> findByPersonId(Long userIdId, Connection connection) throws SQLException, SecSignerException {
		return listBy(userIdId, "PERSONID", connection);
	}
}
