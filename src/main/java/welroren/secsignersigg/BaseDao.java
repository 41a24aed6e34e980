/*
 * Gives a shared base for reading and writing one kind of BusinessObject, whose prototype each
 * subclass supplies through createBo. Table names are built from the request context's schema plus
 * the BO's simple class name. Reads build SELECT text here and hand it to the context's database
 * adapter, cast to ConnectionOwner, to prepare, run and map rows back onto BOs. Writes stamp audit
 * fields from a per-instance timestamp and the session user, then run through adapterCall, which
 * turns adapter failures into ServiceException or SQLIntegrityConstraintViolationException.
 * loadCache builds an optional in-memory map that loadBo and the association helpers read, and
 * static reflection helpers copy values between BOs and maps through cached getters and setters.
 */
package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.bo.AlertAdmin;
import welroren.bo.Contact;
import welroren.bo.Schedule;
import welroren.bo.ScheduleLock;
import welroren.secpki.bo.SignedDocHash;
import welroren.user.bo.UserId;

/**
 * AssocBO is the type createBo returns and that getById, listBy, readAllBos, copyBo and
 * createWithId hand back, while the write, count and copy methods take any BusinessObject and
 * derive the table from that object's class.
 */
public abstract class BaseDao<AssocBO extends BusinessObject> {

    // getters which are never copied from one BO to another
    private static final List<String> excludedMethodNames = Arrays.asList(
            "getClass", // base class method
            "getIndex", "isNoLock", "getChildCount", "getParent", "isLeaf", "isSelectable", "getPrimaryKeyValues",
            "getParentId", "getChildNr", "getIdName", "getQbePattern", "getSortOrder", "getMaxBoNr", "getMaxLobDataSize",
            "getChildren", "getChildrenAsList", "getUpdateNullAttributes", "getNullableAttibutes", "getAccessAssociationBo",
            "getChildAt", "isSelectDistinct", "getWhereFunctions", "isNot", "getHMACForString",
            "getNestedSelectPatterns", "getOrPatterns", "getAndPatterns", "getUnionPatterns", "getIntersectPatterns",
            "getInnerJoinPatterns", "getInnerJoinLeftAttributesList", "getInnerJoinRightAttributesList",
            "getSelectIdAfterInsert", "getExistsPatterns", "getSelectListPattern", "getSelectListFunctions",
            "getSelectListDistinctColumns", "getSelectColumnAlias", "getTableNameForNestedSelect",
            "getSchemaNameForNestedSelect", "getInPatterns");

    /**
     * Keyed by getId(). Objects without an id get the keys 0, 1, 2 and so on in list order, so
     * such keys can collide with real ids.
     */
    protected Map<Long, BusinessObject> cache;
    /**
     * Keyed by each object's label, the dotted path from qualifiedNameOf, and filled only by
     * loadCache; clearCache resets only cache, so this map keeps its entries until the next
     * loadCache replaces it.
     */
    protected Map<String, BusinessObject> cacheByTableName;

    /**
     * Shared by every write through this instance: setAuditFields and setModifiedFields set it to
     * now only while it is null, so all later writes reuse that same value until setTimestamp
     * replaces it, and a long-lived DAO keeps stamping its first time.
     */
    private Date timestamp;

    /**
     * Source of settings, audit logger and database adapters; every query and write path reaches
     * the database through it.
     */
    protected RequestContext context;
    /**
     * May be null, as for the instances checkAllSchemas builds; getUserId and getSessionOrgId then
     * return null and setAuditFields stamps BusinessObject.NO_ID as the type id.
     */
    protected DaoConfig session;

    /**
     * Static and shared by all DAOs: checkSchema adds each checked table name in upper case, and
     * checkAllSchemas resets it first and then hands the whole set to the adapter's checkTable.
     */
    protected static HashSet<String> checkedTableNames = new HashSet<String>();

    /**
     * Returns the setter map of the BO's class from BoMethodCache; every caller in this class
     * looks entries up by lower-case attribute name.
     */
    @NotNull
    public static Map<String, Method> getSetterMethods(BusinessObject bo) {
        return BoMethodCache.getSetters(bo);
    }

    /**
     * Getter counterpart of getSetterMethods; copyValuesAll also uses the Method objects' own
     * names, such as getClass, to decide what to skip.
     */
    @NotNull
    public static Map<String, Method> getGetterMethods(BusinessObject bo) {
        return BoMethodCache.getGetters(bo);
    }

    /**
     * Lower-cases the name before the lookup, so ParentId and parentid find the same getter; an
     * unknown attribute yields null rather than an exception.
     */
    public static Method getGetterMethod(BusinessObject bo, String attributeName) {
        return getGetterMethods(bo).get(attributeName.toLowerCase());
    }

    /**
     * Both arguments are stored without checks; the session may be null, which getUserId and
     * getSessionOrgId allow for.
     */
    protected BaseDao(RequestContext context, DaoConfig session) {
        this.context = context;
        this.session = session;
    }

    /** For the DAOs that declare no constructor; they have neither context nor session. */
    protected BaseDao() {
        // Delegates with two nulls, so getUserId and getSessionOrgId return null for such DAOs.
        this(null, null);
    }

    /**
     * Null without a session; setAuditFields then stamps NO_ID and setModifiedFields leaves the
     * tertiary id as it is.
     */
    public UserId getUserId() {
        return session != null ? session.getUserId() : null;
    }

    /**
     * Null when no session is set.
     */
    public Long getSessionOrgId() {
        return session != null ? session.getSessionOrgId() : null;
    }

    /**
     * @return the schema context
     */
    public ServerConfig getSchemaContext() {
        // getSchemaName reads the schema from these settings, so every table name this DAO builds
        // depends on them.
        return context.getSettings();
    }

    /**
     * Returns the context's audit logger.
     */
    public DatabaseLogger getSettings() {
        return context.getAuditLogger();
    }

    /**
     * Returns the database connection.
     *
     * @return the database connection.
     */
    public DbOperations getDbAdapter() {
        // Every read and write path here uses this adapter, and the read paths also cast it to
        // ConnectionOwner, so the context must supply an adapter of that type.
        return context.getDbOperations();
    }

    /**
     * Returns the database connection for the schema.
     *
     * @return the database connection for the schema.
     */
    public DbOperations getDbAdapterFor(String schema) {
        // Unlike getDbAdapter, picks the adapter by schema name; table names built here still come
        // from getSchemaName.
        return context.getDatabase(schema);
    }

    /**
     * Searches for the obj with the given id and returns it.
     *
     * @param id - id of the object to be found.
     * @throws java.sql.SQLException - If an object could not be read.
     */
    public AssocBO getById(Long id, Connection conn) throws SQLException, ServiceException {
        // createBo() provides a fresh prototype that is filled in place. If the cache is loaded,
        // the result comes from the cache and the database is not read.
        return loadBo(createBo(), id, null, false, conn);
    }

    /**
     * Fills the given prototype in place from the first matching row and returns it. With the
     * cache loaded, bypassCache false and no searchField, the id is looked up in the cache instead
     * and the prototype is ignored. Otherwise an id or searchField selects by one column, the BO's
     * id column by default, and with neither the prototype and its defAttributes are handed to the
     * adapter to build the statement. No row gives ServiceException with status 2; rows after the
     * first are not read.
     */
    protected <T extends BusinessObject> T loadBo(T bo, Long id, String searchField, boolean bypassCache, Connection conn)
            throws SQLException, ServiceException {
        // A cache miss returns null here rather than throwing, unlike the database path below.
        if ((!bypassCache) && (null != cache) && (null == searchField)) {
            @SuppressWarnings("unchecked")
            T cachedBo = (T) getCached(id);
            return cachedBo;
        } else {
            // Schema plus simple class name, e.g. schema pki and BO class a.b.Person give
            // pki.Person.
            String tableName = getQualifiedTableName(bo);
            ConnectionOwner conO = (ConnectionOwner) getDbAdapter();
            String bgString = bo.getAttributeSummary();
            StringBuilder query;
            // A BO with a root object lets the adapter build the SELECT header; otherwise the
            // select list is the BO's attribute summary, quoted as one identifier.
            if (bo.getRootObject() != null) {
                query = conO.buildSelectHeader((Object) bo);
            } else {
                query = new StringBuilder("SELECT ").append(quoteIdentifier(bgString));
            }
            query.append(" FROM ").append(quoteIdentifier(tableName));
            PreparedStatement stmt;
            // Either value switches to a lookup by one column; a searchField with a null id still
            // binds null for that column.
            if ((id != null) || (searchField != null)) {
                // default: load by id
                if (null == searchField) {
                    searchField = bo.getIdName();
                }
                stmt = conO.prepareByIdStatement(query, id, searchField, conn);
            } else {
                // With neither id nor searchField, the prototype and its defAttributes are handed
                // to the adapter to prepare the statement on this table.
                stmt = conO.prepareWithTable(query, bo, bo.defAttributes(), conn, tableName);
            }

            ResultSet res = stmt.executeQuery();
            // Only the first row is mapped; fillObject gets the result set already positioned on
            // it.
            if (res.next()) {
                try {
                    conO.fillObject(bo, res);
                } catch (Exception e) {
                    // Any mapping failure becomes SQLException carrying only the message; the
                    // original exception is not attached as its cause.
                    throw new SQLException(e.getMessage());
                } finally {
                    // Closed here whether mapping succeeds or not, so both are released before the
                    // pool return below.
                    stmt.close();
                    res.close();
                }

                // The statement is closed again here. This second close is meant to return a
                // CachedPreparedStatement to its pool. Any other statement type causes a
                // ClassCastException, which is logged, and the object filled above is still
                // returned.
                try {
                    ((CachedPreparedStatement) stmt).close();
                } catch (Exception e) {
                    Logger.logException(e);
                    Logger.logDump("BL: PreparedStatement is not CachedPreparedStatement or due to some error" + " cannot be returned to Pool: " + stmt.getClass());
                    return bo;
                } finally {
                    stmt.close();
                    res.close();
                }
                return bo;
            } else {
                // Names the column actually used; the id shown in the message may be null when a
                // searchField lookup bound null.
                String searchParam = (null != searchField) ? searchField : (bo.getIdName());
                res.close();
                stmt.close();
                // No matching row is reported with status 2 together with the class, column, id
                // and qualified table name.
                throw new ServiceException(2, "No " + bo.getClass().getName() + " found for " + searchParam + "=" + id + " in " + getQualifiedTableName(bo));
            }
        }
    }

    /**
     * Unchecked cast to the caller's type; returns null both when the cache is not loaded and when
     * the id is not in it, including entries the WeakHashMap has dropped.
     */
    @SuppressWarnings("unchecked")
    protected <T extends BusinessObject> T getCached(Long boId) {
        return cache == null ? null : (T) cache.get(boId);
    }

    /**
     * Setting cache back to null makes isCacheLoaded false, so loadBo reads the database again and
     * a later loadCache rebuilds the map.
     */
    protected void clearCache() {
        if (cache != null) {
            cache.clear();
            cache = null;
        }
    }

    /**
     * Returns the rows whose idName column equals idValue, read by the adapter's readObjects;
     * idName null means the BO's own id column, and both null means the prototype's values drive
     * the query. Never null.
     */
    public List<AssocBO> listBy(Long idValue, String idName, Connection conn) throws SQLException, ServiceException {
        return queryList(createBo(), idValue, idName, null, conn);
    }

    /**
     * Shared by listBy and mapAssociatedNames: builds the same SELECT as loadBo but maps every row
     * through readObjects, and returns an empty list rather than null when nothing matches. A
     * table name passed in gets the schema prefix if it contains no dot.
     */
    private final <T extends BusinessObject> List<T> queryList(T bo, Long idValue, String idName,
                                                               String tableName, Connection conn) throws SQLException, ServiceException {
        // Contact prototypes get resetState before their attributes are read for the query.
        if (bo instanceof Contact) {
            bo.resetState();
        }
        List<T> boVector = null;
        if (null == tableName) {
            tableName = getQualifiedTableName(bo);
        }
        // Also runs on a derived name; getQualifiedTableName already puts a dot in when a schema
        // is set, so such a name is left unchanged.
        tableName = getQualifiedName(tableName);
        ConnectionOwner conO = (ConnectionOwner) getDbAdapter();
        String bgString = bo.getAttributeSummary();
        StringBuilder query;
        if (bo.getRootObject() != null) {
            query = conO.buildSelectHeader((Object) bo);
        } else {
            query = new StringBuilder("SELECT ").append(quoteIdentifier(bgString));
        }
        query.append(" FROM ").append(quoteIdentifier(tableName));
        PreparedStatement stmt;
        if ((idValue == null) && (idName == null)) {
            stmt = conO.prepareWithTable(query, bo, bo.defAttributes(), conn, tableName);
        } else {
            // default: load by id
            if (null == idName) {
                idName = bo.getIdName();
            }
            stmt = conO.prepareByIdStatement(query, idValue, idName, conn);
        }
        ResultSet res = stmt.executeQuery();
        // readObjects receives the result set already on its first row, so an empty result never
        // reaches it.
        if (res.next()) {
            try {
                boVector = getDbAdapter().readObjects(bo, res);
            } catch (Exception e) {
                throw new SQLException(e.getMessage());
            } finally {
                stmt.close();
                res.close();
            }

        }

        // This closing sequence also runs when no row matched, so the statement is released on
        // both paths.
        try {
            ((CachedPreparedStatement) stmt).close();
        } catch (Exception e) {

            Logger.logException(e);
            Logger.logDump("BL: PreparedStatement is not CachedPreparedStatement or due to some error" + " cannot be returned to Pool: " + stmt.getClass());

        } finally {
            stmt.close();
            res.close();
        }
        // boVector stays null when no row matched; the empty list returned instead is immutable,
        // so callers must not add to it.
        if (boVector == null) {
            return Collections.emptyList();
        } else {
            return boVector;
        }
    }

