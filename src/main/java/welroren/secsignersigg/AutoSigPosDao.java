/*
 * Data access for automatic signature position records, built on BaseDao. Each finder fills a
 * fresh AutoSigPos with the wanted field values and hands it to findByExample, and the org-wide
 * finders route through findSorted. toMaps turns loaded records into plain key/value maps. The
 * save and update wrappers run the record's own validate before passing to BaseDao.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import welroren.workflow.bo.AutoSigPos;

public class AutoSigPosDao extends BaseDao<AutoSigPos>
{
   public AutoSigPosDao(RequestContext sec, DaoConfig thread)
   {
      super(sec, thread);
   }

   @Override
   protected AutoSigPos createBo()
   {
      return new AutoSigPos();
   }

   public AutoSigPos findByIdAndOrg(Long id, Long orgId, Connection conn) throws SecSignerException, SQLException
   {
      if (id == null)
      {
         throw new SecSignerException("Cannot get automatic signature position by ID. AutoSigPosID is null.");
      }
      if (orgId == null)
      {
         throw new SecSignerException("Cannot get automatic signature position by ID. OrgId is null.");
      }

      // The example object carries only the id and the org id.
      AutoSigPos autoSigPosCondition = new AutoSigPos();
      autoSigPosCondition.setId(id);
      autoSigPosCondition.setOrgId(orgId);

      List<AutoSigPos> list = this.findByExample(autoSigPosCondition, conn);

      // No match gives null rather than an exception, while two or more matches raise
      // SecSignerException.
      if (list.isEmpty())
      {
         return null;
      }
      else if (CollectionUtils.size(list) > 1)
      {
         throw new SecSignerException(
               "Found " + CollectionUtils.size(list) + " automatic signature position entries in database with ID '" + id + "'. Must be exactly 1!");
      }

      return list.get(0);
   }

   public void deleteById(Long id, Connection conn) throws SecSignerException, SQLException
   {
      if (id == null)
      {
         throw new SecSignerException("Cannot delete automatic signature position. Given automatic signature position id is null.");
      }

      AutoSigPos autoSigPosCondition = new AutoSigPos();
      autoSigPosCondition.setId(id);

      long affectedRows = this.insertBo(autoSigPosCondition, conn);

      // Only a count above one raises an exception; a count of zero passes and is just logged at
      // trace level.
      if (affectedRows > 1)
      {
         throw new SecSignerException("Deleted " + affectedRows + " automatic signature positions with ID '" + id + "'. Only 1 automatic signature position should have existed with that ID.");
      }
      Logger.logTrace("Deleted " + affectedRows + " automatic signature position(s).");
   }

   public List<AutoSigPos> findSorted(AutoSigPos autoSigPos, Connection conn) throws SQLException, SecSignerException
   {
      if (autoSigPos == null)
      {
         throw new SecSignerException("Cannot get list of automatic signature positions. Given automatic signature position is null.");
      }
      // This writes into the caller's object, so the passed example still has code set to
      // priorityIndex ASC after the call.
      autoSigPos.setCode("priorityIndex ASC");
      return this.findByExample(autoSigPos, conn);
   }

   public List<AutoSigPos> findByOrg(Long orgId, Connection conn) throws SQLException, SecSignerException
   {
      if (orgId == null)
      {
         throw new SecSignerException("Cannot get automatic signature position list. OrgId is null.");
      }

      AutoSigPos autoSigPos = new AutoSigPos();
      // Only active entries of the org are requested; findByOrgFiltered adds the auto-seal flag as
      // one more condition.
      autoSigPos.setActive(Boolean.TRUE);
      autoSigPos.setOrgId(orgId);

      return findSorted(autoSigPos, conn);
   }

   public List<AutoSigPos> findByOrgFiltered(boolean isAutoSeal, Long orgId, Connection conn) throws SQLException, SecSignerException
   {
      if (orgId == null)
      {
         throw new SecSignerException("Cannot get automatic signature position list. OrgId is null.");
      }
      AutoSigPos autoSigPos = new AutoSigPos();
      autoSigPos.setIsAutoSeal(Boolean.valueOf(isAutoSeal));
      autoSigPos.setActive(Boolean.TRUE);
      autoSigPos.setOrgId(orgId);

      return findSorted(autoSigPos, conn);
   }

   /**
    * Null values from the record are kept as null map values, but the pages and teasertext keys
    * are added only when present, so consumers must treat those two keys as optional.
    */
   public static List<Map<String, Object>> toMaps(List<AutoSigPos> autoSigPosList)
   {
      List<Map<String, Object>> maps = new ArrayList<>();
      for (AutoSigPos pos : autoSigPosList)
      {
         Map<String, Object> map = new HashMap<>();
         map.put("autosigposid", pos.getId());
         map.put("searchphrase", pos.getSearchPhrase());
         map.put("xalignment", pos.getXAlignment());
         map.put("yalignment", pos.getYAlignment());
         map.put("pagemode", pos.getPageMode());
         map.put("isautoseal", pos.getIsAutoSeal());
         map.put("wflactiontypeid", pos.getWflActionTypeId());
         if (pos.getPageIndices() != null)
         {
            // The split does no trimming or number parsing, and trailing empty parts are dropped:
            // "1,3, 5" gives "1", "3" and " 5", and "1,2," gives "1" and "2".
            List<String> interpretedPageNumbers = Arrays.stream(pos.getPageIndices().split(",")).collect(Collectors.toList());
            map.put("pages", interpretedPageNumbers);
         }
         if (pos.getTeaserText() != null)
         {
            map.put("teasertext", pos.getTeaserText());
         }
         maps.add(map);
      }
      return maps;
   }

   public void saveEntry(AutoSigPos entry, Connection conn) throws BoException, SecSignerException, SQLException, LengthLimitException
   {
      // New entries use validate(false) and updateEntry uses validate(true). Because validate runs
      // first, any exception it throws stops the call before save is reached.
      entry.validate(false);
      super.save(entry, conn);
   }

   public long updateEntry(AutoSigPos entryCriteria, AutoSigPos updateValues, Connection conn) throws BoException, SecSignerException, SQLException, LengthLimitException
   {
      // Only the criteria object is validated; updateValues reaches updateBo as given, and
      // updateBo's result is returned unchanged.
      entryCriteria.validate(true);
      return super.updateBo(entryCriteria, updateValues, conn);
   }
}
