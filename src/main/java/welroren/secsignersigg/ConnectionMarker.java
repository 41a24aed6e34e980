/*
 * Empty marker interface; PortalConnectionType extends it to tag portal connection types.
 */
package welroren.secsignersigg;

public interface ConnectionMarker
{
}
