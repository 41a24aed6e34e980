package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.Person;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UsrCntngntAssign;

public class SecSignIdDetailsResource extends UserResource {

	private static final String[] resourceNames = {
			"secsignid",
			"restoration",
			"groups",
			"usergroups",
			"fido",
			"smartcard",
			"password",
			"devices",
			"person",
			"idprofile",
			"shippingaddress",
			"extdata",
			
			"status",
			"statistics",
			"history",
			"pwdstatistics",
			
			"bbs",
			"totp",
			"password",
			"certificate",
			"signunits",
			"sigimages",
			"usercontingent",
			"dltgraceperiod",
			};

	private boolean accessGranted;

	/**
	 * 
	 * Get password statistics data.
	 * 
	 * @return The user's status, external IDs and the authentication statistics of the user's devices.
	 * @throws SecResultException 
	 * @throws SQLException 
	 */
	private final Map<String, Object> getPasswordStatistics(SecSignID secSignID, RequestContext ctx, Connection conn) throws SecSignerException, SQLException, SecResultException {
		
		Logger.logInfo("Get password statistics data of secsign id '" + secSignID + "'");

		Map<String, Object> dataMap = new LinkedHashMap<String, Object> ();
		
		UserStatusDao userSD = new UserStatusDao(ctx, resourceNames()); 
		UserStatus userStatus = userSD.findByUserId(conn, secSignID.getUserId());
		IdProfile idProfile = getIdProfile(secSignID, ctx); 

		dataMap.put("secsignid", secSignID.getUserName());
		dataMap.put("email", idProfile.getEmailAddress());

		Person person = getPerson(secSignID.getUserId(), ctx, conn);
		ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(ctx, resourceNames());
		List<ExtPersonData> extPersonDataList = null;
		extPersonDataList = extPersonDataDao.findByPersonIdAndType(person.getId(), 14, conn);
		// At most one entry of this type may exist per person. None maps to a null "extpersonid",
		// and more than one aborts the whole statistics call.
		if (!extPersonDataList.isEmpty()) {
			if (extPersonDataList.size() <= 1) {
				dataMap.put("extpersonid", extPersonDataList.get(0).getContent());
			} else {
				throw new SecSignerException("Cannot return user details password statistics since the user has " + extPersonDataList.size() + " external person IDs instead of 1.");
			}
		} else {
			dataMap.put("extpersonid", null);
		}
		// The same single-entry rule applies to the external customer ID, type 15.
		extPersonDataList = extPersonDataDao.findByPersonIdAndType(person.getId(), 15, conn);
		if (!extPersonDataList.isEmpty()) {
			if (extPersonDataList.size() <= 1) {
				dataMap.put("extcustomerid", extPersonDataList.get(0).getContent());
			} else {
				throw new SecSignerException("Cannot return user details password statistics since the user has " + extPersonDataList.size() + " external customer IDs instead of 1.");
			}
		} else {
			dataMap.put("extcustomerid", null);
		}
		
		Long statusTypeId = userStatus.getUserStatusTypeId();
		dataMap.put("useridid", userStatus.getUserIdId());
		dataMap.put("statustypeid", statusTypeId);
		dataMap.put("statuschangedescr", userStatus.getStatusDescription());
		dataMap.put("statuschangedate", userStatus.getStatusChangeDate());
		dataMap.put("statuschangedby", userStatus.getModifiedBy());
		// The status text stays null when the user has no status type, and is never looked up for
		// a null ID.
		String statusText = null;
		if (null != statusTypeId) {
			statusText = UserStatus.getUserStatusAsString(statusTypeId.intValue());
		}
		dataMap.put("statustext", statusText);
		
		dataMap.put("loginerrorcount", userStatus.getPinErrorCount());

		PinTanAdminDao pinTanAdminBL = new PinTanAdminDao(ctx, resourceNames());
		PinTanAdmin pinTanAdmin = pinTanAdminBL.findByDescId(conn, 4, getOrgId2());
		
		// A null limit in the admin record falls back to 10 consecutive and 30 overall failures
		// per device.
		int limitConsecAuthFails = ( (null != pinTanAdmin.getPinLockLimit())	? pinTanAdmin.getPinLockLimit().intValue() 			: 10 );		// Limit of consecutive unsuccessful authentication attempts per device.
		int limitOverallAuthFails = ( (null != pinTanAdmin.getPinLockLimitOver()) 	? pinTanAdmin.getPinLockLimitOver().intValue()	: 30 );	// Limit of overall unsuccessfull authentication attempts per device.

		dataMap.put("maxoverallauthfailures", limitOverallAuthFails);
		dataMap.put("maxconsecauthfailures", limitConsecAuthFails);

		// Find mobile devices.
		MobileDeviceDao mobileDeviceBL = new MobileDeviceDao(ctx, resourceNames());
		List<MobileDevice> devices = null;
		Map<String, Object> lastUsedDevice = null;
		List<Map<String, Object>> devicesData = new ArrayList<Map<String, Object>> ();
		try {
			devices = mobileDeviceBL.findBySecSignId(secSignID.getId(), conn);
		} catch (SecSignerException e) {
			Logger.logError("Cannot get list of devices for SecSign ID: " + e);
			Logger.logException(e);
		} catch (SQLException e) {
			Logger.logError("Cannot get list of devices for SecSign ID: " + e);
			Logger.logException(e);
		}
		// A failed lookup leaves devices null. That is treated like an empty list, so the response
		// still holds an empty "devices" list and a null "lastuseddevice" instead of failing.
		if (!CollectionUtils.isNotEmpty((Collection) devices)) {
			// No device at all found.
		} else {
			Date latestAuthTokenUpdateDate = null;
			for (MobileDevice device : devices) {
				Map<String, Object> deviceData = new HashMap<String, Object>();
				deviceData.put("devicename", device.getDeviceName());
				deviceData.put("osversion", device.getOsVersion());
				deviceData.put("devicetype", MobileDeviceType.deviceTypeName(device.getMobileDeviceTypeId().intValue()));
				deviceData.put("savedintee", device.getSavedInTEE());
				deviceData.put("authtokenupdatedate", device.getAuthTokenUpdateDate());
				// Remaining attempts is whichever limit runs out first. With the defaults 10 and
				// 30, a device with 3 consecutive and 25 overall failures gets min(7, 5) = 5. The
				// value can go negative once a device exceeds a limit, and a null fail counter
				// throws here.
				deviceData.put("remainingattempts", Math.min(limitConsecAuthFails - device.getConsecAuthFails().intValue(), limitOverallAuthFails - device.getOverallAuthFails().intValue()));
				deviceData.put("consecauthfails", device.getConsecAuthFails());
				deviceData.put("overallauthfails", device.getOverallAuthFails());
				// The first device always becomes the last used one, even if its update date is
				// null. A later device replaces it only when its date is non-null and strictly
				// later, so on equal dates the earlier device in the list wins. If the first date
				// is null, it is replaced by the next device, because latestAuthTokenUpdateDate is
				// still null.
				if (null == latestAuthTokenUpdateDate) {
					latestAuthTokenUpdateDate = device.getAuthTokenUpdateDate();
					lastUsedDevice = deviceData;
				} else if ((null != device.getAuthTokenUpdateDate()) && (latestAuthTokenUpdateDate.before(device.getAuthTokenUpdateDate()))) {
					latestAuthTokenUpdateDate = device.getAuthTokenUpdateDate();
					lastUsedDevice = deviceData;
				}
				devicesData.add(deviceData);
			}
		}
		dataMap.put("devices", devicesData);
		dataMap.put("lastuseddevice", lastUsedDevice);

		return dataMap;
	}

