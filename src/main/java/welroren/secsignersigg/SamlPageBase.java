/*
 * Base of the SAML pages: after the base placeholders, it writes the received SAML request and
 * relay state, the allowed and current auth methods and the organization id into the template.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class SamlPageBase extends SamlBasePage
{
	// -------------------------------------------------------------------------
	// class fields.
	private String samlRequest;
	private String relayState;
	private int authMethods[];
	private Integer currentAuthMethod;
	private Long orgId;
	
	// -------------------------------------------------------------------------
	// implemented methods.
	
	@Override
	protected void fillPlaceholders(StringBuilder buf)
	{
		super.fillPlaceholders(buf);
		
		final Map<String, String> params = new HashMap<String, String>();
		params.put("%samlRequestRcvd%", samlRequest);
		params.put("%relayStateRcvd%", relayState);
		// Arrays.toString gives text such as "[1, 2]", or "null" when no array is set.
		params.put("%availableAuthMethods%", Arrays.toString(authMethods));
		// An unset current method is written as the text "null".
		params.put("%currentAuthMethod%", String.valueOf(currentAuthMethod));
		params.put("%org-key%", "org");
		// A missing organization id is written as an empty string.
		params.put("%org%", orgId == null ? "" : orgId.toString());
		
		StringUtil.replaceKeysWithFlag(buf, params, false);
	}
}
