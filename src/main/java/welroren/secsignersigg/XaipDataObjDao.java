/*
 * Binds XaipDataObj to BlSchemaChecker: the constructor hands context, thread, description and
 * info to the superclass, and createBo supplies an empty XaipDataObj.
 */
package welroren.secsignersigg;

import welroren.secappserver.archisafe.bo.XaipDataObj;

public class XaipDataObjDao extends BlSchemaChecker<XaipDataObj>
{

  public XaipDataObjDao(RequestContext sessionContext, SecAppServerThread session, String description, String info)
  {
    super(sessionContext, session, description, info);
  }

  @Override
  protected XaipDataObj createBo()
  {
    return new XaipDataObj();
  }
}
