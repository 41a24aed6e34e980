/*
 * REST handler for form fields of the session's organisation. GET with a path id returns one
 * field; GET without lists the org's fields, optionally filtered by the showsuggestion flag; POST
 * without a path id creates a field from the request parameters. Each operation checks a named
 * permission first, and FieldDao converts fields to and from maps. DELETE is refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.forms.bo.Field;

public class FieldPage extends AbstractRestHandler {

	@Override
	protected void doGet(RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException {
		if (isUsingRestDefaults()) {
			result = getFieldDetails(getPathId(0), context, conn);
		}
		else {
			Boolean showSuggestion = null;
			// Without the parameter the filter stays null and fields are listed whatever their
			// suggestion flag; any value other than "true", ignoring case, parses as false.
			if (hasParameter("showsuggestion")) {
				showSuggestion = Boolean.valueOf(getFirstParamValue("showsuggestion"));
			}
			result = getFieldList(showSuggestion, context, conn);
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException {
		if (isUsingRestDefaults()) {
			// Creation takes no path id; posting to an existing field's path is refused.
			throw wrongParameterCount();
		}

		result = createField(context, conn);
	}

	@Override
	protected void doDelete(RequestContext context, Connection conn) throws RestException {
		throw methodNotAllowed();
	}

	private final Map<String, Object> getFieldDetails(Long id, RequestContext context, Connection conn) throws SecResultException, SQLException, SecSignerException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Field.getFieldDetails", context, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of a field.", 403);
		}

		FieldDao fieldService = new FieldDao(context, getIdentityProvider());
		Field field = fieldService.findById(id, conn);

		// The org check uses the stored field's org id; a field of another org is refused with
		// 403.
		if (!field.getOrgId().equals(getSessionOrgId())) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of a field of another org.", 403);
		}

		return fieldService.toMap(field, this, conn);
	}

	/**
	 * Create a field from the request parameters.
	 */
	private final Map<String, Object> createField(RequestContext context, Connection conn) throws SecResultException, SecSignerException, SQLException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Field.createField", context, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to create an field.", 403);
		}

		try {
			FieldDao fieldService = new FieldDao(context, getIdentityProvider());
			// The session org id is handed to fromMap, so the new field belongs to the caller's
			// org.
			Field field = fieldService.fromMap(getParams(), getSessionOrgId(), conn);
			fieldService.save(field, conn);
			return toMap(field);
		} catch (BoException e) {
			Logger.logException(e);
			throw new RestException("Field could not be created: " + e.getMessage(), 500, e);
		}
	}

	private final Map<String, Object> getFieldList(Boolean showSuggestion, RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Field.getFieldList", context, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get a list of fields.", 403);
		}

		Map<String,Object> fields = new HashMap<>();
		FieldDao fieldService = new FieldDao(context, getIdentityProvider());

		// Query by example: the org is always set and showSuggestion only when it was given.
		Field query = new Field();
		query.setOrgId(getSessionOrgId());
		if (showSuggestion != null) {
			query.setShowSuggestion(showSuggestion);
		}

		for (Field field : fieldService.findByExample(query, conn)) {
			Map<String, Object> fieldMap = fieldService.toMap(field, this, conn);
			// Fields are keyed by their id as a string.
			fields.put(String.valueOf(field.getId()), fieldMap);
		}

		return fields;
	}

	@Override
	public StringBuilder createHtml() {
		return null;
	}

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}
}
