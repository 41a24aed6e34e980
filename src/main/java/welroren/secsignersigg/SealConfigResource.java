/*
 * Lists, shows, creates, updates and deletes seal configurations of the session's organization
 * through REST, and renders their dialogs. GET and POST branch on isUsingRestDefaults(): with an
 * id in the first path parameter they show or update one configuration, and without it they list
 * all configurations or create a new one. DELETE needs path ids. Each operation checks a named
 * permission first. Update and delete select by id together with the session org id and require
 * exactly one affected row. Details loads by id and answers 404 when the org differs.
 * buildSealConfig turns request parameters, including the signer id resolved by parseSealSigner,
 * into the SealConfig used for insert and update.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.workflow.bo.SealConfig;

/**
 * Management of seal configurations for organizations.
 *
 */
public class SealConfigResource extends AbstractRestHandler {

	@Override
	protected void doGet(final RequestContext serviceContext, final Connection connection) throws SQLException, ServiceException, RestException, ConfigException, SecSignerException, SecResultException {
		if (isUsingRestDefaults()) {
			// With an id GET returns one configuration; without one it returns every configuration
			// of the session's org.
			result = getSealConfigDetails(getPathParamLong(0), serviceContext, connection);
		} else {
			result = getSealConfigList(serviceContext, connection);
		}
	}


	@Override
	protected void doPost(final RequestContext serviceContext, final Connection connection) throws SQLException, ServiceException, RestException, ConfigException, SecSignerException, SecResultException {
		if (isUsingRestDefaults()) {
			// An update answers with the freshly reloaded details, a create with the new
			// configuration's map.
			result = updateSealConfig(getPathParamLong(0), serviceContext, connection);
		} else {
			result = createSealConfig(serviceContext, connection);
		}
	}


	@Override
	protected void doDelete(final RequestContext serviceContext, final Connection connection) throws RestException {
		if (isUsingRestDefaults()) {
			// Deletion needs ids in the path; without them the request is rejected.
			deleteSealConfigs(getPathParamLongs(0), serviceContext, connection);
		} else {
			throw wrongParameterCount();
		}
	}


