/*
 * Manages remote signature history entries for an organisation on top of BaseDao. It checks the
 * licence before age-based cleanup, clears old history rows together with identity verification
 * and SMS history rows, builds an entry prefilled with owner details, and saves field-filtered
 * copies of entries. Each method creates the helper managers and DAOs it needs from the shared
 * context and session, and all database work runs on the connection the caller passes in.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.SmsHistory;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * Business logic for entries in the remote signature history.
 */
public class RemoteSigHstryManager extends BaseDao<RemoteSigHstry> {

  /**
   * Creates a new business logic object for remote signature history entries
   * with the given context and session.
   *
   * @param context The context to use.
   * @param session The session to use.
   */
  public RemoteSigHstryManager(RequestContext context, DaoConfig session) {
    super(context, session);
  }

  @Override
  protected RemoteSigHstry createBo() {
    return new RemoteSigHstry();
  }

  public boolean isDeletionEnabled() {
    // Reads the licence flag for remote signature history and logs at info level when it is off,
    // so a cleanup thread that was not started leaves a trace.
    boolean result = context.getLicence().isRemSigHstryAllowed();
    if (!result) {
      Logger.logInfo("Remote signature history deletion thread not started, because it is disabled in the licence.");
    }
    return result;
  }

  public void deleteExpiredEntries(OrgSchedule schedule, Connection con) throws SecSignerException, SQLException, BoException {

    Long orgIdToUse = schedule.getOrgId();
    RemSigHstryConfManager remSigHstryConfBl = new RemSigHstryConfManager(context, session);
    IdentVerifyHstryDao identVerifyHstryDao = new IdentVerifyHstryDao(context, session);
    SmsHistoryDao smsHistoryDao = new SmsHistoryDao(context, session);

    // Cleanup for the schedule's organisation does nothing when it has no configuration or no
    // retention value.
    RemSigHstryConf config = remSigHstryConfBl.findByOrgId(orgIdToUse, con);
    if (config == null) {
      return;
    }

    if (config.getDeleteAfterDays() == null) {
      return;
    }

    int days = config.getDeleteAfterDays();
    // A retention of 0 or 1 day is treated as off, so only 2 days and more lead to cleanup.
    if (days <= 1) {
      return;
    }

    // Example: with 30 days configured, the cutoff is daysFromNow(-30), and this one cutoff is
    // used for all three history tables below.
    Date deleteBefore = DateUtils.daysFromNow(-1 * days);
    Logger.logTrace("Delete all entries in remote signature history before " + deleteBefore + ".");
    RemoteSigHstry pattern = new RemoteSigHstry();
    pattern.setOrgId(orgIdToUse);
    // Each pattern is limited to the organisation and carries condition code 9 on dateCreated
    // against the cutoff; the count that insertBo returns is what gets logged as deleted.
    pattern.addCondition("dateCreated", 9, deleteBefore);
    long deleted = insertBo(pattern, con);
    Logger.logTrace(deleted + " entries in remote signature history deleted as they were older than " + deleteBefore + ".");

    IdentVerifyHstry identVerifyPattern = new IdentVerifyHstry();
    identVerifyPattern.setOrgId(orgIdToUse);
    identVerifyPattern.addCondition("dateCreated", 9, deleteBefore);
    long identVerifyDeleted = identVerifyHstryDao.insertBo(identVerifyPattern, con);
    Logger.logTrace(identVerifyDeleted + " entries in identity history for remote signature provider deleted as they were older than " + deleteBefore + ".");

    SmsHistory smsHstryPattern = new SmsHistory();
    smsHstryPattern.setOrgId(orgIdToUse);
    smsHstryPattern.addCondition("dateCreated", 9, deleteBefore);
    long smsHstryDeleted = smsHistoryDao.insertBo(smsHstryPattern, con);
    Logger.logTrace(smsHstryDeleted + " entries in SMS history deleted as they were older than " + deleteBefore + ".");
  }

