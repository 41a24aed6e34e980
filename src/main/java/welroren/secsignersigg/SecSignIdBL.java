/*
 * Stores, looks up, updates and deletes SecSign ID rows through the query-by-example DAO base
 * class. Lookups work from a user name plus org, a UserId id, a person id or an external person
 * data entry, and turn the result count into null, one object or an exception. The password
 * methods hash with a random salt and compare hashes, and every field update goes through
 * updateObjectChecked so that the org of a row cannot be changed. Deletion either removes the
 * SecSign ID together with its dependent rows and its UserId, or follows the org's UserConfig
 * deletion behavior, which may instead lock the user and clear selected data.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import welroren.bo.OrgSchedule;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.mobile.bo.AccessToken;
import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.PluginReg;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.Person;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserId;
import welroren.user.bo.UserIdLgnType;
import welroren.user.bo.UserIdTrustedId;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UsrCntngntAssign;

/**
 * DAO for SecSign ID rows, built on the query-by-example BaseDao; each helper DAO or service it
 * uses is created on demand with the same context and session.
 */
public class SecSignIdBL extends BaseDao<SecSignID> {

	public SecSignIdBL(RequestContext context, DaoConfig session) {
		super(context, session);
	}
	
	@Override
	protected SecSignID createBo() {
		return new SecSignID();
	}

	/**
	 * Lower-cases the user name before saving so that stored names match the lower-cased patterns
	 * used by the lookups below; any other object type is passed to the base class unchanged.
	 */
	@Override
	public void saveBoWith(BusinessObject boObjSET, String primIdAttrName, String[] saveLowCaseArr, String[] saveLowCaseArrIgnore, boolean condEmpty, Connection sqlConn) throws ServiceException, SQLException, LengthLimitException {
		if(boObjSET instanceof SecSignID) {
			SecSignID secSignID = (SecSignID)boObjSET;
			String lowerCaseUState = secSignID.getUserName().toLowerCase();
			secSignID.setUserName(lowerCaseUState);
		}
		super.saveBoWith(boObjSET, primIdAttrName, saveLowCaseArr, saveLowCaseArrIgnore, condEmpty, sqlConn);
	}
	
	/**
	 * The plain update is blocked on purpose, so every change has to name an explicit WHERE
	 * pattern and pass the org checks in updateObjectChecked.
	 */
	@Override
	public long updateBoDefault(BusinessObject boObjSET, Connection sqlConn) {
		throw new IllegalArgumentException("SecSignIDBL.updateObject(BO boObj, Connection conn) is not allowed because it could change the orgid. "
				+ "Use updateObject(BO boObjSET, BO boObjWHERE, Connection conn) instead.");
	}
	
	/**
	 * Guards every update in this class. The SET object must not carry an orgId, and the WHERE
	 * object must restrict by id, userIdId or orgId; otherwise one update could touch every row.
	 * Objects of another type raise BoException.
	 */
	public long updateObjectChecked(BusinessObject boObjSET, BusinessObject boObjWHERE, Connection sqlConn) throws BoException, SecSignerException, SQLException, LengthLimitException {
		if (boObjSET instanceof SecSignID) {
			if (((SecSignID)boObjSET).getOrgId() != null) {
				throw new IllegalArgumentException("OrgID is set in boObjSET. Changing the OrgId is not allowed.");
			}
			if (boObjWHERE instanceof SecSignID) {
				SecSignID secSignIDWHERE = ((SecSignID)boObjWHERE);
				if (secSignIDWHERE.getId() == null && secSignIDWHERE.getUserIdId() == null && secSignIDWHERE.getOrgId() == null) {
					throw new IllegalArgumentException("OrgID is not set in boObjWHERE. Updating a SecSignID without specifying the OrgId is not allowed (except using the id).");
				}
			} else {
				throw new BoException(boObjWHERE.getClass()+" is not an instance of"+createBo().getClass());		
			}
		} else {
			throw new BoException(boObjSET.getClass()+" is not an instance of"+createBo().getClass());		
		}
		return updateBo(boObjSET, boObjWHERE, sqlConn);
	}
	
	/**
	 * Returns the single SecSign ID assigned to the UserId id, or null when there is none; two or
	 * more matches are treated as a data error and raise SQLException.
	 */
	public SecSignID getSecSignIdForUserIdId(Long userIdId, Connection sqlConn) throws SQLException {
		Objects.requireNonNull(userIdId, "userIdId is null.");
		SecSignID secSignUserPat = new SecSignID();
		secSignUserPat.setUserIdId(userIdId);
		List<SecSignID> existingSignId = findByExample(secSignUserPat, sqlConn);
		SecSignID secSignID = null;
		if (existingSignId.isEmpty()) {
			secSignID = null;
		} else if (existingSignId.size() > 1) {
			throw new SQLException("Found "+existingSignId.size()+" SecSign IDs for the UserIdId "+userIdId);
		} else {
			secSignID = existingSignId.get(0);
		}
		return secSignID;
	}

	/**
	 * Fetches the SecSign IDs for many UserId ids by splitting the ids with partitionIds and
	 * running one query per batch, then joins the results in batch order. A null or empty
	 * collection returns an empty list without touching the database.
	 */
	public List<SecSignID> getSecSignIdsForUserIdIds(Collection<Long> userIdIds, boolean skipTestData, Connection sqlConn) throws SQLException, SecSignerException {
		if (CollectionUtils.isEmpty(userIdIds)) {
			return Collections.emptyList();
		}
		List<Collection<Long>> aryListOfUserIdIds = partitionIds(userIdIds);
		List<SecSignID> allSecSignIDs = new ArrayList<>(userIdIds.size());
		for (Collection<Long> batch : aryListOfUserIdIds) {
			SecSignID secSignIdPattern = new SecSignID();
			secSignIdPattern.setName("SecSignID");
			// With skipTestData an extra sub-pattern is attached through remove; it is built again
			// for each batch, because each batch gets a new pattern object.
			if (skipTestData) {
				SecSignID secSignIdToSkip = new SecSignID();
				secSignIdToSkip.setId(0L);
				secSignIdToSkip.setUserIdId(0L);
				secSignIdToSkip.setUserName("");
				secSignIdPattern.remove(secSignIdToSkip);
			}
			// The batch is added as a collection condition on useridid, so each query covers only
			// one partition of the ids.
			try {
				secSignIdPattern.addCondition("useridid", 12, batch);
			} catch (BoException e) {
				throw new SecSignerException("Could not set QBE pattern condition for collection of useridids.", e);
			}
			allSecSignIDs.addAll(findByExample(secSignIdPattern, sqlConn));
		}
		return allSecSignIDs;
	}

	/**
	 * Resolves a user name within an org to its UserId id. A missing SecSign ID fails inside
	 * getSecSignIdForUsername because mustExist is true, and an ID without a UserId raises code
	 * 115.
	 */
	public long getUserIdIdForSecSignId(String secSignIDName, Long orgId, Connection sqlConn) throws SQLException, SecSignerException {
		SecSignID secSignID = getSecSignIdForUsername(secSignIDName, orgId, true, sqlConn);
		if (secSignID.getUserIdId() == null) {
			throw new SecSignerException(115, "Found SecSign ID '"+secSignIDName+"' which is not assigned to a secpki user.");
		}
		return secSignID.getUserIdId().longValue();
	}

