package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import welroren.workflow.bo.UserGroupIpRange;

/**
 * Represents a user group either from an LDAP directory, an AzureAd group or
 * the ID server connector.
 */
public interface DirectoryUserGroup {

    /**
     * @return an ID or name that uniquely addresses <i>this</i> group in the given back-end.
     */
    String getExternalId();

    /**
     * @return a name for <i>this</i> group that can show well in a user interface
     */
    String getName();

    /**
     * @return <i>this</i>'s directory service implementation responsible for <i>this</i>
     * directory service group
     */
    DirectoryGroupSource getService();

    /**
     * @return the reference ID of the generic user group interfacing with
     *      this group
     */
    Optional<Long> getReferenceId();

    /**
     * @param connection an optional database connection to read from
     * @return an internal ID for this group
     */
    Long getUserGroupId(Connection connection) throws SecSignerException;

    /**
     * @param connection an optional database connection to read from
     * @return the members of <b>this</b> group
     * @throws SecSignerException on error
     */
    List<? extends DirectoryUser> getMembers(Connection connection) throws SecSignerException;

    /**
     * @return whether this group is enabled.
     */
    boolean isEnabled();

    /**
     * @param name
     *          the name of the user whose group membership to verify
     * @param dn
     *          the DN of the user whose group membership to verify, if it can be
     *          found out, otherwise {@code null}
     * @param connection an optional database connection to read from
     * @return whether the given user is a member of this group
     */
    boolean checkMembership(String name, String dn, Connection connection);

    /**
     * Links the given group as a child of this group, so it appears in getChildGroups(). The
     * manager calls this while rebuilding the hierarchy and expects the child to see this group
     * among its parents.
     */
    void addMemberGroup(DirectoryUserGroup child);

    /**
     * The groups directly below this one. The manager walks these recursively, so a cycle here
     * would make collectDescendants and mapProcessesToGroups recurse without end.
     */
    Set<DirectoryUserGroup> getChildGroups();

    /**
     * The groups directly above this one. An empty set marks a topmost group, from which the
     * manager starts assigning data processes.
     */
    Set<DirectoryUserGroup> getParentGroups();

    /**
     * Tells whether the client address passes the given IP range list for this group.
     */
    boolean isIpAllowed(InetAddress clientInetAddress, List<UserGroupIpRange> list);
}
