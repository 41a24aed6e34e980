package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.AllSecSignIDUse;

/**
 * Search service over the AllSecSignIDUse table. Every query it builds is restricted to one
 * organization, and a null orgId is rejected before any query is built.
 */
public class SecSignIdUseSearch extends BaseDao<AllSecSignIDUse> {
    /** User status type ids searched for by default. */
    final private static Long[] DEFAULT_STATUS_IDS = {
            1L,
            4L,
            2L,
    };

    public SecSignIdUseSearch(final RequestContext context, final DaoConfig session) {
        super(context, session);
    }

    @Override
    protected AllSecSignIDUse createBo() {
        return new AllSecSignIDUse();
    }

    /**
     * Searches AllSecSignIDUse table for SecSign IDs with the default user status types matching a search string.
     *
     * @param searchString The string to search for.
     * @param doStartsWith If true, the attributes must contain the {@code searchString}; otherwise they must be equal to it.
     * @param searchAttributes The names of the attributes to search in.
     * @param orderBy The name of the field to order the result.
     * @param orderByAscending If true order result by the {@code orderBy}ed in ascending order. Otherwise descending order.
     * @param limit The maximum number of SecSign IDs returned, or null if unlimited.
     * @param orgId The org Id to restrict search to be within the organization the admin is working on. Must not be null.
     * @param conn The database connection.
     * @return A list of found SecSign IDs, or an empty list if the search string or the search attributes are empty.
     */
    @NotNull
    public List<AllSecSignIDUse> searchUsers(final String searchString, final boolean doStartsWith, final String[] searchAttributes, final String orderBy,
            final boolean orderByAscending, final Long limit, final Long orgId, final Connection conn)
            throws SecSignerException, BoException, SQLException, DisallowedAttributeException, AttributeNotFoundException {
        return searchUsersWithStatuses(searchString, doStartsWith, searchAttributes, orderBy, orderByAscending,
                limit, DEFAULT_STATUS_IDS, orgId, conn);
    }

    /**
     * Searches AllSecSignIDUse table for SecSign IDs of any user status matching a search string.
     *
     * @param searchString The string to search for.
     * @param doStartsWith If true, the attributes must contain the {@code searchString}; otherwise they must be equal to it.
     * @param searchAttributes The names of the attributes to search in.
     * @param orderBy the name of the field used to order the result.
     * @param ascending If true order result by the {@code orderBy}ed in ascending order; otherwise descending order is used.
     * @param limit The maximum number of SecSign IDs returned, or null if unlimited.
     * @param orgId The org Id to restrict search to be within the organization the admin is working on. Must not be null.
     * @param conn The database connection.
     * @return A list of found SecSign IDs, or an empty list if the search string or the search attributes are empty.
     */
    @NotNull
    public List<AllSecSignIDUse> searchAllUsers(final String searchString, final boolean doStartsWith, final String[] searchAttributes, final String orderBy,
            final boolean ascending, final Long limit, final Long orgId, final Connection conn)
            throws SecSignerException, BoException, SQLException, DisallowedAttributeException, AttributeNotFoundException {
        return searchUsersWithStatuses(searchString, doStartsWith, searchAttributes, orderBy, ascending, limit,
                null, orgId, conn);
    }

