package welroren.secsignersigg;

import java.util.Arrays;

/**
 * A fixed number of values. Two tuples are equal when they are of the same class and hold equal
 * values in the same order.
 */
public class Tuple {

  private final Object[] values;

  public Tuple( Object... values ) {

    // The array is copied shallowly, so later changes to the caller's array do not affect the
    // tuple.
    this.values = values.clone();
  }

  /**
   * Records that the value at the position was changed by a subclass setter.
   *
   * @param field the position of the value, 0 for the first
   * @param arg the new value
   */
  public void onChange( int field, Object arg ) {

    // The field must be in range. The change also changes hashCode, so a tuple used as a hash key
    // is lost after it.
    values[ field ] = arg;
  }

  @Override
  public boolean equals( Object other ) {

    // Classes must match exactly, so a subclass instance never equals a base instance.
    return other != null && other.getClass() == getClass() && Arrays.equals( values, ( (Tuple) other ).values );
  }

  @Override
  public int hashCode() {

    return Arrays.hashCode( values );
  }

  @Override
  public String toString() {

    return Arrays.toString( values );
  }
}
