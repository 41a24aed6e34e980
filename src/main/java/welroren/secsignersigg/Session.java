package welroren.secsignersigg;

/**
 * A session opened and later closed by its user.
 */
public interface Session {

  public void open();

  public void close();
}
