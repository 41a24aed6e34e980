/*
 * Serves the email theme configuration of the session's organisation. GET returns every email
 * group of the organisation, keyed by group ID, each with its theme map in the request language.
 * POST writes the posted parameters as the theme of one group for one language. DELETE is
 * rejected. The HTML page joins two editor patterns with the organisation's email group CSS. If
 * building that CSS fails, the page is null.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailGroup;

/**
 * Handler für die E-Mail-Theme-Konfiguration. Liefert die E-Mail-Gruppen der Organisation und
 * aktualisiert das Theme einer E-Mail-Gruppe für eine Sprache.
 */
public class EmailSettingsHandler extends RestRequest {

  @Override
  protected void doGet(RequestContext secService, Connection dbConn) throws RestException, SQLException, ServiceException {
    // GET and POST both reject a URL whose parameter count isWrongParamCount flags, before any
    // database access.
    if (isWrongParamCount()) {
      throw wrongParameterCount();
    }
    result = buildEmailGroupMap(secService, dbConn);
  }
  
  @Override
  protected void doPost(RequestContext secService, Connection dbConn) throws RestException, SecSignerException, SQLException {
    if (isWrongParamCount()) {
      throw wrongParameterCount();
    }
    // The group is chosen by the emailgroupid parameter and the language by emaillanguage, and
    // every request parameter is passed on to the DAO.
    Long itemKey = getParamLong("emailgroupid");
    String lang = getFirstParamValue("emaillanguage");
    
    EMailGroupDao templateDao = new EMailGroupDao(secService, DaoConfig.create());
    
    templateDao.updateThemeFromMap(itemKey, lang, getParams(), getSessionOrgId(), dbConn);
  }

  @Override
  protected void doDelete(RequestContext secService, Connection dbConn) throws RestException {
    throw methodNotAllowed();
  }
  
  private final Map<String, Object> buildEmailGroupMap(RequestContext secService, Connection dbConn) throws SQLException, ServiceException {
    EMailGroupDao emailGroupDao = new EMailGroupDao(secService, DaoConfig.create());
    // The cast selects the listByType overload that takes a Long, with a null type argument.
    List<EMailGroup> emailGroupList = emailGroupDao.listByType(getSessionOrgId(), (Long) null, dbConn);
    // A LinkedHashMap keeps the groups in the order the DAO returned them.
    Map<String, Object> emailGroupListMap = new LinkedHashMap<>();
    for (EMailGroup item : emailGroupList) {
      // Keys are the group IDs as strings, so group 42 appears under "42".
      emailGroupListMap.put(item.getId().toString(), EMailGroupDao.getThemeMap(item, getRequestLanguage(), secService, dbConn));
    }
    return emailGroupListMap;
  }

  @Override protected Set<Integer> allowedMethods(){
    return methodsGetPostPut;
  }

  @Override
  public StringBuilder createHtml() {
    try {
      return getPatternText("pattern/pattern_custom_email_settings.html")
          .append(getPatternText("pattern/pattern_custom_email_settings_editor.html"))
          .append(RequestContext.getInstance().getEmailGroupStyles().buildThemeCss(getSessionOrgId(), true));
    } catch (RuntimeException e) {
      // The exception is logged and null is returned, so the caller receives no page rather than
      // an exception.
      Logger.logExceptionWithMessage(e, "Cannot create org theme font font faces CSS code: " + e.getMessage());
      return null;
    }
  }
}
