/*
 * Declares an empty interface in this package; it has no methods.
 */
package welroren.secsignersigg;

public interface SignatureMarker {}
