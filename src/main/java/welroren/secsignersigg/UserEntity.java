/*
 * Holds a user's handle, name and display name and renders them as a new map on each call.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

/**
 * responsible for holding information about the user entity
 */
public class UserEntity {

  private final String userHandle;
  private final String userName;
  private final String userDisplayName;

  public UserEntity(String userHandle, String userName, String userDisplayName) {
    this.userHandle = userHandle;
    this.userName = userName;
    this.userDisplayName = userDisplayName;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>();
    // The handle goes under "id", while "name" and "displayName" carry the other two fields; null
    // values are stored as given.
    map.put("id", userHandle);
    map.put("name", userName);
    map.put("displayName", userDisplayName);

    return map;
  }

  @Override
  public String toString() {
    return "[userName=" + userName +
        ", userDisplayName=" + userDisplayName  +
        ", userHandle=" + userHandle + "]";
  }
}
