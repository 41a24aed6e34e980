/*
 * Declares an empty public interface with no methods to implement.
 */
package welroren.secsignersigg;

public interface SigningEventListener {
}
