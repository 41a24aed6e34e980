package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import welroren.bo.ContactType;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;

/**
 * REST-Interface for SecSignID operations
 */
public class SecSignIdDetailsResource extends UserResource {

    /** Keys of the detail sections. */
    private static final String[] DETAIL_KEYS = {"secsignid", "restoration", "groups", "usergroups", "fido", "smartcard",
            "password", "devices", "person", "idprofile", "shippingaddress", "extdata", "status", "statistics",
            "history", "pwdstatistics", "bbs", "totp", "password", "certificate", "signunits", "sigimages",
            "usercontingent", "dltgraceperiod"};

    /** Parameters. */
    private boolean blockMobDevice;
    private boolean canChangeDeviceUnblock;
    private boolean accessGranted;

	private IdProfileConf idProfileConf;
	private UserConfig userConfig;

    /// Overrides
    ///////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
	@Override
    protected StringBuilder renderList() {
        // Builds the list page. The page-level tags are filled in before the rows are appended, so
        // row values never go through the page-level maps. Link and filter tags are filled in only
        // at the end, once the whole page exists.
        StringBuilder html = new StringBuilder();

        html.append(loadPattern("pattern/pattern_secsignid_create_admin_secsignid.html"));
		html.append(loadPattern("pattern/pattern_secsignid_create_secsignid.html"));
        html.append(loadPattern("pattern/pattern_secsignid_list_dialogs.html"));

        // load list view
        html.append(loadPattern("pattern/pattern_secsignid_list.html"));

        // replace the tags
        Map<String, String> params = toParams(null);
        // If the backend reports no total count, "0" is shown instead of the text "null".
        Object value = result.get("overallResultCount");
        if (value == null) {
            params.put("%meta%", "0");
        }
        else {
            params.put("%meta%", String.valueOf(value));
        }
        putUserConfig(params, userConfig);

        Map<String, String> lParams = toParams(null);
        lParams.put("%listpattern%", getResourceName().toLowerCase());
        lParams.put("%name-pattern%", "");

        Map<String, String> filterParams = new HashMap<>();
        filterParams.put("%statusvalue%", "0");
        filterParams.put("%datefrom%", "");
        filterParams.put("%dateuntil%", "");

        if (hasParameter("status")) {
            filterParams.put("%statusvalue%", getParameter(new String[] { "status" }));
        }

        if (hasParameter("datefrom")) {
            filterParams.put("%datefrom%", getParameter(new String[] { "datefrom" }));
        }

        if (hasParameter("dateuntil")) {
            filterParams.put("%dateuntil%", getParameter(new String[] { "dateuntil" }));
        }

        // The name filter is echoed back into the page through lParams, which are inserted
        // unescaped (flag false), so the characters < > / ' " are removed first. For example,
        // "a<b>'c" becomes "abc".
        if (hasParameter("name")) {
            lParams.put("%name-pattern%", getParameter(new String[] { "name" }).replaceAll("[<>/'\"]", ""));
        }

        putResultParams(lParams, result);

        // String.valueOf turns a missing entry into the text "null", not an empty string.
        lParams.put("%block-secsignid-value%", String.valueOf(result.get("blockSecSignID")));
        lParams.put("%unblock-secsignid-value%", String.valueOf(result.get("unblockSecSignID")));

        // build rows
        html.append(loadPattern("pattern/pattern_listview_start.html"));
        html.append(loadPattern("pattern/pattern_secsignid_listhead.html"));

        // With no results, only the "empty" pattern is added and no rows are built.
        if (result.isEmpty()) {
            html.append(loadPattern("pattern/pattern_listview_empty.html"));
            StringUtil.replaceKeysEscaped(html, params);
        }
        else {
            // This must run before the rows are appended. Otherwise every row would also be
            // scanned for the page-level tags.
            StringUtil.replaceKeysEscaped(html, params);

            List<String> keys = new ArrayList<>(result.keySet());
            final StringBuilder row = loadPattern("pattern/pattern_secsignid_listitem.html");
            
            // Only HashMap values are treated as rows. Other entries in the result, such as
            // overallResultCount or the block/unblock flags, are skipped here.
            for (String key : keys) {
                Object obj = result.get(key);
                if (obj instanceof HashMap) {
                    Map<String, Object> map = (Map<String, Object>) obj;
                    String secSignId = (String) map.get("name");
                    Map<String, String> innerParams = toParams((Map<String, Object>) map.get("idprofile"));
                    innerParams.put("%secsignid%", secSignId);
                    innerParams.put("%details_url%", getBaseUrl() + "/" + StringUtil.urlEncodeUtf8(secSignId));
                    innerParams.put("%itemresturl%", getBaseUrl() + "/" + (StringUtil.urlEncodeUtf8(secSignId)));
                    Map<String, Object> statusMap = (Map<String, Object>) map.get("status");
                    putParams(innerParams, statusMap);
                    // An item counts as shadowed if either its status map or the item itself
                    // carries a "shadow" entry.
                    innerParams.put("%shadowuserstatus%", Boolean.toString(statusMap.get("shadow") != null || map.get("shadow") != null));

                    // Each row is filled into a fresh copy, so the shared template keeps its
                    // placeholders for the next row.
                    final StringBuilder item = new StringBuilder(row);
                    StringUtil.replaceKeysEscaped(item, innerParams);
                    html.append(item);
                }
            }
        }

        html.append(loadPattern("pattern/pattern_listview_end.html"));
        // Link tags are filled in last and unescaped, so they also reach placeholders inside the
        // rows and the end pattern.
        StringUtil.replaceKeysWithFlag(html, lParams, false);
        StringUtil.replaceKeysEscaped(html, filterParams);

        return html;
    }

