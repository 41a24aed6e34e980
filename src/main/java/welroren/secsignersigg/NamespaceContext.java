/*
 * Maps namespace prefixes to URIs; putting a prefix again replaces its URI, and unknown prefixes
 * return null.
 */
package welroren.secsignersigg;

import java.util.HashMap;

public class NamespaceContext {
  private HashMap<String,String> map;

  public NamespaceContext() {
    map = new HashMap<>();
  }

  public void put(String prefix,String uri) {
    map.put(prefix,uri);
  }

  public String lookup(String prefix) {
    return map.get(prefix);
  }

}