    /**
     * Builds one template bean holding the org restriction, sort order, row limit, status filter
     * and search patterns, then runs a single findByBo query. A null or empty statusIds array
     * leaves the status unrestricted.
     */
    @NotNull
    private final List<AllSecSignIDUse> searchUsersWithStatuses(final String searchString, final boolean doStartsWith, final String[] searchAttributes, final String orderBy,
            final boolean orderByAscending, final Long limit, final Long[] statusIds, final Long orgId, final Connection conn)
            throws SecSignerException, BoException, SQLException, DisallowedAttributeException, AttributeNotFoundException {
        // The org check comes before the empty-input check, so a null orgId throws even when the
        // search string is empty.
        if (orgId == null) {
            throw new SecSignerException("Cannot search all secsign id use table. OrgId is null.");
        }
        // An empty search string or an empty attribute list returns an empty list without
        // querying. This also protects addSearchPatterns, which reads searchAttributes[0] without
        // checking the length.
        if (StringUtil.isNullOrEmpty(searchString) || ArrayUtils.isEmpty(searchAttributes)) {
            return Collections.emptyList();
        }

        // Construct pattern to find AllSecSignIDUse records
        final AllSecSignIDUse aSID = new AllSecSignIDUse();
        aSID.setOrgId(orgId);
        // Order by
        if (!StringUtil.isNullOrEmpty(orderBy)) {
            final String orderByAttr = orderBy.trim();
            // The sort attribute is put into the sort order text, so it must match a getter name
            // of the bean. The match ignores case, so "username" is accepted for a getter named
            // "UserName".
            if (!isBoAttribute(aSID, orderByAttr)) {
                throw new SecSignerException("Cannot search all secsign id use table. Order by attribute is unknown.");
            }
            aSID.setOrderBy( orderByAttr + " " + ( orderByAscending ? "ASC" : "DESC") );
        }
        // Limit number of records returned
        if (limit != null) {
            aSID.setMaxBoNr(limit);
        }

        // With one status an equality on the bean field is enough. With several statuses a pattern
        // condition built from the whole list is used instead.
        if (statusIds != null && statusIds.length > 0) {
            if (statusIds.length == 1) {
                aSID.setUserStatusTypeId(statusIds[0]);
            } else {
                aSID.addCondition("UserStatusTypeId",
                        12, Arrays.asList(statusIds));
            }
        }

        // The log line names username, first name, last name or e-mail whenever more than one
        // attribute is given, whatever the attribute names actually are.
        Logger.logInfo("Looking for users whose username" + (searchAttributes.length > 1 ? ", first name, last name or e-mail address " : " ")
                + (doStartsWith ? "starts with" : "=") + "'" + searchString + "' in SecPKI's database.");
        addSearchPatterns(searchString, searchAttributes, aSID, doStartsWith);

        return findByExample(aSID, conn);
    }

    /**
     * Gets the user names of all SecSign IDs found in AllSecSignIDUse table with the given {@code email} address.
     *
     * @param email The email address of AllSecSignIDUses to be found.
     * @param startsWith If true, the lower-cased email address is compared with a where function applied to the email address column.
     * @param orgId The org Id of the users which must not be null.
     * @param conn The database connection.
     * @return The list of found user names.
     * @throws SecSignerException If the email address is empty or the org Id is null.
     */
    public List<String> findUserNamesByEmail(final String email, final boolean startsWith, final Long orgId, final Connection conn)
            throws SQLException, SecSignerException {
        // Both checks in findUsersByEmail throw, so an empty email or a null orgId raises an
        // exception here rather than giving an empty list.
        final List<AllSecSignIDUse> aSIDs = findUsersByEmail(email, startsWith, orgId, conn);
        if (CollectionUtils.isEmpty(aSIDs)) {
            return Collections.emptyList();
        }
        // A user name that is null in a found row ends up as a null entry in the result list.
        return aSIDs.stream().map(AllSecSignIDUse::getUserName).collect(Collectors.toList());
    }

    /**
     * Returns every row of the organization whose email matches. With startsWith set, the
     * lowercased value is matched against the column after a where function is applied to it.
     */
    @NotNull
    private final List<AllSecSignIDUse> findUsersByEmail(final String email, final boolean startsWith, final Long orgId, final Connection conn)
            throws SQLException, SecSignerException {
        if (StringUtil.isNullOrEmpty(email)) {
            throw new SecSignerException("Cannot get SecSignId usernames by email address. Email address is null or empty.");
        }
        if (orgId == null) {
            throw new SecSignerException("Cannot get SecSignId usernames by email address. OrgId is null.");
        }
        
        // Prepare pattern to find SecSign ID use objects by specific e-mail address.
        final AllSecSignIDUse aSID = new AllSecSignIDUse();
        aSID.setEmailAddress(email);
        aSID.setOrgId(orgId);
        if (startsWith) {
            try {
                // Compare the lower-cased email address with the where function result of the column
                aSID.setEmailAddress(email.toLowerCase());
                aSID.addWhereFunctionPattern("EmailAddress", 23);
            }catch (BoException e) {
                throw new SecSignerException("Cannot set where function for attribute emailAddress: " + e.getMessage(), e);
            }
        } else {
            aSID.setEmailAddress(email);
        }
        
        return findByExample(aSID, conn);
    }

