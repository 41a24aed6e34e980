/*
 * Data access for SecSignIDUseType entities, plus two shared lists of use type IDs that
 * SecSignIdUseBL searches by.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.SecSignIDUseType;

public class SecSignIdUseTypeBL extends BaseDao<SecSignIDUseType>
{
  /**
   * findUsesOfAllTypes concatenates both arrays, so an ID added to either list is included in its
   * search.
   */
  public static final int[] loginUseTypeIds = { 3, 4, 5, 34, 15, 16, 28, 29, 31, 32, 35, 36, 46, 47, 39, 40 };

  public static final int[] otherUseTypeIds = { 1, 22, 23, 25, 12, 11, 27, 7, 8, 9, 33 };

  public SecSignIdUseTypeBL(RequestContext reqCtx,
      DaoConfig session)
  {
    super(reqCtx, session);
  }

  @Override
  protected SecSignIDUseType createBo()
  {
    return new SecSignIDUseType();
  }
}
