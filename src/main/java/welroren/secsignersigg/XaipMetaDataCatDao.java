/*
 * Ties XaipMetaDataCat to BlSchemaChecker, passing all four constructor arguments through
 * unchanged and returning a fresh, empty XaipMetaDataCat from createBo.
 */
package welroren.secsignersigg;

import welroren.secappserver.archisafe.bo.XaipMetaDataCat;

public class XaipMetaDataCatDao extends BlSchemaChecker<XaipMetaDataCat>
{
  public XaipMetaDataCatDao(RequestContext sessionContext, SecAppServerThread session, String description, String info)
  {
    super(sessionContext, session, description, info);
  }

  @Override
  protected XaipMetaDataCat createBo()
  {
    return new XaipMetaDataCat();
  }

}
