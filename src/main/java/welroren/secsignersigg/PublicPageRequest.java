package welroren.secsignersigg;

/**
 * Marks a REST request whose HTML answer is the public dashboard page, even in a dashboard session.
 */
public interface PublicPageRequest {
}