    @SuppressWarnings("unchecked")
	@Override
    protected StringBuilder renderDetails() {
        StringBuilder html = loadPattern("pattern/pattern_secsignid_details_functions.html").append(loadPattern("pattern/pattern_secsignid_details.html"));
        final HashMap<String, String>	functionsMap = new HashMap<>();
        putUserConfig(functionsMap, userConfig);

        List<String> keys = new ArrayList<>(result.keySet());

        // get the details
        Object obj;
        Map currentMap;
        Map<String, String> innerMap;
        StringBuilder item;

        // With an empty result, only the function and detail frames are returned, without any
        // section.
        if (keys.isEmpty()) {
            return html;
        }

        List<Object> allValues = new ArrayList<>(result.values());
        // The first key is taken as the ID and the first value as its data. Both lists come from
        // the same map, so they line up. Which entry counts as "first" depends on the map's
        // iteration order.
        String secSignId = keys.get(0);

        // get first element (identified by id)
        obj = allValues.get(0);

        if (!(obj instanceof Map)) {
            return html;
        }

        Map<String, Object> map = (Map<String, Object>) obj;
        Map<?, ?> secSignID = (Map<?, ?>) map.get("secsignid");
        Map<?, ?> secSignIDshadow = (Map<?, ?>) (secSignID != null ? secSignID.get("shadow") : null);
        Map<?, ?> userStatus = (Map<?, ?>) map.get("status");
        Map<?, ?> idProfile = (Map<?, ?>) map.get("idprofile");
        Map<?, ?> idProfileShadow = (Map<?, ?>) (idProfile != null ? idProfile.get("shadow") : null);
        Map<?, ?> extUserData = (Map<?, ?>) map.get("extdata");
        Map<?, ?> extPersData = (Map<?, ?>) map.get("extguidmap");
        // These shadow flags are true only when the shadow entry holds Boolean.TRUE. A missing
        // value or any other value gives false.
        boolean shadowPassword = secSignIDshadow != null && Boolean.TRUE.equals(secSignIDshadow.get("resetpassword"));
        boolean shadowSecSignID = secSignIDshadow != null && Boolean.TRUE.equals(secSignIDshadow.get("istestaccount"));
        boolean shadowBBSExport = idProfileShadow != null && (ActionType.ACTION_TYPE_3.equals(idProfileShadow.get("shadowactiontype")));

        // generate the individual sections with the data
        Map<String, String> lItemData = toParams(userStatus);

        // Add a flag to indicate that the selected SecSign ID has a shadow status.
        boolean shadowUserStatus = userStatus != null && userStatus.get("shadow") != null;
        lItemData.put("%shadowuserstatus%", Boolean.toString(shadowUserStatus));

        // Add the status typeid of the status shadow.
        if (shadowUserStatus) {
            // Only reached when the status has a shadow entry. String.valueOf yields "null" if
            // that entry has no statustypeid.
            lItemData.put("%shadowuserstatustypeid%", String.valueOf(((Map<?, ?>) userStatus.get("shadow")).get("statustypeid")));
        }
        else {
            lItemData.put("%shadowuserstatustypeid%", "");
        }

        lItemData.put("%shadowsecsignid%", Boolean.toString(shadowSecSignID));
        putParams(lItemData, idProfile);
        lItemData.putAll(functionsMap);

        // If no profile configuration was set, a default for the current organisation is created
        // and kept for later calls.
        if (idProfileConf==null) {
        	idProfileConf = IdProfileConfDao.createDefault(getOrgId2());
        }
        
        // generate profile data list
        if (!idProfileConf.getShowProfileData()) {
        	item = new StringBuilder();
		} else {
		    if (idProfile == null) {
		        item = new StringBuilder();
		    }
		    else {
		        innerMap = toParams(idProfile);
		
		        // email verified
		        Boolean emailverified = (Boolean) idProfile.get("emailverified");
		        // A missing emailverified value is shown as false.
		        innerMap.put("%emailverified%", Boolean.toString(Boolean.TRUE.equals(emailverified)));
		        innerMap.put("%shadowprofile%", Boolean.toString(idProfile.get("shadow") != null));
		        innerMap.putAll(selectParams(extUserData,	new String[] { "extpersonid", "extcustomerid" }));
		
		        item = loadPattern("pattern/pattern_details_idprofile_dialog.html");
		        item.append(loadPattern("pattern/pattern_details_idprofile_item.html"));
		        StringUtil.replaceKeysEscaped(item, innerMap);
		    }
		}
        
        StringBuilder persondata;
        if(!idProfileConf.getShowPersonData()) {
        	persondata = new StringBuilder();
        }
        else { 
        	currentMap = (Map<String, String>) map.get("person");
	        persondata = (currentMap == null) ? new StringBuilder() : renderPerson(currentMap, true, ContactType.TYPE_2);
        }

	    // generate device list
	    StringBuilder deviceList;
	    if(!idProfileConf.getShowDevices()) {
	    	deviceList = new StringBuilder();
	    }
	    else {
		    currentMap = (Map<String, String>) map.get("devices");
		    if (currentMap == null) {
		        deviceList = new StringBuilder();
		    }
		    else {
		        deviceList = renderDevices(currentMap);	        	
		
		        innerMap = new HashMap<>();
		        innerMap.put("%block-mob-device-value%", Boolean.toString(this.blockMobDevice));
		        innerMap.put("%unblock-mob-device-value%", Boolean.toString(this.canChangeDeviceUnblock));
		        StringUtil.replaceKeysEscaped(deviceList, innerMap);
		    }
	    }
		    
	    StringBuilder userContingent;
	    // This section is controlled by the user configuration, not by the profile configuration
	    // like the others.
	    if (!this.userConfig.getEnableUserContngnt()) {
	    	userContingent = new StringBuilder();
	    }
    	else {
	        currentMap = (Map<String, String>) map.get("usercontingent");
	        if (currentMap == null) {
	        	userContingent = new StringBuilder();
	        }
	        else {
	        	userContingent = this.renderUserContingent(currentMap);
	        }
    	}

		// statistics / history section (optional)
        StringBuilder statisticsList;
        if(!idProfileConf.getShowHistory()) {
        	statisticsList = new StringBuilder();
        }
        else {
	        currentMap = (Map<String, String>) map.get("statistics");
	        if (currentMap == null) {
	            statisticsList = new StringBuilder();
	        }
	        else {
	            statisticsList = loadPattern("pattern/pattern_details_statistics_history.html");
	            statisticsList.append(loadPattern("pattern/pattern_details_statistics_item.html"));
	
	            innerMap = toParams(secSignID);
	            putParams(innerMap, currentMap);
	            putParams(innerMap, userStatus);
	
	            StringUtil.replaceKeysEscaped(statisticsList, innerMap);
	        }
	    }

	    // restoration section (optional)
	    StringBuilder restorationList;
	    if(!idProfileConf.getShowRestoration()) {
	    	restorationList = new StringBuilder();
	    }
	    else {
	        currentMap = (Map<String, String>) map.get("restoration");
	        if (currentMap == null) {
	            restorationList = new StringBuilder();
	        }
	        else {
	            restorationList = loadPattern("pattern/pattern_details_restoration_item.html");
	
	            innerMap = toParams(currentMap);
	            putParams(innerMap, secSignID);
	            putParams(innerMap, idProfile);
	
	            StringUtil.replaceKeysEscaped(restorationList, innerMap);
	        }
	    }
	    
	    String userGroupName = permissionChecker.getUserGroupName();
	    boolean isSuperAdmin = permissionChecker.isSuperAdmin();
	    boolean isOrgAdmin = permissionChecker.isOrgAdmin();
	    boolean isSuperOrOrgAdmin = false;
	    // Any non-null user group name also counts as admin here, not only super or organisation
	    // admins.
	    if(userGroupName != null || isSuperAdmin == true || isOrgAdmin == true) {
	    	isSuperOrOrgAdmin = true;
	    }
	    
		// password section (optional)
        StringBuilder pwdList;
        // The password section is hidden when the profile hides it, when the "password" section is
        // disabled, or when an admin has not been granted access.
        if(!idProfileConf.getShowPassword() || isSectionEnabled("password")==false || (isSuperOrOrgAdmin && !this.accessGranted)) {
        	pwdList = new StringBuilder();
        }
        else {
	        pwdList = loadPattern("pattern/pattern_details_password_item.html");
	        Map<String, String> pwdParams = toParams(secSignID);
	
	        pwdParams.put("%shadowpassword%", Boolean.toString(shadowPassword));
	        pwdParams.put("%shadowbbsexport%", Boolean.toString(shadowBBSExport));
	        putParams(pwdParams, (Map<String, String>) map.get("bbs"));
	        putParams(pwdParams, (Map<String, String>) map.get("password"));
	        putParams(pwdParams, idProfile);
	
	        // notify the admin when the password belongs to another user
	        if (secSignID != null) {
	            Long useridid = (Long) secSignID.get("useridid");
	            Long secSignerUserId = permissionChecker.getSecSignerUser().getUserId();
	            Map<String, Object> params = Collections.singletonMap("admin-notice-for-pwdchange", (Object) (this.accessGranted && !secSignerUserId.equals(useridid)));
	            putParams(pwdParams, params);
	        }
	
	        StringUtil.replaceKeysEscaped(pwdList, pwdParams);
        }
        
        // totpindetails section (optional)
        StringBuilder totpList;
        if(!idProfileConf.getShowTOTPInDetails()) {
        	totpList = new StringBuilder();
        }
        else {
	        currentMap = (Map<String, String>) map.get("totp");
	        if (currentMap == null) {
	            totpList = new StringBuilder();
	        }
	        else {
	            totpList = loadPattern("pattern/pattern_details_totp_item.html");
	
	            innerMap = toParams(currentMap);
	            putParams(innerMap, secSignID);
	
	            StringUtil.replaceKeysEscaped(totpList, innerMap);
	        }
		}
        
        // fidoindetails section (optional)
        StringBuilder fidoList;
        if(!idProfileConf.getShowFidoInDetails()) {
			fidoList = new StringBuilder();
        }
        else {
	        // load snippet
        	if(isSectionEnabled("fido")==false) {
            	fidoList = new StringBuilder();
        	} else {
		        final StringBuilder itemSnippet = loadPattern("pattern/pattern_details_fido_item.html");
		        final Map<String, String> allTags = new HashMap<>();
		        allTags.put("%secsignid%", secSignId);
		        StringUtil.replaceKeysEscaped(itemSnippet, allTags);
		        fidoList = itemSnippet;
        	}
        }

        // smartcard section (optional)
        StringBuilder smartcardList;
        if(!idProfileConf.getShowSmartcard()) {
			smartcardList = new StringBuilder();
        }
        else {
	        // load snippet
        	if(isSectionEnabled("smartcard")==false) {
        		smartcardList = new StringBuilder();
        	} else {
		        final StringBuilder itemSnippet = loadPattern("pattern/pattern_details_smartcard_item.html");
		        final Map<String, String> allTags = new HashMap<>();
		        allTags.put("%secsignid%", secSignId);
		        StringUtil.replaceKeysEscaped(itemSnippet, allTags);
		        smartcardList = itemSnippet;
        	}
        }
        
        // sigimages section (optional)
        StringBuilder sigannotimagesList;
        if(!idProfileConf.getShowSigImages()) {
			sigannotimagesList = new StringBuilder();
        }
        else {
	        // load snippet
	        if(isSectionEnabled("sigimages")==false) {
	        	sigannotimagesList = new StringBuilder();
	        } else {
		        // Unlike the neighbouring sections, this snippet gets no %secsignid% substitution
		        // here, so its tags are left for the later page-wide replacements.
		        final StringBuilder itemSnippet = loadPattern("pattern/pattern_details_sig_annot_images_item.html");
		        sigannotimagesList = itemSnippet;
	        }
        }

        // timestampquota section (optional)
        StringBuilder timestampquotaList;
        if(!idProfileConf.getShowTSPQuota()) {
        	timestampquotaList = new StringBuilder();
        } else {
	        if(isSectionEnabled("timestampquota")==false) {
		    	timestampquotaList = new StringBuilder();
	        } else {
		        // load snippet
		        final StringBuilder itemSnippet = loadPattern("pattern/pattern_details_timestampquota_item.html");
		
		        final Map<String, String> allTags = new HashMap<>();
		
		        allTags.put("%secsignid%", secSignId);
		
		        StringUtil.replaceKeysEscaped(itemSnippet, allTags);
		        timestampquotaList = itemSnippet;
	        }
        }

        // extended person data section (optional)
        StringBuilder extendedPersonData;

		if (!idProfileConf.getShowExtPersonData()) {
			extendedPersonData = new StringBuilder();
		} else {
			if (extUserData == null) {
				extendedPersonData = new StringBuilder();
			} else {
				final StringBuilder itemSnippet = loadPattern("pattern/pattern_details_externguid_item.html");
				
				// Only the configured external person fields are copied into the snippet, escaped.
				Map<String, String> combinedExtPersonData = selectParams(extUserData, extPersonFieldTypes.keySet().toArray(new String[0]));
				StringUtil.replaceKeysEscaped(itemSnippet, combinedExtPersonData);

				// load the map of the extended external guids
				Map<String, String> extGuidsMap = selectParams(extPersData, new String[] { "extguids" });
				// The external GUIDs are inserted unescaped (flag false).
				StringUtil.replaceKeysWithFlag(itemSnippet, extGuidsMap, false);
				
				extendedPersonData = itemSnippet;
			}

		}
		
		// extened data section (optional)
		StringBuilder extendedData;
		if(!idProfileConf.getShowExtendedData()) {
			extendedData = new StringBuilder();
		} else {
			if (extUserData == null) {
				extendedData = new StringBuilder();
			}
			else {
				Map<String, Object> extPersDataMap = (Map<String, Object>) extUserData.get("extpersondata");
				extendedData = this.renderExtData(extPersDataMap);
			}			
		}

		// remsigaccounts section (optional)
		StringBuilder remSigAccntsList;
		if(!idProfileConf.getShowRemSigAccnts()) {
			remSigAccntsList = new StringBuilder();
		} else {
			currentMap = (Map<String, String>) map.get("remsigaccounts");
	        if (currentMap == null) {
	        	remSigAccntsList = new StringBuilder();
	        } else {
		        remSigAccntsList = this.renderRemSigAccounts(currentMap);
		        innerMap = toParams(secSignID);
		        StringUtil.replaceKeysEscaped(remSigAccntsList, innerMap);
	        }
		}

		// user groups section (optional)
		StringBuilder userGroupsList;
		if(!idProfileConf.getShowUserGroups()) {
			userGroupsList = new StringBuilder();
		} else {
			currentMap = (Map<String, String>) map.get("groups");
	        if (currentMap == null) {
	        	userGroupsList = new StringBuilder();
	        } else {
	        	userGroupsList = PatternHtmlBuilder.renderUserGroups(this, currentMap);
	        }
		}

		// userstatusbar section (optional)
		StringBuilder userStatusBar;
		if(!idProfileConf.getShowUserStatusBar()) {
			userStatusBar = new StringBuilder();
		} else {
			userStatusBar = loadPattern("pattern/pattern_details_userstatusbar_item.html");
		}
		
		// userstatus section (optional)
		StringBuilder userStatus_;
		if(!idProfileConf.getShowUserStatus()) {
			userStatus_ = new StringBuilder();
		} else {
			if (userStatus == null) {
				userStatus_ = new StringBuilder();
		    } else {
		    	userStatus_ = renderUserStatus(userStatus);
		    	innerMap = toParams(secSignID);
		    	StringUtil.replaceKeysEscaped(userStatus_, innerMap);			
		    }
		}

        // usercerts section (optional)
        StringBuilder certList;
        if (!idProfileConf.getShowCertificates()) {
        	certList = new StringBuilder();
        } else {
	        currentMap = (Map<String, String>) map.get("certificate");
	        // Here the map is passed on even if it is null, without the null check the other
	        // sections use.
	        certList = PatternHtmlBuilder.renderCerts(this, currentMap);
        }
        
		// dltgraceperio section (optional)
        StringBuilder dltgraceperiodList;
        if(!idProfileConf.getShowDltGracePerio()) {
        	dltgraceperiodList = new StringBuilder();
        } else {
	        currentMap = (Map<String, String>) map.get("dltgraceperiod");
	        if (currentMap == null) {
	        	dltgraceperiodList = new StringBuilder();
	        } 
	        else {
	        	dltgraceperiodList = loadPattern("pattern/pattern_details_dltgraceperiod_item.html");
	
	        	innerMap = toParams(currentMap);
	        	innerMap.put("%shadowdltgraceperiod%", Boolean.toString(currentMap.get("shadow") != null));
	            putParams(innerMap, secSignID);
	            
	        	StringUtil.replaceKeysEscaped(dltgraceperiodList, innerMap);	
	        }
		}

        // The keys must match the field names in the profile index map. A name with no entry here
        // is only logged and adds nothing.
        Map<String, StringBuilder> idProfileTabItems = new HashMap<>();
        idProfileTabItems.put("profiledata", item);
        idProfileTabItems.put("persondata", persondata);
        idProfileTabItems.put("devices", deviceList);
        idProfileTabItems.put("usercontingent", userContingent);
        idProfileTabItems.put("restoration", restorationList);
        idProfileTabItems.put("password", pwdList);
        idProfileTabItems.put("totpindetails", totpList);
        idProfileTabItems.put("fidoindetails", fidoList);
        idProfileTabItems.put("smartcard", smartcardList);
        idProfileTabItems.put("tspquota", timestampquotaList);
        idProfileTabItems.put("extpersondata", extendedPersonData);
        idProfileTabItems.put("extendeddata", extendedData);
        idProfileTabItems.put("remsigaccnts", remSigAccntsList);
        idProfileTabItems.put("history", statisticsList);
        idProfileTabItems.put("userstatus", userStatus_);
        idProfileTabItems.put("userstatusbar", userStatusBar);
        idProfileTabItems.put("usergroups", userGroupsList);
        idProfileTabItems.put("certificates", certList);
        idProfileTabItems.put("sigimages", sigannotimagesList);
        idProfileTabItems.put("dltgraceperio", dltgraceperiodList);
        
        // Sections are appended in ascending order of their configured index. For example,
        // {devices=2, password=1} renders password first, then devices.
        idProfileConf
        .getIndexMap()
        .entrySet()
        .stream()
        .sorted(Map.Entry.comparingByValue())
        .map(Map.Entry::getKey)
        .forEach(fieldName -> {
        	if(idProfileTabItems.get(fieldName)!=null) html.append(idProfileTabItems.get(fieldName));
        	else Logger.logTrace("Did not find a rendered item for '" + fieldName + "'.");
        });
        
        // The status and profile tags are replaced after all sections are appended, so
        // placeholders left inside sections are filled too.
        StringUtil.replaceKeysEscaped(html, lItemData);

        RequestContext requestContext = RequestContext.getCurrent();
        Map<String, String> specialParams = toParams(null);
        ServerConfig settings = requestContext.getSettings();
        // When no PMP export URL is configured, a fixed default is used.
        if (settings.getExtUserDirDataExportPmpUrl() != null) {
            specialParams.put("%pmpurl%", settings.getExtUserDirDataExportPmpUrl());
        }
        else {
            specialParams.put("%pmpurl%", "http://pmp.example/");
        }

        specialParams.put("%extcassystem%", requestContext.getSettings().getExtUserDirDataImportCasUrl());
        specialParams.put("%internuser%", Boolean.toString(extUserData != null && extUserData.get("extemployeeno") != null));
        // The special tags are inserted unescaped and last, after all escaped replacements.
        StringUtil.replaceKeysWithFlag(html, specialParams, false);

        return html;
    }

