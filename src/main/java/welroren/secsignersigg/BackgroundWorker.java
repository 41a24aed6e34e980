/*
 * Thread calling the panel's onResize once when started; only the panel-less constructor sets
 * daemon, and then run does nothing.
 */
package welroren.secsignersigg;

public class BackgroundWorker extends Thread {
    private SecDialogPanel task;

    public BackgroundWorker () {
        setDaemon (true);
    }
    public BackgroundWorker (final SecDialogPanel task) {
        this.task = task;
    }

    /** Executes the task for the dialog.
      *
      */
    public void run () {
        if (task != null) {
            task.onResize ();
        }
    }

}
