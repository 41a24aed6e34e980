/*
 * Defines read access to a progress value, its maximum, a message and reset.
 */
package welroren.secsignersigg;

public interface ProgressReporter
{
  public int getProgress();

  public int getMaximum();
  
  public void reset();

  public String getMessage();
}
