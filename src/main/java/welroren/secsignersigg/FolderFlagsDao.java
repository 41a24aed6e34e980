package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.FolderFlags;

/**
 * Persistence for FolderFlags entries on top of PortalBL.
 */
public class FolderFlagsDao extends PortalBL<FolderFlags> {
  
  /**
   * The constructor initialises this instance with the provided values.
   * @pre None.
   * @post This instance is initialised with the provided values.
   * @param requestContext The request context.
   * @param appServerThread The application server thread.
   */
  public FolderFlagsDao(final RequestContext requestContext,
                             final DaoConfig appServerThread) {
    super(requestContext, appServerThread);
  }
  
    
  /**
   * @pre None.
   * @post A new empty Bo of the appropriate type is returned.
   * @return A new empty business object.
   */  
  protected FolderFlags createBo() {
    return new FolderFlags();
  } 
  
  
  /**
   * Always passes false as the third argument to the three-argument save, for every FolderFlags.
   */
  public void save(final BusinessObject bo,
                  final Connection sqlConnection) throws LengthLimitException, SQLException, ServiceException {
    // the BO is passed directly to the superclass
    saveBoFlagged(bo, sqlConnection, false);
  } 
  
}
