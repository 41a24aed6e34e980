/*
 * Declares an empty interface with no members, so implementing it adds no methods.
 */
package welroren.secsignersigg;

public interface DbMarker {
}
