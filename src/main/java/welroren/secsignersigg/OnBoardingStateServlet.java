/*
 * Guards the inherited onboarding status lookup with permission checks, then builds the status for
 * the given onboarding token.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Überschreibt getOnboardingState() und prüft die Berechtigungen für das Abrufen des Status
 *
 */

public class OnBoardingStateServlet extends OnboardingStatusRequest {

	@Override
	protected Map<String, Object> getOnboardingState(String onBoardingToken, RequestContext ctx, Connection connection) throws SecResultException {
		// Both the getOnBoardingState and getOnBoardingQrCode permissions are required, checked in
		// that order. Lacking either one gives 403 before any status is built.
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v2.OnBoarding.getOnBoardingState", ctx, connection)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get state of onboarding process of a secsign id.", HttpServletResponse.SC_FORBIDDEN);
		}
		
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v2.OnBoarding.getOnBoardingQrCode", ctx, connection)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get state of onboarding process of a secsign id.", HttpServletResponse.SC_FORBIDDEN);
		}
		
		return buildOnboardingStatus(onBoardingToken, true, ctx, connection);
	}
}
