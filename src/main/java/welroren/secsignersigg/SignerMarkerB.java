/*
 * Declares no members, so it can serve only as a type marker.
 */
package welroren.secsignersigg;

public interface SignerMarkerB
{
}
