/*
 * SAML page that hands the user's credentials back to the service provider: the provider's name,
 * the SAML response, the response URL and the relay state go into the template.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class SamlCredentialsPage extends SamlBasePage
{
	// -------------------------------------------------------------------------
	// class fields.
	
	private SamlAuthRequest authRequest;
	
	// -------------------------------------------------------------------------
	// implemented methods.
	
	@Override
	protected void fillPlaceholders(StringBuilder buf)
	{
		// The base placeholders are filled before this page's own keys.
		super.fillPlaceholders(buf);
		
		// authRequest and its redirect must both be set, or filling the page throws a
		// NullPointerException.
		final SamlAuthRequest.SamlRedirect redirect = authRequest.getRedirect();
		final Map<String, String> params = new HashMap<String, String>();
		params.put("%appstate%", "pageUserCredentials");
		params.put("%redirect%", "SAML_Login_Error_ulululu");
		params.put("%spName%", authRequest.getServiceProvider().getName());
		params.put("%samlResp%", redirect.getSamlResponse());
		params.put("%responseUrl%", redirect.getResponseUrl());
		params.put("%relayState%", redirect.getRelayState());
		StringUtil.replaceKeysWithFlag(buf, params, false);
	}
}
