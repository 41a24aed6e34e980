package welroren.secsignersigg;

/**
 * Failure of a call to the SecPKI server that the caller shows to the user, with the status of
 * the failure (-1 if none was given).
 */
public class SecPkiException extends SecSignerException {

    /**
     * Fixed serial version; change it only with the serialized form.
     */
    private static final long serialVersionUID = 100141L;

    public SecPkiException(String message) {
        super(message);
    }
}
