package welroren.secsignersigg;

/**
 * A {@code Pair} represents a key-value pair.
 *
 * @param <K> the type of the Pair's key
 * @param <V> the type of the Pair's value
 *
 */
public class Pair<K, V> extends AbstractPair {
  
  /** Shared immutable pair with null key and value. */
  private static final Pair EMPTY = new Empty<>(null, null);

  /**
   * One shared instance is returned; Empty throws on setValue.
   */
  public static final <K, V> Pair<K, V> empty() {
    return EMPTY;
  }

  /**
   * Creates a {@code Pair} of the given key-value mapping.
   * @param key the key
   * @param value the value
   * @param <K> the type of the key
   * @param <V> the type of the value
   * @return a {@code Pair} holding the given key-value mapping
   */
  public static <K, V> Pair<K, V> of(K key, V value) {
    return new Pair<>(key, value);
  }

  /**
   * These fields duplicate what is passed to the superclass, and getters read only these copies.
   */
  private K key;
  private V value;
  
  /**
   * Constructs a key-value mapping.
   *
   * @param key the Pair's key
   * @param value the Pair's value
   */
  public Pair(K key, V value) {
    super(key, value);
    this.key = key;
    this.value = value;
  }

  /**
   * @return the Pair's key
   */
  public K getKey() {
    return key;
  }

  /**
   * @return the Pair's value
   */
  public V getValue() {
    return value;
  }

  /**
   * Sets the Pair's value and reports the change for field 1.
   * @param value the new value
   */
  public void setValue(V value) {
    this.value = value;
    // Field index 1 stands for the value; onChange runs after the assignment.
    onChange(1, value);
  }

  static final class Empty<K, V> extends Pair<K, V> {

    public Empty(K key, V value) {
      super(key, value);
    }

    @Override
    public void onChange(int field, Object arg) {
      // Any change report throws, which keeps the shared empty pair from being modified.
      throw new UnsupportedOperationException();
    }

    @Override
    public void setValue(V value) {

      throw new UnsupportedOperationException();
    }
  }

}
