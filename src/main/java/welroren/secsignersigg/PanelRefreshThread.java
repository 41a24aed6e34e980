package welroren.secsignersigg;

import javax.swing.SwingUtilities;

/**
 * This thread triggers a refresh of a panel on the event dispatch thread.
 */
public class PanelRefreshThread extends Thread {
    private SecSignerPanel processPanel;

    public PanelRefreshThread(SecSignerPanel p) {
        // A daemon thread never keeps the JVM alive.
        this.setDaemon(true);
        this.processPanel = p;
    }

    @Override
    public void run() {
        // The refresh is handed to the event dispatch thread, so this thread ends as soon as it
        // has queued it.
        SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Runs on the event dispatch thread, where Swing components may be changed.
                    PanelRefreshThread.this.processPanel.refresh();
                }
            });
    }
}
