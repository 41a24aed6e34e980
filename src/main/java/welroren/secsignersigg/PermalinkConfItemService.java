package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.PermalinkConfItem;

/**
 * DAO for the items of a permalink configuration. Items are keyed by permalinkConfId.
 */
public class PermalinkConfItemService extends BaseDao<PermalinkConfItem>
{
  public PermalinkConfItemService (@NotNull RequestContext context,
                                   @NotNull DaoConfig session)
  {
    super(context, session);
  }/* ----- end of method PermalinkConfItemService::PermalinkConfItemService ----- */



  /**
   * Creates a new instance of the bo.
   *
   * @return The newly created bo.
   */
  @Override
  protected PermalinkConfItem createBo ()
  {
    return new PermalinkConfItem();
  }/* ----- end of method PermalinkConfItemService::createBo ----- */



  /**
   * Returns every item of one configuration. The pattern has only permalinkConfId set.
   */
  public List<PermalinkConfItem>
  findItems (@Nullable Long id,
             @NotNull Connection conn)
    throws SQLException
  {
    PermalinkConfItem item = new PermalinkConfItem();
    item.setPermalinkConfId(id);
    return findByExample(item, conn);
  }/* ----- end of method PermalinkConfItemService::findItems ----- */



  public void
  deleteItems (@Nullable Long id,
               @NotNull Connection conn)
    throws ServiceException,
           SQLException
  {
    PermalinkConfItem item = new PermalinkConfItem();
    item.setPermalinkConfId(id);
    insertBo(item, conn);
  }/* ----- end of method PermalinkConfItemService::deleteItems ----- */



  /**
   * Stores the whole list through one batch insert. This method removes no existing items.
   */
  public void
  saveItems (@Nullable List<PermalinkConfItem> items,
             @NotNull Connection conn)
    throws ServiceException,
           SQLException,
           DatabaseException,
           LengthLimitException
  {
    insertBatchList(items, conn);
  }/* ----- end of method PermalinkConfItemService::saveItems ----- */



}/* ----- end of class PermalinkConfItemService ----- */
