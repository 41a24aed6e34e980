/*
 * Manages extended person data fields, each a content string tied to a person and a person data
 * type. Reads use findByExample on person and type, and type names are resolved through
 * PersonDataTypeDao. importFields maps incoming field names to types, creating missing ones, then
 * inserts the accepted entries in one batch. Replacement and removal go through deleteWithShadow,
 * which sends matching criteria to ExtPersDatShadowDao before acting on the main table, all under
 * one org id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserId;

public class ExtPersonDataDao extends BaseDao<ExtPersonData> {
	
	
	
	
	public ExtPersonDataDao(RequestContext context, DaoConfig session){
		super(context, session);
	}
	
	
	@Override
	protected ExtPersonData createBo() {
		return new ExtPersonData();
	}
	
	
	/**
	 * Never throws. A null personId gives status 114, a database failure gives 115, and success
	 * gives status 0 with "OK". The text is not set when no field matches.
	 */
	public TextResponse2 checkField(Long personDataTypeId, Long personId, Connection conn) {
		
		TextResponse2 textResp = new TextResponse2();
		
		if (personId == null) {
			textResp.setStatusMsg("Missing personId.");
			textResp.setStatusCode(114);
		} else {
			ExtPersonData bo = new ExtPersonData();
			bo.setPersonDataTypeId(personDataTypeId);
			bo.setPersonId(personId);
			try {
				List<ExtPersonData> result = findByExample(bo, conn);
				int count = result.size();
				Logger.logInfo("There are currently " + count + " extended personal data fields with id " + personDataTypeId + " for person " + personId);
				
				if (!result.isEmpty()) {
					// No text if there is more than one result.
					textResp.setText(result.size() == 1 ? result.get(0).getContent() : null);
				}
				textResp.setStatusMsg("OK");
				textResp.setStatusCode(0);
			} catch (Exception e) {
				Logger.logException(e);
				Logger.logInfo("Could not access extended personal data base table when searching for " + personId + " : " + e.getMessage());
				textResp.setStatusMsg("Could not access extended personal data base table.");
				textResp.setStatusCode(115);
			}
		}
		
		return textResp;
	}
	
	
	public void importFields(ExtPersonData[] extPersArr, Long assignUserId, Long orgId, Connection conn) throws SQLException, BoException, SecSignerException{
		// Each type is resolved in up to three steps: the preloaded description map, then
		// findByDescription, then a new type created for the org. A failure to preload the types
		// is only logged, and the per-name fallbacks take over.
		PersonDataTypeDao pdTypeDao = new PersonDataTypeDao(context, session);
		Map<String, PersonDataType> nameTypeMap = new HashMap<>();
		try {
			List<PersonDataType> types = pdTypeDao.findByExample(new PersonDataType(), conn);
			if (types != null) {
				for (PersonDataType personDataType : types) {
					nameTypeMap.put(personDataType.getDescription(), personDataType);
				}
			}
		} catch(SQLException e){
			Logger.logException(e);
		}
		List<ExtPersonData> list = new ArrayList<>();
		for (ExtPersonData extPersonData : extPersArr) {
			String name = extPersonData.getPersonDataTypeName();
			PersonDataType pdType = nameTypeMap.get(name);
			if (pdType == null){
				pdType = pdTypeDao.findByDescription(name, conn);
			}
			if (pdType == null){
				pdType = new PersonDataType();
				pdType.setCreatedBy(extPersonData.getCreatedBy());
				pdType.setDescription(name);
				pdTypeDao.createType(pdType, orgId, conn);
			}
			// A type still without an id aborts the whole import before any batch insert.
			if (pdType.getId() == null) {
				throw new SecSignerException("Could not get nor create person data type with fieldname '"+extPersonData.getPersonDataTypeName()+"'.");
			}
			// The map is updated for each entry, so a repeated name in the array is found in the
			// map after its first use.
			nameTypeMap.put(name, pdType);
	        // Null content, or content longer than 255 characters, is skipped with a log entry. A
	        // 300-character value is dropped while the rest of the array still imports. Accepted
	        // entries are changed in place to carry the person id and type id.
	        if (extPersonData.getContent() == null)
			{
				Logger.logTrace("Cannot import ext person data for field '"+name+"' because value is null.");
	        } else if (extPersonData.getContent().length() > 255){
	        	Logger.logWarning("Cannot import ext person data for field '"+name+"' because value is too long.");
			} else {
				extPersonData.setPersonId(assignUserId);
				extPersonData.setPersonDataTypeId(pdType.getId());
				list.add(extPersonData);
	        }
		}
		// Nothing is inserted when every entry was skipped.
		if (!list.isEmpty()){
			insertBatchList(list, conn);
		}
	}
	
	
	/**
	 * Returns the fields with their type names filled in from a map of all types, an empty list
	 * when there are none, and null when any exception occurs.
	 */
	public List<ExtPersonData> findByPersonId(Long personId, Connection conn){
		ExtPersonData bo = new ExtPersonData();
		bo.setPersonId(personId);
		try {
			List<ExtPersonData> result = findByExample(bo, conn);
			if (!result.isEmpty()) {
				int count = result.size();
				Logger.logTrace("There are currently " + count + " extended personal data fields for person " + personId);
				
				List<PersonDataType> types = new PersonDataTypeDao(context, session).findByExample(new PersonDataType(), conn);
				Map<Long, PersonDataType> typeMap = new HashMap<>();
				if (types != null){
					for (PersonDataType personDataType : types) {
						typeMap.put(personDataType.getId(), personDataType);
					}
				}
				for (ExtPersonData extPersonData : result) {
					extPersonData.setPersonDataTypeName(typeMap.get(extPersonData.getPersonDataTypeId()).getDescription());
				}
			} else {
				Logger.logTrace("There are currently none extended personal data fields for person " + personId);
			}
            return result;
		} catch (Exception e) {
			Logger.logException(e);
			Logger.logInfo("Could not access extended person data base table when searching for " + personId + " : " + e.getMessage());
			return null;
		}
	}

	
	/**
	 * Returns the extended personal data of the specified data type which belongs to the specified user,
	 * or an empty list if the specified field is not found.
	 * @param personId The person ID to search for.
	 * @param personDataTypeId The data type of the field to be returned.
	 * @param conn The SQL connection to be used.
	 * @return The matching {@link ExtPersonData} entries if the field is found; otherwise an empty list.
	 */
	 @NotNull
	public List<ExtPersonData> findByPersonAndType(Long personId, int personDataTypeId, Connection conn) {
		// Exceptions are logged and end in the same empty list as a search with no match, so
		// callers cannot tell the two apart.
		ExtPersonData bo = new ExtPersonData();
		bo.setPersonDataTypeId((long)personDataTypeId);
		bo.setPersonId(personId);
		try {
			List<ExtPersonData> result = findByExample(bo, conn);
			int count = result.size();
			Logger.logTrace("There are currently " + count + " extended personal data fields with type " + personDataTypeId + " for person " + personId);
			if (!result.isEmpty()) {
				return result;
			}
		} catch (Exception e) {
			Logger.logException(e);
			Logger.logInfo("Could not access extended person data base table when searching for " + personId + " : " + e.getMessage());
		}
		return Collections.emptyList();
	}

	
	/**
	 * Replaces the strings stored in the extended field specified by personDataTypeId for person personId with contents.
	 * 
	 * @param personDataTypeId
	 * @param contents
	 * @throws SecSignerException 
	 * @throws SQLException 
	 * @throws BoException 
	 */
	public ExtPersonData replaceContent(Long personId, Long personDataTypeId, String[] contents, Long orgId, Connection conn) throws BoException, SecSignerException, SQLException {
		// deleteWithShadow handles the existing rows of this type for the person before each
		// content is inserted as its own row. Returns the first inserted object, or null when
		// contents is empty.
		ExtPersonData pattern = new ExtPersonData();
		pattern.setPersonDataTypeId(personDataTypeId);
		pattern.setPersonId(personId);
		long del = deleteWithShadow(pattern, orgId, conn);
		Logger.logTrace("Deleted "+del+" entries in ExtPersondata to store a new entry of type '"+personDataTypeId+"' for person with ID ' "+personId+"'.");
		
		ExtPersonData extData = null;
		for (String content : contents) {
			ExtPersonData pattern2 = new ExtPersonData();
			pattern2.setPersonDataTypeId(personDataTypeId);
			pattern2.setPersonId(personId);
			pattern2.setContent(content);
			insert(pattern2, conn);
			if (null == extData) {
				extData = pattern2;
			}
		}
		return extData;
	}


	/**
	 * Looks up the user through UserIdService to get the person id and org id that replaceContent
	 * needs.
	 */
	public ExtPersonData replaceContentForUser(Long userId, Long personDataTypeId, String[] contents, Connection conn) throws BoException, SecSignerException, SQLException{
		UserIdService userSvc = new UserIdService(context, session);
		UserId userId2 = userSvc.findUserId(userId, conn);
		return replaceContent(userId2.getPersonId(), personDataTypeId, contents, userId2.getOrgId(), conn);
	}
	
	
	public long deleteByPersonAndType(Long personId, Long personDataType, Long orgId, Connection conn) throws SecSignerException, SQLException {
		ExtPersonData bo = new ExtPersonData();
		bo.setPersonDataTypeId(personDataType);
		bo.setPersonId(personId);
		return deleteWithShadow(bo, orgId, conn);
	}
	
	
	public long deleteWithShadow(ExtPersonData pattern, Long orgId, Connection conn) throws SecSignerException, SQLException{
		// A null orgId fails before anything is touched.
		if (orgId == null){
			throw new SecSignerException("Cannot delete ext person data from shadow table. OrgId is null.");
		}
		ExtPersDatShadowDao dsDao = new ExtPersDatShadowDao(context, session);
		// The shadow pattern takes only the non-null criteria of pattern plus the org id. For
		// example, a pattern with person 5 and type 3 gives a shadow pattern of org, person 5 and
		// type 3. The shadow call runs first, and the count from the main call is returned.
		ExtPersDatShadow dsPattern = new ExtPersDatShadow();
		dsPattern.setShadowOrgId(orgId);
		if (pattern.getId() != null){
			dsPattern.setExtPersonDataId(pattern.getId());
		}
		if (pattern.getPersonId() != null){
			dsPattern.setPersonId(pattern.getPersonId());
		}
		if (pattern.getPersonDataTypeId() != null){
			dsPattern.setPersonDataTypeId(pattern.getPersonDataTypeId());
		}
		dsDao.insertBo(dsPattern, conn);
		return insertBo(pattern, conn);
	}
	
	
}
