/*
 * Holds a relying party's id and name and renders them as a map under the keys "id" and "name".
 * Each toMap call builds a new HashMap, so a caller's changes do not affect the entity.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

/**
 * responsible for holding information about the relying party
 */
public class RelyingPartyEntity {

  private final String rpName;
  private final String rpId;

  public RelyingPartyEntity(String rpId, String rpName) {
    this.rpId = rpId;
    this.rpName = rpName;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("name", rpName);
    map.put("id", rpId);

    return map;
  }

  @Override
  public String toString() {
    return "[rpId=" + rpId + ", rpName=" + rpName +  "]";
  }
}
