package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.TransRelHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

public class SecSignIdDetailsResource extends UserResource {
	
	public static String restBasePath = "/rest/v1/SecSignId";
    
    private static final String [] resourceNames = {"secsignid", "restoration", "groups",
            										"usergroups", "fido", "smartcard", "password", "devices", "person",
            										"idprofile", "shippingaddress", "extdata", "status", "statistics",
            										"history", "pwdstatistics", "bbs", "totp", "password", "certificate",
            										"signunits", "sigimages", "usercontingent", "dltgraceperiod"};
    
    private boolean accessGranted;
    private boolean blockMobDevice;
    private boolean canChangeDeviceUnblock;
    private IdProfileConf profileConfSet;
    private UserConfig userConfig;
    
    private final Map<String, Object> getUserDetails(SecSignID id, RequestContext rc, Connection con) throws SQLException, SecResultException, SecSignerException {
        boolean allSecSignId, doGetUserDetails, blnValidForGet;
        Map<String, Object> res, res_sec_sign_id;
        IdProfileConf pflC;

        doGetUserDetails = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetails", rc, con);
        // The caller is looking at their own ID when the user names match, ignoring case.
        allSecSignId = id.getUserName().equalsIgnoreCase(session.getUserIdentity());
        // blnValidForGet opens most sections below; a few sections (password, restoration, person,
        // shipping address) check doGetUserDetails instead, so viewing one's own ID alone does not
        // unlock them.
        blnValidForGet = doGetUserDetails || allSecSignId;

        // Without general detail rights and without one of detailPermissions, the request fails
        // before any data is read.
        if (!blnValidForGet && !session.hasDataProcess(detailPermissions, rc, con)) {
            throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get any details of a SecSign ID.", 403);
        }

        res = new HashMap<String, Object>();
        res_sec_sign_id = new HashMap<String, Object>();
        
        // The base "secsignid" section is never returned on section rights alone; it needs
        // blnValidForGet.
        if (isSelected("secsignid") && blnValidForGet) {
        	
        	//personenfelder
            Map<String, Object> sec_sign_id_filed = toMap(id);

            // Shadow data is added only for callers who may reset the password or migrate the ID.
            if (hasPermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", rc, con) || hasPermission(
            		"welroren.secsignid.rest.v1.SecSignId.migrateSecSignId",
            		rc, con)) {

            	SecSignIDShadowDao shdwDao = new SecSignIDShadowDao(rc, getDaoConfig());
                try {
                    SecSignIDShadow shdw = shdwDao.findBySecSignIdId(id.getSecSignIdId(), con);
                    if(shdw != null) {
                    	Map<String, Object> shdw_fields = toMap(shdw);
                        shdw_fields.put("shadowactiontype", shdw.getShadowActionType());
                        sec_sign_id_filed.put("shadow", shdw_fields);
                    }
                } 
                catch (SecSignerException sse) {
                    // Status 2 from the shadow lookup is tolerated and just leaves "shadow" out;
                    // any other status is rethrown and aborts the whole details request.
                    if ( sse.getStatus() != 2)
                        throw sse;
                }                
            }

            Integer[] loginTypeIds = getLoginTypeIds(id.getUserName(), rc, con);
            // The ids are joined as "1, 3" by stripping the brackets from Arrays.toString; the
            // names in "loginmethodsnames" follow the same order.
            sec_sign_id_filed.put("loginmethodids", StringUtil.stripBoundary(Arrays.toString(loginTypeIds), '[', ']'));
            
            String[] loginTypeLocalized = new String[loginTypeIds.length];
            for (int i = 0; i < loginTypeIds.length; ++i) {
                loginTypeLocalized[i] = LoginType.getLoginTypeDescription(loginTypeIds[i]);
            }            
            sec_sign_id_filed.put("loginmethodsnames", String.join(", ", loginTypeLocalized));
                       
            res_sec_sign_id.put("secsignid", sec_sign_id_filed);
        }

