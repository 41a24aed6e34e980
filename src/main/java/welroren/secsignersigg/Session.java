package welroren.secsignersigg;

/**
 * A session opened and later closed by its user.
 */
public interface Session {

  public void open();

  public void close();

  /** Is called when the state of a card reader search changes. */
  public default void readerSearchChanged() {
  }

  /** Is called when the user asks to search another card reader. */
  public default void tryOtherReader() {
  }
}
