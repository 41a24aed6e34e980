/*
 * Admin page that renders the identity broker onboarding template, filling its redirect and REST
 * check placeholders before the inherited placeholder handling runs.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class IdentityBrokerOnboardingPage extends AdminPage
{

	public IdentityBrokerOnboardingPage(SecSignWebRequest request, Connection connection)
	{
		super(request, "identityBroker_onboarding.html", connection);
	}

	@Override
	protected void fillPlaceholders(StringBuilder buffer)
	{
		// For a null buffer, the inherited filling is skipped as well.
		if(buffer == null)
		{
			return;
		}
		Map<String, String> keyValueMap = new HashMap<String, String>();
		keyValueMap.put("%redirect%", "OpenIDIdentityBrokerOnBoardingDone");
		keyValueMap.put("%restcheckurl%", "IdentityBrokerOnBoarding");
		StringUtil.replaceKeysWithFlag(buffer, keyValueMap, false);
		// Runs after the two local keys, so those are already replaced when the inherited handling
		// sees the buffer.
		super.fillPlaceholders(buffer);
	}
}