    /**
     * Add search patterns to SecSign ID using search string and search attributes, matching attributes containing the {@code searchString}.
     * 
     * @param searchString The string to search for.
     * @param searchAttributes The names of the attributes to search in.
     * @param aSID The template bean to store the where patterns inside.
     * @throws BoException if adding the pattern to the {@code aSID} fails.
     */
    public static void addSearchPatterns(final String searchString, final String[] searchAttributes, final AllSecSignIDUse aSID) throws BoException {
        // Keeps the older signature, which always uses contains matching ("%term%").
        addSearchPatterns(searchString, searchAttributes, aSID, true);
    }

    /**
     * Add search patterns to SecSign ID using search string and search attributes. The pattern of the first attribute
     * is added as AND pattern, the patterns of the further attributes are added as OR alternatives to it.
     * 
     * @param searchString The string to search for.
     * @param searchAttributes The names of the attributes to search in.
     * @param aSID The template bean to store the where patterns inside.
     * @param doStartsWith If true, the attributes must contain the {@code searchString}; otherwise they must be equal to it.
     * @throws BoException if adding the pattern to the {@code aSID} fails.
     */
    public static void addSearchPatterns(final String searchString, final String[] searchAttributes, final AllSecSignIDUse aSID, final boolean doStartsWith)
            throws BoException {
        // The first attribute's part is ANDed onto the template, and every further attribute is
        // ORed onto that same part. This gives orgId AND status AND (attr0 OR attr1 OR ...), so
        // the org restriction is never bypassed. Needs at least one attribute.
        AllSecSignIDUse aSIDPart = new AllSecSignIDUse();
        aSIDPart.addWhereFunctionPattern(searchAttributes[0], 23);
        aSIDPart.setTableNameForNestedSelect("AllSecSignIDUse");
        addPattern(searchAttributes[0], searchString, doStartsWith, aSIDPart);
        aSID.save(aSIDPart);

        for (int i = 1; i < searchAttributes.length; i++) {
            final String sAttr = searchAttributes[i];
            final AllSecSignIDUse aSIDOrPart = new AllSecSignIDUse();
            aSIDOrPart.addWhereFunctionPattern(sAttr, 23);
            aSIDOrPart.setTableNameForNestedSelect("AllSecSignIDUse");
            addPattern(sAttr, searchString, doStartsWith, aSIDOrPart);
            aSIDPart.removeLink(aSIDOrPart);
        }
    }

    /**
     * Getter names come from BeanAccessors, and case is ignored when comparing them with the
     * requested attribute.
     */
    private static boolean isBoAttribute(final AllSecSignIDUse bo, final String attrName) {
        return BeanAccessors.getGetters(bo).keySet().stream().anyMatch(name -> name.equalsIgnoreCase(attrName));
    }

    private static void addPattern(final String attrName, final String searchString, final boolean doStartsWith, final AllSecSignIDUse aSID)
            throws DisallowedAttributeException, AttributeNotFoundException, BoException {
        if (doStartsWith) {
            // The term is wrapped in % on both sides, so this is a contains match rather than a
            // prefix match. For example "ann" becomes "%ann%" and also matches "joanna".
            aSID.addCondition(attrName, 5, "%" + searchString + '%');
        } else {
            aSID.addCondition(attrName, 0, searchString);
        }
    }

}
