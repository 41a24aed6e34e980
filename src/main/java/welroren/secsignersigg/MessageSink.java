/*
 * Declares one callback that receives a message string to show.
 */
package welroren.secsignersigg;

public interface MessageSink
{
  void showMessage(String message);
  
}
