/*
 * Declares a card channel contract: an update bracketed by beginUpdate and finishUpdate, a
 * start/stop lifecycle with an isActive check, and getters for block size, offset, length and
 * status.
 */
package welroren.secsignersigg;

public interface CardChannel {

  void beginUpdate(byte[] aid, byte[] fci) throws CardStatusException, SecSignerException;

  void start() throws CardStatusException, SecSignerException;

  void finishUpdate(byte[] profile, byte[] fci) throws CardStatusException, SecSignerException;

  void stop() throws CardStatusException, SecSignerException;

  boolean isActive();

  int getBlockSize();

  int getOffset();
  
  int getLength();

  public int getStatus();
  
}
