/*
 * Forwards both the closing and the closed event to the window's onClosed, which finishes the
 * archive process with code -12.
 */
package welroren.secsignersigg;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * <code>WindowListener</code> that notifies the window when it is closed.
 */
class WindowCloseHandler extends WindowAdapter
{
  private SecSignerWindow frame;
  
  WindowCloseHandler (SecSignerWindow frame)
  {
    this.frame = frame;
  }
  
  @Override
  public void windowClosed (WindowEvent e)
  {
    frame.onClosed ();
  }
  
  @Override
  public void windowClosing (WindowEvent e)
  {
    frame.onClosed ();
  }
}
