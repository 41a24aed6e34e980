/*
 * Declares a request handler type that inherits everything from AbstractRequestHandler unchanged.
 */
package welroren.secsignersigg;

public class ServiceThreadVariantA extends AbstractRequestHandler {
}
