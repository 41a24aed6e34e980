/*
 * Backs the SAML main menu page. GET without a path returns the page data: service providers,
 * response attributes and the setup registry. GET with a path returns ids of the active LDAP
 * directories or of those linked to one service provider. POST links a list of LDAP directories to
 * one or more service providers. createHtml builds the page from the result map that the plain GET
 * filled, so it relies on that GET having run first.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * REST handler, which handles the request sent from the "SAML main menu" page.
 */
public class SamlMainMenuHandler extends SamlServiceProviderResourceBase {
	
	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPost;
	}

	@Override
	protected void doGet(final RequestContext aRequestContext, final Connection aDBConnection)
			throws SQLException, SecSignerException, SecResultException {
		if (isUsingRestDefaults()) {
			// Path parameters are matched case-insensitively. Names other than the two shown are
			// rejected.
			if ( getPathParam(0).equalsIgnoreCase("activeldaps") ) {
				result.put("activeLdaps", getActiveLdaps(aRequestContext, aDBConnection));
			} else if ( getPathParam(0).equalsIgnoreCase("ldapsforsp") ) {
				if (!hasParameter("samlSpId")) throw unparsableParameter("No SAML SP Id specified.");
				// A missing samlSpId is rejected before parsing. A non-numeric value fails in
				// Long.valueOf.
				final Long samlSpId = Long.valueOf(getFirstParamValue(new String[]{"samlSpId"}));
				result.put("ldapsForSp", getLdapsForSp(samlSpId, aRequestContext, aDBConnection));
			} else {
				throw unknownParameter();
			}
		} else {
			// The page data needs the SAML setup permission.
			if ( ! permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SAMLSetup.getSupportedSAMLSetups", aRequestContext, aDBConnection )) {
				final String sMessage = "User '" + permissionChecker.getUserName() + "' is not allowed to create a SAML Service Provider!";
				throw new SecResultException( sMessage, 403 );
			}
			result.put("saml-SPs", this.getServiceProviders(aRequestContext, aDBConnection));
			result.put("saml-RespAttr", this.getResponseAttributes(aRequestContext, aDBConnection));
			result.put("saml-Setups", SamlSetupRegistry.getSetupsMap());
			result.put("site", "SAML main menu");
		}
	}

	@Override
	protected void doPost(final RequestContext aRequestContext, final Connection aDBConnection)
			throws SQLException, SecSignerException, SecResultException {
		if (isUsingRestDefaults()) {
			if (getPathParam(0).equalsIgnoreCase("setLdaps")) {
				final List<Long> samlSpIds = getParamLongs("samlSpIds");
				final List<String> ldaps   = getParamStrings("ldaps");
				final List<Long> ldapIds   = new ArrayList<>();
				// An empty string is kept as a null entry so positions are preserved, e.g.
				// ["4","","7"] becomes [4, null, 7].
				for (String ldap : ldaps) {
					if ("".equals(ldap))
						ldapIds.add(null);
					else ldapIds.add(Long.valueOf(ldap));
				}

				final SamlLdapDirDao samlLdapDirDao = new SamlLdapDirDao(aRequestContext, getIdentityProvider());
				final Long[] extLdapLabelId         = ldapIds.toArray(new Long[0]);
				// The same id array is applied to every given service provider. A failure stops
				// the loop, and providers handled before it keep their new links.
				for (Long samlSpId : samlSpIds) {
					try {
						samlLdapDirDao.setLoginLdapDirs(samlSpId, aDBConnection, extLdapLabelId);
					} catch (BoException boException) {
						final String message = "Failed to assign the selected LDAP to the selected SAML SP!";
						Logger.logExceptionWithMessage(boException, message);
						throw new SecResultException(message, boException);
					}
				}
			} else {
				throw unknownParameter();
			}
		} else {
			throw wrongParameterCount();
		}
	}

	@Override
	protected void doDelete(RequestContext aRequestContext, Connection aDBConnection) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml() {
		final Map<String, String> phs = new HashMap<>();
		StringBuilder buf = getPatternText( "secsignid-saml-mainmenu.html" );
		
		/* SAML main menu list */
		@SuppressWarnings("unchecked")
		final Map<String, Object> serviceProviders = (Map<String, Object>) result.get("saml-SPs");
		phs.put("%SP-LIST%", renderMapListView( serviceProviders, "saml_servprov", false).toString());
		// The count placeholder is "0" when the GET supplied no service provider map.
		if(serviceProviders == null) {
			phs.put("%meta-sp-list%", "0");				
		} else {
			phs.put("%meta-sp-list%", String.valueOf(serviceProviders.size()));
		}
		
		/* SAML response attributes list */
		@SuppressWarnings("unchecked")
		final Map<String, Object> samlResponseAttributes = (Map<String, Object>) result.get("saml-RespAttr");		
		phs.put("%SAML-RESP-ATTR-LIST%", renderMapListView (samlResponseAttributes, "saml_resp_attr", true ).toString());
		phs.put("%SAML-RESP-ATTR-CREATE%", getPatternText( "pattern/pattern_saml_servprov_dialog_create_samlrespattr.html" ).toString());

		/* SAML setup list */		
		@SuppressWarnings("unchecked")
		final Map<String, Object> samlSetups = (Map<String, Object>) result.get( "saml-Setups" );
		phs.put( "%SETUP-BUTTONS%", buildSetupList(samlSetups).toString());
		
		/* Create external ldap create function */
		final StringBuilder extLdapCreateFunc = getPatternText( "pattern/pattern_extldapdir_dialog_create_update.html" );
		final String extLdapItemUrl = "%itemresturl%";
		
		/* Build create ext LDAP dialogue */
		final int urlAdd = extLdapCreateFunc.indexOf( extLdapItemUrl );
		final String urlNew = "/rest/v1/LDAPDirectory";
		extLdapCreateFunc.replace(urlAdd, urlAdd + extLdapItemUrl.length(), urlNew);
		phs.put("%LDAP-CREATE%", extLdapCreateFunc.toString());
		phs.put("%CERT_EXPIRE_OFFSET%", "4");
		StringUtil.replaceKeysWithFlag(buf, phs, false );
		
		return buf;
	}
	
	/**
	 * Build the setup list.
	 * @param aSetups
	 * @return buf, the setup list
	 */
	private final StringBuilder buildSetupList(final Map<String, Object> aSetups) {
		final StringBuilder buf = getPatternText( "pattern/pattern_saml_setup_list.html" );
		final StringBuilder head = getPatternText( "pattern/pattern_saml_setup_listhead.html" );
		buf.append(head);
		StringBuilder portletSquare = getPatternText( "pattern/pattern_saml_setup_square.html" );
		// Each setup's value map is filled into a fresh copy of the square template.
		// replaceKeysEscaped changes its builder in place, and the template is reused for every
		// setup.
		for (@SuppressWarnings("rawtypes") Iterator it = aSetups.values().iterator(); it.hasNext(); ) {
			@SuppressWarnings("unchecked")
			final Map<String, Object> valMap = (Map<String, Object>) it.next();
			final Map<String, String> vals = toPlaceholderMap(valMap);
			StringBuilder square = new StringBuilder( portletSquare );
			StringUtil.replaceKeysEscaped(square, vals);
			buf.append(square);
		}
		StringBuilder tail = getPatternText( "pattern/pattern_saml_setup_listend.html" );
		final Map<String, String> tails = new HashMap<>();
		tails.put("%CERT_EXPIRE_OFFSET%", "4");
		// If building either URL throws ParseException, the error is only logged and that entry
		// and any after it are not added to tails.
		try {
			final String samlUrl = SamlServerSession.buildLoginUrl(getOrgId());
			tails.put("%SAML_URL%", samlUrl);
			final String baseUrl = OrgConfigDao.getBaseUrl(getOrgConfig());
			tails.put("%BASE_URL%", baseUrl);
		} catch (ParseException e) {
			Logger.logException(e);
		}
		// The tail is appended first, so the following replacement reaches its placeholders.
		buf.append(tail);
		StringUtil.replaceKeysWithFlag(buf, tails, false);
		return replaceMessages(buf);
	}
	
	/**
	 * Get all the external LDAP directories which are assigned to the given SAML SP.
	 * @param aSamlServiceProviderId the SAML SP Id
	 * @param aRequestContext
	 * @param aDBConnection
	 * @return List all LDAPs assigned to the SAML SP.
	 * @throws SecSignerException 
	 */
	private final Long[] getLdapsForSp(final Long aSamlServiceProviderId, final RequestContext aRequestContext,
			final Connection aDBConnection) throws SecSignerException {
		final SamlLdapDirDao samlSpLdapDirDao = new SamlLdapDirDao(aRequestContext, getIdentityProvider());
		return samlSpLdapDirDao.getLdapDirIds(aSamlServiceProviderId, aDBConnection);
	}
	
	/**
	 * Get the ids of the active external LDAP directories.
	 * @param aRequestContext
	 * @param aDBConnection
	 * @return ids of the active LDAPs.
	 * @throws SecSignerException 
	 */
	private final Long[] getActiveLdaps(final RequestContext aRequestContext, final Connection aDBConnection)
			throws SQLException, SecSignerException {
		// A set is used so several connectors sharing one directory id report it only once.
		final Set<Long> activeLdaps = new HashSet<>();		
		final ExtLdapDirService extLdapDirService = new ExtLdapDirService(aRequestContext, getIdentityProvider());
		final List<LdapConnector> extLdapConnectors = extLdapDirService.getConnectorsForUseCase(
				9, this.getOrgId(), aDBConnection);
		// A null connector list yields an empty array rather than null.
		if (extLdapConnectors == null) return new Long[0];
		for (LdapConnector connector : extLdapConnectors) {
			activeLdaps.add(connector.getExtLdapDirId());
		}
		return activeLdaps.toArray(new Long[0]);
	}	
}
