package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.FourEyesPrncplConf;

public class FourEyesPrincipalConfDao
extends BaseDao<FourEyesPrncplConf>
{

  public FourEyesPrincipalConfDao(RequestContext context, DaoConfig session)
  {
    super(context, session);
  }


  /*
   * (non-Javadoc)
   * @see welroren.secsignersigg.BusinessLogic#createBo()
   */
  @Override
  protected FourEyesPrncplConf createBo()
  {
    return new FourEyesPrncplConf();
  }

  @Override
  public void save(BusinessObject bo, Connection conn)
      throws SecSignerException,
      LengthLimitException,
      SQLException
  {
    // Passes false as the third argument of saveBo instead of using the inherited save.
    saveBoFlagged(bo, conn, false);
  }

  /**
   * Returns true, if at least one data process is active for the given org id.
   * @param orgId
   * @param conn
   * @return
   * @throws SQLException
   */
  public boolean isEnabledForOrg(Long orgId, Connection conn)
      throws SQLException
  {

    FourEyesPrncplConf where = new FourEyesPrncplConf();
    where.setOrgId(orgId);
    where.setActive(Boolean.TRUE);

    // Counts the active configurations of the org; a count above zero means the feature is
    // enabled.
    if (countBo(where, conn) > 0)
    {
      return true;
    }
    
    return false;
  }


  /**
   * Returns true, if the given dataprocess will be used for 4-eye-priciple.
   * @param dataprocessName
   * @param orgId
   * @param conn
   * @return
   * @throws SQLException
   * @throws SecSignerException
   */
  public boolean isDataProcessActive(String dataprocessName, Long orgId, Connection conn)
      throws SQLException,
      SecSignerException
  {
    FourEyesPrncplConf where = new FourEyesPrncplConf();
    where.setOrgId(orgId);
    where.setDataProcessName(dataprocessName);

    List<FourEyesPrncplConf> resultList = findByExample(where, conn);
    if(resultList.isEmpty())
    {
      return false;
    }
    // More than one row for the same org and process name is treated as an error.
    if (resultList.size() != 1)
    {
      throw new SecSignerException("Found " + resultList.size() +
          " entries in database table FourEyesPrncplConf for dataprocess '" + dataprocessName + " and orgid '" + orgId +
          "'. Must be exactly 1.");
    }
    
    // Throws a NullPointerException if the active flag stored for the row is null.
    return resultList.get(0).getActive().booleanValue();
  }


  /**
   * Checks the given data processes for four eye principle. If all dataprocesses must be active,
   * it returns true if and only if all processes are active, else it returns true if at least one process is active.
   * 
   * @param dataprocessNames
   * @param allMustBeActive
   * @param orgId
   * @param conn
   * @return
   * @throws SQLException
   * @throws DisallowedAttributeException
   */
  public boolean areDataProcessesActive(String[] dataprocessNames, boolean allMustBeActive, Long orgId, Connection conn)
      throws SQLException,
      DisallowedAttributeException
  {
    FourEyesPrncplConf wherePattern = new FourEyesPrncplConf();

    // A null array throws a NullPointerException here. An empty array leads to an empty union.
    for (String dataprocessName : dataprocessNames)
    {
      FourEyesPrncplConf unionElement = new FourEyesPrncplConf();
      unionElement.setOrgId(orgId);
      unionElement.setDataProcessName(dataprocessName);
      unionElement.setActive(Boolean.TRUE);

      // select only the data process name and the active flag
      FourEyesPrncplConf selectPattern = new FourEyesPrncplConf();
      // In a select-list pattern, a set value only marks the column as selected; the values
      // themselves do not matter.
      selectPattern.setDataProcessName("");
      selectPattern.setActive(Boolean.TRUE);
      unionElement.remove(selectPattern);

      wherePattern.addUnionPattern(unionElement);
    }

    long resultSize = findByExample(wherePattern, conn).size();

    if (allMustBeActive)
      return (resultSize == dataprocessNames.length);

    return (resultSize > 0);
  }
}