    /**
     * Wraps the extended data items between the list start and end patterns.
     */
    private final StringBuilder renderExtData(Map<String, Object> extPersDataMap) {
        StringBuilder html = loadPattern("pattern/pattern_details_extdata_list.html");
        html.append(renderItems(extPersDataMap, "extdata", false));
        html.append(loadPattern("pattern/pattern_details_extdata_list_end.html"));

        return html;
    }


	/**
	 * Wraps the remote signature account items between the list start and end patterns.
	 */
	private final StringBuilder renderRemSigAccounts(Map<String, Object> remSigAMap) {
        StringBuilder html = loadPattern("pattern/pattern_details_remsigaccounts_list.html");
        html.append(renderItems(remSigAMap, "remsigaccounts_profile", false));
        html.append(loadPattern("pattern/pattern_details_remsigaccounts_list_end.html"));

        return html;
    }

	/**
	 * Wraps the device items between the list start and end patterns. The block/unblock tags are
	 * filled in by the caller.
	 */
	private final StringBuilder renderDevices(Map<String, Object> deviceMap) {
        StringBuilder html = loadPattern("pattern/pattern_details_devices_list.html");
        html.append(renderItems(deviceMap, "devices", false));
        html.append(loadPattern("pattern/pattern_details_devices_list_end.html"));

        return html;
    }

