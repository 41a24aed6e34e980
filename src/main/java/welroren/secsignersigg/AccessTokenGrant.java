/*
 * Builds an access-token grant from a parsed XML response. The constructor requires an accessToken
 * child and throws ParseException (offset 0) when it is missing or cannot be read. It also reads
 * an optional authenticationData child, leaving that field null when absent. The getters only
 * return the stored strings.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class AccessTokenGrant {
	private String accessToken;
	private String authenticationData;
	
	public AccessTokenGrant(XmlElement response) throws ParseException {
		XmlElement e;
		try {
			e = response.getChild("accessToken");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the accessToken node in sign-me's accessTokenGrant " +
					"'" + response + "': " + ex, 0);
		}
		if (null == e) {
			throw new ParseException("accessToken node not found in the sign-me's accessTokenGrant '" + response + "'.", 0);
		}

		accessToken = e.getTextValue();
		
		try {
			e = response.getChild("authenticationData");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the authenticationData node in sign-me's accessTokenGrant " +
					"'" + response + "': " + ex, 0);
		}
		if (null != e) {
			authenticationData = e.getTextValue();
		}
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	public String getAuthenticationData() {
		return authenticationData;
	}
}
