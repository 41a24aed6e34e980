/*
 * Generic DAO base that fixes a schema name and a business-object table name at construction,
 * returning the first from getSchemaName and the adapter for the second from getDbAdapter. The
 * static checkSchemas resets the shared checked-table set, runs checkSchema on four DAOs and
 * checkTable on one further table, and throws an SQLException if any of these checks returns
 * false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;

public abstract class BlSchemaChecker <T extends BusinessObject> extends BaseDao<T> {
    /** The schema name to use. */
    private String description;

    /** Name of the BO type whose database adapter is used for the check. */
    private String tableName;

    /**
     * schemaName is kept in the description field, which getSchemaName returns.
     */
    protected BlSchemaChecker(RequestContext ctx, DaoConfig daoConfig, String schemaName, String tableName) {
        super(ctx, daoConfig);
        this.description = schemaName;
        this.tableName = tableName;
    }

    @Override
    public String getSchemaName() {
        return this.description;
    }

    @Override
    public DbOperations getDbAdapter() {
        return getDbAdapterFor(this.tableName);
    }

    public static void checkSchemas(RequestContext context, DbOperations connectionManager, Connection connection,
                                    String schemaName, String tableName) throws SQLException {
        Logger.logTrace("Will check whether all BLs match the database schema.");

        // Starts each call with an empty shared set, which is then passed to checkTable below.
        BaseDao.checkedTableNames = new HashSet<String>();
        boolean result = true;

        // SigG
        result &= new XaipContBlCheck(context, null, schemaName, tableName).checkSchema(connectionManager, connection);
        result &= new XaipDataObjDao(context, null, schemaName, tableName).checkSchema(connectionManager, connection);
        result &= new XaipMetaDataCatDao(context, null, schemaName, tableName).checkSchema(connectionManager, connection);
        result &= new XaipMetaDataObjDao(context, null, schemaName, tableName).checkSchema(connectionManager, connection);

        result &= connectionManager.checkTable(checkedTableNames, "SecPkiLtaBL", connection);

        // A single false result fails the whole check after all five checks have run.
        if (!result) {
            throw new SQLException("Not all BLs match the database schema. See the log file for details.");
        }
        
        Logger.logInfo("All BLs match the database schema (or difference tolerated).");
    }
}