    /**
     * Picks one of three snippets. An entry for invitationpending wins over everything else. If
     * there is no simpleSig entry, the contingent is shown as not assigned. Otherwise the full
     * quota values are shown. The path is appended to the fixed REST prefix: for example, "/42"
     * gives "/rest/v2/UserContingent/42". A missing path gives "...UserContingentnull".
     */
    private final StringBuilder renderUserContingent(Map<String, Object> userContingMap) {
    	StringBuilder snippet;
    	if(userContingMap.containsKey("invitationpending")) {
    		snippet = loadPattern("pattern/pattern_details_usercontingent_notconfirmed_item.html");
    		HashMap<String, String> contingent = new HashMap<>();
            contingent.put("%usercontingentpath%", "/rest/v2/UserContingent"+userContingMap.get("path"));
            contingent.put("%usercontingentmanager%", (String) userContingMap.get("usercontingentmanager"));
            StringUtil.replaceKeysWithFlag(snippet, contingent, true);
    	}
    	else if(!userContingMap.containsKey("simpleSig")) {
    		snippet = loadPattern("pattern/pattern_details_usercontingent_notassigned_item.html");
    		HashMap<String, String> contingent = new HashMap<>();
            contingent.put("%usercontingentpath%", "/rest/v2/UserContingent"+userContingMap.get("path"));
            StringUtil.replaceKeysWithFlag(snippet, contingent, true);
    	}
    	else {
    		snippet = loadPattern("pattern/pattern_details_usercontingent_item.html");
    		HashMap<String, String> contingent = new HashMap<>();
            contingent.put("%usercontingentpath%", "/rest/v2/UserContingent"+userContingMap.get("path"));
            contingent.put("%usercontingentmanager%", (String) userContingMap.get("usercontingentmanager"));
            contingent.put("%simpleSig%", (String) userContingMap.get("simpleSig"));
			contingent.put("%advancedSig%", (String) userContingMap.get("advancedSig"));
            contingent.put("%advancedSeal%", (String) userContingMap.get("advancedSeal"));
            contingent.put("%qualifiedSealId%", (String) userContingMap.get("qualifiedSealId"));
            contingent.put("%qualifiedSig%", (String) userContingMap.get("qualifiedSig"));
            contingent.put("%qualifiedSeal%", (String) userContingMap.get("qualifiedSeal"));
			contingent.put("%simpleRmtSig%", (String) userContingMap.get("simpleRmtSig"));
            contingent.put("%advancedRmtSig%", (String) userContingMap.get("advancedRmtSig"));
            contingent.put("%qualifiedRmtSig%", (String) userContingMap.get("qualifiedRmtSig"));
            contingent.put("%qualifiedRmtSeal%", (String) userContingMap.get("qualifiedRmtSeal"));
            contingent.put("%identification%", (String) userContingMap.get("identification"));
            StringUtil.replaceKeysWithFlag(snippet, contingent, true);
    	}        	
        return snippet;
    }

