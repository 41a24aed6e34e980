/*
 * Runs a daemon loop that sleeps intervalMs milliseconds and then, while refreshing is enabled,
 * asks the ScanStatusPanel to update its display, until requestStop is called. An exception from
 * an update is logged and shown in a dialog built from the owner's content view, so the loop keeps
 * going.
 */
package welroren.secsignersigg;

import java.awt.Window;

class RefreshThread extends Thread {
    
    private ScanStatusPanel task;
    private boolean stopped;
    private int intervalMs;
    private boolean enabled = true;
	private ArchiveProcess owner;
    
    public RefreshThread(ScanStatusPanel task, int intervalMs, ArchiveProcess owner) {
        super();
        
        setDaemon(true);
        
        this.task = task;
        this.intervalMs = intervalMs;
		this.owner = owner;
    }
    
    @Override
    public void run() {
        // The stop flag is checked only after a sleep and an update, so one more update can still
        // run after requestStop.
        while (!stopped) {
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException ie) {
                Logger.logException(ie);
            }
            
            if (enabled) {
				// catch any exceptions - throwing one up would mean no more refreshes.
				try {
					task.updateDisplay();
				} catch (Exception ex) {
					Logger.logException(ex);
					// show the error in a dialog
					DialogFactory df = owner.getContentView().getDialogFactory();
					Window window = owner.getContentView().getWindow();
					df.createDefaultPasswordDialog(window,
						owner.getText(24070016) + ex).setVisible(true);
				}
			}
        }
    }
    
    public void setRefreshEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void requestStop() {
        this.stopped = true;
    }
}
