/*
 * Defines the contract for directory sources that list, search and check membership of user
 * groups, resolve names and values with caching, and produce renamed copies.
 * AbstractGenericUserGroupFinder implements the group lookups from generic user group tables.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import welroren.workflow.bo.UserGroupIpRange;

public interface DirectoryGroupSource {

	DirectoryServiceType getGroupType();

	Long getProviderId();

	Set<? extends DirectoryUserGroup> getGenericGroups(Connection conn, boolean fullReference) throws SecSignerException;

	/**
	 * Maps each parent group ID to the IDs of the groups nested under it.
	 */
	Map<Long, Set<Long>> getGroupHierarchy(Connection conn, boolean fullReference) throws SecSignerException;

	List<? extends DirectoryUserGroup> findGroupsByUser(String username, Connection conn, boolean fullReference) throws SecSignerException;

	List<? extends DirectoryUserGroup> findGroupsByName(String groupname, Connection conn, boolean fullReference) throws SecSignerException;

	/**
	 * When stopAtFirst is true, implementations may return after the first match.
	 */
	List<? extends DirectoryUserGroup> listGroupsMatching(String username, String userDn, Predicate<DirectoryUserGroup> filter, boolean stopAtFirst, Connection conn, boolean fullReference) throws SecSignerException;

	@Override
	int hashCode();

	@Override
	boolean equals(Object other);

	String getName();

	Long getId();

	String formatMessage(String message, Object... args);

	void refresh();

	/**
	 * Decides from the user's groups and the given IP ranges whether the source address is
	 * allowed.
	 */
	boolean isInIpRange(String username, String dn, Set<DirectoryUserGroup> origGroups, InetAddress source, List<UserGroupIpRange> ipRanges, Connection conx, boolean fullReference) throws SecSignerException;

	Collection<String> listValues(String username, String name, int flags) throws SecSignerException, ParseException;

	boolean containsGroup(DirectoryUserGroup group);

	DirectoryGroupSource clone();

	/**
	 * Sources without a description return null unless they override this.
	 */
	default String getDescription() {
		return null;
	}

	/**
	 * withName and withDescription return a source carrying the new value, alongside clone.
	 */
	DirectoryGroupSource withName(String name);

	DirectoryGroupSource withDescription(String description);

	String resolveName(String cacheKey) throws SecSignerException;

	String resolveValue(String cacheKey) throws SecSignerException;

	void setContext(IdentifiedSession context);

	Cache<String, DirectoryUserList> getAttributes();

	Cache<String, Boolean> getFlags();

}