	/**
	 * Returns the login type IDs allowed for the dashboard. A null ID or a lookup failure yields
	 * an empty array; the error is logged and not thrown.
	 */
	private final Integer[] getAllowedLoginMethods(final String secsignId, RequestContext requestContext, Connection con) {
		Logger.logTrace("Login: looking up the allowed login methods for: " + secsignId);
		List<Integer> methodList = new ArrayList<>();

		if (secsignId != null) {
			try {
				final UserGroupLoginBl ugl = new UserGroupLoginBl(requestContext);
				final List<GrpLoginMethod> methods = ugl.getGroupLoginMethods("DASHBOARD", secsignId, null, permissionChecker, getClientInfo(), getOrgId2(), con);
				for (final GrpLoginMethod method : methods) {
					// Each login type ID is boxed from its int value, so it keeps the same number
					// whatever its original type.
					methodList.add(Integer.valueOf(method.getLoginTypeId().intValue()));
				}
			} catch (SecSignerException | SQLException e) {
				Logger.logError("Failed to get login methods for the user '" + secsignId + "':" + e.getLocalizedMessage());
				Logger.logException(e);
			}
		}

		return methodList.toArray(new Integer[0]);
	}
    
    /**
     * Copies the deletion settings into template tags. It does nothing if either argument is null.
     */
    private static void putUserConfig(final Map<String, String> target, final UserConfig userConfig) {
    	if (userConfig==null || target==null) return;
    	
    	// Every getter must return non-null, because toString is called on each result.
    	target.put("%secsigniddeltype%", userConfig.getSecSignIdDelTypeId().toString());
    	target.put("%secsigniddelcerts%", userConfig.getDelBlckSecSCerts().toString());
    	target.put("%secsigniddeldelpass%", userConfig.getDelBlckSecSDelPass().toString());
    	target.put("%secsigniddeldisrest%", userConfig.getDelBlckSecSDisRest().toString());
    	target.put("%secsigniddelfidocrd%", userConfig.getDelBlckSecSFidoCrd().toString());
    	target.put("%secsigniddelsmartcard%", userConfig.getDelBlckSecSSmartCd().toString());
    	target.put("%secsigniddelhistory%", userConfig.getDelBlckSecSHistory().toString());
    	target.put("%secsigniddelmobdevs%", userConfig.getDelBlckSecSMobDevs().toString());
    	target.put("%secsigniddelplugreg%", userConfig.getDelBlckSecSPlugReg().toString());
    	target.put("%secsigniddelprofile%", userConfig.getDelBlckSecSProfile().toString());
    	target.put("%secsigniddelremsiga%", userConfig.getDelBlckSecSRemSigA().toString());
    	target.put("%secsigniddelremusgr%", userConfig.getDelBlckSecSRemUsGr().toString());
    	target.put("%secsigniddelrestotp%", userConfig.getDelBlckSecSResTOTP().toString());
    	target.put("%secsigniddelsoftkey%", userConfig.getDelBlckSecSSoftkey().toString());
    	target.put("%secsigniddelwrkflow%", userConfig.getDelBlckSecSWrkflow().toString());
    }    
}
