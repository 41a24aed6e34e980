/*
 * Keeps shadow copies of user status rows, each tied to an organisation. createShadow copies a
 * UserStatus into a new shadow stamped with the current date, and insert stores it through
 * saveBoFlagged. getShadowsByOrgId loads one organisation's shadows and attaches to each the
 * SecSignID of its creator and of the affected user. It finds those through two nested-select
 * queries and joins them in memory by UserIdId. The lookup and delete methods reject a null orgId,
 * or a null userIdId where they take one, with a SecSignerException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

public class UserStatusShadowDao extends BaseDao<UserStatusShadow> {

	public UserStatusShadowDao(RequestContext context,
						DaoConfig appServerTh) {
		super(context, appServerTh);
	}
	
	@Override
	protected UserStatusShadow createBo() {
		return new UserStatusShadow();
	}

	/**
	 * The shadow is saved with the same false flag that the status DAOs use when they save history
	 * rows.
	 */
	@Override
	public void insert(BusinessObject pBo, Connection pDb) throws SecSignerException, LengthLimitException, SQLException {
		// save the shadow entry itself
		saveBoFlagged(pBo, pDb, false);
	}

	public UserStatusShadow createShadow(UserStatus pUserStatus) {
		UserStatusShadow result = copyValues(pUserStatus, this.createBo());
		// UserIdId is set explicitly after copyValues, so the shadow is keyed to the same user as
		// the source status.
		result.setUserIdId(pUserStatus.getUserIdId());
		result.setShadowDateCreated(new Date());
		return result;
	}
	
	@NotNull
	public List<UserStatusShadow> getShadowsByOrgId(Long orgId, Connection db) throws SQLException, SecSignerException {
		List<UserStatusShadow> out = null;

		if (orgId == null) {
			throw new SecSignerException("Cannot get userstatus shadow entries. OrgId is null.");
		}

		UserStatusShadow example = new UserStatusShadow();
		example.setShadowOrgId(orgId);

		// Every shadow of the organisation is selected; the two SecSignID queries below run only
		// when at least one exists.
		out = findByExample(example, db);

		// never null but maybe empty list
		if (!out.isEmpty()) {

			// A single SecSignIdBL instance serves both the creator query and the affected-user
			// query.
			SecSignIdBL secSignidbl;

			// find shadow creators
			List<SecSignID> shadowCreators;
			{
				// The affected-user block below builds the same kind of nested select; only the
				// column flagged on the marker object differs: shadowCreatedBy here, userIdId
				// there.
				UserStatusShadow selectInnerQueryUsrStatSha = new UserStatusShadow();
				selectInnerQueryUsrStatSha.setShadowCreatedBy((long) -1);
				UserStatusShadow exampleInner = new UserStatusShadow();
				exampleInner.setShadowOrgId(orgId);
				exampleInner.remove(selectInnerQueryUsrStatSha);
				exampleInner.setTableNameForNestedSelect("UserStatusShadow");

				SecSignID exampleSignId = new SecSignID();
				exampleSignId.setOrgId(orgId);

				try {
					// A BoException from building the condition is logged and rethrown as a
					// SecSignerException, so callers see one exception type.
					exampleSignId.addCondition("UserIdId", 12, exampleInner);
				} catch (BoException ex) {
					Logger.logException(ex);
					throw new SecSignerException("Cannot get SecSignID from database: " + ex.getMessage(), ex);
				}

				secSignidbl = new SecSignIdBL(context, session);
				shadowCreators = secSignidbl.findByExample(exampleSignId, db);
			}
			// Keyed by UserIdId; a later SecSignID with the same key replaces an earlier one.
			Map<Long, SecSignID> shadowCreatorsMap = new HashMap<>();
			for (SecSignID shadowCreator : shadowCreators) {
				shadowCreatorsMap.put(shadowCreator.getUserIdId(), shadowCreator);
			}

			// find affected userids
			List<SecSignID> userIds;
			{
				UserStatusShadow selectInnerQueryUsrStatSha = new UserStatusShadow();
				selectInnerQueryUsrStatSha.setUserIdId((long) -1);
				UserStatusShadow exampleInner = new UserStatusShadow();
				exampleInner.setShadowOrgId(orgId);
				exampleInner.remove(selectInnerQueryUsrStatSha);
				exampleInner.setTableNameForNestedSelect("UserStatusShadow");

				SecSignID exampleSignId = new SecSignID();
				exampleSignId.setOrgId(orgId);

				try {
					exampleSignId.addCondition("UserIdId", 12, exampleInner);
				} catch (BoException ex) {
					Logger.logException(ex);
					throw new SecSignerException("Cannot get SecSignID from database: " + ex.getMessage(), ex);
				}

				userIds = secSignidbl.findByExample(exampleSignId, db);
			}
			Map<Long, SecSignID> userIdsMap = new HashMap<>();
			for (SecSignID user : userIds) {
				userIdsMap.put(user.getUserIdId(), user);
			}

			// Each entry gets its creator by its shadowCreatedBy and its affected ID by its own
			// UserIdId; a key with no match in either map sets null on that entry.
			for (UserStatusShadow entry : out) {
				entry.setSecSignId(shadowCreatorsMap.get(entry.getShadowCreatedBy()));
				entry.setAffectedSecSignId(userIdsMap.get(entry.getUserIdId()));
			}
		} // if not empty

		return out;
	}

	@NotNull
	public List<UserStatusShadow> getShadowsByUserIdAndOrg(Long userIdId, Long orgId, Connection db) throws SecSignerException, SQLException {
		List<UserStatusShadow> out = null;
		
		if (orgId == null) {
			throw new SecSignerException("Cannot get user status shadow entries. OrgId is null.");
		}
		
		if (userIdId == null) {
			throw new SecSignerException("Cannot get user status shadow entries. UserIdId is null.");
		}
		
		UserStatusShadow example = new UserStatusShadow();
		example.setUserIdId(userIdId);
		example.setShadowOrgId(orgId);
		
		// No SecSignID enrichment happens here, unlike getShadowsByOrgId.
		out = findByExample(example, db);
		
		return out;
	}
	
	public UserStatusShadow getShadowByUserIdAndOrg(Long userIdId, Long orgId, Connection db) throws SecSignerException, SQLException {
		UserStatusShadow out = null;
		
		// Null keys throw through the delegate; with several matches only the first row is
		// returned, and null when there is none.
		List<UserStatusShadow> userStatusShadowList = getShadowsByUserIdAndOrg(userIdId, orgId, db);
		if (!userStatusShadowList.isEmpty()) {
			out = userStatusShadowList.get(0);
		}
		
		return out;
	}

	public long deleteShadowsByOrgId(Long orgId, Connection db) throws SecSignerException, SQLException {
		long out = 0;
		
		if (orgId == null) {
			throw new SecSignerException("Cannot delete shadow entries for user status. OrgId is null.");
		}
		
		UserStatusShadow shadow = new UserStatusShadow();
		shadow.setShadowOrgId(orgId);
		
		// Returns the count reported by the base delete, which is 0 when the organisation has no
		// shadows.
		out = delete(shadow, db);
		
		return out;
	}
	
	public long deleteShadowsByUserIdAndOrg(Long userIdId, Long orgId, Connection db) throws SecSignerException, SQLException {
		long out = 0;
		
		if (orgId == null) {
			throw new SecSignerException("Cannot delete user status shadow entries. OrgId is null.");
		}
		
		if (userIdId == null) {
			throw new SecSignerException("Cannot delete user status shadow entries. UserIdId is null.");
		}
		
		UserStatusShadow shadow = new UserStatusShadow();
		shadow.setUserIdId(userIdId);
		shadow.setShadowOrgId(orgId);
		
		out = delete(shadow, db);
		
		return out;
	}
	
}
