package welroren.secsignersigg;

/**
 * A page that can go back to the page it was reached from.
 */
public interface BackNavigable {

    /** Shows the previous page, if there is one. */
    void goBack();
}