    /**
     * Reads all BOs into a list.
     */

    public List<AssocBO> readAllBos(Connection conn) throws SQLException {
        // Reads every row of this DAO's table, or every row but the one with id 1 for temporary
        // BOs (see selectAllRows); returns null, not an empty list, when no row is read.
        return readAll(conn, createBo());
    }

    /**
     * Owns the statement created by selectAllRows and closes it through the result set's
     * getStatement. A mapping failure closes both and rethrows as SQLException with the message
     * only, while an error during the final close is only logged.
     */
    private final <T extends BusinessObject> List<T> readAll(Connection conn, T bo) throws SQLException {
        List<T> boVector = null;
        ResultSet res = selectAllRows(conn, bo);
        if (res.next()) {
            try {
                boVector = getDbAdapter().readObjects(bo, res);
            } catch (Exception e) {
                Statement stmt = res.getStatement();
                if (null != stmt) {
                    stmt.close();
                }
                res.close();
                throw new SQLException(e.getMessage());
            }
        }

        try {
            Statement stmt = res.getStatement();
            if (null != stmt) {
                stmt.close();
            }
            res.close();
        } catch (Exception e) {
            Logger.logError(e + "");
        }
        // Null when no row was read, unlike queryList.
        return boVector;
    }

    /**
     * Static counterpart that does not go through the adapter; quoteIdentifier instead asks the
     * current database adapter for its quoting.
     */
    public static String quoteName(String str) {
        return BusinessObject.sign(str);
    }

    /**
     * Derives a hash from the id and the value of each defined attribute, read through the cached
     * getters. Attribute names are lower-cased into a set first, so names that differ only in case
     * count once. An attribute without a getter adds null, while one whose getter throws adds
     * nothing and is logged.
     */
    public static int getHashCode(BusinessObject bo) {
        Objects.requireNonNull(bo, "Cannot calculate hash of BO object. BO object is null.");
        Map<String, Method> getMethods = BaseDao.getGetterMethods(bo);
        List<Object> attributes = new ArrayList<>();
        attributes.add(bo.getId());
        for (String attribute : Stream.of(bo.defAttributes()).map(String::toLowerCase).collect(Collectors.toSet())) {
            Method method = getMethods.get(attribute);
            if (method == null) {
                attributes.add(null);
                continue;
            }
            try {
                attributes.add(method.invoke(bo));
            } catch (InvocationTargetException | IllegalAccessException e) {
                Logger.logException(e);
            }
        }

        // Objects.hash gets the whole list as its single argument, so the result is 31 plus the
        // list's hashCode, which depends on the order in which the set yields the names.
        return Objects.hash(attributes);
    }

    /**
     * Deletes the rows that match the object's attribute values.
     *
     * @return the number of rows deleted
     */
    public long delete(BusinessObject bo, Connection conn) throws SecSignerException, SQLException {
        // The count is taken before the sibling renumbering, so renumbered rows are not included
        // in it.
        long count = getDbAdapter().deleteObject(bo, getQualifiedTableName(bo), bo.defAttributes(), conn);
        // Only BOs with a parentid attribute get their siblings renumbered; see
        // updateChildPositions.
        if (hasParentIdAttribute(bo)) {
            updateChildPositions(bo, conn);
        }
        return count;
    }

    /**
     * Delegates to the three-argument updateBo, which removes the matching rows and renumbers
     * siblings; unlike delete it returns no count.
     */
    public void deleteByBo(BusinessObject bo, Connection conn) throws SecSignerException, SQLException, LengthLimitException {
        updateBo(bo, getQualifiedTableName(bo), conn);
    }

    /**
     * Deletes the given object from the database.
     *
     * @param bo        - Object to be deleted.
     * @param tableName -
     * @param conn
     * @throws java.sql.SQLException - If an exception occurs while deleting the object.
     */
    public void updateBo(BusinessObject bo, String tableName, Connection conn) throws ServiceException, SQLException {

        // adapterCall turns the adapter's SecSignerException into ServiceException; the adapter's
        // count is dropped here.
        adapterCall(() -> getDbAdapter().deleteObject(bo, tableName, bo.defAttributes(), conn));

        // Renumbering runs after the delete, so the removed row no longer takes a position.
        if (hasParentIdAttribute(bo)) {
            updateChildPositions(bo, conn);
        }
    }

    /**
     * Uses the BO's schema-qualified table and returns whatever insertBoInto returns.
     */
    public long insertBo(BusinessObject bo, Connection conn) throws ServiceException, SQLException {

        return insertBoInto(bo, getQualifiedTableName(bo), conn);
    }

    /**
     * The insert that DAOs override to add their own steps; by default it is saveBoFlagged.
     */
    public void insert(BusinessObject bo, Connection conn) throws ServiceException, SecSignerException, SQLException, BoException {
        // insertBo removes rows (see insertBoInto), so the insert writes through saveBoFlagged.
        saveBoFlagged(bo, conn, bo.isSingleKey());
    }

    public long insertBoInto(BusinessObject bo, String tableName, Connection conn) throws ServiceException, SQLException {
        // Runs the adapter's deleteObject on the rows matching the BO's attributes in the given
        // table and returns its count; the renumbering below then closes the gap, as in updateBo.
        long id = adapterCall(() -> getDbAdapter().deleteObject(bo, tableName, bo.defAttributes(), conn));

        if (hasParentIdAttribute(bo)) {
            updateChildPositions(bo, conn);
        }
        return id;
    }

    /**
     * Case-insensitive scan of defAttributes, so ParentId and PARENTID both count.
     */
    public static boolean hasParentIdAttribute(BusinessObject bo) {
        for (int i = 0; i < bo.defAttributes().length; i++) {
            if ("parentid".equalsIgnoreCase(bo.defAttributes()[i])) {
                return true;
            }
        }
        return false;
    }

    // renumbers the children of the parent so that the child numbers have no gaps
    public void updateChildPositions(BusinessObject parent, Connection conn) throws ServiceException, SQLException {
        BusinessObject bo;
        try {
            // A new instance of the same class serves as the query-by-example pattern, so the
            // class needs an accessible no-argument constructor; either reflection failure becomes
            // ServiceException.
            bo = parent.getClass().newInstance();
        } catch (InstantiationException e) {
            throw new ServiceException("has children: cannot craete copy: " + parent.getClass().getName() + ": " + e);
        } catch (IllegalAccessException e) {
            throw new ServiceException("has children: cannot access constructor of: " + parent.getClass().getName() + ": " + e);
        }
        // The pattern takes the given object's own parent id, so the query matches the objects
        // that share that parent with it.
        bo.setCode("childNr");
        bo.setParentId(parent.getParentId());

        // Positions are assigned by list index, so the order in which findByExample returns the
        // siblings defines the new numbering.
        List<BusinessObject> children = findByExample(bo, conn);
        for (int i = 0; i < children.size(); i++) {
            BusinessObject childPos = children.get(i);
            // Only lowers numbers: siblings numbered 0, 2, 3 become 0, 1, 2, since index 1 takes 2
            // down to 1 and index 2 takes 3 down to 2; a number already at or below its index
            // stays, and only changed rows are written.
            if (childPos.getSecondaryId().intValue() > i) {
                childPos.setSecondaryId(Long.valueOf(i));
                adapterCall(() -> getDbAdapter().updateObject(childPos, getQualifiedTableName(childPos), childPos.defAttributes(), childPos.defAttributes(), conn));
            }
        }
    }

