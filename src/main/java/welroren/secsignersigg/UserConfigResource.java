/*
 * REST resource for the user configuration of the session organisation, allowing GET and POST only
 * when path defaults are not in use. GET loads the stored configuration and returns it as a map.
 * POST builds a fresh configuration from request parameters, writes it, updates schedules for the
 * organisation, refreshes permissions and returns the built configuration. Each path checks its
 * own permission name first and fails with status 403. No HTML rendering is produced.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.UserConfig;

public class UserConfigResource extends RestRequest {

	public UserConfigResource() {
	}


	@Override
	protected Set<Integer> allowedMethods() {return methodsGetPost;}


	@Override
	protected void doGet(RequestContext ctx, Connection conn) throws SQLException,
			SecSignerException, SecResultException {
		// Path ids are rejected; the configuration is addressed only through the session
		// organisation.
		if (isUsingRestDefaults()) {
			throw wrongParameterCount();
		}
		result = fetchUserConfiguration(ctx, conn);
	}

	@Override
	protected void doPost(RequestContext ctx, Connection conn) throws
			SQLException, SecSignerException, SecResultException {
		if (isUsingRestDefaults()) {
			throw wrongParameterCount();
		}
		result = updateUserConfiguration(ctx, conn);
	}

	@Override
	protected void doDelete(RequestContext ctx, Connection conn)
			throws SecResultException {
		throw methodNotAllowed();
	}


	// Returns the user configuration of the current organisation.
	private final Map<String, Object> fetchUserConfiguration(
			RequestContext ctx, Connection conn) throws
	SQLException, SecSignerException, SecResultException {
		if (!permissionChecker.hasPermission(
				"welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
				ctx, conn)) {
			throw new SecResultException("User '"
					+ permissionChecker.getUserName()
					+ "' is not allowed to get user configuration.", 403);
		}

		final UserConfigDao configDao = new UserConfigDao(ctx, getIdentityProvider());
		final UserConfig config = configDao.findConfig(getSessionOrgId(), conn);

		return toMap(config);
	}

	// Stores the configuration built from the request parameters and returns it.
	private final Map<String, Object> updateUserConfiguration(
			RequestContext ctx, Connection conn) throws
			SQLException, SecSignerException, SecResultException {
		if (!permissionChecker.hasPermission(
				"welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration",
				ctx, conn)) {
			throw new SecResultException("User '"
					+ permissionChecker.getUserName()
					+ "' is not allowed to update user configuration.", 403);
		}

		final Long orgId = getSessionOrgId();
		// The only caller passes true, so the update starts from an empty config and may carry a
		// list of attributes to set to null.
		final UserConfig config = buildUserConfig(true, ctx, conn);
		final UserConfigDao configDao = new UserConfigDao(ctx, getIdentityProvider());
		configDao.updateConfig(config, orgId, conn);
		// Schedules are updated after the configuration is written and receive only the
		// organisation id, not the config object.
		configDao.updateSchedules(orgId, conn);

		// Permissions are reloaded last; an exception in either write skips this step.
		permissionChecker.refreshPermissions();

		// The returned map comes from the in-memory config, not from a fresh read of the store.
		return toMap(config);
	}


	// Builds a configuration from the request parameters; for a new configuration
	// the attributes that are to be reset to null are listed for the update.
	private final UserConfig buildUserConfig(boolean newConfig,
			RequestContext ctx, Connection conn) {
		final UserConfig config;
		// newConfig selects between an empty object and the result of
		// UserConfigDao.createDefaultConfig for the organisation; fields not set below keep those
		// starting values.
		if (newConfig) {
			config = new UserConfig();
		} else {
			config = UserConfigDao.createDefaultConfig(getSessionOrgId());
		}
		config.setOrgId(getSessionOrgId());
		config.setModifiedBy(getSessionUserIdId());
		config.setDateChanged(new Date());

		// Collects the names of attributes whose parameter was absent or not positive, so the
		// update can set them to null explicitly.
		List<String> updAttrL = new ArrayList<String>();

		Integer iVal = getParamInt("lockafterinactive");
		// A missing integer parameter is stored as 0.
		if (iVal == null) {iVal = 0;}
		config.setLockAfterInactive(iVal);

		iVal = getParamInt("delprofileaftrina");
		if (iVal == null) {iVal = 0;}
		config.setDelProfileAftrIna(iVal);

		// Boolean.valueOf yields true only for "true", ignoring case, so an absent parameter
		// stores false.
		config.setInactiveByLogin(
				Boolean.valueOf(getFirstParamValue("inactivebylogin")));
		config.setCheckNullLastLogin(
				Boolean.valueOf(getFirstParamValue("checknulllastlogin")));
		config.setInactiveByBBS(
				Boolean.valueOf(getFirstParamValue("inactivebybbs")));
		config.setInactiveByNoDevice(
				Boolean.valueOf(getFirstParamValue("inactivebynodevice")));

		iVal = getParamInt("delextuseraftrIna");
		if (iVal == null) {iVal = 0;}
		config.setDelExtUserAftrIna(iVal);

		iVal = getParamInt("inituserstatus");
		if (iVal == null) {iVal = 0;}
		config.setInitUserStatus(iVal);

		iVal = getParamInt("initsecsignstatus");
		if (iVal == null) {iVal = 0;}
		config.setInitSecSignStatus(iVal);

		config.setSendCreatedMail(Boolean.valueOf(
						getFirstParamValue("sendcreatedmail")));
		config.setBlockOnMobDevices(Boolean.valueOf(
				getFirstParamValue("blockonmobdevices")));
		config.setOneMobDevicePerUsr(Boolean.valueOf(
				getFirstParamValue("onemobdeviceperusr")));
		config.setActivateRestoratn(Boolean.valueOf(
						getFirstParamValue("activaterestoratn")));
		config.setTrustDvcNeedForLgn(Boolean.valueOf(
						getFirstParamValue("trustDvcNeedForLgn")));
		config.setShowClearerErrors(Boolean.valueOf(
						getFirstParamValue("showclearererrors")));
		config.setAlwOnbrdWithtAuth(Boolean.valueOf(
				getFirstParamValue("allowonboardingwithoutauth")));
		config.setFakePwLoginActive(Boolean.valueOf(
						getFirstParamValue("fakepwloginactive")));

		Long lVal = getParamLong("secsigniddeltypeid");
		// Without secsigniddeltypeid the id 2 is stored; the two restore ids below default to 1.
		if (lVal == null) {lVal = Long.valueOf(2);}
		config.setSecSignIdDelTypeId(lVal);

		config.setDelBlckSecSMobDevs(Boolean.valueOf(
				getFirstParamValue("delblcksecsmobdevs")));
		config.setDelBlckSecSFidoCrd(Boolean.valueOf(
				getFirstParamValue("delblcksecsfidocrd")));
		config.setDelBlckSecSSmartCd(Boolean.valueOf(
				getFirstParamValue("delblcksecssmartcd")));
		config.setDelBlckSecSProfile(Boolean.valueOf(
				getFirstParamValue("delblcksecsprofile")));
		config.setDelBlckSecSHistory(Boolean.valueOf(
				getFirstParamValue("delblcksecshistory")));
		config.setDelBlckSecSRemSigA(Boolean.valueOf(
				getFirstParamValue("delblcksecsremsiga")));
		config.setDelBlckSecSWrkflow(Boolean.valueOf(
				getFirstParamValue("delblcksecswrkflow")));
		config.setDelBlckSecSSoftkey(Boolean.valueOf(
				getFirstParamValue("delblcksecssoftkey")));
		config.setDelBlckSecSCerts(Boolean.valueOf(
				getFirstParamValue("delblcksecscerts")));
		config.setDelBlckSecSPlugReg(Boolean.valueOf(
				getFirstParamValue("delblcksecsplugreg")));
		config.setDelBlckSecSDisRest(Boolean.valueOf(
				getFirstParamValue("delblcksecsdisrest")));
		config.setDelBlckSecSRemUsGr(Boolean.valueOf(
				getFirstParamValue("delblcksecsremusgr")));
		config.setDelBlckSecSDelPass(Boolean.valueOf(
				getFirstParamValue("delblcksecsdelpass")));
		config.setDelBlckSecSResTOTP(Boolean.valueOf(
				getFirstParamValue("delblcksecsrestotp")));

		lVal = getParamLong("rstrmailsendsettid");
		if (lVal == null) {lVal = Long.valueOf(1);}
		config.setRstrMailSendSettId(lVal);

		lVal = getParamLong("rstrcodetranchanid");
		if (lVal == null) {lVal = Long.valueOf(1);}
		config.setRstrCodeTranChanId(lVal);

		config.setEnableUserContngnt(Boolean.valueOf(
				getFirstParamValue("enableusercontngnt")));
		config.setEnblPrflChngHstry(Boolean.valueOf(
				getFirstParamValue("enblprflchnghstry")));

		lVal = getParamLong("dltusagehistolder");
		// Zero, negative or absent values become null and the attribute name is listed. For
		// example, dltusagehistolder=0 stores null and adds dltUsageHistOlder, while 30 is stored
		// as 30.
		if (lVal == null || lVal <= 0) {
			lVal = null;
			updAttrL.add("dltUsageHistOlder");
		}
		config.setDltUsageHistOlder(lVal);

		lVal = getParamLong("dlttranshistolder");
		if (lVal == null || lVal <= 0) {
			lVal = null;
			updAttrL.add("dltTransHistOlder");
		}
		config.setDltTransHistOlder(lVal);

		// The null list is attached only for a new config and only when at least one attribute was
		// listed.
		if (newConfig && !updAttrL.isEmpty()) {
			config.setUpdateNullAttributes(updAttrL.toArray(new String[0]));
		}

		return config;
	}


	@Override
	public StringBuilder createHtml() {
		// This resource has no HTML view, so callers get null.
		return null;
	}

}
