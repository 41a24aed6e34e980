package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.PermalinkConf;

/**
 * DAO for permalink configurations.
 */
public class PermalinkConfService extends BaseDao<PermalinkConf>
{
  public PermalinkConfService (@NotNull RequestContext context,
                               @NotNull DaoConfig session)
  {
    super(context, session);
  }/* ----- end of method PermalinkConfService::PermalinkConfService ----- */



  /**
   * Creates a new instance of the bo.
   *
   * @return The newly created bo.
   */
  @Override
  protected PermalinkConf createBo ()
  {
    return new PermalinkConf();
  }/* ----- end of method PermalinkConfService::createBo ----- */



  /**
   * A null id gives null, while an id without a stored configuration raises RestException. This
   * lets callers tell a missing id from an unknown one.
   */
  public String getPermalink (@Nullable Long id,
                              @NotNull Connection conn)
    throws SQLException,
           RestException,
           ServiceException
  {
    if (null == id) return null;

    @Nullable final PermalinkConf conf = getById(id, conn);
    if (null == conf) {
      throw new RestException("No permalink config found for id " + id);
    }
    return conf.getPermalink();
  }/* ----- end of method PermalinkConfService::getPermalink ----- */



  public void deletePermalinkConf (@Nullable Long permid,
                                   @NotNull Connection conn)
    throws ServiceException,
           SQLException
  {
    PermalinkConf conf = new PermalinkConf();
    conf.setOrgId(permid);
    insertBo(conf, conn);
  }/* ----- end of method PermalinkConfService::deletePermalinkConf ----- */



}/* ----- end of class PermalinkConfService ----- */