    /**
     * Updates the row of the object's id with the object's values; the form the DAOs call as
     * update(bo, conn). Values that do not fit their columns are reported as DatabaseException,
     * which these callers handle.
     */
    public long update(BusinessObject bo, Connection conn) throws ServiceException, SQLException, DatabaseException {
        try {
            return updateBoDefault(bo, conn);
        } catch (LengthLimitException e) {
            // The original LengthLimitException is kept as the cause.
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Updates the given object in the database.
     *
     * @param bo        - Object to be updated
     * @param conn
     * @throws java.sql.SQLException - If an exception occurs while updating the object.
     */

    public long updateBoDefault(BusinessObject bo, Connection conn) throws ServiceException, SQLException, LengthLimitException {
        // defAttributes serves both as the attribute list and as the values to set, so every
        // defined attribute is written.
        return updateBoAttrs(bo, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), conn);
    }

    /**
     * Stamps modification fields and validates before the adapter writes, so a validation failure
     * leaves the row untouched.
     */
    public long updateBoAttrs(BusinessObject bo, String tableName, String[] attributes, String[] setValueAttrs, Connection conn)
            throws ServiceException, SQLException, LengthLimitException {
        prepareForUpdate(bo);
        return adapterCall(() -> getDbAdapter().updateObject(bo, tableName, attributes, setValueAttrs, conn));
    }

    /**
     * Writes the attributes of values that have a value to the rows matching where; the form the
     * DAOs call as updateBo(set, where, conn). Returns the number of rows updated.
     */
    public long updateBo(BusinessObject values, BusinessObject where, Connection conn) throws ServiceException, SQLException, DatabaseException {
        // The same attribute array fills all four roles of updateKeyedObject; only values gets its
        // end date and modifier stamped, not where.
        String[] attributes = values.defAttributes();
        return updateKeyedBoAttrs(values, where, getQualifiedTableName(values), attributes, attributes, attributes, attributes, conn);
    }

    /**
     * Updates the old object with the values of the new object.
     *
     * @param oldBO -
     * @param newBO -
     * @param conn
     * @throws java.sql.SQLException - If an exception occurs while updating the object.
     */
    public long update(BusinessObject oldBO, BusinessObject newBO, Connection conn)
            throws ServiceException, SecSignerException, SQLException, BoException {
        // Stamps the modification fields on oldBO, the first argument, before the adapter call;
        // newBO is passed on as it is.
        String[] attributes = oldBO.defAttributes();
        return updateKeyedBoAttrs(oldBO, newBO, getQualifiedTableName(oldBO), attributes, attributes, attributes, attributes, conn);
    }

    /**
     * Updates the given object in the database.
     *
     * @param oldBo         -
     * @param newBo         -
     * @param tableName     -
     * @param selectValueAttrs -
     * @param setValueAttrs    -
     * @param ignoreValueAttrs -
     * @param skipValueAttrs   -
     * @param conn
     * @throws java.sql.SQLException - If an exception occurs.
     */
    private final long updateKeyedBoAttrs(BusinessObject oldBo, BusinessObject newBo, String tableName,
                                          String[] selectValueAttrs, String[] setValueAttrs, String[] ignoreValueAttrs, String[] skipValueAttrs, Connection conn)
            throws ServiceException, SQLException {
        // The modification stamp goes onto oldBo only, which is the value carrier in
        // updateBo(values, where); no validation runs on this path, unlike updateBoAttrs.
        setModifiedFields(oldBo);
        return adapterCall(() -> getDbAdapter().updateKeyedObject(oldBo, newBo, tableName, selectValueAttrs, setValueAttrs, ignoreValueAttrs, skipValueAttrs, conn));
    }

    /**
     * Returns all the objects from the table.
     *
     * @param conn
     * @param bo    - Empty Object.
     * @return
     * @throws java.sql.SQLException - If an exception occurs.
     */
    private final ResultSet selectAllRows(Connection conn, BusinessObject bo) throws SQLException {
        // Prepares the statement directly on conn rather than through the adapter and leaves it
        // open; readAll closes it through the result set.
        String query = "SELECT " + quoteIdentifier(bo.getAttributeSummary()) + " FROM " + quoteIdentifier(getQualifiedTableName(bo));
        // Temporary BOs leave out the row whose id column equals 1; the number is written into the
        // SQL text as a literal.
        if (bo.isTemporary()) {
            query += " WHERE " + quoteIdentifier(bo.getIdName()) + " <> " + 1L;
        }
        PreparedStatement stmt = conn.prepareStatement(query);
        // The SQL is logged before it runs; it has no bound values.
        Logger.logDump(query);
        return stmt.executeQuery();
    }

    /**
     * True from loadCache until clearCache; while true, loadBo reads id lookups from the cache
     * instead of the database.
     */
    protected boolean isCacheLoaded() {
        return (cache != null);
    }

    /**
     * Builds the id map once, links parent and child objects that are both in the list, numbers
     * children without a position, and labels each object with its dotted path. A second call
     * while the cache exists is ignored even with a different list, so clearCache must run first
     * to reload.
     */
    protected void loadCache(List<? extends BusinessObject> boVector) {
        if (null != cache) {
            // already loaded
            return;
        }
        // A WeakHashMap can drop an entry once nothing else holds its key object, so a lookup can
        // miss even after loading.
        cache = new WeakHashMap<>();
        cacheByTableName = new WeakHashMap<>();
        long i = 0L;
        for (BusinessObject bo : boVector) {
            // On a key clash the later object replaces the earlier one in the map, so only the
            // later one is linked and labelled below.
            Long key = bo.getId();
            if (key == null) {
                key = i++;
            }
            cache.put(key, bo);
        }
        // establish parent pointers
        for (BusinessObject bo : cache.values()) {
            Long parentBoId = bo.getParentId();
            // A parent id of null or 0 marks a root; attachChildren links such roots to an outside
            // parent.
            if (parentBoId == null || parentBoId.intValue() == 0) {
                continue;
            }
            BusinessObject parentBo = cache.get(parentBoId);
            // A parent outside the loaded list leaves the object without a parent, so it is
            // labelled as a root below.
            if (null == parentBo) {
                continue;
            }
            bo.setParent(parentBo);
            parentBo.addChild(bo);
            if (bo.getSecondaryId() == null) {
                // The position is the child's index among the parent's children so far, e.g. the
                // third child linked gets 2; the order follows the map's iteration, which need not
                // match the input list.
                bo.setSecondaryId(Long.valueOf(parentBo.childCount() - 1));
            }
        }
        // Labels are computed only after every parent link exists, so each path is complete.
        for (BusinessObject bo : cache.values()) {
            bo.setLabel(qualifiedNameOf(bo));
            // Keyed by the label; two objects with the same path leave only the later one in this
            // map.
            cacheByTableName.put(bo.getLabel(), bo);
        }
    }

    /**
     * Searches for the objects associated with obj in the table associatedBO and returns them.
     *
     * @param associatedBoDummy - This dummy object is used to read the associatedBo.
     * @param idA    - The id of the object for which the associated objects have to be found.
     * @param associatedDao -
     * @param conn
     * @return List of associatedBO objects.
     * @throws java.sql.SQLException - If an exception occurs while reading associations.
     */
    public <T extends BusinessObject> List<T> findAssociated(T associatedBoDummy, Long idA, BaseDao<?> associatedDao, Connection conn)
            throws SQLException {
        // Selects the dummy's rows whose id column value appears in associatedDao's table next to
        // idA, matched in this DAO's id column; with no match the result is null.
        return findAssociatedList(associatedBoDummy, idA, null, null, associatedDao, null, conn);
    }

    /**
     * Resolves table names from the DAOs' prototypes and forwards to queryAssociated. An
     * assoBLDummy, when given, sets the association table; boBLDummy is required and names the
     * table that links idA to the associated ids. A DAO whose createBo returns null is reported as
     * SQLException after logging.
     */
    protected <T extends BusinessObject, D extends BusinessObject> List<T> findAssociatedList(T associatedBoDummy,
                                                                                              Long idA, String idAField, BaseDao<T> assoBLDummy,
                                                                                              BaseDao<D> boBLDummy, String idBField, Connection conn) throws SQLException {

        String tableNameForDummy = null;
        if (assoBLDummy != null) {
            BusinessObject boDummy = assoBLDummy.createBo();
            if (boDummy == null) {
                SQLException throwable = new SQLException(assoBLDummy.getClass().getName() + " needs to"
                        + " implement createBo().");
                Logger.logException(throwable);
                throw throwable;
            } else {
                tableNameForDummy = getQualifiedTableName(boDummy);
            }
        }
        BusinessObject boDummy = boBLDummy.createBo();
        if (boDummy == null) {
            SQLException throwable = new SQLException(boBLDummy.getClass().getName() + " needs to"
                    + " implement createBo().");
            Logger.logException(throwable);
            throw throwable;
        } else {

            try {
                return queryAssociated(associatedBoDummy, idA, idAField, tableNameForDummy, getQualifiedTableName(boDummy),
                        idBField, conn);
            } catch (ServiceException e) {
                Logger.logException(e);
                // The ServiceException's status is lost; only its message is kept.
                throw new SQLException(e.getMessage());
            }
        }
    }

    /**
     * Builds one statement with a subquery: with idAField A_ID, idBField B_ID, association table T
     * and link table L it reads SELECT attrs FROM T WHERE A_ID in (SELECT A_ID FROM L WHERE B_ID =
     * ?), each name quoted and idA bound to the placeholder.
     */
    private final <T extends BusinessObject> List<T> queryAssociated(T associatedBoDummy, Long idA, String idAField,
                                                                     String tableAssoDummy, String tableNameForB, String idBField, Connection conn)
            throws SQLException, ServiceException {
        // idA is the only bound value, so null is rejected before any SQL is built.
        if (null == idA) {
            throw new SQLException("idA 'null' not allowed in getAssociatedBOList.");
        }
        List<T> boVector = null;
        String tableName = getQualifiedName(tableAssoDummy);
        ResultSet res;
        // The default column on both sides of the IN is the dummy's id name.
        if (null == idAField) {
            idAField = associatedBoDummy.getIdName();
        }
        if (null == tableAssoDummy) {
            tableAssoDummy = getQualifiedTableName(associatedBoDummy);
        }
        // The default link column is this DAO's own id name, taken from a fresh createBo.
        if (null == idBField) {
            // get other field name in table assoObjectDummy
            BusinessObject boDummy = createBo();
            if (boDummy == null) {
                SQLException throwable = new SQLException(this.getClass().getName() + " needs to implement"
                        + " createBo().");
                Logger.logException(throwable);
                throw throwable;
            } else {
                idBField = boDummy.getIdName();
            }
        }
        String query = "Select " + quoteIdentifier(associatedBoDummy.getAttributeSummary()) + " FROM " + quoteIdentifier(tableAssoDummy)
                + " WHERE " + quoteIdentifier(idAField) + " in " + "(SELECT " + quoteIdentifier(idAField) + " FROM "
                + quoteIdentifier(tableNameForB) + " WHERE " + quoteIdentifier(idBField) + " = ?)";
        // The adapter prepares the text from the dummy and its attributes; the single placeholder
        // is then set here with setObject.
        PreparedStatement stmt = ((ConnectionOwner) getDbAdapter()).prepareFromNames(query, associatedBoDummy,
                associatedBoDummy.defAttributes(), conn, tableName);
        stmt.setObject(1, idA);
        // Logs the SQL with the bound id appended after an arrow.
        Logger.logDump(query + " -> " + idA);
        res = stmt.executeQuery();
        if (res.next()) {
            try {
                boVector = getDbAdapter().readObjects(associatedBoDummy, res);
            } catch (Exception e) {
                throw new SQLException(e.getMessage());
            } finally {
                stmt.close();
                res.close();
            }
        }

        try {
            ((CachedPreparedStatement) stmt).close();
        } catch (Exception e) {

            Logger.logException(e);
            Logger.logDump("BL: PreparedStatement is not CachedPreparedStatement or due to some error "
                    + "cannot be returned to Pool: " + stmt.getClass());

        } finally {
            stmt.close();
            res.close();
        }

        // Null when no row matched, as in readAll.
        return boVector;
    }

    /**
     * Same name resolution as findAssociatedList, but lets ServiceException through and returns
     * the pairs built by mapAssociatedNames; boBLDummy's table becomes the table of the mapped
     * BOs.
     */
    @SuppressWarnings("unchecked")
    protected <T extends BusinessObject> Map<AssocBO, T> mapAssociated(AssocBO assoBoDummy, Long assoId,
                                                                       String assoIdName, BaseDao<AssocBO> assoBLDummy, BaseDao<T> boBLDummy, String boIdName, T boDummy,
                                                                       boolean assoIsEmpty, Connection conn) throws SQLException, ServiceException {

        String tableNameForDummy = null;
        if (assoBLDummy != null) {
            BusinessObject dummyAsso = assoBLDummy.createBo();
            if (dummyAsso == null) {
                SQLException throwable = new SQLException(assoBLDummy.getClass().getName() + " needs to"
                        + " implement createBo().");
                Logger.logException(throwable);
                throw throwable;
            } else {
                tableNameForDummy = getQualifiedTableName(dummyAsso);
            }
        }
        BusinessObject dummyB = boBLDummy.createBo();
        if (dummyB == null) {
            SQLException throwable = new SQLException(boBLDummy.getClass().getName() + " needs to"
                    + " implement createBo().");
            Logger.logException(throwable);
            throw throwable;
        } else {

            return mapAssociatedNames(assoBoDummy, assoId, assoIdName, tableNameForDummy, getQualifiedTableName(dummyB), boIdName, boDummy, assoIsEmpty, conn);
        }

    }

    /**
     * Pairs association rows with BOs: the association list is read, loaded into the cache, and
     * each BO from boTable whose boField equals assoId is keyed by the cached association whose id
     * it carries. The cache must be empty beforehand for this call's rows to be used, since
     * loadCache ignores a second list.
     */
    @SuppressWarnings("unchecked")
    protected <T extends BusinessObject> Map<AssocBO, T> mapAssociatedNames(AssocBO assoBo, Long assoId, String assoField,
                                                                            String assoTableName, String boTable, String boField, T assObject, boolean assoDummyIsComplete, Connection conn)
            throws SQLException, ServiceException {

        Map<AssocBO, T> idMappedPairs = new HashMap<>();

        String tableName = getQualifiedName(assoTableName);
        boTable = getQualifiedName(boTable);

        List<AssocBO> assoVector;
        if (assoDummyIsComplete) {
            // read all associations
            assoVector = readAll(conn, assoBo);
        } else {
            assoVector = queryAssociated(assoBo, assoId, assoField, tableName, boTable, boField, conn);
        }
        // A null list means no association rows; the result then stays empty and the cache is not
        // touched.
        if (assoVector != null) {
            loadCache(assoVector);
            // The same assoId is the value matched in boField of boTable.
            List<T> boVector = queryList(assObject, assoId, boField, boTable, conn);
            for (T bo : boVector) {
                // getIdOf calls the getter named after assoBo's id name on each BO; e.g. an id
                // name Xyz calls getXyz.
                Long boId = getIdOf(assoBo, bo);
                // A BO whose id is not cached is put under a null key, and keys follow AssocBO's
                // equals, so BOs that map to an equal key overwrite each other and only the last
                // stays.
                idMappedPairs.put((AssocBO) cache.get(boId), bo);
            }
        }
        return idMappedPairs;
    }

    /**
     * Reflects the public method named get plus boToIterate's id name on paramBo's class; no such
     * method, a non-Long result or a throwing getter all end as SQLException with the message,
     * after logging.
     */
    protected static Long getIdOf(BusinessObject boToIterate, BusinessObject paramBo) throws SQLException {
        Long boId;
        String fieldName = boToIterate.getIdName();
        try {
            Method method = paramBo.getClass().getMethod("get" + fieldName, new Class[0]);
            boId = (Long) method.invoke(paramBo);
        } catch (Exception e) {
            Logger.logException(e);
            throw new SQLException(e.getMessage());
        }
        return boId;
    }

    /**
     * Walks up the parent links recursively and joins short names with dots, leaving the dot out
     * after a parent path that ends in a slash: root a, child b and grandchild c give a.b.c, while
     * a root named r/ with child b gives r/b.
     */
    protected static String qualifiedNameOf(BusinessObject bo) {
        // work up to getParent that is null
        BusinessObject parentBo = bo.getParent();
        if (null == parentBo) {
            return bo.getShortName();
        } else {
            String parentPath = qualifiedNameOf(parentBo);
            StringBuilder sb = new StringBuilder(parentPath);
            if (!parentPath.endsWith("/")) {
                sb.append('.');
            }
            sb.append(bo.getShortName());
            return sb.toString();
        }
    }

    /**
     * Links every cached root to parentBo; objects with a parent id are skipped even when their
     * parent was not loaded. The cache must be loaded first.
     */
    protected void attachAll(BusinessObject parentBo) {
        attachChildren(parentBo, cache.values().iterator());
    }

    // attaches all root objects to the given parent and sets the child order if not set
    protected static void attachChildren(BusinessObject parentBo, Iterator<BusinessObject> itChild) {
        // Either argument null makes this a no-op.
        if (parentBo == null || itChild == null) {
            return;
        }
        while (itChild.hasNext()) {
            BusinessObject child = itChild.next();
            Long parentBoId = child.getParentId();
            // Only roots are attached; any object with a non-zero parent id is left alone.
            if (!(parentBoId == null || parentBoId.intValue() == 0)) {
                continue;
            }
            child.setParent(parentBo);
            parentBo.addChild(child);
            if (child.getSecondaryId() == null) {
                // Numbers unpositioned roots by their order under parentBo, counting children
                // already there: with two children present, the next root gets 2.
                child.setSecondaryId(Long.valueOf(parentBo.childCount() - 1));
            }
        }
    }

    public String getSchemaName() {
        // An empty schema setting makes every table name built here unqualified.
        return getSchemaContext().getSecPkiDbSchema();
    }

    protected String getTableNameOfBo() {
        // Needs createBo to return an object; null makes getQualifiedTableName throw
        // IllegalArgumentException.
        return getQualifiedTableName(createBo());
    }

    /**
     * Returns the tablename of the given object.
     *
     * @param bo
     * @return the name of the table.
     */
    public String getQualifiedTableName(BusinessObject bo) {
        if (null == bo) {
            throw new IllegalArgumentException("BL: trying getTableName() from null bo.");
        }
        // An empty schema gives just the class part, e.g. Person, plus a trace entry; otherwise
        // schema and class part are joined with a dot.
        String schemaName = getSchemaName();
        String boClassName = bo.getClass().getName();
        StringBuilder sb = new StringBuilder(schemaName);
        if (schemaName.isEmpty()) {
            Logger.logTrace("No schema defined for table: " + boClassName.substring(boClassName.lastIndexOf('.') + 1));
        } else {
            sb.append(".");
        }
        // Only the part after the last dot is used, so a nested class keeps its dollar-separated
        // name, e.g. Outer$Inner.
        sb.append(boClassName.substring(boClassName.lastIndexOf('.') + 1));

        // Side effect: every BusinessObject among the extra values that has no group-by clause
        // gets the schema name through setGroupBy.
        Map<String, Object> extraValuesMap = bo.getExtraValues();
        if (extraValuesMap != null && !extraValuesMap.isEmpty()) {
            for (Object obj : extraValuesMap.values()) {
                if (obj instanceof BusinessObject) {
                    BusinessObject businessObject = (BusinessObject) obj;
                    if (null == businessObject.getGroupByClause()) {
                        businessObject.setGroupBy(schemaName);
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * The prototype's class decides the table name and getById fills it in place;
     * findAssociatedList, mapAssociated and checkSchema report a null return as an error.
     */
    protected abstract AssocBO createBo();

    @SuppressWarnings("unchecked")
    public AssocBO createWithId(Long id) {
        // Rejects a null id before creating the prototype; the unchecked cast relies on createBo
        // returning AssocBO.
        Objects.requireNonNull(id, "Cannot create an instance of BO. ID is null.");
        BusinessObject newBa = createBo();
        newBa.setId(id);
        return (AssocBO) newBa;
    }

    /**
     * Adds the schema only to names without a dot: with schema pki, Person becomes pki.Person,
     * while x.Person and null are returned unchanged, as is every name when the schema is empty.
     */
    protected String getQualifiedName(String tableName) {
        if (null != tableName && !tableName.contains(".")) {
            String schemaName = getSchemaName();
            if (!schemaName.isEmpty()) {
                tableName = schemaName + "." + tableName;
            }
        }
        return tableName;
    }

    /**
     * Inserts the items in the iterator
     *
     * @param bo
     * @param it
     * @param isSecure
     * @param maxInsert
     * @param conn
     * @param singleKey
     * @throws DatabaseException
     * @throws ServiceException
     * @throws java.sql.SQLException
     */
    public <T extends BusinessObject> void insertIterator(T bo, Iterator<T> it, boolean isSecure, int maxInsert,
                                                          Connection conn, boolean singleKey) throws DatabaseException, ServiceException, SQLException, LengthLimitException {
        // Holds the most recent unique violation of the one-by-one loop; earlier ones are
        // overwritten.
        SQLException lastException = null;
        if (isSecure) {
            // In secure mode, items are inserted one by one. Unique violations are collected and
            // the remaining items are still tried, but any other SQLException is rethrown at once.
            while (it.hasNext()) {
                T currentObject = it.next();
                try {
                    insertBoSafe(currentObject, conn);
                } catch (SQLException e1) {
                    // isSqlRetryable asks the adapter whether the exception is a unique-key
                    // violation.
                    if (isSqlRetryable(e1)) {
                        // remember the last such exception and go on with the remaining items
                        lastException = e1;
                    } else {
                        throw e1;
                    }
                }
            }
            if (null != lastException) {
                // Thrown only after every item has been tried, so the items without violations are
                // already written when the caller sees it.
                throw lastException;
            }
        } else {
            DbOperations conManager = getDbAdapter();
            // When the adapter's getTimeout() returns 3, each item is looked up before the batch
            // and existing ones are dropped; any other value sends the iterator straight to
            // batchWrite.
            if (getDbAdapter().getTimeout() == 3) {
                // items already present are left out instead of failing the insert
                ArrayList<T> itemsToInsert = new ArrayList<>();
                String table = getQualifiedTableName(bo);
                int remainingObjects = 0;
                // The iterator is drained here before any write; only the items not found are kept
                // for the batch.
                while (it.hasNext()) {
                    remainingObjects++;
                    long dbCount = 0;
                    long signedDocHashDbCount = 0;
                    T obj = it.next();
                    // SignedDocHash records are looked up by sig hash, over-hash id and counter
                    // only, while other BOs are looked up with all their current values.
                    if (obj instanceof SignedDocHash) {
                        SignedDocHash record = (SignedDocHash) obj;
                        SignedDocHash searchObj = new SignedDocHash();
                        ByteKey sigHash = record.getSigHash();
                        searchObj.setSigHash(sigHash);
                        Long overHashId = record.getOverHashId();
                        searchObj.setOverHashId(overHashId);
                        int counter = record.getCounter();
                        searchObj.setCounter(Integer.valueOf(counter));
                        signedDocHashDbCount = findByExample(searchObj, conn).size();
                        // The Base64 form of the hash is built only for the trace entry; an
                        // encoding failure aborts the whole call with DatabaseException.
                        if (signedDocHashDbCount > 0) {
                            byte[] data = sigHash.getBytes();
                            String base64Encoded;
                            try {
                                base64Encoded = new String(Base64Codec.encode(data, false), StandardCharsets.UTF_8);
                                Logger.logTrace("Found SignedDocHash on INX0019 (" + base64Encoded + ", " + overHashId
                                        + ", " + counter + ")");
                            } catch (Exception e) {
                                throw new DatabaseException("Error found in Base64.encodeAsByteArray().");
                            }
                        }
                    } else {
                        dbCount = findByExample(obj, conn).size();
                    }

                    // An item is kept when neither count is positive; for each item only one of
                    // the two counts is filled.
                    if (dbCount <= 0 && signedDocHashDbCount <= 0) {
                        itemsToInsert.add(obj);
                        continue;
                    }
                    // Items already present are only traced with the simulated duplicate-key text;
                    // no exception is thrown for them.
                    Logger.logTrace(new SQLException(PostgresDatabase.duplicateKeyMessage + " on " + table
                            + " (Exception simulated after select. Postgres transaction would break with real Exception.)").getMessage());
                }
                // If every item already exists, nothing is written and the call ends normally.
                if (!itemsToInsert.isEmpty()) {
                    if (itemsToInsert.size() < remainingObjects) {
                        // For 10 items of which 3 exist, 7 are written and the trace reports 3 as
                        // already present.
                        Logger.logTrace("Only " + itemsToInsert.size() + " items will be inserted. The remaining " + (remainingObjects - itemsToInsert.size())
                                + " items were already present.");
                    }
                    // The batch uses the first argument's table and attributes for every item,
                    // with maxInsert as passed and this DAO handed to batchWrite.
                    adapterCall(() -> { conManager.batchWrite(itemsToInsert.iterator(), this, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), singleKey, conn, maxInsert); return null; });
                }
            } else {
                adapterCall(() -> { conManager.batchWrite(it, this, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), singleKey, conn, maxInsert); return null; });
            }

        }
    }

    /**
     * Batch insert of Iterator
     *
     * @param bo
     * @param it
     * @param isSecure
     * @param maxInsert
     * @param conn
     * @param singleKey
     * @throws DatabaseException
     * @throws ServiceException
     * @throws java.sql.SQLException
     */
    public void batchInsert(BusinessObject bo, Iterator<? extends BusinessObject> it, boolean isSecure, int maxInsert,
                            Connection conn, boolean singleKey) throws DatabaseException, ServiceException, SQLException, LengthLimitException {
        // Secure mode writes each item through saveBoFlagged, which stamps audit fields, and stops
        // at the first failing item, unlike insertIterator's secure mode; otherwise the adapter
        // writes the iterator in batches of maxInsert using bo's table and attributes.
        if (isSecure) {
            while (it.hasNext()) {
                BusinessObject nextBo = it.next();
                saveBoFlagged(nextBo, conn, singleKey);
            }
        } else {
            DbOperations conManager = getDbAdapter();
            adapterCall(() -> { conManager.batchWrite(it, this, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), singleKey, conn, maxInsert); return null; });
        }
    }

    /**
     * The first item's isSingleKey decides the path for the whole list: single-key lists go one by
     * one through saveBoFlagged, others are written in batches of 1000.
     */
    public void insertBatchList(List<? extends BusinessObject> boList, Connection conn) throws ServiceException, SQLException, DatabaseException, LengthLimitException {
        if (boList.isEmpty()) {
            Logger.logTrace("BL: insertObjectBatchList called for an empty object list.");
        } else {
            boolean singleKey = boList.get(0).isSingleKey();
            // This flag is passed as the isSecure argument of insertBatchChecked.
            boolean lastException;
            int batchSize;
            if (singleKey) {
                lastException = true;
                // The batch size of 0 is not read on the one-by-one path.
                batchSize = 0;
            } else {
                lastException = false;
                batchSize = 1000;
            }
            insertBatchChecked(boList, lastException, batchSize, conn, singleKey);
        }
    }

    /**
     * Inserts the objects of the list as one batch; the form the DAOs call and override as saveAll.
     */
    public void saveAll(List<? extends BusinessObject> boList, Connection conn) throws SecSignerException, SQLException, BoException {
        // Same as insertBatchList; an empty list is only traced.
        insertBatchList(boList, conn);
    }

    /**
     * Batch insert of List - see batchInsert
     *
     * @param boList
     * @param isSecure
     * @param maxInsert
     * @param conn
     * @throws DatabaseException
     * @throws ServiceException
     * @throws java.sql.SQLException
     */
    protected void insertBatchChunked(List<? extends BusinessObject> boList, boolean isSecure, int maxInsert,
                                      Connection conn) throws SecSignerException, SQLException, BoException {
        // Lets the caller choose isSecure and maxInsert; the key flag still comes from the first
        // item.
        if (boList.isEmpty()) {
            Logger.logTrace("BL: insertObjectBatchList called for an empty object list.");
        } else {
            insertBatchChecked(boList, isSecure, maxInsert, conn, boList.get(0).isSingleKey());
        }
    }

    /**
     * Requires every item to have exactly the first item's class; a subclass counts as different
     * and fails the whole list with ServiceException before anything is written. The list is
     * iterated twice, once to check and once to insert.
     */
    protected void insertBatchChecked(List<? extends BusinessObject> boList, boolean isSecure, int maxInsert,
                                      Connection conn, boolean singleKey) throws DatabaseException, ServiceException, SQLException, LengthLimitException {
        if (boList.isEmpty()) {
            return;
        }
        Iterator<? extends BusinessObject> it = boList.iterator();
        Class<?> st = it.next().getClass();
        // ensure classes of all objects are the same
        while (it.hasNext()) {
            Class<?> compareClass = it.next().getClass();
            if (compareClass != st) {
                throw new ServiceException("Different classes of BO objects found in object list: " + compareClass.getName() + " != " + st.getName());
            }
        }
        // The first item stands in for the whole list when table and attributes are chosen.
        batchInsert(boList.get(0), boList.iterator(), isSecure, maxInsert, conn, singleKey);
    }

    /**
     * Performs batch update.
     *
     * @param oldIt
     * @param newIt
     * @param conn
     * @throws ServiceException
     * @throws java.sql.SQLException
     */
    public void updateBatch(Iterator<? extends BusinessObject> oldIt, Iterator<? extends BusinessObject> newIt, Connection conn)
            throws ServiceException, SQLException, LengthLimitException {
        // Batches of 30 after the first pair.
        updateBatchChunked(oldIt, newIt, 30, conn);
    }

    /**
     * Pairs old and new objects by position: the first pair is updated on its own, which also
     * stamps its modification fields, and only then are the remaining pairs handed to the adapter
     * in batches of maxUpdate with the first old object's table and attributes.
     */
    public void updateBatchChunked(Iterator<? extends BusinessObject> oldIt, Iterator<? extends BusinessObject> newIt,
                                   int maxUpdate, Connection conn) throws ServiceException, SQLException, LengthLimitException {
        // An empty old iterator ends the call without reading newIt.
        if (!oldIt.hasNext()) {
            Logger.logTrace("Nothing to update in Object List.");
            return;
        }
        BusinessObject oldObject = oldIt.next();
        // newIt must yield an element whenever oldIt does; otherwise next throws
        // NoSuchElementException.
        BusinessObject newObject = newIt.next();
        String[] attributes = oldObject.defAttributes();
        updateKeyedBoAttrs(oldObject, newObject, getQualifiedTableName(oldObject), attributes, attributes, attributes, attributes, conn);
        Logger.logTrace("First element successfully updated, building batch for remaining elements.");
        // A single pair never reaches the batch path.
        if (oldIt.hasNext()) {
            adapterCall(() -> getDbAdapter().batchUpdate(oldIt, newIt, this, getQualifiedTableName(oldObject), attributes, attributes, attributes, attributes, conn, maxUpdate));
        }
    }

    /**
     * Executes a batch delete.
     *
     * @param it      - Iterator for objects to be deleted
     * @param conn
     * @throws java.sql.SQLException
     */

    public void deleteBatch(Iterator<? extends BusinessObject> it, Connection conn) throws ServiceException, SQLException {
        // Batches of 30 after the first object.
        deleteBatchChunked(it, conn, 30);
    }

    /**
     * The first object goes through updateBo, which removes its rows and renumbers its siblings;
     * the remaining objects go to the adapter's deleteBatch with the first object's table and get
     * no renumbering from this class.
     */
    public void deleteBatchChunked(Iterator<? extends BusinessObject> it, Connection conn, int maxDelete)
            throws ServiceException, SQLException {
        if (!it.hasNext()) {
            Logger.logTrace("Nothing to delete in Object List.");
            return;
        }
        BusinessObject previousBo = it.next();

        updateBo(previousBo, getQualifiedTableName(previousBo), conn);
        Logger.logTrace("First element successfully deleted, building batch for remaining elements.");
        if (it.hasNext()) {
            adapterCall(() -> getDbAdapter().deleteBatch(it, getQualifiedTableName(previousBo), conn, maxDelete));
        }
    }

    /**
     * Inserts the given object into the database
     *
     * @param bo     - Object to be inserted
     * @param conn
     * @throws DatabaseException
     * @throws ServiceException
     * @throws java.sql.SQLException
     */
    public void save(BusinessObject bo, Connection conn)
            throws DatabaseException, ServiceException, SecSignerException, SQLException, BoException {
        // Uses the BO's own isSingleKey; saveBoFlagged does the same with the flag chosen by the
        // caller.
        saveBoWith(bo, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), bo.isSingleKey(), conn);
    }

    /**
     * The save with the key flag that DAOs override; it writes through saveBoFlagged.
     */
    public void save(BusinessObject bo, Connection conn, boolean singleKey) throws SecSignerException, SQLException, LengthLimitException {
        saveBoFlagged(bo, conn, singleKey);
    }

    public void saveBoFlagged(BusinessObject bo, Connection conn, boolean singleKey) throws ServiceException, SQLException, LengthLimitException {
        saveBoWith(bo, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), singleKey, conn);
    }

    /**
     * Stamps start and end date and the type id and validates before the adapter insert, so a
     * LengthLimitException from validate prevents the insert; the adapter's SecSignerException
     * surfaces as ServiceException through adapterCall.
     */
    public void saveBoWith(BusinessObject bo, String tableName, String[] selectValueAttrs, String[] setValueAttrs,
                           boolean singleKey, Connection conn) throws ServiceException, LengthLimitException, SQLException {
        setAuditFields(bo);
        adapterCall(() -> { getDbAdapter().insertObject(bo, tableName, selectValueAttrs, setValueAttrs, singleKey, conn); return null; });
    }

    /**
     * @return the number of rows.
     * @throws java.sql.SQLException - If an exception occurs while counting the objects.
     */

    public long countAll(Connection conn) throws SQLException {
        // Counts with a fresh prototype as the example BO, the same adapter call countBo makes
        // with a caller's BO.
        BusinessObject bo = createBo();
        return ((ConnectionOwner) getDbAdapter()).countRows(bo, getQualifiedTableName(bo), bo.defAttributes(), conn);
    }

    /**
     * Used to count the number of rows (which match bo attributes) in a table.
     *
     * @param bo
     * @return the number of rows.
     * @throws java.sql.SQLException - If an exception occurs while counting the objects.
     */
    public long countBo(AssocBO bo, Connection conn) throws SQLException {
        return ((ConnectionOwner) getDbAdapter()).countRows(bo, getQualifiedTableName(bo), bo.defAttributes(), conn);
    }

    /**
     * @return the sum of the value of field.
     * @throws java.sql.SQLException - If an exception occurs.
     */

    public long sumColumn(AssocBO bo, String field, Connection conn) throws SQLException {
        // The column to sum is named by field; bo and its attributes are handed to the adapter
        // along with this DAO's table for it.
        return ((ConnectionOwner) getDbAdapter()).sumColumn(bo, field, getQualifiedTableName(bo), bo.defAttributes(), conn);
    }

    /**
     * @return the maximum of the value of field.
     * @throws ServiceException
     * @throws java.sql.SQLException - If an exception occurs.
     */

    public Long maxColumn(AssocBO bo, String field, Connection conn) throws ServiceException, SQLException {
        return ((ConnectionOwner) getDbAdapter()).maxColumn(bo, getQualifiedTableName(bo), bo.defAttributes(), field, conn);
    }

    public <T extends BusinessObject> void forEachObject(T bo, Consumer<T> consumer, Connection conn) throws SQLException {
        getDbAdapter().forEachObject(bo, consumer, conn);
    }

    /**
     * @param bo   - QBE for Object to be read.
     * @param conn
     * @return List of objects found.
     * @throws java.sql.SQLException
     */
    @NotNull
    public <T extends BusinessObject> List<T> findByExample(T bo, Connection conn) throws SQLException {
        // Passes null in the set-value slot, where selectBosBy passes its own list; used by the
        // pre-insert lookups and by updateChildPositions.
        return getDbAdapter().selectObjects(bo, getQualifiedTableName(bo), null, bo.defAttributes(), conn);
    }

    /**
     * @param bo - .
     * @param setValueAttrs -
     * @param conn
     * @return List of objects found.
     * @throws java.sql.SQLException          - If an exception occurs while selecting the objects.
     */
    @NotNull
    public <T extends BusinessObject> List<T> selectBosBy(T bo, String[] setValueAttrs, Connection conn) throws SQLException {
        // setValueAttrs fills the slot that findByExample leaves null.
        return getDbAdapter().selectObjects(bo, getQualifiedTableName(bo), setValueAttrs, bo.defAttributes(), conn);
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Fixes the time that later audit stamps use; null lets the next stamp take the current time.
     */
    public void setTimestamp(Date ts) {
        timestamp = ts;
    }

    /**
     * Selects the attributes that the example leaves null and that are not excluded, compared
     * case-insensitively; if none qualify, the BO's selection stays as it was. With attributes
     * Name, Code and Flag, Name set and code excluded, only Flag is selected.
     */
    public void selectAttributes(AssocBO qbe, List<String> excludedAttributes) {
        Set<String> excAtt = excludedAttributes == null ? new HashSet<>() : excludedAttributes.stream().map(String::toLowerCase).collect(Collectors.toSet());
        List<String> attributes = new LinkedList<>();
        // getBoAsMap leaves out byte-array attributes, so those count as null here and are
        // selected unless excluded.
        Map<String, Object> serValues = getBoAsMap(qbe);
        for (String attribute : qbe.defAttributes()) {
            if (serValues.get(attribute.toLowerCase()) == null && !excAtt.contains(attribute.toLowerCase())) {
                attributes.add(attribute);
            }
        }
        if (CollectionUtils.isNotEmpty(attributes)) {
            qbe.setSelectedAttributes(attributes.toArray(new String[0]));
        }
    }

    /**
     * Start and end date both get the same timestamp, and the type id records the session user or
     * NO_ID; validate runs last so it sees the stamped values.
     */
    public void setAuditFields(BusinessObject bo) throws LengthLimitException {
        if (null == getTimestamp()) {
            // the timestamp is only set if no specific value is set
            setTimestamp(new Date());
        }
        bo.setStartDate(getTimestamp());
        bo.setEndDate(getTimestamp());
        UserId uI = getUserId();
        if (null != uI) {
            bo.setTypeId(uI.getUserIdId());
        } else {
            bo.setTypeId(BusinessObject.NO_ID);
        }
        bo.validate();
    }

    /**
     * Only the end date and, with a session user, the tertiary id change; start date and type id
     * are not touched.
     */
    public void setModifiedFields(BusinessObject bo) {
        if (null == getTimestamp()) {
            // the timestamp is only set if no specific value is set
            setTimestamp(new Date());
        }
        bo.setEndDate(getTimestamp());
        UserId uI = getUserId();
        if (null != uI) {
            bo.setTertiaryId(uI.getUserIdId());
        }
    }

    /**
     * Stamps first, then validates, so validate sees the new end date.
     */
    public void prepareForUpdate(BusinessObject bo) throws LengthLimitException {
        setModifiedFields(bo);
        bo.validate();
    }

    /**
     * Copies through matching getter and setter pairs into a fresh prototype; the getters in the
     * built-in exclusion list, such as getClass and getChildren, are never copied.
     */
    public AssocBO copyBo(AssocBO bo) {
        if (bo == null) {
            return null;
        }
        return copyValues(bo, createBo());
    }

    /**
     * Sets the BO's attributes from map entries whose keys match an attribute name ignoring case;
     * other keys are logged and skipped. Single-key BOs also accept id and the id name followed by
     * id, e.g. personid for id name Person. Values are converted to each setter's parameter type.
     */
    public static <T extends BusinessObject> T fillBoFromMap(Map<String, Object> attributesMap, T bo) throws AttributeNotFoundException {
        Objects.requireNonNull(bo, "Cannot convert map into bo. Bo is null.");
        Map<String, Method> setters = getSetterMethods(bo);
        Set<String> attributeNames = new HashSet<>(Stream.of(bo.getAttributeNames()).map(String::toLowerCase).collect(Collectors.toSet()));
        if (bo.isSingleKey()) {
            attributeNames.add("id");
            attributeNames.add(bo.getIdName().toLowerCase() + "id");
        }
        for (Map.Entry<String, Object> entry : attributesMap.entrySet()) {
            String attrName = entry.getKey();
            if (attributeNames.contains(attrName.toLowerCase())) {
                setAttributeValue(bo, setters, attrName, entry.getValue());
            } else {
                Logger.logWarning("Attribute '" + attrName + "' not found in BO attribute list.");
            }
        }
        return bo;
    }

    /**
     * Fetches the setter map on each call, while fillBoFromMap fetches it once for all entries.
     */
    public static void setAttribute(BusinessObject bo, String attributeName, Object value) throws AttributeNotFoundException {
        setAttributeValue(bo, BaseDao.getSetterMethods(bo), attributeName, value);
    }

    /**
     * A name without a setter is ignored silently, but a setter that rejects its value raises
     * AttributeNotFoundException after logging.
     */
    public static void setAttributeValue(BusinessObject bo, Map<String, Method> setters, String attributeName, Object value) throws AttributeNotFoundException {
        Method setter = setters.get(attributeName.toLowerCase());
        if (setter == null) {
            return;
        }
        try {
            // Null skips conversion; for a primitive parameter invoke then throws
            // IllegalArgumentException, which ends as AttributeNotFoundException.
            if (value == null) {
                setter.invoke(bo, value);
                return;
            }
            // SoapUtils.convertValue adapts the value to the setter's single parameter type before
            // the call.
            Object convertedValue = SoapUtils.convertValue(value, setter.getParameterTypes()[0]);
            setter.invoke(bo, convertedValue);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Logger.logException(e);
            throw new AttributeNotFoundException(attributeName, bo);
        }
    }

    /**
     * Keys are the ids as strings, so a null id becomes the key null; two BOs with the same id
     * make Collectors.toMap throw IllegalStateException.
     */
    public static <B extends BusinessObject> Map<String, Object> toMapById(List<B> list, Function<B, Map<String, Object>> converter) {
        return list.stream()
                .collect(Collectors.toMap(e -> String.valueOf(e.getId()), converter));
    }

    /**
     * Includes null values but no byte-array attributes.
     */
    public static Map<String, Object> getBoAsMap(BusinessObject bo) {
        Objects.requireNonNull(bo, "Cannot convert BO into a map. BO is null.");
        return BaseDao.toMapOf(bo, bo.defAttributes(), false, true);
    }

    public static Map<String, Object> toMap(BusinessObject bo, boolean ignoreNull, boolean nonByteOnly) {
        Objects.requireNonNull(bo, "Cannot convert BO into a map. BO is null.");
        return BaseDao.toMapOf(bo, bo.defAttributes(), ignoreNull, nonByteOnly);
    }

    /**
     * Keys are lower-case attribute names; persistent BOs also get their id under the key id,
     * which an attribute also named id overwrites. An attribute with no getter, or whose getter
     * throws, is logged and left out.
     */
    public static Map<String, Object> toMapOf(BusinessObject bo, String[] attributes, boolean ignoreNull,
                                              boolean nonByteOnly) {
        Objects.requireNonNull(bo, "Cannot convert BO into a map. BO is null.");
        Objects.requireNonNull(attributes, "Cannot convert BO into a map. BO defAttribs is null.");
        Class<?> boClass = bo.getClass();
        Map<String, Object> resultsMap = new HashMap<>();
        if (bo.isPersistent()) {
            resultsMap.put("id", bo.getId());
        }
        Map<String, Method> getMethods = getGetterMethods(bo);
        for (String attribute : attributes) {
            Method method = getMethods.get(attribute.toLowerCase());
            if (method == null) {
                Logger.logWarning("Could not find method for attribute " + attribute + " for BO '" + boClass.getName() + "'.");
                continue;
            }
            // nonByteOnly drops byte-array getters before they are invoked.
            if (nonByteOnly && method.getReturnType() == byte[].class) {
                continue;
            }
            Object attributeValue;
            try {
                attributeValue = method.invoke(bo);
            } catch (Exception e) {
                Logger.logExceptionWithMessage(e, "Could not encode value of " + boClass + "." + method.getName() + " for map: " + e.getMessage());
                continue;
            }
            // With ignoreNull, a null value gets no key at all rather than a null entry.
            if (!ignoreNull || attributeValue != null) {
                resultsMap.put(attribute.toLowerCase(), attributeValue);
            }
        }
        return resultsMap;
    }

    // fills the null (or, with checkStrings, empty string) attributes of newBo with the values of oldBo
    public static <T extends BusinessObject> T mergeBo(T oldBo, T newBo, boolean checkStrings) {

        // Attribute names are lower-cased into a set, so each is handled once.
        Set<String> attributes = Stream.of(newBo.defAttributes()).map(String::toLowerCase).collect(Collectors.toSet());
        Map<String, Method> getterMap = BaseDao.getGetterMethods(oldBo);
        Map<String, Method> setterMap = BaseDao.getSetterMethods(newBo);
        for (String attribute : attributes) {
            // Only attributes with a getter on oldBo's class and a setter on newBo's class are
            // merged.
            if (setterMap.containsKey(attribute) && getterMap.containsKey(attribute)) {
                try {
                    Method getter = getterMap.get(attribute);
                    // The getter found on oldBo's class is also invoked on newBo to read its
                    // current value.
                    Object value = getter.invoke(newBo);
                    // With checkStrings an empty string counts as absent too: new "" and old "abc"
                    // give "abc"; a null old value leaves the new value as it was.
                    if (value == null || (checkStrings && value.getClass() == String.class && !StringUtil.isNotEmpty((String) value))) {
                        value = getter.invoke(oldBo);
                        if (value == null) {
                            continue;
                        }
                        setterMap.get(attribute).invoke(newBo, value);
                    }
                } catch (Exception e) {
                    // A failing attribute is logged and the loop goes on with the rest.
                    Logger.logError("Could not merge values to BO '" + newBo.getClass().getName() + "': " + e.getMessage());
                    Logger.logException(e);
                }
            }
        }
        return newBo;
    }

    /**
     * Copies only attributes whose lower-case name starts with the lower-cased prefix: prefix Addr
     * copies addrStreet but not street, and a null or empty prefix copies every attribute. Null
     * from or to returns to unchanged; a failing copy is logged and skipped.
     */
    public static <T extends BusinessObject> T copyPrefixed(T from, T to, String prefix) {
        if (from == null || to == null) {
            return to;
        }
        Map<String, Method> getters = BaseDao.getGetterMethods(from);
        Map<String, Method> setters = BaseDao.getSetterMethods(to);
        for (String attribute : from.defAttributes()) {
            String attributeLC = attribute.toLowerCase();
            if (StringUtil.isNotEmpty(prefix) && !attributeLC.startsWith(prefix.toLowerCase())) {
                continue;
            }
            Method getter = getters.get(attributeLC);
            if (getter == null) {
                Logger.logWarning("Could not find get method for attribute " + attribute + " for BO '" + from.getClass().getName() + "'.");
                continue;
            }
            Method setter = setters.get(attributeLC);
            if (setter == null) {
                Logger.logWarning("Could not find set method for attribute " + attribute + " for BO '" + from.getClass().getName() + "'.");
                continue;
            }
            try {
                setter.invoke(to, getter.invoke(from));
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                Logger.logException(e);
            }
        }
        return to;
    }

    /**
     * @return the ids of the given objects, in list order.
     */
    public static List<Long> getIdList(List<? extends BusinessObject> bos) {
        // Null ids stay in the list, unlike idsOf.
        return bos.stream().map(BusinessObject::getId).collect(Collectors.toList());
    }

    /**
     * @return the ids of the given objects.
     */
    public static Set<Long> getIdSet(List<? extends BusinessObject> bos) {
        // Duplicate ids collapse to one entry and a null id may appear once; idSetOf drops null
        // instead.
        return bos.stream().map(BusinessObject::getId).collect(Collectors.toSet());
    }

    /**
     * @return the given objects keyed by their id.
     */
    public static <T extends BusinessObject> Map<Long, T> toIdMap(List<T> bos) {
        // A later BO with the same id replaces the earlier one, unlike indexById, which throws; a
        // null id is a valid key here.
        Map<Long, T> map = new HashMap<>();
        for (T bo : bos) {
            map.put(bo.getId(), bo);
        }
        return map;
    }

    public static <T extends BusinessObject> T copyValues(BusinessObject from, T to) {
        // Copies every value, nulls included, with only the built-in exclusions.
        return copyValuesAll(from, to, false, null);
    }

    public static <T extends BusinessObject> T copyValuesFlag(BusinessObject from, T to, boolean ignoreNull) {
        return copyValuesAll(from, to, ignoreNull, null);
    }

    /**
     * excluded holds getter method names such as getName, not attribute names, because
     * copyValuesAll matches method names.
     */
    public static <T extends BusinessObject> T copyValuesExcluding(BusinessObject from, T to, String[] excluded) {
        return copyValuesAll(from, to, false, excluded);
    }

    /**
     * For each getter of from whose attribute also has a setter on to, finds the setter by turning
     * the leading get or is into set with the getter's return type as the parameter, then copies
     * the value. Methods named in the built-in list, in excluded or in from's optional attributes
     * are skipped by method name.
     */
    public static <T extends BusinessObject> T copyValuesAll(BusinessObject from, T to, boolean ignoreNull, String[] excluded) {
        if ((from == null) || (to == null)) {
            return to;
        }
        Set<String> methodToIgnore = new HashSet<>(excludedMethodNames);
        if (excluded != null) {
            methodToIgnore.addAll(Arrays.asList(excluded));
        }

        // Entries of the source's getOptionalAttributes join the skip list and are compared with
        // method names as well.
        String[] ignoredMethods = from.getOptionalAttributes();

        if (ignoredMethods != null) {
            methodToIgnore.addAll(Arrays.asList(ignoredMethods));
        }

        Map<String, Method> getterMap = BaseDao.getGetterMethods(from);
        Map<String, Method> setterMap = BaseDao.getSetterMethods(to);
        Class<?> classTo = to.getClass();
        for (Map.Entry<String, Method> getterEntry : getterMap.entrySet()) {
            if (!setterMap.containsKey(getterEntry.getKey())) {
                continue;
            }
            Method getMethod = getterEntry.getValue();
            String methodName = getMethod.getName();
            try {
                if (methodToIgnore.contains(methodName)) {
                    continue;
                }
                Method setMethod = null;
                if (methodName.startsWith("get")) {
                    // getMethod needs the exact parameter type among public methods, so a getter
                    // returning long does not find a setter taking Long.
                    setMethod = classTo.getMethod(methodName.replaceFirst("get", "set"), getMethod.getReturnType());
                } else if (methodName.startsWith("is")) {
                    setMethod = classTo.getMethod(methodName.replaceFirst("is", "set"), getMethod.getReturnType());
                }
                if (setMethod == null) {
                    continue;
                }
                Object valueFrom = getMethod.invoke(from);
                // With ignoreNull a null source value leaves the target's value in place.
                if (!ignoreNull) {
                    setMethod.invoke(to, valueFrom);
                } else if (valueFrom != null) {
                    setMethod.invoke(to, valueFrom);
                }
            } catch (NoSuchMethodException e) {
                // A setter not found is only traced; other failures are logged as errors and the
                // loop continues.
                Logger.logTrace("Did not find method '" + e.getMessage() + "' in BO '" + classTo.getName() + "'");
            } catch (Exception e) {
                Logger.logError("Could not copy value to BO '" + classTo.getName() + "': " + e.getMessage());
                Logger.logException(e);
            }
        }
        return to;
    }

    // splits the ids into chunks of at most 999 ids if there are more than 1000
    public static List<Collection<Long>> partitionIds(final Collection<Long> fullIdList) {
        // Null gives an empty list, not null.
        if (fullIdList == null) {
            return Collections.emptyList();
        }

        List<Collection<Long>> list;
        if (fullIdList.size() > 1000) {
            // Capacity hint only, ceil(size / 1000): 2500 ids give 3, matching chunks of 999, 999
            // and 502, while 1999 ids give 2 but three chunks of 999, 999 and 1 are made and the
            // list grows.
            int fullPartitionCnt = (int) Math.ceil(fullIdList.size() / 1000.0);
            list = new ArrayList<>(fullPartitionCnt);
            List<Long> ids = new ArrayList<>(fullIdList);
            int listSize = ids.size();
            int chunkSize = 999;
            for (int i = 0; i < listSize; i += chunkSize) {
                // Chunks are subList views of a private copy, so later changes to the input do not
                // reach them, but all chunks share that copy.
                list.add(ids.subList(i, Math.min(listSize, i + chunkSize)));
            }
        } else {
            // Up to 1000 ids, e.g. exactly 1000, the single chunk is the given collection itself,
            // not a copy.
            list = new ArrayList<>(1);
            list.add(fullIdList);
        }

        return list;
    }

    @NotNull
    public static <T extends BusinessObject> Map<Long, T> indexById(List<T> records) {
        // Duplicate ids make Collectors.toMap throw IllegalStateException; toIdMap instead keeps
        // the later BO.
        return indexBy(records, BusinessObject::getId);
    }

    @NotNull
    public static <T extends BusinessObject, K> Map<K, T> indexBy(List<T> records, Function<T, ? extends K> getKey) {
        // A null list is rejected here; duplicate keys throw IllegalStateException.
        Objects.requireNonNull(records);
        return records.stream().collect(Collectors.toMap(getKey, Function.identity()));
    }

    public static List<Long> idsOf(List<? extends BusinessObject> bos) {
        // Null in, null out; null ids are dropped.
        if (bos == null) {
            return null;
        }
        return bos.stream()
                .map(BusinessObject::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public static Set<Long> idSetOf(List<? extends BusinessObject> bos) {
        // Same as idsOf but as a set, so a repeated id appears once.
        if (bos == null) {
            return null;
        }
        return bos.stream()
                .map(BusinessObject::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    public static Long idOf(BusinessObject bo) {
        return bo == null ? null : bo.getId();
    }

    /**
     * @param schedule is used to get the alert configuration
     * @param subject is the mail subject (will be amended by hostname in any case)
     * @param text is the mail text
     */
    public static void sendScheduleMail(Schedule schedule, String subject, String text) {
        // Sends only when the schedule's alert flag is true; see the five-argument form.
        sendScheduleMail(schedule, subject, text, null, false);
    }

    /**
     * An explicit toAdress is always used, without cc, and schedule is then not read, so it may be
     * null; without one the schedule's alert flag decides, using its alert admin's to and cc and
     * the mail settings' to address as fallback. Failures are logged, never thrown.
     */
    public static void sendScheduleMail(Schedule schedule, String subject, String text, String toAdress, boolean ignoreAddressError) {

        RequestContext ctx = RequestContext.getInstance();

        MailSettings mailSettings = ctx.getComponentHolder().getMailSettings();
        boolean shouldInform = null != toAdress;
        try {
            String to = toAdress;
            String cc = null;
            if (!shouldInform) {
                // without an explicit recipient the schedule's alert settings decide
                if (null != schedule.getAlertEmailFlag() && schedule.getAlertEmailFlag()) {
                    shouldInform = true;

                    AlertAdmin admin = schedule.getAlertAdmin();
                    cc = (admin == null) ? null : admin.getMailCC();
                    to = (admin == null) ? null : admin.getMailTo();
                    if (null == to) {
                        to = mailSettings.getToAddress();
                    }
                }
            }
            if (shouldInform) {
                String from = mailSettings.getFromAddress();
                String hostName = Url.getLocalIp();
                // The local host's address is appended to the subject in parentheses, so subject S
                // becomes S followed by the host in brackets.
                subject += " (" + hostName + ")";
                int minVersionMinor = ctx.getSettings().getTlsMinVersionMinor();
                int maxVersionMinor = ctx.getSettings().getTlsMaxVersionMinor();
                Logger.logInfo("Sending e-mail to \"" + to + "\", subject=\"" + subject + "\", text=\"" + text + "\".");
                MailSender.sendMail(text, null, to, cc, from, subject, null, mailSettings.getHostPort(), ctx.getTlsSessionCache(), mailSettings.getMinInterval(), mailSettings.getMinInterval());
            }
        } catch (Exception e) {
            Logger.logException(e);
            Logger.logError("Could not send e-mail to "
                    + (null == toAdress ? "schedule administrator" : toAdress) + ": " + e);
        }

        // Written whenever no send was tried, including when the alert flag is false or null, with
        // the same wording in both cases.
        if (!shouldInform) {
            Logger.logInfo("No schedule administrator configured. E-mail with subject=\"" + subject + "\", text=\"" + text + "\" is not sent.");
        }
    }

    /**
     * True when the adapter classifies the exception as a unique-key violation; insertIterator's
     * secure loop uses this to continue past duplicates.
     */
    public boolean isSqlRetryable(Exception sqlException) {
        return getDbAdapter().isUniqueViolationError(sqlException);
    }

    public boolean isSqlFatal(Exception sqlException) {
        return getDbAdapter().isRetryable(sqlException);
    }

    /**
     * Inserts one BO through saveBoFlagged. When the adapter's getTimeout() returns 3, a matching
     * row is looked for first and, if one exists, an SQLException with the adapter's duplicate-key
     * text is thrown instead of inserting.
     */
    public <T extends BusinessObject> void insertBoSafe(T bo, Connection conn)
            throws DatabaseException, LengthLimitException, ServiceException, SQLException {
        if (getDbAdapter().getTimeout() == 3) {
            // check for an existing row first instead of letting the insert fail
            String tableName = getQualifiedTableName(bo);
            long signedDocHashDbCount = 0;
            long scheduleLockDbCount = 0;
            // SignedDocHash rows match on sig hash, over-hash id and counter, ScheduleLock rows on
            // schedule id only, and any other BO on all its current values.
            if (bo instanceof SignedDocHash) {
                SignedDocHash record = (SignedDocHash) bo;
                SignedDocHash searchObj = new SignedDocHash();
                ByteKey sigHash = record.getSigHash();
                searchObj.setSigHash(sigHash);
                Long overHashId = record.getOverHashId();
                searchObj.setOverHashId(overHashId);
                int counter = record.getCounter();
                searchObj.setCounter(Integer.valueOf(counter));
                List<SignedDocHash> dbObjects = findByExample(searchObj, conn);
                signedDocHashDbCount = dbObjects.size();
                if (signedDocHashDbCount > 0) {
                    byte[] data = sigHash.getBytes();
                    String base64Encoded;
                    try {
                        base64Encoded = new String(Base64Codec.encode(data, false), StandardCharsets.UTF_8);
                        Logger.logTrace("Found SignedDocHash on INX0019 (" + base64Encoded + ", " + overHashId + ", " + counter + ")");
                    } catch (Exception e) {
                        throw new DatabaseException("Error found in Base64.encodeAsByteArray().");
                    }
                }
            } else if (bo instanceof ScheduleLock) {
                Long scheduleId = ((ScheduleLock) bo).getScheduleId();
                ScheduleLock searchObj = new ScheduleLock();
                searchObj.setScheduleId(scheduleId);
                List<ScheduleLock> dbObjects = findByExample(searchObj, conn);
                // Stays empty unless a lock exists; it is used only in the trace message.
                String dbLockServer = "";
                if (!dbObjects.isEmpty()) {
                    scheduleLockDbCount = dbObjects.size();
                    ScheduleLock firstFound = dbObjects.get(0);
                    // Looks up the server for the trace entry through a SecPKIServerDao sharing
                    // this DAO's context and session; if that lookup throws, the insert does not
                    // happen.
                    final SecPKIServerDao serverDao = new SecPKIServerDao(context, session);
                    dbLockServer = serverDao.getById(firstFound.getDateCreated(), conn).getHostname();
                }
                if (scheduleLockDbCount > 0) {
                    Logger.logTrace("Found ScheduleLock on Schedule " + scheduleId + " created by SecPKIServer " + dbLockServer + ".");
                }
            } else {
                List<T> dbObjects = findByExample(bo, conn);
                long dbCount = dbObjects.size();
                // Both counters get the same count, so the single check below covers the generic
                // case too.
                signedDocHashDbCount = dbCount;
                scheduleLockDbCount = dbCount;
            }

            if (signedDocHashDbCount > 0 || scheduleLockDbCount > 0) {
                // Nothing is written when a match exists; the message carries the table name after
                // the duplicate-key text.
                throw new SQLException(PostgresDatabase.duplicateKeyMessage + " on " + tableName
                        + " (Exception simulated after select. Postgres transaction would break with real Exception.)");
            } else {
                saveBoFlagged(bo, conn, bo.isSingleKey());
            }
        } else {
            saveBoFlagged(bo, conn, bo.isSingleKey());
        }
    }

    /** A call to the database adapter, which reports non-SQL failures as SecSignerException. */
    private interface AdapterCall<R, X extends Exception> {
        /**
         * Lets lambdas declare the adapter's checked exceptions plus one more type X, such as
         * LengthLimitException, which adapterCall passes on; void adapter calls return null to fit
         * R.
         */
        R run() throws SecSignerException, SQLException, X;
    }

    /**
     * Runs an adapter call and passes its SecSignerException on as the ServiceException that the
     * DAO methods declare, keeping status and cause.
     */
    private static <R, X extends Exception> R adapterCall(AdapterCall<R, X> call) throws ServiceException, SQLException, X {
        try {
            return call.run();
        } catch (ServiceException e) {
            // Rethrown as it is, so it is not wrapped again.
            throw e;
        } catch (SecSignerException e) {
            ServiceException se = new ServiceException(e.getStatus(), e.getMessage());
            se.initCause(e);
            throw se;
        } catch (SQLException e) {
            // a row that the database's keys refuse (class 23), as JDBC names it and the callers catch it
            if (e.getSQLState() != null && e.getSQLState().startsWith("23") && !(e instanceof SQLIntegrityConstraintViolationException)) {
                // A state such as 23505 is rewrapped with message, state, vendor code and cause,
                // while 40001 or a null state is rethrown unchanged; an exception already of the
                // integrity type is never wrapped again.
                throw new SQLIntegrityConstraintViolationException(e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
            }
            throw e;
        }
    }

    /**
     * Return name and right quoting char for the database
     *
     * @param name - name of table or field to quote
     * @return the name with correct quoting required for the DB
     */

    protected String quoteIdentifier(String name) {
        // Quoting comes from the current adapter, so the same name can be quoted differently per
        // database.
        return getDbAdapter().quoteName(name);
    }

    /**
     * Resets the shared name set, then runs checkSchema on a fixed list of DAOs, each built with
     * the given context and no session, and finally lets the adapter check the collected table
     * names under the label BL. Any false result ends in SQLException after every check has run.
     */
    public static void checkAllSchemas(RequestContext context, DbOperations dbAdapter, Connection conn) throws SQLException {
        Logger.logTrace("Will check whether all BLs match the database schema.");
        checkedTableNames = new HashSet<>();
        // &= on booleans does not short-circuit, so every DAO is checked and logged even after the
        // first mismatch.
        boolean result = true;
        result &= new AccessTokenDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ActionCodeTypeStorage(context, null).checkSchema(dbAdapter, conn);
        result &= new ActionTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ActiveSoftSignDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ActiveUserDao(context, null).checkSchema(dbAdapter, conn);
        result &= new AlertAdminBl(context, null).checkSchema(dbAdapter, conn);
        result &= new AlertTypeBl(context, null).checkSchema(dbAdapter, conn);
        result &= new AlgoCatDao(context, null).checkSchema(dbAdapter, conn);
        result &= new AlignmentTypeBl(context, null).checkSchema(dbAdapter, conn);
        result &= new SecSignIdUseSearch(context, null).checkSchema(dbAdapter, conn);
        result &= new AppKeyProtectionDao(context, null).checkSchema(dbAdapter, conn);
        result &= new AppUpdateMsgDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ArchDocumentDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ArchPortfolioManager(context, null).checkSchema(dbAdapter, conn);
        result &= new AutoGenCertCondDao(context, null).checkSchema(dbAdapter, conn);
        result &= new AutoSigPosDao(context, null).checkSchema(dbAdapter, conn);
        result &= new BbsExportHistDao(context, null).checkSchema(dbAdapter, conn);
        result &= new BoErrorTypeBl(context, null).checkSchema(dbAdapter, conn);
        result &= new CardReaderDao(context, null).checkSchema(dbAdapter, conn);
        result &= new CardReaderTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new CertificateConfDao(context, null).checkSchema(dbAdapter, conn);
        result &= new CertificateTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OcspResponseImporter(context, null).checkSchema(dbAdapter, conn);
        result &= new CertProfAttrSelProvider(context, null).checkSchema(dbAdapter, conn);
        result &= new CertProfileDomainService(context, null).checkSchema(dbAdapter, conn);
        result &= new CertProfileDao(context, null).checkSchema(dbAdapter, conn);
        result &= new CertProfSignModeFactory(context, null).checkSchema(dbAdapter, conn);
        result &= new CertServiceMgrDao(context, null).checkSchema(dbAdapter, conn);
        result &= new CertSrvMgrTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new CertStackDownldDao(context, null).checkSchema(dbAdapter, conn);
        result &= new CertStatChkTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new CityLocationBl(context, null).checkSchema(dbAdapter, conn);
        result &= new CityWhoIsIPBl(context, null).checkSchema(dbAdapter, conn);
        result &= new CnfgImpExpTablesBl(context, null).checkSchema(dbAdapter, conn);
        result &= new ComponentDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ComponentTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ContactTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new CountryBl(context, null).checkSchema(dbAdapter, conn);
        result &= new CountryWhoIsIPBl(context, null).checkSchema(dbAdapter, conn);
        result &= new CrlHistoryDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ExpiryWarningDao(context, null).checkSchema(dbAdapter, conn);
        result &= new CrtProfExtKeyUsgDao(context, null).checkSchema(dbAdapter, conn);
        result &= new PasswordSendModeModel(context, null).checkSchema(dbAdapter, conn);
        result &= new CryptoAlgStore(context, null).checkSchema(dbAdapter, conn);
        result &= new CryptoKeyDataStore(context, null).checkSchema(dbAdapter, conn);
        result &= new CryptoKeyStore(context, null).checkSchema(dbAdapter, conn);
        result &= new CryptoTokenDao(context, null).checkSchema(dbAdapter, conn);
        result &= new DashbrdPositionBl(context, null).checkSchema(dbAdapter, conn);
        result &= new DataDeletionHistDao(context, null).checkSchema(dbAdapter, conn);
        result &= new DataDeletionTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserGroupDataItemAccessService(context, null).checkSchema(dbAdapter, conn);
        result &= new DataItemService(context, null).checkSchema(dbAdapter, conn);
        result &= new DataProcessService(context, null).checkSchema(dbAdapter, conn);
        result &= new DataTypeBl(context, null).checkSchema(dbAdapter, conn);
        result &= new DeletedSecSignIdDao(context, null).checkSchema(dbAdapter, conn);
        result &= new DocTimestampTypeBl(context, null).checkSchema(dbAdapter, conn);
        result &= new DocTypeBl(context, null).checkSchema(dbAdapter, conn);
        result &= new DuplCheckConfDao(context, null).checkSchema(dbAdapter, conn);
        result &= new DuplCheckItemDao(context, null).checkSchema(dbAdapter, conn);
        result &= new EidConfigService(context, null).checkSchema(dbAdapter, conn);
        result &= new EidConfigTypeService(context, null).checkSchema(dbAdapter, conn);
        result &= new SmtpSignMailHandler(context, null).checkSchema(dbAdapter, conn);
        result &= new EncryptionConditionService(context, null).checkSchema(dbAdapter, conn);
        result &= new EncryptionConditionHistoryService(context, null).checkSchema(dbAdapter, conn);
        result &= new EMailGroupDao(context, null).checkSchema(dbAdapter, conn);
        result &= new EMailGroupTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new EMailGroupUserGrpsManager(context, null).checkSchema(dbAdapter, conn);
        result &= new InboxAccessService(context, null).checkSchema(dbAdapter, conn);
        result &= new InboxService(context, null).checkSchema(dbAdapter, conn);
        result &= new EmailPartService(context, null).checkSchema(dbAdapter, conn);
        result &= new EMailPatternManager(context, null).checkSchema(dbAdapter, conn);
        result &= new EMailPttrnTypeManager(context, null).checkSchema(dbAdapter, conn);
        result &= new EmailRecipientService(context, null).checkSchema(dbAdapter, conn);
        result &= new SignatureConditionService(context, null).checkSchema(dbAdapter, conn);
        result &= new SignatureConditionHistoryService(context, null).checkSchema(dbAdapter, conn);
        result &= new EmailSignUserIdDao(context, null).checkSchema(dbAdapter, conn);
        result &= new EMailValPatternDao(context, null).checkSchema(dbAdapter, conn);
        result &= new EvidRecCacheDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ExtAppUserService(context, null).checkSchema(dbAdapter, conn);
        result &= new ExternalUserDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ExtLdapDirService(context, null).checkSchema(dbAdapter, conn);
        result &= new ExtLdapUseCaseService(context, null).checkSchema(dbAdapter, conn);
        result &= new ExtPersDatShadowDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ExtPersonDataDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ExtSecSignIdDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ExtSecSignIdServDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ExtUserGroupService(context, null).checkSchema(dbAdapter, conn);
        result &= new ExtUserGroupTypeService(context, null).checkSchema(dbAdapter, conn);
        result &= new FidoAllowAaguidService(context, null).checkSchema(dbAdapter, conn);
        result &= new FidoCredentialService(context, null).checkSchema(dbAdapter, conn);
        result &= new FidoSettingsService(context, null).checkSchema(dbAdapter, conn);
        result &= new FieldDao(context, null).checkSchema(dbAdapter, conn);
        result &= new FormDao(context, null).checkSchema(dbAdapter, conn);
        result &= new FormComponentDao(context, null).checkSchema(dbAdapter, conn);
        result &= new FormFieldValueDao(context, null).checkSchema(dbAdapter, conn);
        result &= new FormHistoryService(context, null).checkSchema(dbAdapter, conn);
        result &= new FormInstanceService(context, null).checkSchema(dbAdapter, conn);
        result &= new FormStatusService(context, null).checkSchema(dbAdapter, conn);
        result &= new FormWorkflowStepDao(context, null).checkSchema(dbAdapter, conn);
        result &= new FormWorkflPfStepDao(context, null).checkSchema(dbAdapter, conn);
        result &= new FourEyesPrincipalConfDao(context, null).checkSchema(dbAdapter, conn);
        result &= new FrozenUserDao(context, null).checkSchema(dbAdapter, conn);
        result &= new GenderTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new GenericUserGroupRepository(context, null).checkSchema(dbAdapter, conn);
        result &= new GenGrpHierarchyDao(context, null).checkSchema(dbAdapter, conn);
        result &= new GenUserGroupTypeService(context, null).checkSchema(dbAdapter, conn);
        result &= new GlobLoginSettingRepository(context, null).checkSchema(dbAdapter, conn);
        result &= new GroupTemplateDao(context, null).checkSchema(dbAdapter, conn);
        result &= new GroupTemplateGenericUserGroupDao(context, null).checkSchema(dbAdapter, conn);
        result &= new GrpLoginGroupRepository(context, null).checkSchema(dbAdapter, conn);
        result &= new GrpLoginMethodRepository(context, null).checkSchema(dbAdapter, conn);
        result &= new GrpLoginSettingDao(context, null).checkSchema(dbAdapter, conn);
        result &= new GrpLoginSZIpRngRepository(context, null).checkSchema(dbAdapter, conn);
        result &= new GrpLoginSZUsageRepository(context, null).checkSchema(dbAdapter, conn);
        result &= new GrpLoginUseCaseDao(context, null).checkSchema(dbAdapter, conn);
        result &= new IdCardDao(context, null).checkSchema(dbAdapter, conn);
        result &= new IdCardTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new IdentVerifyHstryDao(context, null).checkSchema(dbAdapter, conn);
        result &= new IdProfileDao(context, null).checkSchema(dbAdapter, conn);
        result &= new IdProfileConfDao(context, null).checkSchema(dbAdapter, conn);
        result &= new IdProfileSecSignIdDao(context, null).checkSchema(dbAdapter, conn);
        result &= new IdProfileShadowDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ImportContDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ImportMediumDao(context, null).checkSchema(dbAdapter, conn);
        result &= new IncrHashTreeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new IncrHashTreeMsgDao(context, null).checkSchema(dbAdapter, conn);
        result &= new IssuedTimestampDao(context, null).checkSchema(dbAdapter, conn);
        result &= new LanguageDao(context, null).checkSchema(dbAdapter, conn);
        result &= new LdapUseCaseTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new LicenceCounterDao(context, null).checkSchema(dbAdapter, conn);
        result &= new LicenceOldIdsDao(context, null).checkSchema(dbAdapter, conn);
        result &= new LoginTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new LogMessageAlertStorage(context, null).checkSchema(dbAdapter, conn);
        result &= new LogSubjectTypeStorage(context, null).checkSchema(dbAdapter, conn);
        result &= new MobDeviceShadowDao(context, null).checkSchema(dbAdapter, conn);
        result &= new MobileDeviceDao(context, null).checkSchema(dbAdapter, conn);
        result &= new MobileDeviceTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new InputLocationService(context, null).checkSchema(dbAdapter, conn);
        result &= new OcspCertIDIssuerDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OcspRespManager(context, null).checkSchema(dbAdapter, conn);
        result &= new OcspResponseStore(context, null).checkSchema(dbAdapter, conn);
        result &= new OcspStatusTypeManager(context, null).checkSchema(dbAdapter, conn);
        result &= new OcspTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OidcClientDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OidcClientUsrGroupDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OidcIdTokenDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OidcTokenAttribDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OidcAutoGroupDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OrgDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OrgCACheckConfManager(context, null).checkSchema(dbAdapter, conn);
        result &= new OrgConfigDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OrgThemeColorDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OrgThemeFontService(context, null).checkSchema(dbAdapter, conn);
        result &= new OrgThemeImageService(context, null).checkSchema(dbAdapter, conn);
        result &= new OrgThemeStyleDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OrgThemeTextDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OrgLtaAccessManager(context, null).checkSchema(dbAdapter, conn);
        result &= new OrgPersonDataDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OrgProcessAccessService(context, null).checkSchema(dbAdapter, conn);
        result &= new OrgScheduleDao(context, null).checkSchema(dbAdapter, conn);
        result &= new OverHashEvidRecManager(context, null).checkSchema(dbAdapter, conn);
        result &= new OverHashLockManager(context, null).checkSchema(dbAdapter, conn);
        result &= new PersonDao(context, null).checkSchema(dbAdapter, conn);
        result &= new PersonDataChoiceService(context, null).checkSchema(dbAdapter, conn);
        result &= new PersonDataStatusService(context, null).checkSchema(dbAdapter, conn);
        result &= new PersonDataTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new PersonShadowManager(context, null).checkSchema(dbAdapter, conn);
        result &= new PersUsrIdSecSignIdService(context, null).checkSchema(dbAdapter, conn);
        result &= new PflDwnldHistoryService(context, null).checkSchema(dbAdapter, conn);
        result &= new PinAccountService(context, null).checkSchema(dbAdapter, conn);
        result &= new PinErrorDao(context, null).checkSchema(dbAdapter, conn);
        result &= new PinTanAdminDao(context, null).checkSchema(dbAdapter, conn);
        result &= new PluginRegDao(context, null).checkSchema(dbAdapter, conn);
        result &= new PluginTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new PolicyTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new QualCertTypeFactory(context, null).checkSchema(dbAdapter, conn);
        result &= new ProcessAccessDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ProfileChangeManager(context, null).checkSchema(dbAdapter, conn);
        result &= new ProfileChangeTypeManager(context, null).checkSchema(dbAdapter, conn);
        result &= new PublicKeyTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new PushNotiSettingsDao(context, null).checkSchema(dbAdapter, conn);
        result &= new CertProfileMappingDao(context, null).checkSchema(dbAdapter, conn);
        result &= new RegAuthExtLdapDirDao(context, null).checkSchema(dbAdapter, conn);
        result &= new RegAuthUserGroupManager(context, null).checkSchema(dbAdapter, conn);
        result &= new Dialogs(context, null).checkSchema(dbAdapter, conn);
        result &= new RegAuthPinLetterService(context, null).checkSchema(dbAdapter, conn);
        result &= new RegASmartCrdProfDao(context, null).checkSchema(dbAdapter, conn);
        result &= new RegistAuthManager(context, null).checkSchema(dbAdapter, conn);
        result &= new RemoteSigHstryManager(context, null).checkSchema(dbAdapter, conn);
        result &= new RemoteSigProvManager(context, null).checkSchema(dbAdapter, conn);
        result &= new RemSigActionTypeManager(context, null).checkSchema(dbAdapter, conn);
        result &= new RemSigHstryConfManager(context, null).checkSchema(dbAdapter, conn);
        result &= new RemSigHstryViewManager(context, null).checkSchema(dbAdapter, conn);
        result &= new RemSigProvAccntBo(context, null).checkSchema(dbAdapter, conn);
        result &= new RemSigProvTypeBo(context, null).checkSchema(dbAdapter, conn);
        result &= new RevocReasonDao(context, null).checkSchema(dbAdapter, conn);
        result &= new CrlImporter(context, null).checkSchema(dbAdapter, conn);
        result &= new RestrictCodeTranChanDao(context, null).checkSchema(dbAdapter, conn);
        result &= new RestrictMailSendSettingsDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SamlAttrFormatTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SamlAttrServiceProviderDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SamlIdentityProvDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SamlRespAttribDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SamlServiceProvDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SamlSettingsDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SamlSpAuthMethodDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SamlLdapDirDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SamlSPUserGroupDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ScheduleDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ScheduleLockDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ScheduleLogDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SchedulePeriodDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SealConfigDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SecPKIAdminDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SecPKILogLevelStorage(context, null).checkSchema(dbAdapter, conn);
        result &= new SecPKIServerDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SecSigExtDataDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SecSignatureService(context, null).checkSchema(dbAdapter, conn);
        result &= new SecSigOcspRespDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SecSignIdBL(context, null).checkSchema(dbAdapter, conn);
        result &= new SecSignIdDelTypeBL(context, null).checkSchema(dbAdapter, conn);
        result &= new SecSignIDShadowDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SecSignIdUseBL(context, null).checkSchema(dbAdapter, conn);
        result &= new SecSignIdUseTypeBL(context, null).checkSchema(dbAdapter, conn);
        result &= new SecSignReqQStateDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SecSignReqQueueEDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SigContextTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SigDocHashTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SigDocOverHashDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SigDocOverSigDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SigExtDataDao(context, null).checkSchema(dbAdapter, conn);
        result &= new TranslationDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SigAnnotationDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SigAnnotCntctInfoDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SigAnnotTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SigImgService(context, null).checkSchema(dbAdapter, conn);
        result &= new SigImgTypeService(context, null).checkSchema(dbAdapter, conn);
        result &= new SignatureTypeService(context, null).checkSchema(dbAdapter, conn);
        result &= new SignConfigDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SignDataTypeService(context, null).checkSchema(dbAdapter, conn);
        result &= new SignedDocHashIdAssigner(context, null).checkSchema(dbAdapter, conn);
        result &= new SignUpConfManager(context, null).checkSchema(dbAdapter, conn);
        result &= new SignUpInviteService(context, null).checkSchema(dbAdapter, conn);
        result &= new SignUpItemDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SigRelatedHashDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SmartcardActTypeService(context, null).checkSchema(dbAdapter, conn);
        result &= new SmartcardRenewalInvitation(context, null).checkSchema(dbAdapter, conn);
        result &= new SmartcardHistoryDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SmartcardIdProfTask(context, null).checkSchema(dbAdapter, conn);
        result &= new SmartcardProfileService(context, null).checkSchema(dbAdapter, conn);
        result &= new SmartcardUserCrtStore(context, null).checkSchema(dbAdapter, conn);
        result &= new SmartCardCertProfDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SmsHistoryDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SmsProvConfigDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SoftKeyCACertDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SoftSignUnitDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SoftSignUnitHistStore(context, null).checkSchema(dbAdapter, conn);
        result &= new SoftSignUserGrpDao(context, null).checkSchema(dbAdapter, conn);
        result &= new TextService(context, null).checkSchema(dbAdapter, conn);
        result &= new TimestampQuotaDao(context, null).checkSchema(dbAdapter, conn);
        result &= new TLSSessionDao(context, null).checkSchema(dbAdapter, conn);
        result &= new TransRelHstryBl(context, null).checkSchema(dbAdapter, conn);
        result &= new TrustedCAManager(context, null).checkSchema(dbAdapter, conn);
        result &= new TrustedCAAccessDao(context, null).checkSchema(dbAdapter, conn);
        result &= new TrustedCaCertService(context, null).checkSchema(dbAdapter, conn);
        result &= new TrustedCaUrlDao(context, null).checkSchema(dbAdapter, conn);
        result &= new TrustedCaUrlDao2(context, null).checkSchema(dbAdapter, conn);
        result &= new TrustedListDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserAgentDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserCertExpWrnDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserCertificateManager(context, null).checkSchema(dbAdapter, conn);
        result &= new UserCertSourceFactory(context, null).checkSchema(dbAdapter, conn);
        result &= new UserConfigDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserContingentDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserContingentSuDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserCrtBelongsToDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserGroupAgentDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserGroupAttributeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserGroupDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserGroupIpRangeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserIdService(context, null).checkSchema(dbAdapter, conn);
        result &= new UserIdLgnTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserIdOtpDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserIdTrustedIdDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserIdTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserReminderDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserReminderTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserRoleDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserStatusDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserStatusHistoryDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserStatusShadowDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserStatusTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UsrCntngntAssignDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UsrCntngntHistryDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserCrtNameAttrDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UserGroupExtGroupMapDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WflActionOptionDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WflContextGrpsDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WflDocSigAnnotDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WflEmailHistoryDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowMetaDataTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowPfDocSigAnnotDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowPfSignerChangeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowPfStepSignerDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowPresetGroupDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ProcureGroupDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ProcurePatternDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SigPosDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SigPosObjDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SigPosObjTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WfPfAnnotOptionsDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WfPfAnOptPortfDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WfPfAnOptWorkflDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflAccessDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflAccessTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflActionTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflAdminDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflApprovalDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflApprovDataDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflApprTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflClosureDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflDocAccessDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflDocHistoryDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflDocPatternDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflDocTmpltDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflDocTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflDocumentDao(context, null).checkSchema(dbAdapter, conn);
        result &= new NotesHistoryDao(context, null).checkSchema(dbAdapter, conn);
        result &= new StepSignerResolver(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowService(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowConfService(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowContextService(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowHistoryService(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowManagerService(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowObserverService(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowPresetService(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowSettingsDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflowStepDao(context, null).checkSchema(dbAdapter, conn);
        result &= new ApprovalDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflPfClosureDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflPfDocAccessDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflPfDocChLogDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflPfDocCheckDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflPfMailPattrnDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflPfManagerDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflPfMessageDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflPfMetaDataDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflPfObserverDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflPfRefuseDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflPfStepDao(context, null).checkSchema(dbAdapter, conn);
        result &= new PortfolioStepDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UploadDocDatDao(context, null).checkSchema(dbAdapter, conn);
        result &= new UploadDocRequestDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflPortfolioJob(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflProtConfService(context, null).checkSchema(dbAdapter, conn);
        result &= new RevsnDocDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SignerTypeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorkflStepSignerDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WorksForDao(context, null).checkSchema(dbAdapter, conn);
        result &= new WRejHistEntriesDao(context, null).checkSchema(dbAdapter, conn);
        result &= new PfStepChangeDao(context, null).checkSchema(dbAdapter, conn);
        result &= new PfSignerReminderDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SignerPatternDao(context, null).checkSchema(dbAdapter, conn);
        result &= new BulkSignProcessDao(context, null).checkSchema(dbAdapter, conn);
        result &= new BlkSgnPStepSignerDao(context, null).checkSchema(dbAdapter, conn);
        result &= new NotificationDao(context, null).checkSchema(dbAdapter, conn);
        result &= new NotificationConfDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SmtpSignConfigDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SmtpSignClientsDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SmtpSignDivertToDao(context, null).checkSchema(dbAdapter, conn);
        result &= new SmtpSignSubjReplDao(context, null).checkSchema(dbAdapter, conn);
        result &= new MailAdminConfigManager(context, null).checkSchema(dbAdapter, conn);

        // Runs after every DAO has added its table name, so the adapter sees the complete set.
        result &= dbAdapter.checkTable(checkedTableNames, "BL", conn);
        if (!result) {
            throw new SQLException("Not all BLs match the database schema. See the log file for details.");
        } else {
            Logger.logInfo("All BLs match the database schema (or difference tolerated).");
        }
    }

    /**
     * Checks the schema of the table
     *
     * @param dbAdapter
     * @param conn
     * @return true if the table matches to the qbe.
     */
    public boolean checkSchema(DbOperations dbAdapter, Connection conn) throws SQLException {
        // The name is recorded in upper case before the checks, so it is in the set even when the
        // check below fails.
        String tblName = getTableNameOfBo();
        Logger.logDump("Checking tablename " + tblName);
        checkedTableNames.add(tblName.toUpperCase());
        BusinessObject qbe = createBo();
        if (null == qbe) {
            Logger.logError("createBo() not yet implemented for " + getClass().getName());
            return false;
        } else {
            // Includes byte-array attributes and null values; a value already set on a fresh BO is
            // only warned about, not counted as a mismatch.
            Map<String, ?> serVals = toMap(qbe, false, false);
            for (Map.Entry<String, ?> serVal : serVals.entrySet()) {
                if (serVal.getValue() != null) {
                    Logger.logWarning("The value '" + serVal.getKey() + "' of BO '" + qbe.getClass().getName() + "' is initialized at BO initialization.");
                }
            }
            // The adapter decides whether the table matches; only its answer is returned.
            boolean result = dbAdapter.existsObject(qbe, tblName, conn);
            if (!result) {
                Logger.logError(tblName + " does not match BO or has incorrect ATTRIBUTES.");
            }
            return result;
        }
    }

    /**
     * Copies the values of the attributes that both business objects have from <code>from</code> to
     * <code>to</code> (for example a shadow entry into the object it stands for). The id stays.
     */
    public static void copyFields(BusinessObject from, BusinessObject to) {
        // Walks to's attributes, skipping id and any attribute without a getter on from, a setter
        // on to, or matching types.
        Map<String, Method> getters = getGetterMethods(from);
        Map<String, Method> setters = getSetterMethods(to);
        for (String attribute : to.defAttributes()) {
            String key = attribute.toLowerCase();
            Method getter = getters.get(key);
            Method setter = setters.get(key);
            // isAssignableFrom is false between a primitive and its wrapper, so a getter returning
            // long and a setter taking Long are skipped.
            if ("id".equals(key) || getter == null || setter == null
                    || !setter.getParameterTypes()[0].isAssignableFrom(getter.getReturnType())) {
                continue;
            }
            try {
                setter.invoke(to, getter.invoke(from));
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A failing attribute is logged and the rest are still copied.
                Logger.logExceptionWithMessage(e, "Cannot copy attribute '" + attribute + "' of " + from.getClass().getSimpleName());
            }
        }
    }

    /**
     * Prepares an object for an update: the named attributes keep their stored values, so they are
     * cleared and left out of the update; then the modification fields are set and the object is
     * validated.
     */
    public void validateFields(AssocBO bo, List<String> keptAttributes) throws BoException {
        // Each name goes through setAttribute: unknown names are ignored, and a primitive setter
        // rejects null with AttributeNotFoundException.
        for (String attribute : keptAttributes) {
            setAttribute(bo, attribute, null);
        }
        // Stamping and validation follow the clearing, so validate sees the cleared attributes.
        prepareForUpdate(bo);
    }
}