	// Updates the given seal configuration.
	private final Map<String, Object> updateSealConfig(final Long sealConfigId, final RequestContext serviceContext, final Connection connection) throws RestException, ServiceException, SQLException, ConfigException, SecSignerException, SecResultException {
		// The update permission is checked before any database or parameter access.
		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SealConfig.updateSealConfig", serviceContext, connection) == false) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update a seal config.", 403);
		}

		try {
			final SealConfigDao sealConfigDao = new SealConfigDao(serviceContext, this.getIdentityProvider());

			Logger.logInfo("Updating the seal configuration with ID " + sealConfigId + ".");

			// Collects signer labels whose resolved id is null, so that those columns are cleared
			// by the update.
			final List<String> nullAttributes = new LinkedList<>();
			final SealConfig selector = new SealConfig();
			selector.setId(sealConfigId);
			// The selector matches on id and session org together, so a configuration of another
			// org matches no row.
			selector.setOrgId(getSessionOrgId());
			// Built with includeNullValues true, so the values object carries no org id and the
			// update leaves the stored org unchanged.
			final SealConfig updateSealConfig = buildSealConfig(true, nullAttributes, connection);
			if (!nullAttributes.isEmpty()) {
				updateSealConfig.setUpdateNullAttributes(nullAttributes.toArray(new String[0]));
			}
			final long updatedRowCount = sealConfigDao.updateBo(updateSealConfig, selector, connection);
			// Exactly one row must change; for example an unknown id or one from another org
			// changes 0 rows and ends in 500.
			if (1L != updatedRowCount) {
				throw new RestException("The database update of seal configuration " + sealConfigId + " has changed " + updatedRowCount + " database rows instead of 1.", 500);
			}
		}
		catch (DatabaseException dbException) {
			Logger.logException(dbException);
			throw new RestException("A seal configuration shall be updated but a database error occured: " + dbException.getMessage(), 500);
		}

		// Reloads after the update, so the response shows the stored state, and the details
		// permission is checked as well.
		return getSealConfigDetails(sealConfigId, serviceContext, connection);
	}


	// Creates a new seal configuration.
	private final Map<String, Object> createSealConfig(final RequestContext serviceContext, final Connection connection) throws RestException, SQLException, ServiceException, ConfigException, SecSignerException, SecResultException {
		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SealConfig.createSealConfig", serviceContext, connection) == false) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to create a seal configuration.", 403);
		}

		// Built with includeNullValues false, so the session org id is set; the throwaway list
		// means signer labels without an id are simply not set.
		final SealConfig sealConfig = buildSealConfig(false, new LinkedList<>(), connection);

		Logger.logInfo("Creating the seal config '" + sealConfig.getId() + "'.");

		final SealConfigDao sealConfigDao = new SealConfigDao(serviceContext, getIdentityProvider());
		try {
			sealConfigDao.insert(sealConfig, connection);
		}
		catch (Exception e) {
			Logger.logException(e);
			// Any insert failure, not only database errors, is reported as 400 with the cause's
			// message.
			throw new RestException("seal configuration could not be created: " + e.getMessage(), 400);
		}

		return toMap(sealConfig, serviceContext, connection);
	}


	// Deletes the seal configurations with the given IDs.
	private final void deleteSealConfigs(final Long[] sealConfigIds, final RequestContext serviceContext, final Connection connection) throws RestException {
		// The permission is checked even when no ids are given.
		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SealConfig.deleteSealConfig", serviceContext, connection) == false) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to delete a seal configuration.", 403);
		}

		if (sealConfigIds == null) return;
		final SealConfigDao sealConfigDao = new SealConfigDao(serviceContext, getIdentityProvider());
		for (final Long receivingUserId : sealConfigIds) {
			Logger.logInfo("Deleting seal configuration " + receivingUserId + ".");

			// Delete the seal configuration.
			final SealConfig sealConfig = new SealConfig();
			sealConfig.setId(receivingUserId);
			// Each deletion matches id and session org together, so ids belonging to other orgs
			// remove nothing.
			sealConfig.setOrgId(getSessionOrgId());

			long deletedRows;
			try {
				deletedRows = sealConfigDao.delete(sealConfig, connection);
			}
			catch (Exception e) {
				Logger.logException(e);
				// The first failing id ends the loop; configurations earlier in the array have
				// already been deleted.
				throw new RestException("Seal config " + receivingUserId + " cannot be deleted: " + e.getMessage(), 500, e);
			}

			// Anything other than exactly one removed row, such as 0 for an unknown id, ends in
			// 500.
			if (1L != deletedRows) {
				throw new RestException("The deletion of seal configuration " + receivingUserId + " has removed " + deletedRows + " database rows instead of 1.",
						500);
			}
		}
	}


	// Gets details of the sealConfig with the given configurationId.
	private final Map<String, Object> getSealConfigDetails(final Long sealConfigId, final RequestContext serviceContext, final Connection connection) throws RestException, SQLException, ServiceException, ConfigException, SecSignerException, SecResultException {
		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails", serviceContext, connection) == false) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get the details of a seal config.", 403);
		}

		// Only a single path parameter is accepted for details.
		if (getPathParamCount() > 1) throw wrongParameterCount();

		final SealConfigDao sealConfigDao = new SealConfigDao(serviceContext, this.getIdentityProvider());
		SealConfig sealConfig;
		try {
			sealConfig = sealConfigDao.getById(sealConfigId, connection);
		}
		catch (Exception e) {
			Logger.logException(e);
			// Any lookup exception is reported as 404, not as a server error.
			throw new RestException("SealConfig with ID " + sealConfigId + " could not be found", 404);
		}
		// A configuration of another org gets the same 404 as a missing one, so callers can't tell
		// the two cases apart.
		if (sealConfig != null && !Objects.equals(sealConfig.getOrgId(), getSessionOrgId())) {
			throw new RestException("SealConfig with ID " + sealConfigId + " could not be found", 404);
		}

		return toMap(sealConfig, serviceContext, connection);
	}


	// Returns the list of seal configurations
	private final Map<String, Object> getSealConfigList(final RequestContext serviceContext, final Connection connection) throws SQLException, ServiceException, RestException, ConfigException, SecSignerException, SecResultException {
		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SealConfig.getSealConfigList", serviceContext, connection) == false) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of seal configs.", 403);
		}

		final Map<String, Object> sealConfigsMap = new HashMap<>();
		final SealConfigDao sealConfigDao = new SealConfigDao(serviceContext, this.getIdentityProvider());
		// Only configurations of the session's org are listed.
		final List<SealConfig> sealConfigs = sealConfigDao.findByOrgId(getSessionOrgId(), connection);

		for (final SealConfig sealConfig : sealConfigs) {
			final Map<String, Object> sealConfigMap = toMap(sealConfig, serviceContext, connection);
			// Entries are keyed by the id as text; a HashMap keeps no order, so the listing order
			// is not defined.
			sealConfigsMap.put(String.valueOf(sealConfig.getId()), sealConfigMap);
		}

		return sealConfigsMap;
	}


	// Returns a SealConfig to create or update a seal configuration.
	private final SealConfig buildSealConfig(final boolean includeNullValues, final List<String> nullAttributes, final Connection connection) throws RestException, ConfigException, SecSignerException, SecResultException {
		// Callers must pass a list; it receives the labels of signer ids that resolved to null.
		if (nullAttributes == null) throw new NullPointerException("createSealConfigFromRequestData() nullAttributes is null.");

		final SealConfig sealConfig = new SealConfig();
		// The org id is set only on create; on update it stays unset so it isn't written.
		if (!includeNullValues) {
			sealConfig.setOrgId(getSessionOrgId());
		}

		// The signer fields are touched only when the combined parameter is present; otherwise
		// update leaves them as stored.
		if (hasParameter("remotesigprovorsoftsignunitid")) {
			final String idAsStr = getFirstParamValue(new String[] { "remotesigprovorsoftsignunitid" });
			// parseSealSigner maps each detected id field name to its id, and null ids go into
			// nullAttributes.
			final Map<String, Long> uniqueIds = parseSealSigner(idAsStr, connection);
			uniqueIds.forEach((label, uniqueId) -> {
				if (uniqueId == null) {
					nullAttributes.add(label);
				} else {
					// 'label' contains the detected unique ID field name.
					if (label.equalsIgnoreCase("remotesigprovid")) {
						sealConfig.setRemoteSigProvId(uniqueId);
					} else if (label.equalsIgnoreCase("signunituseridid")) {
						sealConfig.setSignUnitUserIdId(uniqueId);
					} else if (label.equalsIgnoreCase("sigcertuseridid")) {
						sealConfig.setSignUnitUserIdId(uniqueId);
					}
				}
			});
		}

		// trimToNull turns blank or whitespace-only values into null.
		sealConfig.setShortName(StringUtil.trimToNull(getFirstParamValue(new String[] { "shortname" })));
		sealConfig.setDescription(StringUtil.trimToNull(getFirstParamValue(new String[] { "description" })));
		// Creation date and creator are set from the current time and session user on every build,
		// including builds for update.
		sealConfig.setCreationDate(new Date());
		sealConfig.setCreatorId(getSessionUserIdId());

		return sealConfig;
	}


	@Override
	public StringBuilder createHtml() {
		// With a path parameter the details dialog is rendered, otherwise the create dialog with
		// the list.
		if (isUsingRestDefaults()) {
			return detailsDialog();
		} else {
			return createDialog();
		}
	}


	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}


	// Renders the create dialog
	private final StringBuilder createDialog() {
		StringBuilder dialog = getPatternText("pattern/pattern_sealconfig_dialog_create_update.html");
		// The list view is rendered from result under the key "sealconfig".
		dialog.append(renderMapListView(result, "sealconfig", true));
		return dialog;
	}


	// Renders the details dialog
	private final StringBuilder detailsDialog() {
		StringBuilder dialog = getPatternText("pattern/pattern_sealconfig_dialog_create_update.html");
		dialog.append(getPatternText("pattern/pattern_sealconfig_details.html"));
		// Placeholders in both patterns are filled from the values of the single configuration in
		// result.
		StringUtil.replaceKeysEscaped(dialog, toReplaceValues(result));
		return dialog;
	}
}
