package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * The common interface for classes implementing database-specific logic.
 */
public interface DbOperations {

    /**
     * Execute the INSERT statement for the business object.
     *
     * @param bo The object to be inserted.
     * @param tableName Name of the table to which the object shall be inserted.
     * @param paramCols Names of the object database columns to fill themselves.
     * @param colTypes SQL data types of the columns.
     * @param dummy obsolete param.
     * @param con JDBC connection.
     * @throws SecSignerException when insert fails due to non-SQL error.
     * @throws SQLException when insert fails due to an SQL error.
     */
    <T extends BusinessObject> void insertObject(T bo, String tableName, String paramCols[],
                                                 String colTypes[], boolean dummy, Connection con)
            throws SecSignerException, SQLException;

    /**
     * Executes the UPDATE statement for the business object.
     *
     * @param bo the object
     * @param tableName table name
     * @param paramCols column names affected by UPDATE
     * @param colTypes column data types
     * @param con database connection
     * @throws SecSignerException when update fails due to non-SQL error.
     * @throws SQLException when update fails due to an SQL error.
     * @return updCount how many rows were affected by the UPDATE statement.
     */
    <T extends BusinessObject> int updateObject(T bo, String tableName, String paramCols[],
                                                String colTypes[], Connection con)
        throws SecSignerException, SQLException;

    /**
     * Executes the UPDATE statement for the business object.
     *
     * @param oldbo the old object
     * @param newbo the object
     * @param tableName table name
     * @param paramCols column names affected by UPDATE
     * @param colTypes column data types
     * @param colNames comparison keys
     * @param colValues comparison values
     * @param con database connection
     * @throws SecSignerException when update fails due to non-SQL error.
     * @throws SQLException when update fails due to an SQL error.
     */
    <T extends BusinessObject> int updateKeyedObject(T oldbo, T newbo, String tableName, String paramCols[],
                                                     String colTypes[], String colNames[], String colValues[],
                                                     Connection con)
        throws SecSignerException, SQLException;

    /**
     * Executes a batch of INSERT / UPDATE statements for a collection of persistent objects.
     *
     * @param bos The objects.
     * @param oldbos The corresponding old objects read from the database.
     * @param tableName table name
     * @param colNames column names affected by UPDATE
     * @param colTypes column data types
     * @param selColNames column names to be compared for single object selection.
     * @param selColTypes column data types of selection.
     * @param con database connection
     * @param batchSize Number of INSERT/UPDATE statements after which a JDBC sub-batch will be executed.
     * @return updCount how many rows were affected.
     * @throws SecSignerException when update or insert fails due to non-SQL error.
     * @throws SQLException when update or insert fails due to an SQL error.
     * @throws LengthLimitException when length of a field exceeds its column's maximum in the database table.
     */
    public long batchUpdate(
            Iterator<? extends BusinessObject> bos, Iterator<? extends BusinessObject> oldbos, BaseDao<? extends BusinessObject> action,
            String tableName, String colNames[], String colTypes[], String selColNames[],
            String selColTypes[], Connection con, int batchSize) throws SecSignerException, SQLException, LengthLimitException;
    
    /**
     * Execute the DELETE statement for the business object.
     *
     * @param bo The object to be deleted.
     * @param tableName Name of the table from which the object shall be deleted.
     * @param paramCols WHERE clause list of column names.
     * @param con JDBC connection.
     * @throws SecSignerException when deletion fails.
     * @return Number of deleted objects.
     */
    <T extends BusinessObject> int deleteObject(T bo, String tableName, String paramCols[],
            Connection con) throws SecSignerException, SQLException;

    /**
     * Deletes a collection of persistent objects.
     * 
     * @param bos The objects.
     * @param tableName The table name.
     * @param con Database connection.
     * @param batchSize number of objects after which a batch submission shall be triggered.
     * @throws SecSignerException in case of an error.
     * @return Number of successful deletions executed.
     */
    int deleteBatch(
            Iterator<? extends BusinessObject> bos, String tableName, Connection con, int batchSize )
        throws SecSignerException;

    /**
     * SybaseDialect pairs each openConnection with closeConnection after its query.
     */
    Connection openConnection() throws SQLException;

    void closeConnection(Connection con);

    /**
     * Reads objects from a result set.
     * @param bo The object type whose objects shall be returned.
     * @param rop ResultSet to read from.
     * @return The list of objects read.
     * @throws SecSignerException in case of an error.
     */
    @NotNull
    <T extends BusinessObject> List<T> readObjects(T bo,
              ResultSet rop) throws SecSignerException;

    <T extends BusinessObject> List<T>  selectObjects(T bo, String partialQueryStr, String []argTypes, 
          String []argParams, Connection con)
          throws SQLException;

    <T extends BusinessObject> void forEachObject(T bp,
                 Consumer<T> action, Connection con)
                 throws SQLException;

    /**
     * Its batchSize is passed per call like batchUpdate's; the dummy flag has the same position as
     * in insertObject.
     */
    void batchWrite(Iterator<? extends BusinessObject> bos, BaseDao<? extends BusinessObject> action, String tableName,
                   String colNames[], String colTypes[], boolean dummy,
                   Connection con, int batchSize) throws SecSignerException, SQLException, LengthLimitException;

    // database-specific methods

    void handleError(Connection con, Throwable e) throws SQLException;

    /**
     * SybaseDialect returns false for null, for non-SQL exceptions and for a missing SQLSTATE.
     */
    boolean isUniqueViolationError(Exception ex);

    /** Tests if the exception can be retried. */
    boolean isRetryable(Exception ex);

    /**
     * SybaseDialect returns the constant 3000.
     */
    int getTimeout();

    /**
     * SybaseDialect uppercases the part after the first dot and wraps it in brackets, keeping any
     * schema prefix as given.
     */
    String quoteName(String name);

    /**
     * Test table existence.
     * @param con database connection
     * @return true if the table already exists
     * @throws SQLException When the database cannot be accessed.
     */
    boolean existsObject(BusinessObject bo, String tableName, Connection con) throws SQLException;

    /**
     * The table set is supplied by the caller.
     */
    boolean checkTable(HashSet<String> tables, String aTableName, Connection con);

    void renameTable(String tmpTableName, String realTableName, Connection con) throws SQLException;

    /**
     * Implementations receive the name as given; SybaseDialect applies quoteName separately.
     */
    void dropTable(String tableName, Connection con) throws SQLException;
}
