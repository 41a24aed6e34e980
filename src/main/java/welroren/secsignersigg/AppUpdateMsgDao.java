/*
 * Picks the app-update message rule that applies to a device. findMatchingRules queries enabled
 * rules for the device type, only block-all rules when flush is set, and filters them in memory by
 * version threshold and language. getMatchingRule turns that list into a single rule or null.
 * formatVersion renders a packed version number as dotted text.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.bo.AppUpdateMsg;

public class AppUpdateMsgDao extends BaseDao<AppUpdateMsg> {
	public AppUpdateMsg getMatchingRule(Long mobileDeviceTypeId, Long appBuildNumber, Long osVersion, Long lngCode, boolean flush, Connection connection) {
		List<AppUpdateMsg> rules;
		try {
			rules = findMatchingRules(mobileDeviceTypeId, appBuildNumber, osVersion, lngCode, flush, connection);
		} catch (Exception e) {
			Logger.logException(e);
			Logger.logError("Error getting matching AppUpdateMsg rules: " + e);

			try {
				Logger.logTrace("Trying to get all rules for debugging purposes");
				for (AppUpdateMsg appUpdateMsg : readAllBos(connection)) {
					Logger.logTrace(appUpdateMsg.getId() + ": " + appUpdateMsg);
				}
			} catch (Exception ex) {
				Logger.logException(ex);
				Logger.logError("Error getting all AppUpdateMsg rules: " + ex);
			}

			rules = new LinkedList<>();
		}

		if (rules.isEmpty()) return null;
		if (rules.size() == 1) return rules.get(0);

		// prefer a rule that is bound to a language
		for (AppUpdateMsg rule : rules) {
			if (rule.getLanguageId() != null) return rule;
		}

		// With several matches and none bound to a language, the first in query order wins.
		return rules.get(0);
	}

	public List<AppUpdateMsg> findMatchingRules(Long mobileDeviceTypeId, Long minBuild, Long minOs, Long lngCode, boolean flush, Connection connection) throws SQLException {
		AppUpdateMsg search = new AppUpdateMsg();
		search.setMobileDeviceTypeId(mobileDeviceTypeId);
		search.setEnabled(true);
		if (flush) search.setBlockAll(true);
		List<AppUpdateMsg> rules = findByExample(search, connection);

		List<AppUpdateMsg> result = new LinkedList<>();
		// A rule's minAllowedBuild is checked first, and minAllowedOS only when that is null; a
		// rule with neither is dropped. Each check keeps the rule when the compared argument is
		// strictly below the threshold and the language is unset or equal to lngCode.
		for (AppUpdateMsg rule : rules) {
			if (rule.getMinAllowedBuild() != null) {
				if (minOs < rule.getMinAllowedBuild()) {
					// check if the language matches
					if (rule.getLanguageId() == null || rule.getLanguageId().longValue() == lngCode.longValue()) {
						result.add(rule);
					}
				}
			} else if (rule.getMinAllowedOS() != null) {
				if (minBuild < rule.getMinAllowedOS()) {
					// check if the language matches
					if (rule.getLanguageId() == null || rule.getLanguageId().longValue() == lngCode.longValue()) {
						result.add(rule);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Reads major, minor and build from the low three bytes, ignoring higher bits. Example:
	 * 0x010203 (66051) gives major 1, minor 2, build 3, so "1.2.3".
	 */
	public static String formatVersion(int version) {
		final int major = (version >> 16) & 0x000000FF;
		final int minor = (version >> 8) & 0x000000FF;
		final int build = version & 0x000000FF;
		return major + "." + minor + "." + build;
	}

	public AppUpdateMsgDao(RequestContext context, DaoConfig session) {
		super(context,session);
	}

	@Override
	protected AppUpdateMsg createBo() {
		return new AppUpdateMsg();
	}

}
