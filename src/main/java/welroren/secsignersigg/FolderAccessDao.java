package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.FolderAccess;

/**
 * Persistence for FolderAccess entries on top of PortalBL.
 */
public class FolderAccessDao extends PortalBL<FolderAccess> {
  
  /**
   * The constructor initialises this instance with the provided values.
   * @pre None.
   * @post This instance is initialised with the provided values.
   * @param requestContext The request context.
   * @param appServerThread The application server thread.
   */
  public FolderAccessDao(final RequestContext requestContext,
                             final DaoConfig appServerThread) {
    super(requestContext, appServerThread);
  }
  
    
  /**
   * @pre None.
   * @post A new empty Bo of the appropriate type is returned.
   * @return A new empty business object.
   */  
  protected FolderAccess createBo() {
    return new FolderAccess();
  } 
  
  
  /**
   * Always passes false as the third argument to the three-argument save, for every FolderAccess.
   */
  public void save(final BusinessObject bo,
                  final Connection sqlConnection) throws LengthLimitException, SQLException, ServiceException {
    // the BO is passed directly to the superclass
    saveBoFlagged(bo, sqlConnection, false);
  } 
  
}
