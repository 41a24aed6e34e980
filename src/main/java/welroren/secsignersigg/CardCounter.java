package welroren.secsignersigg;

/**
 * A counter kept on the signature card.
 */
public interface CardCounter {

  /**
   * This method returns the remaining value of the counter implemented on the
   * signature card.
   */
  public int getRemaining() throws CardStatusException, SecSignerException;
  
  /**
   * Total value the counter can hold.
   */
  public int getCapacity();
}
