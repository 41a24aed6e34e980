package welroren.secsignersigg;

import java.io.DataOutput;

/**
 * A {@link DataOutput} which additionally writes timestamps, reports its current position and can
 * be closed.
 */
public interface CountingDataOutput extends DataOutput {

  /**
   * Writes a timestamp to the output.
   *
   * @param timestamp The time in milliseconds to write.
   */
  public void writeTimestamp ( long timestamp );

  /**
   * Returns the current position within the output.
   *
   * @return The current position within the output.
   */
  public long position ();

  /**
   * Closes this output.
   */
  public void close ();
}
