package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import welroren.mobile.bo.SamlRespAttrib;

/**
 * Provide functionality to ensure the default SSO attribute configuration
 * exists in the SecSign ID Server.
 */
public final class SamlAttributeDefaults {

	/**
	 * Ensure that the default SAML response attributes exist (like <code>email=email</code>, <code>CommonName=secSignID</code>).
	 *
	 * @param ctx current request context
	 * @param conn current database connection
	 */
	public static void ensureDefaultSamlAttributes(RequestContext ctx, Connection conn) {
		try {
			Logger.logTrace("Will check whether all default SAML response attributes are "
					+ "available in the database.");

			OrgDao orgDao = new OrgDao(ctx, null);
			Long[] allOrgIds = orgDao.getAllOrgIds(conn);
			if (null != allOrgIds) {
				ensureSamlAttributes(allOrgIds, ctx, conn);
				Logger.logInfo("All default SAML response attributes have been set in the database.");
			} else {
				Logger.logInfo("No Org exists yet so default SAML response attributes have not been set in the database.");
			}
		} catch (Exception e) {
			Logger.logWarning("Error during default SAML response attribute check: " + e.getLocalizedMessage());
			Logger.logException(e);
		}
	}

	/**
	 * Ensure that the default SAML response attributes exist (like <code>email=email</code>, <code>CommonName=secSignID</code>).
	 *
	 * @param orgId id of the org that should be ensured to contain the default attributes.
	 * @param ctx current request context
	 * @param conn current database connection
	 */
	public static void ensureOrgSamlAttributes(Long orgId, RequestContext ctx, Connection conn) {
		try {
			Logger.logTrace("Will check whether all default SAML response attributes are "
					+ "available in the database for org ID '" + orgId + "'.");

			ensureSamlAttributes(new Long[] { orgId }, ctx, conn);
			Logger.logInfo("All default SAML response attributes have been set in the database.");
		} catch (Exception e) {
			Logger.logWarning("Error during default SAML response attribute check: " + e.getLocalizedMessage());
			Logger.logException(e);
		}
	}

	/**
	 * A failure stops the remaining orgs and attributes but is only logged; earlier inserts stay
	 * in place.
	 */
	private static void ensureSamlAttributes(Long orgIds[], RequestContext ctx, Connection conn) {
		try {
			// "upn" also maps to email, so those two attributes share one source.
			List<SamlRespAttrib> defaultAttributes = Arrays.asList(new SamlRespAttrib[]{
					SamlRespAttribDao.createAttrib("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress", "email", true),
					SamlRespAttribDao.createAttrib("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn", "email", true),
					SamlRespAttribDao.createAttrib("http://schemas.xmlsoap.org/claims/CommonName", "secSignID", true),
					SamlRespAttribDao.createAttrib("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname", "firstName", true),
					SamlRespAttribDao.createAttrib("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname", "lastName", true),
					SamlRespAttribDao.createAttrib("http://schemas.xmlsoap.org/claims/Group", "group", true)
			});

			SamlRespAttribDao samlRespAttribDao = new SamlRespAttribDao(ctx, null);
			for (Long orgId : orgIds) {
				for (SamlRespAttrib samlRespAttrib : defaultAttributes) {
					// The same attribute objects are reused for every org, so the org ID is set
					// again on each pass before counting and inserting.
					samlRespAttrib.setOrgId(orgId);
					// Inserts only what is missing, so running this again adds no duplicates.
					if (samlRespAttribDao.countBo(samlRespAttrib, conn) < 1L) {
						samlRespAttribDao.insert(samlRespAttrib, conn);
					}
				}
			}
		} catch (Exception e) {
			Logger.logWarning("Error during default SAML response attribute check: " + e.getLocalizedMessage());
			Logger.logException(e);
		}
	}
}
