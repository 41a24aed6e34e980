/*
 * Declares no members; implementing it adds only the type itself.
 */
package welroren.secsignersigg;

public interface RequestMarker {

}
