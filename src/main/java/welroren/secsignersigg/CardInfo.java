package welroren.secsignersigg;

/**
 * A holder for card-specific properties.
 */
public class CardInfo {

    /**
     * Nothing shown sets these fields, so the getters return null unless they are assigned
     * elsewhere.
     */
    private String primary;
    private String secondary;
    private byte[] data;


    /**
     * Returns the secondary value.
     *
     * @return The secondary value.
     */
    public String getSecondary() {
        return this.secondary;
    }


    /**
     * Returns the primary value.
     *
     * @return The primary value.
     */
    public String getPrimary() {
        return this.primary;
    }


    /**
     * Returns the card data.
     *
     * @return An array of card-specific data.
     */
    public byte[] getData() {
        // Returns the stored array itself, not a copy.
        return this.data;
    }
}
