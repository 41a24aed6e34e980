/*
 * Holds a Runnable and runs it each time run is called.
 */
package welroren.secsignersigg;

public class Trigger {

    private Runnable action;

    public void run() {
        action.run();
    }
}