	/**
	 * 
	 * Get BBS data.
	 * 
	 * @return The BBS export dates of the SecSign ID's profile.
	 * @throws SecResultException 
	 */
	private final Map<String, Object> getBbsData(SecSignID secSignID, RequestContext ctx, Connection conn) throws SecResultException {
		
		Logger.logInfo("Get BBS export data of secsign id '" + secSignID + "'");

		IdProfile idProfile = getIdProfile(secSignID, ctx); 

		Map<String, Object> dataMap = new HashMap<String, Object> ();
		dataMap.put("bbsdate1", idProfile.getBbsExportDate1());
		dataMap.put("bbsdate2", idProfile.getBbsExportDate2());

		return dataMap;
	}

	/**
	 * 
	 * Get Ext Person Data of a SecSign ID.
	 * @param secSignID
	 * 
	 * @return The ext person data the caller may see, and the list of external GUIDs as a string.
	 * @throws SecResultException if the ext person data cannot be read
	 */
	private final Pair<Map<String, Object>, String> getExtPersonData(SecSignID secSignID, RequestContext ctx, Connection conn) throws SecResultException {
		Logger.logInfo("Get ext person data of SecSign ID '" + secSignID + "'");
		
		// Check user-oriented access of this operation.
		boolean accessAll = permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData", ctx, conn); 
		if (!accessAll) {
			accessAll = permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetails", ctx, conn); 
		}

		// The owner of the SecSign ID may also get the ext user name.
		boolean accessAllforMNO = false;
		// A caller with full access is also allowed to see the external user name. Without full
		// access, only the SecSign ID's own owner gets it, matched by user name ignoring case.
		if (accessAll) {
			accessAllforMNO = true;
		} else {
			if (!secSignID.getUserName().equalsIgnoreCase(permissionChecker.getCallerUserName())) {
			} else {
				accessAllforMNO = true;
			}
		}

		ExtPersonDataDao extPersonDataBL = new ExtPersonDataDao(ctx, resourceNames());
		ExtPersDatShadowDao extPersonDataShadowDao = new ExtPersDatShadowDao(ctx, resourceNames());
		List<ExtPersonData> extPersonDataList = null;

		try {
			Map<String, Object> dataMap = new HashMap<String, Object> ();
			Integer persoanDataTypeNo = null;
			
			Person person = getPerson(secSignID.getUserId(), ctx, conn);
			
			// GUIDs are collected separately and returned as the second value.
			ArrayList<String> guidCollector = new ArrayList<String>(); 
			if (accessAll || permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID", ctx, conn)) {
				persoanDataTypeNo = new Integer(11);
				extPersonDataList = extPersonDataBL.findByPersonIdAndType(person.getId(), persoanDataTypeNo.intValue(), conn);
				if (!extPersonDataList.isEmpty()) {
					for (ExtPersonData extPersonData : extPersonDataList) {
						String extGUID = extPersonData.getContent();
						if (null != extGUID) {
							guidCollector.add("\"" + StringUtil.escapeXmlAttribute(extGUID) + "\"");
						}
					}
					if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtGUID", ctx, conn)) {
						// Under four-eyes only one GUID is supported, because its shadow is looked
						// up by the first entry's ID alone.
						if (extPersonDataList.size() <= 1) {
							try {
								if (null != extPersonDataShadowDao.findFirstByExtPersonDataId(extPersonDataList.get(0).getId(), getOrgId2(), conn)) {
									dataMap.put("extguidshadow", Boolean.TRUE);
								}
							} catch (SecSignerException e) {
								// Code 2 from the shadow lookup is tolerated and means no shadow
								// flag is set. Any other code is rethrown and then turned into a
								// 404 by the outer catch.
								if (e.getCode() != 2)
									throw e;
							}
						} else {
							throw new SecSignerException("Cannot return user details since the user has " + extPersonDataList.size() + " external GUIDs. If the four-eyes-principle is active then only a single external GUID is supported.");
						}
					}
				}
			}
			
			if (accessAll || permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID", ctx, conn)) {
				persoanDataTypeNo = new Integer(14);
				extPersonDataList = extPersonDataBL.findByPersonIdAndType(person.getId(), persoanDataTypeNo.intValue(), conn);
				if (!extPersonDataList.isEmpty()) {
					if (extPersonDataList.size() <= 1) {
						dataMap.put("extpersonid", extPersonDataList.get(0).getContent());
						if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", ctx, conn)) {
							try {
								if (null != extPersonDataShadowDao.findFirstByExtPersonDataId(extPersonDataList.get(0).getId(), getOrgId2(), conn)) {
									dataMap.put("extpersonidshadow", Boolean.TRUE);
								}
							} catch (SecSignerException e) {
								if (e.getCode() != 2)
									throw e;
							}
						}
					} else {
						throw new SecSignerException("Cannot return user details since the user has " + extPersonDataList.size() + " external person IDs instead of 1.");
					}
				}
			}

