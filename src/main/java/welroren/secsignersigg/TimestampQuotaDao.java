package welroren.secsignersigg;

import java.sql.Connection;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.TimestampQuota;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

/**
 * DAO for the {@link TimestampQuota} business objects.
 */
public class TimestampQuotaDao extends BaseDao<TimestampQuota> {

  /**
   * Constructor.
   * 
   * @param context The {@link RequestContext}
   * @param session The {@link SecAppServerThread}.
   */
  public TimestampQuotaDao(RequestContext context, DaoConfig session) {
    super(context, session);
  }

  @Override
  protected TimestampQuota createBo() {
    return new TimestampQuota();
  }
  
  /**
   * Find a valid timestamp quota for the currently processed signing request. A quota is valid
   * when there is some requests remaining and the validity period of the quota has not yet passed.
   * If there is more than one quota (e.g. because several quota have been bought) the quota with
   * the earliest validity interval will be process as only this one will expire in the future.
   * @param authUserIdId The requestor of the signature.
   * @param connection The {@link Connection} to read the timestamp quotas from the database.
   * @return The quota found of <b>null</b> otherwise.
   * @throws SecSignerException Thrown inn case database connectivity issues.
   */
  public TimestampQuota findValidQuota(final Long authUserIdId, final Connection connection)
      throws SecSignerException {
    
    List<TimestampQuota> quotas;
    try {
      final TimestampQuota tsQuota = new TimestampQuota();
      tsQuota.setAuthUserIdId(authUserIdId);
      // Only quotas whose validUntil lies after the current time qualify; operator code 7 is
      // passed as given to addCondition.
      tsQuota.addCondition("validUntil", 7, new Date());
      // Only quotas with more than zero remaining requests qualify; operator code 6 is passed as
      // given to addCondition.
      tsQuota.addCondition("remainingQuota", 6, Long.valueOf(0L));
      // Sorting by validUntil ascending puts the quota that expires first at index 0, so it is
      // used up before later ones.
      tsQuota.setCode("validUntil ASC");
      quotas = findByExample(tsQuota, connection);
    } catch(Exception e) {
      // Any failure of the query, not only database errors, is rethrown as a SecSignerException
      // carrying only the message of the cause.
      throw new SecSignerException("Could not query the timestamp quotas of the authenticated "
          + "timestamp user " + authUserIdId + " from the database: " + e.getMessage());
    }
    // An empty result is not an error: the caller receives null and must handle the missing quota
    // itself.
    if(quotas.size() < 1) {
      Logger.logWarning("The authenticated timestamp user " + authUserIdId + " does not have any"
          + " valid quota.");
      return null;
    } else {
      return quotas.get(0);
    }
  }
  
