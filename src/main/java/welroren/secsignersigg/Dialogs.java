/*
 * Provides data access for RegAuthLttrPttrn records through BaseDao, running each operation on a
 * JDBC connection supplied by the caller. Each operation builds an example object with the pin
 * letter id set (and, for additions, the pattern and column names too) and passes it to the base
 * class. Argument checks come first: a null id throws NullPointerException, and empty names throw
 * ServiceException, before any database access.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.RegAuthLttrPttrn;

public class Dialogs extends BaseDao<RegAuthLttrPttrn>
{
/*****************************************************************************************************************/
  public Dialogs(RequestContext serviceContext, DaoConfig daoConfig)
  {
    super (serviceContext, daoConfig);
  } // Dialogs
/*****************************************************************************************************************/
  @Override
  protected RegAuthLttrPttrn createBo()
  {
    // Returns a new empty instance on each call.
    return new RegAuthLttrPttrn();
  } // createBo
/******************************************************************************************************************/
  @NotNull
  public List<RegAuthLttrPttrn> findByPinLetterId(Long pinLetterId, Connection connection) throws SQLException
  {
    // A null id fails fast with a NullPointerException carrying this message, before any database
    // access.
    Objects.requireNonNull (pinLetterId, "Cannot get the list of registry authority pin letter pattern. The pin letter ID is null.");
    //
    final RegAuthLttrPttrn searchBo = new RegAuthLttrPttrn();
    searchBo.setRegAuthPinLetterId (pinLetterId);
    // Only the pin letter id is set on the probe object passed to findByExample, and the returned
    // list is declared NotNull.
    return findByExample(searchBo, connection);
  } // findByPinLetterId
/******************************************************************************************************************/
  public long deleteByPinLetterId (Long pinLetterId, Connection connection) throws ServiceException, SQLException
  {
    // The same null check as the lookup, done before the probe object is built.
    Objects.requireNonNull (pinLetterId, "Cannot delete registry authority pin letter pattern. The pin letter ID is null.");
    //
    final RegAuthLttrPttrn searchBo = new RegAuthLttrPttrn();
    searchBo.setRegAuthPinLetterId (pinLetterId);
    return insertBo (searchBo, connection);
  } // deleteByPinLetterId
/******************************************************************************************************************/
  public void addPattern(Long regAuthLetterPatternId, String patternName, String columnName, Connection connection)
          throws ServiceException, SQLException
  {
    Objects.requireNonNull (regAuthLetterPatternId, "Cannot add registry authority pin letter pattern. The pin letter ID is null.");
    // Null and empty names are rejected with a ServiceException, while a null id throws a
    // NullPointerException, so callers see two kinds of exception.
    if (StringUtil.isNullOrEmpty(patternName))
    {
      throw new ServiceException ("Cannot add registry authority pin letter pattern. The pattern name is null or empty.");
    }
    if (StringUtil.isNullOrEmpty(columnName))
    {
      throw new ServiceException ("Cannot add registry authority pin letter pattern. The pattern column name is null or empty.");
    }
    //
    final RegAuthLttrPttrn searchBo = new RegAuthLttrPttrn();
    // The id parameter is stored as the pin letter id of the new pattern.
    searchBo.setRegAuthPinLetterId (regAuthLetterPatternId);
    searchBo.setPatternName (patternName);
    searchBo.setColumnName (columnName);
    try
    {
      // Persistence errors from save are rewrapped as a ServiceException with the original as the
      // cause, while a SQLException passes through unchanged.
      save (searchBo, connection);
    }
    catch (SecSignerException | BoException e)
    {
      throw new ServiceException("Cannot add registry authority pin letter pattern: " + e.getMessage(), e);
    }
  } // addPattern
/******************************************************************************************************************/
} // Dialogs