			if (accessAll || permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID", ctx, conn)) {
				persoanDataTypeNo = new Integer(15);
				extPersonDataList = extPersonDataBL.findByPersonIdAndType(person.getId(), persoanDataTypeNo.intValue(), conn);
				if (!extPersonDataList.isEmpty()) {
					if (extPersonDataList.size() <= 1) {
						dataMap.put("extcustomerid", extPersonDataList.get(0).getContent());
						if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", ctx, conn)) {
							try {
								if (null != extPersonDataShadowDao.findFirstByExtPersonDataId(extPersonDataList.get(0).getId(), getOrgId2(), conn)) {
									dataMap.put("extcustomeridshadow", Boolean.TRUE);
								}
							} catch (SecSignerException e) {
								if (e.getCode() != 2)
									throw e;
							}
						}
					} else {
						throw new SecSignerException("Cannot return user details since the user has " + extPersonDataList.size() + " external customer IDs instead of 1.");
					}
				}
			}

			// The external user name uses the owner-aware flag, not accessAll, so owners see it
			// without the extra permission.
			if (accessAllforMNO || permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername", ctx, conn)) {
				persoanDataTypeNo = new Integer(12);
				extPersonDataList = extPersonDataBL.findByPersonIdAndType(person.getId(), persoanDataTypeNo.intValue(), conn);
				if (!extPersonDataList.isEmpty()) {
					if (extPersonDataList.size() <= 1) {
						dataMap.put("extusername", extPersonDataList.get(0).getContent());
						if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", ctx, conn)) {
							try {
								if (null != extPersonDataShadowDao.findFirstByExtPersonDataId(extPersonDataList.get(0).getId(), getOrgId2(), conn)) {
									dataMap.put("extusernameshadow", Boolean.TRUE);
								}
							} catch (SecSignerException e) {
								if (e.getCode() != 2)
									throw e;
							}
						}
					} else {
						throw new SecSignerException("Cannot return user details since the user has " + extPersonDataList.size() + " external user names instead of 1.");
					}
				}
			}

			if (accessAll || permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN", ctx, conn)) {
				persoanDataTypeNo = new Integer(16);
				extPersonDataList = extPersonDataBL.findByPersonIdAndType(person.getId(), persoanDataTypeNo.intValue(), conn);
				if (!extPersonDataList.isEmpty()) {
					if (extPersonDataList.size() <= 1) {
						dataMap.put("exteppnshibboleth", extPersonDataList.get(0).getContent());
						if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", ctx, conn)) {
							try {
								if (null != extPersonDataShadowDao.findFirstByExtPersonDataId(extPersonDataList.get(0).getId(), getOrgId2(), conn)) {
									dataMap.put("exteppnshibbolethshadow", Boolean.TRUE);
								}
							} catch (SecSignerException e) {
								if (e.getCode() != 2)
									throw e;
							}
						}
					} else {
						throw new SecSignerException("Cannot return user details since the user has " + extPersonDataList.size() + " external Shibboleth IDs instead of 1.");
					}
				}
			}

			if (accessAll || permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber", ctx, conn)) {
				persoanDataTypeNo = new Integer(17);
				extPersonDataList = extPersonDataBL.findByPersonIdAndType(person.getId(), persoanDataTypeNo.intValue(), conn);
				if (!extPersonDataList.isEmpty()) {
					if (extPersonDataList.size() <= 1) {
						dataMap.put("extemployeeno", extPersonDataList.get(0).getContent());
						if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", ctx, conn)) {
							try {
								if (null != extPersonDataShadowDao.findFirstByExtPersonDataId(extPersonDataList.get(0).getId(), getOrgId2(), conn)) {
									dataMap.put("extemployeenoshadow", Boolean.TRUE);
								}
							} catch (SecSignerException e) {
								if (e.getCode() != 2)
									throw e;
							}
						}
					} else {
						throw new SecSignerException("Cannot return user details since the user has " + extPersonDataList.size() + " external employee numbers instead of 1.");
					}
				}
			}
			
			// All extPersonData:
			if (accessAll) {
    			extPersonDataList = extPersonDataBL.findByPersonId(person.getId(), conn);
    			Map<String, Map<String, Object>> extPersonDataListInResponse = new HashMap<String, Map<String, Object>>();
    			if (!(null == extPersonDataList)) {
    				// The default attributes plus ContentName and PersonDataTypeName are excluded
    				// from each entry's attribute map.
    				String[] excludedAttributes = ArrayUtils.concat(new ExtPersonData().defAttributes(), new String[] {"ContentName", "PersonDataTypeName"});
    				for (ExtPersonData extPersonData : extPersonDataList) {
    					if (StringUtil.isNullOrEmpty(extPersonData.getContent())) {
    						continue;
    					}
    					extPersonDataListInResponse.put(extPersonData.getPersonDataTypeName(), toAttributeMap(extPersonData, excludedAttributes, false, true));
    				}
    			}
    			dataMap.put("extpersondata", extPersonDataListInResponse);
            }

			return new Pair<Map<String, Object>, String> (dataMap, guidCollector.toString());
			
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecResultException("Did not find ExtPersonData entry in database", 404);
		}
	}

	/**
	 * 
	 * Get user status of a user identified by username.
	 * @param username
	 * 
	 * @return A map with the user status.
	 * @throws SQLException 
	 * @throws SecResultException 
	 */
	protected Map<String, Object> getUserStatusByName(String username, RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
		SecSignID secSignID = findSecSignId(username, ctx, conn);

		return getUserStatus(secSignID, ctx, conn);
	}

	/**
	 * 
	 * Get user status of a user.
	 * @param secSignID
	 * 
	 * @return A map with the user status.
	 * @throws SQLException 
	 */
	private final Map<String, Object> getUserStatus(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException {
		Logger.logInfo("Get user status of secsign id '" + secSignID + "'");
		return getUserStatusMap(secSignID.getUserId(), true, ctx, conn);
	}

	/**
	 * 
	 * Get contact and person table of a user.
	 * @param secSignID
	 * 
	 * @return A map with entries for contact and person table data.
	 * @throws SQLException
	 * @throws SecResultException
	 * @throws SecSignerException
	 */
	private final Map<String, Object> getContactAndPersonData(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
		Logger.logInfo("Get contact and person table of secsign id '" + secSignID + "'");
		
		Person person = getPerson(secSignID.getUserId(), ctx, conn);
		
		Map<String, Object> map = toPersonMap(person, secSignID.getUserId(), conn);
		if (isAnyFourEyesActive(RestMethodNames.userPersonDataMethods, ctx, conn)) {
			addShadowData(map, ctx, conn);
		}
		return map;
	}

	private final Map<String, Object> getProfileData(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
		IdProfile idProfile = getIdProfile(secSignID, ctx);
		Map<String, Object> returnMap = IdProfileDao.toMap(idProfile);
		
		if (isAnyFourEyesActive(RestMethodNames.userIdProfileMethods, ctx, conn)) {
			IdProfileShadowDao idProfileShadowDao = new IdProfileShadowDao(ctx, resourceNames());
			try {
				IdProfileShadow idProfileShadow = idProfileShadowDao.findFirstByUserIdAndOrgId(secSignID.getUserId(), getOrgId2(), conn);
				if (null != idProfileShadow) {
					Map<String, Object> shadowMap = IdProfileDao.toMap(idProfileShadow);
					shadowMap.put("shadowactiontype", idProfileShadow.getShadowActionType());
					returnMap.put("shadow", shadowMap);
				}
			} catch (SecSignerException e) {
				// A shadow lookup that fails with code 2 simply means no "shadow" entry. Any other
				// code propagates.
				if (e.getCode() != 2)
					throw e;
			}
		}
		return returnMap;
	}

	private final Map<String, Object> getDeletionGracePeriod(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException {
		Map<String, Object> map = new HashMap<String, Object> ();
		
		map.put("dltgraceperiodbegin", secSignID.getDltGracePeriodDate());
		map.put("dltgraceperiodduration", secSignID.getDltGracePeriodDuration());
		// If either the begin date or the duration is missing, the end is an empty string, not
		// null. Otherwise the end is begin plus duration days, e.g. a begin of the 1st with a
		// duration of 30 gives an end on the 31st.
		if (null == secSignID.getDltGracePeriodDate() || null == secSignID.getDltGracePeriodDuration()) {
			map.put("dltgraceperiodend", "");
		} else {
			map.put("dltgraceperiodend", DateUtils.addDays(secSignID.getDltGracePeriodDate(), secSignID.getDltGracePeriodDuration().intValue()));
		}
		if (isFourEyesActive("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", ctx, conn)) {
			SecSignIDShadowDao secSignIDShadowDao = new SecSignIDShadowDao(ctx, resourceNames());
			try {
				SecSignIDShadow shadow = secSignIDShadowDao.findFirstByIdAndOrg(secSignID.getId(), getOrgId2(), conn);
				// Only shadows with action type 22 or 23 are reported. Any other pending shadow of
				// the SecSign ID is ignored here.
				if ((null != shadow) && (ActionType.ACTION_TYPE_22.equals(shadow.getShadowActionType()) || ActionType.ACTION_TYPE_23.equals(shadow.getShadowActionType()))) {
					Map<String, Object> shadowMap = toShadowMap(shadow);
					shadowMap.put("shadowactiontype", shadow.getShadowActionType());
					map.put("shadow", shadowMap);
				}
			} catch (SecSignerException e) {
				if (e.getCode() != 2)
					throw e;
			}
		}
		return map;
	}

	private final Map<String, Object> getUserContingentData(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
		// These DAOs use the default request context rather than ctx.
		UserContingentDao cntrDao = new UserContingentDao(RequestContext.getDefault(), resourceNames());
		UsrCntngntAssignDao assignDao = new UsrCntngntAssignDao(RequestContext.getDefault(), resourceNames());
		// check if user is wanting user details of another user
		Boolean otherUser = false;
		if (permissionChecker.getCallerSecSignId() != null) {
			SecSignID currentSecSignID = permissionChecker.getCallerSecSignId();
			if (!currentSecSignID.getId().equals(secSignID.getId())) {
				otherUser = true;
			}
		}

		Boolean admin = false;
		UserContingent cntr = null;
		String contingentUser = null;

		// The SecSign ID is checked as contingent admin first. Only if it isn't one is a
		// contingent assignment looked up.
		cntr = cntrDao.findByAdmin(secSignID, conn);
		if (cntr != null) {
			admin = true;
			contingentUser = secSignID.getUserName();
		} else {
			UsrCntngntAssign assign = assignDao.findByUserId(secSignID.getUserId(), conn);
			// A confirmed assignment shows the contingent and names its admin as manager.
			if (assign != null && assign.getConfirmed()) {
				cntr = cntrDao.findById(assign.getUserContingentId(), conn);
				contingentUser = findSecSignIdByUserId(cntr.getAdmin(), ctx, conn).getUserName();
			} else if (assign != null && !assign.getConfirmed()) {
				contingentUser = findSecSignIdByUserId(cntrDao.findById(assign.getUserContingentId(), conn).getAdmin(), ctx, conn).getUserName();
				Map<String, Object> contingentMap = new HashMap<String, Object> ();
				contingentMap.put("invitationpending", Boolean.TRUE);
				contingentMap.put("path", "/");
				if (otherUser) {
					contingentMap.put("path", "/Assign?username=" + contingentUser);
				}
				contingentMap.put("usercontingentmanager", String.format(getMessageText("60000201"), contingentUser));
				return contingentMap;
			}
		}
		// Neither admin nor assigned: only a path is returned. For another user, that path points
		// to assigning this user.
		if (cntr == null) {
			Map<String, Object> contingentMap = new HashMap<String, Object> ();
			contingentMap.put("path", "/");
			if (otherUser) {
				contingentMap.put("path", "/Assign?username=" + secSignID.getUserName());
			}
			return contingentMap;
		}
		Map<String, Object> contingentMap = new HashMap<String, Object> ();
		contingentMap.put("path", "/");
		if (admin) {
			contingentMap.put("path", "/Manage");
		}
		// The path for another user takes precedence over the admin path "/Manage".
		if (otherUser) {
			contingentMap.put("path", "/Assign?username=" + contingentUser);
		}

		contingentMap.put("usercontingentmanager", contingentUser);
		// Every contingent counter must be non-null here, or toString throws.
		contingentMap.put("simpleSig", cntr.getSimpleSig().toString());
		contingentMap.put("advancedSig", cntr.getAdvancedSig().toString());
		contingentMap.put("advancedSeal", cntr.getAdvancedSeal().toString());
		contingentMap.put("qualifiedSealId", cntr.getQualifiedSealId().toString());
		contingentMap.put("qualifiedSig", cntr.getQualifiedSig().toString());
		contingentMap.put("qualifiedSeal", cntr.getQualifiedSeal().toString());
		contingentMap.put("simpleRmtSig", cntr.getSimpleRmtSig().toString());
		contingentMap.put("advancedRmtSig", cntr.getAdvancedRmtSig().toString());
		contingentMap.put("qualifiedRmtSig", cntr.getQualifiedRmtSig().toString());
		contingentMap.put("qualifiedRmtSeal", cntr.getQualifiedRmtSeal().toString());
		contingentMap.put("identification", cntr.getIdentification().toString());

		return contingentMap;
	}

	private final Map<String, Object> getMobileDevices(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecResultException {
		Logger.logInfo("Get mobile devices of secsign id '" + secSignID + "'");
		
		Map<String, Object> deviceMap = new HashMap<String, Object> ();
		
    	try {
			MobileDevice[] devices = getMobileAuthService().findDevices(secSignID, (Long) null, conn);

	    	if (null != devices) {
				List<Long> devIds = null;
	    		boolean accessShadow = isAnyFourEyesActive(mobileDeviceMethods, ctx, conn); 
	    		if (accessShadow) {
	    			devIds = new ArrayList<Long> ();
	    		}
	    		
	    		for (MobileDevice device : devices) {
	    			Map<String, Object> d = deviceToMap(device);
	    			if (accessShadow) {
		    			devIds.add(device.getId());
	    			}
	    			deviceMap.put(device.getId().toString(), d);
				}

	    		// Get shadow data
	    		if (accessShadow && (!devIds.isEmpty())) {
	    			MobDeviceShadowDao mobDeviceShadowDao = new MobDeviceShadowDao(ctx, resourceNames());
	    			List<MobDeviceShadow> mobileDeviceShadows = mobDeviceShadowDao.findShadowsByDeviceIds(devIds, getOrgId2(), conn);
	    			if (!mobileDeviceShadows.isEmpty()) {
	    				Map<Long, Object> mapShadowsByDeviceIds = new HashMap<Long, Object> ();
	    				for (MobDeviceShadow shadow : mobileDeviceShadows) {
							mapShadowsByDeviceIds.put(shadow.getMobileDeviceId(), shadow);
						}
	    				for (Map<String, Object> d : (Collection<Map<String, Object>>) (Collection<?>) deviceMap.values()) {
		    				// This assumes the map from deviceToMap stores the device ID under
		    				// "id" as a Long. Otherwise no shadow would match.
		    				if (null != mapShadowsByDeviceIds.get(d.get("id"))) {
		    					d.put("shadow", mapShadowsByDeviceIds.get(d.get("id")));
		    				}
		    			}
	    			}
	    		}
			}
		} catch (AuthSessionException e) {
			Logger.logException(e);
		} catch (SecSignerException e) {
			Logger.logException(e);
		}
		
		return deviceMap;
	}

	private final Map<String, Object> getUserDetailsById(Long userId, RequestContext ctx, Connection conn) throws SecSignerException, SQLException, SecResultException {
		return ctx.getUserService().getUserDetails(userId);
	}

	private final Map<String, Object> getUserGroups(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException {
		Logger.logInfo("Get user groups of secsign id '" + secSignID + "'");
		
		Map<String, Object> groupMap = new HashMap<String, Object> ();

		UserGroupDao userGroupDao = new UserGroupDao(ctx, resourceNames());
		
		UserGroupExtGroupMapDao userGroupExtGroupMapDao = new UserGroupExtGroupMapDao(ctx, resourceNames());
		
		List<UserGroup> userGroupList = userGroupDao.findByUserIdWithOptions(secSignID.getUserId(), false, true, conn);

		for (UserGroup userGroup : userGroupList) {
			Map<String, Object> userGroupMap = userGroupToMap(userGroup, userGroupDao, userGroupExtGroupMapDao, conn);
			groupMap.put(userGroup.getName(), userGroupMap);
		}
		
		return groupMap;
	}

	protected Map<String, Object> getAppCreationQrCode(String username, Long ttl, RequestContext ctx, Connection conn) throws SecResultException {
		
		// A system counts as new only when it has no SecSign IDs and no mobile devices. Then the
		// permission and existence checks are skipped, so the first QR code can be created.
		boolean newSystem = (( countSecSignIds(conn) < 1L ) && (countMobileDevices(conn) < 1L ));
		
		// A new system without SecSign IDs and devices skips the permission and existence checks.
		if (!newSystem) {
			if (!permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode", ctx, conn)) {
				throw new SecResultException("User '" + permissionChecker.getCallerName() + "' is not allowed to get app creation qr code.", 403);		
			}

			Map<String, Object> userMap = checkUserExists(username, ctx, conn);
			Boolean exists = (Boolean) userMap.get("exist");
			// A user who already exists gets a 409. The cast expects "exist" to be present, since
			// a null would throw on unboxing.
			if (exists) {
				throw new SecResultException("User '" + username + "' already exist. Cannot get app creation qr code for an existing SecSignID.", 409);
			}
		}

		return createAppCreationQrCode(username, getParameter(new String[]{"email"}), ttl, ctx, conn);
	}

	private final Map<String, Object> getTotpAllowed(String username, RequestContext ctx, Connection conn) throws SecResultException {
		SecSignID secSignID = findSecSignId(username, ctx, conn);
		
		// TOTP counts as allowed exactly when a non-empty TOTP secret is stored.
		boolean totpAllowed = StringUtil.isNotEmpty(secSignID.getTotpSecret());
		Logger.logVerbose("TOTP is " + (totpAllowed ? "" : "NOT ") + "allowed for SecSign ID '" + username + "'.");
		
		Map<String, Object> totpMap = new HashMap<String, Object> ();
		totpMap.put("secsignid", username);
		totpMap.put("totpallowed", totpAllowed);
		return totpMap;
	}
	
	private final Map<String, Object> getHistory(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException {
		Logger.logInfo("Get history of secsign id '" + secSignID + "'");

		// Without a timespan parameter the history of all uses is returned.
		Date cutOffDate = null;
		if (hasParameter("timespan")) {
	        // A timespan that can't be parsed falls back to 14 days back. A positive value is
	        // negated, so "7" and "-7" both mean seven days ago, and 0 means now.
	        int timeSpan = -14;	
			try {
				timeSpan = Integer.parseInt(getParameter(new String[] { "timespan" }));
				if (timeSpan > 0) {
					timeSpan = -1 * timeSpan;
				}
			} catch (Exception e) {
				Logger.logError("Could not decode specified timespan '" + getParameter(new String[] { "timespan" }) + "'. Using -14 as default.");
			}
			cutOffDate = DateUtils.daysFromNow(timeSpan);
		}

		return getHistorySince(cutOffDate, secSignID, ctx, conn);
	}

	private final Map<String, Object> getHistorySince(Date cutOffDate, SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException {

		SecSignIdUseBL secSignIdUseBL = new SecSignIdUseBL(ctx, resourceNames());
		long start = System.currentTimeMillis();
		List<SecSignIDUse> usesList = secSignIdUseBL.findUsesOfAllTypes(secSignID.getId(), cutOffDate, conn);
		long end = System.currentTimeMillis();
		Logger.logTrace("History for '" + secSignID.getUserName() + "' took " + (end - start) + "ms.");

		Map<String, Object> usesMap = new HashMap<String, Object> ();

		int logincount = 0;
		Date lastlogindate = null;
		Date oldestUseMet = null;


		if (!usesList.isEmpty()) {
			for (SecSignIDUse use : usesList) {
				usesMap.put(use.getId().toString(), useToMap(use));
	
				Date useTimestamp = use.getTimestamp();
				Integer useType = use.getSecSignIDUseTypeId();
				// Use types 3 and 28 are counted as log-ins for the statistics.
				if ((useType == 3) || (useType == 28)) {
					logincount++;
					if ((null == lastlogindate) || (useTimestamp.after(lastlogindate))) {
						lastlogindate = useTimestamp;
					}
				}
				// The oldest use found becomes the statistics start when no cut-off date is given.
				if ((null == oldestUseMet) || (useTimestamp.before(oldestUseMet))) {
					oldestUseMet = useTimestamp;
				}
			}
		} else {
			// If nothing is found inside the timespan, the query is repeated over the full
			// history. The recursion runs at most once, since the second call has a null cut-off.
			if (null != cutOffDate) {
				// No records found for given cut-off date. Get at least the last log-in date.
				return getHistorySince(null, secSignID, ctx, conn);
			} else {
				// No records have been found despite the cut-off date has been null. Returning plain usesMap.
			}
		}

		// With no cut-off and no uses, "stattime" stays null and the log-in count is 0.
		if (null == cutOffDate) {
			cutOffDate = oldestUseMet;
		}
		
		Map<String, Object> statisticsMap = new HashMap<String, Object> ();
		statisticsMap.put("logincount", logincount);
		statisticsMap.put("lastlogindate", lastlogindate);
		statisticsMap.put("stattime", cutOffDate);

		usesMap.put("statistics", statisticsMap);

        return usesMap;
	}

}