	/**
	 * Looks up by name and org after lower-casing and trimming the name, so " Alice " and "alice"
	 * find the same row. A null name or org raises code 2. No match gives code 2 when mustExist is
	 * set and null otherwise, and more than one match gives code 115.
	 */
	public SecSignID getSecSignIdForUsername(String secSignIDName, Long orgId, boolean mustExist, Connection sqlConn) throws SQLException, SecSignerException {
		if (secSignIDName == null) {
			throw new SecSignerException(2, "SecSign ID username is null");
		}
		if (orgId == null) {
			throw new SecSignerException(2, "SecSign ID orgId is null");
		}
		SecSignID secSignIDQBE = new SecSignID();
		secSignIDQBE.setUserName(secSignIDName.toLowerCase().trim());
		secSignIDQBE.setOrgId(orgId);
		List<SecSignID> secSignIds = findByExample(secSignIDQBE, sqlConn);
		SecSignID retVal = null;
		if (secSignIds.isEmpty()) {
			if (mustExist) {
				throw new SecSignerException(2, "No SecSign ID '"+secSignIDName+"' found for OrgId "+orgId);
			}
			retVal = null;
		} else if (secSignIds.size() != 1) {
			throw new SecSignerException(115, "Found more than 1 instance of SecSign ID '"+secSignIDName+"' for OrgId "+orgId);
		} else {
			retVal = secSignIds.get(0);
		}	
		return retVal;
	}

	/**
	 * Finds a SecSign ID whose lower-cased user name or whose unchanged priority code equals the
	 * input within the org. A null input or org raises code 14. Any query error is logged and
	 * rethrown as code 10. No match gives code 2 if mustExist, otherwise null; several matches
	 * give code 10.
	 */
	public SecSignID findSecSignIdByUsernameOrPriorityCode(String secSignIdUsernameOrPriorityCode, Long orgId, boolean mustExist, Connection sqlConn) throws AuthSessionException{
		List<SecSignID> users;
		if (secSignIdUsernameOrPriorityCode == null) {
			throw new AuthSessionException("secSignIdUsernameOrPriorityCode is null", 14);
		}
		if (orgId == null) {
			throw new AuthSessionException("orgId is null", 14);
		}
		SecSignID secSignIDQBE1 = new SecSignID();
		// Only the user name is lower-cased; the priority code pattern below keeps the input's
		// case.
		secSignIDQBE1.setUserName(secSignIdUsernameOrPriorityCode.toLowerCase());
		secSignIDQBE1.setOrgId(orgId);
		secSignIDQBE1.setName("SecSignID");
		secSignIDQBE1.resetState();

		SecSignID secSignIDQBE2 = new SecSignID();
		secSignIDQBE2.setPriorityCode(secSignIdUsernameOrPriorityCode);
		secSignIDQBE2.setOrgId(orgId);
		secSignIDQBE2.setName("SecSignID");
		secSignIDQBE2.resetState();

		// matches either the user name or the priority code
		SecSignID secSignIDPat = new SecSignID();
		// Both sub-patterns are linked into one pattern, so a single query covers the two
		// alternatives.
		try {
			secSignIDPat.removeLink(secSignIDQBE1);
			secSignIDPat.removeLink(secSignIDQBE2);
			users = findByExample(secSignIDPat, sqlConn);
		} catch (Exception e) {
            Logger.logException(e);
			throw new AuthSessionException("database error when looking for the SecSign ID with the user name or priority code '" + secSignIdUsernameOrPriorityCode + "': ", 10);
		}
		int numberOfUsers = users.size();
		if (numberOfUsers == 0) {
			if(mustExist) {
				throw new AuthSessionException("An account with the SecSign ID user name or priority code '" + secSignIdUsernameOrPriorityCode + "' does not exist for the orgId " + orgId, 2);
			}
			Logger.logInfo("There are "+ numberOfUsers + " SecSign IDs with the user name or priority code '" + secSignIdUsernameOrPriorityCode + "'.");
			return null;
		} else if (numberOfUsers > 1) {
			throw new AuthSessionException("There are " + numberOfUsers + " SecSign IDs with the username/prioritycode '" + secSignIdUsernameOrPriorityCode + "' for orgid " + orgId, 10);
		} else {
			return users.get(0);
		}		
	}

	/**
	 * Walks from person to UserId to SecSign ID. A null person id, a person with no UserId, or a
	 * UserId without a SecSign ID all give null. More than one UserId or more than one SecSign ID
	 * raises SecSignerException, and SQL errors are logged and rethrown as SecSignerException.
	 */
	public SecSignID getSecSignIdForPersonId(Long personId, Connection sqlConn) throws SecSignerException {
		if (personId == null) {
			return null;
		}
		List<SecSignID> secSignIDs = null;
		try {
			UserId userPattern = new UserId();
			userPattern.setPersonId(personId);
			UserIdService userIdBL = new UserIdService(context, session);
			List<UserId> existingUsers = userIdBL.findByExample(userPattern, sqlConn);
			if (!existingUsers.isEmpty()) {
				if (existingUsers.size() != 1) {
					Logger.logError("Found "+existingUsers.size()+" users ("+existingUsers+") in database with the same person id '"+personId+"'.");
					throw new SecSignerException("Found "+existingUsers.size()+" users in database with the same person id." );
				} else {
					UserId user = existingUsers.get(0);
					SecSignID secSignIDPat = new SecSignID();
					secSignIDPat.setUserIdId(user.getId());
					secSignIDs = findByExample(secSignIDPat, sqlConn);
				}
			}
		} catch (SQLException e) {
            Logger.logException(e);
			throw new SecSignerException( e.getMessage() );
		}
		SecSignID retVal;
		if (secSignIDs == null || secSignIDs.isEmpty()) {
			retVal = null;
		} else if (secSignIDs.size() != 1) {
			throw new SecSignerException("Found "+secSignIDs.size()+" instances of SecSign ID assigned to person id '"+personId+"'");
		} else {
			retVal = secSignIDs.get(0);
		}		
		return retVal;
	}
	
	/**
	 * Each of the following wrappers rejects a null value with a NullPointerException and then
	 * calls getSecSignIdsForExtPersonData with its own fixed type id.
	 */
	public SecSignID[] getSecSignIdsForExtGuid(String extGUID, Long orgId, Connection sqlConn) throws SecSignerException {
		Objects.requireNonNull(extGUID, "extGUID is null in getSecSignIdForExtGUID");
		return getSecSignIdsForExtPersonData(extGUID, 11, orgId, sqlConn);
	}
	
	public SecSignID[] getSecSignIdsForExtEppnShibboleth(String extExteppnShibboleth, Long orgId, Connection sqlConn) throws SecSignerException {
		Objects.requireNonNull(extExteppnShibboleth, "exteppnshibboleth is null in getSecSignIdForExtEPPNShibboleth");
		return getSecSignIdsForExtPersonData(extExteppnShibboleth, 16, orgId, sqlConn);
	}

