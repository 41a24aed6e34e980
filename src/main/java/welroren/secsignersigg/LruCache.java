package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Ein kleiner Cache, der höchstens eine feste Anzahl Einträge hält und dabei die am längsten nicht benutzten verdrängt.
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {

  /** Die maximal zulässige Größe. */
  private final int maxSize;


  /**
   * Erzeugt einen Cache der bestimmten Größe unter Benutzung der Zugriffsreihenfolge einer LinkedHashMap.
   *
   * @param maxSize die maximale Anzahl zu cachender Objekte
   */
  public LruCache(int maxSize) {
    // Capacity maxSize + 1 with load factor 1.1 avoids rehashing; true selects access order, so
    // gets move entries to the end.
    super(maxSize + 1, 1.1f, true);
    this.maxSize = maxSize;
  }
  
  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    // Evicts the least recently used entry once a put exceeds maxSize.
    return size() > this.maxSize;
  }

}
