package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.FolderStatus;

/**
 * Persistence for FolderStatus entries on top of PortalBL.
 */
public class FolderStatusDao extends PortalBL<FolderStatus> {
  
  /**
   * The constructor initialises this instance with the provided values.
   * @pre None.
   * @post This instance is initialised with the provided values.
   * @param requestContext The request context.
   * @param appServerThread The application server thread.
   */
  public FolderStatusDao(final RequestContext requestContext,
                             final DaoConfig appServerThread) {
    super(requestContext, appServerThread);
  }
  
    
  /**
   * @pre None.
   * @post A new empty Bo of the appropriate type is returned.
   * @return A new empty business object.
   */  
  protected FolderStatus createBo() {
    return new FolderStatus();
  } 
  
  
  /**
   * Always passes false as the third argument to the three-argument save, for every FolderStatus.
   */
  public void save(final BusinessObject bo,
                  final Connection sqlConnection) throws LengthLimitException, SQLException, ServiceException {
    // the BO is passed directly to the superclass
    saveBoFlagged(bo, sqlConnection, false);
  } 
  
}
