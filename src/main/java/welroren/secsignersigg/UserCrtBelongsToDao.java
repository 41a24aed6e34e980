/*
 * Stores the links between users and certificates and finds the users linked to a certificate;
 * inserts go through saveBoFlagged with its flag set to false instead of the base class insert.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;

public class UserCrtBelongsToDao extends BaseDao<UserCrtBelongsTo> {

    public UserCrtBelongsToDao(RequestContext ctx, DaoConfig controllerThread){
        super(ctx, controllerThread);
    }

    @Override
    protected UserCrtBelongsTo createBo(){
        return new UserCrtBelongsTo();
    }
    
    @Override
    public void insert(BusinessObject bo, Connection conn) throws LengthLimitException, SecSignerException, SQLException {
        saveBoFlagged(bo, conn, false);
    }

	@NotNull
	public List<UserId> getUserIdsByCertificate(Long certId, Connection connection) throws SecSignerException {
		try{
			final UserId filterUserId = new UserId();
			final UserCrtBelongsTo filterUserCert = new UserCrtBelongsTo();
			filterUserCert.setHashCertificate(certId);
			filterUserId.addRelation(filterUserCert, new String[]{"userIdId"}, new String[]{"userIdId"});
			filterUserCert.remove(new UserCrtBelongsTo());
			return new UserIdService(context, session).findByExample(filterUserId, connection);
		}catch(Exception e) {
			throw new SecSignerException("getUserIdList: " + e);
		}
	}
}
