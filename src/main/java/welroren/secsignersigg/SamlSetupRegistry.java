package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Lists the supported SAML setup templates and renders them with their URL placeholders for the frontend.
 * Also loads the metadata XML of a service provider from a given URL.
 * POST and DELETE are not allowed.
 */
public class SamlSetupRegistry extends AbstractRestHandler {

	private static Map<Integer, SamlAppTemplate> supportedSetups;

	static {
    	// Entering and saving the strings in the linked hash map.
    	final Map<Integer, SamlAppTemplate> m = new LinkedHashMap<>();
    	m.put(1, new SamlAppTemplate(1, "Atlassian Cloud", "pattern/pattern_saml_setup_atlassian_cloud.html", "email", new int[] { 2, 4, 5 }, "60000010"));
    	m.put(2, new SamlAppTemplate(2, "Atlassian Onpremise", "pattern/pattern_saml_setup_atlassian_onpremise.html", "secSignID", new int[] { 1, 4, 5 }, "60000030"));
		m.put(3, new SamlAppTemplate(3, "Azure Office365", "pattern/pattern_saml_setup_office365_azure_part1.html", "secSignID", new int[] { 1 }, "60000108"));
		m.put(4, new SamlAppTemplate(4, "Azure Office365 Part2", "pattern/pattern_saml_setup_office365_azure_part2.html", null, new int[] { }, "60000109"));
		m.put(5, new SamlAppTemplate(5, "Other SAML Service Provider", "pattern/pattern_saml_setup_third_party.html", null, new int[] { }, "60000045"));
		supportedSetups = Collections.unmodifiableMap(m);
    }


	/**
	 * Checks the permission and loads either the metadata XML, a single saml template or all saml templates.
	 */
	@Override
	protected void doGet(RequestContext serviceContext, Connection connection) throws ServiceException, RestException {
		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SAMLSetup.getSupportedSAMLSetups", serviceContext, connection) == false) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to create a SAML Service Provider!", 403);
		}


		if (isUsingRestDefaults()) {
			// loadmetadataxml loads the metadata XML from the given metadata URL

			if(getPathParam(0).equalsIgnoreCase("loadmetadataxml")){
				final String metadataUrl = getFirstParamValue(new String[] { "metadataUrl" });
				if(metadataUrl != null){
					UrlConnectionHttpConnection req = null;
					final Map<String, String> headers = new HashMap<>();
					headers.put("Accept", "text/xml");
					try {
						// Addresses of this server and link-local addresses are not fetched.
						final InetAddress address = InetAddress.getByName(new URL(metadataUrl).getHost());
						if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()) {
							throw new RestException("Metadata XML is not loaded from the local address: " + metadataUrl, 400);
						}
						final byte[] msgBytes = null;
						req = new UrlConnectionHttpConnection(metadataUrl, 60, headers, msgBytes, "text/xml", null);
						final byte[] respBytes = req.getResponse(false).getContent();
						final String metadataXmlText = new String(respBytes);
						result.put("xml", metadataXmlText);
					} catch (IOException | SecSignerException e) {
						Logger.logExceptionWithMessage(e, "Failed to load metadata XML from: " + metadataUrl);
						throw new RestException("Failed to load metadata XML from: " + metadataUrl, 500);
					}
				}
			}else{
				result = getSetup(getPathParamInt(0)).toMap();
			}
		} else {
			result = getSetupsMap();
		}
	}


	// Returns the saml application template with the given ID
	private static SamlAppTemplate getSetup(Integer id){
		return getSetups().get(id);
	}

	// Returns all saml application templates as maps keyed by their display name
	protected static Map<String, Object> getSetupsMap() {
		Map<String, Object> map = new HashMap<String, Object>();

		for(SamlAppTemplate appTemplate : getSetups().values()){
			map.put(appTemplate.getDisplayName(), appTemplate.toMap());
		}

		return map;
	}


	@Override
    protected void doPost(RequestContext serviceContext, Connection connection) throws RestException {
        throw methodNotAllowed();
    }


	@Override
    protected void doDelete(RequestContext serviceContext, Connection connection) throws RestException {
        throw methodNotAllowed();
    }


	@Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }


	private static Map<Integer, SamlAppTemplate> getSetups(){
		return supportedSetups;
	}


	@Override
    public StringBuilder createHtml() {
		final StringBuilder sb = getPatternText("pattern/pattern_saml_setup_list.html");
		sb.append(getPatternText("pattern/pattern_saml_setup_listhead.html"));
		final StringBuilder square = getPatternText("pattern/pattern_saml_setup_square.html");

		for(final SamlAppTemplate appTemplate : getSetups().values()){
			final Map<String, Object> placeholder = createItemReplacements(appTemplate.toMap());
			final StringBuilder item = getPatternText(appTemplate.getPath());
			StringUtil.replaceKeysEscaped(item, placeholder);

			sb.append(item);
			final StringBuilder squareCpy = new StringBuilder(square);
			StringUtil.replaceKeysEscaped(squareCpy, placeholder);

			sb.append(squareCpy);
		}

		// Create placeholders for template parsing of the last string
		final Map<String, String> placeholder = new HashMap<String, String>();

		placeholder.put("%CERT_EXPIRE_OFFSET%", "4");
		try {
			placeholder.put("%SAML_URL%", SamlServerSession.buildLoginUrl(getSessionOrgId()));
	        placeholder.put("%BASE_URL%", OrgConfigDao.getBaseUrl(getOrgIdOrDefault()));
		} catch (ParseException e) {
			Logger.logException(e);
		}

        sb.append(getPatternText("pattern/pattern_saml_setup_listend.html"));
        StringUtil.replaceKeysWithFlag(sb, placeholder, false);
		return replaceMessages(sb);
	}
}
