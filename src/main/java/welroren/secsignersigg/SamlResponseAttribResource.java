/*
 * Creates, reads, updates and deletes SAML response attributes for the organization of the current
 * session, and renders their dialogs. Each HTTP method branches on isUsingRestDefaults(). When it
 * holds, the request acts on the id or ids in the first path parameter (details, update, delete).
 * When it doesn't, the request lists through the inherited getServiceProviders or creates a new
 * attribute. Every operation checks its own named permission first, and the ones that load a
 * stored attribute compare its org id with the session's. buildSamlResponseAttrib turns the
 * request parameters into the object used by both create and update. createHtml renders the
 * dialogs from the result those calls leave behind.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;

/**
 * Manages the SAML response attributes of an organization.
 */
public class SamlResponseAttribResource extends SamlServiceProviderResourceBase {

	@Override
	protected void doGet(final RequestContext serviceContext, final Connection connection) throws SQLException, SecSignerException, RestException {
		if (isUsingRestDefaults()) {
			// With a path parameter, GET returns one attribute; otherwise it returns the inherited
			// service provider listing.
			result = getSamlResponseAttributeDetails(getPathParamLong(0), serviceContext, connection);
		} else {
			result = getServiceProviders(serviceContext, connection);
		}
	}

	@Override
	protected void doPost(final RequestContext serviceContext, final Connection connection) throws SQLException, SecSignerException, RestException {
		if (isUsingRestDefaults()) {
			// An update leaves result untouched, so the response carries no attribute data.
			updateSamlResponseAttribute(getPathParamLong(0), serviceContext, connection);
		} else {
			result = createSamlResponseAttribute(serviceContext, connection);
		}
	}

	@Override
	protected void doDelete(final RequestContext serviceContext, final Connection connection) throws SQLException, SecSignerException, RestException {
		if (isUsingRestDefaults()) {
			// A null id array deletes nothing; otherwise the ids are deleted in order, and the
			// first one that throws ends the loop after the earlier ids have already been
			// processed.
			final Long[] ids = getPathParamLongs(0);
			if (ids != null) {
				for (final Long id : ids) {
					deleteSamlResponseAttribute(id, serviceContext, connection);
				}
			}
		} else {
			// DELETE without a path parameter is rejected.
			throw wrongParameterCount();
		}
	}



