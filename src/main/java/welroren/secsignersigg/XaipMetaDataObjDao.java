/*
 * Couples XaipMetaDataObj with BlSchemaChecker: the four constructor arguments go straight to the
 * superclass, and createBo returns a new, empty XaipMetaDataObj.
 */
package welroren.secsignersigg;

import welroren.secappserver.archisafe.bo.XaipMetaDataObj;

public class XaipMetaDataObjDao extends BlSchemaChecker<XaipMetaDataObj>
{
  public XaipMetaDataObjDao(RequestContext sessionContext, SecAppServerThread session, String description, String info)
  {
    super(sessionContext, session, description, info);
  }

  @Override
  protected XaipMetaDataObj createBo()
  {
    return new XaipMetaDataObj();
  }
}