  public RemoteSigHstry loadWithOwner(Long userIdId, Connection con) throws SecSignerException, SQLException {
    // Builds an unsaved entry with owner details for the given user id id; with a null id it comes
    // back with no owner fields set.
    RemoteSigHstry entry = new RemoteSigHstry();
    IdProfile idProfile = null;

    if(userIdId != null) {
      // A SecSignID owner supplies the user name and leads to an IdProfile lookup, whose SQL
      // errors are logged and rethrown as SecSignerException naming the id.
      SecSignID secSignID = new SecSignIdBL(context, session).getSecSignIdForUserIdId(userIdId, con);
      if(secSignID != null) {
        entry.setUserName(secSignID.getUserName());

        IdProfileDao idProfileDao = new IdProfileDao(context, session);
        try {
          idProfile = idProfileDao.getById(userIdId, con);
        } catch (SQLException e) {
          Logger.logException(e);
          throw new SecSignerException("Error while fetching idprofile for userIdId " + userIdId + " Reason: " +  e.getLocalizedMessage(), e);
        }
      } else {
        // Without a SecSignID, only a user id of type 4 is looked up as a PIN account in its
        // organisation, whose external account name becomes the user name.
        UserId userId = new UserIdService(context, session).findUserId(userIdId, con);
        if(userId != null && userId.getUserIdTypeId().equals(4L)) {
          Pin pin = new PinAccountService(context, session).findPinByUserIdAndOrg(userId.getUserIdId(), userId.getOrgId(), con);
          if(pin != null) {
            entry.setUserName(pin.getExtAccountName());
          }
        }
      }

      //if idProfile could not be found, then load still the user id
      entry.setUserIdId(userIdId);
    }

    // Profile fields are filled only when the SecSignID path found an IdProfile.
    if(idProfile != null){
      entry.setFirstName(idProfile.getFirstName());
      entry.setLastName(idProfile.getLastName());
      entry.setDepartment(idProfile.getDepartment());
      entry.setEmailAddress(idProfile.getEmailAddress());
    }

    return entry;
  }

  public void filterVisibleFields(List<RemoteSigHstry> remoteSigHstryChunk, Long orgId, Connection con) throws SecSignerException, SQLException, BoException {
    RemSigHstryConfManager remSigHstryConfManager = new RemSigHstryConfManager(context, session);
    RemSigHstryConf conf = remSigHstryConfManager.findByOrgId(orgId, con);

    // When the history is disabled for the organisation, nothing is saved.
    if(!conf.getEnableRemSigHstry()) {
      return;
    }

    List<RemoteSigHstry> filteredEntries = new LinkedList<>();
    for(RemoteSigHstry remoteSigHstry : remoteSigHstryChunk) {
      RemoteSigHstry filteredEntry = new RemoteSigHstry();
      // The passed entries stay unchanged; only the copies lose the fields whose log flag is
      // false, and all copies are saved in one call after the loop.
      copyValues(remoteSigHstry, filteredEntry);

      if(!conf.getLogUserName()) {
        filteredEntry.setUserName((String)null);
      }
      if(!conf.getLogUserFirstName()) {
        filteredEntry.setFirstName(null);
      }
      if(!conf.getLogUserLastName()) {
        filteredEntry.setLastName(null);
      }
      if(!conf.getLogUserEmailAddr()) {
        filteredEntry.setEmailAddress(null);
      }
      if(!conf.getLogUserDepartment()) {
        filteredEntry.setDepartment(null);
      }
      if(!conf.getLogBrowserIpAddr()) {
        filteredEntry.setBrowserIpAddr(null);
      }
      if(!conf.getLogBrwsrUserAgent()) {
        filteredEntry.setBrowserUserAgent(null);
      }
      if(!conf.getLogDocumentName()) {
        filteredEntry.setDocumentName((String)null);
      }
      if(!conf.getLogSignatureType()) {
        filteredEntry.setSignatureType((String) null);
      }

      filteredEntries.add(filteredEntry);
    }

    saveAll(filteredEntries, con);

  }
}
