package welroren.secsignersigg;

import java.sql.Connection;

/**
 * Checks that a SecSign ID may have a SAML response generated for a SAML service provider: a
 * service provider with user groups assigned admits only the members of these groups.
 */
public class SamlAccessVerifier {

	/**
	 * Static helper only; the private constructor keeps it from being instantiated.
	 */
	private SamlAccessVerifier() {
	}

	/**
	 * @param daoConfig the configuration of the DAOs, or {@code null}
	 * @throws RestException with status 403 if the SecSign ID is not allowed to log in at the
	 *             service provider
	 * @throws ServiceException if the assigned groups cannot be read
	 */
	public static void verifyRequest(String secSignId, Long orgId, long samlServiceProvId, RequestContext context,
			Connection conn, DaoConfig daoConfig) throws RestException, ServiceException {
		boolean allowed;
		try {
			allowed = new SamlSPUserGroupDao(context, daoConfig).isUserAllowed(samlServiceProvId, secSignId, orgId, conn);
		} catch (SecSignerException e) {
			// A failed lookup becomes a ServiceException, so callers can tell a read error apart
			// from a refusal, which is a RestException with status 403.
			throw new ServiceException("Cannot check the access of SecSign ID '" + secSignId
					+ "' to the SAML service provider with ID " + samlServiceProvId + ": " + e.getMessage(), e);
		}
		if (!allowed) {
			// The refusal is logged before the 403 is thrown, so the server log keeps the SecSign
			// ID and the service provider ID.
			Logger.logWarning("The SecSign ID '" + secSignId + "' is not a member of a user group of the SAML service provider with ID "
					+ samlServiceProvId + ".");
			throw new RestException("The SecSign ID '" + secSignId + "' is not allowed to log in at this SAML service provider.", 403);
		}
	}
}
