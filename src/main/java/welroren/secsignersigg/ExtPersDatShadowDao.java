/*
 * Reads and writes shadow copies of extended person data, with each shadow tied to an organization
 * through its shadow org id. createShadow copies an ExtPersonData into a new, unsaved shadow
 * stamped with the current time and the source id. The find methods call findByExample with
 * patterns on org, ext person data id or content. findShadowsByOrgId also attaches to each shadow
 * the SecSignID of its creator, found with a nested-select condition. Each method that takes an
 * org id rejects null before touching the database.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.UserId;

public class ExtPersDatShadowDao extends BaseDao<ExtPersDatShadow> {
	
	
	
	
	public ExtPersDatShadowDao(RequestContext context, DaoConfig session){
		super(context, session);
	}
	
	
	@Override
	protected ExtPersDatShadow createBo() {
		return new ExtPersDatShadow();
	}
	
	
	@Override
	public void deleteByBo(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		delete(bo, conn);
	}
	
	
	
	public ExtPersDatShadow createShadow(ExtPersonData extData){
		// The source id and the creation time are set after copyValues, so they take precedence
		// over anything the copy filled in.
		ExtPersDatShadow shadow = copyValues(extData, createBo());
		shadow.setShadowDateCreated(new Date());
		shadow.setExtPersonDataId(extData.getId());
		return shadow;
	}
	
	
	public List<ExtPersDatShadow> findShadowsByOrgId(Long orgId, Connection conn) throws SecSignerException, SQLException{
		if (orgId == null){
			throw new SecSignerException("Cannot get ext person data shadow entries. OrgId is null.");
		}
		ExtPersDatShadow searchPattern = new ExtPersDatShadow();
		searchPattern.setShadowOrgId(orgId);
		List<ExtPersDatShadow> searchResult = findByExample(searchPattern, conn);
		// The SecSignID query runs only when shadows exist. selectPattern2, shaped by removing
		// selectPattern1 and naming the ExtPersDatShadow table for a nested select, becomes the
		// condition value on UserIdId.
		if (!searchResult.isEmpty()) {
			ExtPersDatShadow selectPattern1 = new ExtPersDatShadow();
			selectPattern1.setShadowCreatedBy(-1l);
			ExtPersDatShadow selectPattern2 = new ExtPersDatShadow();
			selectPattern2.setShadowOrgId(orgId);
	        selectPattern2.remove(selectPattern1);
	        selectPattern2.setTableNameForNestedSelect("ExtPersDatShadow");
			SecSignID pattern = new SecSignID();
			pattern.setOrgId(orgId);
			try{
				pattern.addCondition("UserIdId", 12, selectPattern2);
			} catch (BoException e){
				Logger.logException(e);
				throw new SecSignerException("Cannot get SecSignID from database: "+e.getMessage(), e);
			}
			List<SecSignID> secSignIdList = new SecSignIdBL(context, session).findByExample(pattern, conn);
			// Maps each user id to its SecSignID; when two share a user id, the later one in the
			// list wins. A shadow whose creator has no entry gets null.
			Map<Long, SecSignID> secSignIdMap = new HashMap<>();
			for (SecSignID secSignID : secSignIdList) {
				secSignIdMap.put(secSignID.getUserIdId(), secSignID);
			}
			for (ExtPersDatShadow extPersDatShadow : searchResult) {
				extPersDatShadow.setSecSignId(secSignIdMap.get(extPersDatShadow.getShadowCreatedBy()));
			}
		}
		return searchResult;
	}
	
	
	/**
	 * This service returns the {@link SecSignID} of a user by a certain value in the {@link ExtPersDatShadow} database table. 
	 * @param contentValue
	 * @param personDataTypeId
	 * @param orgId
	 * @param conn
	 * @return
	 * @throws SecSignerException
	 */
	public SecSignID findSecSignIdByContent(String contentValue, int personDataTypeId, Long orgId, Connection conn) throws SecSignerException{
		if (orgId == null){
			throw new SecSignerException("Cannot get ext person data from ext person shadow tbale. Orgid is null.");
		}
		// The shadow pattern on type, content and org becomes a nested select for the UserId
		// PersonId condition. The first matching user's id then drives the SecSignID lookup, and
		// several matching users only log a warning.
		ExtPersDatShadow extPersDatShadow = new ExtPersDatShadow();
		extPersDatShadow.setPersonDataTypeId((long)personDataTypeId);
		extPersDatShadow.setContent(contentValue);
		extPersDatShadow.setShadowOrgId(orgId);
		
        ExtPersDatShadow selectPattern = new ExtPersDatShadow();
        selectPattern.setPersonId(-1l);
        extPersDatShadow.remove(selectPattern);
        extPersDatShadow.setTableNameForNestedSelect("ExtPersDatShadow");
        
		List<?> extPersDatShadowList = null;
		try {
			UserId userIdPattern = new UserId();
			userIdPattern.setOrgId(orgId);
			userIdPattern.addCondition("PersonId", 12, extPersDatShadow);
			
			UserId selectPattern2 = new UserId();
			selectPattern2.setId(-1l);
			userIdPattern.remove(selectPattern2);
			userIdPattern.setTableNameForNestedSelect("UserId");
			
			List<UserId> userList = new UserIdService(context, session).findByExample(userIdPattern, conn);
			if (!userList.isEmpty()){
				if (userList.size() != 1) {
					Logger.logWarning("Found "+userList.size()+" users in database with the same ext person data type and the same person data content");
				}
				UserId userId = userList.get(0);
				SecSignID secSignidPattern = new SecSignID();
				secSignidPattern.setUserIdId(userId.getId());
				secSignidPattern.setOrgId(orgId);
				extPersDatShadowList = findByExample(secSignidPattern, conn);
			}
		} catch (Exception e) {
		    Logger.logException(e);
			throw new SecSignerException(e.getMessage());
		}
		
		// Returns null when no user matched or nothing was found, and throws when more than one
		// result comes back.
		if (extPersDatShadowList == null || extPersDatShadowList.isEmpty()){
			return null;
		}
		int size = extPersDatShadowList.size();
		if (size !=1){
			throw new SecSignerException("Found "+size+" instances of SecSign ID assigned to ExtPersDatShadow of type "+personDataTypeId+" with '"+contentValue+"'");
		}
		return (SecSignID) extPersDatShadowList.get(0);
	}

	
	/**
	 * Both ids are required; the pattern with both set is passed to insertBo, and its count is
	 * returned.
	 */
	public long deleteByExtPersonDataId(Long extPersonDataId, Long orgId, Connection conn) throws SecSignerException, SQLException {
		if (orgId == null){
			throw new SecSignerException("Cannot delete ext person data shadow entries. OrgId is null.");
		}
		if (extPersonDataId == null) {
			throw new SecSignerException("Cannot delete ext person data shadow entries. ExtPersonDataId is null.");
		}
		ExtPersDatShadow bo = new ExtPersDatShadow();
		bo.setExtPersonDataId(extPersonDataId);
		bo.setShadowOrgId(orgId);
		return insertBo(bo, conn);
	}
	
	
	/**
	 * Same shape as deleteByExtPersonDataId, but keyed on person id and org id.
	 */
	public long deleteByPersonId(Long personId, Long orgId, Connection conn) throws SecSignerException, SQLException {
		if (orgId == null){
			throw new SecSignerException("Cannot delete ext person data shadow entries. OrgId is null.");
		}
		if (personId == null) {
			throw new SecSignerException("Cannot delete ext person data shadow entries. PersonId is null.");
		}
		ExtPersDatShadow bo = new ExtPersDatShadow();
		bo.setPersonId(personId);
		bo.setShadowOrgId(orgId);
		return insertBo(bo, conn);
	}

	
	public List<ExtPersDatShadow> findByExtPersonDataId(Long extPersonDataId, Long orgId, Connection conn) throws SecSignerException, SQLException {
		if (orgId == null){
			throw new SecSignerException("Cannot get ext person data shadow entries. OrgId is null.");
		}
		if (extPersonDataId == null) {
			throw new SecSignerException("Cannot get ext person data shadow entries. PersonId is null.");
		}
		ExtPersDatShadow bo = new ExtPersDatShadow();
		bo.setExtPersonDataId(extPersonDataId);
		bo.setShadowOrgId(orgId);
		return findByExample(bo, conn);
	}
	
	
	/**
	 * Returns the first shadow, or null when there is none; the null checks of
	 * findByExtPersonDataId still throw first.
	 */
	public ExtPersDatShadow findFirstByExtPersonDataId(Long extPersonDataId, Long orgId, Connection conn) throws SecSignerException, SQLException{
		List<ExtPersDatShadow> list = findByExtPersonDataId(extPersonDataId, orgId, conn);
		if (list.isEmpty()){
			return null;
		}
		return list.get(0);
	}
	
	
	/**
	 * Only the org id is set on this pattern, so it is the broadest pattern passed to insertBo in
	 * this class.
	 */
	public long deleteByOrgId(Long orgId, Connection conn) throws SecSignerException, SQLException {
		if (orgId == null){
			throw new SecSignerException("Cannot delete shadow entries for ext person data. OrgId is null.");
		}
		ExtPersDatShadow bo = new ExtPersDatShadow();
		bo.setShadowOrgId(orgId);
		return insertBo(bo, conn);
	}
	
	
	
}
