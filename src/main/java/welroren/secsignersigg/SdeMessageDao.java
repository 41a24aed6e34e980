package welroren.secsignersigg;

import welroren.mobile.portal.bo.SdeMessage;

/**
 * Persistence for SdeMessage entries, built on PortalBL. The only type-specific part is the
 * factory that creates empty business objects.
 */
public class SdeMessageDao extends PortalBL<SdeMessage> {
  
  /**
   * The constructor initialises this instance with the provided values.
   * @pre None.
   * @post This instance is initialised with the provided values.
   * @param requestContext The request context.
   * @param appServerThread The application server thread.
   */
  public SdeMessageDao(final RequestContext requestContext,
                             final DaoConfig appServerThread) {
    super(requestContext, appServerThread);
  }
  
    
  /**
   * @pre None.
   * @post A new empty Bo of the appropriate type is returned.
   * @return A new empty business object.
   */  
  protected SdeMessage createBo() {
    return new SdeMessage();
  } 
  
}
