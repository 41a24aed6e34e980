/*
 * Reads and reconciles the person data rows of one organisation. getOrgPersonData looks the rows
 * up by org id and reports the outcome through a status code. saveOrgPersonData uses it to load
 * the stored rows, then deletes, updates or inserts rows so the table follows the request's field
 * list. Status code 114 marks bad input, 115 a database failure and 0 success.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.OrgPersonData;

public class OrgPersonDataDao extends BaseDao<OrgPersonData>
{
  public OrgPersonDataDao (@NotNull RequestContext context,
                           @NotNull DaoConfig session)
  {
    super(context, session);
  }/* ----- end of method OrgPersonDataDao::OrgPersonDataDao ----- */



  /**
   * Creates a new instance of the bo.
   *
   * @return The newly created bo.
   */
  @Override
  protected OrgPersonData createBo ()
  {
    return new OrgPersonData();
  }/* ----- end of method OrgPersonDataDao::createBo ----- */



  /**
   * Finds rows through an example object that carries only the org id; an empty result leaves the
   * persons null rather than an empty array.
   */
  public OrgPersonDataResponse
  getOrgPersonData (@Nullable Long orgId,
                    @NotNull Connection conn)
  {
    OrgPersonDataResponse ret = new OrgPersonDataResponse();
    if (null == orgId) {
      ret.setStatusMsg("Missing orgId.");
      ret.setStatusCode(114);
      return ret;
    }

    OrgPersonData bo = new OrgPersonData();
    bo.setOrgId(orgId);

    try {
      @NotNull final List<OrgPersonData> persons = findByExample(bo, conn);
      Logger.logInfo("There are currently "
                  + CollectionUtils.size(persons)
                  + " org personal data fields for org " + orgId);
      ret.setPersons(persons.isEmpty() ? null : persons.toArray(new OrgPersonData[0]));

      ret.setStatusMsg("OK");
      ret.setStatusCode(0);
    } catch (Exception e){
      Logger.logException(e);
      Logger.logInfo("Could not access org person data base table when searching for " + orgId
                  + " : " + e.getMessage());
      ret.setStatusMsg("Could not access org person data base table.");
      ret.setStatusCode(115);
    }
    return ret;
  }/* ----- end of method OrgPersonDataDao::getOrgPersonData ----- */



  /**
   * Matches stored rows to request fields by id. Example: stored ids 1 and 2, request fields with
   * id 2 and with no id; row 1 is deleted, row 2 is updated from its request entry, and the entry
   * without an id is inserted.
   */
  public SuccessResponse
  saveOrgPersonData (@Nullable AdaptOrgPersonDataRequest request,
                     @Nullable Long orgId,
                     @NotNull Connection conn)
  {
    SuccessResponse ret = new SuccessResponse();
    if (null == request) {
      ret.setStatusMsg("Request is empty.");
      ret.setStatusCode(114);
      return ret;
    }

    @Nullable final OrgPersonData[] fields = request.getOrgPersonDataFields();
    if (null == fields) {
      ret.setStatusMsg("Request has empty field list.");
      ret.setStatusCode(114);
      return ret;
    }

    if (null == orgId) {
      ret.setStatusMsg("Request field list lacks org id");
      ret.setStatusCode(114);
      return ret;
    }

    int numDeleted  = 0;
    int numInserted = 0;
    int numUpdated  = 0;

    // If the lookup failed with 115, org_persons is null, so nothing is deleted or updated and
    // every request field is inserted.
    OrgPersonDataResponse opdrsp = getOrgPersonData(orgId, conn);
    @Nullable final OrgPersonData[] org_persons = ((null == opdrsp) ? null : opdrsp.getPersons());
    final int num_org_persons = ((null == org_persons) ? 0 : org_persons.length);
    final int num_fields = fields.length;
    // Every field starts marked for insert and is cleared once a stored row matches it, so only
    // fields with no stored counterpart are inserted, including fields carrying an id that no
    // stored row has.
    final boolean[] to_insert = new boolean[num_fields];
    Arrays.fill(to_insert, true);

    for (int idx = 0; idx < num_org_persons; idx++) {
      @NotNull final OrgPersonData orgpers = org_persons[idx];
      @Nullable OrgPersonData field = null;
      final long ido = orgpers.getId();
      boolean to_delete = true;
      // Stops at the first match, so field holds the matching request entry for the update below.
      // Request fields without an id never match here.
      for (int idf = 0; idf < num_fields && to_delete; idf++) {
        field = fields[idf];
        if (null != field.getId() && ido == field.getId().intValue()) {
          to_delete = false;
          to_insert[idf] = false;
        }
      }
      if (to_delete) {
        try {
          deleteByBo(orgpers, conn);
          numDeleted++;
        } catch (Exception e) {
          Logger.logInfo("Could not delete data base entry " + orgpers
                      + " : "
                      + e.getMessage());
          // A failure does not stop the loop; each one overwrites the status with 115 and its own
          // message, and the remaining rows are still processed.
          ret.setStatusMsg("Could not delete data base entry.");
          ret.setStatusCode(115);
        }
      } else {
        try {
          // The org id is forced onto the request entry so the updated row stays under this org
          // whatever the entry carried.
          field.setOrgId(orgId);
          updateBoDefault(field, conn);
          numUpdated++;
        } catch (Exception e) {
          Logger.logInfo("Could not update data base entry " + orgpers
                      + " : "
                      + e.getMessage());
          ret.setStatusMsg("Could not update data base entry.");
          ret.setStatusCode(115);
        }
      }
    }

    for (int idf = 0; idf < num_fields; idf++) {
      if (to_insert[idf]) {
        final OrgPersonData field = fields[idf];
        field.setOrgId(orgId);
        try {
          insert(field, conn);
          numInserted++;
        } catch (Exception e){
          Logger.logInfo("Could not insert data base entry (org personal data) for personID "
                      + orgId
                      + " : " + e.getMessage());
          ret.setStatusMsg("Could not insert data base entry.");
          ret.setStatusCode(115);
        }
      }
    }

    Logger.logInfo("Deleted " + numDeleted + " into data base.");
    Logger.logInfo("Updated " + numUpdated + " into data base.");
    Logger.logInfo("Inserted " + numInserted + " into data base.");
    // "OK" is set only when no step set 115; the status code itself is left as the response
    // already had it.
    if (0 == ret.getStatusCode()) {
      ret.setStatusMsg("OK");
    }

    return ret;
  }/* ----- end of method OrgPersonDataDao::saveOrgPersonData ----- */



}/* ----- end of class OrgPersonDataDao ----- */
