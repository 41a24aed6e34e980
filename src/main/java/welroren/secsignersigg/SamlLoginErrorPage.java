/*
 * SAML error page. It puts the app state, a fixed REST check path and a redirect value into the
 * template before SamlPageBase fills its own keys.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class SamlLoginErrorPage extends SamlPageBase
{
	// -------------------------------------------------------------------------
	// class fields.
	private String appState;
	
	// -------------------------------------------------------------------------
	// implemented methods.
	
	@Override
	protected void fillPlaceholders(StringBuilder buf)
	{
		// These keys are replaced before the base class runs, so they take effect ahead of its
		// placeholders.
		final Map<String,String> params = new HashMap<String,String>();
		params.put("%appstate%", appState);
		params.put("%restcheckurl%", "/rest/v1/SAMLAuthSession");
		params.put("%redirect%", "SAML_Login_Error_e5dg4iu");
		StringUtil.replaceKeysWithFlag(buf, params, false);
		
		super.fillPlaceholders(buf);
	}
}
