/*
 * Builds one HTML block by joining five pattern templates: server-config checks, user-search
 * dialog, both SecSign ID creation forms and dashboard. The request handlers do no work of their
 * own, because POST and DELETE only run the empty GET handler.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

public class PatternPageLoader extends RestRequest {
  @Override
  protected void doGet(RequestContext ctxt, Connection conn) {}

  @Override
  protected void doPost(RequestContext ctxt, Connection conn) {
    doGet(ctxt, conn);
  }

  @Override
  protected void doDelete(RequestContext requestContext, Connection connection) {
    doGet(requestContext, connection);
  }

  @Override
  protected Set<Integer> allowedMethods() {
    return methodsGetPostDelete;
  }

  @Override
  public StringBuilder createHtml() {
    // The append order is the order in which the templates appear in the resulting HTML.
    StringBuilder sbMarks = new StringBuilder();
    sbMarks.append(getPatternText("pattern/pattern_serverconfig_checks.html"));
    sbMarks.append(getPatternText("pattern/pattern_dialog_searchuser.html"));
    sbMarks.append(getPatternText("pattern/pattern_secsignid_create_admin_secsignid.html"));
    sbMarks.append(getPatternText("pattern/pattern_secsignid_create_secsignid.html"));
    sbMarks.append(getPatternText("pattern/pattern_dashboard.html"));
    return sbMarks;
  }
}
