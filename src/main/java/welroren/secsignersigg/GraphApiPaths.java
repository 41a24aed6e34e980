/*
 * Holds REST path templates for users, groups, group members and membership queries; braced parts
 * such as {userPrincipalName}, {user} and {id} are placeholders to be replaced with real values.
 */
package welroren.secsignersigg;

public final class GraphApiPaths {
	static String memberOfPath = "/v1.0/users/{userPrincipalName}/memberOf";
	static String transitiveMemberOfPath = "/v1.0/users/{userPrincipalName}/transitiveMemberOf";
	static String userPath = "/v1.0/users/{user}";
	static String usersPath = "/v1.0/users";
	static String groupsPath = "/v1.0/groups";
	static String groupMembersPath = "/v1.0/groups/{id}/members";
	static String groupTransitiveMembersPath = "/v1.0/groups/{id}/transitiveMembers";
	private static String getMemberGroupsPath = "/v1.0/users/{userPrincipalName}/getMemberGroups";
	static String checkMemberGroupsPath = "/v1.0/users/{userPrincipalName}/checkMemberGroups";
}
