/*
 * Lists the name attributes of user certificates for GET requests only. After a URL parameter
 * count check and a permission check, every attribute returned by an example query is converted to
 * a map. The OID and its resolved readable name are added, and the map is stored under the OID
 * string. POST and DELETE are rejected, and the HTML view is empty.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.dave.bo.UsrCrtNameAttr;

/**
 * Unterklasse für die Anzeige des Inhaltes der Tabelle USERCRTNAMEATTR. Es wird nur das Abrufen der Liste
 * der Namensattribute von Benutzerzertifikaten unterstützt.
 * 
 * @see UsrCrtNameAttr
 */
public class UserCertNameAttrHandler extends CertOcspRespSearch {
  @Override
  protected void doGet(RequestContext secService, Connection dbConn) throws SQLException, RestException {
    // A URL whose parameter count isWrongParamCount flags is rejected with status 400 before the
    // database is queried.
    if (isWrongParamCount()) {
      throw new RestException("Wrong number of parameter in url for this request.", 400);
    }
    result = buildNameAttributeMap(secService, dbConn);
  }
  
  private final Map<String, Object> buildNameAttributeMap(RequestContext secService, Connection dbConn) throws SQLException, RestException {
    // The permission is checked here, so anything that builds the map without going through doGet
    // is still guarded.
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.UserCertificateNameAttribute.getUserCertificateNameAttributeList", secService, dbConn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of user certificate name attributes.", 403);
    }
    Map<String, Object> map = new HashMap<>();
    UserCrtNameAttrDao nameAttrDao = new UserCrtNameAttrDao(secService, getIdentityProvider());
    UsrCrtNameAttr query1 = new UsrCrtNameAttr();
    query1.setOid(""); // Jede OID anfragen
    UsrCrtNameAttr query = new UsrCrtNameAttr();
    // The attribute with the OID set is used as the template of an outer query object, and that
    // outer object is passed to findByExample.
    query.setTemplate(query1);
    query.reset();
    List<UsrCrtNameAttr> attributes = nameAttrDao.findByExample(query, dbConn);
    for (UsrCrtNameAttr attr : attributes) {
      // The converted attribute fields are extended with the raw OID and a readable name from
      // OidResolver.
      Map<String, Object> subMap = toMap(attr);
      subMap.put("oid", attr.getOid());
      subMap.put("oidstr", OidResolver.lookupOid(attr.getOid()));
      // Entries are keyed by the OID string in a HashMap, so the order is not kept. A repeated OID
      // keeps only the last entry, and a null OID is stored under "null".
      map.put(String.valueOf(attr.getOid()), subMap);
    }
    return map;
  }
  
  @Override
  protected void doPost(RequestContext secService, Connection dbConn) throws RestException {
    throw methodNotAllowed();
  }
  
  @Override
  protected void doDelete(RequestContext secService, Connection dbConn) throws RestException {
    throw methodNotAllowed();
  }
  
  @Override protected Set<Integer> allowedMethods() {
    // Only GET is allowed for this resource.
    return getOnlyMethods;
  }
  
  @Override public StringBuilder createHtml() {
    return new StringBuilder();
  }
  
}
