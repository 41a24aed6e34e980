/*
 * Handler that adds nothing to AbstractRequestHandler's inherited behavior.
 */
package welroren.secsignersigg;

public class DefaultRequestHandler
   extends AbstractRequestHandler
{
}