	public SecSignID[] getSecSignIdsForExtUserName(String extLoginName, Long orgId, Connection sqlConn) throws SecSignerException {
		Objects.requireNonNull(extLoginName, "extLoginName is null in getSecSignIdForExtUserName");
		return getSecSignIdsForExtPersonData(extLoginName, 12, orgId, sqlConn);
	}
	
	public SecSignID[] getSecSignIdsForExtSamlUserName(String extSamlUserName, Long orgId, Connection sqlConn) throws SecSignerException {
		Objects.requireNonNull(extSamlUserName, "extLoginName is null in getSecSignIdForExtSamlUserName");
		return getSecSignIdsForExtPersonData(extSamlUserName, 21, orgId, sqlConn);
	}

	public SecSignID[] getSecSignIdsForExtPersonId(String extPersonId, Long orgId, Connection sqlConn) throws SecSignerException {
		Objects.requireNonNull(extPersonId, "extPersonId is null in getSecSignIdForExtPersonId");
		return getSecSignIdsForExtPersonData(extPersonId, 14, orgId, sqlConn);
	}
	
	/**
	 * Resolves external person data to UserIds and then to SecSign IDs. With one UserId the
	 * pattern matches its id; with several, a warning is logged and an id-list condition matches
	 * them all, so the array may hold more than one ID. Null is returned rather than an empty
	 * array when no UserId or no SecSign ID is found.
	 */
	public SecSignID[] getSecSignIdsForExtPersonData(String extPersonDataContent, int extPersonDataTypeId, Long orgId, Connection sqlConn) throws SecSignerException {
		UserIdService userIdBL = new UserIdService(context, session);
		List<UserId> existingUsers = userIdBL.getUserIdsForExtPersonData(extPersonDataContent, extPersonDataTypeId, orgId, sqlConn);
		List<SecSignID> secSignIDs = null;
		try {
			if (!existingUsers.isEmpty()) {
				SecSignID secSignIDPat = new SecSignID();
				if (existingUsers.size() != 1) {
					Logger.logWarning("Found "+existingUsers.size()+" users in database with the same extpersondata type and the same ext person data content." );
					secSignIDPat.addCondition("UserIdId", 12, getIdList(existingUsers));
				} else {
					UserId user = existingUsers.get(0);
					Logger.logTrace("Found user '"+user+"' for ExtPersonData of type "+extPersonDataTypeId+" and specified content.");
					secSignIDPat.setUserIdId(user.getId());
				}
				secSignIDs = findByExample(secSignIDPat, sqlConn);
			} else {
				Logger.logTrace("Did not find any user for ExtPersonData of type "+extPersonDataTypeId+" and specified content.");
			}			
		} catch (BoException | SQLException e) {
            Logger.logException(e);
			throw new SecSignerException( e.getMessage() );
		}
		return (secSignIDs == null || secSignIDs.isEmpty()) ? null : secSignIDs.toArray(new SecSignID[0]);
	}
	
	/**
	 * Builds a nested query pattern: SecSignID rows matching the name and org feed a condition on
	 * UserId, and those UserId rows feed the personId condition on ExtPersonData of the given
	 * type. This runs one query. With several matches a warning is logged and the first is
	 * returned; no match returns null.
	 */
	public ExtPersonData getExtPersonDataForSecSignId(String secSignIDStr, Long orgId, long personDataTypeId, Connection sqlConn) 
			throws BoException, SQLException, AttributeNotFoundException, DisallowedAttributeException {
		Logger.logTrace("Get ExtPersondata for '"+secSignIDStr+"' with type '"+personDataTypeId+"'.");
		Objects.requireNonNull(secSignIDStr, "secSignIDStr is null in getExtPersonDataForSecSignID for type "+personDataTypeId);
		Objects.requireNonNull(orgId, "orgId is null in getExtPersonDataForSecSignID for type "+personDataTypeId);
        SecSignID secSignIDQBE1 = new SecSignID();
        secSignIDQBE1.setUserName(secSignIDStr);
        secSignIDQBE1.setOrgId(orgId);
        SecSignID secSignIDQBE2 = new SecSignID();
        secSignIDQBE2.setUserIdId(-1L);
        secSignIDQBE1.remove(secSignIDQBE2);
        secSignIDQBE1.setName("SecSignID");
        UserId userQBE = new UserId();
        userQBE.addCondition("UserIdId", 12, secSignIDQBE1);
        UserId userQBEResult = new UserId();
        userQBEResult.setPersonId(-1L);
        userQBE.remove(userQBEResult);
        userQBE.setTableNameForNestedSelect("UserId");

        ExtPersonData extPersonDataPat = new ExtPersonData();
        extPersonDataPat.addCondition("personId", 12, userQBE);
        extPersonDataPat.setPersonDataTypeId(personDataTypeId);
        ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(context, session);
        List<ExtPersonData> extPersonDataList = extPersonDataDao.findByExample(extPersonDataPat, sqlConn);
        if (extPersonDataList.isEmpty()) {
        	return null;
        }
        if (extPersonDataList.size() != 1) {
        	Logger.logWarning("Found "+extPersonDataList.size()+" instances of ExtPersonData of type '"+personDataTypeId+"' assigned to SecSign ID '"+secSignIDStr+"'");
        }
        return extPersonDataList.get(0);
    }
	
	/**
	 * Same nested lookup as getExtPersonDataForSecSignId, but it starts from a known UserId id. A
	 * BoException from building the condition is wrapped in SecSignerException; several matches
	 * log a warning and return the first.
	 */
	public ExtPersonData getExtPersonDataForUserIdId(Long userIdId, int personDataTypeId, Connection sqlConn) throws SecSignerException, SQLException {
		Logger.logTrace("Get ExtPersondata for UserIdId '"+userIdId+"' with type '"+personDataTypeId+"'.");
        UserId userQBE = new UserId();
        userQBE.setId(userIdId);
        UserId userQBEResult = new UserId();
        userQBEResult.setPersonId(-1L);
        userQBE.remove(userQBEResult);
        userQBE.setTableNameForNestedSelect("UserId");

        ExtPersonData extPersonDataPat = new ExtPersonData();
        try {
        	extPersonDataPat.addCondition("personId", 12, userQBE);
        } catch (BoException e) {
        	throw new SecSignerException(e.getMessage(), e);
        }
        extPersonDataPat.setPersonDataTypeId((long)personDataTypeId);
        ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(context, session);
        List<ExtPersonData> extPersonDataList = extPersonDataDao.findByExample(extPersonDataPat, sqlConn);
        if (extPersonDataList.isEmpty()) {
        	return null;
        }
        if (extPersonDataList.size() != 1) {
        	Logger.logWarning("Found "+extPersonDataList.size()+" instances of ExtPersonData of type '"+personDataTypeId+"' assigned to UserIdId '"+userIdId+"'");
        }
        return extPersonDataList.get(0);
    }
	
