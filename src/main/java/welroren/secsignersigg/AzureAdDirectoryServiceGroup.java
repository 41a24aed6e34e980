package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Entra group whose external id is resolved lazily from its name and then persisted.
 */
public class AzureAdDirectoryServiceGroup extends AbstractExtUserGroup {

    // time after which the group id lookup may be retried
    private LocalDateTime cacheExpiry;

    public AzureAdDirectoryServiceGroup(AzureAdDirectoryService azureAdDirectoryService, String groupId, String groupDesc, Long genUserGroupId, Long extUserGroupId) {
	super(azureAdDirectoryService, groupId, groupDesc, genUserGroupId, extUserGroupId);
    }

    /**
     * Resolves the external group id by the group name and stores it. A lookup is retried after 5 minutes, or after 15 minutes if the group doesn't exist.
     */
    public String getExternalGroupId(Connection connection) {
	// Runs only while groupId is unresolved and no retry delay is pending; once resolved, it is
	// never looked up again.
	if (groupId == null && (cacheExpiry == null || LocalDateTime.now().isAfter(cacheExpiry))) {
	    try {
		// The expiry is set before the call, so any failure waits at least 5 minutes before a
		// retry.
		cacheExpiry = LocalDateTime.now().plusMinutes(5);
		GraphApiClient graphClient = ((AzureAdDirectoryService) getService()).getGraphClient(connection);
		groupId = graphClient.getGroupIdByName(getName());

		// Once the group is resolved, persist the groupId as a external group id for the name
		ExtUserGroupService service = new ExtUserGroupService(RequestContext.getInstance(), null);
		ExtUserGroup uVals = new ExtUserGroup();
		uVals.setExternalId(groupId);
		ExtUserGroup where = new ExtUserGroup();
		where.setId(getExtUserGroupId());
		service.update(uVals, where, connection);
	    } catch (GroupNotFoundException e) {
		if (e.getCode() == 2) {
		    Logger.logVerbose("Group " + this + " doesn't currently exist at " + getService());
		    // Only error code 2 extends the wait to 15 minutes; other not-found codes keep the
		    // 5-minute delay.
		    cacheExpiry = LocalDateTime.now().plusMinutes(15);
		}
	    } catch (SecSignerException | ParseException | BoException | SQLException e) {
		Logger.logError("Could not update extusergroup with id " + getExtUserGroupId());
		Logger.logException(e);
	    }
	}
	return groupId;
    }

    @Override
    public String toString() {
	return "AzureAdDirectoryServiceGroup [groupName=" + getName() + ", directoryService=" + getService() + ", groupId=" + getExternalId() + "]";
    }

    // getting an existing user group, or an initial group is generated and persisted
    @Override
    public Long getUserGroupId(Connection connection) throws SecSignerException {

	ExtUserGroupService extUserGroupService = new ExtUserGroupService(RequestContext.getInstance(), null);
	Long extUserGroupId;
	try {
	    // Type 2 matches the Azure AD group type id of the service.
	    extUserGroupId = extUserGroupService.getOrCreateExtUserGroup(2L,
		    ((AzureAdDirectoryService) getService()).getProvider().getId(), getName(), getService().getId(), connection).getId();
	} catch (SecSignerException | BoException | SQLException e) {
	    throw new SecSignerException("Error while creating/finding external user group for this group " + this, e);
	}

	GenericUserGroup genUserGroup;
	GenericUserGroupRepository genericUserGroupRepository = new GenericUserGroupRepository(RequestContext.getInstance(), null);
	try {
	    // Each step depends on the one before it: the generic group needs the ext user group id
	    // from the previous call.
	    genUserGroup = genericUserGroupRepository.findOrCreateGroup(2L, extUserGroupId, getName(),
		    getService().getId(), connection);
	} catch (SecSignerException | BoException | SQLException e) {
	    throw new SecSignerException("Error while creating new generic user group for this group " + this, e);
	}
	return genUserGroup.getId();
    }

    // fetches the members of this group via the Graph API client and converts them into AzureAdDirectoryServiceUser objects
    @Override
    public List<? extends DirectoryUser> fetchUsers(Connection connection) throws SecSignerException {
	AzureAdDirectoryService service = (AzureAdDirectoryService) getService();
	GraphApiClient client = service.getGraphClient(connection);

	try {
	    // The mail, given name and surname attributes are requested, as toUser reads all three.
	    JsonArray groupMembers = client.getGroupMembers(getExternalGroupId(connection), false, GraphApiClient.joinStrings(new String[] { UserAttribute.Mail.getValue(), UserAttribute.GivenName.getValue(), UserAttribute.Surname.getValue() }));
	    return toUsers(groupMembers);
	} catch (ParseException e) {
	    Logger.logException(e);
	    throw new SecSignerException("Error while trying to get user for group " + this, e);
	}
    }

    // converts a Graph API result array into directory service users
    protected List<? extends DirectoryUser> toUsers(JsonArray groupMembers) {
	return StreamSupport.stream(Spliterators.spliteratorUnknownSize(groupMembers.iterator(), 0), false).map(jsonValue -> {
	    try {
		return toUser(jsonValue);
	    } catch (SecSignerException e) {
		throw new RuntimeException("Error while parsing graph api client result", e);
	    }
	}).collect(Collectors.toList());
    }

    // creates a user from a Graph API JSON object. If the value cannot be converted, a SecSignerException is thrown
    protected DirectoryUser toUser(JsonValue jsonValue) throws SecSignerException {
	if (jsonValue instanceof JsonObject) {
	    JsonObject jsonObject = (JsonObject) jsonValue;
	    try {
		// The values are stored in the order email, given name, surname; the user class maps each
		// setter to its own field.
		String email = jsonObject.getString(UserAttribute.Mail.getValue());
		String loginName = jsonObject.getString(UserAttribute.GivenName.getValue());
		String displayName = jsonObject.getString(UserAttribute.Surname.getValue());

		AzureAdDirectoryServiceUser user = new AzureAdDirectoryServiceUser(getService(), email);
		user.setLoginName(loginName);
		user.setDisplayName(displayName);
		return user;
	    } catch (JsonException ex) {
		Logger.logException(ex);
		throw new SecSignerException("Error while getting an unexpected type when parsing json value " + jsonValue, ex);
	    }
	}
	throw new SecSignerException("Unexpected JSON result: " + jsonValue);
    }

    /**
     * Checks via the member group ids of the user whether the user is a member of this group.
     */
    @Override
    protected boolean isUserMember(String username, String userPrincipal, Connection connection) throws SecSignerException {
	try {
	    AzureAdDirectoryService azuerAdDirectoryService = (AzureAdDirectoryService) service;
	    Set<String> groupIds = azuerAdDirectoryService.getMemberGroupIds(username);
	    // Returns false when the external id cannot be resolved, since the id set holds no null.
	    return groupIds.contains(getExternalGroupId(connection));
	} catch (SecSignerException | ParseException e) {
	    Logger.logException(e);
	    throw new SecSignerException("Error while checking group membership of user " + username + " for group " + this, e);
	}
    }
}
