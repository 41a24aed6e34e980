package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.AddressBookEntry;

/**
 * Persistence for address book entries, built on PortalBL.
 */
public class AddressBookEntryDao extends PortalBL<AddressBookEntry> {
  
  /**
   * The constructor initialises this instance with the provided values.
   * @pre None.
   * @post This instance is initialised with the provided values.
   * @param requestContext The request context.
   * @param appServerThread The application server thread.
   */
  public AddressBookEntryDao(final RequestContext requestContext,
                             final DaoConfig appServerThread) {
    super(requestContext, appServerThread);
  }
  
    
  /**
   * @pre None.
   * @post A new empty Bo of the appropriate type is returned.
   * @return A new empty business object.
   */  
  protected AddressBookEntry createBo() {
    // Returns an empty entry; its type is the one the generic base class works with.
    return new AddressBookEntry();
  } 
  
  /**
   * This method saves the provided BO to the database.
   * @pre None.
   * @post The BO is saved to the database.
   * @param bo The BO to be saved.
   * @param sqlConnection The database connection to be used.
   * @throws StorageException A StorageException is thrown when the BO cannot be saved.
   * @throws LengthLimitException A length limit exception is thrown when a field exceeds its length limit.
   * @throws SQLException A SQL exception is thrown when a database error occurred.
   */
  public void save(final BusinessObject bo,
                   final Connection sqlConnection) throws LengthLimitException, SQLException, ServiceException {
    // the BO is passed directly to the superclass
    saveBoFlagged(bo, sqlConnection, false);
  } 
  
}
