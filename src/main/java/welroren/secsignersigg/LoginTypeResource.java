/*
 * Lists the stored login types as small maps holding the id and a description derived from that
 * id, keyed by the id as text. Only GET is served. Page requests are rendered through the admin
 * dashboard page rather than an HTML template.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.LoginType;

public class LoginTypeResource extends AbstractRestResource {
  @Override
  protected Set<Integer> allowedMethods() {
    return getOnlyMethods;
  }
  
  @Override
  protected void doGet(RequestContext reqCtx, Connection conn) throws SQLException {
    LoginTypeDao dao = new LoginTypeDao(reqCtx, this.getConfigContext());
    List<LoginType> loginTypes = dao.readAllBos(conn);

    if (loginTypes != null) {
      for(Iterator it = loginTypes.iterator(); it.hasNext();) {
        LoginType loginType = (LoginType)it.next();
        // Null entries and entries without an id are skipped with a trace log. The id is both the
        // result key and the input to the description lookup.
        if (loginType != null && loginType.getLoginTypeId() != null) {
          Map<String, Object> loginTypeMap = new HashMap();
          loginTypeMap.put("logintypeid", loginType.getLoginTypeId());
          // The description comes from a static lookup on the id's int value, not from a stored
          // column.
          loginTypeMap.put("description", LoginType.getLoginTypeDescription(loginType.getLoginTypeId().intValue()));
          this.result.put(loginType.getLoginTypeId().toString(), loginTypeMap);
        } else {
          Logger.logTrace("The loginType (" + loginType + ") is null or does not have an ID!");
        }
      }
    }

  }

  @Override
  protected void doPost(RequestContext reqCtx, Connection conn) throws RestException {
    throw methodNotAllowed();
  }

  @Override
  protected void doDelete(RequestContext reqCtx, Connection conn) throws RestException {
    throw methodNotAllowed();
  }

  @Override
  public StringBuilder createHtml() {
    return null;
  }

  @Override
  public TemplatePage createPage(RequestContext reqCtx, Connection conn) {
    return new AdminDashboardPage(this, conn);
  }
}
