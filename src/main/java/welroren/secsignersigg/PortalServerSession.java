package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Implements a session within the portal.
 *
 */
public class PortalServerSession extends ServerSession {

	/**
	 * Creates a new portal server session by the given identifier.
	 *
	 * @param sessionIdDigest Digest used to calculate the session ID.
	 * @param userId			 SecSign username creating the session.
	 * @param clientAddress	Client's IP address.
	 * @param userAgent		User-Agent header.
	 * @param orgId			  Organization ID
	 */
	public PortalServerSession(String sessionIdDigest, String userId, InetAddress clientAddress, String userAgent, Long orgId) {
		super(sessionIdDigest, userId, clientAddress, userAgent, orgId);
	}

	/** {@inheritDoc} */
	@Override
	public int getSessionType() {
		// Type 1 has no case in createSession and is reached there through the default branch.
		return(1);
	}

	@Override protected String getSessionCookieName() { return "secsign-server-session-id"; }

	@Override
	protected void onLogin(Connection conn) throws SecResultException {
		RequestContext context = RequestContext.getInstance();
		ServerConfig serverConfiguration = context.getSettings();

		// If the feature is activated, the external step signers of this user are assigned to the user's ID
		if (serverConfiguration.isExternalStepSignerLinkingEnabled()) {
			String userIdentity = this.getUserIdentity();

			// Linking needs both a non-empty identity and a resolved user, because the user's ID
			// becomes the new owner of the step signers.
			if (!StringUtil.isNullOrEmpty(userIdentity) && getUserId() != null) {
				try {
					// get all sighnature portal step signer for this external/remote username
					WorkflStepSigner stepSigner = new WorkflStepSigner();
					// The external name is matched in lower case, the same way createSession
					// stores most identities.
					String extUserName = userIdentity.toLowerCase();
					stepSigner.setExtUserName(extUserName);
					WorkflStepSignerDao signerDao = new WorkflStepSignerDao(context, null);
					List<WorkflStepSigner> stepSigners = signerDao.findByExample(stepSigner, conn);

					if (!stepSigners.isEmpty()) {
						Logger.logTrace("Found " + stepSigners.size() + " signature portal workflow step signer for the external/remote username '" + userIdentity + "'");
						// update the external workflow step signer
						WorkflStepSigner newValues = new WorkflStepSigner();
						// set the userID of the combined user
						newValues.setUserIdId(getUserId().getId());
						newValues.setIsExtern(Boolean.FALSE);
						// remove the external user name and external user group
						newValues.setUpdateNullAttributes(new String[] {"extUserName", "extUserGroup", "userGroupId" });
						// update the step signers which has the extUserName the value of the userIdentity
						WorkflStepSigner keyValues = new WorkflStepSigner();
						keyValues.setExtUserName(extUserName);

						long countUpdated = signerDao.update(newValues, keyValues, conn);

						// A count that differs from the earlier lookup means rows changed in
						// between; throwing lets the caller roll back the whole link.
						if (countUpdated != stepSigners.size()) {
							throw  new SecResultException("Found " + stepSigners.size() + " signature portal workflow step signer for the external/remote username '" + userIdentity + "' but updated " + countUpdated + "!", 500);
						}

						Logger.logTrace("Updated " + countUpdated + " signature portal workflow step signer for the external/remote username '" + userIdentity + "' and set useridid '" + getUserId() + "'");

					}

					WflPfStepSigner portfolioStepSigner = new WflPfStepSigner();
					portfolioStepSigner.setExtUserName(extUserName);
					WorkflowPfStepSignerDao portfolioSignerDao = new WorkflowPfStepSignerDao(context, null);
					List<WflPfStepSigner> portfolioStepSigners = portfolioSignerDao.findByExample(portfolioStepSigner, conn);

					if (!portfolioStepSigners.isEmpty()) {
						Logger.logTrace("Found " + portfolioStepSigners.size() + " signature portal workflow portfolio step signer for the external/remote username '" + userIdentity + "'");
						// update the external workflow portfolio step signer
						WflPfStepSigner newValues = new WflPfStepSigner();
						// set the userID of the combined user
						newValues.setUserIdId(getUserId().getId());
						newValues.setIsExtern(Boolean.FALSE);
						// remove the external user name and external user group
						newValues.setUpdateNullAttributes(new String[] {"extUserName", "extUserGroup", "userGroupId" });
						// update the step signers which has the extUserName the value of the userIdentity
						WflPfStepSigner keyValues = new WflPfStepSigner();
						keyValues.setExtUserName(extUserName);

						long countUpdated = portfolioSignerDao.update(newValues, keyValues, conn);

						if (countUpdated != portfolioStepSigners.size()) {
							throw  new SecResultException("Found " + portfolioStepSigners.size() + " signature portal workflow portfolio step signer for the external/remote username '" + userIdentity + "' but updated " + countUpdated + "!", 500);
						}

						Logger.logTrace("Updated " + countUpdated + " signature portal workflow portfolio step signer for the external/remote username '" + userIdentity + "' and set useridid '" + getUserId() + "'");
					}


				} catch(Exception e) {
					Logger.logException(e);
					// Every failure, including the count mismatch above, is rethrown with status
					// 500, so login fails and no dashboard thread is started.
					throw new SecResultException("Error when updateing the external/remote signature portal workflow step signer: " + e.getMessage(), 500, e);
				}
			}
		}


		// Start the dashboard login handling.
		new DashboardLoginThread(getUserId(), getOrgId(), this, context.getSecSignIdManager()).start();
	}

}
