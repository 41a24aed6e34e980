/*
 * Declares a request handler subclass that adds no members of its own.
 */
package welroren.secsignersigg;

public class SecSignTask2 extends AbstractRequestHandler
{
}
