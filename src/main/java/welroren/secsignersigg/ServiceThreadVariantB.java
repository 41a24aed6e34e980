/*
 * Declares a second request handler type that adds nothing to AbstractRequestHandler.
 */
package welroren.secsignersigg;

public class ServiceThreadVariantB extends AbstractRequestHandler {
}
