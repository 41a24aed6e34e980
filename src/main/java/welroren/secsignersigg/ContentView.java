package welroren.secsignersigg;

import java.awt.Window;

/** Access to the window, its frames, the settings and the dialog factory.
  *
  */
public interface ContentView {
    public Window getWindow ();
    public SecDialogPanel findFrame (String frameName);
    public SidebarPanelBase getSettings ();
    public DialogFactory getDialogFactory ();
    /**
     * Current frame, paired with setCurrentFrame below, which replaces it.
     */
    public SecDialogPanel getCurrentFrame ();
    public void setCurrentFrame (SecDialogPanel value);
}