	private final void updateSamlResponseAttribute(final Long servicePrvId, final RequestContext serviceContext, final Connection connection) throws RestException, SecSignerException, SQLException {

		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute", serviceContext,
				connection) == false) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update a saml response attribute.", 403);
		}


		// Built with forUpdate true, so srcattrname or fixedattrname left out of the request are
		// marked to be written as null.
		SamlRespAttrib currentSamlRespAttrib = buildSamlResponseAttrib(true);

		// The selector carries only the id; update takes the new values first and the selector
		// second.
		final SamlRespAttrib samlRespAttrToUpdate = new SamlRespAttrib();
		samlRespAttrToUpdate.setId(servicePrvId);

		SamlRespAttribDao samlRespAttribDao = new SamlRespAttribDao(serviceContext, this.getIdentityProvider());

		try {
			final SamlRespAttrib existingSamlRespAttrib = samlRespAttribDao.getById(servicePrvId, connection);
			// Refuses with 403 when the stored attribute belongs to an org other than the
			// session's.
			if (existingSamlRespAttrib != null && !existingSamlRespAttrib.getOrgId().equals(getSessionOrgId())) {
				throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update a saml response attribute of another org.", 403);
			}
			samlRespAttribDao.update(currentSamlRespAttrib, samlRespAttrToUpdate, connection) ;
		} catch (BoException dbException) {
			// Database errors turn into 500 with the original exception kept as cause.
			throw new RestException("SAML response attribute could not be updated: " + dbException.getMessage(), 500, dbException);
		}

		return;
	}

    
	private final void deleteSamlResponseAttribute(final Long samlRespAttribId, final RequestContext serviceContext, final Connection connection) throws SecSignerException, SQLException, RestException {
		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute", serviceContext,
				connection) == false) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to delete a saml response attribute.", 403);
		}

		Logger.logInfo("Deleting saml response attrbute with ID '" + samlRespAttribId + "'.");

		try {

			// The usage check works by example: a link object carrying only the attribute id is
			// counted, so every service provider link to this attribute is included.
			SamlAttrServiceProviderDao samlAttrServiceProviderDao = new SamlAttrServiceProviderDao(serviceContext, this.getIdentityProvider());
			SamlAttrSrvProv samlAttrServiceProvider = new SamlAttrSrvProv();
	        samlAttrServiceProvider.setSamlRespAttribId(samlRespAttribId);

	        long isAttributeInUse = samlAttrServiceProviderDao.countBo(samlAttrServiceProvider, connection);

	        // Any count above zero means the attribute is still in use and the request is refused
	        // with 403 before the attribute is loaded.
	        if (isAttributeInUse > 0) {
	        	throw new RestException("The saml response attribute is in use. Therefore it cannot be deleted", 403);
	        }

			SamlRespAttribDao samlRespAttribDao = new SamlRespAttribDao(serviceContext, this.getIdentityProvider());
			SamlRespAttrib samlRespAttrib = samlRespAttribDao.getById(samlRespAttribId, connection);
			// Refuses with 403 when the stored attribute belongs to another org.
			if (samlRespAttrib != null && !samlRespAttrib.getOrgId().equals(getSessionOrgId())) {
				throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to delete a saml response attribute of another org.", 403);
			}

			// The object passed to deleteByBo is the one just loaded by id.
			samlRespAttribDao.deleteByBo(samlRespAttrib, connection);
		}
		catch (BoException dbException) {
			Logger.logException(dbException);
			// Database failures are logged and answered with 500.
			throw new RestException("Saml response attribute cannot be deleted: " + dbException.getMessage(), 500, dbException);
		}
	}


	private final Map<String, Object> getSamlResponseAttributeDetails(final Long servicePrvId, final RequestContext serviceContext, final Connection connection) throws RestException, SQLException, ServiceException {
		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails", serviceContext,
				connection) == false) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of a saml response attribute.", 403);
		}

		final SamlRespAttribDao samlRespAttribDao = new SamlRespAttribDao(serviceContext, this.getIdentityProvider());
		// Loads by id, then the org check below compares the stored org id with the session's.
		SamlRespAttrib samlRespAttribute = samlRespAttribDao.getById(servicePrvId, connection);

		if (!samlRespAttribute.getOrgId().equals(getSessionOrgId())) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get the details of saml response attribute of another org.", 403);
		}

		// The attribute is described together with the person data types of the session's org.
		final Map<String, Object> result = describeAttribute(samlRespAttribute, getPersonDataTypes(getSessionOrgId(), connection));

		// The key is present in the response but always holds null.
		result.put("attrfrmttypename", null);
		return result;
	}


	private final Map<String, Object> createSamlResponseAttribute(final RequestContext serviceContext, final Connection connection)
	        throws RestException, SecSignerException, SQLException {

		// The create permission is checked before any request parameter is read.
		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute", serviceContext, connection) == false) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to create a saml response attribute.", 403);
		}

		// The same builder as for update is used, so the session org id is set on the new
		// attribute.
		SamlRespAttrib currentSamlRespAttrib = buildSamlResponseAttrib(true);

		SamlRespAttribDao samlRespAttribDao = new SamlRespAttribDao(serviceContext, this.getIdentityProvider());

		try {
			samlRespAttribDao.insert(currentSamlRespAttrib, connection);
		}
		catch(BoException dbException) {
			Logger.logException(dbException);
			throw new RestException("SAML response attribute could not be created: " + dbException.getMessage(), 500, dbException);
		}

		// The response describes the object as it was handed to insert, together with the session
		// org's person data types.
		return describeAttribute(currentSamlRespAttrib, getPersonDataTypes(getSessionOrgId(), connection));
	}


	private final SamlRespAttrib buildSamlResponseAttrib(final boolean forUpdate) throws RestException {

		// A missing or empty name ends the request with 400 before any other parameter is read.
		final String name = getFirstParamValue(new String[] { "name" });

		if (StringUtil.isNullOrEmpty(name)) {
			throw new RestException("No name for saml response attribute given", 400);
		}

		// Stays null when "multivalue" is absent or empty; Boolean.valueOf yields true only for
		// "true" in any letter case, so "yes" or "1" yields false.
		Boolean multiValue = null;
		try {
			final String multiValueStr = getFirstParamValue(new String[] { "multivalue" });
			if (!StringUtil.isNullOrEmpty(multiValueStr)) {
				multiValue = Boolean.valueOf(multiValueStr);
			}
		} catch(Exception e) {
			Logger.logException(e);
			throw new RestException("Cannot parse extldapdir and attrfrmttype values: " + e.getMessage(), 400, e);
		}

		final String srcAttrName = getFirstParamValue(new String[] { "srcattrname" });
		final String fixedAttrName = getFirstParamValue(new String[] { "fixedattrname" });

		final SamlRespAttrib samlRespAttr = new SamlRespAttrib();
		// The org always comes from the session, never from the request.
		samlRespAttr.setOrgId(getSessionOrgId());
		samlRespAttr.setName(name);
		samlRespAttr.setSourceAttrName(srcAttrName);
		samlRespAttr.setFixedAttrValue(fixedAttrName);
		samlRespAttr.setMultiValue(multiValue);

		// Only parameters that are absent (null) are listed; an empty string is not null and is
		// stored as given. For example, a request with only fixedattrname gives the list
		// ["SourceAttrName"].
		if (forUpdate) {
			final List<String> missingAttribs = new ArrayList<>();
			if (srcAttrName == null) missingAttribs.add("SourceAttrName");
			if (fixedAttrName == null) missingAttribs.add("FixedAttrValue");

			if (!missingAttribs.isEmpty()) {
				samlRespAttr.setUpdateNullAttributes(missingAttribs.toArray(new String[0]));
			}
		}

		return samlRespAttr;
	}


	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}


	@Override
	public StringBuilder createHtml() {


		// With a path parameter the details dialog is shown, otherwise the create dialog with the
		// list.
		if (isUsingRestDefaults()) {
			return detailsDialog();

		} else {
			return createDialog();
		}
	}


	// Renders the create dialog
	private final StringBuilder createDialog() {
		// The create dialog pattern is followed by a list view of result under the key
		// "saml_resp_attr", and the multivalue placeholder defaults to "false".
		StringBuilder dialog = getPatternText("pattern/pattern_saml_servprov_dialog_create_samlrespattr.html");
		dialog.append(renderMapListView(result, "saml_resp_attr", true));

		final Map<String, Object> params = new HashMap<>();
		params.put("%multivalue%", "false");
		StringUtil.replaceKeysEscaped(dialog, params);

		return dialog;
	}


	// Renders the details dialog
	private final StringBuilder detailsDialog() {
		// The details view reuses the create pattern and appends the details pattern, then fills
		// both from result.
		StringBuilder dialog = getPatternText("pattern/pattern_saml_servprov_dialog_create_samlrespattr.html");
		dialog.append(getPatternText("pattern/pattern_saml_resp_attr_details.html"));

		final Map<String, Object> params = createItemReplacements(result);
		// The cast expects result to hold a Boolean or nothing under "multivalue".
		final Boolean multiValue = (Boolean) result.get("multivalue");

		// The checkbox is checked only for Boolean.TRUE; null and false both leave it unchecked.
		if(Boolean.TRUE.equals(multiValue)) {
			params.put("%multivalueactive%", "checked");
		} else {
			params.put("%multivalueactive%", "");
		}

		StringUtil.replaceKeysEscaped(dialog, params);
		return dialog;
	}
}
