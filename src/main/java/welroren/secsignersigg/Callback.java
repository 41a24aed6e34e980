package welroren.secsignersigg;

/** Simplest EventListener: does not get an event to inspect. The receiver must
  * find out, what has happened.
  *
  */
public interface Callback {
    /**
     * Simple event without more information. The receiver must find out what
     * event has happened by itself.
     */
    public void invoke();
}
