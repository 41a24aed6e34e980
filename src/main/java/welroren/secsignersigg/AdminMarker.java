/*
 * Declares an empty interface with no methods, usable only as a type marker.
 */
package welroren.secsignersigg;

public interface AdminMarker
{
}
