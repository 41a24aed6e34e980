/*
 * Stores key/value meta data entries on a portfolio and lists the meta data types of the session's
 * organization. storeMetaData handles entries in list order: it resolves an optional type within
 * the session org, checks that a required value is present, validates the value against the type's
 * data type, then writes the entry through the DAO with the current user and, for external
 * sessions, the external user. getMetaDataTypes gathers types per location or for the whole org
 * and returns them keyed by ID. Every lookup and write uses the injected connection and session.
 */
package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welroren.user.bo.ExternalUser;
import welroren.workflow.bo.WflMetaDataType;

@ServiceComponent
public class PortfolioMetaDataStore implements MetaDataStore {

	@InjectDependency
	private Connection connection;

	@InjectDependency
	private ServerSession context;

	@InjectDependency
	private IdProfileService valueResolver;

	@Override
	public void storeMetaData(List<Map<String, Object>> metaData, Long portfolioId)
		throws SQLException, SecSignerException, SecResultException
	{
		// A null or empty list stores nothing and throws nothing.
		if(CollectionUtils.isNotEmpty(metaData)) {
			final Long currentUserId = context.getUserIdValue();
			// Stays null for internal sessions and for external sessions without an external user,
			// and is passed to the DAO as null.
			Long currentExternalUserId = null;
			if(ServerSession.isExternalSession(context)) {
				ExternalUser currentExternalUser = ((ExternalSession) context).getExternalUser();
				if(currentExternalUser != null) {
					currentExternalUserId = currentExternalUser.getId();
				}
			}
			final WorkflPfMetaDataDao metaDataDao = BlFactory.getInstance(WorkflPfMetaDataDao.class);
			final WorkflowMetaDataTypeDao metaDataTypeDao = BlFactory.getInstance(WorkflowMetaDataTypeDao.class);
			final DataTypeBl dataTypeBl = BlFactory.getInstance(DataTypeBl.class);
			// Each entry is written before the next is checked, so a validation exception on a
			// later entry comes after earlier entries were already passed to addMetaDataDetailed.
			for(final Map<String, Object> metaDataEntry : metaData) {
				final String name = MapHelper.getString(metaDataEntry, "key");
				final String value = MapHelper.getString(metaDataEntry, "value");
				// The value may be null or empty here; only a missing "key" skips the entry.
				if(StringUtil.isNullOrEmpty(name)) {
					continue;
				}
				WflMetaDataType metaDataType = null;
				Long workflowContextId = null;
				final Long metaDataTypeId = MapHelper.getLong(metaDataEntry, "metadatatypeid");
				// A type ID takes precedence; the short name is only looked up when no ID is
				// given.
				if(metaDataTypeId != null) {
					metaDataType = metaDataTypeDao.findByIdForOrg(metaDataTypeId, context.getOrgId(), connection);
				} else {
					final String metaDataTypeShorName = MapHelper.getString(metaDataEntry, "metadatatypeshortname");
					if(StringUtil.isNotEmpty(metaDataTypeShorName)) {
						metaDataType = metaDataTypeDao.findByName(metaDataTypeShorName, context.getOrgId(), connection);
					}
				}
				// When no type is found, no required or data type checks run, but the entry is
				// still stored.
				if(metaDataType != null) {
					// Sessions with a PIN are checked against the API-required flag instead of the
					// general required flag.
					if(context.hasPin()) {
						if(metaDataType.getIsRequiredInAPI() && StringUtil.isNullOrEmpty(value)) {
							throw new SecResultException(
								"Cannot store portfolio metadata. The metadata value of metadata type '"
									+ metaDataType.getName()
									+ "' is required for the API but not set.",
								HttpURLConnection.HTTP_BAD_REQUEST);
						}
					} else {
						if(metaDataType.getIsRequired() && StringUtil.isNullOrEmpty(value)) {
							throw new SecResultException(
								"Cannot store portfolio metadata. The metadata value of metadata type '"
									+ metaDataType.getName()
									+ "' is required but not set.",
								HttpURLConnection.HTTP_BAD_REQUEST);
						}
					}
					if(metaDataType.getDataTypeId() != null) {
						dataTypeBl.validateValue(
							value,
							metaDataType.getDataTypeId().intValue(),
							context.getOrgId(),
							valueResolver::findIdProfile,
							connection);
					}
					workflowContextId  = metaDataType.getWorkflowContextId();
				}
				// Without a resolved type the raw "metadatatypeid" of the entry is stored, for
				// example 42 even if the org has no such type; with neither an ID nor a found type
				// this is null.
				metaDataDao.addMetaDataDetailed(
					portfolioId,
					name,
					value,
					metaDataType != null ? metaDataType.getId() : metaDataTypeId,
					workflowContextId,
					currentUserId,
					currentExternalUserId,
					context.getOrgId(),
					connection);
			}
		}
	}

	@Override
	public Map<String, Object> getMetaDataTypes(String locations)
		throws SecSignerException, SQLException
	{
		final WorkflowMetaDataTypeDao metaDataTypeDao = BlFactory.getInstance(WorkflowMetaDataTypeDao.class);
		final List<WflMetaDataType> metaDataTypes;
		if(StringUtil.isNotEmpty(locations)) {
			// Locations are split on plus or space characters; a type found for two locations is
			// added to the list twice before mapping by ID.
			final String[] locationList = StringUtil.splitOnAnyChar(locations, RequestTarget.PLUS_OR_SPACE);
			final List<WflMetaDataType> tmpResult = new ArrayList<>();
			for(final String location : locationList) {
				tmpResult.addAll(metaDataTypeDao.findByLocation(location, context.getOrgId(), connection));
			}
			metaDataTypes = tmpResult;
		} else {
			// A null or empty locations string returns all types of the session org.
			metaDataTypes = metaDataTypeDao.findByOrgId(context.getOrgId(), connection);
		}
		return BaseDao.toMapById(metaDataTypes, WorkflowMetaDataTypeDao::toDisplayMap);
	}
}