	/**
	 * Resolves the UserId id first, so an unknown or unassigned SecSign ID fails before any
	 * ExtPersonData of the user is replaced.
	 */
	public void updateExtPersonDataValues(String secSignId, Long orgId, int extPersonDataType, String[] extPersonDataValues, Connection sqlConn) throws BoException, SecSignerException, SQLException {
		long userIdId = getUserIdIdForSecSignId(secSignId, orgId, sqlConn);
		
		ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(context, session);
		extPersonDataDao.replaceContentForUser(Long.valueOf(userIdId), Long.valueOf(extPersonDataType), extPersonDataValues, sqlConn);
	}

	/**
	 * Deletes the given type of ExtPersonData for the person behind the SecSign ID, limited to the
	 * org; the number of removed rows is only logged.
	 */
	public void deleteExtPersonData(String secSignId, Long orgId, int extPersonDataType, Connection sqlConn) throws SecSignerException, SQLException {
		long userIdId = getUserIdIdForSecSignId(secSignId, orgId, sqlConn);
		
		UserIdService userIdBL = new UserIdService(context, session);
		UserId user = userIdBL.findUserId(Long.valueOf(userIdId), sqlConn);
		ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(context, session);
		long affectedRows = extPersonDataDao.deleteByPersonAndType(user.getPersonId(), Long.valueOf(extPersonDataType), orgId, sqlConn);
		Logger.logTrace("Deleted "+affectedRows+" entries in ExtPersondata.");
	}

	/**
	 * Deletes a SecSign ID with its dependent data and then its UserId. The orgId must be set. The
	 * licence sync runs only for accounts not flagged as test accounts. The returned count comes
	 * from the step on the SecSignID row itself, not from the dependent tables.
	 */
	public long deleteSecSignId(SecSignID secSignID, Connection sqlConn) throws BoException, SecSignerException, SQLException {
		if (secSignID.getOrgId() == null) {
			throw new SecSignerException("Cannot delete SecSignID. The OrgId is null in SecSignID.");
		}
		if(!secSignID.getIsTestAccount()) {
			new LicenceOldIdsDao(context, session).syncLicence(secSignID, sqlConn);
		}
		// dependent objects are removed before the SecSign ID itself
		deleteUserContingents(secSignID, sqlConn);
		deleteContingentAssignments(secSignID, sqlConn);
		deleteMobileDevices(secSignID, sqlConn);
		deleteSecSignIdUses(secSignID, sqlConn);
		// The shadow rows are matched by both id and org.
		SecSignIDShadowDao secSignIDShadowDao = new SecSignIDShadowDao(context, session);
		long deletedCountShadow = secSignIDShadowDao.deleteByIdAndOrg(secSignID.getId(), secSignID.getOrgId(), sqlConn);
		Logger.logTrace("Removed "+deletedCountShadow+" entries from secsignid shadow table in order to delete secsignid '"+secSignID.getUserName()+"'");
		deleteFidoCredentials(secSignID, sqlConn);
		deletePluginRegs(secSignID, sqlConn);
		deleteUserIdLoginTypes(secSignID, sqlConn);
		deleteOtps(secSignID, sqlConn);
		deleteTrustedIds(secSignID, sqlConn);
		AccessTokenDao accessTokenDao = new AccessTokenDao(context, session);
		AccessToken accessToken = new AccessToken();
		accessToken.setSecSignIdId(secSignID.getId());
		long deletedCount = accessTokenDao.insertBo(accessToken, sqlConn);
		Logger.logTrace("Removed "+deletedCount+" entries from AccessToken table for SecSign ID '"+secSignID.getUserName()+"'");
		// The pattern holds only the id, so this step is limited to the one SecSign ID row.
		SecSignID secSignIDdelete = new SecSignID();
		secSignIDdelete.setId(secSignID.getId());
		deletedCount = insertBo(secSignIDdelete, sqlConn);
		Logger.logTrace("Removed "+deletedCount+" entries from secsignid table in order to delete secsignid '"+secSignID.getUserName()+"'");
		// The UserId is removed only after the SecSign ID row step. If this fails, the steps
		// before it have already run on the same connection and the error surfaces as
		// SecSignerException.
		UserIdService userIdService = new UserIdService(context, session);
		Long userIdId = secSignID.getUserIdId();
		Logger.logVerbose("Removing UserID " + userIdId + " of a removed SecSign ID.");
		DeleteUserIdRequest deleteUserIdRequest = new DeleteUserIdRequest();
		deleteUserIdRequest.setUserId(userIdId.intValue());
		try {
			userIdService.deleteUserId(deleteUserIdRequest, sqlConn);
		} catch (BoException e) {
			throw new SecSignerException("Could not delete the UserID belonging to the removed SecSig ID " + secSignID.getUserName() + ": " + e.getMessage());
		}
		if (deletedCount == 1) {
			Logger.logTrace("Successfully removed SecSign ID "+secSignID.getUserName()+" and dependend objects.");
		} else {
			Logger.logTrace("Deleted Count for SecSign ID "+secSignID.getUserName()+" is "+deletedCount);
		}
		return deletedCount;
	}

	/**
	 * The following private helpers each build a pattern keyed either on the SecSign ID's id or on
	 * its UserId id, pass it to the matching DAO, and log the returned count.
	 */
	private final void deleteSecSignIdUses(SecSignID secSignID, Connection sqlConn) throws SecSignerException, SQLException {
		SecSignIDUse secSignIDUsePat = new SecSignIDUse();
		secSignIDUsePat.setSecSignIdId(secSignID.getId());
		SecSignIdUseBL secSignIdUseBL = new SecSignIdUseBL(context, session);
		long deletedCount = secSignIdUseBL.insertBo(secSignIDUsePat, sqlConn);
		Logger.logTrace("Removed "+deletedCount+" entries from SecSignIdUse table for SecSign ID '"+secSignID.getUserName()+"'");
	}

	private final void deletePluginRegs(SecSignID secSignID, Connection sqlConn) throws SecSignerException, SQLException {
		PluginRegDao pluginRegDao = new PluginRegDao(context, session);
		PluginReg pluginRegPat = new PluginReg();
		pluginRegPat.setSecSignId(secSignID.getId());
		long deletedCount = pluginRegDao.insertBo(pluginRegPat, sqlConn);
		Logger.logTrace("Removed "+deletedCount+" entries from PluginReg table for SecSign ID '"+secSignID.getUserName()+"'");
	}

	private final void deleteUserIdLoginTypes(SecSignID secSignID, Connection sqlConn) throws SecSignerException, SQLException {
		UserIdLgnTypeDao userIdLgnTypeDao = new UserIdLgnTypeDao(context, session);
		UserIdLgnType userIdLgnTypePat = new UserIdLgnType();
		userIdLgnTypePat.setUserIdId(secSignID.getUserIdId());
		long deletedCount = userIdLgnTypeDao.insertBo(userIdLgnTypePat, sqlConn);
		Logger.logTrace("Removed "+deletedCount+" entries from UserIdLgnType table for SecSign ID '"+secSignID.getUserName()+"'");
	}

