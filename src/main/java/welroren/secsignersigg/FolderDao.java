package welroren.secsignersigg;

import welroren.mobile.portal.bo.Folder;

/**
 * Persistence for Folder entries on top of PortalBL. Saving behaviour is inherited unchanged.
 */
public class FolderDao extends PortalBL<Folder> {
  
  /**
   * The constructor initialises this instance with the provided values.
   * @pre None.
   * @post This instance is initialised with the provided values.
   * @param requestContext The request context.
   * @param appServerThread The application server thread.
   */
  public FolderDao(final RequestContext requestContext,
                             final DaoConfig appServerThread) {
    super(requestContext, appServerThread);
  }
  
    
  /**
   * @pre None.
   * @post A new empty Bo of the appropriate type is returned.
   * @return A new empty business object.
   */  
  protected Folder createBo() {
    return new Folder();
  } 
  
}
