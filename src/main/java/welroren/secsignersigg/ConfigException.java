package welroren.secsignersigg;

/**
 * Thrown when a configuration value or a definition (for example of a query pattern) is missing
 * or does not fit.
 */
public class ConfigException extends Exception {

    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 100002L;

    public ConfigException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause.
     */
    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
