/*
 * Declares a class with no fields, methods or declared constructors.
 */
package welroren.secsignersigg;

public class EmptyUserGroupMarker {
}
