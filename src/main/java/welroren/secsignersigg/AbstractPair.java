package welroren.secsignersigg;

/**
 * A tuple of size 2: a key and its value.
 */
public abstract class AbstractPair extends Tuple {

  protected AbstractPair( Object key, Object value ) {

    // The key becomes the tuple's first element and the value its second.
    super( key, value );
  }
}
