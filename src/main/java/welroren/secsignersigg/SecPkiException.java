package welroren.secsignersigg;

/**
 * Failure of a call to the SecPKI server that the caller shows to the user.
 */
public class SecPkiException extends Exception {

    private static final long serialVersionUID = 100141L;

    public SecPkiException(String message) {
        super(message);
    }
}
