package welroren.secsignersigg;

/**
 * Marks a REST request whose HTML answer is the dashboard's {@link StartPage}.
 */
public interface StartPageRequest {
}
