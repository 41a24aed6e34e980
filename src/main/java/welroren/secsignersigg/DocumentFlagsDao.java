package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.DocumentFlags;

/**
 * Persistence for DocumentFlags entries on top of PortalBL.
 */
public class DocumentFlagsDao extends PortalBL<DocumentFlags> {
  
  /**
   * The constructor initialises this instance with the provided values.
   * @pre None.
   * @post This instance is initialised with the provided values.
   * @param requestContext The request context.
   * @param appServerThread The application server thread.
   */
  public DocumentFlagsDao(final RequestContext requestContext,
                             final DaoConfig appServerThread) {
    super(requestContext, appServerThread);
  }
  
    
  /**
   * @pre None.
   * @post A new empty Bo of the appropriate type is returned.
   * @return A new empty business object.
   */  
  protected DocumentFlags createBo() {
    return new DocumentFlags();
  } 
  
  
  /**
   * Always passes false as the third argument to the three-argument save, for every DocumentFlags.
   */
  public void save(final BusinessObject bo,
                  final Connection sqlConnection) throws LengthLimitException, SQLException, ServiceException {
    // the BO is passed directly to the superclass
    saveBoFlagged(bo, sqlConnection, false);
  } 
  
}
