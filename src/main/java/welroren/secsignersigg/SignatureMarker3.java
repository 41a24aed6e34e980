/*
 * Marker interface with no methods, implemented by SignatureMarkerImpl.
 */
package welroren.secsignersigg;

public interface SignatureMarker3 {

}
