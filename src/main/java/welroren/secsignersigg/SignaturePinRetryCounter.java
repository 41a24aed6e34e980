package welroren.secsignersigg;

/**
 * Specifies the card counter methods.
 */
public interface SignaturePinRetryCounter {
    
    /**
     * Reads the count from this reader.
     *
     * @return the smart card counter.
     * @throws welroren.secsignersigg.CardStatusException
     * @throws welroren.secsignersigg.SecSignerException
     */
    public int readCount() throws CardStatusException, SecSignerException;
    
    /**
     * Gets the latest known counter
     * @return the latest known counter
     */
    public int getCachedCount();
}
