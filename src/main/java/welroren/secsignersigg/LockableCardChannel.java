/*
 * Adds queries for a locked signature PIN and a busy channel.
 */
package welroren.secsignersigg;

public interface LockableCardChannel extends CardChannel {

  public boolean isSignaturePinLocked() throws CardStatusException, SecSignerException;

  public boolean isBusy() throws CardStatusException, SecSignerException;
}
