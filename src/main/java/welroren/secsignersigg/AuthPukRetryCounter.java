/*
 * Declares a sequential byte source that reports whether more bytes remain, a size, and the next
 * byte.
 */
package welroren.secsignersigg;

public interface AuthPukRetryCounter {

  boolean hasMore() throws CardStatusException, SecSignerException;

  int getSize();

  int readByte() throws CardStatusException, SecSignerException;
}
