/*
 * Adds nothing of its own; all behavior comes from ServerSessionResource.
 */
package welroren.secsignersigg;

public class DefaultSecSignIdServlet extends ServerSessionResource {}
