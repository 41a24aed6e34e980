package welroren.secsignersigg;

/**
 * Specifies the card status methods.
 */
public interface CardStatusReader {

    /**
     * Checks if this card is ready.
     * @return true if the card is ready.
     * @throws welroren.secsignersigg.CardStatusException
     * @throws welroren.secsignersigg.SecSignerException
     */
    public boolean isReady() throws CardStatusException, SecSignerException;
    
    /**
     * Returns the card status.
     * @return the value of the current card status.
     * @throws welroren.secsignersigg.CardStatusException
     * @throws welroren.secsignersigg.SecSignerException
     */
    public int readStatus() throws CardStatusException, SecSignerException;
    
    /**
     * Gets the latest known status
     * @return the latest known status
     */
    public int getPukMaxRetries();
   
}