	private final void deleteTrustedIds(SecSignID secSignID, Connection sqlConn) throws SecSignerException, SQLException {
		UserIdTrustedIdDao userIdTrustedIdDao = new UserIdTrustedIdDao(context, session);
		UserIdTrustedId userIdTrustedIdPat = new UserIdTrustedId();
		userIdTrustedIdPat.setUserIdId(secSignID.getUserIdId());
		long deletedCount = userIdTrustedIdDao.insertBo(userIdTrustedIdPat, sqlConn);
		Logger.logTrace("Removed "+deletedCount+" entries from UserIdTrustedId table for SecSign ID '"+secSignID.getUserName()+"'");
	}

	private final void deleteContingentAssignments(SecSignID secSignID, Connection sqlConn) throws SecSignerException, SQLException {
		UsrCntngntAssignDao usrCntngntAssignDao = new UsrCntngntAssignDao(context, session);
		UsrCntngntAssign usrCntngntAssignPat = new UsrCntngntAssign();
		usrCntngntAssignPat.setUserIdID(secSignID.getUserIdId());
		long deletedCount = usrCntngntAssignDao.insertBo(usrCntngntAssignPat, sqlConn);
		Logger.logTrace("Removed "+deletedCount+" entries from UsrCntngntAssign table for SecSign ID '"+secSignID.getUserName()+"'");
	}

	private final void deleteUserContingents(SecSignID secSignID, Connection sqlConn) throws SecSignerException, SQLException {
		UserContingentDao userContingentDao = new UserContingentDao(context, session);
		long deletedCount = userContingentDao.deleteContingentForAdmin(secSignID.getUserIdId(), sqlConn);
		Logger.logTrace("Removed "+deletedCount+" entries from UserContingent table for SecSign ID '"+secSignID.getUserName()+"'");
	}
	
	private final void deleteOtps(SecSignID secSignID, Connection sqlConn) throws SecSignerException, SQLException {
		UserIdOtpDao userIdOtpDao = new UserIdOtpDao(context, session);
		long deletedCount = userIdOtpDao.deleteByUserId(secSignID.getUserIdId(), sqlConn);
		Logger.logTrace("Removed "+deletedCount+" entries from UserIdOtp table for SecSign ID '"+secSignID.getUserName()+"'");
	}

	private final void deleteFidoCredentials(SecSignID secSignID, Connection sqlConn) throws SecSignerException, SQLException {
		FidoCredential pattern = new FidoCredential();
		pattern.setSecSignIdId(secSignID.getId());
		long deletedCount = new FidoCredentialService(context, session).insertBo(pattern, sqlConn);
		Logger.logTrace("Removed "+deletedCount+" entries from FidoCredential table for SecSign ID '"+secSignID.getUserName()+"'");
	}

	/**
	 * Keyed on the UserId id rather than the SecSign ID; only the lock path of
	 * deleteAccordingToUserConfig calls it.
	 */
	private final void deleteSmartcards(Long userId, Connection sqlConn) throws SecSignerException, SQLException {
		Smartcard pattern = new Smartcard();
		pattern.setUserId(userId);
		long deletedCount = new SmartcardRenewalInvitation(context, session).insertBo(pattern, sqlConn);
		Logger.logTrace("Removed "+deletedCount+" entries from Smartcard table for userID "+userId+"'");
	}

	private final void deleteMobileDevices(SecSignID secSignID, Connection sqlConn) throws SecSignerException, SQLException {
		MobileDeviceDao mobileDao = new MobileDeviceDao(context, session);
		mobileDao.deleteBySecSignId(secSignID.getId(), sqlConn);
	}

