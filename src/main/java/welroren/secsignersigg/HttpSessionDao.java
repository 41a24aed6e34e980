package welroren.secsignersigg;

import welroren.mobile.portal.bo.HttpSession;

/**
 * Persistence for the portal's HttpSession table on top of PortalBL; the portal checks its schema.
 */
public class HttpSessionDao extends PortalBL<HttpSession> {

  public HttpSessionDao(final RequestContext requestContext, final DaoConfig appServerThread) {
    super(requestContext, appServerThread);
  }

  @Override
  protected HttpSession createBo() {
    // A new empty business object for PortalBL to fill from the HttpSession table.
    return new HttpSession();
  }

}
