/*
 * Declares an empty subclass that adds no members to AbstractRequestHandler.
 */
package welroren.secsignersigg;

public class ArchiveServiceFault extends AbstractRequestHandler
{
}