	/**
	 * Applies the org's configured deletion behavior, read from the UserConfig of the org that
	 * owns the ID's UserId. Behavior 1 blocklists the user name and deletes; 2 only deletes; 3 and
	 * 4 lock the user and optionally clear data; 5 and unknown values only log. Only the deleting
	 * branches return a nonzero count, taken from deleteSecSignId.
	 */
	public long deleteAccordingToUserConfig(SecSignID secSignID, String historyReason, Connection sqlConn) throws SecSignerException, SQLException, BoException {
		if (secSignID == null) {
			throw new SecSignerException("Cannot delete SecSign ID according to user config. SecSignID is null.");
		}
		UserIdService userIdService = new UserIdService(context, session);
		UserId user = userIdService.getById(secSignID.getUserIdId(), sqlConn);
		Long userId = user.getId();
		UserConfigDao userConfigDao = new UserConfigDao(context, session);
		UserConfig userConfig = userConfigDao.findConfig(user.getOrgId(), sqlConn);
		int deleteBehavior = userConfig.getSecSignIdDelTypeId().intValue();
		switch (deleteBehavior) {
			case 1:
				Logger.logTrace("Deletion Behavior: Deleting SecSign ID "+secSignID.getUserName()+" and adding username hash to blocklist");
				DeletedSecSignIdDao deletedDao = new DeletedSecSignIdDao(context, session);
				// The name goes on the blocklist before the deletion, while the SecSign ID and its
				// org are still known.
				deletedDao.addToBlocklist(secSignID.getUserName(), user.getOrgId(), historyReason, sqlConn);
				return deleteSecSignId(secSignID, sqlConn);
			case 2:
				Logger.logTrace("Deletion Behavior: Deleting SecSign ID " + secSignID.getUserName());
				return deleteSecSignId(secSignID, sqlConn);
			case 3:
			case 4:
				{
					// user status 2 locks the ID, 3 locks it irrecoverably
					int status = 2;
					String logMsg = "Deletion Behavior: Locking SecSign ID ";
					if (deleteBehavior == 4) {
						status = 3;
						logMsg = "Deletion Behavior: Irrecoverably Locking SecSign ID ";
					}
					Logger.logTrace(logMsg+secSignID.getUserName());
					UpdateUserStatusRequest updateUserStatusRequest = new UpdateUserStatusRequest();
					updateUserStatusRequest.setUserId(user.getId().longValue());
					updateUserStatusRequest.setStatus(status);
					updateUserStatusRequest.setReason("Locked by SecPKI because of configured deletion behavior '"+historyReason+"'.");
					UserStatusDao userStatusDao = new UserStatusDao(context, session);
					// A failed status change only logs a warning; the optional cleanups below
					// still run.
					ArchiveSignatureResponse response = userStatusDao.changeUserStatus(updateUserStatusRequest, sqlConn);
					if (response.getStatusCode() != 0) {
						Logger.logWarning("Can't lock SecSign ID "+secSignID.getUserName() + ": " + response.getStatusMsg());
					}
					if (deleteBehavior != 3 && deleteBehavior != 4) {
						return 0;
					}
					// Each cleanup step is turned on by its own UserConfig flag tested with
					// isExactlyTrue, and the steps run one after another on the same connection.
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSDisRest())) {
						Logger.logTrace("SecSign ID was locked. Also disabling Restoration");
						// Any error while disabling restoration is logged and swallowed, so the
						// remaining cleanup steps still run.
						try {
							SecSignIdManager secSignIdManager = context.getSecSignIdManager();
							secSignIdManager.setRestorationEnabled(secSignID.getUserName(), user.getOrgId(), false, true, null, null, true, sqlConn);
						} catch (Exception e) {
							Logger.logException(e);
							Logger.logError("Can't disable Restoration for SecSign ID "+secSignID.getUserName());
						}
					}
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSDelPass())) {
						Logger.logTrace("SecSign ID was locked. Also deleting the Password");
						SecSignID secSignIDPat = new SecSignID();
						secSignIDPat.setId(secSignID.getId());
						// Selecting the password column without giving it a value is how this
						// clears the stored password hash; the WHERE pattern limits it to this ID.
						SecSignID secSignIDNew = new SecSignID();
						secSignIDNew.setSelectedAttributes(new String[] {"password"});
						long updatedSecSignIDCount = updateObjectChecked(secSignIDNew, secSignIDPat, sqlConn);
						Logger.logTrace("Deleted Password for "+updatedSecSignIDCount+" SecSign IDs");
					}
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSResTOTP())) {
						Logger.logTrace("SecSign ID was locked. Also resetting the TOTP secret");
						SecSignID secSignIDPat = new SecSignID();
						secSignIDPat.setId(secSignID.getId());
						// Same column-selection pattern as the password step, applied to the TOTP
						// secret.
						SecSignID secSignIDNew = new SecSignID();
						secSignIDNew.setSelectedAttributes(new String[] {"totpSecret"});
						long updatedSecSignIDCount = updateObjectChecked(secSignIDNew, secSignIDPat, sqlConn);
						Logger.logTrace("Resetted TOTP secret for "+updatedSecSignIDCount+" SecSign IDs");
					}
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSMobDevs())) {
						Logger.logTrace("SecSign ID was locked. Also deleting the Mobile Devices");
						deleteMobileDevices(secSignID, sqlConn);
					}
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSFidoCrd())) {
						Logger.logTrace("SecSign ID was locked. Also deleting the FIDO Credentials");
						deleteFidoCredentials(secSignID, sqlConn);
					}
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSSmartCd())) {
						Logger.logTrace("SecSign ID was locked. Also deleting the assigned smartcards.");
						deleteSmartcards(userId, sqlConn);
					}
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSProfile())) {
						// Clears the ID profile data, and when the UserId has a person, also the
						// contact data and the listed person fields, and marks the email as
						// unverified.
						Logger.logTrace("SecSign ID was locked. Also resetting the ID Profile and Person values");
						userIdService.resetIdProfileData(userId, sqlConn);
						Long personId = user.getPersonId();
						if (null != personId) {
							userIdService.deleteContactData(personId, user.getOrgId(), sqlConn);
							PersonDao personDao = new PersonDao(context, session);
							Person personPat = new Person();
							personPat.setId(personId);
							Person personNew = new Person();
							personNew.setEmailAddressVerifd(Boolean.FALSE);
							// Names the person columns to be written as null in the update; only
							// personNew's verified flag carries a value.
							personNew.setUpdateNullAttributes(new String[] {
									"lastName",
									"firstName",
									"birthFamilyName",
									"genderTypeId",
									"nationality",
									"birthDate",
									"birthPlace",
									"email",
									"organizationName",
									"organizationUnit",
									"middleName",
									"title"
							});
							long updatedPersonCount = personDao.update(personNew, personPat, sqlConn);
							Logger.logTrace("Resetting values for "+updatedPersonCount+" person objects");
						}
					}
					// Removes the usage records of the SecSign ID and several history tables of
					// the UserId.
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSHistory())) {
						Logger.logTrace("SecSign ID was locked. Also deleting the History");
						deleteSecSignIdUses(secSignID, sqlConn);
						userIdService.deleteBbsExportHistory(userId, sqlConn);
						userIdService.deleteRemoteSigHistory(userId, sqlConn);
						userIdService.deleteSmsHistory(userId, sqlConn);
						userIdService.deleteIdentVerifyHistory(userId, sqlConn);
						userIdService.deleteUserStatusHistory(userId, sqlConn);
					}
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSRemSigA())) {
						Logger.logTrace("SecSign ID was locked. Also deleting the RemSigProvAccnt");
						userIdService.deleteRemSigProvAccnt(userId, sqlConn);
					}
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSWrkflow())) {
						Logger.logTrace("SecSign ID was locked. Also deleting the Workflow related data");
						userIdService.deleteWorkflowData(userId, sqlConn);
					}
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSSoftkey())) {
						Logger.logTrace("SecSign ID was locked. Also deleting the SoftKeys and SoftSignUnits");
						userIdService.deleteSoftKeyData(userId, sqlConn);
					}
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSCerts())) {
						Logger.logTrace("SecSign ID was locked. Also deleting the Certificates");
						userIdService.deleteUserCertificates(userId, sqlConn);
					}
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSPlugReg())) {
						Logger.logTrace("SecSign ID was locked. Also deleting the Plugin Registrations");
						deletePluginRegs(secSignID, sqlConn);
					}
					// The pattern holds only the UserId id, so the step covers all of the user's
					// group memberships; the count is logged as the number of groups removed.
					if (SoapUtils.isExactlyTrue(userConfig.getDelBlckSecSRemUsGr())) {
						Logger.logTrace("SecSign ID was locked. Also removing user from user groups");
						UserRoleDao userRoleDao = new UserRoleDao(context, session);
						UserRole userRolePat = new UserRole();
						userRolePat.setUserIdId(userId);
						long deletedCount = userRoleDao.insertBo(userRolePat, sqlConn);
						Logger.logTrace("Removed SecSign ID from "+deletedCount+" user groups.");
					}
					return 0;
				}
			case 5:
				Logger.logTrace("Deletion Behavior: Deletion not allowed. SecSign ID "+secSignID.getUserName()+" will not be deleted.");
				return 0;
			default:
				Logger.logTrace("Deletion Behavior: Unknown SecSignIdDelType "+deleteBehavior+". SecSign ID "+secSignID.getUserName()+" will not be deleted.");
				return 0;
		}
	}

	/**
	 * Checks a password against the stored PBKDF2 hash. A null ID, a missing last status or a
	 * status other than active gives false, the same answer as a wrong password. A database error
	 * while reading the status raises code 10.
	 */
	public final boolean verifyPassword(SecSignID secSignID, String password, boolean emptyPasswordAllowed, Connection sqlConn) throws AuthSessionException {
		final boolean valid;
		if (secSignID == null) {
			valid = false;
		} else {
			try {
				UserStatusDao userStatusDao = new UserStatusDao(context, session);
				UserStatus userStatus = userStatusDao.getLastUserStatus(sqlConn, secSignID.getUserIdId());
				// only user status 1 (active) may log in
				if (userStatus == null || userStatus.getUserStatusTypeId().intValue() != 1) {
					Logger.logWarning("UserID "+secSignID.getUserIdId()+" with SecSign ID '"+secSignID.getUserName()+"' has userstatus '"+UserStatus.getUserStatusAsString(userStatus)+"' and is not active. Will alert that password is not correct.");
					return false;
				}
			} catch (Exception e) {
				throw new AuthSessionException("Data base error when checking the state of the SecSign ID with the name '" + secSignID.getUserName() + "': " + e.getMessage(), 10);
			}
			// Both stored values are Base64 text and are decoded to raw bytes before comparing.
			final byte[] passwordFromDB = Base64Codec.decode(secSignID.getPassword());
			final byte[] saltFromDB = Base64Codec.decode(secSignID.getSalt());
				
			// The case with no password at all passes only when the caller allows it and the
			// stored hash is absent as well.
			if (emptyPasswordAllowed && passwordFromDB == null && password == null) {
				valid = true;
			} else if (null != passwordFromDB && null != saltFromDB && password != null) {
				final byte[] passwordHash = hashPassword(password.getBytes(StandardCharsets.UTF_8), saltFromDB);
				valid = ArrayUtils.areEqual(passwordHash, passwordFromDB);
			} else {
				Logger.logWarning("Password of SecSign ID '"+secSignID.getUserName()+"' cannot be checked because not all required values are in database "
						+ "(passwordFromDB="+(passwordFromDB != null ? "[byte]" : "null")+", saltFromDB="+(saltFromDB != null ? "[byte]" : "null")+", password="+(password != null ? "[string]" : "null")+"). "
						+ "Will alert that password is not correct.");
				valid = false;
			}
		}
		return valid;
	}

	// PBKDF2 with HMAC-SHA256
	private static byte[] hashPassword(byte[] passwordBytes, byte[] saltBytes) {
		final int PBKDF2_ITERATION_COUNT = 2048;
		final int PBKDF2_KEY_LENGTH = 32;
		return KeyDerivation.pbkdf2(new Hmac(new Sha256Digest()), passwordBytes, saltBytes, PBKDF2_ITERATION_COUNT, PBKDF2_KEY_LENGTH);
	}

	/**
	 * Replaces the password with a new salted hash. firstLogin is stored as the reset-password
	 * flag, and the current time is written to pwdTknInvalidDate. The id is required, and more
	 * than one affected row raises code 10.
	 */
	public void updatePassword(SecSignID secSignID, String newPasword, boolean firstLogin, Connection sqlConn) throws AuthSessionException, SecSignerException, SQLException {
		Logger.logTrace("Updates password of "+secSignID.getUserName()+".");
		if (secSignID.getId() == null) {
			throw new AuthSessionException("The password cannot be updated for '"+secSignID+"' because the id is null", 10);				
		}
    	SecSignID secSignIDNew = createWithPassword(newPasword);
    	secSignIDNew.setResetPassword(firstLogin);
    	secSignIDNew.setPwdTknInvalidDate(new Date());
    	SecSignID secSignIDWhere = new SecSignID();
    	secSignIDWhere.setId(secSignID.getId());
		long affectedRows;
		try {
			affectedRows = updateObjectChecked(secSignIDNew, secSignIDWhere, sqlConn);
			// The row count is checked only after the update has run, so the exception reports the
			// problem but does not undo the statement itself.
			if (affectedRows > 1) {
				throw new AuthSessionException(
				"The password cannot be updated for '"+secSignID+"' because more than 1 row is affected. "+affectedRows+" rows affected.", 
					10);
			}
		} catch (BoException e) {
            Logger.logException(e);
			throw new AuthSessionException("The password cannot be updated for '"+secSignID+"': "+e.getMessage(), e);
		}
	}
	
	/**
	 * Stores a hash and a salt that are already encoded, unchanged, without hashing here; the id
	 * and row-count rules are the same as in updatePassword.
	 */
	public void updatePasswordHashAndSalt(SecSignID secSignID, String newPasswordHash, String newSalt, Connection sqlConn) throws AuthSessionException, SecSignerException, SQLException {
		Logger.logTrace("Updates password of "+secSignID.getUserName()+".");
		if (secSignID.getId() == null) {
			throw new AuthSessionException("The password cannot be updated for '"+secSignID+"' because the id is null", 10);
		}
		SecSignID secSignIDWhere = new SecSignID();
		secSignIDWhere.setId(secSignID.getId());
		SecSignID secSignIDNew = new SecSignID();
		secSignIDNew.setSalt(newSalt);
		secSignIDNew.setPassword(newPasswordHash);
		secSignIDNew.setPwdTknInvalidDate(new Date());
		long affectedRows;
		try {
			affectedRows = updateObjectChecked(secSignIDNew, secSignIDWhere, sqlConn);
			if (affectedRows > 1) {
				throw new AuthSessionException(
						"The password cannot be updated for '"+secSignID+"' because more than 1 row is affected. "+affectedRows+" rows affected.",
						10);
			}
		} catch (BoException e) {
			Logger.logException(e);
			throw new AuthSessionException("The password cannot be updated for '"+secSignID+"': "+e.getMessage(), e);
		}
	}
	
	/**
	 * Changes only the login type column of the row with this id, with the same id and row-count
	 * rules as the password updates.
	 */
	public void updateLoginType(SecSignID secSignID, Integer newLoginType, Connection sqlConn) throws AuthSessionException, SecSignerException, SQLException {
		Logger.logTrace("Updates login type of "+secSignID.getUserName()+".");
		if (secSignID.getId() == null) {
			throw new AuthSessionException("The login type cannot be updated for '"+secSignID+"' because the id is null", 10);
		}
		SecSignID secSignIDWhere = new SecSignID();
		secSignIDWhere.setId(secSignID.getId());
		SecSignID secSignIDNew = new SecSignID();
		secSignIDNew.setLoginTypeId(newLoginType.longValue());
		long affectedRows;
		try {
			affectedRows = updateObjectChecked(secSignIDNew, secSignIDWhere, sqlConn);
			if (affectedRows > 1) {
				throw new AuthSessionException(
						"The login type cannot be updated for '"+secSignID+"' because more than 1 row is affected. "+affectedRows+" rows affected.",
						10);
			}
		} catch (BoException e) {
			Logger.logException(e);
			throw new AuthSessionException("The login type cannot be updated for '"+secSignID+"': "+e.getMessage(), e);
		}
	}

	/**
	 * Same as updatePassword, except that the reset-password flag is always set to true.
	 */
	public void setInitialPassword(SecSignID secSignID, String password, Connection sqlConn) throws AuthSessionException, SecSignerException, SQLException {
		Logger.logTrace("Set inital password for "+secSignID.getUserName()+".");
		if (secSignID.getId() == null) {
			throw new AuthSessionException("The password cannot be updated for '"+secSignID+"' because the id is null", 10);				
		}
		SecSignID secSignIDNew = createWithPassword(password);
		secSignIDNew.setResetPassword(true);
		secSignIDNew.setPwdTknInvalidDate(new Date());
		SecSignID secSignIDWhere = new SecSignID();
		secSignIDWhere.setId(secSignID.getId());
		long affectedRows;
		try {
			affectedRows = updateObjectChecked(secSignIDNew, secSignIDWhere, sqlConn);
			if (affectedRows > 1) {
				throw new AuthSessionException(
				"The password cannot be updated for '"+secSignID+"' because more than 1 row is affected. "+affectedRows+" rows affected.", 
					10);
			}
		} catch (BoException e) {
            Logger.logException(e);
			throw new AuthSessionException("The password cannot be updated for '"+secSignID+"': "+e.getMessage(), e);
		}
	}
	
	/**
	 * Draws a 16-byte salt from the shared request random source, hashes the password with it, and
	 * returns a SecSign ID holding only the Base64 salt and hash, ready to be used as the SET part
	 * of an update.
	 */
	protected static SecSignID createWithPassword(String passwordStr) {
    	Random random = RequestContext.getRandom();
		final int SALT_LENGTH = 16;
		byte[] saltBytes = new byte[SALT_LENGTH];
		random.nextBytes(saltBytes);
		byte[] sha256hash = hashPassword(passwordStr.getBytes(StandardCharsets.UTF_8), saltBytes); 
		SecSignID secSignIDNew = new SecSignID();
		secSignIDNew.setSalt(new String(Base64Codec.encode(saltBytes, false), StandardCharsets.UTF_8));
		secSignIDNew.setPassword(new String(Base64Codec.encode(sha256hash, false), StandardCharsets.UTF_8));
		return secSignIDNew;
	}

	/**
	 * Prefers the email of the person behind the UserId and falls back to the email in the ID
	 * profile when that is empty.
	 */
	public String getEmailAddress(SecSignID secSignID, Connection sqlConn) throws SQLException, SecSignerException {
		Long useridID = secSignID.getUserIdId();
		UserIdService userIdService = new UserIdService(context, session);
		UserId user = userIdService.findUserId(useridID, sqlConn);
		PersonDao personDao = new PersonDao(context, session);
		Person person = personDao.loadPerson(sqlConn, user.getPersonId(), false);		
		if(StringUtil.isNotEmpty(person.getEmail())) {
			return person.getEmail();
		} else {
			IdProfileDao idpDao = new IdProfileDao(context, session);
			return idpDao.findBySecSignId(secSignID, sqlConn).getEmailAddress();
		}
	}
	
	/**
	 * Loads the person, sets the new email on the loaded copy and writes it with a pattern that
	 * holds only the person id, so only that person's row is changed; it returns the affected row
	 * count.
	 */
	public long updateEmail(SecSignID secSignID, String newEmailAddress, Connection sqlConn) throws SecSignerException, SQLException, BoException {
		Long useridID = secSignID.getUserIdId();
		UserIdService userIdService = new UserIdService(context, session);
		UserId user = userIdService.findUserId(useridID, sqlConn);
		PersonDao personDao = new PersonDao(context, session);
		Person personWhere = personDao.loadPerson(sqlConn, user.getPersonId(), false);
		Person person = new Person();
		person.setId(personWhere.getId());
		personWhere.setEmail(newEmailAddress);		
		long affirmedRows = personDao.update(personWhere, person, sqlConn);		
		return affirmedRows;	
	}
	
	/**
	 * Fetches the org's SecSign IDs sorted by grace period start and duration, and deletes each
	 * one whose start plus duration in days lies before now. For example, a period that started 30
	 * days ago with a duration of 14 days ended 16 days ago, so that ID is deleted. Each deletion
	 * must report exactly one row or the run stops with SecResultException. A deletion history
	 * entry is written only when at least one ID was removed.
	 */
	public void deleteExpiredGracePeriodIds(OrgSchedule orgSchedule, Connection sqlConn) throws SQLException, BoException, SecSignerException, SecResultException {
		Long orgId = orgSchedule.getOrgId();
		SecSignID qbeSecSignID = new SecSignID();
		qbeSecSignID.setOrgId(orgId);
		qbeSecSignID.addSort("dltGracePeriodDate", 2);
		qbeSecSignID.addSort("dltGracePeriodDura", 2);
		List<SecSignID> secSignIDs = findByExample(qbeSecSignID, sqlConn);
		if (secSignIDs.isEmpty()) {
			Logger.logVerbose("Found no SecSign IDs with a grace period for OrgId "+orgId+". So none will be deleted.");
		} else {
			Logger.logTrace("Found "+secSignIDs.size()+" SecSign IDs with a grace period for OrgId "+orgId+". Will check which ones have exceeded it and should be deleted.");
			long deletedSecSignIDs = 0;
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			Date nowUTC = new Date();
			for (SecSignID secSignID : secSignIDs) {
				Date exceedingDate = DateUtils.addDays(secSignID.getDltGracePeriodDate(), secSignID.getDltGracePeriodDuration().intValue());
				if(nowUTC.after(exceedingDate)) {
					Logger.logTrace("Deleting SecSign ID '"+secSignID.getUserName()+"' because its grace period of "+secSignID.getDltGracePeriodDuration()+" days started "+sdf.format(secSignID.getDltGracePeriodDate())+" and ends "+sdf.format(exceedingDate));
					long deletedCount = deleteSecSignId(secSignID, sqlConn);
					if (deletedCount != 1) {
						throw new SecResultException("Can't delete SecSign ID with ID "+secSignID.getId()+" because that would delete not just one but "+deletedCount);
					}
					deletedSecSignIDs++;
				}
			}
			Logger.logVerbose("Deleted "+deletedSecSignIDs+" SecSignIDs of org '"+orgId+"' because they exceeded their grace period.");
			if (deletedSecSignIDs > 0) {
				DataDeletionHistDao dataDeletionHistDao = new DataDeletionHistDao(context, session);
				dataDeletionHistDao.logDeletion(3, deletedSecSignIDs, "Schedule SecSignIDBL.deleteSecSignIdsExceedingGracePeriod", orgId, sqlConn);
			}
		}
	}
	
	/**
	 * A null date clears both grace period columns through column selection; otherwise both are
	 * set, and duration is written as given. The update is limited to one id and must change
	 * exactly one row, or SecSignerException is raised.
	 */
	public void updateGracePeriod(Long secSignIdId, Date date, Long duration, Connection sqlConn) throws LengthLimitException, BoException, SecSignerException, SQLException {
		Objects.requireNonNull(secSignIdId, "Can't update grace period of SecSign ID because secSignIdId is null");
		SecSignID secSignIdSet = new SecSignID();
		if (null == date) {
			secSignIdSet.setSelectedAttributes(new String[] {"dltGracePeriodDate", "dltGracePeriodDura"});
		} else {
			secSignIdSet.setDltGracePeriodDate(date);
			secSignIdSet.setDltGracePeriodDuration(duration);
		}
		SecSignID secSignIdWhere = new SecSignID();
		secSignIdWhere.setId(secSignIdId);
		long updateCount = updateObjectChecked(secSignIdSet, secSignIdWhere, sqlConn);
		if (updateCount != 1) {
			throw new SecSignerException("Updating the deletion grace period of SecSignIdId "+secSignIdId+" resulted in "+updateCount+" changed rows instead of just 1.");
		}
	}
}
