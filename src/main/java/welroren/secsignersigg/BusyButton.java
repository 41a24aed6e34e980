package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JButton;

/**
 * Provides change color feedback to the button.
 *
 */
public class BusyButton extends Thread
{
  public BusyButton()
  {
    // Marked as a daemon so a running animation does not keep the JVM alive.
    setDaemon(true);
  }
  @Override
  public void run()
  {
    final int wait = 200;
    int r = 0;
    int g = 100;
    int b = 200;
    while (running)
    {
      try
      {
        Thread.sleep(wait);
        // The color is set from this thread, not the Swing event thread.
        button.setBackground(new Color(r, g, b));
        r += 10;
        g += 20;
        b += 15;
        // The modulo keeps each component in 0..254, which is within the valid 0..255 range of
        // Color.
        r %= 255;
        g %= 255;
        b %= 255;
      }
      catch (Exception e)
      {
        // do nothing
      }
    }
    // restore the color
    button.setBackground(originalColor);
  }
  /**
   * Connects the button to the monitor
   *
   * @param button the button to animate
   */
  public void startAnimation(JButton button)
  {
    this.button = button;
    originalCursor = button.getCursor();
    originalColor = button.getBackground();
    // disable the button
    button.setEnabled(false);
    button.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // start animation
    running = true;
    // A Thread can be started only once, so each BusyButton animates a single run.
    start();
  }
  /**
   * Call when we are done with execution
   */
  public void stopAnimation()
  {
    // lets restore the cursor of the parent
    button.setEnabled(true);
    button.setCursor(originalCursor);
    // and we are done
    running = false;
  }
  /** Currently animating */
  private boolean running = true;
  /** Reference back to the button animating */
  private JButton button;
  /** Original cursor style */
  private Cursor originalCursor;
  /** Original color */
  private Color originalColor;
}
