package welroren.secsignersigg;

import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;

/**
 * Gives the focus target focus when the window opens or is shown, and removes itself from the
 * window when it closes.
 */
public class WindowFocusListener extends WindowAdapter implements ComponentListener {
  private Window window;
  private JComponent focusTarget;

  /**
   * Constructs a new window focus listener. The focus target will be
   * requested if the window is opened.
   */
  public WindowFocusListener(Window window) {
    this.window = window;
  }

  /**
   * Sets the focus target for this window listener. The focus target
   * will be selected if the window is opened.
   */
  public void setFocusTarget(JComponent focusTarget) {
    this.focusTarget = focusTarget;
  }

  /* (non-Javadoc)
   * @see java.awt.event.WindowAdapter#windowOpened(java.awt.event.WindowEvent)
   */
  public void windowOpened(WindowEvent e) {
    requestTargetFocus();
  }

  /* (non-Javadoc)
   * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
   */
  public void componentResized(ComponentEvent e) {
    // Do nothing
  }

  /* (non-Javadoc)
   * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
   */
  public void componentMoved(ComponentEvent e) {
    // Do nothing
  }

  /* (non-Javadoc)
   * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
   */
  public void componentShown(ComponentEvent e) {
    requestTargetFocus();
  }

  /* (non-Javadoc)
   * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
   */
  public void componentHidden(ComponentEvent e) {
    // Do nothing
  }

  /**
   * With no target set, nothing happens. Focus is only requested if the target does not already
   * have it.
   */
  private final void requestTargetFocus() {
    if (null != focusTarget) {
      if (!focusTarget.hasFocus()) {
        focusTarget.requestFocus();
      }
    }
  }

  /* (non-Javadoc)
   * @see java.awt.event.WindowAdapter#windowClosed(java.awt.event.WindowEvent)
   */
  public void windowClosed(WindowEvent e) {
    removeSelf();
  }

  /* (non-Javadoc)
   * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
   */
  public void windowClosing(WindowEvent e) {
    removeSelf();
  }

  /**
   * Both closing and closed call this; removing a listener that is already gone has no effect in
   * AWT.
   */
  private final void removeSelf() {
    window.removeWindowListener(this);
  }
}
