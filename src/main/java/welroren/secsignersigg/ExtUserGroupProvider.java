package welroren.secsignersigg;

/** Provides a text value.
 */
public interface ExtUserGroupProvider {
    /** Returns the text value.
     * @return the text as string
     */
    public String getDisplayName();

}
