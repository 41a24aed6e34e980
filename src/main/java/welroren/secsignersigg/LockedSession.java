/*
 * Marker transfer object that adds no fields or methods to TransferObject.
 */
package welroren.secsignersigg;

public class LockedSession extends TransferObject {
}
