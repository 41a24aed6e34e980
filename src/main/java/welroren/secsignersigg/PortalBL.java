/*
 * Base class for data access to portal business objects: each subclass reads and writes through
 * the portal schema and the "portaldb" adapter. The static checkAllSchemas builds each listed
 * portal DAO and runs its schema check against the database, then checks the "SecSignIdDbBL"
 * table. It logs success, or throws once every check has run.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;

/**
 * Base class for the business logic for the portal (web application). The
 * class triggers the check for the SecSign ID business objects.
 */
public abstract class PortalBL<T extends BusinessObject> extends BaseDao<T>
{
  protected PortalBL(RequestContext reqCtx, DaoConfig session)
  {
    super(reqCtx, session);
  }

  @Override
  public String getSchemaName()
  {
    // Subclasses inherit this, so every portal DAO uses the schema name configured for the portal
    // database.
    return getSchemaContext().getPortalDbSchema();
  }

  @Override
  public DbOperations getDbAdapter()
  {
    // Portal DAOs are bound to the "portaldb" adapter.
    return getDbAdapterFor("portaldb");
  }

  /**
   * Performs the check of the SecSign ID portal bo structure against the
   * database schema.
   * 
   * @param reqCtxt
   * @param dbOperations
   * @param dbConn
   * @throws SQLException
   */
  public static void checkAllSchemas(RequestContext reqCtxt,
      DbOperations dbOperations, Connection dbConn) throws SQLException
  {
    Logger.logTrace(
        "Will check whether all SecSign ID portal BLs match the database schema.");
    // The static checkedTableNames set is replaced by an empty one at the start of each run, so
    // entries from an earlier run do not carry over into this one or into the final checkTable
    // call.
    checkedTableNames = new HashSet<String>();
    // The non-short-circuit &= means every DAO's check still runs and logs after an earlier
    // mismatch; the flag ends false if any single check returns false.
    boolean isSchemaOk = true;
    // The DAOs are created with a null session purely to run their schema check.
    isSchemaOk &= new AddressBookEntryDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new DocumentFlagsDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new DocHashSigDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new DocStatusDao(reqCtxt, null).checkSchema(dbOperations,
        dbConn);
    isSchemaOk &= new DocStatusHstryDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new DraftDocumentDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new DraftReceiverDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new EncrDocReceiverDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new FolderAccessDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new FolderDao(reqCtxt, null).checkSchema(dbOperations,
        dbConn);
    isSchemaOk &= new FolderFlagsDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new FolderStatusDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new FolderStatusHstryDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new HttpReferrerDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new HttpSessionDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new MessageDraftDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new MessageFlagsDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new MessageReceiverDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new NoteDao(reqCtxt, null).checkSchema(dbOperations,
        dbConn);
    isSchemaOk &= new NoteFlagsDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new ApplicationDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new PortalLoginDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new SdeDocumentDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new SdeMessageDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new PortalOptionsDao(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new SecSignIdGroupRepository(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new SecSignIdGroupMemberRepository(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    isSchemaOk &= new SharedAccessRepository(reqCtxt, null).checkSchema(
        dbOperations, dbConn);
    // The table-name set from this run and the "SecSignIdDbBL" table name are passed to
    // checkTable, which contributes one more result to the flag.
    isSchemaOk &= dbOperations.checkTable(checkedTableNames,
        "SecSignIdDbBL", dbConn);
    if (isSchemaOk)
    {
      Logger.logInfo(
          "All SecSign ID portal BLs match the database schema (or difference tolerated).");
    }
    else
    {
      // Throwing only after all checks have run leaves every mismatch in the log before startup or
      // the caller aborts.
      throw new SQLException(
          "Not all SecSign ID portal BLs match the database schema. See the log file for details.");
    }
  }
}