        //password
        if (isSelected("password")) {
            if (doGetUserDetails || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
            		rc, con)) {

                Map<String, Object> pw = new HashMap<String, Object>();
                pw.put("ldaplogin", session.hasLdapDir());
                pw.put("oidclogin", ServerSession.isIdentityBrokerSession(session));
                pw.put("iscurrentsecsignid", allSecSignId);
                res_sec_sign_id.put("password", pw);
            }
            else {
                // Each section uses the same rule: a denied section that was only selected by
                // default is left out silently, while one named explicitly in the request fails
                // with 403.
                if (isExplicitlySelected("password"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get password details of secsign id user.", 403);
                
            }
        }

        //wiederherstellung
        if (isSelected("restoration")) {
            if (doGetUserDetails || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration", rc, con)) {
                // The access token is checked before restoration data is read; a failing check
                // stops the whole request.
                AccessTokenRestResource.checkAccessToken(id, "SecSignIdDevice", getFirstParameter(new String[]{"accesstoken"}), session, con);
                res_sec_sign_id.put("restoration", getRestorationData(id, rc, con));
            }
            else {
                if (isExplicitlySelected("restoration")) {
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get restoration details of secsign id user.", 403);
                }
            }
        }

        //totp
        if (isSelected("totp")) {
            if (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp", rc, con))
                res_sec_sign_id.put("totp", TotpRest.buildTotpQrCodeMap(id, rc, con));
            else {
                if (isExplicitlySelected("totp"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get TOTP details of secsign id user.", 403);
            }
        }

        //benutzergruppen
        if (isSelected("groups") || isSelected("usergroups")) {
            if (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups", rc, con))
                res_sec_sign_id.put("groups", getUserGroups(id, rc, con));
            else {
                if (isExplicitlySelected("groups"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get usergroups details of secsign id user.", 403);
            }
        }

        //mobile devices
        if (isSelected("devices")) {
            if (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices", rc, con))
                res_sec_sign_id.put("devices", getMobileDevices(id, rc, con));
            else {
                if (isExplicitlySelected("devices"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get devices details of secsign id user.", 403);
            }

            //permissions to block/unblock devices
            boolean canBlock = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", rc, con);
            boolean canBlockIndividual = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", rc, con);
            boolean canUnblockIndividual = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices", rc, con);
            
            // Either the general update right or the specific block right allows blocking;
            // likewise for unblocking.
            blockMobDevice = canBlock || canBlockIndividual;
            canChangeDeviceUnblock = canBlock || canUnblockIndividual;
        }

        //user contingent
        if(isSelected("usercontingent") && userConfig.getEnableUserContngnt()) {
            if (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v2.UserContingent.getUserContingent", rc, con))
                res_sec_sign_id.put("usercontingent", getUserContingentData(id, rc, con));
            else {
                if (isExplicitlySelected("usercontingent"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get user contingent details of secsign id user.", 403);
            }
        }

        //personen- und kontaktdaten (person and contact data)
        if (isSelected("person")) {
            if (doGetUserDetails || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
            		rc, con)) {

                res_sec_sign_id.put("person", getContactAndPersonData(id, rc, con));
            }
            else {
                if (isExplicitlySelected("person"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get person data of secsign id user.", 403);
            }
        }

        //id profil
        if (isSelected("idprofile")) {
            if (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile", rc, con)) {
                Map<String, Object> prof = getProfileData(id, rc, con);
                prof.put("ldapprofile", session.hasLdapDir());
                prof.put("oidcprofile", ServerSession.isIdentityBrokerSession(session));
                prof.put("iscurrentsecsignid", allSecSignId);
                res_sec_sign_id.put("idprofile", prof);
            }
            else {
                if (isExplicitlySelected("idprofile"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get idprofile data of secsign id user.", 403);
            }
        }

        //Shipping addresses
        if(isSelected("shippingaddress")) {
            if(doGetUserDetails || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress",
            		rc, con))
            	res_sec_sign_id.put("shippingaddress",getShippingAddressHandler().getShippingAddresses(id,
                		(IdProfile) null, con));
            else if (isExplicitlySelected("shippingaddress"))
                throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get shippding address data of secsign id user.", 403);    	
        }
        
        //status
        if (isSelected("status")) {
            if (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus", rc, con)) {
               res_sec_sign_id.put("status", getUserStatus(id, rc, con));
            }
            else {
                if (isExplicitlySelected("status"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get status of secsign id user.", 403);
            }
        }

        //externe id daten
        if (isSelected("extdata")) {
            int eDio, docuSignExtUsrnm;
            Pair<Map<String,Object>, String>  extData;

            eDio = (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
                    rc, con)) ? 1 : 0;

            docuSignExtUsrnm = (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
                    rc, con)) ? 1 : 0;
            // Extended data is returned when any of the general, extended or the two external
            // username rights holds; eDio and docuSignExtUsrnm are only 0/1 flags for this test.
            if ((doGetUserDetails || session.hasDataProcess(userDetailExtPermissions,rc, con)) || eDio == 1 || docuSignExtUsrnm == 1) {
                extData = getExtPersonData(id, rc, con);
                // The pair's key holds the person data and its value the external guids, returned
                // under "extguidmap".
                res_sec_sign_id.put("extdata", extData.getKey());

                Map<String,Object> extGuidMap = new HashMap<>();
                extGuidMap.put("extguids", extData.getValue());
                res_sec_sign_id.put("extguidmap", extGuidMap);
            }
            else {
                if (isExplicitlySelected("extdata"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get details of external person data id user.", 403);
            }
        }

        //remote signatur konten (remote signature modules)
        if (isSelected("remsigaccounts")) {
            if (blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts",
                    		rc, con)) {
                    		
                res_sec_sign_id.put("remsigaccounts", getRemoteSignatureAccounts(id, rc, con));
            }
            else {
                if (isExplicitlySelected("remsigaccounts"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get details of remote signature accounts of user.", 403);
            }
        }

        //zertifikate (certificates)
        if (isSelected("certificate")) {
            if (blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates",
                    rc, con)) {

                res_sec_sign_id.put("certificate", getCertificates(id.getUserIdId(), rc, con));
            }
            else {
                if (isExplicitlySelected("certificate"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get details of certificates of user.", 403);
            }
        }

        //bbsdatum
        if (isSelected("bbs")) {
            if (blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport",
            		rc, con)) {

                res_sec_sign_id.put("bbs", getBbsData(id, rc, con));
            }
            else {
                if (isExplicitlySelected("bbs"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get details bbs dates of user.", 403);
            }
        }

        //statistics (freezecount, blockcount)
        if (isSelected("statistics")) {
            if (blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics",
            		rc, con)) {
            	
                res_sec_sign_id.put("statistics", getUserStatistics(id, rc, con));
            }
            else {
                if (isExplicitlySelected("statistics"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get statistics of user.", 403);
            }
        }

        //password statistics
        if (isSelectedNonDefault("pwdstatistics")) {
            
        	if (blnValidForGet || session.hasDataProcess(
        			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics",
        			rc, con)) {
            	
            	res_sec_sign_id.put("pwdstatistics", getPasswordStatistics(id, rc, con));
            }
            else {
                if (isExplicitlySelected("pwdstatistics"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get password statistics of user.", 403);
            }            
        }

        //history
        if (isSelectedNonDefault("history")) {
            if (blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getHistory",
            		rc, con)){
            	
                res_sec_sign_id.put("history", getHistory(id, rc, con));
            }
            else {
                if (isExplicitlySelected("history"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get history of user.", 403);                
            }            
        }

        //signature images
        if (isSelected("sigimages")) {
            if(blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
            		rc, con))
                res_sec_sign_id.put("sigimglist", getSignatureImages(id.getUserIdId(), rc, con));
            else {
                if (isExplicitlySelected("sigimages"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get details of signature images of user.", 403);                    
            }
        }

        //check for dlt grace period settings and data:
        if(isSelected("dltgraceperiod")) {
            if(blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod",
            		rc, con)) {
            	res_sec_sign_id.put("dltgraceperiod", getDeletionGracePeriod(id, rc, con));
            }
            else if (isExplicitlySelected("dltgraceperiod"))
                throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get deletion grace period details of secsign id user.", 403);
        }

        // The final 403 fires only when no section was added and the caller has no general right
        // to this ID; a caller who may see the ID but selected nothing gets an empty map.
        if (MapHelper.isEmpty(res_sec_sign_id) && !blnValidForGet && !hasFullAccess() && !isAccessibleByRaAdmin(id, con))
            throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get details of secsign id user.", 403);            
        
        //add the user details to the result, keyed by the user name
        res.put(id.getUserName(), res_sec_sign_id);
        
        IdProfileConfDao pC = new IdProfileConfDao(rc, getDaoConfig());
        pflC = pC.findByOrgId(getOrganizationId(), con);
        // The visibility config starts with every field shown and then takes the index values from
        // the organization's configuration.
        profileConfSet = new IdProfileConf();
        profileConfSet.setAllFieldsTrue();
        profileConfSet.copyIndexValues(pflC);
        // The status bar flag is not an index value, so copyIndexValues does not carry it and it
        // is copied here.
        profileConfSet.setShowUserStatusBar(pflC.getShowUserStatusBar()); // is not an index value...
        if (SoapUtils.isExactlyTrue(pflC.getHideElemsForAdmin())) {
            // Replace all field values by the ones from the config:
            BaseDao.copyValues(pflC, profileConfSet, null);
        }
        else {
            // Show a field if the configuration allows this, or if
            // the currently logged in user has the appropriate permission.
            if (getPathParamCount() >= 1) {
                // Per-field hiding applies only when the first path parameter is the logged-in
                // user; for other IDs every field stays shown.
                if (SoapUtils.equalsNonNull(session.getUserIdentity(), getPathParam(0))) {
                    
                    // Each field is hidden only if both the configuration hides it and the caller
                    // lacks the matching permission; either one keeps it visible.
                    if (!pflC.getShowCertificates() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates", rc, con)) {
                        profileConfSet.setShowCertificates(false);
                    }
                    if (!pflC.getShowSigImages() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages", rc, con)) {
                        profileConfSet.setShowSigImages(false);
                    }
                    if (!pflC.getShowTOTPInDetails() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp", rc, con)) {
                        profileConfSet.setShowTOTPInDetails(false);
                    }
                    if (!pflC.getShowFidoInDetails() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices", rc, con)) {
                        profileConfSet.setShowFidoInDetails(false);
                    }
                    if (!pflC.getShowSmartcard() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards", rc, con)) {
                        profileConfSet.setShowSmartcard(false);
                    }
                    if (!pflC.getShowUserContgnt() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v2.UserContingent.getUserContingent", rc, con)) {
                        profileConfSet.setShowUserContgnt(false);
                    }
                    if (!pflC.getShowTSPQuota() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas", rc, con)) {
                        profileConfSet.setShowTSPQuota(false);
                    }
                    if (!pflC.getShowRemSigAccnts() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts", rc, con)) {
                        profileConfSet.setShowRemSigAccnts(false);
                    }
                    if (!pflC.getShowDevices() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices",rc, con)) {
                        profileConfSet.setShowDevices(false);
                    }
                    if (!pflC.getShowUserGroups() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups", rc, con)) {
                        profileConfSet.setShowUserGroups(false);
                    }
                    if (!pflC.getShowExtPersonData() &&
                            !session.hasDataProcess(userDetailExtPermissionsReduced, rc, con)) {
                        profileConfSet.setShowExtPersonData(false);
                    }
                    if (!pflC.getShowExtendedData() &&
                            !session.hasDataProcess(userDetailExtPermissions, rc, con)) {
                        profileConfSet.setShowExtendedData(false);
                    }
                    if (!pflC.getShowUserStatus() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus", rc, con)) {
                        profileConfSet.setShowUserStatus(false);
                    }
                    // History stays visible if the caller may read either the history or the
                    // statistics.
                    if (!pflC.getShowHistory() && 
                    			!(session.hasDataProcess(
                    					"welroren.secsignid.rest.v1.SecSignId.getHistory", rc, con) || 
                    			  session.hasDataProcess(
                    					  "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics", rc, con) )) {
                    	
                        profileConfSet.setShowHistory(false);
                    }
                    if (!pflC.getShowPassword() && 
                    			!session.hasDataProcess(
                    					"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword", rc, con)) {
                    	profileConfSet.setShowPassword(false);
                        
                    }
                    if (!pflC.getShowRestoration() && 
                    			!session.hasDataProcess(
                    					"welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration", rc, con)) {
                        
                    	profileConfSet.setShowRestoration(false);
                    }
                    if (!pflC.getShowProfileData() && 
                    			!session.hasDataProcess(
                    					"welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile", rc, con)) {
                    	
                        profileConfSet.setShowProfileData(false);
                    }
                    if (!pflC.getShowPersonData() && 
                    			!session.hasDataProcess(
                    					"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact", rc, con)) {
             
                        profileConfSet.setShowPersonData(false);
                    }
                }
            }
        }        

        return res;
    }
	
    /**
     * Returns the accounts keyed by account id as a string, in the order the finder returns them,
     * each enriched with its provider type name.
     */
    private final Map<String, Object> getRemoteSignatureAccounts (SecSignID id, RequestContext rc, Connection con) throws SecSignerException, SQLException{
        Logger.logInfo("Get remote signature accounts of secsign id '" + id + "'");
		RemSigProvAccntBo bo;
		List<RemSigProvAccnt> accounts;
		Map<String, Object> result;
		Map<String,Object> accountDetails;
		
		bo = new RemSigProvAccntBo(rc, getDaoConfig());
		accounts = bo.findAccountsByUserId(id.getUserIdId(), getOrganizationId(), con);
		result = new LinkedHashMap<String, Object>();
		
		for(RemSigProvAccnt a : accounts) {
			accountDetails = toMap(a);
			accountDetails.put("remsigprovidername", RemSigProvTypeBo.getTypeName(a.getRemSigProvTypeId()));
			result.put(a.getRemSigProvAccntId().toString(), accountDetails);
		}
		return result;
	}
		
    /**
     * Collects freeze, block, activation, login and transaction data for one ID. Keys with no data
     * are present with null values rather than missing.
     */
    private final Map<String, Object> getUserStatistics(SecSignID id, RequestContext rc, Connection con) throws SecSignerException, SQLException, SecResultException {
        Logger.logInfo("Get user statistics of secsign id '" + id + "'");
        Map<String, Object> res = new HashMap<String, Object>();
        Map<String, Object> lastLogin;
        long startTime, stopTime, freezeCount, blockCount;
        boolean notFoundLastUnfreezeDate;
        SecSignIDUse sU;
        SecSignIdUseBL secSignIdUseBO;
        TransRelHstry tK;
        TransRelHstryBl bo;
        UserStatusHistoryDao usr;
        UserStatusHistory s;
        UserStatus u, uLstSt;
        UserStatusDao uD;
        Date lastFreezeDate, lastBlockDate, lastActivateDate;
        String baseUrl;
        
        startTime = System.currentTimeMillis();

        usr = new UserStatusHistoryDao(rc, getDaoConfig());
        uD = new UserStatusDao(rc, getDaoConfig());
        notFoundLastUnfreezeDate = false;

        lastFreezeDate = id.getLastFrozenDate();
        res.put("lastfrozendate", lastFreezeDate);
        if (lastFreezeDate == null)
            res.put("lastunfrozen", null);
        else {
            try {
                // Looks for the first status of type 1 after the freeze date, read here as the
                // unfreeze.
                u = usr.findStatusAfterDate(1, lastFreezeDate, con,
                        id.getUserIdId());
                if (u != null)
                    res.put("lastunfrozen", u.getStatusChangeDate());
                else
                    notFoundLastUnfreezeDate = true;
            }
            catch(Exception e) {
                Logger.logException(e);
                // A failed unfreeze lookup does not abort the statistics; the exception message is
                // stored as the "lastunfrozen" value instead of a date.
                res.put("lastunfrozen", e.getMessage());
            }
        }

        uLstSt = uD.findLastStatus(con,
                id.getUserIdId());
        // Every later count and date depends on the current status, so a missing one ends the
        // request with 500 rather than returning partial statistics.
        if (uLstSt == null) {
            throw new SecResultException("Could not get last user status. Last user status is null", 500);
        }
        res.put("pwdfailedcount", uLstSt.getPinErrorCount());

        s = new UserStatusHistory();
        s.setUserIdId(id.getUserIdId());
        s.setUserStatusTypeId(4L);
        freezeCount = usr.count(s, con);
        // The history count covers only past entries, so a current status of type 4 is added on
        // top. Example: two history rows of type 4 plus a current type 4 gives frozencount 3.
        if (uLstSt.getUserStatusTypeId() == 4)
            ++freezeCount;
        res.put("frozencount", freezeCount);

        s = new UserStatusHistory();
        s.setUserIdId(id.getUserIdId());
        s.setUserStatusTypeId(2L);
        blockCount = usr.count(s, con);
        lastBlockDate = null;
        // Same rule for type 2: the current status adds one to blockcount and also supplies
        // lastblockdate, so the history lookup is skipped.
        if (uLstSt.getUserStatusTypeId() == 2) {
            ++blockCount;
            lastBlockDate = uLstSt.getStatusChangeDate();
        }
        else {
            u = usr.findLastStatusOfType(2, con,
                    id.getUserIdId());
            if (u != null)
                lastBlockDate = u.getStatusChangeDate();
        }
        res.put("blockcount", blockCount);
        res.put("lastblockdate", lastBlockDate);

        lastActivateDate = null;
        if (uLstSt.getUserStatusTypeId() == 1)
            lastActivateDate = uLstSt.getStatusChangeDate();
        else {
            u = usr.findLastStatusOfType(1, con,
                    id.getUserIdId());
            if (u != null)
                lastActivateDate = u.getStatusChangeDate();
        }
        res.put("lastactivatedate", lastActivateDate);
        // When a freeze date exists but no later status of type 1 follows it, the last activation
        // date is used as the unfreeze date. This must run after lastActivateDate is computed.
        if (notFoundLastUnfreezeDate) {
            res.put("lastunfrozen", lastActivateDate);
        }

        secSignIdUseBO = new SecSignIdUseBL(rc, getDaoConfig());
        baseUrl = null;
        // In user portal requests for the caller's own ID, the last use is filtered by the base
        // URL of this request; otherwise baseUrl stays null.
        if (isUserPortalRequest()) {
            if (id.getUserName().equalsIgnoreCase(session.getUserIdentity()))
                baseUrl = OrgConfigDao.getBaseUrl(getServletRequest());
        }
        sU = secSignIdUseBO.findLastUse(id.getSecSignIdId(), baseUrl,
                con);
        lastLogin = new HashMap<String, Object>();
        if (sU != null) {
            lastLogin.put("lastlogin", sU.getCreationDate());
            String laLideAddress = sU.getLoginAddress();
            if(StringUtil.isNotEmpty(laLideAddress) && !laLideAddress.startsWith("http://") && !laLideAddress.startsWith("https://")) {
                laLideAddress = "https://" + laLideAddress;
            }
            lastLogin.put("lastloginaddr", laLideAddress);
            lastLogin.put("lastloginplugin", sU.getPluginName());
            lastLogin.put("lastloginservice", sU.getServiceName());
        }
        else {
            lastLogin.put("lastlogin", null);
            lastLogin.put("lastloginaddr", null);
            lastLogin.put("lastloginplugin", null);
            lastLogin.put("lastloginservice", null);
        }
        // Login fields are merged at top level, not nested under a key.
        res.putAll(lastLogin);

        bo = new TransRelHstryBl(rc, getDaoConfig());
        tK = bo.findLastByUserId(id.getUserIdId(),
                con);
        if (tK != null)
            res.put("lasttransactiondate", tK.getCreationDate());
        else
            res.put("lasttransactiondate", null);

        // Last use of type 4 is reported as "lastdenieddate".
        sU = secSignIdUseBO.findLastUseOfType(id.getSecSignIdId(), 4,
                con);
        if (sU != null)
            res.put("lastdenieddate", sU.getCreationDate());
        else
            res.put("lastdenieddate", null);

        stopTime = System.currentTimeMillis();
        Logger.logTrace("User statistics for '" + id.getUserName() + "' took " + (stopTime - startTime) + "ms.");

        return res;
    }
    
	@Override
	protected Map<String, Object> getUserDetailsByName(String userName, RequestContext rc, Connection con) throws SecSignerException, SQLException, SecResultException {

		Map<String, Object> res;

		SecSignID secSignId = findSecSignId(userName, rc, con);
		res = getPasswordStatistics(secSignId, rc, con);

		return res;
	}
}