  /**
   * Inform a user about a timestamp quota that expires soon.
   * @param quota The {@link TimestampQuota}
   * @param localizationId The localization to be used.
   * @param connection The {@link Connection} to be used.
   * @throws SecSignerException Thrown in case of any error.
   */
  public void warnExpiringQuota(final TimestampQuota quota, final Long localizationId,
      final Connection connection) throws SecSignerException {
    
    final UserIdService userIdService = new UserIdService(context, session);
    final PersonDao personDao = new PersonDao(context, session);
    final SecSignIdBL secSignIdBO = new SecSignIdBL(context, session);
    
    // Integer division truncates toward zero, so 1.9 days left gives 1; an already expired quota
    // gives zero or a negative count.
    final int daysToExpiry = (int)(((quota.getValidUntil().getTime() - System.currentTimeMillis())
        / 86400000L));
    final String language;
    final Long authUserIdId = quota.getAuthUserIdId();
    
    final UserId userId = new UserId();
    userId.setId(authUserIdId);
    List<UserId> userIdList;
    try {
      userIdList = userIdService.findByExample(userId, connection);
    } catch(Exception ex) {
      Logger.logException(ex);
      throw new SecSignerException("Could not read the UserId + " + authUserIdId + " who has a"
          + " timestamp quota expiring on " + quota.getValidUntil() + ": " + ex.getMessage());
    }
    final int userIdListSize = userIdList.size();
    // Exactly one UserId is required; zero or several matches abort the warning, because the
    // Person and SecSignID lookups depend on it.
    if(userIdListSize != 1) {
      throw new SecSignerException("Found " + userIdListSize + " UserIds "
          + authUserIdId + " who has a timestamp quota expiring on " + quota.getValidUntil()
          + "Hence, cannot warn the user about the expiring timestamp quota.");
    }
    final UserId dbUserId = userIdList.get(0);
    
    final Person person = new Person();
    person.setId(dbUserId.getPersonId());
    List<Person> personList;
    try {
      personList = personDao.findByExample(person, connection);
    } catch(Exception ex) {
      Logger.logException(ex);
      throw new SecSignerException("Could not read the Person of the UserId + " + authUserIdId +
          " who has a timestamp quota expiring on " + quota.getValidUntil() + ": " 
          + ex.getMessage());
    }
    final int personListSize = personList.size();
    // The Person row supplies the e-mail address check below, so anything other than one match
    // aborts the warning.
    if(personListSize != 1) {
      throw new SecSignerException("Found " + personListSize + " Persons of the UserId + "
          + authUserIdId + " who has a timestamp quota expiring on " + quota.getValidUntil()
          + " instead of 1. Hence, cannot warn the user about the expiring timestamp quota.");
    }
    final Person personDb = personList.get(0);
    // Only a null address is rejected here; an empty string passes this check.
    if(null==personDb.getEmail()) {
      throw new SecSignerException("No e-mail address found of the Person of the UserId + "
          + authUserIdId + " who has a timestamp quota expiring on " + quota.getValidUntil()
          + ". Hence, cannot warn the user about the expiring timestamp quota.");
    }

    final SecSignID secSignId = new SecSignID();
    secSignId.setUserIdId(authUserIdId);
    List<SecSignID> secSignIdList;
    try {
      secSignIdList = secSignIdBO.findByExample(secSignId, connection);
    } catch(Exception ex) {
      Logger.logException(ex);
      throw new SecSignerException("Could not read the SecSignID of the UserId + " + authUserIdId
          + " who has a timestamp quota expiring on " + quota.getValidUntil() + ": "
          + ex.getMessage());
    }
    final int secSignIdListSize = secSignIdList.size();
    // The mail is built from this single SecSignID, so zero or several matches abort instead of
    // picking one.
    if(secSignIdListSize != 1) {
      throw new SecSignerException("Found " + secSignIdListSize + " SecSignIDs of the UserId + "
          + authUserIdId + " who has a timestamp quota expiring on " + quota.getValidUntil()
          + " instead of 1. Hence, cannot warn the user about the expiring timestamp quota.");
    }
    final String userName = secSignIdList.get(0).getUserName();
    
    IdProfile idProfile = null;
    final IdProfileDao idProfileDao = new IdProfileDao(context, session);
    List<IdProfile> idProfileList;
    try {
      final IdProfile example = new IdProfile();
      example.setUserIdId(dbUserId.getId());
      idProfileList = idProfileDao.findByExample(example, connection);
    } catch(Exception  e) {
      Logger.logException(e);
      throw new SecSignerException("Could not look up the ID profile of the userIdId "
          + dbUserId.getId() + " of the from the database to remind about the expiring timestamp"
          + " quota.");
    }
    // Unlike the lookups above, a missing or ambiguous ID profile does not abort; it only loses
    // the user specific language.
    if(idProfileList.size() == 1) {
      idProfile = idProfileList.get(0);
    } else {
      Logger.logWarning("There are " + idProfileList.size() + " ID profiles instead of 1 for the"
          + " userIdId " + dbUserId.getId() + " in the database. Hence, cannot read a user "
          + "specific language for the reminder about an expiring timestamp quota.");
    }
    // Fall back to the default language when the profile is missing or has no language set
    final String profileLanguage = null != idProfile ? idProfile.getLanguage() : null;
    language = null != profileLanguage ? profileLanguage
        : RequestContext.getInstance().getLocale().getLanguage();
    
    // The language tag controls both the date format and the mail template, so the two always
    // match.
    final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
        Locale.forLanguageTag(language));

    final Map<String, String> mapNamedVars = new HashMap<>();
    mapNamedVars.put("USER_NAME", userName);
    mapNamedVars.put("DAYS_TO_EXPIRY", Integer.toString(daysToExpiry));
    mapNamedVars.put("VALID_NOT_AFTER", dateFormat.format(quota.getValidUntil()));
    // getRemainingQuota must be non-null here, otherwise toString throws outside the try block
    // below.
    mapNamedVars.put("REMAINING_QUOTA", quota.getRemainingQuota().toString());
    
    try {
      // Template 50 is filled with the named variables above; the keys must match the placeholders
      // used by that template.
      EmailPatternUtils.createNamed(50, language, localizationId)
          .addRecipient(secSignIdList.get(0))
          .addParameters(mapNamedVars)
          .send(connection);
    } catch(Exception e) {
      throw new SecSignerException("Could not send an e-mail to remind about an expiring timestamp"
          + " quota: " + e.getMessage());
    }
  }
}
