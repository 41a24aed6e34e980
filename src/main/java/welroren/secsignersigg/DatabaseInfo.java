/*
 * Serializable bean describing a database: a display name and label, a sort order, a network
 * location split into address, host, port, path, query, fragment and user info, plus database and
 * schema names. Values are stored as given, with no parsing or checks, and toString returns just
 * the name.
 */
package welroren.secsignersigg;

import java.io.Serializable;

public class DatabaseInfo implements Serializable {

  /**
   * Fixes the serialization identity of this class; changing it breaks reading previously
   * serialized instances.
   */
  private static final long serialVersionUID = 100006L;

  private String name;

  private String label;

  private int order;

  private String address;

  /**
   * Primitive int, so a port that was never set reads 0.
   */
  private int port;

  private String host;

  private String path;

  private String query;

  private String fragment;

  private String userInfo;

  private String databaseName;

  private String schemaName;

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public int getOrder() {
    return order;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getAddress() {
    return address;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getPort() {
    return port;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getHost() {
    return host;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getQuery() {
    return query;
  }

  public void setFragment(String fragment) {
    this.fragment = fragment;
  }

  public String getFragment() {
    return fragment;
  }

  public void setUserInfo(String userInfo) {
    this.userInfo = userInfo;
  }

  public String getUserInfo() {
    return userInfo;
  }

  @Override
  public String toString() {
    // Returns the name field as is, so the text shown for an instance is null when no name was
    // set.
    return name;
  }


  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }
}
